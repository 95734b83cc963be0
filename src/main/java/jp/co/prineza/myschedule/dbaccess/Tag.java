/*
 * Deletes rows from trn_tag: either every person tag whose name no longer appears among authors or
 * chairs, or the tag of one session or abstract. Both methods run on the caller's open database.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.database.sqlite.SQLiteDatabase;

/**
 * タグ（trn_tag）: kind 1 session, 2 abstract, 3 person.
 */
public class Tag {

    public static final int KIND_SESSION = 1;
    public static final int KIND_ENDAI = 2;
    public static final int KIND_PERSON = 3;

    /**
     * 司会・著者に存在しなくなった人物のタグを削除する。
     */
    public static void deleteNotExistPerson(SQLiteDatabase db) {
        // The subqueries drop NULL names because NOT IN against a list holding NULL never
        // evaluates true, which would leave every person tag in place.
        db.execSQL("DELETE FROM trn_tag WHERE kind=? AND person_name NOT IN ("
                        + "SELECT chosha_name FROM trn_chosha WHERE chosha_name IS NOT NULL"
                        + " UNION SELECT sikai_name FROM trn_sikai WHERE sikai_name IS NOT NULL)",
                new Object[]{Integer.toString(KIND_PERSON)});
    }

    /**
     * 指定種別・IDのタグを削除する。
     * @param kind 1 session, 2 abstract
     */
    public static void deleteRecord(SQLiteDatabase db, int kind, int pk) {
        db.execSQL("DELETE FROM trn_tag WHERE kind=? AND fk_id=?",
                new Object[]{Integer.toString(kind), Integer.toString(pk)});
    }
}
