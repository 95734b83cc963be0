/*
 * Base Activity for the login and container screens. It shows alert and confirm dialogs as
 * fragments, keeps one progress dialog at a time, and opens pages in an external browser or the
 * in-app WebView. Both seamlessLogin overloads pick a destination and pass it through
 * buildSeamlessLoginUrl, which wraps it in a login URL when a member token can be built. The
 * result goes to startBrowser or to OnePasWebViewBrowserActivity. The progress dialog field is
 * replaced on each show and cleared on dismiss and in onDestroy.
 */
package jp.co.prineza.myschedule.model;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.commondb.TrnMemberInfo;
import jp.co.prineza.myschedule.fragment.AlertDialogFragment;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.onepas.OnePasWebViewBrowserActivity;
import jp.co.prineza.myschedule.onepas.util.OnePasUrlParams;
import jp.co.prineza.myschedule.onepas.util.SeamlessLoginUtil;
import jp.co.prineza.myschedule.view.MyProgressDialog;
import jp.co.prineza.myschedule.view.util.ViewUtils;

/**
 * ログイン画面・OnePas (コンテナ) 画面の基底 Activity。
 * アラート・確認・進捗ダイアログ、ステータスバー色、外部ブラウザ表示、シームレスログインを提供する。
 * アラートの結果は AlertDialogFragment.AlertDialogListener、
 * 確認の結果は ConfirmDialogFragment.ConfirmDialogListener を実装したサブクラスに届く。
 */
public abstract class ContainerBaseActivity extends AppCompatActivity {

    /**
     * Fragment tags for the two dialog types.
     */
    private static final String TAG_ALERT_DIALOG = "container_alert_dialog";
    private static final String TAG_CONFIRM_DIALOG = "container_confirm_dialog";

    /** showConfirmDialog(title, msg, pos, neg) の結果に付くリクエストコード */
    public static final int REQUEST_CONFIRM_DEFAULT = 0;

    // シームレスログイン URL のクエリ名 (SeamlessLoginUtil と同じ)
    private static final String QUERY_LOGIN_ID = "loginid";
    /**
     * Used by buildSeamlessLoginUrl; from=app is added to the destination URL, not to the API URL.
     */
    private static final String QUERY_ACCESS_TOKEN = "access_token";
    private static final String QUERY_FROM = "from";
    private static final String QUERY_FROM_APP = "app";

    /**
     * The only progress dialog this Activity tracks.
     */
    private MyProgressDialog mProgressDialog;

    // --- アラートダイアログ ---

    /**
     * 定型メッセージのアラートを表示する。
     * @param code 0 エラー, 1 タイムアウト, 2 オフライン, 7 イベントなし,
     *             9 会員番号/パスワード未入力 (OnePas), 14 オフライン (OnePas)
     */
    public void showAlertDialog(int code) {
        // A title id of 0 marks messages shown without a title.
        int titleId;
        int msgId;
        switch (code) {
            case 0:
                titleId = R.string.co_baseErrorTitle;
                msgId = R.string.co_baseCommunicationError;
                break;
            case 1:
                titleId = R.string.co_baseErrorTitle;
                msgId = R.string.co_baseTimeout;
                break;
            case 2:
                titleId = 0;
                msgId = R.string.co_noConnectNetwork;
                break;
            case 7:
                titleId = 0;
                msgId = R.string.co_baseNoEvent;
                break;
            case 9:
                titleId = 0;
                msgId = R.string.op_baseEmptyIdPassword;
                break;
            case 14:
                titleId = 0;
                msgId = R.string.op_noConnectNetwork;
                break;
            // Codes not listed, such as 3, show nothing.
            default:
                return;
        }
        showAlertDialog(titleId != 0 ? getString(titleId) : "", getString(msgId));
    }

    /**
     * OK ボタンのみのアラートを表示する。
     */
    public void showAlertDialog(String title, String msg) {
        showAlertDialog(title, msg, AlertDialogFragment.REQUEST_NONE);
    }

