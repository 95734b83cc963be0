package jp.co.prineza.myschedule.dbaccess;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 汎用DBアクセス。
 */
public class MyDbAccess {

    /**
     * Runs the query and returns the first column of the first row.
     * @return the value, or "" when there is no row or the value is NULL
     */
    public static String search(SQLiteDatabase db, String sql, String[] args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
            return "";
        }
    }
}
