/*
 * Decides a session's holding status from its schedule ID, date and start and end times, and finds
 * the matching icon file. getKaisaiStatus first settles the special-schedule and after-congress
 * cases. Otherwise it compares the current time with the Calendars built by toCalendar from the
 * date and each time. getIconFileName turns a status from getKaisaiStatus into a file name, but
 * only when that file exists under the event's res/img directory.
 */
package jp.co.prineza.myschedule.resource;

import android.content.Context;

import java.io.File;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.prineza.myschedule.model.util.EventUtils;

/**
 * 開催状況（未開始・開催中・終了・大会終了後）を日付と時刻から判定し、
 * その状況を表すアイコンのファイル名を返す。
 * Icons are event resources: files/&lt;eventCode&gt;/res/img/kaisai_status_&lt;status&gt;_&lt;scale&gt;.png;
 * a status whose icon file the event does not provide shows no icon.
 */
public class KaisaiStatus {

    /** 判定不能（特別日程 99、日付・時刻なし、形式不正） */
    public static final int STATUS_NONE = -1;
    /** 開始前 */
    public static final int STATUS_NOT_STARTED = 0;
    /** 開催中 */
    public static final int STATUS_ONGOING = 1;
    /** 終了 */
    public static final int STATUS_FINISHED = 2;
    /** 大会終了後 */
    public static final int STATUS_AFTER_CONGRESS = 3;

    /** 日程ID 99 は日時を持たない特別日程 */
    private static final int SPECIAL_NITTEI = 99;

    /**
     * A four-digit year followed by one- or two-digit month and day, with any non-digits between.
     * An eight-digit string splits 4+2+2 because the month group greedily takes two digits.
     */
    private static final Pattern DATE_PATTERN = Pattern.compile("(\\d{4})\\D*(\\d{1,2})\\D*(\\d{1,2})");
    /**
     * Accepts an ASCII or full-width colon with optional spaces, and needs two minute digits:
     * "9:30" gives 9 and 30.
     */
    private static final Pattern TIME_PATTERN = Pattern.compile("(\\d{1,2})\\s*[:：]\\s*(\\d{2})");

    private KaisaiStatus() {
    }

    /**
     * セッションの開催状況を返す。
     *
     * @param nittei          日程ID（99 は特別日程）
     * @param kaisaibiNaibu   開催日（内部形式。"yyyy/MM/dd"、"yyyy-MM-dd"、"yyyyMMdd" など）
     * @param start           開始時刻 "H:mm"
     * @param end             終了時刻 "H:mm"
     * @param afterCongress   大会終了後か
     * @return STATUS_*
     */
    public static int getKaisaiStatus(int nittei, String kaisaibiNaibu, String start, String end,
                                      boolean afterCongress) {
        // Order matters: the special schedule wins even after the congress, and after-congress
        // wins without looking at the times.
        if (nittei == SPECIAL_NITTEI) {
            return STATUS_NONE;
        }
        if (afterCongress) {
            return STATUS_AFTER_CONGRESS;
        }
        Calendar begin = toCalendar(kaisaibiNaibu, start);
        // An unparsable start makes the status undecidable, even when the end time is valid.
        if (begin == null) {
            return STATUS_NONE;
        }
        Calendar finish = toCalendar(kaisaibiNaibu, end);
        Calendar now = Calendar.getInstance();
        if (now.before(begin)) {
            return STATUS_NOT_STARTED;
        }
        // At exactly the start time, now is not before begin, so the session counts as ongoing. If
        // the end cannot be parsed, a started session goes straight to FINISHED and is never
        // ONGOING.
        if (finish != null && now.before(finish)) {
            return STATUS_ONGOING;
        }
        return STATUS_FINISHED;
    }

    /**
     * 開催状況アイコンのファイル名を返す。イベントがそのアイコンを持たない場合は null。
     *
     * @param context コンテキスト
     * @param status  getKaisaiStatus の戻り値
     * @param scale   アイコンの大きさ（16 / 32）
     * @return "kaisai_status_&lt;status&gt;_&lt;scale&gt;.png" または null
     */
    public static String getIconFileName(Context context, int status, int scale) {
        // STATUS_NONE and any value outside 0–3 give null, so no file lookup is made.
        if (context == null || status < STATUS_NOT_STARTED || status > STATUS_AFTER_CONGRESS) {
            return null;
        }
        String fileName = "kaisai_status_" + status + "_" + scale + ".png";
        File img = new File(new File(context.getFilesDir(),
                EventUtils.getEventCode(context) + "/res/img"), fileName);
        // Only the bare name is returned, so callers must resolve it in the same event res/img
        // directory.
        return img.isFile() ? fileName : null;
    }

    /**
     * 日付文字列と時刻文字列をカレンダーにする。解釈できなければ null。
     */
    public static Calendar toCalendar(String date, String time) {
        if (date == null || time == null) {
            return null;
        }
        Matcher d = DATE_PATTERN.matcher(date);
        Matcher t = TIME_PATTERN.matcher(time);
        // find() allows surrounding text, and the first match in each string is used.
        if (!d.find() || !t.find()) {
            return null;
        }
        int year = Integer.parseInt(d.group(1));
        int month = Integer.parseInt(d.group(2));
        int day = Integer.parseInt(d.group(3));
        int hour = Integer.parseInt(t.group(1));
        int minute = Integer.parseInt(t.group(2));
        // A day up to 31 is accepted for any month, and hour 24 is allowed, but minutes above 59
        // are rejected.
        if (month < 1 || month > 12 || day < 1 || day > 31 || hour > 24 || minute > 59) {
            return null;
        }
        // The Calendar stays lenient, so day 31 in a 30-day month rolls into the next month's
        // first day. clear() zeroes seconds and milliseconds, so comparisons run at whole-minute
        // precision.
        Calendar cal = Calendar.getInstance();
        cal.clear();
        // 24:00 は翌日 0:00 として扱う（lenient）
        cal.set(year, month - 1, day, hour, minute, 0);
        return cal;
    }
}
