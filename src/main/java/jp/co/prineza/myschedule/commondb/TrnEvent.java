package jp.co.prineza.myschedule.commondb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

/**
 * イベント（trn_event、共通DB）: event code and the data version first served for it
 * (appversion.txt).
 */
public class TrnEvent {

    private static final String TABLE_NAME = "trn_event";
    private static final String EVENT_CODE_S = "event_code";
    private static final String INITIAL_DB_VERSION_I = "initial_db_version";

    /**
     * 初回取得データバージョンが指定より小さい場合に更新する（未登録なら登録する）。
     */
    public static void updateInitialDbVersionIfSmaller(Context context, String eventCode, int version) {
        if (context == null || eventCode == null) {
            return;
        }
        CommonDBHelper helper = CommonDBHelper.getInstance(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDB();
            boolean exists;
            try (Cursor cursor = db.query(TABLE_NAME, new String[]{INITIAL_DB_VERSION_I},
                    EVENT_CODE_S + "=?", new String[]{eventCode}, null, null, null)) {
                exists = cursor.moveToFirst();
            }
            ContentValues cv = new ContentValues();
            cv.put(INITIAL_DB_VERSION_I, version);
            if (exists) {
                db.update(TABLE_NAME, cv, EVENT_CODE_S + "=? AND " + INITIAL_DB_VERSION_I + "<?",
                        new String[]{eventCode, Integer.toString(version)});
            } else {
                cv.put(EVENT_CODE_S, eventCode);
                db.insert(TABLE_NAME, null, cv);
            }
        } catch (SQLiteException e) {
            // 更新できない場合は何もしない
        } finally {
            if (db != null) {
                helper.closeDB();
            }
        }
    }
}
