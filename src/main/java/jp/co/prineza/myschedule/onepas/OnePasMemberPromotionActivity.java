/*
 * Shows a bundled HTML page in a WebView, with its {GAKKAI_COLOR} placeholder filled, and catches
 * every link that page opens. An "app-auth" link supplies the member number and password, which
 * are kept in fields and sent on the application executor. The request is a login when no user id
 * is stored or the id is "0", and an upgrade of the current id otherwise. The reply comes back on
 * the main handler to postLogin. Depending on the result code, postLogin finishes with RESULT_OK,
 * asks to confirm a forced login (on yes it resends with isUsed true), shows an error, or launches
 * the password-setting screen.
 */
package jp.co.prineza.myschedule.onepas;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.IOException;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.dto.MemberInfoDto;
import jp.co.prineza.myschedule.fragment.AlertDialogFragment;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.ContainerBaseActivity;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.model.util.MyCompatUtils;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;
import jp.co.prineza.myschedule.onepas.util.SeamlessLoginUtil;
import jp.co.prineza.myschedule.resource.util.ResourceUtils;

public class OnePasMemberPromotionActivity extends ContainerBaseActivity implements AlertDialogFragment.AlertDialogListener, ConfirmDialogFragment.ConfirmDialogListener {

	/**
	 * Request codes passed to the dialogs and switched on in the dialog callbacks, so their values
	 * must stay distinct.
	 */
	private final static int REQUEST_IMAGE_DOWN_ERROR = 1;
	/**
	 * A positive click on this confirmation code does nothing.
	 */
	private final static int REQUEST_CONFIRM_USED_OTHER_DEVICE_LESS_1 = 2;
	private final static int REQUEST_CONFIRM_USED_OTHER_DEVICE_OVER_1 = 3;

	/**
	 * Set in onDestroy so that a server reply posted after the activity is gone is dropped at the
	 * top of postLogin.
	 */
	private boolean mIsPromotionCancel;
	/**
	 * Holds the member info from a first-login reply, which the password-setting result callback
	 * fills in later; it is saved in onSaveInstanceState so that step still works after
	 * recreation.
	 */
	private MemberInfoDto mMemberInfo;
	/**
	 * Credentials from the last app-auth link; the forced-login confirmation reuses them, so they
	 * must outlive the first request.
	 */
	private String mMemberNo;
	private String mPassword;

