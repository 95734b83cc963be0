/*
 * Writes a bookmarked session as an event in the device calendar and keeps the event id in
 * trn_bookmark_calendar so it can be deleted later. Adding reads the session's name, day, times
 * and venue, then picks the first calendar the app may write to; any missing piece means nothing
 * is added. Removal deletes the device event when permission allows and always clears the local
 * rows. Both methods are called from Bookmark, where removal runs inside its transaction.
 */
package jp.co.prineza.myschedule.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.Calendar;
import java.util.TimeZone;

import jp.co.prineza.myschedule.common.PermissionUtils;
import jp.co.prineza.myschedule.resource.KaisaiStatus;

/**
 * カレンダー登録（trn_bookmark_calendar）: the calendar events created for bookmarked sessions.
 */
public class BookmarkCalendar {

    /**
     * セッションの予定（タイトル・開始・終了・会場）を端末のカレンダーに登録し、記録する。
     * カレンダーの権限が無い、または書き込めるカレンダーが無ければ何もしない。
     */
    public static void addEventBySession(Context context, SQLiteDatabase db, int sessionId) {
        if (!PermissionUtils.checkCalendar(context)) {
            return;
        }
        String id = Integer.toString(sessionId);
        ContentValues values = new ContentValues();
        // Left joins keep the session row when its day or venue is missing; those columns are then
        // null.
        try (Cursor c = db.rawQuery("SELECT ts.session_name, mn.kaisaibi_naibu, ts.start_time, ts.end_time, mk.kaijo_name"
                        + " FROM trn_session AS ts LEFT OUTER JOIN mst_nittei AS mn ON ts.fk_mst_nittei = mn.pk_mst_nittei"
                        + " LEFT OUTER JOIN mst_kaijo AS mk ON ts.fk_mst_kaijo = mk.pk_mst_kaijo WHERE ts.pk_trn_session=?",
                new String[]{id})) {
            // A missing session row or a start time that KaisaiStatus.toCalendar cannot build
            // leaves start null. End is only computed when start exists, so end being null covers
            // both cases.
            Calendar start = c.moveToFirst() ? KaisaiStatus.toCalendar(c.getString(1), c.getString(2)) : null;
            Calendar end = start != null ? KaisaiStatus.toCalendar(c.getString(1), c.getString(3)) : null;
            if (end == null) {
                return;
            }
            values.put(Events.TITLE, c.getString(0));
            values.put(Events.DTSTART, start.getTimeInMillis());
            values.put(Events.DTEND, end.getTimeInMillis());
            values.put(Events.EVENT_LOCATION, c.getString(4));
            // The calendar provider needs an event time zone on insert; the device default is
            // used.
            values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        }
        ContentResolver resolver = context.getContentResolver();
        // Takes the first row the provider returns among calendars with contributor access or
        // higher; no sort order is requested.
        try (Cursor c = resolver.query(Calendars.CONTENT_URI, new String[]{Calendars._ID},
                Calendars.CALENDAR_ACCESS_LEVEL + ">=?", new String[]{Integer.toString(Calendars.CAL_ACCESS_CONTRIBUTOR)}, null)) {
            if (c == null || !c.moveToFirst()) {
                return;
            }
            values.put(Events.CALENDAR_ID, c.getLong(0));
        }
        Uri event = resolver.insert(Events.CONTENT_URI, values);
        if (event != null) {
            // Stored so removeEventBySession can find the event; a failed insert records nothing.
            db.execSQL("INSERT OR REPLACE INTO trn_bookmark_calendar (fk_trn_session, event_id) VALUES (?, ?)",
                    new Object[]{id, ContentUris.parseId(event)});
        }
    }

    /**
     * セッションのカレンダー登録を削除する（端末のカレンダーの予定も）。
     */
    public static void removeEventBySession(Context context, SQLiteDatabase db, int sessionId) {
        try (Cursor c = db.rawQuery("SELECT event_id FROM trn_bookmark_calendar WHERE fk_trn_session=?",
                new String[]{Integer.toString(sessionId)})) {
            // Only the first stored event id is deleted from the device calendar, and only with
            // calendar permission. Without it the device event stays, but the local rows below are
            // still deleted.
            if (c.moveToFirst() && PermissionUtils.checkCalendar(context)) {
                context.getContentResolver().delete(ContentUris.withAppendedId(Events.CONTENT_URI, c.getLong(0)), null, null);
            }
        }
        db.execSQL("DELETE FROM trn_bookmark_calendar WHERE fk_trn_session=?",
                new Object[]{Integer.toString(sessionId)});
    }
}
