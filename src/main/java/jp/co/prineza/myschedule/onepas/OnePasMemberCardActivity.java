/*
 * Shows a member card by filling an HTML asset template with stored member data, a photo and a
 * generated QR code image, then rendering it in a WebView. On create, bundled images are copied
 * into the OnePas directory. When online, a login check runs through HttpAsync, and its result
 * sets the duplicate state before the card is drawn; when offline, the card is drawn at once. The
 * refresh button, the photo upload return and the reissue confirm dialog all go through
 * updateMemberInfo, which downloads on the application executor and posts results back to the main
 * handler. Brightness is forced to full while resumed and restored on pause.
 */
package jp.co.prineza.myschedule.onepas;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.common.MySociety;
import jp.co.prineza.myschedule.common.PermissionUtils;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.commondb.TrnMemberInfo;
import jp.co.prineza.myschedule.dto.MemberInfoDto;
import jp.co.prineza.myschedule.fragment.AlertDialogFragment;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.ContainerBaseActivity;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
import jp.co.prineza.myschedule.model.util.CalendarUtils;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.model.util.MyCompatUtils;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.network.HttpAsync;
import jp.co.prineza.myschedule.network.HttpAsyncCallback;
import jp.co.prineza.myschedule.network.HttpResult;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;
import jp.co.prineza.myschedule.resource.util.ResourceUtils;

/**
 * Dialog callbacks arrive here; request codes passed when showing alert dialogs decide in
 * onDismiss whether the screen closes or the card is redrawn.
 */
