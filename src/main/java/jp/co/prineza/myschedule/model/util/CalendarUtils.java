/*
 * Static helpers that format date and time strings with the US locale, so digits and names do not
 * follow the device language.
 */
package jp.co.prineza.myschedule.model.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日付・時刻の文字列変換。
 */
public final class CalendarUtils {

    private CalendarUtils() {
    }

    /**
     * 現在日時を書式で文字列にする(例: "yyyyMMddHHmmss")。
     */
    public static String getNowDate(String format) {
        // Formats in the device's default time zone.
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }

    /**
     * Calendar を書式で文字列にする。calendar が null なら空文字。
     */
    public static String calendarToString(Calendar calendar, String format) {
        if (calendar == null || format == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        // Uses the calendar's own zone, so the printed fields match the calendar rather than the
        // device zone.
        sdf.setTimeZone(calendar.getTimeZone());
        return sdf.format(calendar.getTime());
    }

    /**
     * 時が1桁の時刻に0を補う("9:05" → "09:05")。null は空文字。
     */
    public static String convertTimeToZeroAdded(String time) {
        if (time == null) {
            return "";
        }
        String t = time.trim();
        // Pads only a one-digit hour: "9:05:30" becomes "09:05:30", while "12:00" and "9:5" come
        // back trimmed but otherwise unchanged.
        if (t.matches("\\d:\\d\\d(:\\d\\d)?")) {
            return "0" + t;
        }
        return t;
    }
}
