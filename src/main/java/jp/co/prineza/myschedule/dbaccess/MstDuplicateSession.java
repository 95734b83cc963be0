package jp.co.prineza.myschedule.dbaccess;

import android.database.sqlite.SQLiteDatabase;

/**
 * 重複セッション（mst_duplicate_session）: sessions that repeat an earlier session and are left
 * out of vw_session.
 */
public class MstDuplicateSession {

    /**
     * Rebuilds the table: a session repeats the session with the lowest id that has the same
     * name, day, start and end time and venue.
     */
    public static void updateDuplicateSession(SQLiteDatabase db) {
        db.execSQL("DELETE FROM mst_duplicate_session");
        db.execSQL("INSERT INTO mst_duplicate_session (fk_trn_session, original_fk_trn_session)"
                + " SELECT s.pk_trn_session, MIN(o.pk_trn_session) FROM trn_session AS s"
                + " INNER JOIN trn_session AS o ON o.session_name = s.session_name"
                + " AND o.fk_mst_nittei = s.fk_mst_nittei AND o.start_time = s.start_time"
                + " AND o.end_time = s.end_time AND o.fk_mst_kaijo = s.fk_mst_kaijo"
                + " AND o.pk_trn_session < s.pk_trn_session"
                + " GROUP BY s.pk_trn_session");
    }
}
