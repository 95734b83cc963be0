/*
 * Deletes person bookmarks whose name matches no current author or chair. The IS NOT NULL filters
 * matter: with a NULL in the list, NOT IN is never true, and no row would be deleted.
 */
package jp.co.prineza.myschedule.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * 人物ブックマーク（trn_bookmark_person）: chairs and authors bookmarked by name.
 */
public class BookmarkPerson {

    /**
     * 司会・著者に存在しなくなった人物のブックマークを削除する。
     */
    public static void deleteNotExistPerson(SQLiteDatabase db) {
        db.execSQL("DELETE FROM trn_bookmark_person WHERE person_name NOT IN ("
                + "SELECT chosha_name FROM trn_chosha WHERE chosha_name IS NOT NULL"
                + " UNION SELECT sikai_name FROM trn_sikai WHERE sikai_name IS NOT NULL)");
    }
}
