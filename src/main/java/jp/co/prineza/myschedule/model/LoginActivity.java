/*
 * Login screen that either forwards a returning user straight on or shows a mail/password form and
 * signs in against a web API. onCreate first copies initial files, then decides from a stored user
 * id and the isStartScreen extra whether to skip the form. When the form is shown, it is built in
 * stages: the first layout of rootScroll runs setBody to wire fields and buttons, and 200 ms later
 * the section heights are frozen and a listener for shrinking height is added. A login press goes
 * checkAndStartLogin, then HttpAsync, then postLogin, and on success jumpOrstartEventList either
 * returns RESULT_OK to the caller or opens the event list. Protected hooks such as getAuthUrl,
 * buildAuthJson, getLayoutResource, getInfoTextId and moveUp let subclasses change the endpoint,
 * payload, layout and scrolling.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;

import jp.co.prineza.myschedule.common.MySociety;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.JSONUtils;
import jp.co.prineza.myschedule.model.util.PreferencesUtils;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.network.HttpAsync;
import jp.co.prineza.myschedule.network.HttpAsyncCallback;
import jp.co.prineza.myschedule.network.HttpResult;
import jp.co.prineza.myschedule.onepas.OnePasMainActivity;

// ログイン画面

public class LoginActivity extends ContainerBaseActivity {
    /**
     * Assigned in setBody, which only runs after the first layout of rootScroll, so this field and
     * PasswordET_ stay null until then and are nulled again in onDestroy.
     */
    protected EditText MailAddressET_ = null;
    protected TextInputEditText PasswordET_ = null;
    /**
     * The login request in flight, replaced on each attempt and cancelled in onDestroy.
     */
    protected HttpAsync mTask = null;
    private Button LogignBtn_ = null;
    /**
     * Read from the intent only on a fresh creation. onResume shows the dialog once and then
     * clears it.
     */
    private boolean mIsShowNoEvent = false;

    /**
     * Registered only in the branch of onCreate that shows the form, so it stays null when the
     * screen forwards immediately. startCreateNewAccount checks for that.
     */
    private ActivityResultLauncher<Intent> mCreateAccountResultLauncher;

    public static final String INTENT_KEY_IS_LOGIN = "isLogin";
    public static final String INTENT_KEY_SHOW_NO_EVENT = "showNoEvent";

    /**
     * The same key is written by createIntent and read from the result of the account-creation
     * screen.
     */
    private static final String INTENT_NEW_USERID = "newUserId";
    private static final String INTENT_KEY_IS_START_SCREEN = "isStartScreen";
    /**
     * Defaults to true, so a plain launch counts as the start screen. It controls header
     * visibility, what the guest button does, and where a successful login goes.
     */
    private boolean mIsStartScreen = true;

    /**
     * Returns null for an empty id, so callers must check. Setting isStartScreen to false makes
     * the form appear even when a user id is stored, and makes a successful login return a result
     * instead of opening the event list.
     */
    public static Intent createIntent(final Context context, final String newUserId) {
        if (StringUtils.isEmpty(newUserId)) {
            return null;
        }
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra(INTENT_NEW_USERID, newUserId);
        intent.putExtra(INTENT_KEY_IS_START_SCREEN, false);
        return intent;
    }

    // ******************************************
    //  Activity LifeCycle
    // ******************************************

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 起動前に初期ファイルを準備する
        try {
            // Runs before any layout work. On failure a dialog is shown, the activity finishes,
            // and the return skips the rest of onCreate.
            EventUtils.copyInitialFiles(this);
        } catch (Exception e) {
            Common.showDialogAndFinish(this,
                    getString(R.string.co_failToStartPreparing),
                    e.getMessage());
            return;
        }

        mIsStartScreen = getIntent().getBooleanExtra(INTENT_KEY_IS_START_SCREEN, true);
        // The form is skipped only when both conditions hold. A stored id on a screen opened with
        // isStartScreen false still shows the form.
        if (SysLogin.hasUserId(this) && mIsStartScreen) {
            if( MySociety.isOnepas() ){
                startOnePasMainAcivity();
            }else{
                startEventList();
            }
            finish();
        } else {
            // 本来の入口。ログイン用のレイアウトが必要
            setContentView(getLayoutResource());

            setStatusBarColor();
            setHeader();
            setHeaderSpace();

            // 幅調整完了時に座標完定準備のリスナーを登録
            findViewById(R.id.rootScroll).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself on its first call, so setBody and the delayed
                    // height fix each run once per creation.
                    v.removeOnLayoutChangeListener(this);
                    // 少し遅らせてから高さを固定する
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            replaceWeightToFix();
                            setScrollVChangeLister();
                        }
                    }, 200);

                    // Runs at once inside the first layout callback, ahead of the delayed step
                    // above.
                    setBody();
                }
            });

            // The logo is resized only when the instance is a LoginMemberActivity in OnePas mode.
            if( this instanceof LoginMemberActivity && MySociety.isOnepas() ){
                resizeLogo2();
            }

            // Skipped on recreation. The flag is not saved in state, so it stays false then and
            // the dialog is not shown again after a rotation.
            if (savedInstanceState == null) {
                Intent intent = getIntent();
                mIsShowNoEvent = intent.getBooleanExtra(INTENT_KEY_SHOW_NO_EVENT, false);
            }

            // 新規登録
            mCreateAccountResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    (result) -> {
                // Any result other than RESULT_OK, or a null data intent, is ignored and the form
                // stays open.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        String newUserId = intent.getStringExtra(INTENT_NEW_USERID);
                        if (!StringUtils.isEmpty(newUserId)) {
                            // The screen routes onward only when saving reports success. If saving
                            // fails, nothing happens and the user stays on the form.
                            if (saveUserId(newUserId)) {
                                jumpOrstartEventList();
                            }
                        } else {
                            // With no new id but backToMember set, the returned intent is passed
                            // unchanged as this activity's own result.
                            if (intent.getBooleanExtra("backToMember", false)) {
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared after showing so the alert appears on the first resume only.
        if (mIsShowNoEvent) {
            showAlertDialog(7);
            mIsShowNoEvent = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses any progress dialog, drops view references and cancels a pending login
        // request.
        dismissProgressDialog();
        MailAddressET_ = null;
        PasswordET_ = null;
        LogignBtn_ = null;
        if (mTask != null) {
            mTask.cancel();
        }
        mTask = null;
    }

    // チェックボックスがオンならメールアドレスとパスワードを設定情報に保存し、オフなら削除する
    protected void saveIdAndPassword() {
        // Credentials are stored only when the checkbox is ticked and both fields are non-empty.
        // Every other case removes the saved pair, so unticking the box erases earlier values at
        // the next login.
        CheckBox ckBox_save = findViewById(R.id.checkbox);
        if (ckBox_save != null) {
            String addressStr = null;
            if (MailAddressET_ != null) {
                addressStr = MailAddressET_.getText().toString();
            }
            String passwordStr = null;
            if (PasswordET_ != null) {
                passwordStr = PasswordET_.getText().toString();
            }
            if (ckBox_save.isChecked() && !StringUtils.isEmpty(addressStr) && !StringUtils.isEmpty(passwordStr)) {
                PreferencesUtils.setEMAddressAndPassword(this, addressStr, passwordStr);
            } else {
                PreferencesUtils.removeEMAddressAndPassword(this);
            }
        }
    }

    // 保存済みのメールアドレスとパスワードをViewに適用する
    protected void setIdAndPasswordToView() {
        // Needs both fields to exist. A null tuple means nothing is saved. Loading a pair also
        // ticks the checkbox, so the next successful login keeps saving.
        if (MailAddressET_ != null && PasswordET_ != null) {
            Tuple2<String, String> tuple = PreferencesUtils.getEMAddressAndPassword(this);
            if (tuple != null) {
                MailAddressET_.setText(tuple.first);
                PasswordET_.setText(tuple.second);
                CheckBox ckBox_save = findViewById(R.id.checkbox);
                if (ckBox_save != null) {
                    ckBox_save.setChecked(true);
                }
            }
        }
    }

    // ******************************************
    // Public
    // ******************************************

    protected String getAuthUrl() {
        // Hook for subclasses. checkAndStartLogin sends nothing when it returns an empty string.
        return getString(R.string.co_jsonSmartAuthUrl);
    }

    protected void startGuestAccount() {
        // Guest mode stores the user id "0". The boolean from saveUserId is not checked, so
        // routing happens either way.
        saveUserId("0");
        jumpOrstartEventList();
    }

    protected void startCreateNewAccount() {
        // Device parameters are appended to the URL. The page is opened through the launcher so
        // its result reaches the callback in onCreate. Nothing opens when the URL is empty or the
        // launcher is null.
        String url = EventUtils.appendDeviceQuery(getString(R.string.co_createAndEditAccountUrl), null);
        if (!StringUtils.isEmpty(url)) {
            Intent intent = ContainerWebViewBrowserActivity.createIntent(this, url, R.string.co_createNewAccount);
            if (mCreateAccountResultLauncher != null) {
                mCreateAccountResultLauncher.launch(intent);
            }
        }
    }

    protected void startResetAccount() {
        // Opened with startActivity because no result is expected from the reset page.
        String url = getString(R.string.co_doYouForgetPasswordUrl);
        url = EventUtils.appendDeviceQuery(url, null);
        Intent intent = ContainerWebViewBrowserActivity.createIntent(this,
                url, R.string.co_ForgotPassword);
        startActivity(intent);
    }

    protected void startEventList() {
        // Finishing removes the login screen from the back stack.
        Intent intent = new Intent(this, EventListActivity.class);
        startActivity(intent);
        finish();
    }

    protected void startOnePasMainAcivity() {
        // The intent may be null. In that case nothing is started, but this activity still
        // finishes.
        Intent intent = OnePasMainActivity.createIntent(this);
        if (intent != null) {
            startActivity(intent);
        }
        finish();
    }

    protected boolean saveUserId(final String newUserId) {
        // A return value above zero from SysLogin.setUserId counts as success.
        return SysLogin.setUserId(this, newUserId) > 0;
    }

    protected void jumpOrstartEventList(){
        // In OnePas mode the screen always returns RESULT_OK and closes, adding isLogin=true only
        // when it was not the start screen. Otherwise a non-start screen returns RESULT_OK with
        // isLogin=true, and the start screen opens the event list.
        if( MySociety.isOnepas() ){
            Intent intent = new Intent();
            if (!mIsStartScreen){
                intent.putExtra(INTENT_KEY_IS_LOGIN, true);
            }
            setResult(Activity.RESULT_OK, intent);
            finish();
        }else{
            if (!mIsStartScreen){
                Intent intent = new Intent();
                intent.putExtra(INTENT_KEY_IS_LOGIN, true);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }else{
                startEventList();
            }
        }
    }

    // ******************************************
    // Web API Call
    // ******************************************

    protected String buildAuthJson(final String addressStr, final String passwordStr) {
        // Hook for subclasses that send a different login payload.
        return JSONUtils.buildSendLogin(addressStr, passwordStr);
    }

    // ******************************************
    //  Util
    // ******************************************

    protected void setStatusBarColor() {
        setStatusBarBackground(ContextCompat.getColor(this, R.color.containerTheme));
    }

    //画面幅の調整が終わった後、
    private void replaceWeightToFix(){
        // 幅が完全に決定したので、高さのみLinearLayout.LayoutParamsを高さを再設定。
        int [] ids = getWeightViewIds();
        // Once widths are final, each section listed by getWeightViewIds gets its measured height
        // (bottom minus top) as a fixed height. For example, a view spanning 0 to 900 gets height
        // 900. LinearLayout.LayoutParams assumes the parent is a LinearLayout.
        for (int id : ids){
            View view = findViewById(id);
            if (view != null) {
                view.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        view.getBottom() - view.getTop()));
            }
        }
        ScrollView scrollView = findViewById(R.id.rootScroll);
        if (scrollView != null) {
            // Turning fillViewport off stops the scroll view from stretching its child, so the
            // frozen heights remain the content size.
            scrollView.setFillViewport(false);
        }
    }

    // ******************************************
    //  Layout
    // ******************************************

    protected int getLayoutResource() {
        // Default form layout. Subclasses may return another one.
        return R.layout.login3_view;
    }

    private void setBackgroundImg() {
    }

    private void setHeader() {
        View view = findViewById(R.id.header);
        if (view != null) {
            // The header is hidden on the start screen. Its Cancel button just finishes without
            // setting a result, so the caller receives RESULT_CANCELED.
            view.setVisibility(mIsStartScreen ? View.GONE : View.VISIBLE);
        }
        TextView headerTitle = findViewById(R.id.headertitle);
        if (headerTitle != null) {
            headerTitle.setText(R.string.co_loginOnly);
        }
        Button button = findViewById(R.id.headerLeftButton);
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setText(R.string.co_cancel);
            button.setOnClickListener((v) -> {
                finish();
            });
        }
    }

    private void setHeaderSpace() {
    }

    private void setBody() {
        View view = findViewById(R.id.titleLogo1);
        TextView guestLoginGuidance = findViewById(R.id.guestLoginGuidance);
        // On the start screen the logo shows and the guidance is hidden and unscrollable.
        // Otherwise the logo is hidden and the guidance scrolls on its own.
        if( view != null && guestLoginGuidance != null ){
            if( mIsStartScreen ){
                view.setVisibility(View.VISIBLE);
                guestLoginGuidance.setVisibility(View.GONE);
                guestLoginGuidance.setMovementMethod(null);//スクロールをおふ
                guestLoginGuidance.setOnTouchListener(null);
            }else{
                view.setVisibility(View.GONE);
                guestLoginGuidance.setVisibility(View.VISIBLE);
                guestLoginGuidance.setMovementMethod(ScrollingMovementMethod.getInstance());//スクロールをオン
                // Asking the parent not to intercept lets the guidance text scroll instead of
                // rootScroll. Returning false keeps the view's own touch handling.
                guestLoginGuidance.setOnTouchListener((v, event) -> {
                    // このビューがタッチされたときは、親がスクロールしないようにします。
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                });
            }
        }

        // 背景をセット
        setBackgroundImg();

        // If either field is missing, the method returns early, and the login, guest, reset, info
        // and entry controls below are never wired.
        MailAddressET_ = findViewById(R.id.mailAddress);
        if (MailAddressET_ == null)
            return;
        PasswordET_ = findViewById(R.id.password);
        if (PasswordET_ == null)
            return;
        TextInputLayout passwordField = findViewById(R.id.passwordField);
        // The visibility icon is tinted with loginText. SRC_IN keeps only the tint color inside
        // the icon's shape.
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_password_visibility_selector, null);
        if (passwordField != null && drawable != null) {
            drawable.setTint(ContextCompat.getColor(this, R.color.loginText));
            drawable.setTintMode(PorterDuff.Mode.SRC_IN);
            passwordField.setEndIconDrawable(drawable);
        }

        // ログイン時の入力保持
        setIdAndPasswordToView();

        // EditText が編集された際のリスナーを設定
        setLoginBtnEnable(isSetText(MailAddressET_, PasswordET_));
        // Both watchers apply one rule: the login button is enabled only when both fields are
        // non-empty. For example, "a@b" with an empty password leaves it disabled.
        MailAddressET_.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setLoginBtnEnable(isSetText(MailAddressET_, PasswordET_));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Both fields send the IME GO action to execIMEAction, so pressing it on either one starts
        // the login.
        MailAddressET_.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return execIMEAction(actionId);
            }
        });
        PasswordET_.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setLoginBtnEnable(isSetText(MailAddressET_, PasswordET_));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        PasswordET_.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                return execIMEAction(actionId);
            }
        });

        LogignBtn_ = findViewById(R.id.loginBtn);
        if (LogignBtn_ != null) {
            // checkAndStartLogin repeats the empty checks, so a tap with an empty field does
            // nothing.
            LogignBtn_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkAndStartLogin();
                }
            });
        }

        TextView guestBtn = findViewById(R.id.newRegistrationBtn);
        if (guestBtn != null) {
            // The same button is the guest start (user id "0") on the start screen, and account
            // creation everywhere else.
            if (mIsStartScreen) {
                guestBtn.setText(R.string.co_startWithoutLogin);
                guestBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startGuestAccount();
                    }
                });
            } else {
                guestBtn.setText(R.string.co_createAccount);
                guestBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startCreateNewAccount();
                    }
                });
            }
        }

        TextView forgetBtn = findViewById(R.id.passwordForget);
        if (forgetBtn != null) {
            forgetBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startResetAccount();
                }
            });
        }

        // Info(TopPage): 行き先のある画面でだけ「こちら」リンクを出す
        TextView topInformationView = findViewById(R.id.topInformationView);
        // The span is null unless the screen was opened with INTENT_BACK_TO_MEMBER_NO_LOGIN true.
        // In that case the view is hidden, but its text is still set.
        ClickableSpan infoSpan = createInfoClickableSpan();
        if (topInformationView != null) {
            topInformationView.setVisibility(infoSpan != null ? View.VISIBLE : View.GONE);
            topInformationView.setText(StringUtils.setClickableToText(
                    getString(R.string.op_tmpjspcNeedLoginInfoLinkText),
                    infoSpan,
                    getString(getInfoTextId())
            ));
            // LinkMovementMethod is needed for the ClickableSpan inside the text to receive
            // clicks.
            topInformationView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // 学会登録ボタン
        Button entryBtn = findViewById(R.id.entrySocietyBtn);
        if (entryBtn != null) {
            entryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The browser intent may be null, and then nothing is launched.
                    Intent intent = UiUtils.createIntentBrowser(
                            getString(R.string.op_tmpjspcEntrySocietyUrl));
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            });
        }

    }

    // 「こちら」リンク: 会員ログインから開かれた時だけ、会員ログインへ戻る
    protected ClickableSpan createInfoClickableSpan() {
        // Hook for subclasses. A null return hides the info text in setBody.
        return getIntent().getBooleanExtra(LoginMemberActivity.INTENT_BACK_TO_MEMBER_NO_LOGIN, false)
                ? new InfoClickableSpan(this) : null;
    }

    protected int getInfoTextId() {
        return R.string.op_backToMemberLoginInformation;
    }

    private int[] getWeightViewIds(){
        // Both sections must be LinearLayout children, because replaceWeightToFix gives them
        // LinearLayout.LayoutParams.
        return new int[]{R.id.topLayout, R.id.bottomLayout};
    }

    protected void scrollUp(){
        //レイアウト調整完了してからスクロールさせなければ、大きさが反映されていないことがあるので。
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                View topLayout = findViewById(R.id.topLayout);
                if (topLayout != null) {
                    int scrollY = topLayout.getBottom() / 2;
                    ScrollView scrollView = findViewById(R.id.rootScroll);
                    if (scrollView != null) {
                        scrollView.smoothScrollTo(0, scrollY);
                    }
                }
            }
        }, 100);
    }

    /**
     * Hook called on every height shrink. The base version ignores the coordinates and always uses
     * scrollUp.
     */
    protected void moveUp(int top, int bottom){
        scrollUp();
    }

    private void scrollUpCustom(int left, int right){
    }

    private void setScrollVChangeLister() {
        View view = findViewById(R.id.rootScroll);
        if (view != null) {
            // The listener stays attached for the activity's life. It fires only when the bottom
            // shrinks, for example from 1600 to 1000, and never when the bottom grows.
            view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // 高さが縮んだ（ソフトキーボード表示など）ときに上へスクロールする
                    if (bottom < oldBottom) {
                        moveUp(top, bottom);
                    }
                }
            });
        }
    }

    // ******************************************
    //  Event Action
    // ******************************************

    protected void checkAndStartLogin() {
        String addressStr = null;
        if (MailAddressET_ != null) {
            addressStr = MailAddressET_.getText().toString();
        }
        // Empty input returns silently, with no message, before the keyboard is hidden or the
        // network is touched.
        if (StringUtils.isEmpty(addressStr))
            return;
        String passwordStr = null;
        if (PasswordET_ != null) {
            passwordStr = PasswordET_.getText().toString();
        }
        if (StringUtils.isEmpty(passwordStr))
            return;
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Both fields are non-null here, because the empty checks above return when either is
            // missing.
            imm.hideSoftInputFromWindow(MailAddressET_.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(PasswordET_.getWindowToken(), 0);
        }

        if (!Common.isConnected(this)) {
            // With no connection an alert is shown (14 in OnePas mode, otherwise 2) and no request
            // is sent.
            showAlertDialog(MySociety.isOnepas() ? 14 : 2);
            return;
        }

        String json = buildAuthJson(addressStr, passwordStr);
        String url = getAuthUrl();
        if (!StringUtils.isEmpty(url)) {
            // Cancelling only dismisses the progress dialog. Completion dismisses it and hands the
            // result to postLogin.
            mTask = new HttpAsync(new HttpAsyncCallback<String>() {
                @Override
                public void onCancelled(HttpResult<String> tResult, int requestCode) {
                    dismissProgressDialog();
                }

                @Override
                public void onComplete(HttpResult<String> tResult, int requestCode) {
                    dismissProgressDialog();
                    postLogin(tResult);
                }
            });
            // Assumes the application class is MyScheduleApplication, whose executor and
            // mainHandler run the request and deliver callbacks.
            MyScheduleApplication application = (MyScheduleApplication) getApplication();
            // Request code 2. The progress dialog is shown only when requestPost returns 0.
            int result = mTask.requestPost(2,
                    url, json, application.executor, application.mainHandler);
            if (result == 0) {
                showProgressDialog(null, getString(R.string.co_communicating));
            }
        }
    }

    protected void postLogin(HttpResult<String> tResult){
        // Outcomes in order: a null result, a non-timeout exception, empty data or unparseable
        // JSON all show alert 0. A SocketTimeoutException shows alert 1. A status of 0 is success,
        // 508 gets its own message, and any other status shows the server message under
        // co_cantLogin.
        if (tResult == null) {
            showAlertDialog(0);
        } else if (tResult.mException != null) {
            if (tResult.mException instanceof SocketTimeoutException) {
                showAlertDialog(1);
            } else {
                showAlertDialog(0);
            }
        } else if (!StringUtils.isEmpty(tResult.mData)) {
            Tuple3<Integer, String, String> result = JSONUtils.getLoginResponse(tResult.mData);
            if (result == null) {
                showAlertDialog(0);
            } else if (result.first == 0) {
                // 成功
                saveIdAndPassword();
                // The third tuple element is the user id. Routing happens only if it is stored.
                if (saveUserId(result.third)) {
                    jumpOrstartEventList();
                }
            } else {

                if (result.first == 508) {
                    String message = getString(R.string.op_tmpaboutLogin, getString(R.string.app_name));
                    // The title is built by inserting app_name into op_tmpaboutLogin, and the body
                    // is the server message in result.second.
                    showAlertDialog(message, result.second);
                } else {
                    // 失敗
                    showAlertDialog(getString(R.string.co_cantLogin),
                            result.second);
                }
            }
        } else {
            showAlertDialog(0);
        }
    }

    // ******************************************
    //  Event Listener
    // ******************************************

    private static boolean isSetText(final EditText editText1, final EditText editText2) {
        // Both arguments must be non-null. Callers pass the two fields only after setBody has
        // checked them.
        return (editText1.getText().length() != 0) && (editText2.getText().length() != 0);
    }

    private void setLoginBtnEnable(final boolean isEnabled) {
        // The view is looked up each time rather than through LogignBtn_, because setBody calls
        // this before LogignBtn_ is assigned.
        TextView loginBtn = findViewById(R.id.loginBtn);
        if (loginBtn != null) {
            loginBtn.setEnabled(isEnabled);
        }
    }

    private boolean execIMEAction(final int actionId) {
        // Only IME_ACTION_GO is consumed. Returning false for other actions leaves them to the
        // default editor handling.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            // ソフトキーボードの「実行」ボタンを押下 -> ログイン
            checkAndStartLogin();
            return true;
        }
        return false;
    }

    // ******************************************
    //  Intent
    // ******************************************

    static class InfoClickableSpan extends ClickableSpan {
        /**
         * Held weakly, so the span stored in the TextView's text does not keep the activity
         * strongly reachable.
         */
        WeakReference<LoginActivity> mLoginActivityWR;

        public InfoClickableSpan(LoginActivity activity) {
            mLoginActivityWR = new WeakReference<>(activity);
        }

        @Override
        public void onClick(@NonNull View view) {
            if (mLoginActivityWR != null) {
                LoginActivity activity = mLoginActivityWR.get();
                if (activity != null) {
                    // Returns the intent built by LoginMemberActivity.createBackToMemberNoLogin as
                    // a RESULT_OK result and closes this screen.
                    activity.setResult(Activity.RESULT_OK,
                            LoginMemberActivity.createBackToMemberNoLogin());
                    activity.finish();
                }
            }
        }
    }

    protected void swapLoginMemberBackground(int width, int height){
    }

    // ロゴ画像の大きさを画面幅に合わせて調整する
    private void resizeLogo2(){
        ImageView view = findViewById(R.id.logo2);
        if( view != null ){
            // The width is half the display, capped at Common.getPixelFromDip(this, 240), and the
            // height is one fifth of the width. If the cap is 720, a 1080 display gives 540x108
            // and a 1600 display gives 720x144.
            int deviceWidth = Common.getDisplayWidth(this);
            int newWidth = deviceWidth / 2;
            int maxWidth = Common.getPixelFromDip(this,240);
            if( newWidth > maxWidth ){
                newWidth = maxWidth;
            }
            int newHeight = newWidth / 5;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(newWidth, newHeight);
            // Assumes logo2's parent is a RelativeLayout, and centers the logo in it.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.setLayoutParams(params);
        }
    }
}
