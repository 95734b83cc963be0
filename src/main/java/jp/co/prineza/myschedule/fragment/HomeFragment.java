package jp.co.prineza.myschedule.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.asynctask.NotReadCountAsync;
import jp.co.prineza.myschedule.common.UrlUtils;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.dbaccess.Gakkai;
import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.dbaccess.SysSisetu;
import jp.co.prineza.myschedule.dbaccess.TrnBanner;
import jp.co.prineza.myschedule.dbaccess.TrnKoukoku;
import jp.co.prineza.myschedule.dbaccess.TrnSession;
import jp.co.prineza.myschedule.dto.ActivityPropertyDto;
import jp.co.prineza.myschedule.dto.TrnBannerDto;
import jp.co.prineza.myschedule.dto.TrnKoukokuDto;
import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.model.AudioPWCheckActivity;
import jp.co.prineza.myschedule.model.AudioSessionListActivity;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.EventDocdownEnqueteActivity;
import jp.co.prineza.myschedule.model.EventListActivity;
import jp.co.prineza.myschedule.model.GakkaiListActivity;
import jp.co.prineza.myschedule.model.KaijoKaisaiSessionImageActivity;
import jp.co.prineza.myschedule.model.KaijoList2Activity;
import jp.co.prineza.myschedule.model.KaisaiQASessionListActivity;
import jp.co.prineza.myschedule.model.KaisaiSessionList2Activity;
import jp.co.prineza.myschedule.model.KeisikiTopFlatListActivity;
import jp.co.prineza.myschedule.model.LiveSessionListActivity;
import jp.co.prineza.myschedule.model.LuncheonActivity;
import jp.co.prineza.myschedule.model.MainActivity;
import jp.co.prineza.myschedule.model.MenuActivity;
import jp.co.prineza.myschedule.model.MyRegisterActivity;
import jp.co.prineza.myschedule.model.MyResources;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
import jp.co.prineza.myschedule.model.OndemandSessionListActivity;
import jp.co.prineza.myschedule.model.OtherList2Activity;
import jp.co.prineza.myschedule.model.PosterVideoActivity;
import jp.co.prineza.myschedule.model.PosterVideoFlatActivity;
import jp.co.prineza.myschedule.model.PresentationListActivity;
import jp.co.prineza.myschedule.model.SearchActivity;
import jp.co.prineza.myschedule.model.SessionInfoActivity;
import jp.co.prineza.myschedule.model.SettingListActivity;
import jp.co.prineza.myschedule.model.ShisetuActivity;
import jp.co.prineza.myschedule.model.SpecialPageWebViewActivity;
import jp.co.prineza.myschedule.model.SponsorListActivity;
import jp.co.prineza.myschedule.model.TenjiParseImageActivity;
import jp.co.prineza.myschedule.model.TenjiTileListActivity;
import jp.co.prineza.myschedule.model.TodaysHighlightWebViewActivity;
import jp.co.prineza.myschedule.model.TopAuthCheckActivity;
import jp.co.prineza.myschedule.model.VenueActivity;
import jp.co.prineza.myschedule.model.WebViewActivity;
import jp.co.prineza.myschedule.model.WebViewBrowserActivity;
import jp.co.prineza.myschedule.model.WebViewWebIdAuthBrowserActivity;
import jp.co.prineza.myschedule.model.WhatsNewActivity;
import jp.co.prineza.myschedule.model.util.AdClickSender;
import jp.co.prineza.myschedule.model.util.AlertDialogOnPasswordListener;
import jp.co.prineza.myschedule.model.util.AlertDialogUtils;
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.FCMUtils;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.model.util.GakkaiPasswordChecker;
import jp.co.prineza.myschedule.model.util.MyScheProgressDialog;
import jp.co.prineza.myschedule.model.util.Options;
import jp.co.prineza.myschedule.model.util.PreferencesUtils;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.namecard.AuthenticateNCARContract;
import jp.co.prineza.myschedule.namecard.NameCardServer;
import jp.co.prineza.myschedule.namecard.NameCardServerManager;
import jp.co.prineza.myschedule.namecard.NameCardStatus;
import jp.co.prineza.myschedule.namecard.OnNameCardServerPostListener;
import jp.co.prineza.myschedule.network.AsyncCallback;
import jp.co.prineza.myschedule.network.HttpResult;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;
import jp.co.prineza.myschedule.view.util.ViewUtils;
import jp.co.prineza.myschedule.viewmodel.OnCheckPasswordDto;
import jp.co.prineza.myschedule.viewmodel.OnCheckPasswordViewModel;

/**
 * Home tab. Renders a local HTML top page in a WebView and turns its custom-scheme links into
 * screens or tab switches. It also shows a timed full-screen pop-up ad over the page, pushes an
 * unread-news count into the page, and gates two external sites behind name-card or password
 * checks. The audio/view-history flow always passes 6 to NameCardStatus and NameCardServer, and
 * the top-auth flow always passes 8. Keep each number paired with its own flow.
 */
public class HomeFragment extends Fragment implements OnNameCardServerPostListener {
    private static final int REQUEST_START_BROWSER = 1;
    private static final int REQUEST_TOP_AUTH_PASSWORD = 1;
    private static final int REQUEST_TOP_AUTH_NC_CHECK = 3;
    private static final int REQUEST_TOP_AUTH_LOGOUT = 4;
    private static final int REQUEST_TOP_AUTH_CONFIRM = 5;

    private static final int REQUEST_AUDIO_NC_CHECK = 5;
    private static final int REQUEST_AUDIO_CONFIRM = 7;
    private static final int REQUEST_AUDIO_LOGOUT = 8;
    public static final String TAG = "home_fragment";
    public static final String SCHEME_APP_LIVESESSION = "app-livesession";
    public static final String SCHEME_APP_ONDEMANDSESSION = "app-ondemandsession";
    public static final String SCHEME_APP_COSEMINAR = "app-coseminar";
    public static final String SCHEME_APP_CMSINFORMATION = "app-cmsinformation";
    public static final String SCHEME_APP_TOPAUTH = "app-topauth";
    public static final String SCHEME_APP_RELATEDSESSIONLIST = "app-relatedsessionlist";
    public static final String SCHEME_APP_GAKKAISESSIONLIST = "app-gakkaisessionlist";
    public static final String SCHEME_APP_QUESTIONNAIRE = "app-questionnaire";
    public static final String SCHEME_APP_DOCUMENT = "app-document";
    public static final String SCHEME_APP_LOCALPDF = "app-localpdf";
    public static final String SCHEME_APP_VOICE = "app-voice";
    public static final String SCHEME_APP_SICHORIREKI = "app-sichorireki";
    public static final String SCHEME_APP_SESSIONLIST = "app-sessionlist";
    public static final String SCHEME_APP_SPECIALPAGE = "app-specialpage";
    private static final int REQUEST_TOP_AUTH_LOGIN = 2;
    private static final int REQUEST_AUDIO_LOGIN = 6;
    private static final String SHOW_BY_ONDEMAND_LIST = "1";
    private static final String KEY_BROWSER_URL = "keyBrowserUrl";
    private static final String CONTENTS_SHOWING = "SHOWING";
    /**
     * Sentinel with two meanings. For mNotReadCount it means a count request is still running. For
     * the banner row count it means the footer CSS could not be written.
     */
    private static final int COUNTING = -1;
    /**
     * Saved state always stores false under this key, so a recreated fragment treats its first
     * resume as a repeat display.
     */
    private static final String KEY_IS_FIRST_TIME_DISPLAY = "keyisFirstTimeDisplay";
    private NotReadCountAsync mTask;
    private int mNotReadCount;
    private RelativeLayout mAdvertiseLayout;

    private OnCheckPasswordViewModel mOnCheckPasswordVModel;
    private boolean mIsShowAudioNCDialog = false;

    private HomeWebIdAuthDialogFragment mHomeWebIdAuthDialogFragment;
    private AlertDialog mDialog;
    /**
     * Login id kept from a 409 answer. The later logout-login request and its 200 handling reuse
     * it.
     */
    private String mTempNameCardLoginId = null;
    private MyScheProgressDialog mProgressDialog;
    private ActivityResultLauncher<Intent> mNameCardResultLauncher;

    /**
     * Pending top-auth target. It is stored before any async check so a success callback can
     * resume showTopAuthSite with the same values.
     */
    private String mSiteNo;
    private boolean mIsWebView;
    private String mTitle;

    /**
     * Pending view-history target. It is stored before the name-card or password check and read
     * back by showViewHistory.
     */
    private String mMiceVrtlUrl;
    private String mMiceVrtlEventCd;
    private String mMiceVrtlTitle;

    private String mBrowserUrl;
    private boolean mIsFirstTimeDisplay = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The browser URL survives recreation so a confirm dialog still open after rotation can
        // open it on a positive click.
        if (savedInstanceState != null) {
            mBrowserUrl = savedInstanceState.getString(KEY_BROWSER_URL, null);
            mIsFirstTimeDisplay = savedInstanceState.getBoolean(KEY_IS_FIRST_TIME_DISPLAY,true);
        }

        // Must be registered in onCreate, because activity-result launchers have to be registered
        // before the fragment is started. The request code travels in the result, and on success
        // the pending flow resumes using the stored members.
        mNameCardResultLauncher = registerForActivityResult(new AuthenticateNCARContract(), dto -> {
            if (dto.getResultCode() == Activity.RESULT_OK) {
                switch (dto.getRequestCode()) {
                    case REQUEST_TOP_AUTH_NC_CHECK:
                        showTopAuthSite(mSiteNo, mIsWebView, mTitle);
                        break;
                    case REQUEST_AUDIO_NC_CHECK:
                        showViewHistory();
                        break;
                    default:
                        break;
                }
            }
        });

