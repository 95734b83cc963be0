/*
 * Answers abstract-level questions from trn_endai: the sessions holding given fields, a session's
 * abstract ids, an abstract's URLs, item code and session, and the ePoster ids that a detail
 * screen pages through. Each call opens its own helper or goes through MyDbAccess.search. Some
 * methods return null on a read error; those built on search return "", false or -1 instead.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * 演題（trn_endai）。
 */
public class TrnEndai {

    /**
     * 分野IDの演題を含むセッションIDの一覧。
     * @return the session ids (empty when none), or null on a read error
     */
    public static String[] getSessionIdsArraybyBunyaIds(Context context, String[] bunyaIds) {
        // Null or empty input returns an empty array without touching the database.
        if (bunyaIds == null || bunyaIds.length == 0) {
            return new String[0];
        }
        // One placeholder per id, so three ids build "?,?,?", and the ids themselves are bound as
        // the query's arguments.
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < bunyaIds.length; i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            List<String> ids = new ArrayList<>();
            try (Cursor cursor = db.rawQuery(
                    "SELECT DISTINCT fk_trn_session FROM trn_endai WHERE fk_mst_bunya IN (" + in
                            + ") ORDER BY fk_trn_session", bunyaIds)) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getString(0));
                }
            }
            // null is reserved for a read error, separate from an empty array meaning no matching
            // sessions.
            return ids.toArray(new String[0]);
        } catch (SQLiteException e) {
            return null;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * 演題にコンテンツ（ePoster）のURLがあるか。
     */
    public static boolean hasContentsUrl(Context context, int endaiId) {
        // search yields "" for no row, a NULL URL or a read error, and trim makes a blank URL
        // count as none too.
        return !MyDbAccess.search(context, "SELECT e_poster_url FROM trn_endai WHERE pk_trn_endai=?",
                new String[]{Integer.toString(endaiId)}).trim().isEmpty();
    }

    /**
     * セッションの演題ID一覧（演題ID順）。
     * @return the ids, or null on a read error
     */
    public static List<Integer> getEndaiListFromSession(Context context, int sessionId) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            List<Integer> ids = new ArrayList<>();
            // Ordered by abstract id, the same order that ReadStatus.getEndaiReadStatusInSession
            // uses for its status array.
            try (Cursor cursor = db.rawQuery(
                    "SELECT pk_trn_endai FROM trn_endai WHERE fk_trn_session=? ORDER BY pk_trn_endai",
                    new String[]{Integer.toString(sessionId)})) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                }
            }
            return ids;
        } catch (SQLiteException e) {
            return null;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * 参照URLとその種別。
     * @return (reference_url, reference_url_type), or null when the abstract is unknown
     */
    public static Tuple2<String, Integer> getReferenceUrlAndType(Context context, int endaiId) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(
                    "SELECT reference_url, reference_url_type FROM trn_endai WHERE pk_trn_endai=?",
                    new String[]{Integer.toString(endaiId)})) {
                if (cursor.moveToFirst()) {
                    // A NULL URL becomes "" and the type is read as an int. Null is returned both
                    // when no abstract has this id and when the read fails.
                    return Tuple2.of(cursor.isNull(0) ? "" : cursor.getString(0), cursor.getInt(1));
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
     * 分野のePoster演題ID一覧（ePoster一覧と同じ順）。
     * The list is what the abstract screen pages through; toString gives "[1, 2, 3]".
     */
    public static List<Integer> getEndaiItemsOnBunya(Context context, int endaiId, int bunyaId) {
        List<Integer> ids = new ArrayList<>();
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            // Only ePoster abstracts of the field whose sessions appear in vw_session, ordered by
            // day, start time, venue and then id.
            try (Cursor cursor = db.rawQuery(
                    "SELECT te.pk_trn_endai FROM trn_endai AS te"
                            + " INNER JOIN vw_session AS vs ON te.fk_trn_session = vs.pk_trn_session"
                            + " WHERE te.fk_mst_bunya=? AND te.e_poster=1"
                            + " ORDER BY vs.fk_mst_nittei, vs.start_time, vs.fk_mst_kaijo, te.pk_trn_endai",
                    new String[]{Integer.toString(bunyaId)})) {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getInt(0));
                }
            }
        } catch (SQLiteException e) {
            // 読めない場合は選択した演題のみ
        } finally {
            if (db != null) {
                helper.close();
            }
        }
        // The selected abstract is appended when it is missing, for example when it is not an
        // ePoster or the query failed, which leaves just that id, so the returned list always
        // contains it.
        if (!ids.contains(endaiId)) {
            ids.add(endaiId);
        }
        return ids;
    }

    /**
     * 有料セミナーの商品コード（未設定は空文字）。
     */
    public static String getEndaiItemCode(Context context, int endaiId) {
        // item_cd is passed through as stored; "" also covers a read failure.
        return MyDbAccess.search(context, "SELECT item_cd FROM trn_endai WHERE pk_trn_endai=?",
                new String[]{Integer.toString(endaiId)});
    }

    /**
     * 演題のセッションID（未登録は-1）。
     */
    public static int getSessionIdFromEndai(Context context, int endaiId) {
        String value = MyDbAccess.search(context, "SELECT fk_trn_session FROM trn_endai WHERE pk_trn_endai=?",
                new String[]{Integer.toString(endaiId)});
        try {
            // search gives "" for an unknown abstract, a NULL session or a read error; parseInt
            // fails on it and -1 comes back.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
