/*
 * Runs the OnePAS main screen: a header with a title and a badge, a bottom navigation bar that
 * switches between the home, menu and settings fragments, and a dispatcher that turns app-scheme
 * URLs into screen launches. onCreate first handles launch extras, which are a hand-off to login
 * or the push-notification branches. It then sends users with no stored user id to the splash
 * screen. Only after that does it build the navigation and register the calendar-permission and
 * member-promotion result launchers. startFunctions records the scheme URL and looks it up in the
 * scheme property table; from there it either sends a non-member to the promotion screen, starts a
 * fixed activity class, or falls back to startAnotherActivity's per-scheme switch. The recorded
 * URL survives recreation through the saved instance state and is replayed when the promotion
 * screen returns RESULT_OK.
 */
package jp.co.prineza.myschedule.onepas;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.common.PermissionUtils;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.commondb.TrnMemberInfo;
import jp.co.prineza.myschedule.dto.ActivityPropertyDto;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.fragment.ContainerSettingListFragment;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.ContainerBaseActivity;
import jp.co.prineza.myschedule.model.EventListActivity;
import jp.co.prineza.myschedule.model.LoginMemberActivity;
import jp.co.prineza.myschedule.model.SplashActivity;
import jp.co.prineza.myschedule.model.util.FCMUtils;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;
import jp.co.prineza.myschedule.onepas.util.SeamlessLoginUtil;
import jp.co.prineza.myschedule.resource.util.ResourceUtils;

/**
 * OnePAS管理画面。
 * ActionBar、画面フッター部の切替を実現する。
 */
public class OnePasMainActivity extends ContainerBaseActivity implements ConfirmDialogFragment.ConfirmDialogListener {

    /** 確認ダイアログ 種別：ログアウト */
    public static final int CONFIRM_LOGOUT = 1;
    /** 確認ダイアログ 種別：会員情報一括取得 */
    public static final int CONFIRM_MEMBER_INQUIRY = 2;

    /**
     * 起動時にログイン画面へ引き継ぐかを示すIntent Key
     */
    public static final String INTENT_KEY_APP_FINISH = "app_finish";

    /** OnePAS固有 参照スキーマ：抄録アプリ（イベント一覧） */
    public static final String SCHEME_APP_ABSTRACTAPP = "app-abstractapp";
    /** OnePAS固有 参照スキーマ：アーカイブ */
    public static final String SCHEME_APP_ARCHIVE = "app-archive";
    /** OnePAS固有 参照スキーマ：外部ブラウザ */
    public static final String SCHEME_APP_BROWSER = "app-browser";
    /** OnePAS固有 参照スキーマ：カレンダ */
    public static final String SCHEME_APP_CALENDAR = "app-calendar";
    /** OnePAS固有 参照スキーマ：お問い合わせ */
    public static final String SCHEME_APP_CONTACT = "app-contact";
    /** OnePAS固有 参照スキーマ：E-Learning */
    public static final String SCHEME_APP_ELEARNING = "app-elearning";
    /** OnePAS固有 参照スキーマ：用語集 */
    public static final String SCHEME_APP_GLOSSARY = "app-glossary";
    /** OnePAS固有 参照スキーマ：学会からのお知らせ */
    public static final String SCHEME_APP_INFORMATION = "app-information";
    /** OnePAS固有 参照スキーマ：会員証 */
    public static final String SCHEME_APP_MEMBERID = "app-memberid";
    /** OnePAS固有 参照スキーマ：お知らせ・メッセージ */
    public static final String SCHEME_APP_MESSAGES = "app-messages";
    /** OnePAS固有 参照スキーマ：マイページ */
    public static final String SCHEME_APP_MYPAGE = "app-mypage";
    /** OnePAS固有 参照スキーマ：プロフィール */
    public static final String SCHEME_APP_PROFILE = "app-profile";
    /** OnePAS固有 参照スキーマ：参加登録 */
    public static final String SCHEME_APP_REGISTRATIONE = "app-registration";
    /** OnePAS固有 参照スキーマ：シームレスログイン */
    public static final String SCHEME_APP_SEAMLESSLOGIN = "app-seamlesslogin";
    /** OnePAS固有 参照スキーマ：他学会情報 */
    public static final String SCHEME_APP_SOCIETYINFO = "app-societyinfo";
    /** OnePAS固有 参照スキーマ：部門ステータス */
    public static final String SCHEME_APP_UNITSTATUS = "app-unitstatus";
    /** OnePAS固有 参照スキーマ：アプリケーション内Webブラウザ */
    public static final String SCHEME_APP_WEBVIEW = "app-webview";

