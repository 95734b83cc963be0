package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * 著者の所属（trn_chosha_shozoku）。
 * An author's shozoku_list is a comma list of shozoku_no of the abstract's affiliations.
 */
public class TrnChoshaShozoku {

    /**
     * 所属番号リストの所属名（リストの順）。Unknown numbers are left out; an entry that is not a
     * number is taken as the name itself.
     */
    public static List<String> getShozokuNameList(SQLiteDatabase db, int endaiId, String shozokuList) {
        return getNames(db, "SELECT shozoku_name FROM trn_chosha_shozoku WHERE fk_trn_endai=? AND shozoku_no=?",
                endaiId, shozokuList);
    }

    public static List<String> getShozokuNameList(Context context, int endaiId, String shozokuList) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            return getShozokuNameList(db, endaiId, shozokuList);
        } catch (SQLiteException e) {
            return new ArrayList<>();
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * Looks each entry of the comma list up with the query (parameters: owner id, number).
     */
    static List<String> getNames(SQLiteDatabase db, String sql, int ownerId, String shozokuList) {
        List<String> names = new ArrayList<>();
        if (shozokuList == null) {
            return names;
        }
        for (String entry : shozokuList.split(",")) {
            String no = entry.trim();
            if (no.isEmpty()) {
                continue;
            }
            if (!no.matches("[0-9]+")) {
                names.add(no);
                continue;
            }
            try (Cursor cursor = db.rawQuery(sql, new String[]{Integer.toString(ownerId), no})) {
                if (cursor.moveToFirst() && !cursor.isNull(0) && !cursor.getString(0).isEmpty()) {
                    names.add(cursor.getString(0));
                }
            }
        }
        return names;
    }
}
