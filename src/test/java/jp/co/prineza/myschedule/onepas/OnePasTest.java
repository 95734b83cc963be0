/*
 * Robolectric tests of the OnePas flavour of the app, which a system property turns on before each
 * test and plain turns off after. The app's requests go over HTTP to a local stub server. Tests
 * also reach that server directly through otherDevice and fetch to play a second device or a
 * WebView's page load. WebView pages are driven by calling their client's shouldOverrideUrlLoading
 * with app- scheme links, and started and outside read what each step launched. The user id stored
 * in SysLogin decides how screens treat the user: members get ids such as 2001 for member 12345,
 * "0" reads as a guest, and "" as logged out.
 */
package jp.co.prineza.myschedule.onepas;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.Screens;
import jp.co.prineza.myschedule.common.MySociety;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.commondb.TrnMemberInfo;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.EventListActivity;
import jp.co.prineza.myschedule.model.LoginMemberActivity;
import jp.co.prineza.myschedule.model.SplashActivity;
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;
import stubs.OnePasServerStub;
import stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** OnePas flavour: member login, shell, card, promotion, menu, messages, photo, QR reader and browser. */
@RunWith(RobolectricTestRunner.class)
public class OnePasTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void onePas() throws Exception {
        System.setProperty(MySociety.PROPERTY_ONEPAS, "true");
        Screens.freshApp();
        // The stub is reset after it starts, so state left by one test, such as a card moved by
        // otherDevice, does not carry into the next.
        StubServer.start();
        OnePasServerStub.reset();
        EventUtils.copyInitialFiles(app);
        // Calendar permissions are granted for every test; photo tests grant the camera
        // themselves.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
    }

    @After
    public void plain() {
        System.clearProperty(MySociety.PROPERTY_ONEPAS);
        // The QR-scan switch is set only by qrReaderOpensResult, but it is cleared after every
        // test.
        System.clearProperty("myschedule.onepasQrScan");
    }

    // --- helpers ---

    /** Logs the member in on this device as the login screen does (user id, member info, photo). */
    private void member(String no, String password) {
        // Uses the same download as the login screen, with this device's UUID in the login JSON.
        // Afterwards the user id, member info and photo are stored; either result code 0 or -11 is
        // accepted.
        int result = OnePasCommon.downloadMemberInfo(app, app.getString(R.string.op_loginUrl),
                OnePasServer.buildLoginJson(no, password, OnePasCommon.getUUID(app), true), null).mResult;
        assertTrue(result == 0 || result == -11);
    }

    /** The member's card moves to another device. */
    private void otherDevice(String no, String password) throws Exception {
        // Posts a login for the same member with the device id "other-device" straight to the
        // server. This device's next login or card check then meets the in-use answer.
        HttpURLConnection con = (HttpURLConnection) new URL(app.getString(R.string.op_loginUrl)).openConnection();
        con.setDoOutput(true);
        con.getOutputStream().write(OnePasServer.buildLoginJson(no, password, "other-device", true).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, con.getResponseCode());
        con.disconnect();
    }

    private OnePasMainActivity shell() throws Exception {
        return (OnePasMainActivity) Screens.start(OnePasMainActivity.createIntent(app));
    }

    /** The screen the activity started last, which must be of the class. */
    private static Intent started(Activity from, Class<?> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when nothing was started, or something of another class; the intent is returned so
        // the caller can check it or start it.
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The outside app the activity started last (action and data). */
    private static void outside(Activity from, String action, String data) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    private static boolean click(WebView view, String url) {
        // True when the client handles the URL itself; false means the WebView would load it in
        // place.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static String html(WebView view) {
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
        // null until a page has been drawn through loadDataWithBaseURL, which the card and
        // promotion screens do asynchronously.
        return data == null ? null : data.data;
    }

    private static void waitDialog(String text) throws InterruptedException {
        // Waits until some open dialog shows exactly this text.
        Screens.waitFor(() -> Screens.dialogTexts().contains(text));
    }

    private static void positive() {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the click's listeners and the work they post run before the
        // test goes on.
        ShadowLooper.idleMainLooper();
    }

    private static Activity login(String no, String password) throws Exception {
        // A new login screen for each call; fill can be called again on it after an error dialog.
        Activity login = Screens.start(new Intent(RuntimeEnvironment.getApplication(), LoginMemberActivity.class));
        fill(login, no, password);
        return login;
    }

    private static void fill(Activity login, String no, String password) {
        ((EditText) login.findViewById(R.id.mailAddress)).setText(no);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
    }

    /** The page at url as the screen's WebView gets it (form: sent as a POST); the stand-in speaks plain http. */
    private static String fetch(String url, String form) throws Exception {
        // The URL goes in the assertion message, so a page the server does not answer with 200
        // names itself; a non-null form turns the request into a POST.
        HttpURLConnection con = (HttpURLConnection) new URL(url.replaceFirst("^https:", "http:")).openConnection();
        if (form != null) {
            con.setDoOutput(true);
            con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(url, 200, con.getResponseCode());
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The first match of the regex's group 1 in the text. */
    private static String find(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // Fails, naming the regex, when there is no match, and otherwise gives group 1 of the
        // first match.
        assertTrue(regex, m.find());
        return m.group(1);
    }

    private static String enc(String s) {
        // Form encoding, used to nest a URL inside a query parameter of an app- link.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    // --- member login ---

    @Test
    public void memberLoginOpensShell() throws Exception {
        Activity login = login("12345", "pass1234");
        // Login answers asynchronously; the finished screen must have started the shell, and the
        // member's id, number and photo file are stored.
        Screens.waitFor(login::isFinishing);
        started(login, OnePasMainActivity.class);
        assertEquals("2001", SysLogin.getUserId(app));
        assertEquals("12345", TrnMemberInfo.getMemberNo(app));
        assertTrue(new File(FileUtils.getOnePasDir(app), OnePasCommon.PHOTO_FILE).isFile());
    }

    @Test
    public void loginAnswers() throws Exception {
        // -15 first login: the password page through the seamless login, back with micenaviId
        Activity first = login("11111", "first1234");
        // Member 11111 is on a first login, so the answer opens the browser on the password page
        // through the seamless-login API.
        Screens.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent set = started(first, OnePasWebViewBrowserActivity.class);
        Uri uri = set.getData();
        assertTrue(uri.toString().startsWith(app.getString(R.string.op_seamlessAPI) + "?loginid=11111&access_token="));
        // The token is 64 characters long, and the url parameter is the first-login page with
        // micenaviId=0 and from=app.
        assertEquals(64, uri.getQueryParameter("access_token").length());
        assertEquals(app.getString(R.string.op_membersManagementFirstlogin) + "?micenaviId=0&from=app", uri.getQueryParameter("url"));
        Activity page = Screens.start(set);
        // the page sets the password (its form sent as the WebView would) and links the new user id
        WebView view = page.findViewById(R.id.webview);
        // The page is fetched as the WebView would load it. Its hidden access_token is posted back
        // with the new password, and the answer holds an app-setting-completed link carrying the
        // new user id.
        String form = fetch(shadowOf(view).getLastLoadedUrl(), null);
        String done = fetch(app.getString(R.string.op_membersManagementFirstlogin),
                "loginid=11111&access_token=" + find("name=\"access_token\" value=\"(\\w+)\"", form) + "&password=mine5678");
        // Following that link finishes the page, and its result intent, handed back to the login
        // screen, finishes that screen too and opens the shell with user id 2003.
        assertTrue(click(view, find("href=\"(app-setting-completed://\\d+)\"", done)));
        assertTrue(page.isFinishing());
        shadowOf(first).receiveResult(set, Activity.RESULT_OK, shadowOf(page).getResultIntent());
        assertTrue(first.isFinishing());
        started(first, OnePasMainActivity.class);
        assertEquals("2003", SysLogin.getUserId(app));
        // the card answers for that id
        Activity card = Screens.start(new Intent(app, OnePasMemberCardActivity.class));
        Screens.waitFor(() -> html(card.findViewById(R.id.contentWebView)) != null);
        // The card page rendered for the new id shows member number 11111.
        assertTrue(html(card.findViewById(R.id.contentWebView)).contains("No. 11111"));

        // 2: wrong password (logged out first: a stored user id skips the form)
        SysLogin.setUserId(app, "");
        Activity login = login("12345", "wrong");
        waitDialog(app.getString(R.string.op_loginPasswordError));
        login.findViewById(R.id.passwordForget).performClick();
        // The forgotten-password link opens an outside page, and fetch checks that the server
        // serves it.
        fetch(shadowOf(login).getNextStartedActivity().getDataString(), null);

        // 10: in use on another device: asked, then logged in by force
        otherDevice("12345", "pass1234");
        // The same login screen is filled again after the card moved: the in-use question is
        // asked, and OK takes the card back and logs in as 2001.
        fill(login, "12345", "pass1234");
        waitDialog("この会員証は別の端末で使用中です。この端末で使用しますか？");
        positive();
        Screens.waitFor(login::isFinishing);
        started(login, OnePasMainActivity.class);
        assertEquals("2001", SysLogin.getUserId(app));
    }

    // --- shell ---

    @Test
    public void shellTabsAndSchemes() throws Exception {
        member("12345", "pass1234");
        OnePasMainActivity main = shell();
        FragmentManager fm = main.getSupportFragmentManager();
        TextView header = main.findViewById(R.id.headertitle);
        // Each tab shows its fragment, looked up by tag, and sets the header title; switching to
        // settings hides home.
        assertTrue(fm.findFragmentByTag("OnePasHomeFragment").isVisible());
        assertEquals(main.getString(R.string.op_memberCard), header.getText().toString());
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        nav.setSelectedItemId(R.id.opTabMenu);
        ShadowLooper.idleMainLooper();
        assertTrue(fm.findFragmentByTag("OnePasMenuFragment").isVisible());
        assertEquals(main.getString(R.string.op_menu), header.getText().toString());
        nav.setSelectedItemId(R.id.opTabSettings);
        ShadowLooper.idleMainLooper();
        assertTrue(fm.findFragmentByTag("ContainerSettingListFragment").isVisible());
        assertFalse(fm.findFragmentByTag("OnePasHomeFragment").isVisible());

        String api = app.getString(R.string.op_seamlessAPI);
        // The access token expected in app-detail links, made from member number 12345 by
        // Common.getHashString with SHA-256.
        String onePasToken = Common.getHashString("OnePas<12345>Pas", "SHA-256");
        // Each row holds a link, the expected activity class or intent action, and the expected
        // data URI. A null URI means either no data or, where data is present, the seamless-login
        // check below.
        Object[][] routes = {
                {"app-memberid://", OnePasMemberCardActivity.class, null},
                {"app-calendar://", OnePasEventCalActivity.class, app.getString(R.string.op_eventCalUrl) + "?userid=2001"},
                {"app-information://", OnePasWhatsNewActivity.class, app.getString(R.string.op_whatsNewUrl) + "?userid=2001"},
                {"app-more://", OnePasWhatsNewActivity.class, app.getString(R.string.op_whatsNewUrl) + "?userid=2001"},
                {"app-societyinfo://", OnePasWebViewBrowserActivity.class, app.getString(R.string.op_societyInfoUrl)},
                {"app-messages://", OnePasMessageListActivity.class, app.getString(R.string.op_messageListUrl) + "?userid=2001"},
                {"app-abstractapp://", EventListActivity.class, null},
                {"app-contact://", OnePasWebViewBrowserActivity.class, app.getString(R.string.op_contactUrl)},
                {"app-webview://open?url=" + enc("https://example.com/w") + "&title=W", OnePasWebViewBrowserActivity.class, "https://example.com/w"},
                {"app-detail://example.com/news/1", OnePasWhatsNewDetailActivity.class,
                        "https://example.com/news/1?loginid=12345&access_token=" + onePasToken},
                {"app-seamlesslogin://open?url=" + enc("https://example.com/s") + "&title=S", OnePasWebViewBrowserActivity.class, null},
                {"app-notice://", OnePasWebViewBrowserActivity.class, null},
                {"app-browser://open?url=" + enc("https://example.com/b"), Intent.ACTION_VIEW, "https://example.com/b"},
                {"app-glossary://open?apiurl=" + enc(api) + "&url1=" + enc("https://example.com/g"), Intent.ACTION_VIEW, null},
                {"app-profile://open?apiurl=" + enc(api) + "&mypageurl=" + enc("https://example.com/my"), Intent.ACTION_VIEW, null},
        };
        for (Object[] route : routes) {
            main.startFunctions((String) route[0]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            // Class rows compare component names and action rows compare the intent's action; the
            // link itself is the failure message.
            String what = route[1] instanceof Class ? intent.getComponent().getClassName() : intent.getAction();
            assertEquals((String) route[0], route[1] instanceof Class ? ((Class<?>) route[1]).getName() : route[1], what);
            if (route[2] != null) {
                assertEquals((String) route[0], route[2], intent.getDataString());
            } else if (intent.getData() != null) {
                // seamless login: the members site through the login API with the member's token
                assertTrue((String) route[0], intent.getDataString().startsWith(api + "?loginid=12345&access_token="));
            }
        }
    }

    @Test
    public void shellPushStartsAndGuards() throws Exception {
        member("12345", "pass1234");
        // activityBranch 7 opens the message list; 8 with pageId 5 opens the browser on the
        // whats-new push page for 5; 9 opens it through the seamless-login API.
        started(Screens.start(OnePasMainActivity.createIntent(app).putExtra("activityBranch", 7)), OnePasMessageListActivity.class);
        Intent news = started(Screens.start(OnePasMainActivity.createIntent(app).putExtra("activityBranch", 8).putExtra("pageId", 5)),
                OnePasWebViewBrowserActivity.class);
        assertEquals(app.getString(R.string.op_whatsNewUrl) + "/push/5?userid=2001", news.getDataString());
        fetch(news.getDataString(), null);
        Intent dm = started(Screens.start(OnePasMainActivity.createIntent(app).putExtra("activityBranch", 9)), OnePasWebViewBrowserActivity.class);
        assertTrue(dm.getDataString().startsWith(app.getString(R.string.op_seamlessAPI) + "?loginid=12345"));
        // INTENT_KEY_APP_FINISH makes the shell finish and open member login.
        Activity finish = Screens.start(OnePasMainActivity.createIntent(app).putExtra(OnePasMainActivity.INTENT_KEY_APP_FINISH, true));
        assertTrue(finish.isFinishing());
        started(finish, LoginMemberActivity.class);

        // a non-member is sent to the promotion for member-only schemes
        TrnMemberInfo.delete(app);
        SysLogin.setUserId(app, "0");
        OnePasMainActivity guest = shell();
        for (String scheme : new String[]{"app-memberid://", "app-messages://", "app-profile://", "app-webview://"}) {
            guest.startFunctions(scheme);
            started(guest, OnePasMemberPromotionActivity.class);
        }
        guest.startFunctions("app-societyinfo://");
        started(guest, OnePasWebViewBrowserActivity.class);

        // no user id: back to the splash, nothing else built
        SysLogin.setUserId(app, "");
        OnePasMainActivity none = shell();
        assertTrue(none.isFinishing());
        started(none, SplashActivity.class);
        assertNull(none.getSupportFragmentManager().findFragmentByTag("OnePasHomeFragment"));
    }

    @Test
    public void settingsTabIsNamedSettings() throws Exception {
        member("12345", "pass1234");
        OnePasMainActivity main = shell();
        BottomNavigationView nav = main.findViewById(R.id.bottomNavigation);
        nav.setSelectedItemId(R.id.opTabSettings);
        ShadowLooper.idleMainLooper();
        // The header and the settings tab take their title from the same text.
        assertEquals(((TextView) main.findViewById(R.id.headertitle)).getText(), nav.getMenu().findItem(R.id.opTabSettings).getTitle());
    }

    // --- member card ---

    @Test
    public void memberCard() throws Exception {
        member("12345", "pass1234");
        OnePasMainActivity main = shell();
        main.startFunctions("app-memberid://");
        Intent cardIntent = started(main, OnePasMemberCardActivity.class);
        Activity card = Screens.start(cardIntent);
        WebView view = card.findViewById(R.id.contentWebView);
        Screens.waitFor(() -> html(view) != null);
        String page = html(view);
        // The card shows the member's details. The photo message is hidden for 12345, who has a
        // photo since login, whereas 67890's card shows it.
        assertTrue(page.contains("学会 太郎") && page.contains("No. 12345") && page.contains("東京大学"));
        assertTrue(page.contains("#photoMsg { display: none;"));
        // The QR image URL carries a 14-digit t parameter, and qrcode.png has been written into
        // the OnePas directory.
        assertTrue(page.matches("(?s).*var qr = \"qrcode\\.png\\?t=\\d{14}\".*"));
        assertTrue(new File(FileUtils.getOnePasDir(app), "qrcode.png").length() > 0);
        // app-finishcd makes the card call setQRcode with a new qrcode.png URL instead of loading
        // another page.
        assertTrue(click(view, "app-finishcd://"));
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().startsWith("javascript:setQRcode(\"qrcode.png?t="));
        // The header's right icon reloads the card; the wait ends when a different load object is
        // recorded.
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(view).getLastLoadDataWithBaseURL();
        card.findViewById(R.id.headerrighticon).performClick();
        Screens.waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != shown);

        // the card moved to another device: the login check (11) shows the duplicate state
        otherDevice("12345", "pass1234");
        Activity again = Screens.start(cardIntent);
        WebView view2 = again.findViewById(R.id.contentWebView);
        Screens.waitFor(() -> html(view2) != null);
        // With the card held by another device, the page draws the duplicate state instead of a QR
        // image.
        assertTrue(html(view2).contains("var qr = \"duplicate\""));
        // app-qrupdate in that state fetches the member again (10): OK moves the card here
        assertTrue(click(view2, "app-qrupdate://"));
        waitDialog(app.getString(R.string.op_validateMemberCard));
        positive();
        Screens.waitFor(() -> html(view2).contains("var qr = \"qrcode.png"));

        // a login check the server cannot place: its message, and the card closes
        SysLogin.setUserId(app, "9999");
        Activity unknown = Screens.start(cardIntent);
        waitDialog("会員情報が見つかりません。");
        positive();
        assertTrue(unknown.isFinishing());
    }

    @Test
    public void qrButtonHiddenWithoutSwitch() throws Exception {
        member("12345", "pass1234");
        Activity card = Screens.start(new Intent(app, OnePasMemberCardActivity.class));
        // Without the myschedule.onepasQrScan property, the scanner button's label is absent and
        // its separator is GONE.
        assertFalse(Screens.texts(card).contains(app.getString(R.string.op_QRScanner)));
        assertEquals(View.GONE, card.findViewById(R.id.sepalatorV).getVisibility());
    }

    // --- promotion ---

    @Test
    public void promotionLogsGuestIn() throws Exception {
        SysLogin.setUserId(app, "0");
        OnePasMainActivity main = shell();
        main.startFunctions("app-messages://");
        Intent promoIntent = started(main, OnePasMemberPromotionActivity.class);
        Activity promo = Screens.start(promoIntent);
        WebView view = promo.findViewById(R.id.contentWebView);
        // The promotion page offers an app-auth login link; its id and pw parameters carry what
        // the user typed.
        assertTrue(html(view).contains("app-auth://login"));
        // An empty id and password are refused by a local message, a wrong password by the
        // server's message, and the right pair finishes with RESULT_OK and user id 2001.
        assertTrue(click(view, "app-auth://login?id=&pw="));
        waitDialog(app.getString(R.string.op_baseEmptyIdPassword));
        click(view, "app-auth://login?id=12345&pw=bad");
        waitDialog("会員番号またはパスワードが違います。");
        click(view, "app-auth://login?id=12345&pw=pass1234");
        Screens.waitFor(promo::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(promo).getResultCode());
        assertEquals("2001", SysLogin.getUserId(app));
        // Given the promotion's OK, the shell continues to the message list, the screen the guest
        // first asked for.
        shadowOf(main).receiveResult(promoIntent, Activity.RESULT_OK, null);
        started(main, OnePasMessageListActivity.class);
    }

    @Test
    public void promotionUpgradeForceAndFirstLogin() throws Exception {
        // an account that is not a member yet is upgraded
        SysLogin.setUserId(app, "3001");
        Activity upgrade = Screens.start(new Intent(app, OnePasMemberPromotionActivity.class));
        click(upgrade.findViewById(R.id.contentWebView), "app-auth://login?id=67890&pw=pass5678");
        Screens.waitFor(upgrade::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
        assertEquals("2002", SysLogin.getUserId(app));

        // in use on another device: asked, then moved here
        otherDevice("12345", "pass1234");
        Activity force = Screens.start(new Intent(app, OnePasMemberPromotionActivity.class));
        click(force.findViewById(R.id.contentWebView), "app-auth://login?id=12345&pw=pass1234");
        waitDialog("この会員証は別の端末で使用中です。この端末で使用しますか？");
        positive();
        Screens.waitFor(force::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(force).getResultCode());

        // first login: the password page, whose micenaviId becomes the user id
        Activity first = Screens.start(new Intent(app, OnePasMemberPromotionActivity.class));
        click(first.findViewById(R.id.contentWebView), "app-auth://login?id=11111&pw=first1234");
        Screens.waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent set = started(first, OnePasWebViewBrowserActivity.class);
        // The first-login page gets the user id stored at that point, 2001 after the forced login
        // above, as micenaviId.
        assertEquals(app.getString(R.string.op_membersManagementFirstlogin) + "?micenaviId=2001&from=app", set.getData().getQueryParameter("url"));
        // The returned micenaviId 2003 becomes the user id, and member number 11111 is stored with
        // it.
        shadowOf(first).receiveResult(set, Activity.RESULT_OK, new Intent().putExtra("micenaviId", "2003"));
        assertTrue(first.isFinishing());
        assertEquals("2003", SysLogin.getUserId(app));
        assertEquals("11111", TrnMemberInfo.getMemberNo(app));
    }

    @Test
    public void firstLoginPasswordSetAfterThePromotionWasRecreated() throws Exception {
        ActivityController<OnePasMemberPromotionActivity> promo = Robolectric.buildActivity(OnePasMemberPromotionActivity.class).setup();
        click(promo.get().findViewById(R.id.contentWebView), "app-auth://login?id=11111&pw=first1234");
        Screens.waitFor(() -> shadowOf(promo.get()).peekNextStartedActivityForResult() != null);
        // The request code is read before recreation, and the result is delivered to the new
        // instance. That instance must still remember member 11111 and finish with the new id
        // stored.
        int code = shadowOf(promo.get()).getNextStartedActivityForResult().requestCode;
        promo.recreate(); // the device is turned while the password page is open
        shadowOf(promo.get()).callOnActivityResult(code, Activity.RESULT_OK, new Intent().putExtra("micenaviId", "2003"));
        assertTrue(promo.get().isFinishing());
        assertEquals("2003", SysLogin.getUserId(app));
        assertEquals("11111", TrnMemberInfo.getMemberNo(app));
    }

    // --- menu ---

    /** The shell's menu tab, selected: its page. */
    private static WebView menu(OnePasMainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.opTabMenu);
        ShadowLooper.idleMainLooper();
        // The menu fragment's WebView, looked up after the tab switch has been idled through.
        return main.getSupportFragmentManager().findFragmentByTag("OnePasMenuFragment").getView().findViewById(R.id.contentView);
    }

    @Test
    public void menuLinksAndBadge() throws Exception {
        member("12345", "pass1234");
        OnePasMainActivity main = shell();
        WebView view = menu(main);
        View badge = main.findViewById(R.id.badge);
        // The badge becomes visible once the unread count arrives from the server.
        Screens.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // every route of the menu's router is linked, and each opens its screen on a page that is served
        Set<String> schemes = new TreeSet<>();
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html(view));
        while (link.find()) {
            // Links in the HTML are attribute-escaped, so &amp; is turned back into & before the
            // link is clicked.
            String href = link.group(1).replace("&amp;", "&");
            schemes.add(Uri.parse(href).getScheme());
            assertTrue(click(view, href));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertNotNull(href, intent);
            // Each link must start a screen, and when that screen is given a URL, the server must
            // serve it.
            if (intent.getDataString() != null) {
                fetch(intent.getDataString(), null);
            }
        }
        // The sorted set of schemes must equal exactly these 16. app-mypage appears here, though
        // the shell's routing table above has no row for it.
        assertEquals("[app-abstractapp, app-browser, app-calendar, app-contact, app-detail, app-glossary, app-information, app-memberid, "
                + "app-messages, app-more, app-mypage, app-notice, app-profile, app-seamlesslogin, app-societyinfo, app-webview]", schemes.toString());
    }

    @Test
    public void readingAMessageLowersTheCount() throws Exception {
        member("12345", "pass1234");
        OnePasMainActivity main = shell();
        WebView menu = menu(main);
        // Finishing the page load asks for the unread count, which is pushed into the page as
        // setBadgeNumber("3").
        shadowOf(menu).getWebViewClient().onPageFinished(menu, "about:blank");
        Screens.waitFor(() -> "javascript:setBadgeNumber(\"3\");".equals(shadowOf(menu).getLastEvaluatedJavascript()));

        main.startFunctions("app-messages://");
        Activity list = Screens.start(started(main, OnePasMessageListActivity.class));
        WebView listView = list.findViewById(R.id.webview);
        // The first app-detail link on the served list page is opened, and fetching the detail
        // page marks that message read on the server.
        assertTrue(click(listView, find("href=\"(app-detail://[^\"]+)\"", fetch(shadowOf(listView).getLastLoadedUrl(), null))));
        Activity detail = Screens.start(started(list, OnePasMessageNewDetailActivity.class));
        fetch(shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl(), null);

        ((BottomNavigationView) main.findViewById(R.id.bottomNavigation)).setSelectedItemId(R.id.opTabHome);
        menu(main);
        Screens.waitFor(() -> "javascript:setBadgeNumber(\"2\");".equals(shadowOf(menu).getLastEvaluatedJavascript()));
    }

    @Test
    public void menuCountAnsweredAfterTheShellClosed() throws Exception {
        member("12345", "pass1234");
        SysLogin.setUserId(app, "9999"); // an id the server cannot place: the count answers an error
        ActivityController<OnePasMainActivity> shell = Robolectric.buildActivity(OnePasMainActivity.class,
                OnePasMainActivity.createIntent(app)).setup();
        // menu() selects the tab and so starts the count request; the shell is destroyed while the
        // lock is held.
        synchronized (OnePasServerStub.class) { // the stand-in answers only once the shell is gone
            menu(shell.get());
            shell.pause().stop().destroy();
        }
        java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor)
                ((jp.co.prineza.myschedule.model.MyScheduleApplication) app).executor;
        // The test waits until the app's executor has no running or queued task and idles the main
        // looper, so the error answer is handled after the shell is gone; nothing must throw.
        Screens.waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        ShadowLooper.idleMainLooper();
    }

    // --- messages ---

    @Test
    public void messagesAndNews() throws Exception {
        member("12345", "pass1234");
        OnePasMainActivity main = shell();
        main.startFunctions("app-messages://");
        Activity list = Screens.start(started(main, OnePasMessageListActivity.class));
        WebView listView = list.findViewById(R.id.webview);
        assertEquals(app.getString(R.string.op_messageListUrl) + "?userid=2001", shadowOf(listView).getLastLoadedUrl());
        list.findViewById(R.id.imgButton).performClick();
        // The list's button opens the new-message screen on the new-message URL with the user id.
        assertEquals(app.getString(R.string.op_newMessageUrl) + "?userid=2001",
                started(list, OnePasMessageNewDetailActivity.class).getDataString());
        assertTrue(click(listView, "app-detail://127.0.0.1:18080/onepas/messages/1"));
        Intent detailIntent = started(list, OnePasMessageNewDetailActivity.class);
        // An app-detail link becomes an https URL on the same host and path, with userid appended.
        assertEquals("https://127.0.0.1:18080/onepas/messages/1?userid=2001", detailIntent.getDataString());

        Activity detail = Screens.start(detailIntent);
        WebView detailView = detail.findViewById(R.id.webview);
        assertEquals(detailIntent.getDataString(), shadowOf(detailView).getLastLoadedUrl());
        // A link to another message on the base URL stays inside the WebView, while tel, mailto
        // and outside https links go to other apps, and app-list closes the screen.
        assertFalse(click(detailView, app.getString(R.string.op_baseUrl) + "/messages/2"));
        assertTrue(click(detailView, "tel:0312345678"));
        outside(detail, Intent.ACTION_VIEW, "tel:0312345678");
        assertTrue(click(detailView, "mailto:office@example.com"));
        outside(detail, Intent.ACTION_SENDTO, "mailto:office@example.com");
        assertTrue(click(detailView, "https://example.com/x"));
        outside(detail, Intent.ACTION_VIEW, "https://example.com/x");
        assertTrue(click(detailView, "app-list://"));
        assertTrue(detail.isFinishing());

        main.startFunctions("app-information://");
        Activity news = Screens.start(started(main, OnePasWhatsNewActivity.class));
        WebView newsView = news.findViewById(R.id.webview);
        assertEquals(app.getString(R.string.op_whatsNewUrl) + "?userid=2001", shadowOf(newsView).getLastLoadedUrl());
        assertTrue(click(newsView, "app-detail://127.0.0.1:18080/onepas/whatsnew/3"));
        // Unlike messages, whats-new detail URLs get no userid appended.
        assertEquals("https://127.0.0.1:18080/onepas/whatsnew/3", started(news, OnePasWhatsNewDetailActivity.class).getDataString());
        // Paging links stay inside the WebView; an http PDF opens outside, while an https PDF is
        // downloaded by the app.
        assertFalse(click(newsView, "https://example.com/news?page=2"));
        assertTrue(click(newsView, "app-browser://open?url=" + enc("http://example.com/a.pdf")));
        outside(news, Intent.ACTION_VIEW, "http://example.com/a.pdf");
        // an https PDF is downloaded through startPdfDownload (nothing serves https here: the download error)
        assertTrue(click(newsView, "app-browser://open?url=" + enc("https://127.0.0.1:1/a.pdf")));
        waitDialog(app.getString(R.string.op_basePdfDownloadError));
    }

    // --- photo upload ---

    @Test
    public void photoUploadFromCard() throws Exception {
        member("67890", "pass5678");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity card = Screens.start(new Intent(app, OnePasMemberCardActivity.class));
        WebView cardView = card.findViewById(R.id.contentWebView);
        Screens.waitFor(() -> html(cardView) != null);
        // Member 67890 has no photo, so the card shows the photo message; app-photoupload opens
        // the uploader with user id 2002.
        assertTrue(html(cardView).contains("#photoMsg { display: block;"));
        assertTrue(click(cardView, "app-photoupload://"));
        Intent upIntent = started(card, OnePasPhotoUploaderActivity.class);
        assertEquals(app.getString(R.string.op_photoUploadUrl) + "?userid=2002", upIntent.getDataString());
        Activity up = Screens.start(upIntent);
        WebView view = up.findViewById(R.id.webview);
        assertEquals(upIntent.getDataString(), shadowOf(view).getLastLoadedUrl());

        // the page's file input: gallery, with camera and document offered too
        Uri[][] picked = new Uri[1][];
        // The page's file input is handled by opening a chooser. Gallery pick is the main intent,
        // with camera capture, writing to a fileprovider Uri, and document pick offered as extras.
        assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, value -> picked[0] = value, null));
        Intent chooser = shadowOf(up).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        Intent camera = (Intent) more[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(app.getPackageName() + ".fileprovider", ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getAuthority());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) more[1]).getAction());
        File file = new File(app.getCacheDir(), "me.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The picked file's Uri reaches the page's callback unchanged, here a three-byte file in
        // the cache.
        shadowOf(up).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("me.jpg", picked[0][0].getLastPathSegment());
        assertEquals(3, new File(picked[0][0].getPath()).length());

        // app-finish: closed with OK, and the card fetches the member again
        assertTrue(click(view, "app-finish:"));
        assertTrue(up.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(up).getResultCode());
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(cardView).getLastLoadDataWithBaseURL();
        shadowOf(card).receiveResult(upIntent, Activity.RESULT_OK, null);
        Screens.waitFor(() -> shadowOf(cardView).getLastLoadDataWithBaseURL() != shown);
    }

    @Test
    public void photoLinkWithoutUserIdOpensNothing() throws Exception {
        member("67890", "pass5678");
        SysLogin.setUserId(app, "");
        // offline, the card is shown from the stored member
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity card = Screens.start(new Intent(app, OnePasMemberCardActivity.class));
        assertTrue(click(card.findViewById(R.id.contentWebView), "app-photoupload://"));
        assertNull(shadowOf(card).getNextStartedActivity());
    }

    @Test
    public void cameraFileKeptWhenMessageScreenIsRecreated() throws Exception {
        member("12345", "pass1234");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<OnePasMessageNewDetailActivity> screen = Robolectric.buildActivity(
                OnePasMessageNewDetailActivity.class, OnePasMessageNewDetailActivity.createNewMessageIntent(app)).setup();
        WebView view = screen.get().findViewById(R.id.webview);
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, value -> { }, null);
        // Opening the chooser sets the camera output file, and the same path must survive
        // recreation so a later camera result still finds it.
        File camera = screen.get().mCameraImagePath;
        assertNotNull(camera);
        screen.recreate();
        assertEquals(camera, screen.get().mCameraImagePath);
    }

    // --- QR reader ---

    @Test
    public void qrReaderOpensResult() throws Exception {
        System.setProperty("myschedule.onepasQrScan", "true");
        member("12345", "pass1234");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Activity card = Screens.start(new Intent(app, OnePasMemberCardActivity.class));
        card.findViewById(R.id.qrReadBtn).performClick();
        OnePasQRCodeReaderActivity reader = (OnePasQRCodeReaderActivity) Screens.start(started(card, OnePasQRCodeReaderActivity.class));
        // An empty scan is ignored and the reader stays open; a URL scan finishes it and opens the
        // result screen showing that text.
        Barcode empty = new Barcode();
        empty.rawValue = "";
        reader.onDetectBarcode(empty);
        assertFalse(reader.isFinishing());
        Barcode code = new Barcode();
        code.rawValue = "https://example.com/event?id=7";
        reader.onDetectBarcode(code);
        assertTrue(reader.isFinishing());
        Activity result = Screens.start(started(reader, OnePasQRReadResultActivity.class));
        assertTrue(Screens.texts(result).contains("https://example.com/event?id=7"));
    }

    // --- browser ---

    @Test
    public void browserRoutesLinks() throws Exception {
        member("12345", "pass1234");
        OnePasMainActivity main = shell();
        main.startFunctions("app-societyinfo://");
        Intent intent = started(main, OnePasWebViewBrowserActivity.class);
        Activity browser = Screens.start(intent);
        WebView view = browser.findViewById(R.id.webview);
        assertEquals(app.getString(R.string.op_societyInfoUrl), shadowOf(view).getLastLoadedUrl());
        // mailto and tel go to other apps, and so does a plain http link, while an https link
        // stays in the WebView.
        assertTrue(click(view, "mailto:office@example.com"));
        outside(browser, Intent.ACTION_SENDTO, "mailto:office@example.com");
        assertTrue(click(view, "tel:0312345678"));
        outside(browser, Intent.ACTION_VIEW, "tel:0312345678");
        assertTrue(click(view, "http://example.com/a"));
        outside(browser, Intent.ACTION_VIEW, "http://example.com/a");
        assertFalse(click(view, "https://example.com/a"));
        // An app-browser link opens outside on https with the same host and path.
        assertTrue(click(view, "app-browser://example.com/b"));
        outside(browser, Intent.ACTION_VIEW, "https://example.com/b");
        // An https PDF is downloaded; port 1 answers nothing, so the download error shows.
        assertTrue(click(view, "https://127.0.0.1:1/files/a.pdf"));
        waitDialog(app.getString(R.string.op_basePdfDownloadError));
        // An app-browser link with url and title parameters opens the detail screen on that URL
        // with that title and finishes the browser.
        assertTrue(click(view, "app-browser://example.com/c?url=" + enc("https://example.com/d") + "&title=D"));
        Intent titled = started(browser, OnePasWhatsNewDetailActivity.class);
        assertEquals("https://example.com/d", titled.getDataString());
        assertEquals("D", titled.getStringExtra("title"));
        assertTrue(browser.isFinishing());

        // A second browser from the same intent opens app-detail links as https URLs in the detail
        // screen and finishes as well.
        Activity other = Screens.start(intent);
        assertTrue(click(other.findViewById(R.id.webview), "app-detail://example.com/news/1"));
        assertEquals("https://example.com/news/1", started(other, OnePasWhatsNewDetailActivity.class).getDataString());
        assertTrue(other.isFinishing());
    }
}
