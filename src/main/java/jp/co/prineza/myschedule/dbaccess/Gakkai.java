package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.prineza.myschedule.dto.IdNameDto;
import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * 学会マスタ（mst_gakkai）。
 * password is the society password from the data ('' = none); input_password is the password
 * the user entered. A society is open when password is '' or input_password equals password.
 */
public class Gakkai {

    /**
     * 学会が複数あるか。
     */
    public static boolean isMultiGakkai(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM mst_gakkai", null)) {
            return cursor.moveToFirst() && cursor.getInt(0) > 1;
        }
    }

    /**
     * 演題の学会（ID・名称）。
     * @return the society, or null when the abstract or its society is unknown
     */
    public static IdNameDto getGakkaiNameFromEndai(Context context, int endaiId) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(
                    "SELECT mg.pk_mst_gakkai, mg.gakkai_name FROM trn_endai AS te"
                            + " INNER JOIN trn_session AS ts ON te.fk_trn_session = ts.pk_trn_session"
                            + " INNER JOIN mst_gakkai AS mg ON ts.fk_mst_gakkai = mg.pk_mst_gakkai"
                            + " WHERE te.pk_trn_endai=?",
                    new String[]{Integer.toString(endaiId)})) {
                if (cursor.moveToFirst()) {
                    return new IdNameDto(cursor.getInt(0), cursor.isNull(1) ? "" : cursor.getString(1));
                }
                return null;
            }
        } catch (SQLiteException e) {
            return null;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * 最小の学会ID（学会がなければ-1）。
     */
    public static int getMinPkMstGakkai(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery("SELECT MIN(pk_mst_gakkai) FROM mst_gakkai", null)) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getInt(0);
                }
                return -1;
            }
        } catch (SQLiteException e) {
            return -1;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * すべての学会を入力済み（input_password = password）にする。
     * Used after a web-id authentication when the event skips the society passwords.
     */
    public static void setPassOKtoAll(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.execSQL("UPDATE mst_gakkai SET input_password = password");
        } catch (SQLiteException e) {
            // 更新できない場合は何もしない
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * 最小IDの学会の入力パスワードと学会パスワード（データ更新前に控える）。
     * @return (input_password, password); ("", "") when there is no society
     */
    public static Tuple2<String, String> getMinPassword(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(
                    "SELECT input_password, password FROM mst_gakkai ORDER BY pk_mst_gakkai LIMIT 1", null)) {
                if (cursor.moveToFirst()) {
                    return Tuple2.of(cursor.isNull(0) ? "" : cursor.getString(0),
                            cursor.isNull(1) ? "" : cursor.getString(1));
                }
                return Tuple2.of("", "");
            }
        } catch (SQLiteException e) {
            return Tuple2.of("", "");
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * データ更新で学会が登録し直された後の入力パスワードの整理。
     * The reloaded rows have an empty input_password. The first society keeps the password the
     * user had entered before the update (tuple from getMinPassword) if its password is unchanged;
     * an input_password that no longer matches its society's password is emptied, so a changed
     * password must be entered again.
     */
    public static void setPasswordToEmpty(Context context, Tuple2<String, String> before) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            String entered = before == null || before.first == null ? "" : before.first;
            String oldPassword = before == null || before.second == null ? "" : before.second;
            db.beginTransaction();
            try {
                db.execSQL("UPDATE mst_gakkai SET input_password = ''"
                        + " WHERE input_password IS NULL OR input_password <> password");
                if (!entered.isEmpty() && entered.equals(oldPassword)) {
                    db.execSQL("UPDATE mst_gakkai SET input_password = ? WHERE password = ?"
                                    + " AND pk_mst_gakkai = (SELECT MIN(pk_mst_gakkai) FROM mst_gakkai)",
                            new Object[]{entered, oldPassword});
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (SQLiteException e) {
            // 更新できない場合は何もしない
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }
}
