/*
 * Hosts a single WebView screen opened by an Intent whose data URI is the page to load, with a
 * header title, a back-button label and a link-browser flag read from extras. onCreate builds the
 * header and then either loads the URL or, when offline, renders an asset HTML error page. The
 * WebViewClient intercepts each navigation and sends custom-scheme, mailto, tel, http and PDF
 * links to other activities, apps or a download task instead of the WebView. Load errors are
 * stored in a field during the load and shown by onPageFinished, which otherwise arms the
 * external-link flag. The reload icon, the back key and the lifecycle callbacks all work on the
 * same lazily created WebView field.
 */
package jp.co.prineza.myschedule.onepas;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.IOException;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.common.FullScreenWebChromeClient;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.ContainerBaseActivity;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
import jp.co.prineza.myschedule.model.util.AlertDialogUtils;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.model.util.MyCompatUtils;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.network.HttpAsyncCallback;
import jp.co.prineza.myschedule.network.HttpFileDownloadAsync;
import jp.co.prineza.myschedule.network.HttpResult;

public class OnePasWebViewBrowserActivity extends ContainerBaseActivity {
	/**
	 * Set from the launch flag only after a page finishes without an error, so the first page
	 * always loads in the WebView; while true, https links that are not PDFs open in an external
	 * browser.
	 */
	private boolean mIsLinkBrowser = false;
	/**
	 * Copy of the launch extra, false when the extra is absent.
	 */
	private boolean mIsLinkBrowserFlag = false;
	/**
	 * Current PDF download task; a new download cancels the previous one first, and onDestroy
	 * cancels and finishes it.
	 */
	private HttpFileDownloadAsync mTask = null;
	/**
	 * Written by the error callbacks during a load and consumed by onPageFinished, which shows it
	 * and then clears it; null means the current load has no main-frame error.
	 */
	private String ReceivedErrorMessage_ = null;
	private FullScreenWebChromeClient mFSWebChromeClient = null;
	/**
	 * Holds the latest JavaScript alert or confirm dialog so onDestroy can dismiss it; a newer
	 * dialog overwrites the reference.
	 */
	private AlertDialog mAlertDialog = null;
	private AlertDialog mConfirmDialog = null;

	private static final String INTENT_KEY_TITLE = "title";
	private static final String INTENT_KEY_LINK_BROWSER_FLAG = "linkBrowserFlag";
	private static final String INTENT_KEY_BTN_TEXT = "btnText";

	// --- static public methods ---
	public static Intent createIntent( //
			Context context //
			, String url //
			, String title //
	) {

		// Without the button or flag extras, onCreate falls back to the close label and a false
		// link-browser flag.
		Intent intent = new Intent( //
				context //
				, OnePasWebViewBrowserActivity.class //
		);
		intent.setData(Uri.parse(url));
		intent.putExtra( //
				INTENT_KEY_TITLE //
				, title //
		);

		return intent;
	}

	public static Intent createIntent( //
			Context context //
			, String url //
			, String title //
			, Boolean linkBrowserFlag //
	) {

		// An empty label makes setHeader fall back to the close string, the same as leaving the
		// extra out.
		String button = "";

		return createIntent( //
				context //
				, url //
				, title //
				, button //
				, linkBrowserFlag //
		);
	}

	/**
	 * Same as the title-only overload plus the back-button label; the link-browser flag is not
	 * set, so onCreate reads it as false.
	 */
	public static Intent createIntent( //
			Context context //
			, String url //
			, String title //
			, String button //
	) {

		Intent intent = new Intent( //
				context //
				, OnePasWebViewBrowserActivity.class //
		);
		intent.setData(Uri.parse(url));
		intent.putExtra( //
				INTENT_KEY_TITLE //
				, title //
		);
		intent.putExtra( //
				INTENT_KEY_BTN_TEXT //
				, button //
		);

		return intent;
	}

	/**
	 * Stores all three extras; onCreate reads the flag back with getBooleanExtra and a default of
	 * false.
	 */
	public static Intent createIntent( //
			Context context //
			, String url //
			, String title //
			, String button //
			, Boolean linkBrowserFlag //
	) {

		Intent intent = new Intent( //
				context //
				, OnePasWebViewBrowserActivity.class //
		);
		intent.setData(Uri.parse(url));
		intent.putExtra( //
				INTENT_KEY_TITLE //
				, title //
		);
		intent.putExtra( //
				INTENT_KEY_BTN_TEXT //
				, button //
		);
		intent.putExtra( //
				INTENT_KEY_LINK_BROWSER_FLAG //
				, linkBrowserFlag //
		);
		return intent;
	}