    /** 保存状態のキー：スキーマURL */
    private static final String CC_APPSCHEME_URL = "appSchemeUrl";
    /** 会員昇格画面の起動やり取り用 */
    private ActivityResultLauncher<Intent> mMemberPromoResultLauncher;

    /** Fragmentキーリスト（ボトムナビゲーションの各ボタンにFragmentを紐づけ） */
    private SparseArray<String> mFragmentArray;
    /** ボトムナビゲーションView */
    private BottomNavigationView mBottomNavigationView;
    /** カレンダPermission取得 */
    private ActivityResultLauncher<String[]> mCalPermissionLauncher;
    /** アプリのScheme情報 */
    private String mAppSchemeUrl;

    /**
     * コンストラクタ
     */
    public OnePasMainActivity() {
    }

    /**
     * OnePasMainActivity起動用Intentの生成
     * @param context Context
     *
     * @return Intent
     */
    public static Intent createIntent(Context context) {
        // A plain explicit intent with no extras, so onCreate takes none of the launch branches
        // and goes straight to the login check.
        return new Intent(context, OnePasMainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.onepas_main_view);
        setStatusBarBackground(ContextCompat.getColor(this, R.color.containerTheme));

        // Launch extras are read only on a fresh start, so recreating the activity does not replay
        // the push-notification screens from the same intent; on recreation only the pending
        // scheme URL is restored.
        if (savedInstanceState == null) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                final boolean appFinish = bundle.getBoolean(INTENT_KEY_APP_FINISH, false);
                if (appFinish) {
                    // ◆◆◆終了指定時：ログイン画面へ引き継ぐ◆◆◆
                    Intent pushIntent = new Intent(getIntent());
                    // The copied intent keeps every incoming extra, so the login screen receives
                    // the same extras. The return below skips every later step, including launcher
                    // registration.
                    pushIntent.setClass(this, LoginMemberActivity.class);
                    startActivity(pushIntent);
                    finish();
                    return;
                }
                // The three activityBranch checks are separate ifs, but each compares the same
                // int, so at most one matches. A missing key reads as 0 and matches none of them.
                if (bundle.getInt("activityBranch", 0) == 8) {
                    // ◆◆◆プッシュ通知からの起動：ユーザにより「最新情報詳細画面」選択時◆◆◆
                    int pageId = bundle.getInt("pageId");
                    String url = getString(OnePasCommon.getPrdOrDevStringRes(R.string.op_whatsNewUrl));
                    // pageId reads as 0 when absent. Example: with base URL B, pageId 12 and user
                    // id u1, the result is B/push/12?userid=u1.
                    String pushUrl = String.format(url + "/push/%d?userid=%s", pageId, SysLogin.getUserId(this));
                    // These push-launched screens start before the login check below, so they open
                    // even when this activity then moves on to the splash screen.
                    startActivity(OnePasWebViewBrowserActivity.createIntent(this, pushUrl, getString(R.string.op_detail)));
                }
                if (bundle.getInt("activityBranch", 0) == 7) {
                    // ◆◆◆プッシュ通知からの起動：ユーザにより「メッセージ」選択時◆◆◆
                    Intent intent = createMessageIntent();
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                if (bundle.getInt("activityBranch", 0) == 9) {
                    // ◆◆◆プッシュ通知からの起動：ユーザにより「会員用DM」選択時◆◆◆
                    Intent intent = createNoticeDMIntent();
                    // createNoticeDMIntent returns null when no seamless-login URI could be built,
                    // and then nothing opens.
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        } else {
            // Restores the scheme URL that was pending when the activity was destroyed, so a
            // promotion result that arrives after recreation can still replay it.
            mAppSchemeUrl = savedInstanceState.getString(CC_APPSCHEME_URL);
        }
        // ◆◆◆ログイン状態チェック◆◆◆
        if (!SysLogin.hasUserId(this)) {
            // With no stored user id the splash screen takes over. Returning before
            // initBottomNavigation leaves mBottomNavigationView null, and getCurrentShowFragment
            // and toggleFragment both check for that.
            startActivity(new Intent(this, SplashActivity.class));
            finish();
            return;
        }

        // ◆◆◆ボトムナビゲーションの初期化◆◆◆
        initBottomNavigation(savedInstanceState);

        // ◆◆◆カレンダ権限取得◆◆◆
        mCalPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), result -> {});
        // The permission callback is empty, so the outcome is not acted on here, and the request
        // is made only when the calendar check fails. registerForActivityResult has to be called
        // before the activity starts, which is why both launchers are registered in onCreate.
        if (!PermissionUtils.checkCalendar(this)) {
            PermissionUtils.launchCalendar(mCalPermissionLauncher);
        }

