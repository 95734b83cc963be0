/*
 * Counts the rows of sys_sisetu with its own helper, returning 0 when the database cannot be read,
 * so an unreadable database and an empty table look the same.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * 施設（sys_sisetu）。
 */
public class SysSisetu {

    /**
     * 施設数（読めない場合は0）。
     */
    public static int countSisetu(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sys_sisetu", null)) {
                // COUNT(*) yields one row even for an empty table, so a 0 normally comes from the
                // count itself.
                return cursor.moveToFirst() ? cursor.getInt(0) : 0;
            }
        } catch (SQLiteException e) {
            return 0;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }
}
