/*
 * Reads and writes app settings in sys_settei through two layouts: keyed rows whose value sits in
 * setting_value, and the fixed update row 3, whose own columns hold the chart URL and font size.
 * The SQLiteDatabase overload of getSysSettei does the keyed lookup on an open database; the
 * Context overload wraps it with its own helper and folds empty values into null, and the typed
 * getters build on that, turning null into -1, "", null or false. Every write goes through
 * setValue, which updates the row for the key or inserts it when none exists.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * システム設定（sys_settei）。
 * Row 3 holds the update settings (data_url, data_version, font_size, chart_url). Every other
 * setting is a row of its own: its int key in pk_sys_settei, its value in setting_value
 * (keys are listed in assets/schema/event.sql).
 */
public class SysSettei {

    /** テーブル名 */
    private static final String TABLE_NAME = "sys_settei";
    /**
     * Column names shared by the SQL strings and by the ContentValues that setValue builds.
     */
    private static final String PK_SYS_SETTEI_I = "pk_sys_settei";
    private static final String SETTING_VALUE_S = "setting_value";
    private static final String DATA_URL_S = "data_url";
    private static final String DATA_VERSION_I = "data_version";
    private static final String FONT_SIZE_I = "font_size";
    private static final String CHART_URL_S = "chart_url";

    /** 更新設定の行 */
    private static final String ROW_UPDATE = "3";

    /** 設定キー */
    public static final int KEY_IMAGE_SERVER_URL = 5;
    /**
     * Each key is a pk_sys_settei value; the flag keys 68, 106 and 107 count as set only when they
     * hold the number 1.
     */
    public static final int KEY_AD_INTERVAL = 35;
    public static final int KEY_NO_TERM_AD_LAST_ORDER = 36;
    public static final int KEY_AUDIO_BYPASS = 52;
    public static final int KEY_PAID_SEMINAR_BYPASS = 54;
    public static final int KEY_INITIAL_LOGIN_URL = 57;
    public static final int KEY_TOP_AUTH_BYPASS = 60;
    public static final int KEY_WEBID_AUTH_DONE = 68;
    public static final int KEY_BANNER_AUTOPLAY = 71;
    public static final int KEY_TERM_AD_LAST_ORDER = 72;
    public static final int KEY_LOGIN_WEB_ID = 101;
    public static final int KEY_POST_URL = 102;
    public static final int KEY_POST_EVENT_URL = 103;
    public static final int KEY_WHATS_NEW_URL = 104;
    public static final int KEY_KOUKOKU_DISP_DATE = 105;
    public static final int KEY_EPOSTER_PASSWORD_PASSED = 106;
    public static final int KEY_IC_TEXT_PASSWORD_PASSED = 107;
    public static final int KEY_FACE_PICTURE_URL = 108;
    public static final int KEY_BOOKMARK_MAX = 109;

    /** 既定のフォントサイズ */
    private static final int DEFAULT_FONT_SIZE = 14;

    /** 広告表示日時の書式 */
    private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    /**
     * 設定値（文字列）を取得する。
     * @return the stored value, or null when the key has no row
     */
    public static String getSysSettei(SQLiteDatabase db, int key) {
        // A NULL value comes back as "" while a missing row gives null, so callers of this
        // overload can tell an unset value from an absent key.
        try (Cursor cursor = db.rawQuery(
                "SELECT " + SETTING_VALUE_S + " FROM " + TABLE_NAME + " WHERE " + PK_SYS_SETTEI_I + "=?",
                new String[]{Integer.toString(key)})) {
            if (cursor.moveToFirst()) {
                return cursor.isNull(0) ? "" : cursor.getString(0);
            }
            return null;
        }
    }

