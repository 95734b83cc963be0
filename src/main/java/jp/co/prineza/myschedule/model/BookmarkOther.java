/*
 * Names the kinds stored in trn_bookmark_other and deletes the rows of one kind and id. The same
 * pk value can belong to different kinds, so deletion always filters on both columns.
 */
package jp.co.prineza.myschedule.model;

import android.database.sqlite.SQLiteDatabase;

/**
 * その他のブックマーク（trn_bookmark_other）: kind 3 field, 4 form, 5 session attribute.
 */
public class BookmarkOther {

    public static final int KIND_BUNYA = 3;
    public static final int KIND_KEISIKI = 4;
    public static final int KIND_SESSION_ATTRIBUTE = 5;

    /**
     * 指定種別・IDのブックマークを削除する。
     */
    public static void deleteRecorde(SQLiteDatabase db, int kind, int pk) {
        db.execSQL("DELETE FROM trn_bookmark_other WHERE kind=? AND fk_id=?",
                new Object[]{Integer.toString(kind), Integer.toString(pk)});
    }
}
