/*
 * Keeps session and abstract bookmarks together. Setting a session writes its trn_bookmark_session
 * row and then inserts abstracts inside one transaction; in my-abstract mode it stops once the
 * total of live abstract bookmarks reaches getMax. Removal only marks rows deleted = 1 and also
 * clears the session's calendar entry and alerts. setAllBookmarks2 and resetAllBookmarks update
 * the device calendar through BookmarkCalendar, while setAllBookmarksLink only copies a bookmark
 * onto a duplicate session. Public entry points catch SQLiteException and return 0 or false;
 * setSession lets it escape to them after rolling back.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.model.util.Options;

/**
 * ブックマーク（trn_bookmark: 演題、trn_bookmark_session: セッション）。
 * Bookmarking a session bookmarks the session and all its abstracts; removing it marks them
 * deleted (deleted = 1).
 */
public class Bookmark {

    /** ブックマーク上限の既定値 */
    private static final int DEFAULT_MAX = 100;

    /** setAllBookmarks2: 登録した */
    public static final int RESULT_SET = 1;
    /** setAllBookmarks2: 登録したが、上限のため一部の演題を登録できなかった */
    public static final int RESULT_SET_LIMIT = 3;

    /**
     * セッションがブックマーク済みか。
     */
    public static boolean isSessionBookmarked(int sessionId, SQLiteDatabase db) {
        // Only live rows (deleted = 0) count, so a session that was unbookmarked reads as not
        // bookmarked.
        try (Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM trn_bookmark_session WHERE fk_trn_session=? AND deleted=0",
                new String[]{Integer.toString(sessionId)})) {
            return cursor.moveToFirst() && cursor.getInt(0) > 0;
        }
    }

    /**
     * セッションの演題をすべて登録した後のブックマーク演題数。
     */
    public static int getCountAfterSetSession(SQLiteDatabase db, int sessionId) {
        // Counts each abstract row once, even when it is both in the session and already
        // bookmarked. For example, 5 abstracts in the session (2 of them bookmarked) plus 10
        // bookmarked elsewhere gives 15.
        try (Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM trn_endai WHERE fk_trn_session=?"
                        + " OR pk_trn_endai IN (SELECT fk_trn_endai FROM trn_bookmark WHERE deleted=0)",
                new String[]{Integer.toString(sessionId)})) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    /**
     * ブックマークできる演題数の上限（設定109）。
     */
    public static int getMax(SQLiteDatabase db) {
        // Falls back to 100 when the setting is absent or not an integer; surrounding spaces are
        // allowed, so " 50 " gives 50.
        String value = SysSettei.getSysSettei(db, SysSettei.KEY_BOOKMARK_MAX);
        if (value == null) {
            return DEFAULT_MAX;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return DEFAULT_MAX;
        }
    }

    /**
     * Opens its own helper for one read and closes it again. A database that cannot be opened
     * yields the default 100.
     */
    public static int getMax(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            return getMax(db);
        } catch (SQLiteException e) {
            return DEFAULT_MAX;
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    /**
     * Bookmarks the session when a session it repeats (or that repeats it, mst_duplicate_session)
     * is bookmarked already; the calendar entry then exists already.
     * @return 1 when the session was bookmarked this way, 0 otherwise
     */
    public static int setAllBookmarksLink(int sessionId, SQLiteDatabase db, Context context) {
        try {
            boolean linked;
            // Looks both ways in mst_duplicate_session: at the sessions this one duplicates and at
            // the sessions that duplicate it. Any live bookmark among them links this one.
            try (Cursor cursor = db.rawQuery(
                    "SELECT COUNT(*) FROM trn_bookmark_session WHERE deleted=0 AND fk_trn_session IN ("
                            + "SELECT original_fk_trn_session FROM mst_duplicate_session WHERE fk_trn_session=?"
                            + " UNION SELECT fk_trn_session FROM mst_duplicate_session WHERE original_fk_trn_session=?)",
                    new String[]{Integer.toString(sessionId), Integer.toString(sessionId)})) {
                linked = cursor.moveToFirst() && cursor.getInt(0) > 0;
            }
            if (!linked) {
                return 0;
            }
            // No calendar event is added here. The same abstract limit as setAllBookmarks2
            // applies, with -1 meaning no limit outside my-abstract mode.
            setSession(db, sessionId, Options.isMyAbstact(db) ? getMax(db) : -1);
            return 1;
        } catch (SQLiteException e) {
            return 0;
        }
    }

    /**
     * セッションとその演題をすべてブックマークし、セッションの予定を端末のカレンダーに登録する。
     * In my-abstract mode the abstracts are added only up to getMax.
     * @return 1 set, 3 set but abstracts were left out at the limit, 0 on error
     */
    public static int setAllBookmarks2(int sessionId, SQLiteDatabase db, Context context) {
        try {
            int limit = Options.isMyAbstact(db) ? getMax(db) : -1;
            boolean all = setSession(db, sessionId, limit);
            // The calendar event is added even when some abstracts were left out at the limit.
            BookmarkCalendar.addEventBySession(context, db, sessionId);
            return all ? RESULT_SET : RESULT_SET_LIMIT;
        } catch (SQLiteException e) {
            return 0;
        }
    }

    /**
     * セッションとその演題のブックマークを解除する（カレンダー・アラートも削除）。
     * @return true when done
     */
    public static boolean resetAllBookmarks(int sessionId, SQLiteDatabase db, Context context) {
        String id = Integer.toString(sessionId);
        String now = now();
        // The two soft deletes, the calendar-row removal and the alert deletion commit together,
        // or none of them commit when a SQLiteException rolls the transaction back.
        db.beginTransaction();
        try {
            // Rows are kept and only flagged, so a later setSession writes them again with deleted
            // = 0.
            db.execSQL("UPDATE trn_bookmark_session SET deleted=1, update_date=? WHERE fk_trn_session=?",
                    new Object[]{now, id});
            db.execSQL("UPDATE trn_bookmark SET deleted=1, update_date=? WHERE fk_trn_endai IN"
                            + " (SELECT pk_trn_endai FROM trn_endai WHERE fk_trn_session=?)",
                    new Object[]{now, id});
            BookmarkCalendar.removeEventBySession(context, db, sessionId);
            Alert.cancelAlertAndDelete(context, db, sessionId);
            db.setTransactionSuccessful();
            return true;
        } catch (SQLiteException e) {
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 演題のブックマークを削除する（演題削除時）。
     */
    public static void deleteRecord(SQLiteDatabase db, int endaiId) {
        db.execSQL("DELETE FROM trn_bookmark WHERE fk_trn_endai=?", new Object[]{Integer.toString(endaiId)});
    }

    /**
     * Bookmarks the session and its abstracts (in id order).
     * @param limit maximum number of bookmarked abstracts, -1 for none
     * @return false when abstracts were left out at the limit
     */
    private static boolean setSession(SQLiteDatabase db, int sessionId, int limit) {
        // The abstract loop makes up the worked example: limit 100, 98 live bookmarks and 5 new
        // abstracts inserts two (count 99, then 100), stops at the third, and returns false.
        String id = Integer.toString(sessionId);
        String now = now();
        boolean all = true;
        db.beginTransaction();
        try {
            // The session row is written even when the limit leaves no room for any abstract.
            db.execSQL("INSERT OR REPLACE INTO trn_bookmark_session (fk_trn_session, deleted, update_date)"
                    + " VALUES (?, 0, ?)", new Object[]{id, now});
            List<String> endaiIds = new ArrayList<>();
            // Selects only this session's abstracts that have no live bookmark, in ascending id,
            // so lower ids are kept first when the limit cuts the list.
            try (Cursor cursor = db.rawQuery("SELECT te.pk_trn_endai FROM trn_endai AS te"
                            + " LEFT OUTER JOIN trn_bookmark AS tb ON te.pk_trn_endai = tb.fk_trn_endai AND tb.deleted=0"
                            + " WHERE te.fk_trn_session=? AND tb.fk_trn_endai IS NULL ORDER BY te.pk_trn_endai",
                    new String[]{id})) {
                while (cursor.moveToNext()) {
                    endaiIds.add(cursor.getString(0));
                }
            }
            // The starting count covers live bookmarks in all sessions, not just this one.
            int count = countBookmarkedEndai(db);
            for (String endaiId : endaiIds) {
                // A limit of -1 never stops the loop; a session with no new abstracts leaves all
                // as true.
                if (limit >= 0 && count >= limit) {
                    all = false;
                    break;
                }
                db.execSQL("INSERT OR REPLACE INTO trn_bookmark (fk_trn_endai, deleted, update_date)"
                        + " VALUES (?, 0, ?)", new Object[]{endaiId, now});
                count++;
            }
            // Without this call, for example when a statement throws, endTransaction rolls back
            // the session row and every inserted abstract.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return all;
    }

    private static int countBookmarkedEndai(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM trn_bookmark WHERE deleted=0", null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private static String now() {
        // Locale.US keeps the digits ASCII whatever the device language. The 24-hour time is taken
        // in the default time zone.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US).format(new Date());
    }
}
