/*
 * Builds paid-seminar thumbnail URLs and opens seminar pages, adding the login ID stored for the
 * paid-seminar service as the loginid query parameter. showByWebViewOrBrowser2 reads the URL and
 * its type for a session or an endai row from the local event database, then passes them to
 * showByWebViewOrBrowser. That method picks an external browser for type 2 and the in-app
 * paid-seminar WebView for any other type. getThub is independent and only rewrites a thumbnail
 * URL.
 */
package jp.co.prineza.myschedule.paidseminar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;
import jp.co.prineza.myschedule.model.WebViewBrowserActivity;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.namecard.NameCardStatus;

/**
 * 有料セミナーの表示とサムネイル URL。
 * 参照先 URL の種別(reference_url_type): 2 は外部ブラウザ、それ以外はアプリ内のフルスクリーン WebView。
 * URL には NAME CARD の有料セミナー用ログインID(種別 7)を loginid として付ける。
 * 認証・購入確認は呼び出し側で済ませておくこと。
 */
public class PaidSeminarCommon {

    /** 外部ブラウザで開く種別 */
    private static final int TYPE_BROWSER = 2;

    /**
     * Only static members are used, so no instance is ever created.
     */
    private PaidSeminarCommon() {
    }

    /**
     * 有料セミナーのサムネイル URL。ログインID、アイテムコード、切り抜き指定をクエリに付ける。
     * @param crop true ならサムネイルを枠に合わせて切り抜く
     */
    public static String getThub(Context context, String itemCds, String thumbUrl, boolean crop) {
        // An empty thumbnail URL gives "" rather than a URL made only of query parameters.
        if (StringUtils.isEmpty(thumbUrl)) {
            return "";
        }
        String loginId = NameCardStatus.getLoginId(context, NameCardStatus.TYPE_PAID_SEMINAR);
        // loginid, item_cd and crop are always appended, even when empty. Login L, items "A1,B2"
        // and crop true give ...?loginid=L&item_cd=A1%2CB2&crop=1, because the builder
        // percent-encodes the comma.
        return Uri.parse(thumbUrl).buildUpon()
                .appendQueryParameter("loginid", loginId == null ? "" : loginId)
                .appendQueryParameter("item_cd", itemCds == null ? "" : itemCds)
                .appendQueryParameter("crop", crop ? "1" : "0")
                .build().toString();
    }

    /**
     * セッション(isSession)または演題の参照先 URL と種別をイベントDBから読み、有料セミナーを開く。
     */
    public static void showByWebViewOrBrowser2(Activity activity, boolean isSession, int id) {
        if (activity == null) {
            return;
        }
        // The id is bound as a parameter. Column order matters, because the cursor reads column 0
        // as the URL and column 1 as the type.
        String sql = isSession
                ? "SELECT reference_url, reference_url_type FROM trn_session WHERE pk_trn_session = ?"
                : "SELECT reference_url, reference_url_type FROM trn_endai WHERE pk_trn_endai = ?";
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity);
        String url = null;
        int type = 0;
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            try (Cursor c = db.rawQuery(sql, new String[] {Integer.toString(id)})) {
                // When no row matches, url stays null, and the final call then returns without
                // opening anything.
                if (c.moveToFirst()) {
                    url = c.getString(0);
                    type = c.getInt(1);
                }
            }
        } catch (SQLiteException e) {
            // A database error abandons the open silently, and the finally block still closes the
            // helper.
            return;
        } finally {
            helper.close();
        }
        showByWebViewOrBrowser(activity, type, url, isSession, id);
    }

    /**
     * 有料セミナーを種別に応じて開く。URL が無ければ何もしない。
     */
    public static void showByWebViewOrBrowser(Activity activity, int type, String url, boolean isSession, int id) {
        if (activity == null || StringUtils.isEmpty(url)) {
            return;
        }
        String loginId = NameCardStatus.getLoginId(activity, NameCardStatus.TYPE_PAID_SEMINAR);
        // Unlike getThub, an empty login ID leaves the URL untouched instead of adding an empty
        // loginid.
        String target = StringUtils.isEmpty(loginId) ? url
                : Uri.parse(url).buildUpon().appendQueryParameter("loginid", loginId).build().toString();

        Intent intent;
        if (type == TYPE_BROWSER) {
            intent = UiUtils.createIntentBrowser(target);
        } else {
            // The Q&A URL is built from the URL without the loginid parameter, using 1 for a
            // session and 2 for an endai. A null result is passed on as "".
            String qaUrl = Common.buildQAUrlWhenMicevirtual(activity, url, isSession ? 1 : 2, id);
            intent = WebViewBrowserActivity.createpPaidSeminarIntent(activity, target, true, false, false,
                    true, qaUrl == null ? "" : qaUrl);
        }
        // If no intent could be built, nothing is started.
        if (intent != null) {
            activity.startActivity(intent);
        }
    }
}
