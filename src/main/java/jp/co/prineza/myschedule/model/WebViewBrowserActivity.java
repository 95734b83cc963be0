/*
 * Shows a web page in a WebView, taking the URL and display options from the intent that launched
 * it. The static createIntent overloads and createpPaidSeminarIntent put the URL and flags into an
 * Intent, and initialize reads them back into fields. initialize then builds either the header or
 * a full-screen close button, may append uid, device and lang parameters, and calls showBody,
 * which loads the page or shows an offline error page. Link taps go through the WebViewClient into
 * urlLoading and hasBaseScheme: these send some links to other apps, download https PDFs in the
 * app, open app-session links as session screens, and let everything else load in place. Load
 * errors are stored in ReceivedErrorMessage_ and drawn from a local HTML template once the page
 * finishes; the vertical scrollbar state marks whether that error page is showing.
 */
package jp.co.prineza.myschedule.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.Uri.Builder;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

import jp.co.prineza.myschedule.common.FullScreenWebChromeClient;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.model.util.AlertDialogUtils;
import jp.co.prineza.myschedule.model.util.ContentRUtils;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.model.util.MyCompatUtils;
import jp.co.prineza.myschedule.model.util.MyScheProgressDialog;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.network.HttpAsyncCallback;
import jp.co.prineza.myschedule.network.HttpFileDownloadAsync;
import jp.co.prineza.myschedule.network.HttpResult;
import jp.co.prineza.myschedule.resource.util.ResourceUtils;
import jp.co.prineza.myschedule.view.util.ViewUtils;

// PDFのリンクは、以下の2つのケースで挙動が異なります。
// 　・UrlプロトコルがHttpの場合:  ブラウザにて直接PDFを開く。
// 　・UrlプロトコルがHttpsの場合: アプリにてPDFをダウンロードして開く。
public class WebViewBrowserActivity extends AppVerCheckBaseActivity {
	/*-----------------------------------------------------------------------
	 * 変数
	 *-----------------------------------------------------------------------*/

	// 定数
	protected static final String INTENT_KEY_TITLE = "title";
	/**
	 * The createIntent factories write these extra keys and initialize reads them; any key that is
	 * absent reads as the default given in initialize.
	 */
	protected static final String INTENT_KEY_BACK_BTN = "backbutton";
	protected static final String INTENT_KEY_DARK_MODE = "darkmode";
	protected static final String INTENT_KEY_IS_UID = "isUid";
	protected static final String INTENT_KEY_IS_LINK_OPEND_BY_BROWSER = "isLinkOpenedByBrowser";
	protected static final String INTENT_KEY_IS_FINISH_DIALOG = "isFinishDialog";
	protected static final String INTENT_KEY_QA_URL = "qaUrl";
	protected static final String INTENT_KEY_IS_VIEWHISTORY = "isViewHistory";
	/**
	 * Only createpPaidSeminarIntent sets this key, so intents from every other factory read it as
	 * false.
	 */
	protected static final String INTENT_KEY_IS_FULL_SCREEN = "isFullScreen";

	// WebView
	protected WebView WebView_ = null;

	/**
	 * Created by whichever WebView setup method runs. onPause hides any custom view through it,
	 * and onDestroy releases it and sets it to null.
	 */
	protected FullScreenWebChromeClient mFSWebChromeClient = null;

	// リンクのURL
	protected String ReloadUrl_ = null;
	/**
	 * Set by receiveError while a page loads, then shown and reset to null in onPageFinished. Null
	 * means no pending error; an empty string still shows the error page.
	 */
	protected String ReceivedErrorMessage_ = null;
	// 戻るボタンを使用不可にする
	protected boolean mIsBackBtnEnable = true;
	// ダークモードにする
	protected boolean mIsDarkMode = false;
	// リンク先を外部ブラウザで開くか
	protected boolean mIsLinkOpenedByBrowser = false;
	// 画面を閉じる時に確認を出すか
	protected boolean mIsFinishConfirm = false;
	// 確認ダイアログ
	protected AlertDialog mConfirmDialog;

	// WebChromeClientから表示するアラートダイアログ
	protected AlertDialog mAlertDialog = null;
	/**
	 * Set only when the header home icon opens the close confirmation, so a positive answer
	 * returns to MainActivity instead of calling finish(). It is reset when that dialog is
	 * dismissed.
	 */
	protected boolean mIsFromHomeBtnTap = false;
	/**
	 * Read only from the intent extras. It selects the paid-seminar WebView setup, the close
	 * button instead of the header, and whether full screen is applied again on resume.
	 */
	private boolean mIsFullScreen = false;
	// フルスクリーン時のタップ処理 (フルスクリーンでなければ null)
	private OnTouchListener mFullScreenTouchListener = null;

	/**
	 * Holds at most one PDF download. startPdfDownload cancels the previous task before it creates
	 * a new one, and onDestroy cancels whatever is still running.
	 */
	protected HttpFileDownloadAsync mTask;

	// クエリ文字列に追加するエクストラ情報
	protected String mQaUrl;

	// 履歴から表示されたWebViewかどうか
	// 履歴から表示指定のものをtrueで受け取る
	protected boolean mIsViewHistory;

	/**
	 * Shown only when a download starts successfully; the download callbacks and onDestroy dismiss
	 * it.
	 */
	protected MyScheProgressDialog mProgressDialog;

