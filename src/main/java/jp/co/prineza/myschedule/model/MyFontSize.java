/*
 * Reads and writes the text size in sys_settei.font_size, keeping it within 12 to 20. getFontSize
 * reads through SysSettei and gives 16 for a non-positive value. saveFontSize writes into row 3 of
 * sys_settei, and both methods pass the value through clamp.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.co.prineza.myschedule.dbaccess.SysSettei;

/**
 * 抄録・セッション画面の文字サイズ（sys_settei.font_size、12〜20、2 刻み）の読み書き。
 */
public class MyFontSize {

    /** 最小の文字サイズ */
    public static final int MIN_FONT_SIZE = 12;
    /** 最大の文字サイズ */
    public static final int MAX_FONT_SIZE = 20;
    /** 1 回の変更幅 */
    public static final int STEP = 2;
    /** 設定がないときの文字サイズ */
    public static final int DEFAULT_FONT_SIZE = 16;

    private MyFontSize() {
    }

    /**
     * 現在の文字サイズ（12〜20 に収めた値）。
     */
    public static int getFontSize(Context context) {
        int size = SysSettei.getFontSize(context);
        // A stored 0 or negative value counts as unset, so 0 gives 16 instead of being clamped up
        // to 12.
        if (size <= 0) {
            return DEFAULT_FONT_SIZE;
        }
        return clamp(size);
    }

    /**
     * 文字サイズを保存する（12〜20 に収める）。
     */
    public static void saveFontSize(Context context, Integer fontSize) {
        if (context == null || fontSize == null) {
            return;
        }
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            // If no row has pk_sys_settei 3, the UPDATE changes nothing and raises no error.
            db.execSQL("UPDATE sys_settei SET font_size=? WHERE pk_sys_settei=3",
                    new Object[]{clamp(fontSize)});
        } finally {
            // The finally block closes the helper even when the UPDATE throws.
            helper.close();
        }
    }

    /**
     * 文字サイズを 12〜20 に収める。
     */
    public static int clamp(int size) {
        // For example, 25 gives 20, 10 gives 12 and 15 stays 15.
        return Math.max(MIN_FONT_SIZE, Math.min(MAX_FONT_SIZE, size));
    }
}
