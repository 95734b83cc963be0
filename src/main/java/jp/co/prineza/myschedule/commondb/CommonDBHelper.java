package jp.co.prineza.myschedule.commondb;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 共通DB（common.db）のヘルパー（シングルトン）。
 * Holds what is shared by all events: the login user id (sys_login), the events with their
 * initial data version (trn_event), the member info (trn_member_info) and the push device token
 * (trn_device_token). getReadableDB/getWritableDB open the database and count the users;
 * closeDB closes it when the last user is done.
 */
public class CommonDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "common.db";
    private static final int DB_VERSION = 1;

    private static final String[] CREATE_SQL = {
            // ログインユーザー（1行、user_id "0" = ゲスト）
            "CREATE TABLE sys_login ("
                    + "pk_sys_login INTEGER PRIMARY KEY,"
                    + "user_id TEXT,"
                    + "is_member INTEGER,"
                    + "update_date TEXT)",
            // イベント（初回取得データURLバージョン）
            "CREATE TABLE trn_event ("
                    + "event_code TEXT PRIMARY KEY,"
                    + "initial_db_version INTEGER)",
            // 会員情報（1行、pk 1）
            "CREATE TABLE trn_member_info ("
                    + "pk_trn_member_info INTEGER PRIMARY KEY,"
                    + "last_modified TEXT,"
                    + "userid TEXT,"
                    + "member_no TEXT,"
                    + "furigana TEXT,"
                    + "shozoku TEXT,"
                    + "name TEXT,"
                    + "photo_url TEXT,"
                    + "birth_day TEXT)",
            // デバイストークン（1行、更新のみ）
            "CREATE TABLE trn_device_token ("
                    + "device_token TEXT)",
    };

    private static CommonDBHelper instance_;

    private SQLiteDatabase db_;
    private int openCount_;

    private CommonDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized CommonDBHelper getInstance(Context context) {
        if (instance_ == null) {
            instance_ = new CommonDBHelper(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance_;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : CREATE_SQL) {
            db.execSQL(sql);
        }
        // TrnDeviceToken.set only updates, so the single row exists from the start.
        ContentValues cv = new ContentValues();
        cv.put("device_token", "");
        db.insert("trn_device_token", null, cv);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // バージョン1のみ
    }

    public synchronized SQLiteDatabase getReadableDB() {
        return getWritableDB();
    }

    public synchronized SQLiteDatabase getWritableDB() {
        if (db_ == null || !db_.isOpen()) {
            db_ = getWritableDatabase();
            openCount_ = 0;
        }
        openCount_++;
        return db_;
    }

    public synchronized void closeDB() {
        if (openCount_ > 0) {
            openCount_--;
        }
        if (openCount_ == 0 && db_ != null) {
            db_.close();
            db_ = null;
        }
    }
}