        // Back always leaves for the event list instead of popping anything inside this screen.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                returnEventListActivity();
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(onBackPressedCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.home2_fragment_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page is built before the observer is attached. The observer needs
        // getViewLifecycleOwner, which only exists after the view is created.
        setContents();
        setAudioNameCardCallback();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pauses and resumes WebView processing together with the fragment.
        WebView webView = getContentWebView();
        if (webView != null) {
            webView.onResume();
        }

        // A hidden fragment (another tab in front) does not count as shown; onHiddenChanged drives
        // show and hide for that case. The first visible resume skips the update check and
        // highlight reload because onViewCreated has just loaded the page.
        if (!isHidden()) {
            onShowScreen();
            if (!mIsFirstTimeDisplay) {
                MyResources.updateCheckEventTop(getActivity());
                reloadHighlight();
            } else {
                mIsFirstTimeDisplay = false;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        WebView webView = getContentWebView();
        if (webView != null) {
            webView.onPause();
        }

        if (!isHidden()) {
            onHideScreen();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The overlay is removed and the page blanked while the view still exists. Clearing the
        // page also clears the content tag, so a late badge result does nothing.
        dismissAdvertisement();
        MyResources.cancelUpdateCheck();
        MyResources.dismissCheckDialog();
        removeContents();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnCheckPasswordVModel = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a non-empty URL is saved, so a restore without one reads null.
        if (!StringUtils.isEmpty(mBrowserUrl)) {
            outState.putString(KEY_BROWSER_URL, mBrowserUrl);
        }
        // Always false: after any save, the next resume reloads the highlight.
        outState.putBoolean(KEY_IS_FIRST_TIME_DISPLAY, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            onHideScreen();
        } else {
            onShowScreen();
        }
    }

    @Override
    public void onPreExecuteNameCardServer() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Dismisses any earlier progress dialog first so only one is ever on screen.
        MyScheProgressDialog.dismiss(mProgressDialog);
        mProgressDialog = MyScheProgressDialog.show(activity,
                MyScheProgressDialog.DIALOG_MESSAGE_COMMUNICATING);
    }

    @Override
    public void onPostExecuteNameCardServer(Tuple3<Integer, String, String> result, int tag) {
        MyScheProgressDialog.dismiss(mProgressDialog);
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (result != null) {
            if (result.first == 1) {
                switch (tag) {
                     case REQUEST_AUDIO_LOGIN: {
                        switch (result.second) {
                            case "200": {
                                showViewHistory();
                                break;
                            }
                            case "404": {
                                NameCardStatus.logoutAll(activity);
                                startAudioPWCheckActivity();
                                break;
                            }
                            case "409": {
                                showConfirmDialog(activity,
                                        mTempNameCardLoginId = NameCardStatus.getLoginId(activity, NameCardStatus.TYPE_AUDIO),
                                        23);
                                break;
                            }
                            default:
                                mDialog = Common.showAlertDialog(activity, "", result.third);
                                break;
                        }
                        break;
                     }
                    case REQUEST_AUDIO_LOGOUT: {
                        switch (result.second) {
                            case "200": {
                                // A logout-login success proceeds only if a login id was kept from
                                // the 409 step; otherwise nothing happens.
                                if (!StringUtils.isEmpty(mTempNameCardLoginId)) {
                                    NameCardStatus.login(activity, NameCardStatus.TYPE_AUDIO, mTempNameCardLoginId);
                                    showViewHistory();
                                }
                                break;
                            }
                            case "404": {
                                NameCardStatus.logout(activity, NameCardStatus.TYPE_AUDIO);
                                startAudioPWCheckActivity();
                                break;
                            }
                            default:
                                mDialog = Common.showAlertDialog(activity, "", result.third);
                                break;
                        }
                        break;
                    }
                    case REQUEST_TOP_AUTH_LOGIN:
                        switch(result.second){
                            case "200": {
                                showTopAuthSite(mSiteNo, mIsWebView, mTitle);
                                break;
                            }
                            case "404": {
                                // The top-auth flow logs out only its own name-card type here,
                                // while the audio flow's 404 on login logs out all types.
                                NameCardStatus.logout(activity, NameCardStatus.TYPE_TOP_AUTH);
                                startTopAuthNCActivity(activity);
                                break;
                            }
                            case "409": {
                                showConfirmDialog(activity,
                                        mTempNameCardLoginId = NameCardStatus.getLoginId(activity, NameCardStatus.TYPE_TOP_AUTH),
                                        21);
                                break;
                            }
                            default:{
                                mDialog = Common.showAlertDialog(activity, "", result.third);
                                break;
                            }
                        }
                        break;
                    case REQUEST_TOP_AUTH_LOGOUT:
                        switch(result.second){
                            case "200": {
                                if (!StringUtils.isEmpty(mTempNameCardLoginId)) {
                                    NameCardStatus.login(activity, NameCardStatus.TYPE_TOP_AUTH, mTempNameCardLoginId);
                                    showTopAuthSite(mSiteNo, mIsWebView, mTitle);
                                }
                                break;
                            }
                            case "404": {
                                NameCardStatus.logout(activity, NameCardStatus.TYPE_TOP_AUTH);
                                startTopAuthNCActivity(activity);
                                break;
                            }
                            default: {
                                mDialog = Common.showAlertDialog(activity, "", result.third);
                            }
                        }
                        break;
                    default:
                        break;
                }
            } else {
                mDialog = Common.showAlertDialog(activity, "", result.third);
            }
        } else {
            mDialog = Common.showAlertDialog(activity, "",
                    getString(R.string.ja_serverResponseError));
        }
    }

    @Override
    public void onCancelledNameCardServer(Tuple3<Integer, String, String> result, int tag) {
        MyScheProgressDialog.dismiss(mProgressDialog);
    }

    /**
     * Password dialog callback. Only REQUEST_TOP_AUTH_PASSWORD continues to the site; other
     * request types are ignored.
     */
    public void onTopAuthPasswordPassed(int requestType) {
        switch (requestType) {
            case REQUEST_TOP_AUTH_PASSWORD:
                showTopAuthSite(mSiteNo, mIsWebView, mTitle);
                break;
            default:
                break;
        }
    }

    public void onTopAuthPasswordInvalid(int requestType) {
        if (requestType == REQUEST_TOP_AUTH_PASSWORD) {
            FragmentActivity activity = getActivity();
            // The error dialog is shown only while resumed, so a result arriving in the background
            // shows nothing.
            if (activity != null && isResumed()) {
                UiUtils.showAlertDialog(activity, 13);
            }
        }
    }

    public void onTopAuthNegativeClick(int requestType) {
    }

    private void setAudioNameCardCallback() {
        FragmentActivity activity = getActivity();
        // Activity-scoped ViewModel, shared with other components of the same activity rather than
        // tied to this fragment.
        ViewModelProvider viewModelProvider = new ViewModelProvider(activity);
        mOnCheckPasswordVModel = viewModelProvider.get(OnCheckPasswordViewModel.class);
        mOnCheckPasswordVModel.getOnCheckPasswordData().observe(getViewLifecycleOwner(),
                new Observer<OnCheckPasswordDto>() {
                    @Override
                    public void onChanged(OnCheckPasswordDto onCheckPasswordDto) {
                        // A null value arrives after initResult clears the data and is ignored.
                        if (onCheckPasswordDto == null) {
                            return;
                        }

                        // LiveData hands its last value to a new observer, for example after the
                        // view is recreated. The flag ensures a result is handled only when this
                        // fragment opened the audio password dialog. Result 1 continues to the
                        // view history and result 2 shows the invalid-password alert.
                        if (mIsShowAudioNCDialog && onCheckPasswordDto.requestCode == REQUEST_AUDIO_NC_CHECK) {
                            switch (onCheckPasswordDto.result) {
                                case 1:
                                    showViewHistory();
                                    break;
                                case 2: {
                                    try {
                                        FragmentActivity activity = getActivity();
                                        if (activity != null) {
                                            UiUtils.showAlertDialog(activity, 13);
                                        }
                                    } catch (ClassCastException e) {
                                        // 何もしない
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                            // メンバ変数を初期化
                            mIsShowAudioNCDialog = false;
                            if (mOnCheckPasswordVModel != null) {
                                mOnCheckPasswordVModel.initResult();
                            }
                        }
                    }
                });
    }

    /**
     * Returns true when a visible overlay was closed, so the caller can treat the back press as
     * consumed.
     */
    public boolean isDismissAdvertisement() {
        if (!isHidden() && isShowAdvertisement()) {
            dismissAdvertisement();
            return true;
        } else {
            return false;
        }
    }

    public void onConfirmDialogPositiveClick(int requestCode) {
        switch (requestCode) {
            // mBrowserUrl is set when an app-browser link asks for confirmation before opening.
            case REQUEST_START_BROWSER:
                if (mBrowserUrl != null) {
                    startBrowser(mBrowserUrl);
                }
                break;
            // The user agreed to take over the login. A logout-login request is sent with the kept
            // id, and its answer comes back under the matching LOGOUT tag.
            case REQUEST_AUDIO_CONFIRM:
                // 再発行のユーザー情報を上書き
                NameCardServerManager serverManager = new NameCardServerManager(getActivity(), this);
                serverManager.postLogoutLoginAsync(
                        NameCardStatus.TYPE_AUDIO,
                        REQUEST_AUDIO_LOGOUT, mTempNameCardLoginId);
                break;
            case REQUEST_TOP_AUTH_CONFIRM:
                // 再発行のユーザー情報を上書き
                serverManager = new NameCardServerManager(getActivity(), this);
                serverManager.postLogoutLoginAsync(
                        NameCardStatus.TYPE_TOP_AUTH,
                        REQUEST_TOP_AUTH_LOGOUT, mTempNameCardLoginId);
                break;
        }
    }

    /**
     * Declining the forced login logs out that flow's name-card type; other request codes change
     * nothing.
     */
    public void onConfirmDialogNegativeClick(int requestCode) {
        int type = -1;
        switch (requestCode) {
            case REQUEST_AUDIO_CONFIRM: {
                // NameCard再発行を最後まで拒否した場合はログアウトする
                type = NameCardStatus.TYPE_AUDIO;
                break;
            }
            case REQUEST_TOP_AUTH_CONFIRM: {
                // NameCard再発行を最後まで拒否した場合はログアウトする
                type = NameCardStatus.TYPE_TOP_AUTH;
                break;
            }
        }
        if (type != -1) {
            NameCardStatus.logout(getActivity(), type);
        }
    }

    /**
     * A confirm dialog is not shown while the fragment is not resumed, so the 409 answer is
     * dropped in that case.
     */
    private void showConfirmDialog(FragmentActivity activity, CharSequence loginId, int type) {
        if (activity == null) {
            return;
        }

        if (isResumed()) {
            UiUtils.showConfirmForcefullyLogout(activity, loginId, type);
        }
    }

    /**
     * Runs on every resume while visible and on every un-hide. It starts push registration,
     * refreshes the badge, may show the pop-up ad, may open the startup web-id dialog, and hides
     * the host's tab bar.
     */
    private void onShowScreen() {
        ViewUtils.setStatusBarBackground(getActivity(),
                ContextCompat.getColor(getActivity(), android.R.color.black));

        Context context = getActivity();
        FCMUtils.startRegistration(context.getApplicationContext(), 2);

        showBadgeCount();

        // One timestamp is used both for the interval check and as the stored last-shown time, so
        // the two always agree.
        long dateTimeMillis = Calendar.getInstance().getTimeInMillis();
        if (shouldShowAdvertisement(dateTimeMillis)) {
            Advertisement adv = null;
            // With the ad banner API, term ads rotate ahead of no-term ads. Without it, records
            // rotate in display order.
            if (EventUtils.existsAdBannerAPI(requireContext())) {
                Advertisement showAd = getShowAdvertisement();
                if (showAd != null) {
                    adv = showAd;
                }
            } else {
                adv = getNextAdvertisement();
            }

            if (adv != null) {
                // The time and position are stored only when the overlay was really added. A
                // refused attempt, such as an overlay already up, retries on the next show.
                if (showAdvertisement(adv)) {
                    setAdvertisementShownDate(dateTimeMillis);
                    // The position goes under the setting that matches the ad's kind, which is the
                    // same setting getShowAdAndAdType reads back for that kind.
                    SysSettei.setSysSettei(context,
                            adv.mHasTerm ? SysSettei.KEY_TERM_AD_LAST_ORDER : SysSettei.KEY_NO_TERM_AD_LAST_ORDER,
                            adv.mDisplayOrder);
                }
            }
        }

        FragmentActivity fragmentActivity = getActivity();
        // Opened at most once per fragment instance. The tag lookup also prevents a second copy
        // when the fragment was recreated with the dialog still attached.
        if (mHomeWebIdAuthDialogFragment == null && SysSettei.showStartupWebidAuth(requireContext())) {
            // 既に次のダイアログが開かれていないかどうかをチェック
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            if (fragmentManager.findFragmentByTag("home_web_id_auth_dialog") == null) {
                mHomeWebIdAuthDialogFragment = new HomeWebIdAuthDialogFragment();
                mHomeWebIdAuthDialogFragment.show(fragmentActivity.getSupportFragmentManager().beginTransaction(),
                        "home_web_id_auth_dialog");
            }
        }

        if (isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof MainActivity) {
                ((MainActivity)activity).setTabVisibility(false);
            }
        }
    }

    private void onHideScreen() {
        // A hidden screen stops counting. A cancelled task sets the count to 0 through
        // onCancelled.
        if (mTask != null) {
            mTask.cancel();
            mTask = null;
        }
    }

    private void setContents() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        String htmlText;
        // Only the banner-API path writes the footer CSS and fills the banner and highlight
        // placeholders.
        if (EventUtils.existsAdBannerAPI(requireContext())) {
            htmlText = editHtmlAndWriteCss();
        } else {
            htmlText = editHtml();
        }

        WebView webView = getContentWebView();
        if (webView == null) {
            return;
        }

        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Both overloads route through startFunctions, because the String form is the one called
        // on older platform versions. Returning true stops the WebView from loading the link
        // itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return startFunctions(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return startFunctions(request.getUrl().toString());
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // コンテンツ表示中を示すタグ
                view.setTag(CONTENTS_SHOWING);
                // Covers both orders of events. If the count is already known it is pushed now; if
                // it is still COUNTING, postNotReadCount pushes it through setBadge when the task
                // ends. Negative counts are sent as 0.
                if (mNotReadCount != COUNTING) {
                    view.evaluateJavascript("javascript:setBadgeNumber(" +
                                    Integer.toString(mNotReadCount > 0 ? mNotReadCount : 0) + ");",
                            null);
                }
            }
        });
        // The image directory is used as the base URL so relative image and CSS paths in the HTML
        // resolve there.
        webView.loadDataWithBaseURL(FileUtils.getBaseUrlImg(activity), htmlText, "text/html", "UTF-8", "about:blank");
    }

