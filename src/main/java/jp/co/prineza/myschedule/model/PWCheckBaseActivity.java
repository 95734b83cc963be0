/*
 * Drives one authentication screen for a NAME CARD service type given by the subclass. onClickOk
 * picks the path: a typed ID starts an asynchronous login, and only a password is checked locally.
 * The login reply comes back through onPostExecuteNameCardServer. A 409 there opens a confirm
 * dialog whose positive button sends a logout-then-login request, and that reply returns to the
 * same method. mPendingLoginId carries the ID across these asynchronous steps and is saved with
 * the instance state. Subclasses supply the service type, title and the flag written on a password
 * match, and may add their own server requests.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.model.util.GakkaiPasswordChecker;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.namecard.AuthenticateNCARContract;
import jp.co.prineza.myschedule.namecard.NameCardServer;
import jp.co.prineza.myschedule.namecard.NameCardServerManager;
import jp.co.prineza.myschedule.namecard.NameCardStatus;
import jp.co.prineza.myschedule.namecard.OnNameCardServerPostListener;

/**
 * 認証画面(PWCheck系 Activity)の基底。
 * NAME CARD の ID を入力した場合は NAME CARD サーバーへログインし(他の端末でログイン中なら確認のうえ強制ログアウト)、
 * 受け付けられれば ID を保存して通過する。パスワードを入力した場合はイベントデータの学会パスワード
 * (mst_gakkai.password)と照合し、一致すれば機能ごとの通過フラグ(sys_settei)を立てて通過する。
 * 通過時は RESULT_OK、それ以外は RESULT_CANCELED で、どちらも起動時のリクエストコードを結果に付ける。
 */