    /**
     * 設定値（文字列）を取得する。
     * @return the stored value, or null when the key has no row, the value is empty or the
     *         database cannot be read
     */
    public static String getSysSettei(Context context, int key) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            String value = getSysSettei(db, key);
            // An empty string, whether stored or produced from NULL, is folded into null here, so
            // this overload cannot tell an empty value from a missing key.
            return (value == null || value.isEmpty()) ? null : value;
        } catch (SQLiteException e) {
            return null;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * 設定値（数値）を取得する。
     * @return the value, or -1 when it is missing or not a number
     */
    public static int getIntSysSettei(Context context, int key) {
        String value = getSysSettei(context, key);
        if (value == null) {
            return -1;
        }
        try {
            // trim lets a value stored with spaces still parse, so " 35 " gives 35; "abc" gives
            // -1, the same as a missing key.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 設定値（数値）を保存する。
     */
    public static void setSysSettei(Context context, int key, int value) {
        setValue(context, key, Integer.toString(value));
    }

    /**
     * 認証済みのWeb IDを保存する。
     */
    public static void setSysSetteiWebId(Context context, String webId) {
        // A null id is stored as "", which getLoginWebId then reads back as null, the same as
        // never authenticated.
        setValue(context, KEY_LOGIN_WEB_ID, webId == null ? "" : webId);
    }

    /**
     * 認証済みのWeb IDを取得する（未認証はnull）。
     */
    public static String getLoginWebId(Context context) {
        return getSysSettei(context, KEY_LOGIN_WEB_ID);
    }

    /**
     * 送信先（API）URLを取得する（未設定はnull）。
     */
    public static String getPostUrl(Context context) {
        return getSysSettei(context, KEY_POST_URL);
    }

    /**
     * イベントサイトURLを取得する（未設定はnull）。
     */
    public static Uri getPostEventUrl(Context context) {
        String url = getSysSettei(context, KEY_POST_EVENT_URL);
        // The unset case returns null without calling Uri.parse.
        return url == null ? null : Uri.parse(url);
    }

    /**
     * お知らせファイルのURLを取得する（未設定は空文字）。
     */
    public static String getWhatsNewFileUrl(Context context) {
        String url = getSysSettei(context, KEY_WHATS_NEW_URL);
        return url == null ? "" : url;
    }

    /**
     * 最後に広告を表示した日時（yyyy/MM/dd HH:mm:ss、未表示は空文字）を取得する。
     */
    public static String getKoukokuDispDate(Context context) {
        String value = getSysSettei(context, KEY_KOUKOKU_DISP_DATE);
        return value == null ? "" : value;
    }

    /**
     * 広告を表示した日時を保存する。
     * @param date "yyyy/MM/dd HH:mm:ss"
     * @throws ParseException when the date is not in that format
     */
    public static void setKoukokuDispDate(Context context, String date) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        // Non-lenient parsing rejects out-of-range fields such as a month of 13 with
        // ParseException instead of rolling them over, and nothing is saved in that case.
        sdf.setLenient(false);
        // Formatting the parsed value back writes it in the fixed pattern, so a one-digit month or
        // hour given by the caller is stored zero-padded.
        String value = sdf.format(sdf.parse(date));
        setValue(context, KEY_KOUKOKU_DISP_DATE, value);
    }

    /**
     * 起動時にWeb ID認証ダイアログを表示するか。
     * True while the authentication is not marked done (key 68) and an initial-login base URL
     * (key 57) is set.
     */
    public static boolean showStartupWebidAuth(Context context) {
        // The done flag must be exactly 1; a missing or non-numeric value reads as -1 and so still
        // allows the dialog.
        if (getIntSysSettei(context, KEY_WEBID_AUTH_DONE) == 1) {
            return false;
        }
        // Any non-empty initial-login URL enables the dialog; its content is not checked.
        return getSysSettei(context, KEY_INITIAL_LOGIN_URL) != null;
    }

    /**
     * True only when key 106 holds the number 1; a missing, empty or other value counts as not
     * passed.
     */
    public static boolean isEPosterPasswordPassed(Context context) {
        return getIntSysSettei(context, KEY_EPOSTER_PASSWORD_PASSED) == 1;
    }

    /**
     * Same rule as the ePoster check, applied to key 107.
     */
    public static boolean isICTextDlPasswordPassed(Context context) {
        return getIntSysSettei(context, KEY_IC_TEXT_PASSWORD_PASSED) == 1;
    }

    /**
     * 抄録の顔画像のベースURLを取得する（未設定は空文字）。
     */
    public static String getShorokuFacePictureUrl(SQLiteDatabase db) {
        // Takes the caller's open database, so it neither opens nor closes a helper; a stored NULL
        // already comes back as "".
        String value = getSysSettei(db, KEY_FACE_PICTURE_URL);
        return value == null ? "" : value;
    }

    /**
     * 図表のベースURL（chart_url）を取得する（未設定は空文字）。
     */
    public static String getChartUrl(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            // Reads the chart_url column of row 3 rather than a keyed setting_value; a missing
            // row, a NULL column or a read error all yield "".
            try (Cursor cursor = db.rawQuery(
                    "SELECT " + CHART_URL_S + " FROM " + TABLE_NAME + " WHERE " + PK_SYS_SETTEI_I + "=?",
                    new String[]{ROW_UPDATE})) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
                return "";
            }
        } catch (SQLiteException e) {
            return "";
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * フォントサイズ（font_size）を取得する。
     */
    public static int getFontSize(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(
                    "SELECT " + FONT_SIZE_I + " FROM " + TABLE_NAME + " WHERE " + PK_SYS_SETTEI_I + "=?",
                    new String[]{ROW_UPDATE})) {
                // Falls back to 14 only when row 3 is absent or the read fails; a present row
                // returns its stored font_size as is.
                if (cursor.moveToFirst()) {
                    return cursor.getInt(0);
                }
                return DEFAULT_FONT_SIZE;
            }
        } catch (SQLiteException e) {
            return DEFAULT_FONT_SIZE;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * Stores the value under the key, creating the row when it does not exist yet.
     */
    private static void setValue(Context context, int key, String value) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(SETTING_VALUE_S, value);
            // update returns the number of rows changed; zero means no row exists for this key
            // yet, so the same ContentValues is extended into a full insert.
            int count = db.update(TABLE_NAME, cv, PK_SYS_SETTEI_I + "=?",
                    new String[]{Integer.toString(key)});
            if (count == 0) {
                // The key and the other columns are added only for the insert, giving a new keyed
                // row empty URLs and zero data_version and font_size.
                cv.put(PK_SYS_SETTEI_I, key);
                cv.put(DATA_URL_S, "");
                cv.put(DATA_VERSION_I, 0);
                cv.put(FONT_SIZE_I, 0);
                cv.put(CHART_URL_S, "");
                db.insert(TABLE_NAME, null, cv);
            }
        } catch (SQLiteException e) {
            // 保存できない場合は何もしない
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }
}
