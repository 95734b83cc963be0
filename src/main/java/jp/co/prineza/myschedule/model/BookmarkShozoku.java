/*
 * Deletes affiliation bookmarks whose name no longer appears among the affiliations of any author
 * or chair, in one SQL statement.
 */
package jp.co.prineza.myschedule.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * 所属ブックマーク（trn_bookmark_shozoku）: affiliations bookmarked by name.
 */
public class BookmarkShozoku {

    /**
     * 司会・著者の所属に存在しなくなった所属のブックマークを削除する。
     */
    public static void deleteNotExistShozoku(SQLiteDatabase db) {
        // The subquery drops NULL names because NOT IN against a list holding NULL is never true,
        // so nothing would be deleted; bookmark rows with a NULL name are kept for the same
        // reason.
        db.execSQL("DELETE FROM trn_bookmark_shozoku WHERE shozoku_name NOT IN ("
                + "SELECT shozoku_name FROM trn_chosha_shozoku WHERE shozoku_name IS NOT NULL"
                + " UNION SELECT shozoku_name FROM trn_sikai_shozoku WHERE shozoku_name IS NOT NULL)");
    }
}
