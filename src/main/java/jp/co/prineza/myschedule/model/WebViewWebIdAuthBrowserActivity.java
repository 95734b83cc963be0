/*
 * Displays a page in a WebView and turns links with app-specific schemes into the app's own
 * screens, gating session and endai videos behind name-card login, site passwords and paid-seminar
 * payment checks. urlLoading routes each navigation: ordinary URLs load in the WebView, while the
 * four app schemes start showSessionInfo, showSessionVideo, showEndaiVideo or showEndai with the
 * URI host as the id. The gating methods store the chosen id and item code in fields, then start
 * asynchronous server posts, password dialogs or password activities, each tagged with a request
 * code. Replies come back through onPostExecuteNameCardServer, the activity-result launcher,
 * onPasswordPassed and the confirm-dialog callbacks, which switch on that code to pick the next
 * step, so the fields must still hold the same id when the reply arrives.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.prineza.myschedule.common.EposterCommon;
import jp.co.prineza.myschedule.common.FullScreenWebChromeClient;
import jp.co.prineza.myschedule.common.LiveOndemandCommon;
import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.dbaccess.TrnEndai;
import jp.co.prineza.myschedule.dbaccess.TrnSession;
import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.fragment.AudioPWCheckDialogFragment;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.fragment.OnCheckPasswordListener;
import jp.co.prineza.myschedule.model.util.AlertDialogOnPasswordListener;
import jp.co.prineza.myschedule.model.util.AlertDialogUtils;
import jp.co.prineza.myschedule.model.util.GakkaiPasswordChecker;
import jp.co.prineza.myschedule.model.util.JSONSender;
import jp.co.prineza.myschedule.model.util.MyCompatUtils;
import jp.co.prineza.myschedule.model.util.MyScheProgressDialog;
import jp.co.prineza.myschedule.model.util.Options;
import jp.co.prineza.myschedule.model.util.PasswordChecker;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.namecard.AuthenticateNCARContract;
import jp.co.prineza.myschedule.namecard.NameCardServer;
import jp.co.prineza.myschedule.namecard.NameCardServerManager;
import jp.co.prineza.myschedule.namecard.NameCardStatus;
import jp.co.prineza.myschedule.namecard.OnNameCardServerPostListener;
import jp.co.prineza.myschedule.paidseminar.CoreRMSServer;
import jp.co.prineza.myschedule.paidseminar.PaidSeminarCommon;
import jp.co.prineza.myschedule.paidseminar.PaidSeminarPWCheckActivity;
import jp.co.prineza.myschedule.viewmodel.OnCheckPasswordDto;
import jp.co.prineza.myschedule.viewmodel.OnCheckPasswordViewModel;

/**
 * Show a web page on the WebView for webid auth.<br>
 * <br>
 * <p>usage: startActivity with this intent.<br></p>
 *
@see jp.co.prineza.myschedule.model.WebViewWebIdAuthBrowserActivity#createViewHistoryIntent create an intent for viewHistory
 */