	/**
	 * Extra key under which the authority of an app-setting-completed link is returned to the
	 * caller through setResult.
	 */
	public static final String INTENT_KEY_MICENAVI_ID = "micenaviId";

	// --- ContainerBaseActivity ---
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onepas_web_view_browser_view);

		Intent startIntent = getIntent();
		Uri data = startIntent.getData();
		// A missing data URI becomes an empty string, so showBody skips the spinner but still
		// calls loadUrl with it.
		ReloadUrl_ = (data != null) ? data.toString() : "";
		String title = startIntent.getStringExtra(INTENT_KEY_TITLE);
		mIsLinkBrowserFlag = startIntent.getBooleanExtra(INTENT_KEY_LINK_BROWSER_FLAG, false);
		String button = startIntent.getStringExtra(INTENT_KEY_BTN_TEXT);

		// The header is set up regardless of connectivity, so the close and reload buttons are
		// available on the offline error page too.
		this.setHeader(title, button);

		this.showBody();

	}

	@Override
	protected void onResume() {
		if (WebView_ != null) {
			WebView_.onResume();
		}
		super.onResume();
	}

	protected void onPause() {
		// Leaves any fullscreen video view before the WebView is paused.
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
		super.onDestroy();

		if (mFSWebChromeClient != null) {
			mFSWebChromeClient.onDestroy();
			mFSWebChromeClient = null;
		}
		// Replaces the current page with about:blank before the reference is dropped.
		clearWebView();
		WebView_ = null;

		if (mTask != null) {
			mTask.cancel();
			mTask.finish();
			mTask = null;
		}

		AlertDialogUtils.dismissAlertDialog(mAlertDialog);
		mAlertDialog = null;
		AlertDialogUtils.dismissAlertDialog(mConfirmDialog);
		mConfirmDialog = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the WebView history; only when goBackWebView finds no usable entry does
		// the default handling close the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && WebView_ != null) {
			if (goBackWebView()) {
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	// --- private methods ---
	private void showBody() {
		// Offline at start shows the asset error page instead of trying the load.
		if (Common.isConnected(this)) {
			// The spinner appears only for a non-empty URL; onPageFinished hides it again.
			if (ReloadUrl_ != null && ReloadUrl_.length() != 0) {
				View progressbar = findViewById(R.id.progressBar);
				progressbar.setVisibility(View.VISIBLE);
			}
			showContents(ReloadUrl_);
		} else {
			showNoConnection();
		}
	}

	private void showContents(String reloadUrl) {
		if (WebView_ == null) {
			setInitialWebView();
		}

		// Undoes the scroll lock that showError installs, so a page loaded after an error scrolls
		// normally.
		WebView_.setVerticalScrollBarEnabled(true);
		WebView_.setOnTouchListener(null);
		WebView_.loadUrl(reloadUrl);
	}

	/**
	 * Binds the layout's WebView and configures it; showContents and showError call this only
	 * while the field is null.
	 */
	private void setInitialWebView() {
		WebView_ = findViewById(R.id.webview);
		WebSettings webSetting = WebView_.getSettings();
		webSetting.setBuiltInZoomControls(true);
		webSetting.setDisplayZoomControls(false);
		webSetting.setJavaScriptEnabled(true);

		webSetting.setAllowFileAccess(true);

		webSetting.setLoadWithOverviewMode(true);
		webSetting.setUseWideViewPort(true);

		webSetting.setGeolocationEnabled(true);

		// localstorage enabled
		webSetting.setDomStorageEnabled(true);

		MyCompatUtils.setWebViewVerticalScrollbarOverlay(WebView_);
		MyCompatUtils.setContainerWebviewForceDark(WebView_, this);

		// add cache clear
		WebView_.clearCache(true);

		WebView_.setWebViewClient(WebViewClient_);

		// FullScreen Video Player support
		ViewGroup videoLayout = findViewById(R.id.videoLayout);
		// The anonymous subclass hides the header and status bar for fullscreen video and replaces
		// JavaScript alert and confirm with Material dialogs.
		mFSWebChromeClient = new FullScreenWebChromeClient(WebView_, videoLayout) {
			@Override
			protected void onShowFullScreen() {
				toggleFullScreen(true);
			}

			@Override
			protected void onHideFullScreen() {
				toggleFullScreen(false);
			}

			@Override
			public boolean onJsConfirm(
					WebView view,
					String url,
					String message,
					final JsResult result
			) {
				// OK makes the page's confirm() return true; Cancel, or cancelling the dialog by
				// back or an outside touch, makes it return false.
				mAlertDialog = new MaterialAlertDialogBuilder(view.getContext())
						.setMessage(message)
						.setPositiveButton(R.string.op_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						})
						.setNegativeButton(R.string.op_cancel, new DialogInterface.OnClickListener() {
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
						}).create();
				mAlertDialog.show();
				// Returning true tells the WebView the dialog is handled here, so it waits for the
				// JsResult instead of showing its own.
				return true;
			}

			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// The OK button does nothing itself; result.confirm runs in the dismiss listener,
				// so alert() also returns when the dialog closes any other way, including the
				// dismissal in onDestroy.
				mAlertDialog = new MaterialAlertDialogBuilder(view.getContext())
						.setMessage(message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								result.confirm();
							}
						}).create();
				mAlertDialog.show();
				return true;
			}
		};
		WebView_.setWebChromeClient(mFSWebChromeClient);
		//Cookie third-party setting
		CookieManager cookieManager = CookieManager.getInstance();
		// Third-party cookies are enabled for this WebView only.
		cookieManager.setAcceptThirdPartyCookies(WebView_, true);
	}

	private void toggleFullScreen(boolean fullscreen) {
		View headerLayout = findViewById(R.id.headerLayout);
		if (headerLayout == null) {
			return;
		}
		headerLayout.setVisibility(fullscreen ? View.GONE : View.VISIBLE);
		MyCompatUtils.toggleStatusBarVisibility(this, fullscreen); // full screen
	}

	/**
	 * Steps back past entries that are about:blank or match the current URL; false lets the back
	 * key fall through. Example: history [B, about:blank, A] at index 2 skips offset -1 and goes
	 * back by -2 to B; history [A, A] finds nothing and returns false.
	 */
	private boolean goBackWebView() {
		/* for about:blank */
		WebBackForwardList list = WebView_.copyBackForwardList();
		int curIdx = list.getCurrentIndex();
		// An empty history reports index -1.
		if (curIdx < 0) {
			return false;
		}
		String curUrl = list.getItemAtIndex(curIdx).getUrl();
		int i = -1;
		while (WebView_.canGoBackOrForward(i)) {
			String url = list.getItemAtIndex(list.getCurrentIndex() + i).getUrl();
			if (!url.equals("about:blank") && !url.equals(curUrl)) {
				// Restores scrolling in case the page being left is the locked error view.
				WebView_.setVerticalScrollBarEnabled(true);
				WebView_.setOnTouchListener(null);
				WebView_.goBackOrForward(i);
				return true;
			}
			i--;
		}
		return false;
	}

	/**
	 * Null until setInitialWebView runs, and null again after onDestroy.
	 */
	private WebView WebView_ = null;
	/**
	 * Last URL accepted for loading in the WebView; the reload icon loads it when the error page
	 * is showing.
	 */
	private String ReloadUrl_ = null;

	private WebViewClient WebViewClient_ = new WebViewClient() {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The spinner is shown for each page start and hidden in onPageFinished.
			View progressbar = findViewById(R.id.progressBar);
			progressbar.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		// Both overloads go through urlLoading, so older and newer WebView versions route links
		// the same way.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return urlLoading(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return urlLoading(request.getUrl().toString());
		}

		private boolean urlLoading(String url) {
			Uri loadUrl = Uri.parse(url);
			String scheme = loadUrl.getScheme(); // Get a communication method

			if (scheme == null) {
				// Block loading when the scheme is null
				return true;
			}

			// Returning true keeps the link out of the WebView; falling out of the switch (a
			// non-PDF https link while the flag is off, or any scheme not listed) records the URL
			// and lets the WebView load it.
			switch (scheme) {
				case "app-setting-completed":
					String myResearchId = loadUrl.getAuthority();
					Intent resultIntent = new Intent();
					resultIntent.putExtra(INTENT_KEY_MICENAVI_ID, myResearchId);
					setResult(RESULT_OK, resultIntent);
					finish();

					return true;
				case "mailto":
					startMailApp(loadUrl);
					return true;
				case "app-detail":
					String detailUrl = url.replaceFirst("app-detail", "https");
					Intent intent = OnePasWhatsNewDetailActivity.createWhatsNewDetailIntent(getApplicationContext(), detailUrl);
					startActivity(intent);
					finish();
					return true;
				case "tel":
					Intent telIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// When no app handles the tel: URI, the tap has no effect.
					try {
						startActivity(telIntent);
					} catch (ActivityNotFoundException aex) {
					}
					return true;
				// Plain http links never load in the WebView; they go to an external browser.
				case "http":
					externalBrowser(url);
					return true;
				case "app-browser":
					// The offline check comes first, so nothing else in this branch runs without a
					// connection.
					if (!Common.isConnected(getApplicationContext())) {
						showAlertDialog(14);
						return true;
					}

					String href = loadUrl.getQueryParameter("url");
					String title = loadUrl.getQueryParameter("title");
					if (!StringUtils.isEmpty(href)) {
						if (hasQueryParameterName(loadUrl, "title")) {
							Intent browserintent = OnePasWhatsNewDetailActivity.createWhatsNewDetailTitleIntent(
									getApplicationContext()
									, href
									, title
							);
							startActivity(browserintent);
							finish();
							return true;
						}
					}
					String urlStr = url.replaceFirst("app-browser", "https");
					// PDF targets are downloaded and opened in the app; passing false keeps this
					// screen open afterwards.
					if (FileUtils.isPdf(urlStr)) {
						startPdfDownload(urlStr, false);
						return true;
					}
					externalBrowser(urlStr);
					return true;
				case "https":
					// Only the last path segment goes to isPdf, so the query string is not part of
					// the check.
					if (FileUtils.isPdf(loadUrl.getLastPathSegment())) {
						startPdfDownload(url, false);
						return true;
					} else if (mIsLinkBrowser) {
						externalBrowser(url);
						return true;
					}
			}

			ReloadUrl_ = url;
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			receiveError(description);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Errors from subresources such as images or scripts are ignored; only main-frame
			// failures replace the page.
			if (request == null || !request.isForMainFrame()) {
				return;
			}
			if (error == null || error.getDescription() == null) {
				receiveError("");
				return;
			}
			receiveError(error.getDescription().toString()); // e.g. ERR_INTERNET_DISCONNECTED
		}

		// When offline, the app's own no-connection text overrides the WebView's description.
		private void receiveError(String description) {
			ReceivedErrorMessage_ = description;
			if (!Common.isConnected(getApplicationContext())) {
				ReceivedErrorMessage_ = getString(R.string.op_noConnectNetwork);
			}
		}

		public void onPageFinished(WebView view, String url) {
			View progressbar = findViewById(R.id.progressBar);
			progressbar.setVisibility(View.GONE);

			// An error recorded during this load replaces the page with the error HTML; when that
			// page finishes, the field is already cleared, so the message is shown only once.
			if (ReceivedErrorMessage_ != null) {
				showError(ReceivedErrorMessage_);
				ReceivedErrorMessage_ = null;
			} else {
				// External-browser handling is armed only after an error-free load.
				mIsLinkBrowser = mIsLinkBrowserFlag;
			}
			super.onPageFinished(view, url);
		}

	};

	/**
	 * Renders the asset template with {MESSAGE} replaced and locks vertical dragging; the reload
	 * icon detects this state through the disabled scrollbar.
	 */
	private void showError(String message) {
		String html = "";
		if (WebView_ == null) {
			setInitialWebView();
		}

		// Block scrolling on the error page
		WebView_.setVerticalScrollBarEnabled(false);
		WebView_.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming only ACTION_MOVE blocks drag scrolling while taps still reach the
				// page.
				return event.getAction() == MotionEvent.ACTION_MOVE;
			}
		});

		// If the asset cannot be read, html stays empty and the page loads with no message.
		try {
			StringBuffer sb = FileUtils.readFromAssetSBuf(this, FileUtils.getAssetsFilePath("webview_text.html"));
			if (sb != null) {
				html = sb.toString();
			}
		} catch (IOException e) {
		}
		String data = html.replace("{MESSAGE}", message);
		String baseUrl = FileUtils.getBaseUrlImg(this);
		WebView_.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", null);
	}

	private void showNoConnection() {
		showError(getString(R.string.op_noConnectNetwork));
	}

	private void setHeader(String title, String button) {
		Button backBtn = findViewById(R.id.headerLeftButton);
		if (backBtn != null) {
			// Without label text the button shows the close string; either way it only finishes
			// the activity.
			if(StringUtils.isEmpty(button)) {
				backBtn.setText(R.string.op_close);
			} else {
				backBtn.setText(button);
			}
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}

			});
		}

		if (findViewById(R.id.header) != null) {
            TextView headerTitle = findViewById(R.id.headertitle);
			headerTitle.setText(title);
		}

		setHeaderRightIcon();

	}

	private void setHeaderRightIcon() {
		ImageView rightIcon = findViewById(R.id.headerrighticon);
		rightIcon.setImageResource(R.drawable.btn_reload_selector);
		rightIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (WebView_ != null) {
					// A disabled scrollbar marks the error page, so instead of reloading the
					// template the last accepted URL is loaded again.
					if (WebView_.isVerticalScrollBarEnabled()) {
						WebView_.reload();
					} else {
						showContents(ReloadUrl_);
					}
				}
			}
		});
	}

	private void clearWebView() {
		if (WebView_ != null) {
			WebView_.loadUrl("about:blank");
		}
	}

	// StartPdfDownload
	private void startPdfDownload(String url, final boolean finishAfterDownLoad) {
		// Only one download runs at a time; starting another cancels the previous task first.
		if (mTask != null) {
			mTask.cancel();
		}
		mTask = new HttpFileDownloadAsync(new HttpAsyncCallback<File>() {
			@Override
			public void onComplete(HttpResult<File> httpResult, int reqCode) {
				dismissProgressDialog();
				// The progress dialog is closed first, then a result from a cancelled task is
				// dropped.
				if (mTask != null && mTask.isCancel()) {
					return;
				}
				postDownPdf(httpResult, finishAfterDownLoad);
			}

			@Override
			public void onCancelled(HttpResult<File> httpResult, int reqCode) {

			}
		});

		MyScheduleApplication application = (MyScheduleApplication) getApplication();
		int ret = mTask.downloadToExternalWorkDir(
				this,
				url,
				application.executor,
				application.mainHandler
		);
		// The progress dialog appears only when downloadToExternalWorkDir returns 0, and
		// cancelling it cancels the task.
		if (ret == 0) {
			//ダウンロード進捗ダイアログ表示
			showProgressDialog(
					null
					, getString(R.string.op_communicating)
					, true
					, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							//ダイアログをキャンセルされた場合
							if (mTask != null) {
								mTask.cancel();
							}
						}
					}
			);
		}
	}

	/**
	 * A null result or one carrying an exception shows the download error; a file that opens
	 * closes this screen only when finishAfterDownLoad is set, and the shown calls always pass
	 * false.
	 */
	private void postDownPdf(HttpResult<File> httpResult, boolean finishAfterDownLoad) {

		if (httpResult != null) {
			if (httpResult.mException != null) {
				// Error
				UiUtils.showPdfDownErrContainer(this);

			} else {
				if (httpResult.mData != null) {
					boolean ret = UiUtils.showPdfFromConatainer(this, httpResult.mData);
					if (ret) {
						if (finishAfterDownLoad) {
							finish();
						}
					}
				}
			}
		} else {
			// Error
			UiUtils.showPdfDownErrContainer(this);
		}
	}

	// --- Go Outside the App ---
	private void startMailApp(Uri uri) {
		UiUtils.startMailApp(this, uri);
	}

	private void externalBrowser(String url) {
		Intent intent = UiUtils.createIntentBrowser(url);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException aex) {
		}
	}

	// --- Utils ---
	private boolean hasQueryParameterName(Uri uri, String name) {
		// Matches the key name exactly, whatever its value.
		for (String queryName : uri.getQueryParameterNames()) {
			if (name.equals(queryName)) {
				return true;
			}
		}
		return false;
	}

}
