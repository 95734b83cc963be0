package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * 分野マスタ（mst_bunya）。
 */
public class MstBunya {

    /**
     * 並び順の列名: display_order when any field has one set, else the id.
     */
    public static String getSortColumnName(Context context) {
        return sortColumn(context, "mst_bunya", "pk_mst_bunya");
    }

    /**
     * display_order when the table has a row with display_order &gt; 0, else the pk column.
     */
    static String sortColumn(Context context, String table, String pkColumn) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            String found = MyDbAccess.search(db,
                    "SELECT 1 FROM " + table + " WHERE display_order > 0 LIMIT 1", null);
            return found.isEmpty() ? pkColumn : "display_order";
        } catch (SQLiteException e) {
            return pkColumn;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }
}