	private ActivityResultLauncher<Intent> mActualPasswordSetResultLauncher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.onepas_member_promotion_view);

		setStatusBarBackground(ContextCompat.getColor(this, R.color.containerTheme));

		if (savedInstanceState != null) {
			// 本パスワード設定中に作り直された場合も会員情報を引き継ぐ
			mMemberInfo = (MemberInfoDto) savedInstanceState.getSerializable("memberInfo");
		}

		// 初回ログイン本パスワード設定resultLauncher
		mActualPasswordSetResultLauncher = registerForActivityResult(
						new ActivityResultContracts.StartActivityForResult(),
					result -> {
						// Only an OK result carrying data is handled; a cancel or missing data
						// leaves this screen open and unchanged.
						if (result.getResultCode() == RESULT_OK) {
							Intent data = result.getData();
							if (data != null) {
								// Writes into mMemberInfo, so it relies on postLogin (or restored
								// state) having set it before the launcher ran.
								mMemberInfo.mUserid = data.getStringExtra("micenaviId");
								// A null id means no id came back; the error is shown and the
								// screen stays open for another login attempt.
								if (mMemberInfo.mUserid == null) {
									// エラーメッセージ 初回ログインリトライするしか場合がない。
									showAlertDialog("", getString(R.string.op_firstLoginPasswordSetError));
								} else {
									// 設定保存、画面遷移（成功）
									OnePasCommon.setUserIdAndMemberInfo(OnePasMemberPromotionActivity.this, mMemberInfo);
									setResult(RESULT_OK);
									finish();
								}
							}
						}
					}
		);


		// Runs after the launcher is registered, because the Activity Result API requires
		// registration before the activity starts.
		setHeader();
		showContents();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Read by postLogin, which can still run after destruction because the background task
		// posts to the main handler.
		mIsPromotionCancel = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("memberInfo", mMemberInfo);
	}

	@Override
	public void onConfirmDialogPositiveClick(int requestCode) {
		// Only the second confirmation code resends the stored credentials, this time with isUsed
		// true.
		switch(requestCode) {
			case REQUEST_CONFIRM_USED_OTHER_DEVICE_LESS_1 :
				break;
			case REQUEST_CONFIRM_USED_OTHER_DEVICE_OVER_1 :
				requestMemberPromotion(true);
				break;
		}
	}

	@Override
	public void onConfirmDialogNegativeClick(int requestCode) {
	}

	@Override
	public void onDialogPositiveClick(int requestCode) {
	}
	
	@Override
	public void onDismiss(int requestCode) {
		switch(requestCode) {
			// After the image-download error alert closes, the screen still finishes with
			// RESULT_OK, the same result as a successful login.
			case REQUEST_IMAGE_DOWN_ERROR :
				setResult(RESULT_OK);
				finish();
				break;
		}
	}

	/**
	 * ヘッダーの設定を行う
	 */
	private void setHeader() {
		View baseHeaderView = findViewById(R.id.header);
		if (baseHeaderView != null) {
			baseHeaderView.setBackgroundColor(ContextCompat.getColor(this, R.color.containerTheme));
		}

		Button btnCancel = findViewById(R.id.cancel);
		if(btnCancel != null) {
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Finishes without setResult, so the caller receives the default
					// RESULT_CANCELED.
					finish();
				}
			});
		}
	}

	private void showContents() {
		final WebView webView = findViewById(R.id.contentWebView);
		if (webView == null) {
			return;
		}
		StringBuffer contents = null;
		try {
			// ローカルファイル読み込み
			contents = FileUtils.readFromAssetSBuf(this, FileUtils.getAssetsFilePath("mb_auth.html"));
			// A missing or unreadable asset leaves the WebView empty, with no error shown.
			if(contents == null) {
				return;
			}
		} catch(IOException ex) {
			return;
		}

		StringBuilder builder = new StringBuilder(contents);
		Common.replaceSB( "{GAKKAI_COLOR}" , ResourceUtils.getColorString( this , R.color.pushTheme, false, true) , builder );


		//**** webviewの初期化 ****
		WebSettings webSetting = webView.getSettings();
		webSetting.setUseWideViewPort(true);  // java script のwidth の指定のため ここをtrueにするとviewが広がるのを防ぐ 
		webSetting.setAllowFileAccess(true);
		webSetting.setJavaScriptEnabled(true);	//javascriptの使用をする
		MyCompatUtils.setWebViewVerticalScrollbarOverlay(webView);
		MyCompatUtils.setContainerWebviewForceDark(webView, this);

		// リンククリックで遷移したURLを表示する際に呼び出されます
		webView.setWebViewClient(new WebViewClient() {

			@SuppressWarnings( "deprecation" )
			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				return urlLoading(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return urlLoading(request.getUrl().toString());
			}

			// Handles every link and always returns true, so the WebView itself never navigates
			// away from the bundled page.
			private boolean urlLoading( String url ) {
				Uri uri = Uri.parse(url);
				if (uri != null) {
					String scheme = uri.getScheme();
					if (scheme != null) {
						switch (scheme) {
							case "app-cannotlogin":
								// 自分のログインIDを確認できないユーザ
								startNotLoginPersonActivity();
								break;
							case "app-auth":
								String memberNo = uri.getQueryParameter( "id" );
								String password = uri.getQueryParameter( "pw" );
								// If either query parameter is empty, message code 9 is shown and
								// no request is sent.
								if ( StringUtils.isEmpty(memberNo) || StringUtils.isEmpty(password) ) {
									showAlertDialog( 9 );
								} else {
									mMemberNo = memberNo;
									mPassword = password;
									requestMemberPromotion(false);
								}
								break;
							default: {
								// Any other scheme goes to an external app; if no app can handle
								// it, the link is silently ignored.
								Intent intent = UiUtils.createIntentBrowser(url);
								try {
									startActivity(intent);
								} catch (ActivityNotFoundException ignore) {
								}
								break;
							}
						}
					}
				}
				return true;
			}
		});
		
		// The base URL is the assets image folder plus a trailing separator, so relative image
		// paths in the HTML resolve there.
		webView.loadDataWithBaseURL( FileUtils.getAssetsImgUrl() + File.separator, builder.toString(), "text/html", "UTF-8", "about:blank");
	}
	
	/**
	 * ログインできない人説明画面の起動
	 */
	private void startNotLoginPersonActivity() {
		startActivity(OnePasWebViewActivity.createIntent(this, getText(R.string.op_cannotLoginPerson), "mb_guide_login.html", OnePasWebViewActivity.PLACE_ASSETS));
	}

	/**
	 * isUsed is false for the first attempt from a link and true after the user confirms the
	 * forced-login dialog.
	 */
	private void requestMemberPromotion( final boolean isUsed ) {
		if ( !Common.isConnected( this ) ) {
			showAlertDialog( 14 );
			return;
		}

		String strDeviceKey = OnePasCommon.getUUID( this );
		String strNowId = SysLogin.getUserId( getApplicationContext() );
		// For example, a stored id of "0" selects the login URL and buildLoginJson, while "12345"
		// selects the upgrade URL and buildUpgradeJson carrying that id.
		boolean isNowForceUpdate = StringUtils.isEmpty(strNowId) || "0".equals(strNowId);
		final String url;
		final String param;
		if ( isNowForceUpdate ) {
			// ログインID未設定の場合はログイン
			url = getString( OnePasCommon.getPrdOrDevStringRes( R.string.op_loginUrl ) );
			param = OnePasServer.buildLoginJson( mMemberNo, mPassword, strDeviceKey, isUsed );
		} else {
			url = getString( OnePasCommon.getPrdOrDevStringRes( R.string.op_memberUpgradeUrl ) );
			param = OnePasServer.buildUpgradeJson( strNowId, mMemberNo, mPassword, strDeviceKey, isUsed );
		}

		// A null body returns before the progress dialog appears, so nothing is left to dismiss.
		if ( param == null ) {
			return;
		}

		final MyScheduleApplication myApp = (MyScheduleApplication)getApplication();

		showProgressDialog( null , getString( R.string.op_communicating ) );
		myApp.executor.execute(new Runnable() {
			@Override
			public void run() {
				// The download runs off the main thread; its result is posted back because
				// postLogin touches dialogs and finishes the activity.
				final OnePasCommon.MemberInfoDownResult data = OnePasCommon.downloadMemberInfo( getApplicationContext(), url, param ,null);
				myApp.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						postLogin(data);
					}
				});
			}
		});
	}

	private void postLogin( OnePasCommon.MemberInfoDownResult downResult ) {
		// The dialog is dismissed before the cancel check, so it closes even when the result is
		// discarded.
		dismissProgressDialog();
		if ( mIsPromotionCancel ) {
			return;
		}
		switch ( downResult.mResult ) {
			case OnePasCommon.RESULT_OK_PHOTO :
				setResult(RESULT_OK);
				finish();
				break;
			case 10 :
				// 多重ログインの場合
				OnePasCommon.showForceLoginConfirmDialog( getSupportFragmentManager(), downResult.mErrorTitle, OnePasCommon.getErrMessage( downResult.mException ), REQUEST_CONFIRM_USED_OTHER_DEVICE_OVER_1 );
				break;
			// The dismiss of this alert is handled in onDismiss, which finishes the screen.
			case OnePasCommon.RESULT_PHOTO_ERROR :
				showAlertDialog( downResult.mErrorTitle, OnePasCommon.getErrMessage( downResult.mException ), REQUEST_IMAGE_DOWN_ERROR );
				break;
			case OnePasCommon.RESULT_OK :
				setResult(RESULT_OK);
				finish();
				break;
			case OnePasCommon.RESULT_FIRST_LOGIN:
				// 初回ログインの場合 本パスワード設定画面へ
				mMemberInfo = downResult.mMemberInfo;

				// If the intent or launcher is null, nothing is launched and the screen stays
				// open.
				Intent intent = SeamlessLoginUtil.firstLoginJsogWebViewIntent(this, mMemberInfo.mMemberno);
						if (mActualPasswordSetResultLauncher != null && intent != null) {
							mActualPasswordSetResultLauncher.launch(intent);
						}
				break;
			// Any unlisted result code shows the reply's title and the message derived from its
			// exception.
			default :
				showAlertDialog( downResult.mErrorTitle, OnePasCommon.getErrMessage( downResult.mException ) );
				break;
		}
	}

}
