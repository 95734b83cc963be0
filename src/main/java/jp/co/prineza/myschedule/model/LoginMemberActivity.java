/*
 * Drives the member sign-in screen on top of LoginActivity by filling in the parent's hooks for
 * layout, auth request, credential storage and navigation. A login attempt starts in
 * checkAndStartLoginMember, which reads the two text fields, hides the keyboard and checks
 * connectivity. Outside OnePas it posts a JSON request through HttpAsync, whose callback hands the
 * result to postLogin. In OnePas it runs OnePasCommon.downloadMemberInfo on the application
 * executor and returns to the main thread in postUpdateMemberInfo, which maps the result code to
 * navigation, an alert, a forced-login confirmation, or the password-setting screen. mLoginTask
 * and mIsRunning block a second request while one is in flight, and mIsUpdateCancel drops OnePas
 * results that arrive after onDestroy.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import jp.co.prineza.myschedule.common.MySociety;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.dto.MemberInfoDto;
import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.fragment.AlertDialogFragment;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.model.util.JSONUtils;
import jp.co.prineza.myschedule.model.util.PreferencesUtils;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.network.HttpAsync;
import jp.co.prineza.myschedule.network.HttpAsyncCallback;
import jp.co.prineza.myschedule.network.HttpResult;
import jp.co.prineza.myschedule.onepas.OnePasServer;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;
import jp.co.prineza.myschedule.onepas.util.SeamlessLoginUtil;

/**
 * Serves as the listener for both dialog fragments; the request codes below tell which dialog is
 * calling back.
 */
