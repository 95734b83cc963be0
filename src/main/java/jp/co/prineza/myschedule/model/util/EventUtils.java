package jp.co.prineza.myschedule.model.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.commondb.TrnEvent;
import jp.co.prineza.myschedule.dbaccess.MstNittei;
import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * EventUtils
 * Settings and first-start preparation of the one event this app is built for.
 * Switches that depend on the event read sys_gakkai_settei / sys_settei; the others return the
 * fixed value of this event.
 */
public class EventUtils {

    /** APK asset folder holding the event files copied at first start. */
    private static final String ASSETS_INITIAL_RES = "initial/res";
    private static final String[] RES_DIRS = {"html", "img"};

    private EventUtils() {
    }

    /**
     * Puts the event files in place before the first data update: every file under
     * assets/initial/res/html and img is copied to files/&lt;eventCode&gt;/res/html and img unless
     * it is there already (files from a later update are kept). The event is then registered in
     * the common DB with initial data version 0.
     */
    public static void copyInitialFiles(Context context) throws Exception {
        String eventCode = getEventCode(context);
        File resDir = new File(new File(context.getFilesDir(), eventCode), "res");
        AssetManager assets = context.getAssets();
        for (String dirName : RES_DIRS) {
            File dstDir = new File(resDir, dirName);
            if (!dstDir.isDirectory() && !dstDir.mkdirs()) {
                throw new IOException("Cannot create " + dstDir.getPath());
            }
            String assetDir = ASSETS_INITIAL_RES + "/" + dirName;
            String[] names = assets.list(assetDir);
            if (names == null) {
                continue;
            }
            for (String name : names) {
                File dst = new File(dstDir, name);
                if (dst.exists()) {
                    continue;
                }
                copyAsset(assets, assetDir + "/" + name, dst);
            }
        }
        // 共通DBにイベントを登録（初回データURLバージョン0）
        TrnEvent.updateInitialDbVersionIfSmaller(context, eventCode, 0);
    }

    private static void copyAsset(AssetManager assets, String assetPath, File dst) throws IOException {
        // Written to a temp file first so an interrupted copy never leaves a half file in place.
        File tmp = new File(dst.getPath() + ".tmp");
        try (InputStream in = assets.open(assetPath);
             OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
        if (!tmp.renameTo(dst)) {
            tmp.delete();
            throw new IOException("Cannot create " + dst.getPath());
        }
    }

    /**
     * Adds device=android to the URL, and lang=&lt;language&gt; when a language is given.
     * Returns null for an empty URL.
     */
    public static String appendDeviceQuery(String url, String language) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("device", "android");
        if (!StringUtils.isEmpty(language)) {
            builder.appendQueryParameter("lang", language);
        }
        return builder.build().toString();
    }

    /** Event code of this app (string resource app_event_code). */
    public static String getEventCode(Context context) {
        return context.getString(R.string.app_event_code);
    }

    /** Event code known to the intermediate DB server; the app's own code when none is set. */
    public static String getChukanDBEventCode(Context context) {
        String code = SysGakkaiSettei.getString(context, SysGakkaiSettei.COL_CHUKAN_DB_CODE_S);
        if (StringUtils.isEmpty(code)) {
            code = getEventCode(context);
        }
        return code;
    }

    /** Name by which this event app is known to the log server (the event code). */
    public static String getEventAppName(Activity activity) {
        if (activity == null) {
            return "";
        }
        return getEventCode(activity);
    }

    /**
     * True once the last congress day (mst_nittei.kaisaibi_naibu, day 99 excluded) has passed.
     * The date is compared by its digits (yyyyMMdd), so "2024/05/01" and "20240501" both work.
     */
    public static boolean isAfterCongress(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        String lastDay = null;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            try (Cursor c = db.rawQuery("SELECT kaisaibi_naibu FROM mst_nittei WHERE pk_mst_nittei <> ?",
                    new String[]{"99"})) {
                while (c.moveToNext()) {
                    String day = MstNittei.toYmd(c.getString(0));
                    if (day != null && (lastDay == null || day.compareTo(lastDay) > 0)) {
                        lastDay = day;
                    }
                }
            }
        } catch (SQLiteException e) {
            return false;
        } finally {
            helper.close();
        }
        if (lastDay == null) {
            return false;
        }
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        return today.compareTo(lastDay) > 0;
    }

    /** ePoster thumbnails are shown for ePoster endai (e_poster = 1) unless the event turns them off. */
    public static boolean isShowEPosterThumbnail(Context context, int ePoster) {
        return ePoster == 1
                && !SysGakkaiSettei.flagsContains(context, SysGakkaiSettei.EPOSTHUMB_DISABLE);
    }

    /** The text download button needs a text file and must not be turned off for the event. */
    public static boolean isShowTextDLBtn(Context context, String pdfFileName) {
        return !StringUtils.isEmpty(pdfFileName)
                && !SysGakkaiSettei.flagsContains(context, SysGakkaiSettei.TEXTDOWNLOAD_DISABLE);
    }

    /** Face images of abstracts come from the network when a face picture URL is set. */
    public static boolean isShorokuFaceImageAtNetwork(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            return !StringUtils.isEmpty(SysSettei.getShorokuFacePictureUrl(db));
        } catch (SQLiteException e) {
            return false;
        } finally {
            helper.close();
        }
    }

    /** A paper event shows no dates, places or running status (flag datetime_place_disable). */
    public static boolean isPaperEvent(SQLiteDatabase db) {
        return SysGakkaiSettei.flagsContains(db, SysGakkaiSettei.DATETIME_PLACE_DISABLE);
    }

    public static boolean isPaperEvent(Context context) {
        return SysGakkaiSettei.flagsContains(context, SysGakkaiSettei.DATETIME_PLACE_DISABLE);
    }

    /** This event uses the thumbnail server of the newer events. */
    public static boolean changeThumbnailEvent(Context context) {
        return true;
    }

    /** This event opens live / on-demand contents through the second-generation routes. */
    public static boolean isLiveOndemand2(Context context) {
        return true;
    }

    /** This event gets its banners and pop-up ads through the ad banner API. */
    public static boolean existsAdBannerAPI(Context context) {
        return true;
    }

    /** Document / questionnaire buttons come from the session data, not from a status API. */
    public static boolean isDocAndEnqueteAPI(Context context) {
        return false;
    }

    /** Data updates read the production data server. */
    public static boolean isDataUpdateTestMode(Context context) {
        return false;
    }

    /** This event has no duplicated sessions to set up after an update. */
    public static boolean isSetUpMstDuplicateSession(Context context) {
        return false;
    }
}
