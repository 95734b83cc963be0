/*
 * Lists the distinct posts of a session's chairs, ordered first by the master post table and then
 * by the chairs' own order. It uses a database that the caller opened and still owns.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 司会・座長（trn_sikai）。
 */
public class TrnSikai {

    /**
     * セッションの司会の役職（post）一覧。Each post once, ordered by mst_post.display_order
     * (posts not in mst_post last), then by the chairs' order.
     */
    public static List<String> getPostListOrderByMstPost(SQLiteDatabase db, String sessionId) {
        List<String> posts = new ArrayList<>();
        // Posts missing from mst_post get Integer.MAX_VALUE and sort last. For example, posts with
        // master orders 2 and 1 plus one unmatched post come out as the order-1 post, then the
        // order-2 post, then the unmatched one.
        try (Cursor cursor = db.rawQuery(
                "SELECT ts.post FROM trn_sikai AS ts"
                        + " LEFT OUTER JOIN mst_post AS mp ON ts.post = mp.post_name"
                        + " WHERE ts.fk_trn_session=? AND ts.post IS NOT NULL AND ts.post<>''"
                        + " GROUP BY ts.post"
                        + " ORDER BY MIN(IFNULL(mp.display_order, 2147483647)), MIN(ts.display_order)",
                new String[]{sessionId})) {
            while (cursor.moveToNext()) {
                posts.add(cursor.getString(0));
            }
        }
        return posts;
    }
}
