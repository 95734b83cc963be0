package jp.co.prineza.myschedule.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.model.util.EventUtils;

/**
 * イベントDB（&lt;イベントコード&gt;.db）のヘルパー。
 * Tables and views are created from the schema file assets/schema/event.sql, which also documents
 * the column order that the data update relies on. onCreate then stores the initial settings.
 */
public class MySQLiteOpenHelper extends SQLiteOpenHelper {

    /** DBバージョン */
    private static final int DB_VERSION = 1;

    /** スキーマファイル（assets内） */
    private static final String SCHEMA_FILE = "schema/event.sql";

    /** 初期フォントサイズ */
    private static final int INITIAL_FONT_SIZE = 14;

    /** お知らせファイル（データURL直下） */
    private static final String WHATS_NEW_FILE = "whatsnew.json";

    /**
     * Holds the application context when there is one, which outlives any Activity passed to the
     * constructor; readSchema and insertInitialRows read assets and strings through it.
     */
    private final Context context_;

    public MySQLiteOpenHelper(Context context) {
        // The file name is the event code plus ".db", so a different event code opens or creates a
        // separate database file.
        super(context, EventUtils.getEventCode(context) + ".db", null, DB_VERSION);
        context_ = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : readSchema()) {
            db.execSQL(sql);
        }
        insertInitialRows(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // バージョン1のみ
    }