public class OnePasMemberCardActivity extends ContainerBaseActivity implements
        AlertDialogFragment.AlertDialogListener, DialogInterface.OnCancelListener, ConfirmDialogFragment.ConfirmDialogListener{
	private static final int REQUEST_IMG_DOWN_ERR = 2;
	private static final int REQUEST_DOUBLE_LOGIN = 3;
	private static final int REQUEST_DOUBLE_LOGIN_OK = 4;
	/**
	 * Written into the OnePas directory by createQRFile; the template refers to it by this
	 * relative name, which resolves against the base URL used in showContents.
	 */
	private static final String QRCODE_PNG_FILE = "qrcode.png";
	/**
	 * True only between onStart and onStop, so a permission result arriving while stopped neither
	 * launches the reader nor shows a dialog.
	 */
	private boolean mIsStartState = false;
	/**
	 * Blocks a second updateMemberInfo while one download is in flight; set before queuing and
	 * cleared in postUpdateMemberInfo.
	 */
	private boolean mIsRunning;
	/**
	 * Set in onDestroy so a download result posted after destruction is dropped before touching
	 * any view.
	 */
	private boolean mIsUpdateCancel;
	private HttpAsync mTask;
	/**
	 * Captured in onResume before brightness is forced to 1, and written back in onPause.
	 */
	private float mBrightness;
	private boolean mIsDuplicateState; // QRコードの状態
	/**
	 * Holds server member info while the reissue dialog is open; the negative and back paths save
	 * it via updateCard, while the positive path requests a forced update instead.
	 */
	private MemberInfoDto mMemberInfoHolder; // ダイアログからのコールバック時に再利用する
	private ActivityResultLauncher<Intent> mPhotoUpResultLauncher;
	private ActivityResultLauncher<String> mCameraPermissionLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.onepas_local_webview);
		setStatusBarBackground(ContextCompat.getColor(this, R.color.containerTheme));
		// If copying fails, onCreate returns before the launchers are registered and before any
		// content loads; the later null checks on both launchers cover this case.
		try {
			copyMemberCardFiles(this);
		} catch (Exception e) {
			return;
		}
		// The Activity Result API requires launchers to be registered before the activity starts,
		// hence here in onCreate.
		mPhotoUpResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				result -> {
					if (result.getResultCode() == Activity.RESULT_OK) {
						// 写真更新
						updateMemberInfo(false);
					}
				});
		mCameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
			if (mIsStartState) {
				if (isGranted) {
					startQRReader();
				} else {
					UiUtils.showAlertDialog(this, 15);
				}
			}
		});
		setHeader();
		showQRScanBtn();
		// Online, the login check decides the duplicate state before drawing; offline, stored data
		// is drawn immediately with mIsDuplicateState still false.
		if (Common.isConnected(this)) {
			// 強制更新なし
			startCheckLogin(false);
		} else {
			showContents();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mIsStartState = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 明るさ保存
		mBrightness = getCurrentBrightness();
		setBrightness(1F);
	}

	@Override
	protected void onPause() {
		super.onPause();
		setBrightness(mBrightness);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mIsStartState = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set before cancelling so any already posted download result is ignored in
		// postUpdateMemberInfo.
		mIsUpdateCancel = true;
		if (mTask != null) {
			mTask.cancel();
			// With mTask null, a late onComplete skips postCheckLogin.
			mTask = null;
		}
	}

	/** ダイアログ閉じたイベント */
	@Override
	public void onDismiss(int requestCode) {
		// REQUEST_DOUBLE_LOGIN closes the screen after a failed login check; REQUEST_IMG_DOWN_ERR
		// redraws the card after a photo download error.
		switch (requestCode) {
		case REQUEST_DOUBLE_LOGIN:
			// アプリ終了
			finish();
			break;
		case REQUEST_IMG_DOWN_ERR:
		case REQUEST_DOUBLE_LOGIN_OK:
			// 画面を表示
			showContents();
			break;
		default:
			break;
		}
	}

	/**
	 * QRコード再発行確認ダイアログ OK
	 */
	@Override
	public void onConfirmDialogPositiveClick(int requestCode) {
		// 強制更新
		updateMemberInfo(true);
	}

	/**
	 * QRコード再発行確認ダイアログ キャンセル
	 */
	@Override
	public void onConfirmDialogNegativeClick(int requestCode) {
		if (mMemberInfoHolder != null) {
			updateCard(mMemberInfoHolder);
		}
	}

	/**
	 * QRコード再発行確認ダイアログ 戻るキー
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		if (mMemberInfoHolder != null) {
			updateCard(mMemberInfoHolder);
		}
	}
	
	
	/**
	 * ヘッダ設定
	 */
	private void setHeader() {
		View header = findViewById(R.id.header);
		if (header != null) {
			header.setBackgroundColor(ContextCompat.getColor(this, R.color.containerTheme));
		}
		View leftMenuBtn = findViewById(R.id.headerlefticon);
		if(leftMenuBtn != null) {
			leftMenuBtn.setVisibility(View.INVISIBLE);
		}
		TextView title = findViewById(R.id.headertitle);
		title.setText(getText(R.string.op_memberCard));
		setHeaderRightIcon();
	}
	
	/**
	 * ヘッダ右アイコン設定
	 */
	private void setHeaderRightIcon() {
		ImageView refresh = findViewById(R.id.headerrighticon);
		refresh.setImageResource(R.drawable.btn_reload);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The refresh button uses a non-forced update; only the reissue dialog's positive
				// button forces one.
				updateMemberInfo(false);
			}
		});
	}
	
	/**
	 * QR読み取りボタン表示処理
	 */
	private void showQRScanBtn() {
		// The scan button and separator are made visible only for societies flagged for QR
		// scanning; otherwise the layout keeps its XML visibility.
		if (MySociety.isOnePasQRScanSociety()) {
			View layout = findViewById(R.id.qrReadBtnLayout);
			if (layout != null) {
				layout.setVisibility(View.VISIBLE);
				// セパレータ線を表示
				findViewById(R.id.sepalatorV).setVisibility(View.VISIBLE);
				Button qrReadBtn = findViewById(R.id.qrReadBtn);
				qrReadBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPermissionOrStartReader();
					}
				});
			}
		}
	}

	/**
	 * データをもとにコンテンツ表示
	 */
	private void showContents() {
		WebView webView = findViewById(R.id.contentWebView);
		if (webView == null) {
			return;
		}
		StringBuffer sb;
		try {
			// A missing template or read error leaves the WebView as it was, with no message
			// shown.
			sb = FileUtils.readFromAssetSBuf(this, FileUtils.getAssetsHtmlPath() + File.separator + "mb_card.html");
			if (sb == null) {
				return;
			}
		} catch (IOException e) {
			return;
		}
		// 表示データ取得
		MemberInfoDto memberInfo = TrnMemberInfo.getMemberInfo(this);
		// Without stored member info nothing is drawn.
		if (memberInfo == null) {
			return;
		}
		String name = memberInfo.mName;
		String kana = memberInfo.mFurigana;
		StringBuilder html = new StringBuilder(sb);

		// 学会カラーを設定
		String color = ResourceUtils.getColorString(this,R.color.pushTheme, false, true);
		Common.replaceSB("{GAKKAI_COLOR}", color, html);
		// Values are HTML-escaped by htmlText so names cannot inject markup; a null field is
		// passed through as null.
		Common.replaceSB("{NAME}", htmlText(name), html);
		Common.replaceSB("{KANA}", htmlText(kana), html);
		Common.replaceSB("{MEMBER_NO}", htmlText(memberInfo.mMemberno), html);
		Common.replaceSB("{SHOZOKU}", htmlText(memberInfo.mShozoku), html);

		// 画像の種類を判定
		boolean isHited = false;
		try {
			// An IOException leaves isHited false, so the card is treated as having no photo.
			isHited = FileUtils.existsInOnePasMemberDir(this, OnePasCommon.PHOTO_FILE);
		} catch (IOException e) {}
		String imgPath;
		// In both branches the downloaded photo is used when it exists, and the bundled
		// placeholder otherwise.
		if (MySociety.isOnePasPictureUploadSociey()) {
			// 写真登録可能な場合
			imgPath = !isHited ? "mb_dummy_mypic.jpg" : OnePasCommon.PHOTO_FILE;
		} else {
			// 写真登録不可の場合
			imgPath = isHited ? OnePasCommon.PHOTO_FILE : "mb_dummy_mypic.jpg";
		}
		// The photo prompt block is shown only when there is no photo and the device is online.
		if (!isHited && Common.isConnected(this)) {
			Common.replaceSB("{photo-msg-switch}", "block", html);
		} else {
			Common.replaceSB("{photo-msg-switch}", "none", html);
		}
		
		Common.replaceSB("{PHOTO}", addCurrentDateQuery(imgPath), html);
		// QRコード作成
		if (mIsDuplicateState) {
			Common.replaceSB("{QR_CODE}", "duplicate", html);
		} else if (MySociety.isOnePasPictureUploadSociey() && !isHited) {
			Common.replaceSB("{QR_CODE}", "unregistered", html);
		} else {
			String qrUri = createQRImgSrc();
			Common.replaceSB("{QR_CODE}", StringUtils.isEmpty(qrUri) ? "" : qrUri, html);
		}
		WebSettings ws = webView.getSettings();
		// Wide viewportを設定
		ws.setUseWideViewPort(true);
		// ファイルアクセスとJavaScriptの利用
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);
		// Disabling the cache, together with the timestamp query, makes the WebView reload
		// qrcode.png and the photo after they are rewritten under the same names.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

		MyCompatUtils.setWebViewVerticalScrollbarOverlay(webView);

		// リンク設定
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return urlLoading(view, url);
			}

			@SuppressLint("NewApi")
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return urlLoading(view, request.getUrl().toString());
			}

			// Custom schemes from the page are handled natively; returning true for every URL
			// keeps the WebView from navigating anywhere, including for unknown schemes.
			private boolean urlLoading(WebView webView, String url) {
				final Uri uri = Uri.parse(url);
				if (uri != null && uri.getScheme() != null) {
					switch (uri.getScheme()) {
					case "app-photoupload":
						// 写真アップロード
						startPictureUploaderActivity();
						break;
					case "app-finishcd":
						// Regenerates the QR with a new timestamp and pushes it into the page
						// without reloading the template.
						updateQrCode(webView);
						break;
					case "app-qrupdate":
						// In the duplicate state, member info is fetched again from the server
						// instead of regenerating the QR locally.
						if (mIsDuplicateState) {
							// 会員情報を再取得
							updateMemberInfo(false);
						} else {
							updateQrCode(webView);
						}
						break;
					default:
					// 不明なURI（無視）
					}
				}
				return true;
			}
		});
		String baseUrl = FileUtils.buildOnePasMemberBaseSceme(this);
		// The base URL makes the template's relative image names resolve into the OnePas
		// directory.
		webView.loadDataWithBaseURL(baseUrl, html.toString(), "text/html", "UTF-8", "about:blank");
	}
	
	/**
	 * カメラの許可を求め取得できれば読み取り開始
	 */
	private void showPermissionOrStartReader() {
		if (PermissionUtils.checkCamera(this)) {
			startQRReader();
		} else if (mCameraPermissionLauncher != null) {
			PermissionUtils.launchCamera(mCameraPermissionLauncher);
		}
	}
	
	private void startQRReader() {
		startActivity(OnePasQRCodeReaderActivity.createOnePasIntent(this));
	}

	/**
	 * 写真アップロード画面起動
	 */
	private void startPictureUploaderActivity() {
		Intent intent = OnePasPhotoUploaderActivity.createIntent(this);
		if (mPhotoUpResultLauncher != null && intent != null) {
			mPhotoUpResultLauncher.launch(intent);
		}
	}
	
	/**
	 * 会員証で使うファイルをコピー
	 */
	private static void copyMemberCardFiles(final Context context) throws Exception {
		// Each asset is copied flat under its last path segment; for example "img/mb_refresh.png"
		// becomes mb_refresh.png directly in the OnePas directory.
		String[] resources = {
				"img/mb_refresh.png",
				"img/mb_dummy_qr.png",
				"img/mb_dummy_mypic.jpg",
				"img/logo_mark.png"
		};
		File onepasDir = FileUtils.getOnePasDir(context);
		if (onepasDir == null) {
			// A missing directory throws, so onCreate returns early.
			throw new IOException("");
		}
		File dst;
		String filename;
		for (String resource : resources) {
			filename = Uri.parse(resource).getLastPathSegment();
			if (StringUtils.isEmpty(filename)) {
				continue;
			}
			dst = new File(onepasDir, filename);
			FileUtils.copyAssetsFileToFile(context, resource, dst);
		}
	}

	// HTML表示用の文字列変換
	private static String htmlText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

	// キャッシュ対策クエリ付加
	private static String addCurrentDateQuery(String imgPath) {
		// The stamp has one-second resolution; two calls within the same second produce the same
		// query string.
		return imgPath + "?t=" + CalendarUtils.getNowDate("yyyyMMddHHmmss");
	}

	// QR用画像作成
	private String createQRImgSrc() {
		MemberInfoDto memberInfo = TrnMemberInfo.getMemberInfo(this);
		if (memberInfo != null) {
			String date = CalendarUtils.getNowDate("yyyyMMddHHmmss");
			// The mapper edits the freshly loaded DTO in place, turning null fields into "" and
			// stripping spaces from the furigana.
			MemberInfoDto mem = memberInfoQrMapper(memberInfo);
			// QRコード用テキスト作成
			String text = buildQrText(mem, date);
			String qrUri = createQRFile(text);
			if (!StringUtils.isEmpty(qrUri)) {
				return addCurrentDateQuery(qrUri);
			}
		}
		return null;
	}
	
	private MemberInfoDto memberInfoQrMapper(MemberInfoDto mem) {
		mem.mMemberno = mem.mMemberno != null ? mem.mMemberno : "";
		mem.mName = mem.mName != null ? mem.mName : "";
		mem.mFurigana = mem.mFurigana != null ? mem.mFurigana.replaceAll(" ", "") : "";
		mem.mBirthDay = mem.mBirthDay != null ? mem.mBirthDay : "";
		return mem;
	}
	
	private String buildQrText(MemberInfoDto memberInfo, String date) {
		// 会員番号,カナ,氏名,日付
		String memberno = memberInfo.mMemberno;
		String name = memberInfo.mName;
		String kana = memberInfo.mFurigana;
		// For example, fields "A1", "KANA" and "NAME" give "A1,KANA,NAME," followed by the
		// 14-digit stamp; commas inside fields are not escaped.
		return memberno + "," + kana + "," + name + "," + date;
	}
	
	private String buildJsogQrText(MemberInfoDto memberInfo, String date) {
		// "jsog"+会員番号,日付
		return "jsog" + memberInfo.mMemberno + "," + date;
	}
	
	private String buildJuaOnePasQrText(MemberInfoDto memberInfo, String date) {
		// 会員番号,氏名漢字,氏名カナ,生年月日,日付
		String memberno = memberInfo.mMemberno;
		String name = memberInfo.mName;
		String kana = memberInfo.mFurigana;
		String birth = memberInfo.mBirthDay;
		return String.join(",", memberno, name, kana, birth, date);
	}

	// QR用ファイル作成
	private String createQRFile(String text) {
		try {
			final File baseDir = FileUtils.getOnePasDir(this);
			if(baseDir != null) {
				final int onepas_qr_code_size = 180;
				// 180 dp is converted by screen density, so density 2.0 gives 360 pixels; the
				// float result is truncated by the int cast.
				int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, onepas_qr_code_size, getResources().getDisplayMetrics());
				Bitmap bitmap = ResourceUtils.createQRCodeBitmap(text, size);
				if(bitmap != null) {
					// The same file name is overwritten on every call, and only the relative name
					// is returned for use in the HTML.
					FileUtils.outputCompressImgToFile(bitmap, Bitmap.CompressFormat.PNG, 100, new File(baseDir, QRCODE_PNG_FILE));
					return QRCODE_PNG_FILE;
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	private void updateQrCode(WebView webView) {
		// QR用URL作成
		String qrUri = createQRImgSrc();
		if (!StringUtils.isEmpty(qrUri)) {
			// QR画像のURL更新
			String js = "javascript:setQRcode(\"" + qrUri + "\");startTime();";
			webView.evaluateJavascript(js, null);
		}
	}

	// 会員情報・画像取得
	private void updateMemberInfo(final boolean isFource) {
		// Ignored silently while a download is running.
		if (mIsRunning) {
			return;
		}
		if (!Common.isConnected(this)) {
			showAlertDialog(14);
			return;
		}
		final String uuid = OnePasCommon.getUUID(this);
		final String userId = SysLogin.getUserId(this);
		// 個人IDが無ければ中止
		if (StringUtils.isEmpty(userId)) {
			return;
		}
		// isFource is true only when the reissue dialog's positive button is pressed.
		final String data = OnePasServer.buildCheckLoginJson(userId, uuid, isFource);
		if (StringUtils.isEmpty(data)) {
			// jsonデータ作成エラー
			return;
		}
		// The URL resource is chosen per build environment by getPrdOrDevStringRes.
		final String url = getString(OnePasCommon.getPrdOrDevStringRes(R.string.op_updateMemberInfoUrl));
		final MyScheduleApplication myApp = (MyScheduleApplication) getApplication();
		mIsRunning = true;
		showProgressDialog(null, getString(R.string.op_communicating));
		myApp.executor.execute(new Runnable() {
			public void run() {
				// The download runs on the executor thread; the result is posted to the main
				// handler because postUpdateMemberInfo touches views.
				final OnePasCommon.MemberInfoDownResult ret =
						OnePasCommon.downloadMemberInfo(OnePasMemberCardActivity.this.getApplicationContext(), url, data, null);
				// メインスレッドでUI処理を行う
				myApp.mainHandler.post(new Runnable() {
					public void run() {
						postUpdateMemberInfo(ret);
					}
				});
			}
		});
	}

	// 会員証データダウンロード結果
	private void postUpdateMemberInfo(OnePasCommon.MemberInfoDownResult ret) {
		// The dialog is dismissed and the flag cleared before the cancel check, so the running
		// state never stays stuck.
		dismissProgressDialog();
		mIsRunning = false;
		if (mIsUpdateCancel) {
			return;
		}
		// OK results clear the duplicate state and redraw. Code 10 holds server info and asks for
		// reissue, code 11 saves the info and shows an error, a photo error redraws on dismissal,
		// and any other code shows an error without redrawing or changing the duplicate state.
		switch (ret.mResult) {
		case OnePasCommon.RESULT_OK_PHOTO:
		case OnePasCommon.RESULT_OK:
			mIsDuplicateState = false;
			showContents();
			break;
		case 10: // 確認ダイアログ表示
			mIsDuplicateState = true;
			// サーバデータ、確認ダイアログ後のコールバックで使う
			mMemberInfoHolder = ret.mMemberInfo;
			showValidateCardConfirmDialog(ret.mErrorTitle, OnePasCommon.getErrMessage(ret.mException));
			break;
		case 11: // 会員情報を保存してエラー表示
			mIsDuplicateState = true;
			if (ret.mMemberInfo != null) {
				updateCard(ret.mMemberInfo);
			}
			showAlertDialog(ret.mErrorTitle, OnePasCommon.getErrMessage(ret.mException));
			break;
		case OnePasCommon.RESULT_PHOTO_ERROR:
			mIsDuplicateState = false;
			showAlertDialog(ret.mErrorTitle, OnePasCommon.getErrMessage(ret.mException), REQUEST_IMG_DOWN_ERR);
			break;
		default:
			showAlertDialog(ret.mErrorTitle, OnePasCommon.getErrMessage(ret.mException));
			break;
		}
	}

	// ログインチェック
	private void startCheckLogin(boolean isFource) {
		final String uuid = OnePasCommon.getUUID(this);
		final String userId = SysLogin.getUserId(this);
		// 個人IDが無ければ中止
		if (StringUtils.isEmpty(userId)) {
			return;
		}
		final String data = OnePasServer.buildCheckLoginJson(userId, uuid, isFource);
		if (data == null) {
			// jsonデータ作成エラー
			return;
		}
		final String url = getString(OnePasCommon.getPrdOrDevStringRes(R.string.op_memberLoginCheckUrl));
		mTask = new HttpAsync(new HttpAsyncCallback<String>() {
			@Override
			public void onComplete(HttpResult<String> result, int what) {
				dismissProgressDialog();
				// mTask is null after onDestroy, which drops the result.
				if (mTask != null) {
					postCheckLogin(result);
				}
			}

			@Override
			public void onCancelled(HttpResult<String> result, int what) {
				dismissProgressDialog();
			}
		});
		final MyScheduleApplication myApp = (MyScheduleApplication) getApplication();
		// The progress dialog is shown only when requestPost returns 0; both callbacks dismiss it.
		int ret = mTask.requestPost(1, url, data, myApp.executor, myApp.mainHandler);
		if (ret == 0) {
			showProgressDialog(null, getString(R.string.op_communicating));
		}
	}

	// ログインチェック結果
	private void postCheckLogin(HttpResult<String> result) {
		if (result == null) {
			return;
		}
		// Network errors and parse failures still draw the card from stored data, keeping the
		// current duplicate state.
		if (result.mException != null) {
			// ログインチェックのエラーは表示を変更しない
			showContents();
		} else {
			OnePasCommon.LoginCheckResult loginResult = OnePasServer.parseCodeMessageResponse(result.mData);
			if (loginResult == null) {
				// サーバデータ解析エラー
				showContents();
				return;
			}
			// 0 clears the duplicate state; 10 and 11 set it, so the QR slot shows "duplicate";
			// any other code shows a dialog with REQUEST_DOUBLE_LOGIN, whose dismissal finishes
			// the activity.
			switch (loginResult.mResult) {
			case 0: // 成功
				mIsDuplicateState = false;
				showContents();
				break;
			case 10:
			case 11: // 重複状態
				mIsDuplicateState = true;
				showContents();
				break;
			default:
				showAlertDialog(loginResult.mErrorTitle, loginResult.mErrorMessage, REQUEST_DOUBLE_LOGIN);
				break;
			}
		}
	}

	// 輝度取得
	private float getCurrentBrightness() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// When the window follows the system setting this is BRIGHTNESS_OVERRIDE_NONE (-1), and
		// writing it back in onPause returns control to the system.
		return attrs.screenBrightness;
	}

	// 輝度変更
	private void setBrightness(float value) {
		Window window = getWindow();
		WindowManager.LayoutParams attrs = window.getAttributes();
		attrs.screenBrightness = value;
		window.setAttributes(attrs);
	}

	private void updateCard(MemberInfoDto memberInfo) {
		// Server info is saved locally first, so the following showContents reads the new data.
		TrnMemberInfo.setMemberInfo(this, memberInfo);
		String photoURL = memberInfo.mPhotoUrl;
		// 写真の有無で処理分け
		if(StringUtils.isEmpty(photoURL)) {
			// 保存済みの写真を削除
			try {
				File file = new File(FileUtils.getOnePasDir(this), OnePasCommon.PHOTO_FILE);
				FileUtils.delete(file);
			} catch (IOException e) {}
			showContents();
		} else {
			// 添付された写真のURLをダウンロード
			downloadPhotoAndUpdateCard(photoURL);
		}
	}
	
	// 写真ダウンロード
	private void downloadPhotoAndUpdateCard(final String photoURL) {
		showProgressDialog(null, getString(R.string.op_communicating));
		final MyScheduleApplication myApp = (MyScheduleApplication) getApplication();
		myApp.executor.execute(new Runnable() {
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				final OnePasCommon.MemberInfoDownResult ret =
						OnePasCommon.downloadPhoto(
								OnePasMemberCardActivity.this.getApplicationContext(), photoURL, null);

				// メインスレッドでUI処理を行う
				myApp.mainHandler.post(new Runnable() {
					public void run() {
						dismissProgressDialog();
						postDownloadPhoto(ret);
					}
				});
			}
		});
	}
	
	// 写真ダウンロード結果
	private void postDownloadPhoto(OnePasCommon.MemberInfoDownResult ret) {
		// The card is redrawn before the result is checked, so a failed download still shows the
		// saved member info with whatever photo file exists.
		showContents();
		switch (ret.mResult) {
		case OnePasCommon.RESULT_OK_PHOTO:
			break;
		default:
			// Any result other than RESULT_OK_PHOTO shows an untitled error after the redraw.
			showAlertDialog("", OnePasCommon.getErrMessage(ret.mException));
			break;
		}
	}

	// 会員証再発行確認ダイアログ表示
	private void showValidateCardConfirmDialog(String title, String message) {
		// The positive button leads to a forced update via onConfirmDialogPositiveClick; negative
		// and back both save the held member info.
		showConfirmDialog(title, message, R.string.op_validateMemberCard, R.string.op_cancel);
	}
	
	@Override
	public void onDialogPositiveClick(int requestCode) {}
}