    private String editHtml() {
        String htmlText = FileUtils.readFromHtmlDir(requireContext(), ResourceConverter.convertFile("top_ja.html"));

        // Style markers: STYLEDISABLEDn for the current style is removed, and every other marker
        // becomes "disabled". For style 2, "STYLEDISABLED2" disappears while "STYLEDISABLED1" and
        // "STYLEDISABLED3" turn into "disabled". The exact replace must run before the regex, or
        // every style would be disabled.
        htmlText = htmlText.replace(
                "STYLEDISABLED" + Integer.toString(getStyleNo()), "");

        return htmlText.replaceAll("STYLEDISABLED[0-9]+", "disabled");
    }

    private String editHtmlAndWriteCss() {
        // animation
        int time = 0;
        String banner = "";
        int rowCount = 0;
        List<TrnBannerDto> trnBannerList = TrnBanner.getBannerList(requireContext());
        if (!trnBannerList.isEmpty()) {
            // Preset to COUNTING so an exception from writeFooterCss leaves the failure value. An
            // empty banner list leaves rowCount at 0, the interval at 0 and no slide banner HTML.
            rowCount = COUNTING;
            try {
                rowCount = writeFooterCss(trnBannerList);
            } catch (Exception e) {
                rowCount = COUNTING;
            }
            if (rowCount != COUNTING) {
                // The setting is in seconds and is turned into milliseconds below. A setting of 5
                // becomes {AUTOPLAY_TIME} 5000.
                time = SysSettei.getIntSysSettei(requireContext(), SysSettei.KEY_BANNER_AUTOPLAY);
                banner = getSlideBanner(trnBannerList);
            } else {
                time = 0;
            }
        } else {
            time = 0;
        }

        String htmlText = FileUtils.readFromHtmlDir(requireContext(), ResourceConverter.convertFile("top_ja.html"));

        // highlight
        String highlightUrl = "";
        String highlightBaseUrl = "";
        boolean hasHighlight = TrnSession.hasHighlightImageInAllRecord(requireContext());
        if (hasHighlight) {
            // The highlight URL stays empty when no session has a highlight image or when no
            // post-event URL is configured.
            highlightBaseUrl = UrlUtils.getPostEventUrlAddPath(requireContext(),
                    UrlUtils.PATH_HIGHLIGHT_SLIDE);
            if (highlightBaseUrl != null) {
                Uri.Builder builder = Uri.parse(highlightBaseUrl).buildUpon();
                builder.appendQueryParameter("lang",
                        ResourceConverter.getLanguageCode());
                highlightUrl = builder.toString();
            }
        } else {
            highlightUrl = "";
        }

        htmlText = htmlText.replace("STYLEDISABLED" + Integer.toString(getStyleNo()), "");
        htmlText = htmlText.replaceAll("STYLEDISABLED[0-9]+", "disabled");
        htmlText = htmlText.replace("{AUTOPLAY_TIME}", Integer.toString(time * 1000));
        // {BANNER_COUNT} is -1 when the CSS could not be written, 0 for no banners, otherwise the
        // banner count.
        htmlText = htmlText.replace("{BANNER_COUNT}", Integer.toString(rowCount));
        htmlText = htmlText.replace("{SLIDE_BANNER}", banner);
        htmlText = htmlText.replace("{HIGHLIGHT_URL}", highlightUrl);
        // Connectivity is baked in when the page is built and is not updated until the page is
        // rebuilt.
        return htmlText.replace("{INTERNET_CONNECT}", (Common.isConnected(requireContext()) ? "1" : "0"));
    }