    /**
     * OK ボタンのみのアラートを表示する。
     * OK と消滅はリクエストコード付きで AlertDialogListener (実装していれば) に通知する。
     */
    public void showAlertDialog(String title, String msg, int requestCode) {
        FragmentManager fm = getSupportFragmentManager();
        // Committing a fragment after the state is saved would throw IllegalStateException, so the
        // alert is silently dropped instead.
        if (isFinishing() || fm.isStateSaved()) {
            return;
        }
        AlertDialogFragment.newInstance(title, msg, requestCode).show(fm, TAG_ALERT_DIALOG);
    }

    // --- 確認ダイアログ ---

    /**
     * 確認ダイアログを表示する。結果は ConfirmDialogListener に
     * REQUEST_CONFIRM_DEFAULT で通知する。
     * @param posRes 肯定ボタンの文字列リソース
     * @param negRes 否定ボタンの文字列リソース
     */
    public void showConfirmDialog(String title, String msg, int posRes, int negRes) {
        FragmentManager fm = getSupportFragmentManager();
        if (isFinishing() || fm.isStateSaved()) {
            return;
        }
        ConfirmDialogFragment.newInstance(title, msg, posRes, negRes, REQUEST_CONFIRM_DEFAULT)
                .show(fm, TAG_CONFIRM_DIALOG);
    }

    // --- 進捗ダイアログ ---

    public void showProgressDialog(String title, String msg) {
        showProgressDialog(title, msg, false, null);
    }

