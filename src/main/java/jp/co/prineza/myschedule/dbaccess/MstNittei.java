/*
 * Maps a calendar day to the id of the matching congress day in mst_nittei, and normalises stored
 * date strings to eight digits so that differently punctuated dates compare equal. isInCongressDay
 * formats the requested day, scans every row except the special one in id order, and returns the
 * first row whose normalised kaisaibi_naibu matches.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.Calendar;
import java.util.Locale;

import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * 日程マスタ（mst_nittei）。
 */
public class MstNittei {

    /** 特別日（日時なし） */
    private static final String SPECIAL_NITTEI = "99";

    /**
     * 指定日が開催日か。
     * The date is compared with kaisaibi_naibu by its digits (yyyyMMdd), so "2024/05/01",
     * "2024-5-1" and "20240501" all match; the special day 99 is not a congress day.
     * @return pk_mst_nittei of that day, or -1
     */
    public static int isInCongressDay(Context context, Calendar calendar) {
        // Calendar.MONTH counts from zero, hence the +1; Locale.US keeps the digits ASCII so the
        // string can equal toYmd's output.
        String day = String.format(Locale.US, "%04d%02d%02d", calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            try (Cursor cursor = db.rawQuery(
                    "SELECT pk_mst_nittei, kaisaibi_naibu FROM mst_nittei WHERE pk_mst_nittei<>?"
                            + " ORDER BY pk_mst_nittei", new String[]{SPECIAL_NITTEI})) {
                while (cursor.moveToNext()) {
                    // Each stored date goes through toYmd; a row whose date cannot be normalised
                    // gives null and never matches.
                    if (day.equals(toYmd(cursor.getString(1)))) {
                        return cursor.getInt(0);
                    }
                }
            }
            return -1;
        } catch (SQLiteException e) {
            return -1;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /** A date such as 2027/04/17, 2027-4-17 or 20270417 as yyyyMMdd, or null. */
    public static String toYmd(String date) {
        if (date == null) {
            return null;
        }
        // Splitting on runs of non-digits turns a separated date into year, month and day parts; a
        // time after the date only adds parts that are ignored.
        String[] parts = date.trim().split("[^0-9]+");
        if (parts.length >= 3 && parts[0].length() == 4) {
            try {
                return String.format(Locale.US, "%s%02d%02d", parts[0],
                        Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Without a four-digit year first, for example an unseparated eight-digit value that
        // splits into a single part, the digits are joined and the first eight kept; fewer than
        // eight give null.
        String digits = date.replaceAll("[^0-9]", "");
        return digits.length() >= 8 ? digits.substring(0, 8) : null;
    }
}