    /**
     * Picks a layout style from height / width. 1080x2340 gives 2.17, so style 2. 1080x1920 gives
     * 1.78, so style 1. 1536x2048 gives 1.33, so style 3. Both thresholds are strict, so a ratio
     * of exactly 1.84 gives style 1.
     */
    private int getStyleNo() {
        int width = Common.getDisplayWidth(getActivity());
        int height = Common.getDisplayHeight(getActivity());
        final double RATIO_STYLE2 = 1.84;
        final double RATIO_STYLE1 = 1.41;
        double ratio = (double) height / width;
        int styleNo = 3;
        if (ratio > RATIO_STYLE2) {
            styleNo = 2;
        } else if (ratio > RATIO_STYLE1) {
            styleNo = 1;
        } else {
            styleNo = 3;
        }
        return styleNo;
    }

    private void removeContents() {
        WebView webView = getContentWebView();
        if (webView == null) {
            return;
        }

        // The tag is cleared so setBadge stops pushing counts into the blanked page.
        webView.setTag(null);
        webView.loadUrl("about:blank");
    }

    /**
     * Fixed schemes are handled first, then the scheme table. Returning false lets the WebView
     * load the URL normally.
     */
    private boolean startFunctions(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        switch (scheme) {
            case "app-return":
                returnEventListActivity();
                return true;

            case "app-language":
                changeLanguage();
                return true;

            case "app-browser": {
                String title = uri.getQueryParameter("t");
                String logout = uri.getQueryParameter("logout");
                // t または logout が指定されていればMyRegisterActivityを表示する
                if (!StringUtils.isEmpty(title) || !StringUtils.isEmpty(logout)) {
                    Intent intent = MyRegisterActivity.createIntent(getActivity(),
                            uri.getQueryParameter("q"),
                            title == null ? "" : title,
                            logout == null ? "" : logout);
                    if (intent != null) {
                        startActivity(intent);
                    }
                    return true;
                }
                String browserPop = uri.getQueryParameter("popup");
                // popup=no opens at once. Otherwise a confirm dialog is shown, and the URL is kept
                // for onConfirmDialogPositiveClick.
                if ("no".equals(browserPop)) {
                    startBrowser(url);
                } else {
                    UiUtils.showConfirmDialog(getActivity(), UiUtils.CONFIRM_OPEN_BROWSER, 17);
                    mBrowserUrl = url;
                }
                return true;
            }
            case "app-banner":
                showBannerPage(uri);
                return true;

            case "app-highlight":
                showHighlight(null);
                return true;

            case "app-session": {
                String text = uri.getAuthority();
                if (!StringUtils.isEmpty(text)) {
                    showSession(text, null);
                }
                return true;
            }
        }
        if (startAnotherActivity(url)) {
            return true;
        }
        return false;
    }

    private void showBannerPage(Uri uri) {
        String q = uri.getQueryParameter("q");
        String bannerId = uri.getQueryParameter("id");

        if (q == null) {
            return;
        }

        Uri uriQ = Uri.parse(q);
        if (uriQ != null) {
            String scheme = uriQ.getScheme();
            if (scheme != null) {
                switch (scheme) {
                    case "highlight":
                        showHighlight(bannerId);
                        return;
                    case "session":
                        // Here the session key is the host of q, while app-session links use the
                        // authority. The two differ only when a port or user part is present.
                        showSession(uriQ.getHost(), bannerId);
                        return;
                }
            }
        }

        Intent intent = UiUtils.createIntentBrowser(q);
        if (intent != null) {
            startActivity(intent);
        }
        if (!StringUtils.isEmpty(bannerId)) {
            sendClickLog(Integer.parseInt(bannerId));
        }
    }

    private void showSession(String text, String bannerId) {
        if (StringUtils.isEmpty(text)) {
            return;
        }

        // セッション情報Activityを表示
        Intent intent = new Intent(getActivity(), SessionInfoActivity.class);
        intent.putExtra("text", text);
        startActivity(intent);

        if (!StringUtils.isEmpty(bannerId)) {
            sendClickLog(Integer.parseInt(bannerId));
        }
    }

    private void showHighlight(String bannerId) {
        Intent intent = TodaysHighlightWebViewActivity.createIntent(requireContext());
        if (intent != null) {
            startActivity(intent);
        }
        if (!StringUtils.isEmpty(bannerId)) {
            sendClickLog(Integer.parseInt(bannerId));
        }
    }

    /**
     * Toggles the language, then restarts MainActivity in a cleared task and finishes this
     * activity so every screen is rebuilt with the new resources.
     */
    private void changeLanguage() {
        Activity activity = getActivity();
        ResourceConverter.toggleLanguage(activity);
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (activity != null) {
            activity.finish();
        }
        startActivity(intent);
    }