        // ◆◆◆会員昇格画面のResultCallback初期化◆◆◆
        mMemberPromoResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Runs when the member-promotion screen closes, and only RESULT_OK continues.
            // startFunctions then re-checks member info, so it launches promotion again if none
            // was stored.
            if (result.getResultCode() == RESULT_OK) {
                if (!StringUtils.isEmpty(mAppSchemeUrl)) {
                    startFunctions(mAppSchemeUrl);
                }
                // ◆◆◆FCMレジストレーション処理◆◆◆
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                    // FCM registration is attempted only when Google Play services report SUCCESS.
                    FCMUtils.startRegistration(getApplicationContext(), 3);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written under the same key that onCreate reads back when it is recreated.
        outState.putString(CC_APPSCHEME_URL, mAppSchemeUrl);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfirmDialogPositiveClick(int id) {
        // Looks up the fragment behind the checked bottom-navigation item and ignores ids other
        // than logout and member inquiry. It forwards only to the settings list fragment, so a
        // dialog result that arrives while another tab is shown is dropped.
        final Fragment fragment = getCurrentShowFragment();
        if (fragment == null) {
            return;
        }
        if (CONFIRM_LOGOUT != id && CONFIRM_MEMBER_INQUIRY != id) {
            return;
        }
        if (fragment instanceof ContainerSettingListFragment) {
            ((ContainerSettingListFragment) fragment).onConfirmPositiveClick(id);
        }
    }

    @Override
    public void onConfirmDialogNegativeClick(int id) {
        // Same routing as the positive handler, but passes on the cancel choice.
        final Fragment fragment = getCurrentShowFragment();
        if (fragment == null) {
            return;
        }
        if (CONFIRM_LOGOUT != id && CONFIRM_MEMBER_INQUIRY != id) {
            return;
        }
        if (fragment instanceof ContainerSettingListFragment) {
            ((ContainerSettingListFragment) fragment).onConfirmNegativeClick(id);
        }
    }

    /**
     * OnePASログイン画面へ遷移する。
     */
    public void finishAndStartOnePasLogin() {
        // Starts the login screen with no extras and closes this screen, which removes it from the
        // back stack.
        startActivity(new Intent(this, LoginMemberActivity.class));
        finish();
    }

    /**
     * ヘッダーにタイトルを設定する。
     *
     * @param title 設定するタイトル
     * @param isMember 未使用
     */
    public void setHeader(CharSequence title, boolean isMember) {
        // The title is set only when the layout contains a headertitle view.
        TextView textView = findViewById(R.id.headertitle);
        if (textView != null) {
            textView.setText(title);
        }
    }

    /**
     * 通知バッジに指定の件数を表示する。
     *
     * @param count 表示件数
     */
    public void setBadgeCount(int count) {
        ImageView badge = findViewById(R.id.badge);
        if (badge == null) {
            return;
        }
        // A zero or negative count hides the badge. For example, 0 hides it, while 3 draws a
        // bitmap showing 3 over the badge drawable. If no bitmap can be created, the badge is
        // hidden instead of keeping its previous image.
        if (count < 1) {
            badge.setVisibility(View.GONE);
        } else {
            Bitmap bitmap = ResourceUtils.createBadgeBitmap(this, count, R.drawable.badge_onepas_ifaux);
            if (bitmap != null) {
                badge.setImageBitmap(bitmap);
                badge.setVisibility(View.VISIBLE);
            } else {
                badge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * ヘッダーアイコンクリックの処理。
     */
    public void clickHeaderRightIcon() {
        // Reached through HeaderRightIconClickListener.
        final Intent intent = createMessageIntent();
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * ボトムナビゲーションViewの初期化。
     *
     * @param savedInstanceState 画面遷移前の情報（ステート）
     */
    private void initBottomNavigation(Bundle savedInstanceState) {
        // Maps each bottom-navigation item id to a tag, which is used both to find that tab's
        // fragment and, in newFragment, to create it. The three tag strings must match the case
        // labels there exactly.
        mFragmentArray = new SparseArray<>();
        mFragmentArray.append(R.id.opTabHome, "OnePasHomeFragment");
        mFragmentArray.append(R.id.opTabMenu, "OnePasMenuFragment");
        mFragmentArray.append(R.id.opTabSettings, "ContainerSettingListFragment");
        mBottomNavigationView = findViewById(R.id.bottomNavigation);
        if (mBottomNavigationView != null) {
            mBottomNavigationView.setOnItemSelectedListener(item -> {
                // Returning true makes the tapped item the checked one, which
                // getCurrentShowFragment later reads.
                toggleFragment(item);
                return true;
            });
            if (savedInstanceState == null) {
                // On a fresh start, selecting Home fires the listener, which adds the home
                // fragment. After recreation the fragment manager restores the added fragments
                // under their tags, so the selection is not repeated.
                mBottomNavigationView.setSelectedItemId(R.id.opTabHome);
            }
        }
    }

    /**
     * 画面に表示中のフラグメントの取得。
     *
     * @return フラグメント
     */
    private Fragment getCurrentShowFragment() {
        // Returns the fragment for the first checked menu item. It returns null when the bar is
        // missing, when nothing is checked, or when that tab's fragment has not been added yet.
        if (mBottomNavigationView != null) {
            Menu menu = mBottomNavigationView.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isChecked()) {
                    int id = menu.getItem(i).getItemId();
                    return getSupportFragmentManager().findFragmentByTag(mFragmentArray.get(id));
                }
            }
        }
        return null;
    }

    /**
     * 選択された画面（フラグメント）の表示制御。
     *
     * @param item 選択されたメニュー
     */
    private void toggleFragment(MenuItem item) {
        // A single transaction shows or adds the chosen tab's fragment and hides every other tab's
        // fragment. Fragments are kept rather than replaced, so each tab keeps its state between
        // switches. Example: tapping Menu while Home is shown adds OnePasMenuFragment on its first
        // use, then hides the home fragment and the settings fragment if it exists.
        if (mBottomNavigationView != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Menu menu = mBottomNavigationView.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                // An identity comparison: only the MenuItem object that was selected is shown.
                if (menuItem == item) {
                    showFragment(fragmentManager, fragmentTransaction, mFragmentArray.get(item.getItemId()));
                } else {
                    hideFragment(fragmentManager, fragmentTransaction, mFragmentArray.get(menuItem.getItemId()));
                }
            }
            // commit is asynchronous, so findFragmentByTag may not see a newly added fragment
            // until the transaction has run.
            fragmentTransaction.commit();
        }
    }

    /**
     * 指定のフラグメントを表示にする。
     *
     * @param fragmentManager FragmentManager
     * @param fragmentTransaction FragmentTransaction
     * @param tag 指定のフラグメントのタグ
     */
    private void showFragment(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction, String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // The first visit to a tab creates its fragment and adds it to contentLayout under its
        // tag. Later visits only show the existing fragment, and a tag that newFragment does not
        // know adds nothing.
        if (fragment == null) {
            fragment = newFragment(tag);
            if (fragment != null) {
                fragmentTransaction.add(R.id.contentLayout, fragment, tag);
            }
        } else {
            fragmentTransaction.show(fragment);
        }
    }

    /**
     * 指定のフラグメントを非表示にする。
     *
     * @param fragmentManager FragmentManager
     * @param fragmentTransaction FragmentTransaction
     * @param tag 指定のフラグメントのタグ
     */
    private void hideFragment(FragmentManager fragmentManager, FragmentTransaction fragmentTransaction, String tag) {
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        // A tab that was never opened has no fragment, so there is nothing to hide.
        if (fragment != null) {
            fragmentTransaction.hide(fragment);
        }
    }

    /**
     * タグに対応するフラグメントを生成する。
     *
     * @param tag フラグメントのタグ
     * @return 新しいフラグメント
     */
    private Fragment newFragment(String tag) {
        // tag must be non-null, because a switch on a null string throws NullPointerException.
        // Callers pass values from mFragmentArray, which holds an entry for each of the three tab
        // ids.
        switch (tag) {
            case "ContainerSettingListFragment":
                return new ContainerSettingListFragment();
            case "OnePasHomeFragment":
                return new OnePasHomeFragment();
            case "OnePasMenuFragment":
                return new OnePasMenuFragment();
            default:
                return null;
        }
    }

    /**
     * 外部イベント スキーマに紐付いた情報の取得。
     *
     * @param scheme スキーマ
     * @return 外部イベント情報
     */
    public static ActivityPropertyDto getActivityPropertyDto(String scheme) {
        // Builds the table afresh on every call and returns the entry whose scheme equals the
        // argument. A null scheme, or a scheme not in the table such as app-glossary, app-mypage
        // or app-detail, gives null.
        List<ActivityPropertyDto> dtoList = constructActivityPropertyList();
        for (ActivityPropertyDto dto : dtoList) {
            if (scheme != null && scheme.equals(dto.getAppScheme())) {
                return dto;
            }
        }
        return null;
    }

    /**
     * スキーマ別イベント一覧構築処理。
     *
     * @return スキーマ別イベント一覧
     */
    private static List<ActivityPropertyDto> constructActivityPropertyList() {
        // Each scheme appears only once, so the order of entries does not change the lookup
        // result. The information and contact entries take their flag from isSocietyExtra.
        List<ActivityPropertyDto> dtoList = new ArrayList<>();
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_MEMBERID, OnePasMemberCardActivity.class, true));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_CALENDAR, null, false));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_INFORMATION, null, isSocietyExtra()));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_SOCIETYINFO, null, false));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_REGISTRATIONE, null, false));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_CONTACT, null, isSocietyExtra()));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_PROFILE, null, true));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_ARCHIVE, null, false));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_MESSAGES, null, true));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_UNITSTATUS, null, true));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_ELEARNING, null, true));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_ABSTRACTAPP, EventListActivity.class, false));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_WEBVIEW, null, true));
        dtoList.add(new ActivityPropertyDto(SCHEME_APP_BROWSER, null, false));
        return dtoList;
    }

    /**
     * スキーマに紐づく画面遷移。
     * Note: 画面遷移は、外部アプリへの遷移も含む。
     *
     * @param activity Activity
     * @param uri スキーマ
     */
    private void startAnotherActivity(Activity activity, String uri) {
        Intent intent = null;
        Uri parsedUri = Uri.parse(uri);
        // A string with no scheme part, such as a bare path, is ignored.
        if (parsedUri.getScheme() == null) {
            return;
        }
        // Cases that build an intent have it started once, after the switch. The glossary,
        // profile, mypage and seamless-login cases instead call seamlessLogin or
        // showNonMemberGlossary and leave intent null, and unknown schemes do nothing.
        switch (parsedUri.getScheme()) {
            case "app-notice":
                intent = createNoticeDMIntent();
                break;
            case SCHEME_APP_CALENDAR:
                // イベントカレンダ画面
                intent = OnePasEventCalActivity.createEventCalIntent(activity);
                break;
            case SCHEME_APP_INFORMATION:
                // 学会からのお知らせ画面
                intent = OnePasWhatsNewActivity.createWhatsNewIntent(activity);
                break;
            case "app-more":
                // 最新情報一覧画面
                intent = OnePasWhatsNewActivity.createWhatsNewIntent(this);
                break;
            case SCHEME_APP_SOCIETYINFO:
                // 他学会情報用Webviewを表示
                intent = OnePasWebViewBrowserActivity.createIntent(activity, activity.getString(OnePasCommon.getPrdOrDevStringRes(R.string.op_societyInfoUrl)),
                        activity.getString(R.string.op_societyInfo));
                break;
            case "app-detail":
                // 最新情報詳細画面（スキーマをhttpsに置き換えてパラメータを追加）
                uri = uri.replaceFirst("app-detail", "https");
                Uri jsogUri = SeamlessLoginUtil.addJsogWhatsNewParameter(this, uri, false);
                // No detail screen opens when adding the parameters returns null.
                if (jsogUri != null) {
                    intent = OnePasWhatsNewDetailActivity.createWhatsNewDetailIntent(this, jsogUri.toString());
                }
                break;
            case SCHEME_APP_MESSAGES:
                // お知らせ・メッセージ画面
                intent = createMessageIntent();
                break;
            case SCHEME_APP_WEBVIEW:
                // Androidアプリ用Webviewを表示
                intent = OnePasWebViewBrowserActivity.createIntent(activity, parsedUri.getQueryParameter("url"), parsedUri.getQueryParameter("title"));
                break;
            case SCHEME_APP_BROWSER:
                intent = UiUtils.createIntentBrowser(parsedUri.getQueryParameter("url"));
                break;
            case SCHEME_APP_GLOSSARY:
                String apiUrl = parsedUri.getQueryParameter("apiurl");
                String url2 = parsedUri.getQueryParameter("url2");
                String url1 = parsedUri.getQueryParameter("url1");
                // A missing url1 becomes an empty string before the member path strips its
                // members-site parameter. The non-member path re-reads the raw parameter, and
                // showNonMemberGlossary ignores a null or empty value.
                url1 = url1 == null ? "" : url1;
                if (TrnMemberInfo.hasMemberInfo(this)) {
                    seamlessLogin(apiUrl, url2, Common.deletOnepasMembersSiteParameter(url1), "glossary");
                } else {
                    showNonMemberGlossary(parsedUri.getQueryParameter("url1"));
                }
                break;
            case SCHEME_APP_CONTACT:
                // お問い合わせ
                intent = createContactIntent(activity);
                break;
            case SCHEME_APP_PROFILE:
            case SCHEME_APP_MYPAGE:
                // Profile and mypage share one path: a seamless login with the apiurl and
                // mypageurl parameters and null for the remaining arguments.
                seamlessLogin(parsedUri.getQueryParameter("apiurl"), parsedUri.getQueryParameter("mypageurl"), null, null);
                break;
            case SCHEME_APP_SEAMLESSLOGIN:
                // シームレスログインしてWebブラウザを開く
                String url = parsedUri.getQueryParameter("url");
                String title = parsedUri.getQueryParameter("title");
                // type=external and link=browser are matched exactly, and any other or absent
                // value gives false. The API address comes from resources, not from the URI.
                boolean isJwmtc = "external".equals(parsedUri.getQueryParameter("type"));
                boolean isChrome = "browser".equals(parsedUri.getQueryParameter("link"));
                String api = getString(OnePasCommon.getPrdOrDevMembersStringRes(R.string.op_seamlessAPI));
                seamlessLogin(api, url, title, isJwmtc, isChrome);
                break;
            default:
                // 何もしない。
                break;
        }
        if (intent != null) {
            // Started through the activity passed in, which every caller here passes as this.
            activity.startActivity(intent);
        }
    }

    /**
     * 非会員向けに用語集を外部ブラウザで開く。
     *
     * @param jsogUrl 用語集URL
     */
    private void showNonMemberGlossary(String jsogUrl) {
        if (StringUtils.isEmpty(jsogUrl)) {
            return;
        }
        Intent browser = UiUtils.createIntentBrowser(jsogUrl);
        if (browser != null) {
            try {
                // If no app can handle the browser intent, the exception is caught and the tap has
                // no effect.
                startActivity(browser);
            } catch (ActivityNotFoundException e) {
                // 特に何もしない。
            }
        }
    }

    /**
     * お知らせ・メッセージ画面のIntentを生成する。
     *
     * @return お知らせ・メッセージ画面のIntent
     */
    private Intent createMessageIntent() {
        return OnePasMessageListActivity.createMessageListIntent(this);
    }

    /**
     * お問い合わせ画面のIntentを生成する。
     *
     * @param context コンテキスト
     * @return お問い合わせ画面のIntent
     */
    private Intent createContactIntent(Context context) {
        // Unlike the other web view screens started here, this one uses the createIntent overload
        // that takes an extra true argument.
        return OnePasWebViewBrowserActivity.createIntent(context, context.getString(OnePasCommon.getPrdOrDevStringRes(R.string.op_contactUrl)),
                context.getString(R.string.op_contact), true);
    }

    /**
     * 会員用DM画面のIntentを生成する。
     *
     * @return 会員用DM画面のIntent
     */
    private Intent createNoticeDMIntent() {
        // Builds the members-site message URL through OnePasCommon's resource choice and wraps it
        // through seamless login. It returns null when that gives no URI, so callers check for
        // null.
        String url = getString(OnePasCommon.getPrdOrDevMembersStringRes(R.string.op_membersManagementMessage));
        Uri uri = SeamlessLoginUtil.seamlessLoginJsogUri(this, url);
        if (uri == null) {
            return null;
        }
        return OnePasWebViewBrowserActivity.createIntent(this, uri.toString(), getString(R.string.op_noticeTitle));
    }

    /**
     * 学会関連スキーマで会員情報を必須とするかのフラグ。
     *
     * @return 常にfalse
     */
    private static boolean isSocietyExtra() {
        return false;
    }

    /**
     * スキーマURLに応じた機能を起動する。
     *
     * @param appSchemeUrl 外部イベントURL
     */
    public void startFunctions(String appSchemeUrl) {
        // Stored before the member check, so the promotion callback and onSaveInstanceState can
        // replay this URL later.
        mAppSchemeUrl = appSchemeUrl;
        Uri uri = Uri.parse(appSchemeUrl);
        ActivityPropertyDto propertyDto = getActivityPropertyDto(uri.getScheme());
        // Only listed schemes with the flag set need member info. For example, app-memberid
        // without member info launches promotion and stops, while app-calendar goes ahead.
        // Unlisted schemes such as app-glossary skip this check.
        if (propertyDto != null && propertyDto.isExtra() && !TrnMemberInfo.hasMemberInfo(this)) {
            Intent intent  = new Intent(this, OnePasMemberPromotionActivity.class);
            if (mMemberPromoResultLauncher != null) {
                // The launcher is null only if onCreate returned before registering it, and in
                // that case nothing happens.
                mMemberPromoResultLauncher.launch(intent);
            }
            return;
        }

        // A listed scheme with an activity class starts that class directly, and the rest of the
        // URL, including its query parameters, is not used.
        if (propertyDto != null && propertyDto.getCls() != null) {
            startActivity(new Intent(this, propertyDto.getCls()));
        } else {
            startAnotherActivity(this, appSchemeUrl);
        }
    }
}
