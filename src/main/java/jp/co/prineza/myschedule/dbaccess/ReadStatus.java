/*
 * Reads and writes the per-abstract read state in trn_endai_read, one row per abstract keyed by
 * fk_trn_endai. Each Context method opens its own helper and closes it; read failures come back as
 * status 0 or an empty array, and a failed save is dropped. deleteRecord instead works on a
 * database the caller already holds open.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * 演題の既読状態（trn_endai_read）: 0 unread, 1 read, 2 read later, 3 not to read.
 */
public class ReadStatus {

    /**
     * 演題の既読状態（未登録は0）。
     */
    public static int getEndaiReadStatus(Context context, int endaiId) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery("SELECT status FROM trn_endai_read WHERE fk_trn_endai=?",
                    new String[]{Integer.toString(endaiId)})) {
                // No row means the abstract was never marked, which reads as 0, the same as an
                // explicit unread.
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        } catch (SQLiteException e) {
            return 0;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * 演題の既読状態を保存する。
     * @param updateDate true to record the current date and time with the status
     */
    public static void setEndaiReadStatus(Context context, int endaiId, int status, boolean updateDate) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            // When the date is not to be updated, the existing update_date is read back so that
            // INSERT OR REPLACE, which rewrites the whole row, keeps it; with no earlier row
            // search yields "" and that is stored.
            String date = updateDate
                    ? new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date())
                    : MyDbAccess.search(db, "SELECT update_date FROM trn_endai_read WHERE fk_trn_endai=?",
                            new String[]{Integer.toString(endaiId)});
            db.execSQL("INSERT OR REPLACE INTO trn_endai_read (fk_trn_endai, status, update_date) VALUES (?, ?, ?)",
                    new Object[]{Integer.toString(endaiId), Integer.toString(status), date});
        } catch (SQLiteException e) {
            // 保存できない場合は何もしない
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * セッションの演題の既読状態（演題ID順）。
     */
    public static int[] getEndaiReadStatusInSession(Context context, int sessionId) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(
                    "SELECT ter.status FROM trn_endai AS te"
                            + " LEFT OUTER JOIN trn_endai_read AS ter ON te.pk_trn_endai = ter.fk_trn_endai"
                            + " WHERE te.fk_trn_session=? ORDER BY te.pk_trn_endai",
                    new String[]{Integer.toString(sessionId)})) {
                // The LEFT OUTER JOIN gives one row per abstract of the session even without a
                // read row, so the array length equals the number of abstracts and its indexes
                // follow the same abstract-id order as TrnEndai.getEndaiListFromSession.
                int[] statuses = new int[cursor.getCount()];
                int i = 0;
                while (cursor.moveToNext()) {
                    // A missing read row arrives as NULL and becomes 0; Math.max also maps any
                    // negative stored status to 0.
                    int status = cursor.isNull(0) ? 0 : cursor.getInt(0);
                    statuses[i++] = Math.max(status, 0);
                }
                return statuses;
            }
        } catch (SQLiteException e) {
            return new int[0];
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * 演題の既読状態を削除する（演題削除時）。
     */
    public static void deleteRecord(SQLiteDatabase db, int endaiId) {
        // Runs on the caller's open database and leaves closing it to the caller.
        db.execSQL("DELETE FROM trn_endai_read WHERE fk_trn_endai=?", new Object[]{Integer.toString(endaiId)});
    }
}