    private void startBrowser(String url) {
        // Opens the q parameter of the app-browser link, not the link itself.
        Intent intent = UiUtils.createIntentBrowser(Uri.parse(url).getQueryParameter("q"));
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * The first table entry with the same scheme wins. An entry without a class means a tab
     * switch. The table is rebuilt on every call.
     */
    private boolean startAnotherActivity(String url) {
        String scheme = Uri.parse(url).getScheme();
        ActivityPropertyDto dto = null;
        for (ActivityPropertyDto d : constructActivityPropertyList()) {
            if (scheme.equals(d.getAppScheme())) {
                dto = d;
                break;
            }
        }

        if (dto == null) {
            return false;
        }

        if (dto.getCls() != null) {
            // Entries flagged true get their intent and extras from startActivityWithExtra; others
            // start their class plainly.
            if (dto.isExtra()) {
                startActivityWithExtra(url, dto);
            } else {
                startActivity(new Intent(getActivity(), dto.getCls()));
            }
            return true;
        } else {
            switchToTab(scheme);
            return true;
        }
    }

    private void returnEventListActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            // Update checking is cancelled before leaving the event's screens.
            MyResources.cancelUpdateCheck();
            Intent intent = new Intent(
                    getActivity(), EventListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Scheme table. An entry flagged true needs a case in startActivityWithExtra, because its
     * default case starts nothing. An entry with a null class needs a case in switchToTab.
     */
    private List<ActivityPropertyDto> constructActivityPropertyList() {
        List<ActivityPropertyDto> list = new ArrayList<>();
        list.add(new ActivityPropertyDto("app-now", KaisaiSessionList2Activity.class, false));
        list.add(new ActivityPropertyDto("app-overview", null, false));
        list.add(new ActivityPropertyDto("app-floor", KaijoList2Activity.class, true));
        list.add(new ActivityPropertyDto("app-messages", WhatsNewActivity.class, false));
        list.add(new ActivityPropertyDto("app-information", MenuActivity.class, false));
        list.add(new ActivityPropertyDto("app-search", null, false));
        list.add(new ActivityPropertyDto("app-speakers", SearchActivity.class, true));
        list.add(new ActivityPropertyDto("app-program", SearchActivity.class, true));
        list.add(new ActivityPropertyDto("app-mylist", null, false));
        list.add(new ActivityPropertyDto("app-schedule", null, false));
        list.add(new ActivityPropertyDto("app-eposter", PosterVideoActivity.class, true));
        list.add(new ActivityPropertyDto("app-exhibitors", TenjiTileListActivity.class, true));
        list.add(new ActivityPropertyDto("app-sponsors", SponsorListActivity.class, false));
        list.add(new ActivityPropertyDto("app-venues", VenueActivity.class, false));
        list.add(new ActivityPropertyDto("app-areaguide", ShisetuActivity.class, false));
        list.add(new ActivityPropertyDto("app-remotehtml", WebViewBrowserActivity.class, true));
        list.add(new ActivityPropertyDto("app-myregistration", MyRegisterActivity.class, true));
        list.add(new ActivityPropertyDto("app-help", WebViewActivity.class, true));
        list.add(new ActivityPropertyDto("app-settings", SettingListActivity.class, false));
        list.add(new ActivityPropertyDto("app-qatweet", KaisaiQASessionListActivity.class, false));
        list.add(new ActivityPropertyDto("app-localhtml", WebViewActivity.class, true));
        list.add(new ActivityPropertyDto("app-luncheon", LuncheonActivity.class, true));
        list.add(new ActivityPropertyDto("app-instruction", LuncheonActivity.class, true));
        list.add(new ActivityPropertyDto("app-presentationlist", PresentationListActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_QUESTIONNAIRE, EventDocdownEnqueteActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_DOCUMENT, EventDocdownEnqueteActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_LOCALPDF, WebViewActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_VOICE, AudioSessionListActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_ONDEMANDSESSION, OndemandSessionListActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_LIVESESSION, LiveSessionListActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_COSEMINAR, WebViewBrowserActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_CMSINFORMATION, WhatsNewActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_TOPAUTH, WebViewBrowserActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_RELATEDSESSIONLIST, OtherList2Activity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_GAKKAISESSIONLIST, GakkaiListActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_SICHORIREKI, WebViewBrowserActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_SESSIONLIST, KeisikiTopFlatListActivity.class, true));
        list.add(new ActivityPropertyDto(SCHEME_APP_SPECIALPAGE, SpecialPageWebViewActivity.class, true));
        return list;
    }

    /**
     * Builds the intent for a table entry from the link's query. A missing required parameter
     * returns without starting anything. Some cases run their own flow (sichorireki, localpdf,
     * topauth, document with password) and leave intent null.
     */
    private void startActivityWithExtra(String url, ActivityPropertyDto dto) {
        Activity activity = getActivity();
        Uri uri = Uri.parse(url);
        Intent intent = null;
        switch(dto.getAppScheme()){
            case "app-remotehtml": {
                String remoteHtmlUrl = uri.getQueryParameter("q");
                if (StringUtils.isEmpty(remoteHtmlUrl)) {
                    return;
                }
                String remoteHtmlTitle = uri.getQueryParameter("t");
                if (StringUtils.isEmpty(remoteHtmlTitle)) {
                    remoteHtmlTitle = "";
                }

                String backbutton = uri.getQueryParameter("backbutton");
                String forceDark = uri.getQueryParameter("forcedark");
                final String uid = uri.getQueryParameter("uid");

                // The back button is on unless backbutton=no. Force-dark and uid apply only when
                // the value is exactly "yes".
                intent = WebViewBrowserActivity.createIntent(activity,
                        remoteHtmlUrl,
                        remoteHtmlTitle,
                        !"no".equals(backbutton),
                        "yes".equals(forceDark),
                        "yes".equals(uid));
                break;
            }
            case "app-localhtml": {
                String fileName = uri.getQueryParameter("q");
                if (StringUtils.isEmpty(fileName)) {
                    return;
                }
                String localHtmlTitle = uri.getQueryParameter("t");
                if (StringUtils.isEmpty(localHtmlTitle)) {
                    localHtmlTitle = "";
                }
                intent = new Intent(activity, WebViewActivity.class);
                intent.putExtra("title", localHtmlTitle);
                intent.putExtra("file", fileName);
                break;
            }
            case "app-myregistration": {
                String myRegisterUrl = uri.getQueryParameter("q");
                if (StringUtils.isEmpty(myRegisterUrl)) {
                    return;
                }
                String myRegisterTitle = uri.getQueryParameter("t");
                if (StringUtils.isEmpty(myRegisterTitle)) {
                    myRegisterTitle = "";
                }
                String logoutType = uri.getQueryParameter("logout");
                if (StringUtils.isEmpty(logoutType)) {
                    logoutType = "";
                }
                intent = MyRegisterActivity.createIntent(activity, myRegisterUrl, myRegisterTitle, logoutType);
                break;
            }
            case "app-sichorireki": {
                String viewHistoryUrl = uri.getQueryParameter("q");
                String eventCd = uri.getQueryParameter("eventcd");
                String title = uri.getQueryParameter("t");
                // Both the site URL and the event code are required; a missing title becomes "".
                if (StringUtils.isEmpty(viewHistoryUrl) || StringUtils.isEmpty(eventCd)) {
                    return;
                }
                if (title == null) {
                    title = "";
                }

                showLiveAuthOrPassword(viewHistoryUrl, eventCd, title);
                break;
            }
            case "app-floor": {
                // With no facility records, the link goes straight to the floor image screen with
                // zumenId 1.
                int countFloor = SysSisetu.countSisetu(activity);
                if (countFloor > 0) {
                    intent = new Intent(activity, dto.getCls());
                } else {
                    intent = new Intent(activity, KaijoKaisaiSessionImageActivity.class);
                    intent.putExtra("zumenId", 1);
                }
                break;
            }
            case "app-exhibitors": {
                String imageUrl = uri.getQueryParameter("q");
                // The parsed-image screen is used only when q is given and it has not already been
                // accepted; otherwise the tile list opens.
                if (!StringUtils.isEmpty(imageUrl) && !TenjiParseImageActivity.hasYesClicked(activity)) {
                    intent = TenjiParseImageActivity.createIntent(activity, imageUrl);
                } else {
                    intent = TenjiTileListActivity.createIntent(activity, true);
                }
                break;
            }
            case "app-eposter": {
                intent = new Intent(activity,
                        Options.isEposterExpandable(activity) ? PosterVideoActivity.class
                                : PosterVideoFlatActivity.class);
                break;
            }
            case "app-luncheon": {
                intent = LuncheonActivity.createIntent(activity, 1,
                        getString(ResourceConverter.convertId(R.string.ja_luncheonSeminar)));
                break;
            }
            case "app-instruction": {
                intent = LuncheonActivity.createIntent(activity, 2,
                        getString(ResourceConverter.convertId(R.string.ja_luncheonSeminar2)));
                break;
            }
            case "app-presentationlist": {
                String query = uri.getQueryParameter("q");
                // Underscores become commas, so "12_34" becomes "12,34". An empty or missing q is
                // passed on unchanged.
                query = !StringUtils.isEmpty(query) ? query.replace("_", ",") : query;
                intent = PresentationListActivity.createIntent(activity, query, uri.getQueryParameter("t"));
                break;
            }
            case "app-help": {
                intent = WebViewActivity.createIntent(activity, getString(ResourceConverter.convertId(R.string.ja_myScheduleInfo)),
                        ResourceConverter.convertFile("myschedule_ja.html"), 1);
                break;
            }
            case "app-gakkaisessionlist": {
                String gakkaiId = uri.getQueryParameter("q");
                if (!StringUtils.isEmpty(gakkaiId)) {
                    // q must be a decimal integer; when it is empty, nothing starts.
                    intent = GakkaiListActivity.createIntent(activity, Integer.parseInt(gakkaiId));
                }
                break;
            }
            case "app-relatedsessionlist": {
                String attributeId = uri.getQueryParameter("q");
                if (!StringUtils.isEmpty(attributeId)) {
                    intent = OtherList2Activity.createIntent(activity, Integer.parseInt(attributeId));
                }
                break;
            }
            case "app-questionnaire": {
                intent = EventDocdownEnqueteActivity.createEventEnqueteIntent(activity);
                break;
            }
            case "app-localpdf": {
                String localPdfUrl = uri.getQueryParameter("q");
                if (FileUtils.isPdf(localPdfUrl)) {
                    UiUtils.showResHtmlPdfFromEvent(activity, localPdfUrl);
                }
                break;
            }
            case "app-voice": {
                String typeStr = uri.getQueryParameter("type");
                int type = 0;
                // Any value other than "1" or "2", including a missing one, gives type 0.
                if ("1".equals(typeStr)) {
                    type = 1;
                } else if ("2".equals(typeStr)) {
                    type = 2;
                }
                intent = AudioSessionListActivity.createIntent(activity, type);
                break;
            }
            case "app-ondemandsession": {
                String query = uri.getQueryParameter("t");
                intent = OndemandSessionListActivity.createIntent(activity, 3, query);
                break;
            }
            case "app-livesession": {
                if (!SHOW_BY_ONDEMAND_LIST.equals(uri.getHost())) {
                    intent = new Intent(activity, LiveSessionListActivity.class);
                } else{
                    String query = uri.getQueryParameter("t");
                    intent = OndemandSessionListActivity.createIntent(activity, 1, query);
                }
                break;
            }
            case "app-coseminar": {
                String query = uri.getQueryParameter("q");
                String title = uri.getQueryParameter("t");
                // An empty q gives the default co-seminar URL; otherwise q is built into it.
                String coSeminarUrl = StringUtils.isEmpty(query)
                        ? WebViewBrowserActivity.buildCoSeminarUrl(activity)
                        : WebViewBrowserActivity.buildCoSeminarUrl(activity, query);
                intent = WebViewBrowserActivity.createIntent(activity, coSeminarUrl, title, false, true, false, true);
                break;
            }
            case "app-cmsinformation": {
                String query = uri.getQueryParameter("t");
                intent = WhatsNewActivity.createInformationIntent(activity, query);
                break;
            }
            case "app-topauth": {
                String site = uri.getQueryParameter("site");
                boolean isWebView = false;
                String display = uri.getQueryParameter("display");
                // display=i opens the site inside the app; any other value opens an outside
                // browser.
                if ("i".equals(display)) {
                    isWebView = true;
                }
                String title =  uri.getQueryParameter("t");

                showTopAuthNameCardOrPassInput(site, isWebView, title);
                break;
            }
            case "app-sessionlist": {
                intent = UrlUtils.createSessionListTypeIntent(requireContext(), uri);
                break;
            }
            case "app-specialpage": {
                String title = uri.getQueryParameter("t");
                intent = SpecialPageWebViewActivity.createSpecialPageIntent(activity, uri.getHost(), title);
                break;
            }
            case "app-speakers": {
                intent = new Intent(activity, dto.getCls());
                intent.putExtra("isSpeakers", Boolean.TRUE);
                break;
            }
            case "app-program": {
                intent = new Intent(activity, dto.getCls());
                intent.putExtra("isProgram", Boolean.TRUE);
                break;
            }
            case "app-document": {
                // パスワードが有効な場合はパスワード確認後に表示する
                if (SysGakkaiSettei.flagsContains(activity, "informationboard_password_enable")) {
                        GakkaiPasswordChecker checker = new GakkaiPasswordChecker(activity,
                                Gakkai.getMinPkMstGakkai(activity),
                                R.string.ja_passwordErrorTitle);
                        checker.setDialogInterfaceOnClickListener(new AlertDialogOnPasswordListener() {
                            @Override
                            public void onDialogPasswordPassed() {
                                Intent intent = EventDocdownEnqueteActivity.createEventDocumentIntent(activity);
                                if (intent != null) {
                                    startActivity(intent);
                                }
                            }

                            @Override
                            public void onDialogNegativeClick() {
                            }

                            @Override
                            public void onDialogPasswordInvalid() {

                            }
                        });
                        checker.showPasswordCheckDialog();
                } else {
                     intent = EventDocdownEnqueteActivity.createEventDocumentIntent(activity);
                }
                break;
            }
            default:
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Maps tab schemes to MainActivity tab indexes: overview 2, search 1, schedule 3, my list 4.
     * Paper events send my list to 2. Unknown schemes, and hosts that are not MainActivity, do
     * nothing.
     */
    private void switchToTab(String scheme) {
        int tabIndex = -1;
        switch (scheme) {
            case "app-overview":
                tabIndex = 2;
                break;
            case "app-search":
                // The flag is set before the switch so the search tab opens in keyword mode.
                PreferencesUtils.setStartKeywordSearch(getActivity(), true);
                tabIndex = 1;
                break;
            case "app-mylist":
                // 紙イベントではマイリストの代わりに概要タブを表示
                if (!EventUtils.isPaperEvent(getActivity())) {
                    tabIndex = 4;
                } else {
                    tabIndex = 2;
                }
                break;
            case "app-schedule":
                tabIndex = 3;
                break;
        }

        if (tabIndex != -1) {
            FragmentActivity fragmentActivity = getActivity();
            if (fragmentActivity instanceof MainActivity) {
                ((MainActivity) fragmentActivity).switchToTab(tabIndex);
            }
        }
    }

    private void showBadgeCount() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // With no news URL, no request is made and the previous count is kept.
        String notReadUrl = SysSettei.getWhatsNewFileUrl(getActivity());
        if (StringUtils.isEmpty(notReadUrl)) {
            return;
        }

        // Set before the request starts so onPageFinished waits for the result instead of pushing
        // a stale number.
        mNotReadCount = COUNTING;

        mTask = new NotReadCountAsync(new AsyncCallback<Integer>() {
            @Override
            public void onCancelled(HttpResult<Integer> httpResult, int requestCode) {
                // キャンセル時は未読数を0とする
                mNotReadCount = 0;
            }

            @Override
            public void onComplete(HttpResult<Integer> httpResult, int requestCode) {
                postNotReadCount(httpResult);
            }

            @Override
            public Context getAppContext() {
                // This returns null once the fragment is detached.
                return HomeFragment.this.getContext();
            }
        });

        MyScheduleApplication application = (MyScheduleApplication) activity.getApplication();
        mTask.request(2, notReadUrl, application.executor, application.mainHandler);
    }

    private void postNotReadCount(HttpResult<Integer> httpResult) {
        // A failed request or an empty result shows the can't-get-news dialog and sets the count
        // to 0; only the exception case carries a message.
        if (httpResult == null || httpResult.mException != null) {
            String message = httpResult != null ? OnePasCommon.getErrMessage(
                    httpResult.mException) : "";
            showBadgeError(message);
            mNotReadCount = 0;
        } else if (httpResult.mData != null) {
            mNotReadCount = httpResult.mData;
        } else {
            showBadgeError("");
            mNotReadCount = 0;
        }

        setBadge();
    }

    private void showBadgeError(String message) {
        Common.showDialog(
                getActivity(),
                getString(ResourceConverter
                        .convertId(R.string.ja_canNotGetNews)), message);
    }

    private void setBadge() {
        WebView webView = getContentWebView();

        if (webView != null) {
            Object tag = webView.getTag();
            // 既にコンテンツが表示されていないなら何もしない
            if (StringUtils.isEmpty((String)tag)) {
                return;
            }

            webView.evaluateJavascript(
                    "javascript:setBadgeNumber(" +
                            Integer.toString(mNotReadCount > 0 ? mNotReadCount : 0) + ");",
                    null);
        }
    }

    /**
     * Reassigning the frame's src to itself makes the highlight frame reload. Offline, it is
     * skipped so the frame keeps its last content.
     */
    public void reloadHighlight() {
        if (!Common.isConnected(requireContext())) {
            return;
        }

        WebView webView = getContentWebView();
        if (webView != null) {
            webView.evaluateJavascript("document.getElementById(\"highlightFrame\").src +='';", null);
        }
    }

    /**
     * Returns false without adding anything when an overlay is already shown, the root layout is
     * gone or the pop-up template is empty. The caller records the show only on true.
     */
    private boolean showAdvertisement(Advertisement adv) {
        Activity activity = getActivity();

        if (isShowAdvertisement()) {
            return false;
        }

        FrameLayout rootView = getRootFlameLayout();

        if (rootView == null) {
            return false;
        }

        String html = FileUtils.readFromHtmlDir(getActivity(), ResourceConverter.convertFile("pop_banner_ja.html"));
        if (StringUtils.isEmpty(html)) {
            return false;
        }

        final String imageFile = adv.mImageFile == null ? "" : adv.mImageFile;
        final String advUrl = adv.mUrl == null ? "" : adv.mUrl;
        int bannerId = adv.mPkTrnKoukoku;

        html = html.replace("{POPBANNER}", imageFile);

        if (EventUtils.existsAdBannerAPI(requireContext())) {
            // The detail button is hidden when the ad has no URL.
            html = html.replace("{HIDE_DETAIL_BTN}", StringUtils.isEmpty(adv.mUrl)  ? "1" : "0");
        } else {
            // 旧画像広告API対応用に種類が分かるようにbannerIdを変換
            bannerId += 100;
        }
        final int BANNER_ID = bannerId;

        WebView webView = new WebView(activity);
        // Kept invisible until the page has finished loading, then shown in onPageFinished.
        webView.setVisibility(View.INVISIBLE);
        setAdvertiseLayoutParams(webView);
        WebViewClient wc = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return urlLoading(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return urlLoading(view, request.getUrl().toString());
            }

            private boolean urlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                if (scheme == null) {
                    return false;
                }

                switch (scheme) {
                    // Detail button. With the banner API, the ad URL needs both a scheme and a
                    // host. "highlight" and "session" open in-app, and anything else falls
                    // through. Google Play links open through the Play intent without a click log;
                    // every other URL opens with ACTION_VIEW and is logged.
                    case "detail": {
                        dismissAdvertisement();
                        // 詳細ボタン押下
                        Intent intent;

                        String detailUrl = advUrl;
                        if (EventUtils.existsAdBannerAPI(requireContext())) {
                            String detailScheme = null;
                            String detailHost = null;

                            uri = Uri.parse(detailUrl);
                            if (uri != null) {
                                detailScheme = uri.getScheme();
                                detailHost = uri.getHost();
                            }

                            if (StringUtils.isEmpty(detailScheme) || StringUtils.isEmpty(detailHost)) {
                                // 不正値は何もしない
                                dismissAdvertisement();
                                return true;
                            }

                            switch (detailScheme) {
                                case "highlight": {
                                    // 今日の見どころ
                                    showHighlight(String.valueOf(BANNER_ID));
                                    return true;
                                }
                                case "session": {
                                    if (!StringUtils.isEmpty(detailHost)) {
                                        // セッション情報画面
                                        intent = new Intent(getActivity(), SessionInfoActivity.class);
                                        intent.putExtra("text", detailHost);
                                        startActivity(intent);
                                        // クリックログ
                                        sendClickLog(BANNER_ID);
                                    }
                                    return true;
                                }
                            }
                        }

                        uri = Uri.parse(detailUrl);
                        String authority = uri.getAuthority();


                        if (authority != null
                                && authority.equals("play.google.com")) {

                            intent = UiUtils.createIntentGooglePlay(detailUrl);
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        else {
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);

                            // クリックログ
                            sendClickLog(BANNER_ID);
                        }
                        return true;
                    }
                    case "skip":
                        // スキップボタン押下
                        dismissAdvertisement();
                        return true;
                }

                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                view.setVisibility(View.VISIBLE);
            }
        };
        webView.setWebViewClient(wc);

        // While visible, the overlay takes every touch so the page behind it cannot be used.
        mAdvertiseLayout = new RelativeLayout(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                if (getVisibility() == View.VISIBLE) {
                    return true;
                }
                return super.onTouchEvent(ev);
            }
        };

        mAdvertiseLayout.setBackgroundResource(R.color.advertiseBackColor);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        mAdvertiseLayout
                .setLayoutParams(params);
        mAdvertiseLayout.addView(webView);
        rootView.addView(mAdvertiseLayout);

        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadDataWithBaseURL(FileUtils.getBaseUrlImg(activity), html, "text/html", "UTF-8", "about:blank");

        return true;
    }

