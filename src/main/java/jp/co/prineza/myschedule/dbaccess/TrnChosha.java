/*
 * Reads author data for one abstract from trn_chosha on a database the caller keeps open and
 * closes. One method gives the distinct posts ranked by the post master; the other gives the
 * author rows to show, with NULLs replaced by "".
 */
package jp.co.prineza.myschedule.dbaccess;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * 著者（trn_chosha）。
 */
public class TrnChosha {

    /**
     * 演題の著者の役職（post）一覧。Each post once, ordered by mst_post.display_order (posts not
     * in mst_post last), then by the authors' order.
     */
    public static List<String> getPostListOrderByMstPost(SQLiteDatabase db, String endaiId) {
        List<String> posts = new ArrayList<>();
        // Grouping by post makes each post appear once, and MIN picks its best master rank and its
        // first author position. A post missing from mst_post gets Integer.MAX_VALUE, so it sorts
        // after all known posts: post X of author 1, not in mst_post, and post Y of author 2, with
        // rank 3, give Y then X.
        try (Cursor cursor = db.rawQuery(
                "SELECT tc.post FROM trn_chosha AS tc"
                        + " LEFT OUTER JOIN mst_post AS mp ON tc.post = mp.post_name"
                        + " WHERE tc.fk_trn_endai=? AND tc.post IS NOT NULL AND tc.post<>''"
                        + " GROUP BY tc.post"
                        + " ORDER BY MIN(IFNULL(mp.display_order, 2147483647)), MIN(tc.display_order)",
                new String[]{endaiId})) {
            while (cursor.moveToNext()) {
                posts.add(cursor.getString(0));
            }
        }
        return posts;
    }

    /**
     * 演題の著者（表示順）: [0] post, [1] name, [2] shozoku_list, [3] hosoku; NULL becomes "".
     * Only the presenter (display_order 1) unless the abstract shows all authors (kyodo_clear 1).
     */
    public static List<String[]> getPostEnjaShozokuIncludeH(SQLiteDatabase db, int endaiId) {
        List<String[]> list = new ArrayList<>();
        // The join reads kyodo_clear from the abstract; when it is not 1, only the author with
        // display_order 1 is returned.
        try (Cursor cursor = db.rawQuery(
                "SELECT tc.post, tc.chosha_name, tc.shozoku_list, tc.hosoku FROM trn_chosha AS tc"
                        + " INNER JOIN trn_endai AS te ON tc.fk_trn_endai = te.pk_trn_endai"
                        + " WHERE tc.fk_trn_endai=? AND (tc.display_order = 1 OR te.kyodo_clear = 1)"
                        + " ORDER BY tc.display_order",
                new String[]{Integer.toString(endaiId)})) {
            while (cursor.moveToNext()) {
                String[] row = new String[4];
                for (int i = 0; i < 4; i++) {
                    row[i] = cursor.isNull(i) ? "" : cursor.getString(i);
                }
                list.add(row);
            }
        }
        return list;
    }
}