public abstract class PWCheckBaseActivity extends ContainerBaseActivity
        implements OnNameCardServerPostListener, ConfirmDialogFragment.ConfirmDialogListener {

    /** NAME CARD ログイン */
    protected static final int REQUEST_LOGIN = 1;
    /** 強制ログアウト → 再ログイン */
    protected static final int REQUEST_LOGOUT_LOGIN = 2;
    /** 決済確認 */
    protected static final int REQUEST_PAYMENT = 3;

    /**
     * Bundle key for mPendingLoginId, so an ID waiting on a server reply or the confirm dialog
     * survives Activity recreation.
     */
    private static final String STATE_PENDING_LOGIN_ID = "pendingLoginId";

    /** 起動時のリクエストコード */
    private int mRequestCode;

    /** 強制ログアウト確認中のログインID */
    private String mPendingLoginId;

    private EditText mLoginIdView;
    private EditText mPasswordView;

    /**
     * 認証画面を起動するインテントを作る。
     */
    protected static Intent buildIntent(Context context, Class<? extends PWCheckBaseActivity> cls,
                                        int requestCode) {
        Intent intent = new Intent(context, cls);
        intent.putExtra(AuthenticateNCARContract.EXTRA_REQUEST_CODE, requestCode);
        return intent;
    }

    /** NAME CARD のサービス種別 (2, 3, 6, 7, 8) */
    protected abstract int getServiceType();

    /** 画面タイトル(ja_ 版の文字列リソース) */
    protected abstract int getTitleRes();

    /**
     * 学会パスワードが一致した時の処理。機能ごとの通過フラグを立てる。
     */
    protected abstract void onPasswordPassed();

    /** NAME CARD の ID 入力欄を使うか */
    protected boolean usesNameCard() {
        return true;
    }

    /** 説明文(ja_ 版の文字列リソース) */
    protected int getMessageRes() {
        return R.string.gates_authMessage_ja;
    }

    /** パスワード欄のヒント(ja_ 版の文字列リソース) */
    protected int getPasswordHintRes() {
        return R.string.gates_passwordHint_ja;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ResourceConverter.setLanguageFromPreferences(this);
        setContentView(R.layout.gates_pw_check_view);

        // -1 when the launcher gave no request code; the value is copied into every result intent.
        mRequestCode = getIntent().getIntExtra(AuthenticateNCARContract.EXTRA_REQUEST_CODE, -1);
        if (savedInstanceState != null) {
            mPendingLoginId = savedInstanceState.getString(STATE_PENDING_LOGIN_ID);
        }
        // The result is preset to CANCELED, so Back, Cancel or any other finish without passing
        // reports a cancel; finishPassed replaces it with OK.
        setResult(Activity.RESULT_CANCELED, buildResultIntent());

        ((TextView) findViewById(R.id.gates_title)).setText(ResourceConverter.convertId(getTitleRes()));
        ((TextView) findViewById(R.id.gates_message)).setText(ResourceConverter.convertId(getMessageRes()));

        mLoginIdView = findViewById(R.id.gates_loginId);
        mLoginIdView.setHint(ResourceConverter.convertId(R.string.gates_loginIdHint_ja));
        // When usesNameCard is false the ID field is hidden, and onClickOk then treats the ID as
        // empty.
        mLoginIdView.setVisibility(usesNameCard() ? View.VISIBLE : View.GONE);
        mPasswordView = findViewById(R.id.gates_password);
        mPasswordView.setHint(ResourceConverter.convertId(getPasswordHintRes()));

        Button ok = findViewById(R.id.gates_ok);
        ok.setText(ResourceConverter.convertId(R.string.ja_ok));
        ok.setOnClickListener(v -> onClickOk());
        Button cancel = findViewById(R.id.gates_cancel);
        cancel.setText(ResourceConverter.convertId(R.string.ja_cancel));
        cancel.setOnClickListener(v -> finish());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PENDING_LOGIN_ID, mPendingLoginId);
    }

    private Intent buildResultIntent() {
        Intent data = new Intent();
        data.putExtra(AuthenticateNCARContract.EXTRA_REQUEST_CODE, mRequestCode);
        return data;
    }

    /** 認証を通過して画面を閉じる。 */
    protected void finishPassed() {
        setResult(Activity.RESULT_OK, buildResultIntent());
        finish();
    }

    private void onClickOk() {
        // The ID is trimmed but the password is not; if both are filled in, only the NAME CARD
        // login is tried.
        String loginId = usesNameCard() ? mLoginIdView.getText().toString().trim() : "";
        String password = mPasswordView.getText().toString();

        if (!StringUtils.isEmpty(loginId)) {
            mPendingLoginId = loginId;
            // The pending ID is set before the call so it is in place when the reply arrives, and
            // it is cleared when the request did not start.
            int ret = NameCardServer.postLoginAsync(this, this, getServiceType(), loginId, REQUEST_LOGIN);
            if (ret != NameCardServer.RESULT_STARTED) {
                mPendingLoginId = null;
            }
            // Only the offline result gets a message; other results that did not start are silent.
            if (ret == NameCardServer.RESULT_OFFLINE) {
                showAlertDialog("", getString(ResourceConverter.convertId(R.string.ja_noConnectInternet)));
            }
        } else if (!StringUtils.isEmpty(password)) {
            if (checkPassword(password)) {
                passWithPassword();
            } else {
                showAlertDialog(getString(ResourceConverter.convertId(R.string.ja_passwordErrorTitle)),
                        getString(ResourceConverter.convertId(R.string.gates_passwordInvalid_ja)));
            }
        } else {
            // Both fields empty: the message asks for an ID or password, or only for the password
            // when the ID field is hidden.
            showAlertDialog("", getString(ResourceConverter.convertId(
                    usesNameCard() ? R.string.gates_inputEmpty_ja : R.string.gates_passwordMessage_ja)));
        }
    }

    /** 入力されたパスワードがイベントデータの学会パスワードのいずれかと一致するか。 */
    protected boolean checkPassword(String password) {
        // The default check delegates to GakkaiPasswordChecker; subclasses may override it.
        return GakkaiPasswordChecker.checkAnyPassword(this, password);
    }

    /** 学会パスワードが一致した時: 通過フラグを立てて通過する。 */
    protected void passWithPassword() {
        // The subclass flag is written before finishing, so it is already stored when the caller
        // receives RESULT_OK.
        onPasswordPassed();
        finishPassed();
    }

    /**
     * NAME CARD サーバーがログインを受け付け、ID を保存した後の処理。既定では通過。
     */
    protected void onNameCardLoggedIn() {
        finishPassed();
    }

    /**
     * 決済確認など、サブクラスが送った通信の結果。
     */
    protected void onOtherServerResult(Tuple3<Integer, String, String> result, int requestCode) {
    }

    @Override
    public void onPreExecuteNameCardServer() {
        showProgressDialog(null, getString(R.string.co_communicating));
    }

    @Override
    public void onPostExecuteNameCardServer(Tuple3<Integer, String, String> result, int requestCode) {
        // The progress dialog is dismissed first, for every outcome.
        dismissProgressDialog();
        if (result == null) {
            showAlertDialog("", getString(ResourceConverter.convertId(R.string.ja_serverResponseError)));
            return;
        }
        // Any status other than 1 just shows the message in third; the pending ID is kept.
        if (result.first != 1) {
            showAlertDialog("", result.third);
            return;
        }
        // Request codes other than the two login ones, such as a subclass's REQUEST_PAYMENT, go to
        // onOtherServerResult with the whole tuple.
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_LOGOUT_LOGIN) {
            onOtherServerResult(result, requestCode);
            return;
        }

        switch (result.second) {
            case "200":
                // The ID is stored for this service type only when one is pending; a 200 without a
                // pending ID does nothing.
                if (!StringUtils.isEmpty(mPendingLoginId)) {
                    NameCardStatus.login(this, getServiceType(), mPendingLoginId);
                    mPendingLoginId = null;
                    onNameCardLoggedIn();
                }
                break;
            case "404":
                mPendingLoginId = null;
                showAlertDialog("", getString(ResourceConverter.convertId(R.string.gates_loginIdUnknown_ja)));
                break;
            case "409":
                // Only a 409 to the first login asks whether to log out the other device. A 409 to
                // REQUEST_LOGOUT_LOGIN shows the server message instead, so the confirm appears at
                // most once per attempt.
                if (requestCode == REQUEST_LOGIN && !StringUtils.isEmpty(mPendingLoginId)) {
                    showConfirmDialog("",
                            getString(ResourceConverter.convertId(R.string.gates_loginIdInUse_ja), mPendingLoginId),
                            ResourceConverter.convertId(R.string.ja_ok),
                            ResourceConverter.convertId(R.string.ja_cancel));
                } else {
                    showAlertDialog("", result.third);
                }
                break;
            default:
                showAlertDialog("", result.third);
                break;
        }
    }

    @Override
    public void onCancelledNameCardServer(Tuple3<Integer, String, String> result, int requestCode) {
        // Cancelling only closes the progress dialog; the pending ID is left as it was.
        dismissProgressDialog();
    }

    @Override
    public void onConfirmDialogPositiveClick(int requestCode) {
        // Sends logout-then-login with the same pending ID; its reply arrives as
        // REQUEST_LOGOUT_LOGIN, and a 200 stores the ID just like a plain login.
        if (!StringUtils.isEmpty(mPendingLoginId)) {
            new NameCardServerManager(this, this).postLogoutLoginAsync(getServiceType(),
                    REQUEST_LOGOUT_LOGIN, mPendingLoginId);
        }
    }

    @Override
    public void onConfirmDialogNegativeClick(int requestCode) {
        // Declining clears the ID, so a later 200 no longer stores it or passes the screen.
        mPendingLoginId = null;
    }
}
