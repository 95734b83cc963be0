package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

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

    /**
     * The same on the event database; "" also when the database cannot be read.
     */
    public static String search(Context context, String sql, String[] args) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        try {
            return search(helper.getReadableDatabase(), sql, args);
        } catch (SQLiteException e) {
            return "";
        } finally {
            helper.close();
        }
    }
}
