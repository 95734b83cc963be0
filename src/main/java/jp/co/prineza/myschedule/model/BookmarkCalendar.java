package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * カレンダー登録（trn_bookmark_calendar）: the calendar events created for bookmarked sessions.
 */
public class BookmarkCalendar {

    /**
     * セッションのカレンダー登録を削除する。
     */
    public static void removeEventBySession(Context context, SQLiteDatabase db, int sessionId) {
        db.execSQL("DELETE FROM trn_bookmark_calendar WHERE fk_trn_session=?",
                new Object[]{Integer.toString(sessionId)});
    }
}