	/*-----------------------------------------------------------------------
	 * 静的メソッド
	 *-----------------------------------------------------------------------*/

	/**
	 * 送信先URLを元に、セミナー画面を表示する為のURLを作成して返す.
	 * @param context コンテキスト
	 * @return Url文字列 エラー時空文字返す.
	 */
	public static String buildCoSeminarUrl(final Context context) {
		// Returns an empty string when no post URL is stored, when no api segment is found, or
		// when the truncation yields null. Otherwise it appends pages/seminar and the device and
		// lang queries to the URI cut before api.
		final String absoluteUrl = SysSettei.getPostUrl(context);
		if (!StringUtils.isEmpty(absoluteUrl)) {
			final Uri apiUri = Uri.parse(absoluteUrl);
			final int apiIdx = ContentRUtils.indexOfSegment(apiUri, "api");

			if (apiIdx != -1) {
				Uri targetUri = ContentRUtils.suburi(apiUri, apiIdx - 1);		// 最後の api/ をカット
				if (targetUri != null) {
					final Builder builder = targetUri.buildUpon();
					builder
						.appendPath("pages")
						.appendPath("seminar")
						.appendQueryParameter("device", "appli")
						.appendQueryParameter("lang", ResourceConverter.getLanguageCode());

					return builder.build().toString();
				}
			}
		}
		return "";
	}

	/**
	 * 指定URLに device と lang パラメータを付加したURLを作成して返す.
	 * @param context コンテキスト
	 * @param url 元のURL
	 * @return Url文字列 エラー時空文字返す.
	 */
	public static String buildCoSeminarUrl(final Context context, final String url) {
		// appendQueryParameter adds to any query already present and replaces nothing, so a URL
		// that already has device or lang ends up with both copies.
		final Uri uri = Uri.parse(url);
		if (uri != null) {
			final Builder builder = uri.buildUpon();
			builder
				.appendQueryParameter("device", "appli")
				.appendQueryParameter("lang", ResourceConverter.getLanguageCode());

			return builder.build().toString();
		}
		return "";
	}



