package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.namecard.NameCardStatus;

/**
 * ePoster 表示のための URL とインテントを作る。
 * ePoster は WebViewBrowserActivity のフルスクリーン表示で開き、NAME CARD の ePoster 用ログインIDを URL に付ける。
 */
public final class PosterVideoBrowserActivity {

    /** URL に付けるログインIDのクエリ名 */
    private static final String QUERY_LOGIN_ID = "loginid";

    private PosterVideoBrowserActivity() {
    }

    /**
     * NAME CARD の ePoster 用ログインID(種別 2)があれば loginid クエリとして付けた URL を返す。
     */
    public static String addEPosterLoginidQuery(Context context, String url) {
        if (StringUtils.isEmpty(url)) {
            return url;
        }
        String loginId = NameCardStatus.getLoginId(context, NameCardStatus.TYPE_EPOSTER);
        if (StringUtils.isEmpty(loginId)) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter(QUERY_LOGIN_ID, loginId).build().toString();
    }

    /**
     * ePoster を WebViewBrowserActivity で開くインテント(ログインID付き URL、フルスクリーン、Q&amp;A URL 付き)。
     * @param endaiId 演題ID(Q&amp;A URL は呼び出し側がこの演題で作成済み)
     */
    public static Intent createEposterIntentQureyAdded(Context context, String url, int endaiId, String qaUrl) {
        Intent intent = WebViewBrowserActivity.createIntent(context, addEPosterLoginidQuery(context, url),
                "", true, false, false, false, false, qaUrl == null ? "" : qaUrl);
        intent.putExtra(WebViewBrowserActivity.INTENT_KEY_IS_FULL_SCREEN, true);
        return intent;
    }
}
