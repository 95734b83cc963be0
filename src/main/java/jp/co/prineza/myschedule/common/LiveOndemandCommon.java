package jp.co.prineza.myschedule.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;
import jp.co.prineza.myschedule.model.WebViewBrowserActivity;
import jp.co.prineza.myschedule.model.util.JSONSender;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;

/**
 * セッションのライブ/オンデマンド配信を開く。
 * 種別(trn_session.related_websites_type): 2 は外部ブラウザ、それ以外(1 ライブ, 3 バーチャル会場)はアプリ内 WebView。
 * 認証(NAME CARD / パスワード)は呼び出し側で済ませておくこと。
 */
public class LiveOndemandCommon {

    /** 外部ブラウザで開く種別 */
    private static final int TYPE_BROWSER = 2;

    private LiveOndemandCommon() {
    }

    /**
     * セッションの配信 URL (trn_session.live_ondemand_url) を種別に応じて開く(第2世代のイベント用)。
     */
    public static void showByWebViewOrBrowser2(Activity activity, int sessionId) {
        if (activity == null) {
            return;
        }
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity);
        String url = null;
        int type = 0;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            try (Cursor c = db.rawQuery("SELECT live_ondemand_url, related_websites_type FROM trn_session"
                    + " WHERE pk_trn_session = ?", new String[] {Integer.toString(sessionId)})) {
                if (c.moveToFirst()) {
                    url = c.getString(0);
                    type = c.getInt(1);
                }
            }
        } catch (SQLiteException e) {
            return;
        } finally {
            helper.close();
        }
        showByWebViewOrBrowser(activity, type, url, sessionId);
    }

    /**
     * 配信 URL を種別に応じて開き、視聴ログを送る。URL が無ければ何もしない。
     */
    public static void showByWebViewOrBrowser(Activity activity, int type, String url, int sessionId) {
        if (activity == null || StringUtils.isEmpty(url)) {
            return;
        }
        Intent intent = createIntent(activity, type, url, Common.buildQAUrlWhenMicevirtual(activity, url, 1, sessionId));
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
        JSONSender.sendLiveOndemandDisplay(activity, sessionId);
    }

    private static Intent createIntent(Context context, int type, String url, String qaUrl) {
        if (type == TYPE_BROWSER) {
            return UiUtils.createIntentBrowser(url);
        }
        return WebViewBrowserActivity.createIntent(context, url, "", true, true, false, false, true,
                qaUrl == null ? "" : qaUrl);
    }
}
