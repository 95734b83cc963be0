/*
 * Lists the distinct form ids of sessions that contain at least one abstract flagged e_poster = 1,
 * opening its own database helper for the one query and closing it afterwards. A read failure
 * returns null, so callers can tell an error apart from a database with no ePoster sessions, which
 * gives an empty array.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * 形式マスタ（mst_keisiki）。
 */
public class MstKeisiki {

    /**
     * ePosterの形式: the forms of the sessions that hold ePoster abstracts (e_poster = 1).
     * @return the form ids in ascending order (empty when none), or null on a read error
     */
    public static int[] getEposterKeisiki(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            List<Integer> ids = new ArrayList<>();
            // DISTINCT drops a form shared by several ePoster abstracts, and ORDER BY makes the
            // ids ascending, so no sorting is needed in Java.
            try (Cursor cursor = db.rawQuery(
                    "SELECT DISTINCT ts.fk_mst_keisiki FROM trn_session AS ts"
                            + " INNER JOIN trn_endai AS te ON te.fk_trn_session = ts.pk_trn_session"
                            + " WHERE te.e_poster = 1 ORDER BY ts.fk_mst_keisiki", null)) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                }
            }
            int[] result = new int[ids.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = ids.get(i);
            }
            return result;
        } catch (SQLiteException e) {
            return null;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }
}
