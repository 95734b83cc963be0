package jp.co.prineza.myschedule.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;
import jp.co.prineza.myschedule.model.PosterVideoBrowserActivity;
import jp.co.prineza.myschedule.model.util.JSONSender;
import jp.co.prineza.myschedule.model.util.StringUtils;

/**
 * 演題IDから ePoster を開く(ライブ/オンデマンド第2世代のイベント用)。
 * 認証(NAME CARD / パスワード)は呼び出し側で済ませておくこと。
 */
public class EposterCommon {

    private EposterCommon() {
    }

    /**
     * 演題の ePoster URL (trn_endai.e_poster_url) を ePoster ビューア(WebView)で開き、表示ログを送る。
     * URL が無ければ何もしない。
     */
    public static void showByWebViewOrBrowser2(Activity activity, int endaiId) {
        if (activity == null) {
            return;
        }
        String url = getEPosterUrl(activity, endaiId);
        if (StringUtils.isEmpty(url)) {
            return;
        }
        String qaUrl = Common.buildQAUrlWhenMicevirtual(activity, url, 2, endaiId);
        Intent intent = PosterVideoBrowserActivity.createEposterIntentQureyAdded(activity, url, endaiId, qaUrl);
        activity.startActivity(intent);
        JSONSender.sendEPosterDisplay(activity, endaiId);
    }

    private static String getEPosterUrl(Context context, int endaiId) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            try (Cursor c = db.rawQuery("SELECT e_poster_url FROM trn_endai WHERE pk_trn_endai = ?",
                    new String[] {Integer.toString(endaiId)})) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        } catch (SQLiteException e) {
            return null;
        } finally {
            helper.close();
        }
    }
}
