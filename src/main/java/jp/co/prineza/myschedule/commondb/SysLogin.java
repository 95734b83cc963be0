package jp.co.prineza.myschedule.commondb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ログインユーザー（sys_login、共通DB）。
 * One row (pk 1) holding the user id; "0" is the guest, "" means nobody has logged in.
 */
public class SysLogin {

    private static final String TABLE_NAME = "sys_login";
    private static final String PK_SYS_LOGIN_I = "pk_sys_login";
    private static final String USER_ID_S = "user_id";
    private static final String IS_MEMBER_I = "is_member";
    private static final String UPDATE_DATE_S = "update_date";

    /**
     * ユーザーIDを取得する。
     * @return the user id, "0" for the guest, "" when none is stored or on a read error
     */
    public static String getUserId(Context context) {
        CommonDBHelper helper = CommonDBHelper.getInstance(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDB();
            try (Cursor cursor = db.query(TABLE_NAME, new String[]{USER_ID_S},
                    PK_SYS_LOGIN_I + "=?", new String[]{"1"}, null, null, null)) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getString(0);
                }
                return "";
            }
        } catch (SQLiteException e) {
            return "";
        } finally {
            if (db != null) {
                helper.closeDB();
            }
        }
    }

    /**
     * ユーザーIDが保存されているか（ゲスト"0"を含む）。
     */
    public static boolean hasUserId(Context context) {
        return !getUserId(context).isEmpty();
    }

    /**
     * ユーザーIDを保存する。
     * @return 1 when stored, -1 on error
     */
    public static int setUserId(Context context, String userId) {
        return setUserId(context, userId, false);
    }

    /**
     * ユーザーIDを保存する。
     * @param isMember true when the id comes from a member login
     * @return 1 when stored, -1 on error
     */
    public static int setUserId(Context context, String userId, boolean isMember) {
        CommonDBHelper helper = CommonDBHelper.getInstance(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDB();
            ContentValues cv = new ContentValues();
            cv.put(PK_SYS_LOGIN_I, 1);
            cv.put(USER_ID_S, userId == null ? "" : userId);
            cv.put(IS_MEMBER_I, isMember ? 1 : 0);
            cv.put(UPDATE_DATE_S, new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date()));
            long row = db.insertWithOnConflict(TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
            return row == -1 ? -1 : 1;
        } catch (SQLiteException e) {
            return -1;
        } finally {
            if (db != null) {
                helper.closeDB();
            }
        }
    }
}