public class LoginMemberActivity extends LoginActivity implements
		ConfirmDialogFragment.ConfirmDialogListener,
		AlertDialogFragment.AlertDialogListener {
	/** ログインを戻すIntent */
	public static final String INTENT_BACK_TO_MEMBER_NO_LOGIN = "backToMember";
	/** アプリ内画像ダウンロードエラーダイアログ */
	private static final int REQUEST_IMAGE_DOWN_ERROR = 6;
	/** 既にログインしている場合の確認1回目ダイアログ */
	private static final int REQUEST_CONFIRM_USED_OTHER_DEVICE_OVER_1 = 8;
	/** 非会員画面からの戻りを受け取るランチャー */
	private ActivityResultLauncher<Intent> mNonMemberResultLauncher;
	/** 本パスワード設定画面の結果を受け取るランチャー */
	private ActivityResultLauncher<Intent> mActualPasswordSetResultLauncher;

	/** ログインのタスク */
	private HttpAsync mLoginTask;
	/**
	 * Member data kept from a first-login result until the password-setting screen returns; the
	 * launcher callback then fills in its user id before storing it.
	 */
	private MemberInfoDto mMemberInfo;
	/**
	 * True from the start of a OnePas request until postUpdateMemberInfo runs; while it is set,
	 * sendOnePasLogin ignores new attempts.
	 */
	private boolean mIsRunning;
	/**
	 * Set in onDestroy and never cleared, so a OnePas result posted after destruction is discarded
	 * before any dialog or navigation.
	 */
	private boolean mIsUpdateCancel;

	/**
	 * 会員ログイン画面から戻った時のIntent返すメソッド.
	 *
	 * @return Intent
	 */
	public static Intent createBackToMemberNoLogin(){
		// The extra marks the returned result so that mNonMemberResultLauncher keeps this screen
		// open instead of moving on.
		return new Intent().putExtra(INTENT_BACK_TO_MEMBER_NO_LOGIN, true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Both launchers are registered before super.onCreate, which AndroidX requires to happen
		// before the activity reaches STARTED.
		mNonMemberResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				(ActivityResult result) -> {
					// ログイン・ログインせずに始めるなら進み、会員ログインへ戻るならこの画面に留まる
					if(result.getResultCode() == RESULT_OK && (result.getData() == null
							|| !result.getData().getBooleanExtra(INTENT_BACK_TO_MEMBER_NO_LOGIN, false)))
						jumpOrstartEventList();
				});

		mActualPasswordSetResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
				(ActivityResult result) -> {
					// A canceled result or missing data leaves the user on this screen with no
					// message.
					if(result.getResultCode() == RESULT_OK){
						Intent intent = result.getData();
						if(intent != null){
							// Overwrites the user id of the member data kept by the
							// RESULT_FIRST_LOGIN branch with the id returned by the password
							// screen.
							mMemberInfo.mUserid = intent.getStringExtra("micenaviId");
							if(mMemberInfo.mUserid == null){
								// ユーザーIDが存在しないのはありえないが念のため
								showAlertDialog("", getString(R.string.op_firstLoginPasswordSetError));
								return;
							}
							// The member is stored only once a user id is present; navigation then
							// finishes this activity.
							OnePasCommon.setUserIdAndMemberInfo(this, mMemberInfo);
							jumpOrstartEventList();
						}
					}
				});
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Cancels a pending request made outside OnePas; the OnePas download has no handle here,
		// so mIsUpdateCancel makes its later result be ignored.
		if(mLoginTask != null) {
			mLoginTask.cancel();
			mLoginTask = null;
		}
		mIsUpdateCancel = true;
		super.onDestroy();
	}

	@Override
	public void onConfirmDialogPositiveClick(int requestCode) {
		// Only the other-device confirmation acts. Agreeing resends the same credentials with
		// nextTime true, which sendOnePasLogin passes into OnePasServer.buildLoginJson.
		switch(requestCode) {
			case REQUEST_CONFIRM_USED_OTHER_DEVICE_OVER_1:
				checkAndStartLoginMember(true);
				break;
		}
	}

	@Override
	public void onConfirmDialogNegativeClick(int requestCode) {
	}

	@Override
	public void onDialogPositiveClick(int requestCode) {
	}

	/**
	 * ダイアログ等が消滅した時に呼ばれる
	 */
	@Override
	public void onDismiss(int requestCode) {
		// Once the image-download error alert closes, the login counts as done and navigation
		// proceeds; other dialogs are ignored.
		switch(requestCode){
			case REQUEST_IMAGE_DOWN_ERROR:
				// メニュー画面へ
				jumpOrstartEventList();
				break;
		}
	}

	@Override
	protected int getLayoutResource() {
		return MySociety.isOnepas() ? R.layout.onepas_member_login2_view : R.layout.login_member_view;
	}

	/** 「こちら」リンク: OnePas版では非会員としてログイン画面へ進む(戻れるよう印を付ける) */
	@Override
	protected ClickableSpan createInfoClickableSpan() {
		// Outside OnePas the result is null, so no link is made.
		return !MySociety.isOnepas() ? null : new ClickableSpan() {
			@Override
			public void onClick(View view) {
				mNonMemberResultLauncher.launch(new Intent(LoginMemberActivity.this, LoginActivity.class)
						.putExtra(INTENT_BACK_TO_MEMBER_NO_LOGIN, true));
			}
		};
	}

	@Override
	protected int getInfoTextId() {
		return R.string.op_tmpjspcNeedLoginInformation;
	}

	@Override
	protected String buildAuthJson(String id, String password) {
		return JSONUtils.buildMemberLogin(id, password);
	}

	@Override
	protected String getAuthUrl() {
		return getString(R.string.co_jsonAuthXsiteUrl);
	}

	@Override
	protected void saveIdAndPassword() {
		// Without a checkbox in the layout, nothing is stored or removed. Storing needs the box
		// ticked and both fields non-empty; any other state clears the saved pair. For example, a
		// ticked box with an empty password still removes it.
		final CheckBox cbsave = findViewById(R.id.checkbox);
		if(cbsave != null){
			String id = null;
			if(MailAddressET_ != null){
				id = MailAddressET_.getText().toString();
			}
			String password = null;
			if(PasswordET_ != null){
				password = PasswordET_.getText().toString();
			}
			if(!cbsave.isChecked() || StringUtils.isEmpty(id) || StringUtils.isEmpty(password)) {
				PreferencesUtils.removeMemberNoAndPassword(this);
			} else {
				PreferencesUtils.setMemberNoAndPassword(this, id, password);
			}
		}
	}

	@Override
	protected void setIdAndPasswordToView() {
		// Saved values are filled in only when both fields exist, and the box is ticked so that a
		// later saveIdAndPassword keeps the pair.
		if(MailAddressET_ != null && PasswordET_ != null){
			// メールアドレスとパスワードを画面に設定
			final Tuple2<String, String> saveduser= PreferencesUtils.getMemberNoAndPassword(this);
			if(saveduser != null){
				MailAddressET_.setText(saveduser.first);
				PasswordET_.setText(saveduser.second);
				CheckBox cbsave = findViewById(R.id.checkbox);
				if(cbsave != null){
					cbsave.setChecked(true);
				}
			}
		}
	}

	@Override
	protected void startResetAccount() {
		Intent intent = UiUtils.createIntentBrowser(getString(OnePasCommon.getPrdOrDevMembersStringRes(R.string.op_doForgetMemberPasswordUrl)));
		// When UiUtils returns no intent, nothing is started.
		if(intent != null) {
			startActivity(intent);
		}
	}

	@Override
	protected boolean saveUserId(String userId) {
		int result = MySociety.isOnepas() ? SysLogin.setUserId(this, userId) : SysLogin.setUserId(
				this, userId, true);
		// Both SysLogin variants return an int, and any positive value counts as success.
		return result > 0;
	}

	@Override
	protected void jumpOrstartEventList() {
		if(MySociety.isOnepas()){
			startOnePasMainAcivity();
		} else {
			startEventList();
		}
		// finish() after starting the next screen removes this login screen from the back stack,
		// so Back from the menu does not return here.
		finish();
	}

	@Override
	protected void swapLoginMemberBackground(final int width, final int height) {
		// Moves backLogo out of rootFLayout to index 0 of contentlayout with the given size, so
		// that it is drawn behind the other children.
		View view = findViewById(R.id.backLogo);
		if(view != null) {
			ViewGroup group = findViewById(R.id.rootFLayout);
			if(group != null) {
				group.removeView(view);
			}
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
			view.setLayoutParams(params);
			group = findViewById(R.id.contentlayout);
			if(group != null) {
				group.addView(view, 0);
			}
		}
	}

	@Override
	protected void moveUp(int top, int bottom) {
		// The given bounds are ignored; the screen simply scrolls.
		scrollUp();
	}

	@Override
	protected void checkAndStartLogin() {
		// This is the first attempt: nextTime stays false until the user confirms the other-device
		// dialog.
		checkAndStartLoginMember(false);
	}

	@Override
	protected void setStatusBarColor() {
		setStatusBarBackground(ContextCompat.getColor(this, R.color.loginBack));
	}

	/** ログイン（会員型）の発動チェック */
	private void checkAndStartLoginMember(boolean nextTime){
		// Stops silently when either field is missing or empty. This also guarantees that both
		// fields are non-null when the keyboard is hidden below.
		String loginid = null;
		if(MailAddressET_ != null){
			loginid = MailAddressET_.getText().toString();
		}
		if(StringUtils.isEmpty(loginid)){
			return;
		}
		String password = null;
		if(PasswordET_ != null){
			password = PasswordET_.getText().toString();
		}
		if(StringUtils.isEmpty(password)){
			return;
		}

		// キーボードを消す
		final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm != null) {
			imm.hideSoftInputFromWindow(MailAddressET_.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(PasswordET_.getWindowToken(), 0);
		}

		// Without a connection, an alert chosen by numeric code is shown (14 in OnePas, 2
		// otherwise) and no request is made.
		if(!Common.isConnected(this)){
			showAlertDialog(MySociety.isOnepas() ? 14 : 2);
			return;
		}
		if(MySociety.isOnepas()) {
			sendOnePasLogin(loginid, password, nextTime);
		} else {
			// 認証JSONの作成
			final String json = buildAuthJson(loginid, password);
			// URLのチェック
			final String url = getAuthUrl();
			if(!StringUtils.isEmpty(url)){
				// すでにログイン開始されてたら処理しない
				if(mLoginTask != null && mLoginTask.isRunning()) {
					// A repeated tap while the HTTP task is running is ignored.
					return;
				}
				mLoginTask = new HttpAsync(new HttpAsyncCallback<String>() {
					@Override
					public void onComplete(HttpResult<String> result, int requestCode) {
						dismissProgressDialog();
						// ログイン画面の後始末
						postLogin(result);
					}
					@Override
					public void onCancelled(HttpResult<String> result, int requestCode) {
						dismissProgressDialog();
					}
				});
				final MyScheduleApplication myApp = (MyScheduleApplication) getApplication();
				// Only a 0 return from requestPost shows the progress dialog; onComplete and
				// onCancelled both dismiss it.
				if(mLoginTask.requestPost(2, url, json,
						myApp.executor, myApp.mainHandler) == 0){
					showProgressDialog(null, getString(R.string.co_communicating));
				}
			}
		}
	}

	private void sendOnePasLogin(final String loginId, final String password, final boolean nextTime){
		if(mIsRunning){
			return;
		}
		final String postData = OnePasServer.buildLoginJson(loginId, password, OnePasCommon.getUUID(this), nextTime);
		// A null body ends the attempt before the flag is set, so nothing needs resetting.
		if(postData == null){
			return;
		}
		final String url = getString(OnePasCommon.getPrdOrDevStringRes(R.string.op_loginUrl));
		final MyScheduleApplication myApp = (MyScheduleApplication) getApplication();

		// The flag is set and the progress dialog shown before the background work starts;
		// postUpdateMemberInfo undoes both.
		mIsRunning = true;
		showProgressDialog(null, getString(R.string.co_communicating));

		myApp.executor.execute(new Runnable() {
			@Override
			public void run() {
				// Runs off the main thread. The result is posted to mainHandler because
				// postUpdateMemberInfo touches views and dialogs.
				final OnePasCommon.MemberInfoDownResult downResult = OnePasCommon.downloadMemberInfo(getApplicationContext(), url, postData, null);
				myApp.mainHandler.post(new Runnable(){
					@Override
					public void run() {
						postUpdateMemberInfo(downResult);
					}
				});
			}
		});
	}

	private void postUpdateMemberInfo(final OnePasCommon.MemberInfoDownResult downResult){
		// The dialog and the running flag are reset before the cancel check, so they are cleared
		// even when the result is dropped.
		dismissProgressDialog();
		mIsRunning = false;

		if(mIsUpdateCancel) {
			return;
		}
		switch(downResult.mResult){
			// RESULT_OK, RESULT_OK_PHOTO and -14 all count as success. saveIdAndPassword still
			// follows the checkbox: it stores the pair only when the box is ticked and otherwise
			// removes it.
			case OnePasCommon.RESULT_OK:
			case OnePasCommon.RESULT_OK_PHOTO:
			case -14:
				// ログインID/パスワードを保存する、しないに関わらず保存
				saveIdAndPassword();
				// メニューへ
				jumpOrstartEventList();
				break;
			case 2:
				showAlertDialog("", getString(R.string.op_loginPasswordError));
				break;
			// Code 10 opens the force-login confirmation; a positive answer returns through
			// onConfirmDialogPositiveClick with REQUEST_CONFIRM_USED_OTHER_DEVICE_OVER_1.
			case 10:
				// 再ログイン
				OnePasCommon.showForceLoginConfirmDialog(getSupportFragmentManager(), downResult.mErrorTitle, OnePasCommon.getErrMessage(downResult.mException), REQUEST_CONFIRM_USED_OTHER_DEVICE_OVER_1);
				break;
			case OnePasCommon.RESULT_FIRST_LOGIN:{
				// 保存チェック時は本パスワード未設定エラー
				CheckBox cb = findViewById(R.id.checkbox);
				// With the save box ticked, a first login stops at an alert: the member data is
				// not kept and no password screen opens.
				if(cb != null && cb.isChecked()) {
					showAlertDialog("", getString(R.string.op_firstLoginPasswordUnsetError));
					return;
				}

				mMemberInfo = downResult.mMemberInfo;
				// 本パスワード設定画面へ
				Intent setPassIntent = SeamlessLoginUtil.firstLoginJsogWebViewIntent(
						LoginMemberActivity.this, mMemberInfo.mMemberno);

				// The launch happens only when SeamlessLoginUtil builds an intent; otherwise the
				// screen stays as it is.
				if(mActualPasswordSetResultLauncher != null && setPassIntent != null) {
					mActualPasswordSetResultLauncher.launch(setPassIntent);
				}
				break;
			}
			case OnePasCommon.RESULT_PHOTO_ERROR:
				// Passing REQUEST_IMAGE_DOWN_ERROR makes onDismiss continue to the menu once this
				// alert closes.
				showAlertDialog(downResult.mErrorTitle, OnePasCommon.getErrMessage(downResult.mException), REQUEST_IMAGE_DOWN_ERROR);
				break;
			default:
				// Any other code shows an alert built from the result's error title and exception,
				// and the user stays on this screen.
				showAlertDialog(downResult.mErrorTitle, OnePasCommon.getErrMessage(downResult.mException));
				break;
		}
	}
}