    /**
     * 進捗ダイアログを表示する。表示中のものは閉じてから出し直す。
     * @param cancelable 戻るキーで閉じられるなら true
     * @param listener 戻るキーで閉じられたときのリスナー (null 可)
     */
    public void showProgressDialog(String title, String msg, boolean cancelable,
            DialogInterface.OnCancelListener listener) {
        if (isFinishing()) {
            return;
        }
        // The previous dialog is closed first; otherwise it would stay on screen with no reference
        // left to dismiss it.
        dismissProgressDialog();
        mProgressDialog = new MyProgressDialog(this);
        if (!StringUtils.isEmpty(title)) {
            mProgressDialog.setTitle(title);
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(cancelable);
        mProgressDialog.setOnCancelListener(listener);
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            // Only a showing dialog is dismissed, but the reference is cleared either way.
            if (mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // ウィンドウが既に破棄されている
                }
            }
            mProgressDialog = null;
        }
    }

    // --- その他 ---

    /**
     * タイトルバー (screensTitle) に title を表示する。空なら画面名 (マニフェストの label) を表示言語で出す。
     */
    protected void setScreenTitle(CharSequence title) {
        if (StringUtils.isEmpty(title)) {
            try {
                // labelRes is 0 when the activity has no label resource, and the title is then
                // left empty.
                int labelRes = getPackageManager().getActivityInfo(getComponentName(), 0).labelRes;
                title = labelRes == 0 ? "" : getString(ResourceConverter.convertId(labelRes));
            } catch (PackageManager.NameNotFoundException e) {
                title = "";
            }
        }
        ((TextView) findViewById(R.id.screensTitle)).setText(title);
    }

    /**
     * ステータスバーの背景色を設定する。
     */
    public void setStatusBarBackground(int color) {
        ViewUtils.setStatusBarBackground(this, color);
    }

    /**
     * URL を外部ブラウザで開く。
     */
    public void showLinkUrlBrowser(String url) {
        // Goes through startBrowser, so a null Intent or a missing browser is ignored.
        startBrowser(UiUtils.createIntentBrowser(url));
    }

    /**
     * 会員サイトへシームレスログインして外部ブラウザで開く。
     * secondApi があり url もあれば、secondApi?url=url を経由して url へ進む。
     * url が無ければ secondApi (マイページなど) へ進む。
     * @param api シームレスログイン API の URL
     * @param secondApi 2 段目の API、または遷移先 URL
     * @param url 最終的な遷移先 (null 可)
     * @param type 会員サイトに渡す表示種別 (null 可)
     */
    public void seamlessLogin(String api, String secondApi, String url, String type) {
        // Destination rules: with no url, secondApi itself is used; with both, url is appended to
        // secondApi under SEAMLESS_PARAMETER_KEY_URL; with url only, url is used.
        String dest = secondApi;
        if (!StringUtils.isEmpty(url)) {
            dest = StringUtils.isEmpty(secondApi) ? url
                    : Uri.parse(secondApi).buildUpon()
                            .appendQueryParameter(OnePasUrlParams.SEAMLESS_PARAMETER_KEY_URL, url)
                            .build().toString();
        }
        // With neither secondApi nor url, nothing is opened.
        if (StringUtils.isEmpty(dest)) {
            return;
        }
        String seamlessUrl = buildSeamlessLoginUrl(api, dest, type);
        startBrowser(UiUtils.createIntentBrowser(seamlessUrl));
    }

    /**
     * 会員サイトへシームレスログインして url を表示する。
     * @param api シームレスログイン API の URL
     * @param url 遷移先
     * @param title アプリ内 WebView のタイトル
     * @param external 外部サイト (type=external) なら true
     * @param browser 外部ブラウザで開くなら true、アプリ内 WebView なら false
     */
    public void seamlessLogin(String api, String url, String title, boolean external, boolean browser) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        // Only external pages carry a type; otherwise it is null and no type parameter is added.
        String seamlessUrl = buildSeamlessLoginUrl(api, url,
                external ? OnePasUrlParams.SEAMLESS_PARAMETER_VALUE_EXTERNAL : null);
        if (browser) {
            startBrowser(UiUtils.createIntentBrowser(seamlessUrl));
        } else {
            // The login URL opens in the in-app WebView with the given title.
            startActivity(OnePasWebViewBrowserActivity.createIntent(this, seamlessUrl, title));
        }
    }

    /**
     * api?loginid=会員番号&access_token=トークン&url=遷移先[&type=種別] を作る。
     * 会員情報・API が無くトークンを作れない場合は、ログインせずに遷移先そのものを返す。
     */
    private String buildSeamlessLoginUrl(String api, String dest, String type) {
        String memberNo = TrnMemberInfo.getMemberNo(this);
        String token = SeamlessLoginUtil.buildJsogToken(memberNo);
        // Without an API or a token, the destination is returned as it is, without login
        // parameters or from=app.
        if (StringUtils.isEmpty(api) || StringUtils.isEmpty(token)) {
            return dest;
        }
        // from=app is added to the destination first, and the whole link is then encoded as one
        // parameter value, so its own query survives intact.
        String link = Uri.parse(dest).buildUpon()
                .appendQueryParameter(QUERY_FROM, QUERY_FROM_APP)
                .build().toString();
        Uri.Builder builder = Uri.parse(api).buildUpon()
                .appendQueryParameter(QUERY_LOGIN_ID, memberNo)
                .appendQueryParameter(QUERY_ACCESS_TOKEN, token)
                .appendQueryParameter(OnePasUrlParams.SEAMLESS_PARAMETER_KEY_URL, link);
        // The view type is added only when given.
        if (!StringUtils.isEmpty(type)) {
            builder.appendQueryParameter(OnePasUrlParams.SEAMLESS_PARAMETER_KEY_VIEWTYPE, type);
        }
        return builder.build().toString();
    }

    private void startBrowser(Intent intent) {
        // Both callers pass Intents from UiUtils.createIntentBrowser, which may be null.
        if (intent == null) {
            return;
        }
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // ブラウザが無い
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps the progress dialog from outliving its window.
        dismissProgressDialog();
        super.onDestroy();
    }
}