    /**
     * Returns the declared types of the table's columns in column order ("TEXT", "INTEGER", ...).
     * The list is mutable; it is empty for an unknown table.
     */
    public static List<String> getColumnTypeList(SQLiteDatabase db, String table) {
        List<String> types = new ArrayList<>();
        // A table name cannot be bound as a parameter; it is quoted as an identifier instead.
        String quoted = "\"" + table.replace("\"", "\"\"") + "\"";
        // Quoting doubles any embedded quote, so a table named my"t is queried as "my""t".
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + quoted + ")", null)) {
            int typeIndex = cursor.getColumnIndexOrThrow("type");
            while (cursor.moveToNext()) {
                String type = cursor.getString(typeIndex);
                types.add(type == null ? "" : type.toUpperCase());
            }
        }
        return types;
    }

    /**
     * Reads the CREATE statements from the schema file. A statement ends with ";" at the end of a
     * line; lines starting with "--" are comments.
     */
    private List<String> readSchema() {
        List<String> statements = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context_.getAssets().open(SCHEMA_FILE), StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                String trimmed = line.trim();
                if (trimmed.isEmpty() || trimmed.startsWith("--")) {
                    continue;
                }
                // The untrimmed line is appended, keeping indentation, and the newline keeps
                // tokens on adjacent lines apart: "CREATE TABLE a (" and "id INTEGER);" join into
                // one statement.
                sb.append(line).append('\n');
                // A statement ends only when a line ends with ";", so a ";" inside a line does not
                // split it.
                if (trimmed.endsWith(";")) {
                    statements.add(sb.toString().trim());
                    sb.setLength(0);
                }
            }
            // Text left over after the last ";" is still returned as a final statement rather than
            // dropped.
            if (sb.toString().trim().length() > 0) {
                statements.add(sb.toString().trim());
            }
        } catch (IOException e) {
            // A missing or unreadable asset becomes an unchecked exception, so onCreate fails
            // instead of producing a database without tables.
            throw new IllegalStateException("cannot read " + SCHEMA_FILE, e);
        }
        return statements;
    }

    /**
     * 初期データ登録: the update settings row 3, one row per setting key, and the society
     * settings row 1.
     */
    private void insertInitialRows(SQLiteDatabase db) {
        String eventCode = EventUtils.getEventCode(context_);
        // Example: base URL B and event code abc give the data URL "B" + "abc/", which row 3 and
        // the whats-new URL both build on.
        String dataUrl = context_.getString(R.string.db_event_data_base_url) + eventCode + "/";

        // Row 3 is the only row with a data URL, data_version 0 and the initial font size of 14;
        // its setting_value stays empty.
        ContentValues row3 = new ContentValues();
        row3.put("pk_sys_settei", 3);
        row3.put("setting_value", "");
        row3.put("data_url", dataUrl);
        row3.put("data_version", 0);
        row3.put("font_size", INITIAL_FONT_SIZE);
        row3.put("chart_url", "");
        db.insert("sys_settei", null, row3);

        // Each pair is a setting key and its initial text value; the key becomes pk_sys_settei,
        // and KEY_WHATS_NEW_URL gets dataUrl + "whatsnew.json".
        Object[][] settings = {
                {SysSettei.KEY_IMAGE_SERVER_URL, ""},
                {SysSettei.KEY_AD_INTERVAL, "3600"},
                {SysSettei.KEY_NO_TERM_AD_LAST_ORDER, "0"},
                {SysSettei.KEY_AUDIO_BYPASS, "0"},
                {SysSettei.KEY_PAID_SEMINAR_BYPASS, "0"},
                {SysSettei.KEY_INITIAL_LOGIN_URL, ""},
                {SysSettei.KEY_TOP_AUTH_BYPASS, "0"},
                {SysSettei.KEY_WEBID_AUTH_DONE, "0"},
                {SysSettei.KEY_BANNER_AUTOPLAY, "5"},
                {SysSettei.KEY_TERM_AD_LAST_ORDER, "0"},
                {SysSettei.KEY_LOGIN_WEB_ID, ""},
                {SysSettei.KEY_POST_URL, ""},
                {SysSettei.KEY_POST_EVENT_URL, ""},
                {SysSettei.KEY_WHATS_NEW_URL, dataUrl + WHATS_NEW_FILE},
                {SysSettei.KEY_KOUKOKU_DISP_DATE, ""},
                {SysSettei.KEY_EPOSTER_PASSWORD_PASSED, "0"},
                {SysSettei.KEY_IC_TEXT_PASSWORD_PASSED, "0"},
                {SysSettei.KEY_FACE_PICTURE_URL, ""},
                {SysSettei.KEY_BOOKMARK_MAX, "100"},
        };
        for (Object[] setting : settings) {
            ContentValues cv = new ContentValues();
            // The keys are boxed when placed in the Object array, so this cast works only for int
            // key constants.
            cv.put("pk_sys_settei", (Integer) setting[0]);
            cv.put("setting_value", (String) setting[1]);
            // The per-key rows leave the row-3 columns blank or 0; only their key and
            // setting_value are meaningful.
            cv.put("data_url", "");
            cv.put("data_version", 0);
            cv.put("font_size", 0);
            cv.put("chart_url", "");
            db.insert("sys_settei", null, cv);
        }

        // 学会設定: every text column '' and every int column 0, then the labels that have an
        // initial value.
        ContentValues gakkai = new ContentValues();
        // Names and types are collected first and the cursor closed before the row is built. Any
        // column whose type is not TEXT gets 0, including one with no declared type, because
        // equalsIgnoreCase(null) is false.
        List<String> names = new ArrayList<>();
        List<String> types = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + SysGakkaiSettei.TABLE_SYS_GAKKAI_SETTEI + ")", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                types.add(cursor.getString(cursor.getColumnIndexOrThrow("type")));
            }
        }
        for (int i = 0; i < names.size(); i++) {
            if ("TEXT".equalsIgnoreCase(types.get(i))) {
                gakkai.put(names.get(i), "");
            } else {
                gakkai.put(names.get(i), 0);
            }
        }
        // Set after the loop so the key column's generic 0 is overwritten with 1.
        gakkai.put("pk_sys_gakkai_settei", 1);
        db.insert(SysGakkaiSettei.TABLE_SYS_GAKKAI_SETTEI, null, gakkai);

        // These run after the insert because they fill the row just created, and they are given
        // the database being created rather than opening their own.
        SysGakkaiSettei.updateInitialMeeting(db);
        SysGakkaiSettei.updateInitialNIcon610(db);
        SysGakkaiSettei.initDialogMessage(db);
        SysGakkaiSettei.initExhibitorType(context_, db);
        SysGakkaiSettei.initOverview(context_, db);
        SysGakkaiSettei.initVenue(context_, db);
        SysGakkaiSettei.initInformationBoard(context_, db);
        SysGakkaiSettei.initDigitalPoster(context_, db);
    }
}
