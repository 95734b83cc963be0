/*
 * Reads advertisement rows from trn_koukoku in display order. One method steps through the ads one
 * at a time by display_order, and two methods return lists split by whether a row has a display
 * term. Each call opens its own MySQLiteOpenHelper, reads through a cursor that try-with-resources
 * closes, and closes the helper before it returns, so no state is kept between calls. The list
 * methods share getList, which maps columns 0 to 3 of COLUMNS into TrnKoukokuDto and turns a NULL
 * image or URL into an empty string.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.prineza.myschedule.dto.TrnKoukokuDto;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * 広告（trn_koukoku）。
 * start_date / end_date are "yyyy/MM/dd HH:mm:ss"; an ad with both empty has no term.
 */
public class TrnKoukoku {

    /** レコードのキー */
    public static final String PK_TRN_KOUKOKU_I = "pk_trn_koukoku";
    public static final String IMAGE_FILE_S = "image_file";
    public static final String URL_S = "url";
    public static final String DISPLAY_ORDER_I = "display_order";

    /**
     * Both readers fetch by index 0 to 3, so a change to this order must be matched in
     * getNextDisplayOrderRecord and getList.
     */
    private static final String COLUMNS = "pk_trn_koukoku, image_file, url, display_order";

    /**
     * 表示順が指定より後の最初の広告。
     * @param lastOrder display order of the last ad shown; -1 for the first ad
     * @return the record (keys PK_TRN_KOUKOKU_I, IMAGE_FILE_S, URL_S, DISPLAY_ORDER_I), or null
     */
    public static Map<String, Object> getNextDisplayOrderRecord(Context context, int lastOrder) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            // The condition is strictly greater, so passing the order of the ad just shown moves
            // on to the next one. Ads that share a display_order are ordered by primary key, and
            // the next call skips past that whole order value.
            try (Cursor cursor = db.rawQuery("SELECT " + COLUMNS + " FROM trn_koukoku"
                            + " WHERE display_order > ? ORDER BY display_order, pk_trn_koukoku LIMIT 1",
                    new String[]{Integer.toString(lastOrder)})) {
                if (!cursor.moveToFirst()) {
                    // No row has a larger order, for example after the last ad, so null is
                    // returned.
                    return null;
                }
                Map<String, Object> record = new HashMap<>();
                record.put(PK_TRN_KOUKOKU_I, cursor.getInt(0));
                record.put(IMAGE_FILE_S, cursor.isNull(1) ? "" : cursor.getString(1));
                record.put(URL_S, cursor.isNull(2) ? "" : cursor.getString(2));
                record.put(DISPLAY_ORDER_I, cursor.getInt(3));
                return record;
            }
        } finally {
            // No SQLiteException is caught here, unlike in getList, so a read failure reaches the
            // caller. The helper is closed only once a database was opened.
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * 指定日時に掲載期間中の広告（表示順）。
     * @param now "yyyy/MM/dd HH:mm:ss"
     */
    public static List<TrnKoukokuDto> getTermKoukokuList(Context context, String now) {
        // Dates are compared as text, which follows time order because the fixed-width format puts
        // the most significant field first. A row with only start_date runs from that moment on,
        // and a row with only end_date runs until that moment. Rows with neither date are
        // excluded, so they come only from getNoTermKoukokuList.
        return getList(context, "SELECT " + COLUMNS + " FROM trn_koukoku"
                + " WHERE NOT (IFNULL(start_date, '') = '' AND IFNULL(end_date, '') = '')"
                + " AND (IFNULL(start_date, '') = '' OR start_date <= ?)"
                + " AND (IFNULL(end_date, '') = '' OR end_date >= ?)"
                + " ORDER BY display_order, pk_trn_koukoku", new String[]{now, now});
    }

    /**
     * 掲載期間のない広告（表示順）。
     */
    public static List<TrnKoukokuDto> getNoTermKoukokuList(Context context) {
        // This selects exactly the rows that the first condition of getTermKoukokuList excludes,
        // so no ad appears in both lists.
        return getList(context, "SELECT " + COLUMNS + " FROM trn_koukoku"
                + " WHERE IFNULL(start_date, '') = '' AND IFNULL(end_date, '') = ''"
                + " ORDER BY display_order, pk_trn_koukoku", null);
    }

    /**
     * Runs sql with args (null when there are none) and maps every row. The SELECT must list
     * COLUMNS in order.
     */
    private static List<TrnKoukokuDto> getList(Context context, String sql, String[] args) {
        List<TrnKoukokuDto> list = new ArrayList<>();
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(sql, args)) {
                while (cursor.moveToNext()) {
                    list.add(new TrnKoukokuDto(cursor.getInt(0),
                            cursor.isNull(1) ? "" : cursor.getString(1),
                            cursor.isNull(2) ? "" : cursor.getString(2),
                            cursor.getInt(3)));
                }
            }
        } catch (SQLiteException e) {
            // 読めない場合は空
        } finally {
            if (db != null) {
                helper.close();
            }
        }
        // On SQLiteException the list holds whatever rows were read before the error, often none,
        // and the exception does not reach the caller.
        return list;
    }
}