    // クリックログ送信
    private void sendClickLog(int bannerId) {
        FragmentActivity activity = getActivity();
        String eventAppName = EventUtils.getEventAppName(activity);
        try {
            if (!StringUtils.isEmpty(eventAppName)) {
                AdClickSender.send(activity, eventAppName,
                        bannerId, ResourceConverter.LANGUAGE_MODE);
            }
        } catch (NumberFormatException e) {
            // ログ送信に失敗しても何もしない
        }
    }

    private void setAdvertiseLayoutParams(WebView webView) {

        double oWidth = getResources().getDimension(
                R.dimen.fullAdvertisementWidth);
        double oHeight = getResources().getDimension(
                R.dimen.fullAdvertisementHeight);

        int displayWidth = Common.getDisplayWidth(getActivity());
        // On displays at least twice the design width, the ad is enlarged 1.5 times. With a 300 px
        // design width, a 720 px display gives 450 px.
        if (displayWidth >= (int) (oWidth * 2)) {
            oWidth *= 1.5;
            oHeight *= 1.5;
        }

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) oWidth, (int) oHeight);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView.setLayoutParams(params);
    }

    /**
     * A non-null layout is the only marker that the overlay is up; it must be cleared whenever the
     * overlay is removed.
     */
    private boolean isShowAdvertisement() {
        return mAdvertiseLayout != null;
    }
    
    /**
     * Hides the overlay, then removes it from the root layout. Removal and clearing happen only
     * when its first child is the WebView.
     */
    private void dismissAdvertisement() {
        if (!isShowAdvertisement()) {
            mAdvertiseLayout = null;
            return;
        }

        FrameLayout rootView = getRootFlameLayout();

        if (rootView == null) {
            mAdvertiseLayout = null;
            return;
        }

        mAdvertiseLayout.setVisibility(View.GONE);

        View v = mAdvertiseLayout.getChildAt(0);

        if (v == null || !(v instanceof WebView)) {
            return;
        }
        rootView.removeView(mAdvertiseLayout);
        mAdvertiseLayout = null;
    }

    /**
     * The interval setting is in seconds, and 0 turns the ad off. For 3600, TIME is 3,600,000 ms,
     * so an ad last shown at 10:00:00 shows again at 11:00:00 or later. An empty stored date shows
     * at once. An unparsable date, or a database error, shows nothing.
     */
    private boolean shouldShowAdvertisement(long nowDate) {
        boolean shouldAd = false;

        Activity activity = getActivity();

        try {
            long time = SysSettei.getIntSysSettei(activity, SysSettei.KEY_AD_INTERVAL);
            if (time == 0) {
                return false;
            }

            final long TIME = TimeUnit.SECONDS.toMillis(time);

            String value = SysSettei.getKoukokuDispDate(activity);

            long oldDate = 0;
            if (!value.isEmpty()) {
                // The same pattern is used to write the date in setAdvertisementShownDate; the two
                // must stay identical.
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy/MM/dd HH:mm:ss");
                Date oldDateDate;
                try {
                    oldDateDate = sdf.parse(value);
                    Calendar lastCal = Calendar.getInstance();
                    lastCal.setTime(oldDateDate);
                    oldDate = lastCal.getTimeInMillis();
                } catch (ParseException e) {
                    return false;
                }
            }

            if (oldDate + TIME <= nowDate) {
                shouldAd = true;
            }

        } catch (SQLiteException e) {
            // 広告は表示しない
        }

        return shouldAd;
    }
    
    private void setAdvertisementShownDate(final long nowDate) {
        // Written on a background thread. getActivity may return null by the time it runs.
        new Thread(new Runnable() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(
                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Calendar nowCal = Calendar.getInstance();
                nowCal.setTimeInMillis(nowDate);
                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy/MM/dd HH:mm:ss");
                String nowDateStr;
                try {
                    nowDateStr = sdf.format(nowCal.getTime());
                    SysSettei.setKoukokuDispDate(getActivity(), nowDateStr);
                } catch (ParseException e) {
                    // 何もしない
                }
            }
        }).start();
    }
    
    /**
     * Rotates through ads in display order, starting after the last shown order. A stored -1
     * counts as 0. When nothing follows, it wraps to the first record by querying with -1. It
     * returns null when there are no records or the query fails.
     */
    private Advertisement getNextAdvertisement() {
        Activity activity = getActivity();

        int disp = SysSettei.getIntSysSettei(activity, SysSettei.KEY_NO_TERM_AD_LAST_ORDER);
        if (disp == -1) {
            disp = 0;
        }

        try {
            // 前回表示したレコードの次のレコードを取得
            Map<String, Object> koukoku = TrnKoukoku.getNextDisplayOrderRecord(activity, disp);
            if (koukoku == null) {
                // なければ最初のレコードを取得
                koukoku = TrnKoukoku.getNextDisplayOrderRecord(activity, -1);
            }

            if (koukoku == null) {
                return null;
            }

            Advertisement advertisement = new Advertisement();
            advertisement.mPkTrnKoukoku = (Integer) koukoku
                    .get(TrnKoukoku.PK_TRN_KOUKOKU_I);
            advertisement.mImageFile = (String) koukoku
                    .get(TrnKoukoku.IMAGE_FILE_S);
            advertisement.mUrl = (String) koukoku
                    .get(TrnKoukoku.URL_S);
            advertisement.mDisplayOrder = (Integer)koukoku
                    .get(TrnKoukoku.DISPLAY_ORDER_I);
            return advertisement;
        } catch (SQLiteException e) {
            return null;
        }
    }

    /**
     * Converts the chosen ad and records whether it is a term ad, which decides where its position
     * is stored.
     */
    private Advertisement getShowAdvertisement() {
        Tuple2<TrnKoukokuDto, Boolean> tpl = getShowAdAndAdType();
        if (tpl != null && tpl.first != null) {
            TrnKoukokuDto koukokuDto = tpl.first;
            Advertisement advertisement = new Advertisement();
            advertisement.mPkTrnKoukoku = koukokuDto.getPkTrnKoukoku();
            advertisement.mImageFile = koukokuDto.getImageFile();
            advertisement.mUrl = koukokuDto.getUrl();
            advertisement.mDisplayOrder = koukokuDto.getDisplayOrder();
            advertisement.mHasTerm = tpl.second;
            return advertisement;
        }

        return null;
    }

    // webViewを取得
    private WebView getContentWebView() {
        View v = getView();
        return v != null ? v.findViewById(R.id.contentView) : null;
    }

    // ルートのFrameLayoutを取得
    private FrameLayout getRootFlameLayout() {
        View v = getView();
        return v != null ? v.findViewById(R.id.rootFLayout) : null;
    }

    /**
     * Opens the top-auth site at <post event URL>/connector/external/ with site, loginid, device,
     * lang and uid. The empty path segment leaves the trailing slash. Missing ids are sent as "".
     * Without a site or a post-event URL, nothing happens.
     */
    private void showTopAuthSite(String site, boolean isWebView, String title) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // サイト指定のないURLはアクセスできない
        if (StringUtils.isEmpty(site)) {
            return;
        }

        Uri uri = SysSettei.getPostEventUrl(activity);
        if (uri == null) {
            return;
        }

        String uid = SysLogin.getUserId(activity);
        String loginId = NameCardStatus.getLoginId(activity, NameCardStatus.TYPE_TOP_AUTH);
        Uri.Builder uriBuilder = uri.buildUpon();
        uriBuilder
                .appendPath("connector")
                .appendPath("external")
                .appendPath("")
                .appendQueryParameter("site", site)
                .appendQueryParameter("loginid", loginId == null ? "" : loginId)
                .appendQueryParameter("device", "appli")
                .appendQueryParameter("lang",
                        ResourceConverter.getLanguageCode())
                .appendQueryParameter("uid",
                        uid == null ? "" : uid);

        String url = uriBuilder.build().toString();
        Intent intent;
        if (isWebView) {
            intent = WebViewBrowserActivity.createIntent(activity, url,
                    title == null ? "" : title, true, true);
        } else {
            intent = UiUtils.createIntentBrowser(url);
        }
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Stores the target first so async callbacks can resume it. Status 3, or setting 60 equal to
     * 1, takes the name-card path: status 3 posts a login, which answers in
     * onPostExecuteNameCardServer, and otherwise the site opens directly. A return of 2 from
     * postLoginAsync (already accepted) opens the site, 3 shows the no-connection dialog. Otherwise the password option shows the
     * password dialog, or statuses 1 and 2 start the name-card check screen. Any other status does
     * nothing.
     */
    private void showTopAuthNameCardOrPassInput(final String site, final boolean isWebView, final String title) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mSiteNo = site;
        mIsWebView = isWebView;
        mTitle = title;

        int nameCardStatus = NameCardStatus.getStatus(activity, NameCardStatus.TYPE_TOP_AUTH);
        if (nameCardStatus == NameCardStatus.STATUS_LOGGED_IN
                || SysSettei.getIntSysSettei(activity, SysSettei.KEY_TOP_AUTH_BYPASS) == 1) {
            if (NameCardStatus.STATUS_LOGGED_IN == nameCardStatus) {
                int loginResult = NameCardServer.postLoginAsync(activity, this,
                        NameCardStatus.TYPE_TOP_AUTH, REQUEST_TOP_AUTH_LOGIN);
                if (NameCardServer.RESULT_LOGGED_IN == loginResult) {
                    showTopAuthSite(mSiteNo, mIsWebView, mTitle);
                } else if (NameCardServer.RESULT_OFFLINE == loginResult) {
                    mDialog = AlertDialogUtils.showMessageDialog(mDialog, activity,
                            AlertDialogUtils.NO_CONNECT_INTERNET);
                }
            } else {
                showTopAuthSite(mSiteNo, mIsWebView, mTitle);
            }
        } else {
            if (Options.isTopAuthPassword(activity)) {
                showTopAuthPWCheckDialog(activity, REQUEST_TOP_AUTH_PASSWORD);
            } else if (nameCardStatus == NameCardStatus.STATUS_NOT_LOGGED_IN
                    || nameCardStatus == NameCardStatus.STATUS_LOGGED_OUT) {
                startTopAuthNCActivity(activity);
            }
        }
    }

    private void startAudioPWCheckActivity() {
        AudioPWCheckActivity.launchPWCheck(getActivity(), mNameCardResultLauncher,
                REQUEST_AUDIO_NC_CHECK);
    }

    private void startTopAuthNCActivity(Context activity) {
        TopAuthCheckActivity.launchPWCheck(activity, mNameCardResultLauncher, REQUEST_TOP_AUTH_NC_CHECK);
    }

    /**
     * Any dialog already shown under the tag is dismissed first, so only one is ever on screen.
     */
    private static void showTopAuthPWCheckDialog(FragmentActivity activity, int requestType) {
        if (activity == null) {
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final String tag = "top_auth_pw_checker_dialog";
        TopAuthPWCheckDialogFragment fragment = (TopAuthPWCheckDialogFragment) fragmentManager
                .findFragmentByTag(tag);
        if (fragment != null) {
            fragment.dismiss();
        }

        fragment = TopAuthPWCheckDialogFragment.newInstance(requestType);
        fragment.show(fragmentManager, tag);
    }

    /**
     * Same decision as showTopAuthNameCardOrPassInput for the view-history site, using type 6 and
     * setting 52. The audio password dialog sets mIsShowAudioNCDialog so its ViewModel result is
     * acted on.
     */
    private void showLiveAuthOrPassword(String url, String eventCd, String title) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        mMiceVrtlUrl = url;
        mMiceVrtlEventCd = eventCd;
        mMiceVrtlTitle = title;

        int nameCardStatus = NameCardStatus.getStatus(activity, NameCardStatus.TYPE_AUDIO);
        if (nameCardStatus == NameCardStatus.STATUS_LOGGED_IN
                || SysSettei.getIntSysSettei(activity, SysSettei.KEY_AUDIO_BYPASS) == 1) {
            if (NameCardStatus.STATUS_LOGGED_IN == nameCardStatus) {
                int loginResult = NameCardServer.postLoginAsync(activity, this,
                        NameCardStatus.TYPE_AUDIO, REQUEST_AUDIO_LOGIN);
                if (NameCardServer.RESULT_LOGGED_IN == loginResult) {
                    showViewHistory();
                } else if (NameCardServer.RESULT_OFFLINE == loginResult) {
                    mDialog = AlertDialogUtils.showMessageDialog(mDialog, activity,
                            AlertDialogUtils.NO_CONNECT_INTERNET);
                }
            } else {
                showViewHistory();
            }
        } else {
            if (Options.isOnseiPassword(activity)) {
                mIsShowAudioNCDialog = true;
                AudioPWCheckDialogFragment.showDialog(
                        getParentFragmentManager(), REQUEST_AUDIO_NC_CHECK, null);
            } else if (nameCardStatus == NameCardStatus.STATUS_NOT_LOGGED_IN
                    || nameCardStatus == NameCardStatus.STATUS_LOGGED_OUT) {
                startAudioPWCheckActivity();
            }
        }
    }

    /**
     * Needs both the site URL and the event code; otherwise nothing opens. A missing title is
     * shown as "".
     */
    private void showViewHistory() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (StringUtils.isEmpty(mMiceVrtlUrl)
                || StringUtils.isEmpty(mMiceVrtlEventCd)) {
            return;
        }

        // 試聴履歴サイトURLの作成
        mMiceVrtlTitle = mMiceVrtlTitle == null ? "" : mMiceVrtlTitle;
        String loginId = NameCardStatus.getLoginId(activity, NameCardStatus.TYPE_AUDIO);
        String url = buildViewHistoryUrl(mMiceVrtlUrl, mMiceVrtlEventCd, loginId == null ? "" : loginId);

        // 試聴履歴サイト表示
        if (url != null) {
            Intent intent = WebViewWebIdAuthBrowserActivity.createViewHistoryIntent(activity, url,
                    mMiceVrtlTitle != null ? mMiceVrtlTitle : "");
            if (intent != null) {
                startActivity(intent);
            }
        }
    }

    private static String buildViewHistoryUrl(String url, String vrtlEventCd, String loginId) {
        String viewHistoryUrl = null;

        Uri uri = Uri.parse(url);
        if (uri != null) {

            // The token is the MD5 of "<event code>-<login id>-MV". With event code "E1" and an
            // empty login id, the hashed text is "E1--MV".
            String token = vrtlEventCd + "-" + loginId + "-MV";
            token = Common.getHashString(token, "MD5");

            Uri.Builder uriBuilder = uri.buildUpon();
            uriBuilder
                    .appendQueryParameter("loginid", loginId)
                    .appendQueryParameter("token", token)
                    .appendQueryParameter("device", "appli");

            viewHistoryUrl = uriBuilder.build().toString();
        }

        return viewHistoryUrl;
    }

    /**
     * Ad record used by the pop-up. mDisplayOrder is stored as the rotation position, and mHasTerm
     * picks the setting it is stored under.
     */
    private class Advertisement {
        private int mPkTrnKoukoku;
        private String mImageFile;
        private String mUrl;
        private int mDisplayOrder;
        private boolean mHasTerm;
    }

    /**
     * Ads valid for the current date and time take precedence over ads without a term. Each kind
     * keeps its own last position. Returns null when both lists are empty.
     */
    private Tuple2<TrnKoukokuDto, Boolean> getShowAdAndAdType() {
        // 現在日時の期間広告を取得
        List<TrnKoukokuDto> termList = TrnKoukoku.getTermKoukokuList(requireContext(), Common.getCurrentDateTime());
        if (!termList.isEmpty()) {
            // 利用可能な期間広告があるなら、期間広告タイプで表示
            int lastDisplayOrder = SysSettei.getIntSysSettei(requireContext(), SysSettei.KEY_TERM_AD_LAST_ORDER);
            TrnKoukokuDto showAdTermKoukokuDto = getShowFullAd(termList, lastDisplayOrder);
            return Tuple2.of(showAdTermKoukokuDto, true);
        } else {
            List<TrnKoukokuDto> noTermList = TrnKoukoku.getNoTermKoukokuList(requireContext());
            if (!noTermList.isEmpty()) {
                int lastDisplayOrder = SysSettei.getIntSysSettei(requireContext(),
                        SysSettei.KEY_NO_TERM_AD_LAST_ORDER);
                TrnKoukokuDto showAdNoTermKoukokuDto = getShowFullAd(noTermList, lastDisplayOrder);
                return Tuple2.of(showAdNoTermKoukokuDto, false);
            }
        }

        return null;
    }

    /**
     * Returns the ad after the one whose display order equals rowNo, in list order, wrapping to
     * the first. For orders [1, 3, 5]: rowNo 3 gives 5, rowNo 5 gives 1, and an unknown rowNo of 4
     * or a rowNo of 0 gives 1. The list must not be empty.
     */
    private TrnKoukokuDto getShowFullAd(List<TrnKoukokuDto> koukokuList, int rowNo) {
        // 一番はじめに表示されるフルスクリーン広告を取得する
        // rowNoが0の場合はdisplayOrderの一番若い広告コンテンツ
        if (rowNo == 0) {
            return koukokuList.get(0);
        }
        TrnKoukokuDto lastDto;
        final int size = koukokuList.size();
        // 前回表示されたフルスクリーン広告のインデックス、次の広告が存在する場合はインデックスが進む
        int index = -1;
        for (int i = 0; i < size; i++) {
            lastDto = koukokuList.get(i);
            if (lastDto.getDisplayOrder() == rowNo) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            return koukokuList.get(0);
        } else if (index < size - 1) {
            return koukokuList.get(index + 1);
        }

        return koukokuList.get(0);
    }

    /**
     * Writes the footer CSS for the current style and returns the banner count, or COUNTING when
     * the style has no CSS or the child template is empty. On the first run the parent file is
     * copied to a template, so later runs rebuild the parent from a copy that still holds
     * {BANNER}. Styles 1 and 2 use getImageFile and style 3 uses getImageFileP.
     */
    private int writeFooterCss(List<TrnBannerDto> list) throws Exception {
        final int styleNo = getStyleNo();

        MyResources.BannerCss bannerCss = MyResources.BannerCss.getBannerCssByStyleNo(styleNo);

        if (bannerCss == null) {
            return COUNTING;
        }

        String parentFileName = ResourceConverter.convertFile(bannerCss.getParentFileName());
        String templateParentFileName = ResourceConverter.convertFile(bannerCss.getTemplateParentFileName());

        File parent = new File(MyResources.getImgPath(requireContext()), parentFileName);
        File templateParent = new File(MyResources.getImgPath(requireContext()), templateParentFileName);

        if (!templateParent.exists()) {
            MyResources.copyFile(new FileInputStream(parent),
                    new FileOutputStream(templateParent));
        }

        StringBuffer templateChild = FileUtils.readFromImgDirSBuf(requireContext(), bannerCss.getBaseFileName());

        if (templateChild == null || templateChild.length() == 0) {
            return COUNTING;
        }

        StringBuilder banner = new StringBuilder();

        for (TrnBannerDto dto : list) {
            String fileName;
            StringBuilder sb = new StringBuilder();
            sb.append(templateChild);
            Common.replaceSB("{BANNER_ID}", Integer.toString(dto.getPkTrnBanner()), sb);

            switch (styleNo) {
                case 1:
                case 2:
                    fileName = dto.getImageFile();
                    break;
                case 3:
                    fileName = dto.getImageFileP();
                    break;
                default:
                    fileName = "";
                    break;
            }

            Common.replaceSB("{BANNER_FILE_NAME}", fileName, sb);

            banner.append(sb);
        }

        String templateParentStr = FileUtils.readFromImgDir(requireContext(), templateParentFileName);
        templateParentStr = templateParentStr.replace("{BANNER}", banner.toString());

        FileWriter writer = new FileWriter(parent);
        writer.write(templateParentStr);
        writer.close();

        return list.size();
    }

    /**
     * One footer HTML block per banner, in list order. It is empty when the list or the footer
     * template is empty.
     */
    private String getSlideBanner(List<TrnBannerDto> trnBannerList) {
        String slideText = "";

        if (trnBannerList == null || trnBannerList.isEmpty()) {
            return slideText;
        }

        StringBuffer childStr = FileUtils.readFromHtmlDirSBuf(requireContext(),
                "footer_banner.html");

        if (childStr == null || childStr.length() == 0) {
            return slideText;
        }

        StringBuilder builder = new StringBuilder();

        for (TrnBannerDto dto : trnBannerList) {
            StringBuilder sb = new StringBuilder();
            sb.append(childStr);
            Common.replaceSB("{BANNER_ID}", Integer.toString(dto.getPkTrnBanner()), sb);
            Common.replaceSB("{LINK_URL}", dto.getUrl(), sb);
            builder.append(sb);
        }

        return builder.toString();
    }
}
