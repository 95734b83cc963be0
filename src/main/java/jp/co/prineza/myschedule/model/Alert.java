/*
 * Deletes all trn_alert rows of a session; Bookmark.resetAllBookmarks calls it inside its
 * transaction when a session is unbookmarked.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * セッションのアラート（trn_alert）。
 */
public class Alert {

    /**
     * セッションのアラートを削除する。
     */
    public static void cancelAlertAndDelete(Context context, SQLiteDatabase db, int sessionId) {
        db.execSQL("DELETE FROM trn_alert WHERE fk_trn_session=?",
                new Object[]{Integer.toString(sessionId)});
    }
}
