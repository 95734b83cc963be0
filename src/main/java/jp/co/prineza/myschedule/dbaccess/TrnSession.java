/*
 * Looks up single fields of a trn_session row by its primary key. getQAInfo reads its two columns
 * through its own cursor and helper. The other methods pass a one-column query to
 * MyDbAccess.search and interpret the string it returns: emptiness for the yes/no checks, and
 * integer parsing for the gakkai id.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * セッション（trn_session）。
 */
public class TrnSession {

    /**
     * Q&A情報。
     * @return (question: 1 Q&A, 2 tweet; tweet page name), or null when the session is unknown
     */
    public static Tuple2<Integer, String> getQAInfo(Context context, int sessionId) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(
                    "SELECT question, tweet_name FROM trn_session WHERE pk_trn_session=?",
                    new String[]{Integer.toString(sessionId)})) {
                if (cursor.moveToFirst()) {
                    // pk_trn_session is the lookup key, so only the first row is read. A NULL
                    // tweet_name becomes an empty string.
                    return Tuple2.of(cursor.getInt(0), cursor.isNull(1) ? "" : cursor.getString(1));
                }
                return null;
            }
        } catch (SQLiteException e) {
            // A read error is reported the same way as an unknown session, with null.
            return null;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * いずれかのセッションにハイライト画像があるか。
     */
    public static boolean hasHighlightImageInAllRecord(Context context) {
        // LIMIT 1 stops at the first match. The result is true when search returns a non-empty
        // string.
        return !MyDbAccess.search(context,
                "SELECT highlight_image FROM trn_session WHERE highlight_image IS NOT NULL"
                        + " AND highlight_image<>'' LIMIT 1", new String[]{}).isEmpty();
    }

    /**
     * セッション番号（未登録は空文字）。
     */
    public static String getSessionNo(Context context, int sessionId) {
        return MyDbAccess.search(context, "SELECT session_no FROM trn_session WHERE pk_trn_session=?",
                new String[]{Integer.toString(sessionId)});
    }

    /**
     * ライブ・オンデマンドのURLがあるか。
     */
    public static boolean hasVideoUrl(Context context, int sessionId) {
        // A URL made only of whitespace counts as absent because of trim.
        return !MyDbAccess.search(context, "SELECT live_ondemand_url FROM trn_session WHERE pk_trn_session=?",
                new String[]{Integer.toString(sessionId)}).trim().isEmpty();
    }

    /**
     * セッションの学会ID（未登録は-1）。
     */
    public static int getGakkaiId(Context context, int sessionId) {
        String value = MyDbAccess.search(context, "SELECT fk_mst_gakkai FROM trn_session WHERE pk_trn_session=?",
                new String[]{Integer.toString(sessionId)});
        try {
            // An empty result or any non-numeric text fails parsing and gives -1. For example, "
            // 12 " gives 12 after trim.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * 有料セミナーの商品コード（未設定は空文字）。
     */
    public static String getSessionItemCode(Context context, int sessionId) {
        return MyDbAccess.search(context, "SELECT item_cd FROM trn_session WHERE pk_trn_session=?",
                new String[]{Integer.toString(sessionId)});
    }
}