	/*-----------------------------------------------------------------------
	 * メソッド
	 *-----------------------------------------------------------------------*/

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Setup lives in the protected initialize so that subclasses can replace or extend it.
		super.onCreate(savedInstanceState);
		initialize(savedInstanceState);
	}

	protected void initialize(final Bundle savedInstanceState) {
		// The layout must be set first, because setHeader, setCloseBtn and showBody all look up
		// views by id.
		setContentView(R.layout.web_view_browser_view);

		// リソースの言語を設定
		ResourceConverter.setLanguageFromPreferences(this);

		boolean isUid = false;
		String title = null;
		final Intent intent = getIntent();

		final Uri data = intent.getData();
		// With no intent data, ReloadUrl_ becomes an empty string, and showBody then skips the
		// progress bar.
		ReloadUrl_ = (data != null) ? data.toString() : "";

		final Bundle bundle = intent.getExtras();
		// Without extras, every flag keeps its field default and title stays null when it reaches
		// setHeader.
		if (bundle != null) {
			title = bundle.getString(INTENT_KEY_TITLE);
			title = (title != null) ? title : "";
			mIsBackBtnEnable = bundle.getBoolean(INTENT_KEY_BACK_BTN, true);
			mIsDarkMode = bundle.getBoolean(INTENT_KEY_DARK_MODE, false);
			isUid = bundle.getBoolean(INTENT_KEY_IS_UID, false);
			mIsLinkOpenedByBrowser = bundle.getBoolean(INTENT_KEY_IS_LINK_OPEND_BY_BROWSER, false);
			mIsFinishConfirm = intent.getBooleanExtra(INTENT_KEY_IS_FINISH_DIALOG, false);
			final String qaUrl = intent.getStringExtra(INTENT_KEY_QA_URL);
			mQaUrl = (qaUrl != null) ? qaUrl : "";

			mIsViewHistory = intent.getBooleanExtra(INTENT_KEY_IS_VIEWHISTORY, false);
			mIsFullScreen = intent.getBooleanExtra(INTENT_KEY_IS_FULL_SCREEN, false);
		}

		// In full-screen mode toggleFullScreen hides the header and only the close button is
		// wired; otherwise the header gets its title, home icon and reload icon.
		if (mIsFullScreen) {
			toggleFullScreen(true);
			setCloseBtn();
		} else {
			setHeader(title);
		}
		// This must run before showBody so that the URL loaded already carries the added query
		// parameters.
		addQueryToUrlIfNeeded(data, isUid);

		showBody();
	}

	@Override
	protected void onResume() {
		// The WebView resumes before the super call. In full-screen mode full screen is applied
		// again on each resume.
		if (WebView_ != null) {
			WebView_.onResume();
		}
		super.onResume();

		if (mIsFullScreen) {
			setFullScreen();
		}
	}

	@Override
	protected void onPause() {

		// Any custom view, such as a full-screen video, is hidden before the WebView pauses.
		if (mFSWebChromeClient != null) {
			mFSWebChromeClient.onHideCustomView();
		}

		if (WebView_ != null) {
			WebView_.onPause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Teardown order: dismiss the progress dialog, cancel the download so its callbacks find
		// nothing to act on, release the chrome client, blank the WebView, then dismiss both
		// dialogs.
		super.onDestroy();

		MyScheProgressDialog.dismiss(mProgressDialog);
		mProgressDialog = null;

		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}

		if (mFSWebChromeClient != null) {
			mFSWebChromeClient.onDestroy();
			mFSWebChromeClient = null;
		}

		clearWebView();
		WebView_ = null;

		AlertDialogUtils.dismissAlertDialog(mAlertDialog);
		mAlertDialog = null;
		AlertDialogUtils.dismissAlertDialog(mConfirmDialog);
		mConfirmDialog = null;
	}

	// Android 7.0/7.1 ではマルチウィンドウ切替時にフルスクリーンを再設定する
	@SuppressWarnings({"deprecation"})
	@Override
	public void onMultiWindowModeChanged(final boolean isInMultiWindowMode) {
		// From API 26 on, the framework calls the two-argument overload, and its super call
		// reaches this one. The version check keeps setFullScreen from running twice there.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N || Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
			setFullScreen();
		}
		super.onMultiWindowModeChanged(isInMultiWindowMode);
	}

	@Override
	public void onMultiWindowModeChanged(final boolean isInMultiWindowMode, final Configuration newConfig) {
		// Runs on every multi-window change from API 26 on. setFullScreen itself skips while the
		// window is in multi-window mode.
		setFullScreen();
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
	}

	@SuppressWarnings({"deprecation"})
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// 戻るボタンを押した時の処理
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When back is disabled, the key is consumed and a toast is shown, so neither WebView
			// history nor finish happens.
			if (!mIsBackBtnEnable) {
				ViewUtils.showCustomToast(this, ResourceConverter.convertId(R.string.ja_backIsDisabled), Toast.LENGTH_SHORT);
				return true;
			}

			// WebViewで戻るを押した場合の処理
			if (WebView_ != null && goBackWebView()) {
				return true;
			}

			if (mIsFinishConfirm) {
				showFinishConfirmDialog();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/*-----------------------------------------------------------------------
	 * パラメータ保持初期化メソッド
	 *-----------------------------------------------------------------------*/

	/**
	 * WebViewBrowserActivityを起動するためのインテントを作成し返す.
	 * @param context コンテキスト
	 * @param reloadUrl WebViewで表示する為のUrl
	 * @param title タイトルバー文字列
	 * @return 作成済のインテント
	 */
	public static Intent createIntent(final Context context, final String reloadUrl, final String title) {
		// Defaults are back button enabled and dark mode off.
		return createIntent(context, reloadUrl, title, true, false);
	}

	/**
	 * WebViewBrowserActivityを起動するためのインテントを作成し返す.
	 * @param context コンテキスト
	 * @param reloadUrl WebViewで表示する為のUrl
	 * @param title タイトルバー文字列
	 * @param isBackBtnEnable 戻るボタンを有効にするかどうか
	 * @param darkmode Webページを暗く表示するかどうか
	 * @return 作成済のインテント. context か reloadUrl が null の場合は null
	 */
	public static Intent createIntent(final Context context, final String reloadUrl,
			final String title, final boolean isBackBtnEnable, final boolean darkmode) {
		// Only this overload guards against null. The others pass reloadUrl straight to Uri.parse.
		if (context == null || reloadUrl == null) {
			return null;
		}
		return createIntent(context, reloadUrl, title, isBackBtnEnable, darkmode, false);
	}

	/**
	 * WebViewBrowserActivityを起動するためのインテントを作成し返す.
	 * @param context コンテキスト
	 * @param reloadUrl WebViewで表示する為のUrl
	 * @param title タイトルバー文字列
	 * @param isBackBtnEnable 戻るボタンを有効にするかどうか
	 * @param isDarkMode Webページを暗く表示するかどうか
	 * @param passwordFlg 追加する機能を示すフラグで、条件判定などのロジックは呼び出し側で行う。<br>
	 *                    ・true : クエリ文字列にuidの情報を追加する。
	 *                    ・false : クエリ文字列にuidの情報を追加しない。
	 * @return 作成済のインテント
	 */

	public static Intent createIntent(final Context context, final String reloadUrl,
									  final String title, final boolean isBackBtnEnable, final boolean isDarkMode,
									  final boolean passwordFlg) {
		// Links then open inside the WebView, because isLinkOpenedByBrowser defaults to false.
		return createIntent(context, reloadUrl, title, isBackBtnEnable, isDarkMode, passwordFlg, false);
	}

	/**
	 * WebViewBrowserActivityを起動するためのインテントを作成し返す.
	 * @param context コンテキスト
	 * @param reloadUrl WebViewで表示する為のUrl
	 * @param title タイトルバー文字列
	 * @param isBackBtnEnable 戻るボタンを有効にするかどうか
	 * @param isDarkMode Webページを暗く表示するかどうか
	 * @param passwordFlg 追加する機能を示すフラグで、条件判定などのロジックは呼び出し側で行う。<br>
	 *                    ・true : クエリ文字列にuidの情報を追加する。
	 *                    ・false : クエリ文字列にuidの情報を追加しない。
	 * @param isLinkOpenedByBrowser リンクを既定のブラウザで開くかどうか
	 * @return 作成済のインテント
	 */

	public static Intent createIntent(final Context context, final String reloadUrl,
									  final String title, final boolean isBackBtnEnable, final boolean isDarkMode,
									  final boolean passwordFlg, final boolean isLinkOpenedByBrowser) {
		// Defaults are no close confirmation and an empty qaUrl.
		return createIntent(
				context,
				reloadUrl,
				title,
				isBackBtnEnable,
				isDarkMode,
				passwordFlg,
				isLinkOpenedByBrowser,
				false,
				"");
	}

	/**
	 * WebViewBrowserActivityを起動するためのインテントを作成し返す.
	 *
	 * @param context コンテキスト
	 * @param reloadUrl WebViewで表示する為のUrl
	 * @param title タイトルバー文字列
	 * @param isBackBtnEnable 戻るボタンを有効にするかどうか
	 * @param isDarkMode Webページを暗く表示するかどうか
	 * @param passwordFlg 追加する機能を示すフラグで、条件判定などのロジックは呼び出し側で行う。<br>
	 *                    ・true : クエリ文字列にuidの情報を追加する。
	 *                    ・false : クエリ文字列にuidの情報を追加しない。
	 * @param isLinkOpenedByBrowser リンクを既定のブラウザで開くかどうか
	 * @param isFinishConfirm 戻るボタンが押されたときに、確認ダイアログを出すか
	 * @param qaUrl QAのURL
	 * @return 作成済のインテント
	 */

	public static Intent createIntent(final Context context, final String reloadUrl, final String title, final boolean isBackBtnEnable, final boolean isDarkMode,
									  final boolean passwordFlg, final boolean isLinkOpenedByBrowser, final boolean isFinishConfirm, final String qaUrl) {
		// Full screen is never set here, and view history is forced to false, so showContents will
		// add the token and qaUrl.
		final Intent intent = new Intent(context, WebViewBrowserActivity.class);
		intent.setData(Uri.parse(reloadUrl));
		intent.putExtra(INTENT_KEY_TITLE, (title != null) ? title : "");
		intent.putExtra(INTENT_KEY_BACK_BTN, isBackBtnEnable);
		intent.putExtra(INTENT_KEY_DARK_MODE, isDarkMode);
		intent.putExtra(INTENT_KEY_IS_UID, passwordFlg);
		intent.putExtra(INTENT_KEY_IS_LINK_OPEND_BY_BROWSER, isLinkOpenedByBrowser);
		intent.putExtra(INTENT_KEY_IS_FINISH_DIALOG, isFinishConfirm);
		intent.putExtra(INTENT_KEY_QA_URL, qaUrl);
		intent.putExtra(INTENT_KEY_IS_VIEWHISTORY, false);
		return intent;
	}

	// 有料セミナーを閲覧するためのインテントを作成する
	public static Intent createpPaidSeminarIntent(final Context context, final String reloadUrl,
												final boolean isDarkMode, final boolean passwordFlg, final boolean isLinkOpenedByBrowser,
												  final boolean isFinishConfirm, final String qaUrl) {
		// Fixed values: empty title, back enabled, full screen on. initialize therefore takes the
		// close-button path and the paid-seminar WebView setup.
		final Intent intent = new Intent(context, WebViewBrowserActivity.class);
		intent.setData(Uri.parse(reloadUrl));
		intent.putExtra(INTENT_KEY_TITLE, "");
		intent.putExtra(INTENT_KEY_BACK_BTN, true);
		intent.putExtra(INTENT_KEY_DARK_MODE, isDarkMode);
		intent.putExtra(INTENT_KEY_IS_UID, passwordFlg);
		intent.putExtra(INTENT_KEY_IS_LINK_OPEND_BY_BROWSER, isLinkOpenedByBrowser);
		intent.putExtra(INTENT_KEY_IS_FINISH_DIALOG, isFinishConfirm);
		intent.putExtra(INTENT_KEY_QA_URL, qaUrl);
		intent.putExtra(INTENT_KEY_IS_VIEWHISTORY, false);
		intent.putExtra(INTENT_KEY_IS_FULL_SCREEN, true);
		return intent;
	}

	// 履歴から閲覧するためのインテントを作成する
	public static Intent createIntent(final Context context, final String reloadUrl, final String title, final boolean isBackBtnEnable, final boolean isDarkMode,
									  final boolean passwordFlg, final boolean isLinkOpenedByBrowser, final boolean isFinishConfirm, final String qaUrl, final boolean isViewHistory) {
		// The title is stored as given, even null, and initialize turns null into an empty string.
		// isViewHistory true makes showContents load the URL without the token and qaUrl helpers.
		final Intent intent = new Intent(context, WebViewBrowserActivity.class);
		intent.setData(Uri.parse(reloadUrl));
		intent.putExtra(INTENT_KEY_TITLE, title);
		intent.putExtra(INTENT_KEY_BACK_BTN, isBackBtnEnable);
		intent.putExtra(INTENT_KEY_DARK_MODE, isDarkMode);
		intent.putExtra(INTENT_KEY_IS_UID, passwordFlg);
		intent.putExtra(INTENT_KEY_IS_LINK_OPEND_BY_BROWSER, isLinkOpenedByBrowser);
		intent.putExtra(INTENT_KEY_IS_FINISH_DIALOG, isFinishConfirm);
		intent.putExtra(INTENT_KEY_QA_URL, qaUrl);
		intent.putExtra(INTENT_KEY_IS_VIEWHISTORY, isViewHistory);
		return intent;
	}

	/**
	 * フラグが true の場合、uid・device・lang のクエリパラメータを付加したURLを表示対象とする.
	 * @param uri 対象Uri
	 * @param passwordFlg true : クエリ文字列にuidの情報を追加する。
	 *                    false : クエリ文字列にuidの情報を追加しない。
	 */
	private void addQueryToUrlIfNeeded(final Uri uri, final boolean passwordFlg) {

		if (passwordFlg) {
			final String uid = SysLogin.getUserId(this);

			final Builder builder = uri.buildUpon();
			builder
					.appendQueryParameter("uid", (uid != null) ? uid : "")
					.appendQueryParameter("device", "appli")
					.appendQueryParameter("lang", (ResourceConverter.isJa()) ? "ja" : "en");

			// Only ReloadUrl_ changes; the intent data keeps the original URI.
			ReloadUrl_ = builder.build().toString();

		}
	}

	/*-----------------------------------------------------------------------
	 * WebView 関係の処理
	 *-----------------------------------------------------------------------*/

	/**
	 * コンテント表示の入り口. 通信不可時はエラー表示.
	 */
	protected void showBody() {
		// When offline, the error page is shown and nothing is loaded. The progress bar appears
		// only for a non-empty URL.
		if (Common.isConnected(this)) {
			if (ReloadUrl_ != null && ReloadUrl_.length() != 0) {
				findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			}
			showContents(ReloadUrl_);
		} else {
			showNoConnection();
		}
	}

	protected void showContents(String url) {
		// The WebView is set up once, on first use, and mIsFullScreen chooses which setup runs.
		if (WebView_ == null) {
			if (mIsFullScreen) {
				setInitialPaidSeminarWebView();
			} else {
				setInitialWebView();
			}
		}

		// This undoes the state set by showError: scrolling and touch moves are allowed again, and
		// in full-screen mode the tap that restores full screen is set again.
		WebView_.setVerticalScrollBarEnabled(true);
		WebView_.setOnTouchListener(mFullScreenTouchListener);

		// Pages opened from history load exactly as stored. All others pass through the token
		// helper and then the qaUrl helper.
		if (!mIsViewHistory) {
			// 必要に応じてトークンとqaUrlパラメータを付加
			final String tokenUrl = Common.addTokenWhenMicevirtual(url);
			url = Common.addQaUrlWhenMicevirtual(tokenUrl, mQaUrl);
		}

		WebView_.loadUrl(url);
	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	private void setInitialWebView() {
		// The WebView stored here is the one reused by every later load.
		WebView_ = findViewById(R.id.webview);
		final WebSettings settings = WebView_.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setAllowFileAccess(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setGeolocationEnabled(true);
		settings.setDomStorageEnabled(true);
		MyCompatUtils.setWebViewVerticalScrollbarOverlay(WebView_);
		if (mIsDarkMode) {
			MyCompatUtils.setWebviewForceDark(WebView_, this);
		}

		// Clears the cache, disk files included, each time the WebView is set up.
		WebView_.clearCache(true);
		// The same client serves both setups, so link routing and error handling are identical in
		// both.
		WebView_.setWebViewClient(mWebViewClient);
		final ViewGroup videoLayout = findViewById(R.id.videoLayout);
		// Video full screen also toggles the header. JavaScript confirm and alert become Material
		// dialogs kept in mAlertDialog, so onDestroy can dismiss them.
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
			public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
				// Each way of closing the dialog settles the JsResult exactly once: OK confirms,
				// while Cancel or a back/outside cancel cancels. Returning true tells the WebView
				// that the app shows the dialog.
				mAlertDialog = new MaterialAlertDialogBuilder(view.getContext())
						.setTitle(ResourceConverter.convertId(R.string.ja_confirmation))
						.setMessage(message)
						.setPositiveButton(ResourceConverter.convertId(R.string.ja_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								result.confirm();
							}
						})
						.setNegativeButton(ResourceConverter.convertId(R.string.ja_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								result.cancel();
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                result.cancel();
                            }
                        })
						.create();
				mAlertDialog.show();
				return true;
			}

			@Override
			public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
				// The OK button does nothing itself. The page's alert is released in onDismiss, so
				// OK and back both confirm it.
				mAlertDialog = new MaterialAlertDialogBuilder(view.getContext())
						.setTitle(ResourceConverter.convertId(R.string.ja_errorTitle))
						.setMessage(message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialogInterface, final int i) {
								// Do nothing
							}
						})
						.create();

				mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(final DialogInterface d) {
						result.confirm();
					}
				});

				mAlertDialog.show();
				return true;
			}
		};

		WebView_.setWebChromeClient(mFSWebChromeClient);

		final CookieManager cookieManager = CookieManager.getInstance();
		// Third-party cookies are allowed for this WebView only.
		cookieManager.setAcceptThirdPartyCookies(WebView_, true);
	}

	/**
	 * 有料セミナー用WebView.
	 */
	private void setInitialPaidSeminarWebView() {
		// Compared with setInitialWebView, this setup leaves out file access, geolocation, dark
		// mode and the JavaScript dialog handling, and it uses FullScreenWebChromeClient as it is.
		WebView_ = findViewById(R.id.webview);
		final WebSettings settings = WebView_.getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setDomStorageEnabled(true);

		WebView_.clearCache(true);
		WebView_.setWebViewClient(mWebViewClient);
		final ViewGroup videoLayout = findViewById(R.id.videoLayout);
		mFSWebChromeClient = new FullScreenWebChromeClient(WebView_, videoLayout);
		WebView_.setWebChromeClient(mFSWebChromeClient);

		final CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(WebView_, true);

		// タップ時にフルスクリーンが解除されていたら再設定する
		WebView_.setOnTouchListener(mFullScreenTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(final View view, final MotionEvent motionEvent) {
				// Below API 30, when a finger lifts and the decor view has lost
				// SYSTEM_UI_FLAG_FULLSCREEN, full screen is applied again and the tap is consumed.
				// Otherwise it returns false, so the WebView handles the touch; on API 30 and
				// later it never consumes a touch.
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
						if ((getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
							setFullScreen();
							return true;
						}
					}
				}
				return false;
			}
		});
	}

	private void setFullScreen() {
		// 分割画面の場合はFullScreenにしない
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || isInMultiWindowMode() == false) {
			MyCompatUtils.setFullScreenForPoster(this);
		}
	}

	/**
	 * フルスクリーン表示を切り替える. ヘッダーとステータスバーの表示を切り替える.
	 */
	protected void toggleFullScreen(final boolean isFullScreen) {
		// If the layout has no header, neither the header nor the status bar changes.
		final View headerLayout = findViewById(R.id.headerLayout);
		if (headerLayout == null) {
			return;
		}
		headerLayout.setVisibility((isFullScreen) ? View.GONE : View.VISIBLE);
		MyCompatUtils.toggleStatusBarVisibility(this, isFullScreen);
	}

	private void setCloseBtn() {
		// The close button asks for confirmation when configured. Otherwise it hides any custom
		// view and finishes.
		final ImageView closeBtn = findViewById(R.id.close);
		if (closeBtn != null) {
			closeBtn.setVisibility(View.VISIBLE);
			closeBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (mIsFinishConfirm) {
						showFinishConfirmDialog();
					} else {
						if (mFSWebChromeClient != null) {
							mFSWebChromeClient.onHideCustomView();
						}
						finish();
					}
				}
			});
		}
	}

	/**
	 * WebViewのイベントを扱うクラス.
	 */
	private WebViewClient mWebViewClient = new WebViewClient() {

		/**
		 * コンテントの読み込み開始時.
		 */
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			// The progress bar appears on every page start and is hidden in onPageFinished.
			findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			// Both overloads route to urlLoading; returning true stops the WebView from
			// navigating.
			return urlLoading(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
			return urlLoading(request.getUrl().toString());
		}

		/**
		 * エラー受信時.
		 */
		@SuppressWarnings({"deprecation"})
		@Override
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			// This legacy callback passes every error it reports to receiveError, without the
			// main-frame filter used by the newer overload.
			receiveError(description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
			// Subresource errors are ignored, so a single failed image or script does not replace
			// the page with the error screen.
			if (request != null && request.isForMainFrame()) { // メインフレームでのエラーのみを処理
				if (error != null && error.getDescription() != null) {
					receiveError(error.getDescription().toString());
				} else {
					receiveError("");
				}
			}
		}

		private void receiveError(final String description) {
			// 後続の処理にてエラーメッセージを使用します
			ReceivedErrorMessage_ = description;
			// When the device is offline, the WebView's description is replaced by the localized
			// no-network message.
			if (!Common.isConnected(getApplicationContext())) {
				// エラーメッセージを上書きします
				final int msgId = ResourceConverter.convertId(R.string.ja_noConnectNetwork);
				ReceivedErrorMessage_ = getString(msgId);
			}
		}

		/**
		 * コンテントが読み込み完了になった時.
		 */
		@Override
		public void onPageFinished(final WebView view, final String url) {
			// 読み込み完了したため、プログレスを非表示にする
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			// エラーメッセージが保持されていたらエラー画面を表示します
			if (ReceivedErrorMessage_ != null) {
				// Clearing the message right after this call matters. The error HTML loads
				// asynchronously, so its own onPageFinished sees null and does not show the error
				// again.
				showError(ReceivedErrorMessage_);
				ReceivedErrorMessage_ = null; // 表示済みのためリセット
			}

			super.onPageFinished(view, url);
		}
	};

	protected boolean urlLoading(final String url) {
		final Uri uri = Uri.parse(url);
		final String scheme = uri.getScheme();
		if (scheme == null) {
			return true;
		}
		if (hasBaseScheme(url)) {
			return true;
		}
		if (scheme.equals("app-session")) {
			showSessionInfo(uri.getHost());
			return true;
		}
		ReloadUrl_ = url;
		return false;
	}

	/**
	 * アプリ共通のシステムのスキーマ処理.
	 */
	protected boolean hasBaseScheme (final String url) {
		final Uri uri = Uri.parse(url);
		final String scheme = uri.getScheme();
		try {
			// 外部ブラウザーで開くことで対処
			if ("yes".equals(uri.getQueryParameter("micenavi-external"))) {
				final Intent intent = UiUtils.createIntentBrowser(url);
				if (intent != null) {
					startActivity(intent);
				}
				return true;
			}
		} catch (Exception e) {
			// クエリを取得できないURIの場合は以降の判定を続ける
		}
		// For http/https: browser mode sends every link out. A PDF goes to an external viewer over
		// http and is downloaded in the app over https. Any other http link goes out, while a
		// non-PDF https link returns false and loads in the WebView.
		if ("http".equals(scheme) || "https".equals(scheme)) {
			// リンク先を外部ブラウザで開く設定の場合
			if (mIsLinkOpenedByBrowser) {
				// Intentで遷移先へアクセス
				final Intent intent = UiUtils.createIntentBrowser(url);
				if (intent != null) {
					startActivity(intent);
				}
				return true;
			}

			// PDFファイルの場合
			if (FileUtils.isPdf(uri.getLastPathSegment())) {
				if ("http".equals(scheme)) {
					// SCHEME_HTTPのPDFの場合
					// ブラウザで閲覧させる
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					// The original uri goes into a plain ACTION_VIEW intent, with no chooser and
					// no check for a handling app.
					startActivity(intent);
				} else {
					showPdf(url);
				}
				return true;
			}
			// "http"のリンクをクリックした場合には、外部で開く
			if ("http".equals(scheme)) {
				final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}
			// "https"の場合には処理を続行
		}
		// リンクがmailToのスキーマだったらメールアプリを起動する
		if ("mailto".equals(scheme)) {
			startMailApp(uri);
			return true;
		}
		// 電話番号のリンクだったら電話アプリを起動する.
		if ("tel".equals(scheme)) {
			// The tel URI goes to ACTION_VIEW, so a dialer shows the number rather than placing
			// the call.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			return true;
		}
		return false;
	}

	/**
	 * app-session スキームのリンクからセッション情報画面を表示する.
	 * @param sessionId セッションを示す文字列
	 */
	protected void showSessionInfo(final String sessionId) {
		// A null or empty host opens nothing.
		if (!StringUtils.isEmpty(sessionId)) {
			final Intent intent = SessionInfoActivity.createIntent(this, sessionId);
			if (intent != null) {
				startActivity(intent);
			}
		}
	}

	/**
	 * WebViewの履歴を遡る. 戻れた場合は true を返す.
	 */
	protected boolean goBackWebView() {
		// Walks back from one step while the WebView can still move, skipping about:blank entries
		// and entries equal to the current URL. Example: history [A, B, B] at index 2 checks -1
		// (B, skipped), then -2 (A), and calls goBackOrForward(-2). Returns false when no entry
		// qualifies, so onKeyDown moves on.
		final WebBackForwardList webBackForwardList = WebView_.copyBackForwardList();
		int startIdx = -1;
		final int currentIdx = webBackForwardList.getCurrentIndex();
		if (currentIdx < 0) {
			return false;
		}

		// 現在表示されているWebView履歴内の今見ているURLを記憶
		final String currentBackUrl = webBackForwardList.getItemAtIndex(currentIdx).getUrl();
		for (int i = startIdx; WebView_.canGoBackOrForward(i); i--) {
			// 戻るWebView履歴に今見てるURLと同じURLや about:blank は無視
			int currentIndex = webBackForwardList.getCurrentIndex();
			final String backUrl = webBackForwardList.getItemAtIndex(currentIndex + i).getUrl();
			if (backUrl.equals("about:blank") || backUrl.equals(currentBackUrl)) {
				continue;
			}

			// The page being left may be the error page, so scrolling and the full-screen tap
			// listener are restored before navigating.
			WebView_.setVerticalScrollBarEnabled(true);
			WebView_.setOnTouchListener(mFullScreenTouchListener);
			WebView_.goBackOrForward(i);
			return true;
		}
		return false;
	}

	/**
	 * エラー時の表示.
	 * @param msg エラー表示文字列
	 */
	protected void showError(final String msg) {
		// showNoConnection can run before any page has loaded, so the WebView may still need
		// setting up here.
		if (WebView_ == null) {
			if (mIsFullScreen) {
				setInitialPaidSeminarWebView();
			} else {
				setInitialWebView();
			}
		}

		// A disabled scrollbar marks the error state for clickReloadButton. Moves are consumed so
		// the error page cannot scroll, and this replaces the full-screen tap listener.
		WebView_.setVerticalScrollBarEnabled(false);
		WebView_.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(final View v, final MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		});

		// The {MESSAGE} placeholder in the bundled template is replaced by msg. Relative
		// references in the template resolve against the base URL from FileUtils.
		final String data = FileUtils.readFromHtmlDir(this, "webview_text.html");
		final String html = data.replace("{MESSAGE}", msg);
		final String baseUrl = FileUtils.getBaseUrlImg(this);
		WebView_.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
	}

	/**
	 * 通信不可時のエラー表示.
	 */
	protected void showNoConnection() {
		final int errResId = ResourceConverter.convertId(R.string.ja_noConnectNetwork);
		showError(getString(errResId));
	}

	/**
	 * WebViewの消去.
	 */
	protected void clearWebView() {
		// This leaves an about:blank entry in history, which goBackWebView skips.
		if (WebView_ != null) {
			WebView_.loadUrl("about:blank");
		}
	}

	protected void setHeader(String title) {
		// The home icon asks for confirmation when configured and otherwise returns to
		// MainActivity. The right icon reloads the page.
		ResourceUtils.setTitleBarColor(this, findViewById(R.id.header));

		MyResources.setHomeIcon(findViewById(R.id.headerlefticon), new OnClickListener() {
			@Override
			public void onClick(final View v) {
				if (mIsFinishConfirm) {
					mIsFromHomeBtnTap = true;
					showFinishConfirmDialog();
				} else {
					goBackToMainActivity();
				}
			}
		});
		final TextView titleText = findViewById(R.id.headertitle);
		titleText.setText(title);
		setHeaderRightIcon();
	}

	// MainActivityへ戻る
	protected void goBackToMainActivity() {
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity to the front and closes the
		// activities above it, this one included.
		final Intent intent = MainActivity.createNoUpdateIntent(WebViewBrowserActivity.this);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	protected void setHeaderRightIcon() {
		final ImageView reloadBtn = findViewById(R.id.headerrighticon);
		reloadBtn.setImageResource(R.drawable.btn_reload_selector);
		reloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				clickReloadButton();
			}
		});
	}

	protected void clickReloadButton() {
		if (WebView_ != null) {
			// In the normal state the current page reloads. In the error state, reload() would
			// only show the error HTML again, so ReloadUrl_ is loaded afresh through showContents,
			// which also applies the token and qaUrl again.
			if (WebView_.isVerticalScrollBarEnabled()) {
				WebView_.reload();
			} else {
				showContents(ReloadUrl_);
			}
		}
	}

	/**
	 * PDFを開く専用.
	 * @param url pdfのUrl
	 */
	protected void showPdf(final String url) {
		
		// When offline, a dialog is shown and no download starts.
		if (!Common.isConnected(this)) { 
			Common.showDialog(this, getString(ResourceConverter.convertId(R.string.ja_errorTitle))
				, getString(ResourceConverter.convertId(R.string.ja_noConnectNetwork)));
			return;
		}

		// アプリ内にダウンロードして開く
		startPdfDownload(url);
	}

	/**
	 * メーラー起動.
	 * @param uri mailto の Uri
	 */
	private void startMailApp(final Uri uri) {
		UiUtils.startMailApp(WebViewBrowserActivity.this, uri);
	}

	protected void showFinishConfirmDialog() {
		// The message comes from stored settings. A positive answer returns to MainActivity after
		// a home tap and otherwise finishes; cancel only closes the dialog.
		final String message = SysGakkaiSettei.getString(this, SysGakkaiSettei.COL_CLOSE_DIALOG_MESSAGE_S);
		final DialogInterface.OnClickListener onClickContinueBtn = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				AlertDialogUtils.dismissAlertDialog(mConfirmDialog);
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (mIsFromHomeBtnTap) {
						goBackToMainActivity();
					} else {
					    finish();
					}
				}
			}
		};
		mConfirmDialog = AlertDialogUtils.showConfirmDialog(WebViewBrowserActivity.this,
				mConfirmDialog,
				"",
				message,
				getText(ResourceConverter.convertId(R.string.ja_ok)),
				getText(ResourceConverter.convertId(R.string.ja_cancel)),
				onClickContinueBtn);
		if (mConfirmDialog != null) {
			// Every dismissal resets the home-tap flag and calls setFullScreen, whatever the
			// screen mode.
			mConfirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(final DialogInterface dialog) {
					mIsFromHomeBtnTap = false;
					setFullScreen();
				}
			});
		}
	}

	//pdfファイルをアプリ内にダウンロードし表示.
	private void startPdfDownload(final String url) {

		// Only one download runs at a time; starting another cancels the earlier one.
		if (mTask != null) {
			mTask.cancel();
		}
		mTask = new HttpFileDownloadAsync(new HttpAsyncCallback<File>() {
			@Override
			public void onCancelled(final HttpResult<File> result, final int method) {
					MyScheProgressDialog.dismiss(mProgressDialog);

			}

			@Override
			public void onComplete(final HttpResult<File> result, final int method) {
				MyScheProgressDialog.dismiss(mProgressDialog);

				// A task cancelled after it finished downloading still reaches onComplete, and
				// this check drops its result.
				if (mTask != null && mTask.isCancel()) {
					return;
				}
				postDownPdf(result);
			}
		});
		
		final MyScheduleApplication app = ((MyScheduleApplication) getApplication());
		// Per the note below, a non-zero return means the download did not start, so no progress
		// dialog appears. Cancelling the dialog cancels the task, and onCancelled then dismisses
		// the dialog.
		final int ret = mTask.downloadToExternalWorkDir(this, url, app.executor, app.mainHandler);

		// エラーが発生した場合はプログレスダイアログを表示しない
		if (ret == 0) {
			final String titleStr = MyScheProgressDialog.DIALOG_MESSAGE_COMMUNICATING;
			mProgressDialog = MyScheProgressDialog.show(this, titleStr, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (mTask != null) {
						mTask.cancel();
					}
				}
			});
		}
	}

	private void postDownPdf(final HttpResult<File> result) {
		// 通信後の処理
		
		if (result != null) {
			// An exception takes precedence over data, and a null result counts as an error. A
			// result with neither an exception nor data shows nothing.
			if (result.mException != null){              // エラー			
				  UiUtils.showPdfDownErrEvent(WebViewBrowserActivity.this);
				  
			} else if (result.mData != null) {     // ダウンロードしたPDFファイル
				
				UiUtils.showPdfFromEvent(WebViewBrowserActivity.this, result.mData);
				  
			}
		} else {
			UiUtils.showPdfDownErrEvent(WebViewBrowserActivity.this);
					
		}
	}

	
}
