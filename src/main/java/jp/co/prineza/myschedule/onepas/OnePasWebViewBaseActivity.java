/*
 * Hosts one WebView that loads the launching intent's data URL, under a header that shows the
 * title from the intent extra and a reload icon. The WebViewClient shows a progress bar while a
 * page loads. It stores a main-frame error message and shows it only in onPageFinished, swapping
 * the WebView for the error text. The WebChromeClient turns JavaScript alert and confirm calls
 * into Material dialogs, and turns file-input requests into a camera-or-library chooser. The
 * chooser's ValueCallback waits in mFilePathCallback until postActivityResult answers it once,
 * with a file Uri or null. Subclasses change behaviour through hooks and may call
 * startPdfDownload, whose task and progress dialog onDestroy releases.
 */
package jp.co.prineza.myschedule.onepas;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.common.PermissionUtils;
import jp.co.prineza.myschedule.common.Photo;
import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.ContainerBaseActivity;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
import jp.co.prineza.myschedule.model.util.AlertDialogUtils;
import jp.co.prineza.myschedule.model.util.MyCompatUtils;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.network.HttpAsyncCallback;
import jp.co.prineza.myschedule.network.HttpFileDownloadAsync;
import jp.co.prineza.myschedule.network.HttpResult;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;

/**
 * WebView + ユーティリティ(ヘッダ、コンテンツ(WebView)表示/非表示トグル、標準プログレスダイアログ(メッセージ: "通信中")、エラー表示など)
 */
public class OnePasWebViewBaseActivity extends ContainerBaseActivity {
	
	/**
	 * Bundle key that keeps the camera output file path across activity recreation, so a photo
	 * taken while the activity was destroyed can still be found when the result comes back.
	 */
	protected static final String CAMERA_IMAGE_PATH = "camera_image_path";
	
	/**
	 * 起動インテントに渡す画面タイトル文字列参照ID
	 */
	public static final String INTENT_TITLE_RES = "titleRes";
	
	/**
	 * webviewのfilePathCallback
	 * */
	protected ValueCallback<Uri[]> mFilePathCallback;
	/* カメラ撮影画像の保存先 */
	protected File mCameraImagePath;
	/**
	 * カメラ権限　取得ハンドラ
	 */
	protected ActivityResultLauncher<String> mCameraPermissionLauncher;
	/**
	 * カメラ、ライブラリからデータ採取
	 */
	protected ActivityResultLauncher<Intent> mGetImagesResultLauncher;
	
	/**
	 * Latest JavaScript alert or confirm dialog; each new dialog overwrites the reference, and
	 * onDestroy dismisses whichever one is current.
	 */
	private AlertDialog mAlertDialog = null;

	/**
	 * Current file download; startPdfDownload replaces it, and onDestroy cancels, finishes and
	 * clears it.
	 */
	private HttpFileDownloadAsync mTask = null;
    
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All later findViewById lookups depend on the ids in this layout; most callers skip a
		// missing view through null checks, so a subclass layout may leave some of them out.
		setContentView(getLayoutResource());

		// Activity最上部のステータスバー部分のカラー設定
		setStatusBarBackground(ContextCompat.getColor(this, R.color.containerTheme));
		
		// A missing extra reads as 0, which gives an empty header title instead of a resource
		// lookup.
		final int titleResId = getIntent().getIntExtra(INTENT_TITLE_RES, 0);
		Uri uri = getIntent().getData();
		
		setHeader((titleResId != 0) ? getText(titleResId) : "");
		
		// フッタ設定
		setFooter();
		
		// コンテンツ表示、ダウンロード領域とするWebViewの表示処理
		showContents(uri != null ? uri.toString() : "");