public class WebViewWebIdAuthBrowserActivity extends WebViewBrowserActivity
        implements OnNameCardServerPostListener, OnCheckPasswordListener, ConfirmDialogFragment.ConfirmDialogListener {

    /** Reader web id */
    protected static final String INTENT_KEY_WEBID  = "webId";
    /** Scale of the first displayed WebView */
    protected Float mInitScale = 0F;
    /** Current scale of the WebView */
    protected Float mCurrentScale = 0F;
    /** Reader web id */
    protected String mWebId;

    /**
     * Keys under which the two WebView scales travel in intent extras and saved state; both fall
     * back to 0 when absent, which onScaleChanged reads as "initial scale not yet recorded".
     */
    private static final String INTENT_KEY_INIT_SCALE = "initScale";
    private static final String INTENT_KEY_CURRENT_SCALE = "currentScale";
    /**
     * Last message or alert dialog shown by the gating flow; each new dialog replaces this
     * reference.
     */
    private AlertDialog mDialog;
    /**
     * Becomes true on the first onResume; until then showConfirmDialog does nothing, so a 409
     * reply arriving earlier shows no forced-logout prompt.
     */
    private boolean mIsResumeState;

    // For launching other activity result
    private ActivityResultLauncher<Intent> mNameCardResultLauncher;
    /**
     * Request codes are compared only inside the callback that receives them, so values repeat
     * across groups: name-card and payment replies use 1 to 10, confirm dialogs use 1 to 4, the
     * activity-result launcher uses 1, 2, 3, 4 and 6, and the password dialogs handled by
     * onPasswordPassed use 3, 5 and 7. A changed value must stay distinct within its own group and
     * match the literal case labels in onPostExecuteNameCardServer and onPasswordPassed.
     */
    private static final int REQUEST_EPOSTER_LOGIN = 1;
    private static final int REQUEST_EPOSTER_LOGOUT = 2;
    private static final int REQUEST_EPOSTER_AUTH = 3;
    private static final int REQUEST_EPOSTER_CONFIRM = 1;
    private static final int REQUEST_AUDIO_NC_CHECK = 1;
    private static final int REQUEST_AUDIO_AUTH = 2;
    private static final int REQUEST_AUDIO_LOGIN = 3;
    private static final int REQUEST_AUDIO_LOGOUT = 4;
    private static final int REQUEST_PAID_ENDAI_SEMINAR_CONFIRM = 4;
    private static final int REQUEST_PAID_SEMINAR_CONFIRM = 3;
    private static final int REQUEST_PAID_SEMINAR_NC_CHECK = 4;
    private static final int REQUEST_PAID_SEMINAR_LOGIN = 5;
    private static final int REQUEST_PAID_SEMINAR_LOGOUT = 6;
    private static final int REQUEST_PAID_SEMINAR_PAYMENT = 7;
    private static final int REQUEST_LIVE_ONDEMAND_CONFIRM = 2;
    private static final int REQUEST_PAID_SEMINAR_PW = 5;
    private static final int REQUEST_ENDAI_PAID_SEMINAR_NC_CHECK = 6;
    private static final int REQUEST_ENDAI_PAID_SEMINAR_PW = 7;
    private static final int REQUEST_ENDAI_PAID_SEMINAR_LOGIN = 8;
    private static final int REQUEST_ENDAI_PAID_SEMINAR_LOGOUT = 9;
    private static final int REQUEST_ENDAI_PAID_SEMINAR_PAYMENT = 10;
    /**
     * Session id parsed from the last app-session-video link; read later by the audio and
     * paid-session steps when their asynchronous replies arrive.
     */
    private int mSessionId;
    /**
     * Endai id from the last app-program-video link, read by the ePoster, payment and
     * gakkai-password steps.
     */
    private int mEndaiId;
    /**
     * Login id fetched when a login reply is "409"; kept until the logout-and-login reply so its
     * "200" branch can log the same id back in locally, a step skipped when the id is empty.
     */
    private String mNameCardLoginId = null;

    // app-session
    private static final String SCHEME_APP_SESSION = "app-session";
    // app-session-video
    private static final String SCHEME_APP_SESSION_VIDEO = "app-session-video";
    // app-program-video
    private static final String SCHEME_APP_PROGRAM_VIDEO = "app-program-video";
    // app-program
    private static final String SCHEME_APP_PROGRAM = "app-program";
    /**
     * Item code of the current session; empty or null sends showSessionVideo down the audio path,
     * otherwise checkPayment and the paid password activity send this value.
     */
    private String mSessionItemCds = null;
    /**
     * Item code of the current endai: empty routes showEndaiVideo to the ePoster check, non-empty
     * to the paid-seminar check.
     */
    private String mEndaiItemCd = null;

    /**
     * Client attached by setInitialWebView; it shows the progress bar while a page loads, holds
     * back error display until the page finishes, sends link clicks to urlLoading and records zoom
     * in the scale fields.
     */
    private WebViewClient WebViewClient_ = new WebViewClient() {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The error is only recorded here; onPageFinished shows it, so the error page replaces
            // whatever partial page finished loading.
            receiveError(description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // メインフレームのエラーのみ扱う.
            if (request != null && request.isForMainFrame()) {
                // A null error or description still records an empty string, which is non-null and
                // so still makes onPageFinished call showError.
                if (error != null && error.getDescription() != null) {
                    receiveError(error.getDescription().toString());
                } else {
                    receiveError("");
                }
            }
        }

        private void receiveError(String description) {
            // When the device is offline the WebView's description is replaced by the localized
            // no-network text.
            ReceivedErrorMessage_ = description;
            if (!Common.isConnected(getApplicationContext())) {
                // ネットワーク未接続の場合はその旨を表示する.
                ReceivedErrorMessage_ = getString(ResourceConverter.convertId(R.string.ja_noConnectNetwork));
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The message is shown once and cleared, so the next normal page finish does not show
            // it again.
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            if (ReceivedErrorMessage_ != null) {
                showError(ReceivedErrorMessage_);
                ReceivedErrorMessage_ = null;
            }
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Both overloads share urlLoading: returning true keeps the WebView from navigating,
            // false lets it load the URL itself.
            return urlLoading(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return urlLoading(request.getUrl().toString());
        }

        @Override
        public void onScaleChanged(WebView view, float oldScale, float newScale) {
            // The first scale change after a reset records the page's starting scale from
            // oldScale; later changes only update the current one. Example: zooming 1.0 to 1.5 and
            // then 1.5 to 2.0 leaves mInitScale 1.0 and mCurrentScale 2.0. urlLoading resets both
            // to 0 for each new page.
            if (mInitScale == 0F) {
                mInitScale = oldScale;
            }
            mCurrentScale = newScale;
            super.onScaleChanged(view, oldScale, newScale);
        }
    };

    /**
     * Create an intent for viewHistory
     *
     * @param from source activity
     * @param url url
     * @param title title
     * @return the created intent
     */
    public static Intent createViewHistoryIntent(final Context from, String url, String title) {
        // The URL becomes the intent data; with isViewHistory set, showContents adds no token to
        // it and reloadThumb runs the page script on each resume.
        Intent intent = new Intent(from, WebViewWebIdAuthBrowserActivity.class);
        intent.setData(Uri.parse(url));
        intent.putExtra("title", title);
        intent.putExtra("backbutton", true);
        intent.putExtra("darkmode", true);
        intent.putExtra("isViewHistory", true);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void initialize(Bundle savedInstanceState) {

        // The layout is set first because later steps look up the progress bar, the WebView and
        // the video layout by id inside it.
        setContentView(R.layout.web_view_browser_view);

        // 保存されている言語設定を反映する.
        ResourceConverter.setLanguageFromPreferences(this);
        String title = null;
        Intent intent = getIntent();
        Uri uri = intent.getData();
        // Without intent data ReloadUrl_ becomes the empty string rather than null.
        if (uri != null) {
            ReloadUrl_ = uri.toString();
        } else {
            ReloadUrl_ = "";
        }
        Bundle bundle = intent.getExtras();
        // When the intent has no extras, title stays null and every flag, the web id and both
        // scales keep their current values.
        if (bundle != null) {
            title = bundle.getString("title");
            if(title==null){
                title = "";
            }
            mIsBackBtnEnable = bundle.getBoolean("backbutton", true);
            mIsDarkMode = bundle.getBoolean("darkmode",false);
            mIsLinkOpenedByBrowser = bundle.getBoolean("isLinkOpenedByBrowser", false);
            // These two flags are read through the intent rather than the bundle; both come from
            // the same extras with the same false default.
            mIsFinishConfirm = intent.getBooleanExtra("isFinishDialog", false);
            mIsViewHistory = intent.getBooleanExtra("isViewHistory", false);
            // A missing web id becomes an empty string and each missing scale becomes 0.
            mWebId = bundle.getString(INTENT_KEY_WEBID, "");
            mInitScale = bundle.getFloat(INTENT_KEY_INIT_SCALE, 0F);
            mCurrentScale = bundle.getFloat(INTENT_KEY_CURRENT_SCALE, 0F);
        }

        // setActivityResults registers the result launcher; registerForActivityResult only works
        // when called before the activity is started, so this call has to stay on the creation
        // path.
        setHeader(title);
        showBody();
        setActivityResults();
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        // Writes the web id and both scales under the same keys initialize reads from the intent
        // extras.
        super.onSaveInstanceState(b);
        b.putString(INTENT_KEY_WEBID, mWebId);
        b.putFloat(INTENT_KEY_INIT_SCALE, mInitScale);
        b.putFloat(INTENT_KEY_CURRENT_SCALE, mCurrentScale);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The history page is refreshed before the activity is marked resumed, and from then on
        // showConfirmDialog may show the forced-logout prompt.
        reloadThumb();
        mIsResumeState = true;
    }

    private void setActivityResults() {
        // One launcher serves every password and auth-key activity, and AuthenticateNCARContract
        // returns the request code with the result. Only RESULT_OK is acted on, so cancelling any
        // of those screens ends the flow silently, and codes without a case are ignored.
        mNameCardResultLauncher = registerForActivityResult(
                new AuthenticateNCARContract(),
                dto -> {
                    if (dto.getResultCode() == Activity.RESULT_OK) {
                        // Example chain: the audio password activity passing (1) leads to the
                        // auth-key check, a set auth key (2) opens the audio site, the poster
                        // password (3) opens the ePoster viewer, the session paid password (4)
                        // opens the paid session, and the endai paid password (6) asks for the
                        // gakkai password.
                        switch (dto.getRequestCode()) {
                            case REQUEST_AUDIO_NC_CHECK -> showAudioAuthCheck();
                            case REQUEST_AUDIO_AUTH -> showAudioSiteOrLiveOndemand();
                            case REQUEST_EPOSTER_AUTH -> startEPosterActivity();
                            case REQUEST_PAID_SEMINAR_NC_CHECK -> showSessionPaidSeminar();
                            case REQUEST_ENDAI_PAID_SEMINAR_NC_CHECK -> checkPasswordFromEndaiPaidThumb();
                        }
                    }

                });
    }

    @Override
    protected void showContents(String url) {
        // The WebView is set up lazily on first use, so the first load and the first error share
        // one configuration.
        if (null == WebView_) {
            setInitialWebView();
        }
        // Turning the vertical scroll bar on also marks the WebView as loaded through this method;
        // clickReloadButton reads that flag to choose between reload() and loading ReloadUrl_
        // again. Any touch listener set elsewhere on the WebView is removed.
        WebView_.setVerticalScrollBarEnabled(true);
        WebView_.setOnTouchListener(null);

        // viewhistory の場合はトークンを付与しない.
        if (!mIsViewHistory) {
            // Every non-history URL passes through Common.addTokenWhenMicevirtual; history pages
            // load the URL exactly as given.
            url = Common.addTokenWhenMicevirtual(url);
        }
        WebView_.loadUrl(url);
    }

    @Override
    protected void showError(String msg) {
        // The error page uses this screen's WebView set-up, so a later showContents keeps WebViewClient_.
        if (null == WebView_) {
            setInitialWebView();
        }
        super.showError(msg);
    }

    /**
     * Runs whenever WebView_ is still null: it takes the WebView from the layout and enables pinch
     * zoom without on-screen buttons, JavaScript, DOM storage, file access, overview mode, wide
     * viewport and geolocation. Forced dark is applied only when the darkmode extra was true, and
     * clearCache(true) empties the cache, disk files included, before anything loads.
     */
    private void setInitialWebView() {
        // webviewの設定
        WebView_ = findViewById(R.id.webview);
        WebSettings ws = WebView_.getSettings();
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setGeolocationEnabled(true);
        //for IndexedDB on Android Webview
        ws.setDomStorageEnabled(true);

        MyCompatUtils.setWebViewVerticalScrollbarOverlay(WebView_);

        if (mIsDarkMode) {
            MyCompatUtils.setWebviewForceDark(WebView_, this);
        }

        WebView_.clearCache(true);

        WebView_.setWebViewClient(WebViewClient_);
        ViewGroup videoLayout = findViewById(R.id.videoLayout);
        // Full-screen video from the page switches the activity's full-screen mode on and off
        // through the two overrides below.
        mFSWebChromeClient = new FullScreenWebChromeClient(WebView_, videoLayout) {

            @Override
            protected void onHideFullScreen() {
                toggleFullScreen(false);
            }

            @Override
            protected void onShowFullScreen() {
                toggleFullScreen(true);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                mAlertDialog = new MaterialAlertDialogBuilder(view.getContext())
                        .setTitle(ResourceConverter.convertId(R.string.ja_confirmation))
                        .setMessage(message)
                        .setPositiveButton(ResourceConverter.convertId(R.string.ja_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(ResourceConverter.convertId(R.string.ja_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create();
                mAlertDialog.show();
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // alert() is answered from the dismiss listener rather than the button, so tapping
                // OK, pressing back or tapping outside each call result.confirm() when the dialog
                // closes.
                mAlertDialog = new MaterialAlertDialogBuilder(view.getContext())
                        .setTitle(ResourceConverter.convertId(R.string.ja_errorTitle))
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // dismiss でダイアログインスタンスは消えるのでここは無くてよい.
                            }
                        })
                        .create();
                // OK ボタンおして消えた時の処理です.
                mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // dismiss したときに result.confirm()を実行します.
                        result.confirm();
                    }
                });
                mAlertDialog.show();

                return true;
            }
        };
        // Third-party cookies are accepted for this WebView only, after the chrome client is
        // attached.
        WebView_.setWebChromeClient(mFSWebChromeClient);
        // Accept third party cookies for WebView
        CookieManager.getInstance().setAcceptThirdPartyCookies(WebView_,true);
    }

    @Override
    protected boolean urlLoading(String url) {
        // 指定されたURLを読み込む

        // scheme を判定.
        Uri uri = Uri.parse( url );
        String scheme = uri.getScheme();
        if(scheme == null) {
            // スキーマが無い場合は読み込まない
            return true;
        } else if(hasBaseScheme(url)){
            // 登録されている Scheme の場合は true を返す.
            return true;
        }

        // 先頭から scheme が一致した時点で指定のアプリ固有のスキーム処理を行う.
        // true: url load中止
        // false: url load
        switch(scheme) {
            // Scheme matching is exact and case-sensitive, since a switch on String uses equals;
            // the host carries the id and may be null or empty, which showSessionVideo,
            // showEndaiVideo and showEndai check.
            case SCHEME_APP_SESSION:
                showSessionInfo(uri.getHost());
                return true;
            case SCHEME_APP_SESSION_VIDEO:
                showSessionVideo(uri.getHost());
                return true;
            case SCHEME_APP_PROGRAM_VIDEO:
                showEndaiVideo(uri.getHost());
                return true;
            case SCHEME_APP_PROGRAM:
                showEndai(uri.getHost());
                return true;
        }

        // 上のスキームで true が返らなかった場合は WebView で load 処理を実行する. 
        ReloadUrl_ = url;
        // Resetting both scales lets onScaleChanged record the new page's first scale as its
        // initial one.
        mInitScale = 0F;
        mCurrentScale = 0F;

        return false;
    }

    @Override
    protected void clickReloadButton() {
        // Nothing happens before the WebView exists. A page loaded through showContents is
        // reloaded in place; with the scroll bar off, ReloadUrl_ (the intent URL or the last URL
        // urlLoading let through) goes through showContents again, which also adds the token
        // again.
        if (WebView_ != null) {
            if (WebView_.isVerticalScrollBarEnabled()) {
                WebView_.reload();
            } else {
                // 一番目のwebview
                showContents(ReloadUrl_);//最後に読み込んでいたURLを再度読み込み
            }
        }
    }

    @Override
    protected void showFinishConfirmDialog() {
        // Asks before leaving: OK returns to the main activity when the close came from the home
        // button and otherwise finishes this activity; Cancel only closes the dialog.
        String message = SysGakkaiSettei.getString(this, SysGakkaiSettei.COL_CLOSE_DIALOG_MESSAGE_S);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 処理の前にダイアログを破棄する.
                AlertDialogUtils.dismissAlertDialog(mConfirmDialog);

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    if (mIsFromHomeBtnTap) {
                        goBackToMainActivity();
                    } else {
                        finish(); // quit the browser activity
                    }
                }
            }
        };
        mConfirmDialog = AlertDialogUtils.showConfirmDialog(this, mConfirmDialog, "", message,
                getText(ResourceConverter.convertId(R.string.ja_ok)),
                getText(ResourceConverter.convertId(R.string.ja_cancel)), onClickListener);
        if (mConfirmDialog != null) {
            // The home-button flag is cleared on every dismissal, OK or Cancel, so a later back
            // press is not handled as a home-button tap.
            mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mIsFromHomeBtnTap = false;
                }
            });
        }
    }

    /**
     * Shows the endai from the HTML ie. in viewhistory
     *
     * @param endai_id String
     */

    public void showEndai(String endai_id) {
        // Empty ids are ignored; any other id goes to PasswordChecker's password dialog.
        if (StringUtils.isEmpty(endai_id)) {
            return;
        }
        // 認証処理.
        new PasswordChecker(this, endai_id, null).showPasswordCheckDialog();
    }

    /**
     * セッションの配信を表示する<br>
     *
     * @param session_id String
     */
    public void showSessionVideo(String session_id) {
        // Empty ids are ignored. The host must be numeric: Integer.parseInt throws
        // NumberFormatException otherwise, and nothing here catches it.
        if (StringUtils.isEmpty(session_id)) {
            return;
        }

        // オーディオ視聴判定を行う.
        mSessionId = Integer.parseInt(session_id);
        // A session with no item code goes to the audio or live-on-demand check; one with a code
        // goes to the paid-seminar check with is_session true.
        mSessionItemCds = TrnSession.getSessionItemCode(this, mSessionId);
        if(StringUtils.isEmpty(mSessionItemCds)) {
            showAudioNameCardCheck();
        } else {
            checkPaidSeminarNameCardOrPW(true);
        }
    }

    /**
     * 演題の配信を表示する<br>
     *
     * @param endai_id String
     */
    public void showEndaiVideo(String endai_id) {
        // Same rules as showSessionVideo: empty ids are ignored and a non-numeric id makes
        // Integer.parseInt throw.
        if (StringUtils.isEmpty(endai_id)) {
            return;
        }
        // 演題視聴判定を行う.
        mEndaiId = Integer.parseInt(endai_id);
        // An endai with no item code goes to the ePoster check; one with a code goes to the
        // paid-seminar check with is_session false.
        mEndaiItemCd = TrnEndai.getEndaiItemCode(this, mEndaiId);
        if(StringUtils.isEmpty(mEndaiItemCd)) {
            showEPoster(mEndaiId);
        } else {
            checkPaidSeminarNameCardOrPW(false);
            return;
        }
    }

    /**
     * 音声サイト/LiveOnDemand認証を行う<br>
     */
    private void showAudioNameCardCheck() {
        // A logged-in name card or the audio bypass setting at 1 leads to showAudioAuthCheck,
        // after an auto login for the logged-in case. Otherwise the audio password dialog opens
        // when that option is on, or else the audio password activity opens for a not-logged-in or
        // logged-out card. Any other status stops here with nothing shown.
        int status = NameCardStatus.getStatus(this, NameCardStatus.TYPE_AUDIO);
        if (status == NameCardStatus.STATUS_LOGGED_IN || SysSettei.getIntSysSettei(this, SysSettei.KEY_AUDIO_BYPASS) == 1) {
            if (status == NameCardStatus.STATUS_LOGGED_IN) {
                // 自動ログイン処理. start
                int result = NameCardServer.postLoginAsync(this, this, NameCardStatus.TYPE_AUDIO, REQUEST_AUDIO_LOGIN);
                switch (result) {
                    case NameCardServer.RESULT_ERROR:
                        break;
                    case NameCardServer.RESULT_OFFLINE:
                        mDialog = AlertDialogUtils.showMessageDialog(mDialog, this, AlertDialogUtils.NO_CONNECT_INTERNET);
                        break;
                    case NameCardServer.RESULT_LOGGED_IN:
                        showAudioAuthCheck();
                        break;
                }
                // 自動ログイン処理. end

            } else {
                // 音声サイト認証処理. start
                showAudioAuthCheck();
                // 音声サイト認証処理. end
            }
        } else {
            if (Options.isOnseiPassword(this)) {
                // 名刺未認証の状態で音声サイト用パスワードを確認する.
                setAudioPasswordCallback();
                AudioPWCheckDialogFragment.showDialog(getSupportFragmentManager(), REQUEST_AUDIO_NC_CHECK, Integer.toString(mSessionId));
            } else {
                // パスワード認証が設定されていない場合.
                if (status == NameCardStatus.STATUS_NOT_LOGGED_IN || status == NameCardStatus.STATUS_LOGGED_OUT) {
                    startAudioPWCheckActivity();
                } else {
                    // 名刺スキップ済の場合常にinvalidなのでここerrorのまま
                }
            }
        }
    }

    /**
     * The audio password dialog answers through the OnCheckPasswordViewModel keyed by the session
     * id: 1 goes on to the audio check, 2 shows the invalid-password alert.
     */
    private void setAudioPasswordCallback() {
        // The ViewModel is scoped to this activity and keyed by the session id string, the same
        // string given to AudioPWCheckDialogFragment, so both sides reach one instance. Old
        // observers are removed first so that repeated calls do not stack listeners that would
        // each act on one answer.
        final OnCheckPasswordViewModel model = new ViewModelProvider(this).get(Integer.toString(mSessionId), OnCheckPasswordViewModel.class);
        model.getOnCheckPasswordData().removeObservers(this);
        model.getOnCheckPasswordData().observe(this, dto -> {
            // Null values and answers for other request codes are left untouched.
            if (dto == null || dto.requestCode != REQUEST_AUDIO_NC_CHECK) {
                return;
            }
            model.initResult();
            if (dto.result == OnCheckPasswordDto.RESULT_PASSED) {
                showAudioAuthCheck();
            } else {
                UiUtils.showAlertDialog(this, 13);
            }
        });
    }

    /**
     * ePoster画面を表示する<br>
     *
     * @param endai_id int
     */
    private void showEPoster(int endai_id) {
        // Same shape as the audio check for the ePoster type: a logged-in card or an already
        // passed ePoster password leads to startEPosterActivity. Otherwise the poster password
        // dialog answers through onPasswordPassed, or the poster password activity answers through
        // the launcher, both with REQUEST_EPOSTER_AUTH.
        mEndaiId = endai_id;

        {
            // ポスター視聴許可判定を行う.
            int status = NameCardStatus.getStatus(this, NameCardStatus.TYPE_EPOSTER);
            if (status == NameCardStatus.STATUS_LOGGED_IN || SysSettei.isEPosterPasswordPassed(this)) {
                if (status == NameCardStatus.STATUS_LOGGED_IN) {
                    // 自動ログイン処理. start
                    int result = NameCardServer.postLoginAsync(this, this, NameCardStatus.TYPE_EPOSTER, REQUEST_EPOSTER_LOGIN);
                    switch (result) {
                        case NameCardServer.RESULT_ERROR:
                            break;
                        case NameCardServer.RESULT_OFFLINE:
                            mDialog = AlertDialogUtils.showMessageDialog(mDialog, this, AlertDialogUtils.NO_CONNECT_INTERNET);
                            break;
                        case NameCardServer.RESULT_LOGGED_IN:
                            startEPosterActivity();
                            break;
                    }
                    // 自動ログイン処理. end

                } else {
                    // ポスター認証処理. start
                    startEPosterActivity();
                    // ポスター認証処理. end
                }
            } else {
                if (Options.isEPosterPassword(this)) {
                    // 名刺未認証の状態でポスター用パスワードを確認する.
                    UiUtils.showPosterVPWCheckDialog(this, REQUEST_EPOSTER_AUTH);
                } else {
                    // パスワード認証が設定されていない場合.
                    if (status == NameCardStatus.STATUS_NOT_LOGGED_IN || status == NameCardStatus.STATUS_LOGGED_OUT) {
                        startPosterVPWCheckActivity();
                    } else {
                        // 名刺スキップ済の場合常にinvalidなのでここerrorのまま
                    }
                }
            }
        }
    }

    /**
     * Shared by sessions and endai: is_session picks the login and password request codes here,
     * and checkPayment later picks mSessionItemCds or mEndaiItemCd the same way.
     */
    private void checkPaidSeminarNameCardOrPW(boolean is_session){
        int status = NameCardStatus.getStatus(this, 7);
        // For a session the login and password codes are 5 and 5; for an endai they are 8 and 7.
        int name_card_request_code = is_session ? REQUEST_PAID_SEMINAR_LOGIN : REQUEST_ENDAI_PAID_SEMINAR_LOGIN;
        int password_request_code = is_session ? REQUEST_PAID_SEMINAR_PW : REQUEST_ENDAI_PAID_SEMINAR_PW;
        if (status == 3 || SysSettei.getIntSysSettei(this, 54) == 1) {
            if (status == 3) {
                // 自動ログイン処理. start
                int result = NameCardServer.postLoginAsync(this, this, 7, name_card_request_code);
                switch (result) {
                    case 1:
                        // エラー
                        break;
                    case 3:
                        mDialog = AlertDialogUtils.showMessageDialog(mDialog, this, AlertDialogUtils.NO_CONNECT_INTERNET);
                        break;
                }
                // 自動ログイン処理. end

            } else {
                // 認証処理. start
                checkPayment(is_session);
                // 認証処理. end
            }
        } else {
            if (Options.isPaidSeminarPassword(this)) {
                // 名刺未認証の状態で有償セミナー用パスワードを確認する.
                UiUtils.showPaidSeminarPWCheckDialog(this, password_request_code);
            } else {
                // パスワード認証が設定されていない場合.
                if (status == 1 || status == 2) {
                    // The password activity returns through the launcher with
                    // REQUEST_PAID_SEMINAR_NC_CHECK (4) or REQUEST_ENDAI_PAID_SEMINAR_NC_CHECK
                    // (6).
                    if (is_session) {
                        showPaidSeminarPWCheckActivity();
                    } else {
                        showEndaiPaidSeminarPWCheckActivity();
                    }
                } else {
                    // 名刺スキップ済の場合常にinvalidなのでここerrorのまま
                }
            }
        }
    }

    @Override
    public void onPostExecuteNameCardServer(Tuple3<Integer, String, String> result, int requestCode) {
        // Every reply first closes the progress dialog. A null reply shows a generic server error,
        // and a first element other than 1 shows the third element as the message; only after both
        // checks does the status string in result.second pick the step for the request code.
        MyScheProgressDialog.dismiss(mProgressDialog);

        if (result == null) {
            mDialog = Common.showAlertDialog(this, "", getString(R.string.ja_serverResponseError));
            return;
        }
        if (1 != result.first) {
            mDialog = Common.showAlertDialog(this, "", result.third);
            return;
        }

        // Trace for an ePoster device conflict: the login sent with code 1 gets "409", the stored
        // login id is shown in the forced-logout prompt with REQUEST_EPOSTER_CONFIRM, OK sends
        // postLogoutLoginAsync with code 2, and its "200" in case 2 logs the id back in locally
        // and opens the ePoster viewer.
        switch (requestCode) {
            case 1:
                // ログインを確認.

                switch (result.second) {
                    case "200":
                        // ログイン成功ならば、ポスター表示.
                        startEPosterActivity();
                        break;
                    // "404" on a login or payment reply clears every name-card type with
                    // logoutAll, while the logout cases clear only their own type.
                    case "404":
                        // ログインユーザが存在しない場合.
                        // 問答無用で強制ログアウト.
                        NameCardStatus.logoutAll(this);
                        // 現地会場用パスワード入力処理. start
                        startPosterVPWCheckActivity();
                        // 現地会場用パスワード入力処理. end

                        break;
                    case "409":
                        // 確認ダイアログ表示
                        // 他のデバイスからログインされている場合.
                        mNameCardLoginId = NameCardStatus.getLoginId(this, NameCardStatus.TYPE_EPOSTER);
                        showConfirmDialog(mNameCardLoginId, REQUEST_EPOSTER_CONFIRM);
                        break;
                    default:
                        // エラー処理
                        mDialog = Common.showAlertDialog(this, "", result.third);
                        break;
                }
                break;
            case 2:
                // ログアウトを確認.

                switch (result.second) {
                    case "200":
                        // ログアウト成功ならば、再ログイン処理.
                        if (!StringUtils.isEmpty(mNameCardLoginId)) {
                            NameCardStatus.login(this, NameCardStatus.TYPE_EPOSTER, mNameCardLoginId);

                            // 自動ログイン処理. start
                            startEPosterActivity();
                            // 認証処理. end

                        }
                        break;
                    // Only the ePoster type is cleared here before the poster password is asked
                    // for.
                    case "404":
                        // ログインユーザが存在しない場合.
                        // 問答無用で強制ログアウト.
                        NameCardStatus.logout(this, NameCardStatus.TYPE_EPOSTER);

                        // 現地会場用パスワード入力処理. start
                        startPosterVPWCheckActivity();
                        // 現地会場用パスワード入力処理. end

                        break;
                    default:
                        // エラー処理
                        mDialog = Common.showAlertDialog(this, "", result.third);
                        break;
                }
                break;
            // Audio login reply, same shape as case 1: "200" goes on to the auth-key check and
            // "409" prompts with REQUEST_LIVE_ONDEMAND_CONFIRM.
            case 3:
                // ログインを確認(音声用).

                switch (result.second) {
                    case "200":
                        // ログイン成功ならば、音声サイト認証.
                        showAudioAuthCheck();
                        break;
                    case "404":
                        // ログインユーザが存在しない場合.
                        // 問答無用で強制ログアウト.
                        NameCardStatus.logoutAll(this);

                        // 音声サイト用パスワード入力処理. start
                        startAudioPWCheckActivity();
                        // 音声サイト用パスワード入力処理. end

                        break;
                    case "409":
                        // 確認ダイアログ表示
                        // 他のデバイスからログインされている場合.
                        mNameCardLoginId = NameCardStatus.getLoginId(this, NameCardStatus.TYPE_AUDIO);
                        showConfirmDialog(mNameCardLoginId, REQUEST_LIVE_ONDEMAND_CONFIRM);
                        break;
                    default:
                        // エラー処理
                        mDialog = Common.showAlertDialog(this, "", result.third);
                        break;
                }
                break;
            // Reply to the audio logout-and-login sent from onConfirmDialogPositive with
            // REQUEST_AUDIO_LOGOUT.
            case 4:
                // ログアウトを確認(音声用).

                switch (result.second) {
                    case "200":
                        // ログアウト成功ならば、再ログイン処理.
                        if (!StringUtils.isEmpty(mNameCardLoginId)) {
                            NameCardStatus.login(this, NameCardStatus.TYPE_AUDIO, mNameCardLoginId);

                            // 自動ログイン処理. start
                            showAudioAuthCheck();
                            // 認証処理. end

                        }
                        break;
                    case "404":
                        // ログインユーザが存在しない場合.
                        // 問答無用で強制ログアウト.
                        NameCardStatus.logout(this, NameCardStatus.TYPE_AUDIO);

                        // 音声サイト用パスワード入力処理. start
                        startAudioPWCheckActivity();
                        // 音声サイト用パスワード入力処理. end

                        break;
                    default:
                        // エラー処理
                        mDialog = Common.showAlertDialog(this, "", result.third);
                        break;
                }
                break;
            // Paid-session login reply: "200" moves on to the payment check, whose reply lands in
            // case 7.
            case 5:
                // ログインを確認(セッション有償配信用).

                switch (result.second) {
                    case "200":
                        // ログイン成功ならば、決済.
                        checkPayment(true);
                        break;
                    case "404":
                        // ログインユーザが存在しない場合.
                        // 問答無用で強制ログアウト.
                        NameCardStatus.logoutAll(this);

                        // 支払済番組用パスワード入力処理へ. start
                        showPaidSeminarPWCheckActivity();
                        // 支払済番組用パスワード入力処理へ. end

                        break;
                    case "409":
                        // 確認ダイアログ表示
                        // 他のデバイスからログインされている場合.
                        mNameCardLoginId = NameCardStatus.getLoginId(this, 7);
                        showConfirmDialog(mNameCardLoginId, REQUEST_PAID_SEMINAR_CONFIRM);
                        break;
                    default:
                        // エラー処理
                        mDialog = Common.showAlertDialog(this, "", result.third);
                        break;
                }
                break;
            // Reply to the logout-and-login sent from onConfirmDialogPositive for
            // REQUEST_PAID_SEMINAR_CONFIRM.
            case 6:
                // ログアウトを確認(セッション有償配信用).

                switch (result.second) {
                    case "200":
                        // ログアウト成功ならば、再ログイン処理.
                        if (!StringUtils.isEmpty(mNameCardLoginId)) {
                            NameCardStatus.login(this, 7, mNameCardLoginId);

                            // 自動ログイン処理. start
                            checkPayment(true);
                            // 認証処理. end（RMS決済機能）
                        }
                        break;
                    case "404":
                        // ログインユーザが存在しない場合.
                        // 問答無用で強制ログアウト.
                        NameCardStatus.logout(this, 7);

                        // 支払済番組用パスワード入力処理. start
                        showPaidSeminarPWCheckActivity();
                        // 支払済番組用パスワード入力処理. end

                        break;
                    default:
                        // エラー処理
                        mDialog = Common.showAlertDialog(this, "", result.third);
                        break;
                }

                break;
            // Payment reply for a session: "200" opens the seminar and sends the history entry,
            // and "402" reports that the seminar has not been purchased.
            case 7:
                // 購入状態確認の結果(セッション有償配信用).

                switch (result.second) {
                    case "200":
                        // 認証処理.
                        // 有償セミナー表示.
                        showSessionPaidSeminar();
                        break;
                    case "404":
                        // ログインユーザが存在しない場合
                        // 問答無用で強制ログアウト.
                        NameCardStatus.logoutAll(this);

                        // 支払済番組用パスワード入力処理. start
                        showPaidSeminarPWCheckActivity();
                        // 支払済番組用パスワード入力処理. end

                        break;
                    case "402":
                        mDialog = AlertDialogUtils.showMessageDialog(mDialog, this, AlertDialogUtils.SEMINAR_NOT_PURCHASED);
                        break;
                    default:
                        // エラー処理
                        mDialog = Common.showAlertDialog(this, "", result.third);
                        break;
                }

                break;
            // Paid-endai login reply: "200" moves on to the payment check, whose reply lands in
            // case 10.
            case 8:
                // ログインを確認(演題有償配信用).

                switch (result.second) {
                    case "200":
                        // ログイン成功ならば、決済.
                        checkPayment(false);
                        break;
                    case "404":
                        // ログインユーザが存在しない場合.
                        // 問答無用で強制ログアウト.
                        NameCardStatus.logoutAll(this);

                        // 支払済番組用パスワード入力処理. start
                        showEndaiPaidSeminarPWCheckActivity();
                        // 支払済番組用パスワード入力処理. end

                        break;
                    case "409":
                        // 確認ダイアログ表示
                        // 他のデバイスからログインされている場合.
                        mNameCardLoginId = NameCardStatus.getLoginId(this, 7);
                        showConfirmDialog(mNameCardLoginId, REQUEST_PAID_ENDAI_SEMINAR_CONFIRM);
                        break;
                    default:
                        // エラー処理
                        mDialog = Common.showAlertDialog(this, "", result.third);
                        break;
                }
                break;
            // Reply to the logout-and-login sent from onConfirmDialogPositive for
            // REQUEST_PAID_ENDAI_SEMINAR_CONFIRM.
            case 9:
                // ログアウトを確認(演題有償配信用).

                switch (result.second) {
                    case "200":
                        // ログアウト成功ならば、再ログイン処理.
                        if (!StringUtils.isEmpty(mNameCardLoginId)) {
                            NameCardStatus.login(this, 7, mNameCardLoginId);

                            // 自動ログイン処理. start
                            checkPayment(false);
                            // 認証処理. end（RMS決済機能）
                        }
                        break;
                    case "404":
                        // ログインユーザが存在しない場合.
                        // 問答無用で強制ログアウト.
                        NameCardStatus.logout(this, 7);

                        // 支払済番組用パスワード入力処理. start
                        showEndaiPaidSeminarPWCheckActivity();
                        // 支払済番組用パスワード入力処理. end

                        break;
                    default:
                        // エラー処理
                        mDialog = Common.showAlertDialog(this, "", result.third);
                        break;
                }

                break;
            // Payment reply for an endai: "200" still requires the gakkai password before the
            // seminar opens.
            case 10:
                // 購入状態確認の結果(演題有償配信用).

                switch (result.second) {
                    case "200":
                        // 認証処理.
                        // パスワード認証処理.
                        checkPasswordFromEndaiPaidThumb();
                        break;
                    case "404":
                        // ログインユーザが存在しない場合
                        // 問答無用で強制ログアウト.
                        NameCardStatus.logoutAll(this);

                        // 支払済番組用パスワード入力処理. start
                        showEndaiPaidSeminarPWCheckActivity();
                        // 支払済番組用パスワード入力処理. end

                        break;
                    case "402":
                        mDialog = AlertDialogUtils.showMessageDialog(mDialog, this, AlertDialogUtils.SEMINAR_NOT_PURCHASED);
                        break;
                    default:
                        // エラー処理
                        mDialog = Common.showAlertDialog(this, "", result.third);
                        break;
                }

                break;
        }
    }

    @Override
    public void onPreExecuteNameCardServer() {
    }

    @Override
    public void onCancelledNameCardServer(Tuple3<Integer, String, String> result, int requestCode) {
        // A cancelled request only closes the progress dialog; the flow stops without a message.
        MyScheProgressDialog.dismiss(mProgressDialog);

    }

    /**
     * Maps the confirm code to the name-card type to log out on the server and to the request code
     * the reply comes back under. Example: REQUEST_PAID_ENDAI_SEMINAR_CONFIRM (4) gives type 7 and
     * code 9, so the reply reaches case 9. An unknown code leaves -1 and sends nothing.
     */
    public void onConfirmDialogPositive(int requestCode) {
        int unloginType = -1;
        int loginType = -1;
        switch (requestCode) {
            case REQUEST_EPOSTER_CONFIRM:
                unloginType = NameCardStatus.TYPE_EPOSTER;
                loginType = REQUEST_EPOSTER_LOGOUT;
                break;
            case REQUEST_LIVE_ONDEMAND_CONFIRM:
                unloginType = NameCardStatus.TYPE_AUDIO;
                loginType = REQUEST_AUDIO_LOGOUT;
                break;
            case REQUEST_PAID_SEMINAR_CONFIRM:
            case REQUEST_PAID_ENDAI_SEMINAR_CONFIRM:
                unloginType = 7;
                loginType = requestCode == REQUEST_PAID_SEMINAR_CONFIRM ? 6 : 9;
        }

        if (unloginType != -1) {
            // mNameCardLoginId was stored when the "409" reply arrived, and the same id is logged
            // in again locally when this request succeeds.
            NameCardServerManager manager = new NameCardServerManager(this, this);
            manager.postLogoutLoginAsync(unloginType, loginType, mNameCardLoginId);
        }
    }

    /**
     * Declining the forced logout clears only that type locally; no server request is made.
     */
    public void onConfirmDialogNegative(int requestCode) {
        int loginType = -1;
        switch (requestCode) {
            case REQUEST_EPOSTER_CONFIRM:
                loginType = NameCardStatus.TYPE_EPOSTER;
                break;
            case REQUEST_LIVE_ONDEMAND_CONFIRM:
                loginType = NameCardStatus.TYPE_AUDIO;
                break;
            case REQUEST_PAID_SEMINAR_CONFIRM:
            case REQUEST_PAID_ENDAI_SEMINAR_CONFIRM:
                loginType = 7;
        }
        if (loginType != -1)
            NameCardStatus.logout(this, loginType);
    }


    /**
     * All three password activities report back to the lambda in setActivityResults, tagged with
     * the code passed here.
     */
    private void startPosterVPWCheckActivity() {
        PosterVPWCheckActivity.launchPWCheck(this,
                mNameCardResultLauncher,
                REQUEST_EPOSTER_AUTH);
    }

    private void startAudioPWCheckActivity() {
        AudioPWCheckActivity.launchPWCheck(this,
                mNameCardResultLauncher,
                REQUEST_AUDIO_NC_CHECK);
    }

    /**
     * Sends the session item code, so showSessionVideo must already have set mSessionItemCds.
     */
    private void showPaidSeminarPWCheckActivity(){
        PaidSeminarPWCheckActivity.launchPWCheck(this,
                mNameCardResultLauncher,
                mSessionItemCds,
                REQUEST_PAID_SEMINAR_NC_CHECK);
    }

    /**
     * Sends the endai item code that showEndaiVideo stored.
     */
    private void showEndaiPaidSeminarPWCheckActivity(){
        PaidSeminarPWCheckActivity.launchPWCheck(this,
                mNameCardResultLauncher,
                mEndaiItemCd,
                REQUEST_ENDAI_PAID_SEMINAR_NC_CHECK);
    }

    /**
     * Opens the paid session first and then sends the session id to the history with JSONSender.
     */
    private void showSessionPaidSeminar() {

        // 有償セミナーの表示.
        PaidSeminarCommon.showByWebViewOrBrowser2(this,true, mSessionId);

        // ヒストリー送信　セッションID
        JSONSender.sendPaidSeminarSession(this, mSessionId);
    }

    /**
     * When an auth key must be set first, the key activity returns through the launcher with
     * REQUEST_AUDIO_AUTH (2), which then calls showAudioSiteOrLiveOndemand; otherwise it runs at
     * once.
     */
    private void showAudioAuthCheck() {
        if(AudioAuthKeyCheckActivity.shouldShowAutheKeyCheck(this)) {
            //認証キーを設定する。
            AudioAuthKeyCheckActivity.launchPWCheck(this, mNameCardResultLauncher, REQUEST_AUDIO_AUTH);
        } else {
            showAudioSiteOrLiveOndemand();
        }
    }

    private void showAudioSiteOrLiveOndemand() {

        // 音声サイトorビデオ配信サイトに接続して閲覧.
        LiveOndemandCommon.showByWebViewOrBrowser2(this, mSessionId);

    }

    /**
     * 学会パスワードを確認してから演題の有償セミナーを表示する<br>
     */
    private void checkPasswordFromEndaiPaidThumb() {
        // The gakkai id is reached through the endai's session: endai id to session id to gakkai
        // id. Only a passed password opens the seminar; cancel and an invalid password do nothing.
        int gakkaiId = TrnSession.getGakkaiId(this, TrnEndai.getSessionIdFromEndai(this, mEndaiId));

        GakkaiPasswordChecker checker = new GakkaiPasswordChecker(this,
                gakkaiId, R.string.ja_passwordErrorTitle);
        checker.setDialogInterfaceOnClickListener(new AlertDialogOnPasswordListener() {
            @Override
            public void onDialogPasswordPassed() {
                showEndaiPaidSeminar();
            }

            @Override
            public void onDialogNegativeClick() {
                //Do nothing
            }

            @Override
            public void onDialogPasswordInvalid() {
                //Do nothing
            }

        });
        checker.showPasswordCheckDialog();
    }

    private void showEndaiPaidSeminar() {
        PaidSeminarCommon.showByWebViewOrBrowser2(this,false, mEndaiId);
        // ヒストリー送信　演題ID
        JSONSender.sendPaidSeminarEndai(this, mEndaiId);
    }
    /**
     * Uses mEndaiId, which showEndaiVideo and showEPoster set before any reply can arrive.
     */
    private void startEPosterActivity() {
        // ePosterビューアの表示.
        EposterCommon.showByWebViewOrBrowser2(this, mEndaiId);
    }

    private void showConfirmDialog(CharSequence login_id, int request_code) {
        // The prompt answers through onConfirmDialogPositiveClick or onConfirmDialogNegativeClick
        // with request_code.
        if (mIsResumeState) {
            // 他のデバイスからログインされている場合.
            // 強制ログアウトしますか.
            UiUtils.showConfirmForcefullyLogout(this, login_id, request_code);
            return;
        }
    }

    @Override
    public void onConfirmDialogPositiveClick(int requestCode) {
        onConfirmDialogPositive(requestCode);
    }

    @Override
    public void onConfirmDialogNegativeClick(int requestCode) {
        onConfirmDialogNegative(requestCode);
    }

    /**
     * An empty item code stops the flow without a message. Otherwise CoreRMSServer's payment check
     * replies in case 7 for a session or case 10 for an endai.
     */
    private void checkPayment(boolean is_t_session){
        String item_cd = is_t_session ? mSessionItemCds : mEndaiItemCd;
        int request = is_t_session ? REQUEST_PAID_SEMINAR_PAYMENT : REQUEST_ENDAI_PAID_SEMINAR_PAYMENT;

        if (StringUtils.isEmpty(item_cd)) {
            return;
        }
        // 決済確認.
        CoreRMSServer.postPaymentAsync(this,
                this,
                item_cd,
                request);
    }

    @Override
    public void onPasswordPassed(DialogFragment dialogFragment, int requestCode) {
        // Password dialogs answer here: 3 from the poster dialog opens the viewer, and 5 and 7
        // from the paid-seminar dialog go on to the payment check for a session or an endai. Other
        // codes do nothing.
        switch(requestCode) {
            case REQUEST_EPOSTER_AUTH : { // ePoster viewactivity
                startEPosterActivity();
                break;
            }
            case 5 : { // paid_seminar_session
                checkPayment(true);
                break;
            }
            case 7 : { // paid_seminar_endai
                checkPayment(false);
                break;
            }
        }
    }

    /**
     * Every request code gets the same alert, and the flow ends there.
     */
    @Override
    public void onPasswordInvalid(DialogFragment dialogFragment, int requestCode) {
        // 問答無用でエラー.
        UiUtils.showAlertDialog(this, 13);
    }

    /**
     * Only history pages are touched: each resume runs the page's refreshMVTrigger function and
     * ignores its result through the null callback. WebView_ must already exist by the first
     * onResume for this call.
     */
    public void reloadThumb() {
        if(mIsViewHistory){
            WebView_.evaluateJavascript("javascript:refreshMVTrigger()", null);
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialogFragment, int requestCode) {
        // Do Nothing
    }
}