		// カメラ権限　要求ハンドラ登録
		mCameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> showFooterOfGetPicture(isGranted));
		// カメラ、ライブラリ起動時データ採取の「Androidハンドラ」
		if (savedInstanceState != null) {
			// Restores the path written by onSaveInstanceState, so a capture result delivered
			// after recreation can still read the photo file.
			String cameraImagePath = savedInstanceState.getString(CAMERA_IMAGE_PATH);
			if (cameraImagePath != null) {
				mCameraImagePath = new File(cameraImagePath);
			}
		}
		// Both launchers are registered inside onCreate because the Activity Result API requires
		// registration before the activity starts; results are handed to postActivityResult.
		mGetImagesResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> postActivityResult(result.getResultCode(), result.getData()));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only when a capture target exists, so after a restore without it
		// mCameraImagePath stays null.
		if (mCameraImagePath != null) {
			outState.putString(CAMERA_IMAGE_PATH, mCameraImagePath.getPath());
		}
	}
	
	/**
	 * TOPのレイアウトを変えるオーバーライド用。<br>
	 * setContentViewのIDをこの返り値に設定する。
	 * @return レイアウトの参照ID
	 */
	protected int getLayoutResource() {
		return R.layout.onepas_webview_base_view;
	}
	
	/**
	 * {@inheritDoc}
	 * 必要であればWebViewを再読込する
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		WebView webView = findViewById(R.id.webview);
		if (webView != null) {
			// ウェブコンテンツ要求依存のActivityのリスタート時に再要求する場合
			if (isContentReloadOnRestart()) {
				// Reloads whatever page the WebView currently shows, which may differ from the
				// intent URL after navigation, each time the activity comes back from the stopped
				// state.
				webView.reload();
			}
		}
	}
	
	/**
	 * コンテンツ要求依存のActivityか明示する<br>
	 * trueなら、onRestartのタイミングでWebView.reloadでコンテンツ再取得を促す
	 * @return trueなら、onRestartのタイミングでWebView.reloadでコンテンツ再取得を促す。falseなら促さない
	 */
	protected boolean isContentReloadOnRestart() {
		return true;
	}

	/**
	 * 画面破棄<br>
	 * ダイアログが表示されていれば、ダイアログを閉じる<br>
	 * PDFダウンロード中表示も閉じて、タスクもキャンセル・終了させる
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 処理待機中のプログレスダイアログがあれば破棄
		dismissProgressDialog();
		// Any running download is cancelled and finished, and the reference is cleared so no later
		// code touches it.
		if (mTask != null) {
			mTask.cancel();
			// タスク終了
			mTask.finish();
			mTask = null;
		}
		// Dismisses only the most recent JavaScript dialog, and clears the reference.
		AlertDialogUtils.dismissAlertDialog(mAlertDialog);
		mAlertDialog = null;
	}
	
	/**
	 * WebViewClientを取り換え可能にする
	 * @return WebViewClient
	 */
	protected WebViewClient getWebViewClient() {
		// The anonymous client keeps per-load error state in mErrorMessage: onPageStarted clears
		// it, an error callback sets it, and onPageFinished uses it to choose between the error
		// view and the content view.
		return new WebViewClient() {
			/**
			 * エラーメッセージ保持<br>
			 * onReceivedErrorで設定され、onPageFinishedで表示される
			 */
			String mErrorMessage;
			
			/**
			 * ページロード開始<br>
			 * プログレス表示開始<br>
			 * エラーメッセージクリア
			 */
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				View progressBar = findViewById(R.id.progressBar);
				if (progressBar != null) {
					progressBar.setVisibility(View.VISIBLE);
				}
				// Clearing here keeps an error from an earlier load from appearing after a later
				// load that succeeds.
				mErrorMessage = null;
			}
			
			/**
			 * {@inheritDoc}
			 * urlLoading()に処理を委譲
			 */
			@SuppressWarnings("deprecation")
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				// The legacy string overload and the request overload both end in
				// onShouldOverrideUrlLoading, so a subclass overrides one method whatever the
				// platform level.
				return urlLoading(view, url);
			}

			/**
			 * {@inheritDoc}
			 * urlLoading()に処理を委譲
			 */
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
				String url = request.getUrl().toString();
				return urlLoading(view, url);
			}

			/**
			 * ページロード完了<br>
			 * プログレス非表示<br>
			 * エラーメッセージが設定されていれば、エラーメッセージ画面表示<br>
			 * エラーメッセージが設定されていなければ、コンテンツをWebView表示
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				View progressBar = findViewById(R.id.progressBar);
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
				// A non-empty message hides the WebView and shows the text; otherwise the content
				// view is shown. For example, a main-frame failure while offline sets the
				// no-connection string, so the error view appears when the page finishes.
				if (!StringUtils.isEmpty(mErrorMessage)) {
					showError(mErrorMessage);
					mErrorMessage = null;
				} else {
					toggleViews(true);
				}
				// ページロード完了後に個別の処理をする場合にオーバーライドして処理。スーパー実行不要。
				onPostOnPageFinished(view, url);
			}

			/**
			 * ネットワークエラー発生
			 */
			@Override
			@SuppressWarnings("deprecation")
			public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
				// The legacy callback carries no frame information, so the description it receives
				// is passed straight to receiveError.
				receiveError(description);
			}

			/**
			 * ネットワークエラー発生<br>
			 * メインフレームのエラーの場合のみ処理
			 */
			@Override
			public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
				// メインフレームでのエラーのみ表示する。
				if (request != null && request.isForMainFrame()) {
					// エラーメッセージがあれば設定、設定なければエラーは表示させておく
					if (error != null && error.getDescription() != null) {
						// The description is a CharSequence and is converted for storage.
						receiveError(error.getDescription().toString());
					} else { // エラーの原因が不明な場合
						receiveError("");
					}
				}
			}

			// エラーが発生した場合はコンテンツ表示は行わないので、エラーメッセージを設定して表示させる。
			private void receiveError(String errMsg) {
				mErrorMessage = errMsg;
				// Connectivity takes priority over the WebView's description: when the device is
				// offline, the message is always replaced by the no-connection string, even when
				// the description was empty.
				if (!Common.isConnected(getApplicationContext())) {
					mErrorMessage = getString(R.string.op_noConnectNetwork);
				}
			}

			// onShouldOverrideUrlLoadingに処理を委譲
			private boolean urlLoading(final WebView view, final String url) {
				return onShouldOverrideUrlLoading(view, url);
			}
		};
	}
	
	/**
	 * URL読込時の処理をサブクラスで行うためのメソッド<br>
	 * 標準ではWebViewに制御を返す
	 * @param view WebView
	 * @param url ブラウザの要求URL
	 * @return 処理の制御をWebViewに返すならfalse、独自に制御するならtrue
	 */
	protected boolean onShouldOverrideUrlLoading(final WebView view, final String url) {
		// false lets the WebView load the URL itself; a subclass returns true for URLs it handles,
		// such as starting a download.
		return false;
	}
	
	/**
	 * エラーメッセージを通信エラーにより表示する。 <br>
	 * 標準はWebViewを閉じてTextViewを表示する。
	 * @param errMsg エラーメッセージ
	 */
	protected void showError(String errMsg) {
		// The WebView is hidden before the text is set; the text view keeps this message until the
		// next error overwrites it.
		toggleViews(false);
		// エラー要因をテキストで表示
		TextView errorTextView = findViewById(R.id.errortext);
		if (errorTextView != null) {
			errorTextView.setText(errMsg);
		}
	}
	
	/**
	 * ロード完了後のWebView表示切り替え<br>
	 * false指定でコンテンツ領域(WebView)を隠して、エラーテキスト領域(TextView)を表示<br>
	 * true指定(デフォルト)なら、コンテンツ領域を表示して、エラーテキスト領域を隠す
	 * @param isVisible コンテンツ領域のデフォルト表示ならtrue。エラー表示ならfalse。
	 */
	protected void toggleViews(boolean isVisible) {
		// コンテンツ表示設定
		int brwsrVisibility = (isVisible) ? View.VISIBLE : View.GONE;
		// エラーメッセージ表示設定
		int errorVisibility = (isVisible) ? View.GONE : View.VISIBLE;

		// コンテンツ表示領域となるWebView
		WebView browser = findViewById(R.id.webview);
		// The WebView and the error text always get opposite visibility values from the same flag.
		if (browser != null) {
			browser.setVisibility(brwsrVisibility);
		}

		// エラーメッセージ表示領域となるTextView
		TextView errorView = findViewById(R.id.errortext);
		if (errorView != null) {
			errorView.setVisibility(errorVisibility);
		}
	}
    
	/**
	 * ヘッダ部の各ビュー要素を設定
	 * @param titleText 表示するヘッダタイトル
	 */
	protected void setHeader(CharSequence titleText) {
		// ヘッダ背景色の設定
		View header = findViewById(R.id.header);
		if (header != null) {
		    // Uses the same theme colour that onCreate applies to the status bar, so the header
		    // and the status bar match.
		    header.setBackgroundColor(ContextCompat.getColor(this, R.color.containerTheme));
		}
		// ヘッダ左アイコンビューは、不可視にして領域確保
		View headerLeftIcon = findViewById(R.id.headerlefticon);
		if (headerLeftIcon != null) {
			headerLeftIcon.setVisibility(View.INVISIBLE);
		}
		// タイトル文字列の設定
		TextView headerTitle = findViewById(R.id.headertitle);
		// Unlike the other header views, this one is used without a null check, so any layout from
		// getLayoutResource must contain headertitle.
		headerTitle.setText(titleText);
		// ヘッダ右アイコンの設定
		ImageView headerRightIcon = findViewById(R.id.headerrighticon);
		if (headerRightIcon != null) {
			setHeaderRightIcon(headerRightIcon);
		}
	}
	
	/**
	 * ヘッダ右部(再読込)アイコン設定
	 * @param headerRightIcon ImageView
	 */
	protected void setHeaderRightIcon(final ImageView headerRightIcon) {
		headerRightIcon.setImageResource(R.drawable.btn_reload);

		// Clicking the icon reloads the current page. The reload runs through the normal client
		// callbacks, so the progress bar and error handling apply again.
		headerRightIcon.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	WebView webView = findViewById(R.id.webview);
		    	if (webView != null) {
			    	webView.reload();
		    	}
		    }
		});
	}

	/**
	 * フッタ設定。標準では設定なし
	 */
	protected void setFooter() {
	}
	
	/**
	 * JavaScriptのダイアログとファイル選択を処理するWebChromeClientを生成
	 * @return WebChromeClient
	 */
	protected WebChromeClient getWebChromeClient() {
		return new WebChromeClient() {
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {

				// The page's confirm() stays blocked until one of three paths runs: OK confirms,
				// while Cancel and back or outside-touch cancel; returning true tells the WebView
				// that the app handles the dialog.
				mAlertDialog = new MaterialAlertDialogBuilder(view.getContext()).setMessage(message)
						.setPositiveButton(R.string.op_ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
							}
						}).setNegativeButton(R.string.op_cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							
							@Override
							public void onCancel(DialogInterface dialog) {
								result.cancel();
							}
						}).create();
				
				mAlertDialog.show();
				
				return true;
			}
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				//ダイアログが閉じられた場合に、JavaScriptに処理を再開させる。
				mAlertDialog = new MaterialAlertDialogBuilder(view.getContext()).setMessage(message)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//NOOP(onDismissでJavaScriptに処理結果を返す）
							}
						}).setOnDismissListener(new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								// The result is confirmed in onDismiss, which runs however the
								// dialog closes (OK, back, outside touch, or dismissal in
								// onDestroy), so the page's alert() resumes once.
								result.confirm();
							}
						}).create();
				
				mAlertDialog.show();
				return true;
			}
			
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				// 未処理のfilePathCallbackがあれば、記録前に解放
				if (mFilePathCallback != null) {
					// An earlier pending callback is answered with null before it is replaced, so
					// the earlier file input is resolved as cancelled.
					mFilePathCallback.onReceiveValue(null);
				}
				mFilePathCallback = filePathCallback;

				// ファイル選択画面を開くためのフッターを表示
				boolean isPermitCamera = PermissionUtils.checkCamera(getApplicationContext());
					// With camera permission already granted, the chooser opens with the camera
					// included. Otherwise the permission result arrives later in
					// showFooterOfGetPicture(isGranted), so a denial still opens the chooser,
					// without the camera.
					if (isPermitCamera) {
						showFooterOfGetPicture(true);
					} else if (mCameraPermissionLauncher != null) {
						PermissionUtils.launchCamera(mCameraPermissionLauncher);
					}
				// Returning true keeps the callback with the activity; it is answered later
				// through passPicturesToBrowser or cancelFileChoose.
				return true;
			}
		};
	}
	
	/**
	 * コンテンツ表示とするWebViewの表示を行う
	 * @param contentUrl コンテンツURL
	 */
	protected void showContents(String contentUrl) {
		WebView browser = findViewById(R.id.webview);
		if (browser == null) {
			// コンテナでレイアウトされていない、コンテンツ表示処理なし
			return;
		}
		// Settings are applied before the clients are attached and before loadUrl, so the first
		// load already uses them.
		initRemoteWebView(browser);

		WebViewClient webViewClient = getWebViewClient();
		if (webViewClient != null) {
			browser.setWebViewClient(webViewClient);
		}
		
		WebChromeClient chromeClient = getWebChromeClient();
		if (chromeClient != null) {
			browser.setWebChromeClient(chromeClient);
		}
		
		// An empty string is loaded when the intent carried no data URI.
		browser.loadUrl(contentUrl);
	}
	
	protected void initRemoteWebView(WebView webView) {
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		WebSettings webviewSettings = webView.getSettings();
		
		webviewSettings.setBuiltInZoomControls(true);
		webviewSettings.setDisplayZoomControls(false);

		// JavaScript is required for the alert, confirm and file-input handling done by the chrome
		// client.
		webviewSettings.setJavaScriptEnabled(true);
		webviewSettings.setLoadWithOverviewMode(true);
		webviewSettings.setUseWideViewPort(true);
		webviewSettings.setAllowFileAccess(true);

		webviewSettings.setGeolocationEnabled(true);
		
		// localStorageを有効にする
		webviewSettings.setDomStorageEnabled(true);
		
		// cacheは使用しない
		webviewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		// スクロールバーレイアウト
		MyCompatUtils.setWebViewVerticalScrollbarOverlay(webView);
		
		// サードパーティCookieを許可する
		CookieManager cookieManager = CookieManager.getInstance();
		// Third-party cookies are enabled per WebView instance, so each WebView that needs them
		// must be passed here.
		cookieManager.setAcceptThirdPartyCookies(webView, true);
		// 強制ダークモード設定
		MyCompatUtils.setContainerWebviewForceDark(webView, this);
	}
	
	/**
	 * カメラ、ライブラリ起動での操作まとめ
	 * @param resultCode Androidハンドラ採取データ
	 * @param data インテントデータ
	 */
	protected void postActivityResult(final int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// A camera capture returns no data Uri; the image was written to mCameraImagePath, so
			// a missing or zero-length file is treated as a cancelled capture.
			if (data == null || data.getData() == null) {
				//Camera
				if (mCameraImagePath == null || mCameraImagePath.length() <= 0) {
					cancelFileChoose();
					return;
				}
				passPicturesToBrowser(new Uri[]{Uri.fromFile(mCameraImagePath)});
			} else {
				//Picture
				Uri contentUri = data.getData();
				if (contentUri == null) {
					cancelFileChoose();
					showAlertDialog("", getString(R.string.op_tmpgetImageFail));
					return;
				}
				// A library pick is copied to an external picture file by Photo; status 0 passes
				// that file to the page, while -1 or -2 cancels the chooser and shows a failure
				// alert.
				Tuple2<Integer, File> tuple = Photo.getContentToExternalPicture(this,  contentUri);
				int status = tuple.first;
				if (status == -1 || status == -2) {
					cancelFileChoose();
					showAlertDialog("", getString(R.string.op_tmpgetImageFail));
					
				} else if (status == 0) {
					File externalFile = tuple.second;
					passPicturesToBrowser(new Uri[]{Uri.fromFile(externalFile)});
				}
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			// A user cancel answers the page with null and shows no alert.
			cancelFileChoose();
		} else {
			// Any other result code also answers null, and shows the image-failure alert.
			cancelFileChoose();
			showAlertDialog("", getString(R.string.op_tmpgetImageFail));
		}
	}
	
	
	/**
	 * フッターから選択と表示する。
	 * @param hasCamera カメラ権限
	 */
	protected void showFooterOfGetPicture(boolean hasCamera) {
		// The helper returns both the chooser intent and the camera target file; the file is
		// stored before launch so that postActivityResult and onSaveInstanceState can find it.
		Tuple2<Intent, File> tuple = Photo.showFooterOfGetPicturePdf(this, getString(R.string.op_selectFile), hasCamera, false);
	
	mCameraImagePath = tuple.second;
	if (mGetImagesResultLauncher != null) {
		mGetImagesResultLauncher.launch(tuple.first);
	}
	}
	

	/**
	 * ファイルを返す。
	 * @param uris ファイルアップロードフォームに渡すファイル。カメラ・ライブラリから選択したファイル
	 */
	private void passPicturesToBrowser(Uri[] uris) {
		// The null check and the clearing make delivery one-shot: a result that arrives when no
		// callback is pending is dropped.
		if (mFilePathCallback != null) {
			mFilePathCallback.onReceiveValue(uris);
			mFilePathCallback = null;
		}
	}
	

	/**
	 * カメラ・ライブラリ呼び出しキャンセル時にnullを渡す。
	 */
	private void cancelFileChoose() {
		// Passing null tells the WebView that nothing was chosen, which resolves the file input as
		// cancelled.
		passPicturesToBrowser(null);
	}
	

	/**
	 * PDFダウンロードの呼び出し元用メソッド
	 * @param url PDFダウンロードのURL(要求URL)
	 */
	protected void startPdfDownload(final String url) {

		// ダウンロードのキャンセル
		if (mTask != null) {
			// A previous download still running is cancelled before the new task replaces the
			// reference.
			mTask.cancel();
		}
		mTask = new HttpFileDownloadAsync(new HttpAsyncCallback<File>() {

			@Override
			public void onComplete(final HttpResult<File> result, final int identifier) {
				// The progress dialog closes in every case; a result is opened only when the
				// current task was not cancelled.
				dismissProgressDialog();
                if (mTask != null && mTask.isCancel()) {
                    return;
                }
				postDownPdf(result);
			}

			@Override
			public void onCancelled(final HttpResult<File> result, final int identifier) {
				// NOOP
			}
		});

		MyScheduleApplication app = (MyScheduleApplication) getApplication();
		// PDFダウンロード開始
		int status;
		// PDF URLs use the S3 download path and all others use the generic one; both run on the
		// application's executor and report through its main handler.
		if (OnePasCommon.isFileTypePdf(Uri.parse(url))) {
			status = mTask.downloadPdfToExternalWorkDirS3(this, url, app.executor, app.mainHandler);
		} else {
			status = mTask.downloadToExternalWorkDir(this, url, app.executor, app.mainHandler);
		}
		// The progress dialog appears only when the download start returned 0. It can be
		// cancelled, and cancelling it cancels the task, which makes onComplete return early.
		if (status == 0) {
			// プログレスダイアログ表示
			showProgressDialog(null, getString(R.string.op_communicating), true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (mTask != null) {
						mTask.cancel();
					}
				}
			});
		}
	}
	
	/**
	 * ダウンロードしたPDFファイルを開く
	 * @param result ダウンロードしたPDFファイル
	 */
	private void postDownPdf(final HttpResult<File> result) {
		// A null result or a recorded exception shows the download error; a result with a file
		// opens it, and a result with neither does nothing.
		if (result != null) {
			if (result.mException != null) { // エラー
				UiUtils.showPdfDownErrContainer(this);
			} else if (result.mData != null) {
				UiUtils.showPdfFromConatainer(this, result.mData);
			}
		} else {
			UiUtils.showPdfDownErrContainer(this);
		}
	}
	
	/**
	 * 本文のコンテンツでOnPageFinishedが呼ばれた時に呼ばれる。個別に処理を行う場合にオーバーライド。
	 * @param webView ロードしたWebView
	 * @param url ロードしたURL
	 */
	protected void onPostOnPageFinished(final WebView webView, final String url) {}

}
