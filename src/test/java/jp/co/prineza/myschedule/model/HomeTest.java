/*
 * Robolectric tests drive the main screen's home tab from start to finish. openMain walks from the
 * event list to a set-up MainActivity; the tests then hand URLs straight to the page WebView's
 * client, answer dialogs, and pass name-card check screens through the helper methods. Server
 * behaviour is steered through static fields on DataServerStub, NameCardServerStub and
 * LogServerStub, which outlive a single test, so reset restores them after each one. Much of the
 * screen's work is posted or runs off the main thread, so the tests idle the main looper or poll
 * with Screens.waitFor before asserting.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.Screens;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.fragment.HomeFragment;
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.namecard.NameCardStatus;
import stubs.DataServerStub;
import stubs.LogServerStub;
import stubs.NameCardServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab of the main screen, reached from the event list after the update. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Application context, used to read stored settings, strings and the image folder that the
     * screens write to.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The stub fields and LANGUAGE_MODE are static and survive into the next test; without this,
     * for example, broken=true left by one test would make the next test's news fetch and update
     * check fail.
     */
    @After
    public void reset() {
        DataServerStub.broken = false;
        DataServerStub.version = 1;
        DataServerStub.whatsNew = null;
        ResourceConverter.LANGUAGE_MODE = ResourceConverter.LANGUAGE_JA;
        NameCardServerStub.reset();
    }

    /** The event list after the update, and the main screen it started. */
    static ActivityController<MainActivity> openMain() throws Exception {
        Activity list = Screens.withEventData();
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Runs what setup posted, so the home fragment and its first page load are in place when
        // the caller looks.
        ShadowLooper.idleMainLooper();
        return main;
    }

    /**
     * Looks the WebView up by id, so it can be null before the layout exists; the wait after the
     * language restart relies on that.
     */
    static WebView page(Activity main) {
        return main.findViewById(R.id.contentView);
    }

    /** Follows a link of the top page as the WebView hands it to the page's client. */
    static boolean tap(WebView web, String url) {
        // Calls the client's shouldOverrideUrlLoading directly rather than loading the URL, so the
        // result shows whether the app took the link (true) or left it to the WebView (false, as
        // with app-authok).
        boolean handled = shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        ShadowLooper.idleMainLooper();
        return handled;
    }

    /** Clicks Yes / No of the confirm dialog shown last. */
    static void answer(int button) {
        ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Lets the click's posted follow-up, such as a logout or a started screen, run before the
        // caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** Passes a name-card check screen started by the main screen with the given ID. */
    static void passCheck(Activity main, String loginId) throws Exception {
        // Takes the check screen that main started, so passCheck must follow the tap that started
        // it.
        Intent request = shadowOf(main).getNextStartedActivity();
        Activity check = Screens.start(request);
        ((EditText) check.findViewById(R.id.gates_loginId)).setText(loginId);
        check.findViewById(R.id.gates_ok).performClick();
        // The ID is checked asynchronously; the screen finishes only once an answer has arrived.
        Screens.waitFor(check::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        // Passes the same request intent back, so main can match the result to the request it
        // made, just as onActivityResult would.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(check).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void topPageWithBannersLanguageAndBack() throws Exception {
        MainActivity main = openMain().get();
        // Looks the home fragment up by its tag to prove that the home tab is the one showing.
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG);
        assertTrue(home.isVisible());
        // The home tab hides the screens tab bar.
        assertEquals(View.GONE, main.findViewById(R.id.screensTabBar).getVisibility());
        // The top page is built as an HTML string and handed to loadDataWithBaseURL, so the test
        // reads that string rather than a URL.
        String html = shadowOf(page(main)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("<title>トップ</title>"));
        // style 1 on this display: its stylesheet on, the others disabled
        assertTrue(html.contains("href=\"smartphone_ja.css\" >"));
        assertTrue(html.contains("href=\"iphone_x_ja.css\" disabled>"));
        // Checks the two values written into the page script as quoted strings passed to parseInt.
        assertTrue(html.contains("parseInt(\"5000\"") && html.contains("parseInt(\"2\""));
        // The banner link appears with its ampersand escaped as &amp;, because it sits in an HTML
        // attribute.
        assertTrue(html.contains("app-banner://banner?id=2&amp;q=http://127.0.0.1:18080/postevent/banner/2"));
        // The page stylesheet is written as a file under MyResources.getImgPath and names both
        // banner images.
        String css = new String(Files.readAllBytes(new File(MyResources.getImgPath(context), "smartphone_ja.css").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(css.contains("banner1.png") && css.contains("banner2.png"));

        // English: the language toggles and the main screen starts again (with an update) in English
        assertTrue(tap(page(main), "app-language://"));
        // The language link finishes this screen instead of reloading the page in place.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        Activity english = Screens.start(restart);
        // The restarted screen checks for updates before it loads its page, so the page and its
        // load are polled for.
        Screens.waitFor(() -> page(english) != null && shadowOf(page(english)).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page(english)).getLastLoadDataWithBaseURL().data.contains("lang=\"en\""));

        // Back leaves for the event list
        english.onBackPressed();
        // Back does not simply pop the screen: it starts the event list explicitly and finishes.
        assertEquals(EventListActivity.class.getName(), shadowOf(english).getNextStartedActivity().getComponent().getClassName());
        assertTrue(english.isFinishing());
    }

    @Test
    public void unreadNewsBadgeAndError() throws Exception {
        MainActivity main = openMain().get();
        WebView web = page(main);
        // The badge is refreshed when the page finishes loading, through evaluateJavascript.
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        // With the news that the data server gives by default, three items count as unread.
        Screens.waitFor(() -> "javascript:setBadgeNumber(3);".equals(shadowOf(web).getLastEvaluatedJavascript()));

        // the news file cannot be had: the error is shown and the badge is 0
        DataServerStub.broken = true;
        // A new activity built from the same intent repeats the news fetch, this time against the
        // broken server.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        WebView web2 = page(again);
        shadowOf(web2).getWebViewClient().onPageFinished(web2, "about:blank");
        Screens.waitFor(() -> Screens.dialogTexts().contains(context.getString(R.string.ja_canNotGetNews)));
        // On a failed fetch the badge is set to 0, not left at its old value.
        assertEquals("javascript:setBadgeNumber(0);", shadowOf(web2).getLastEvaluatedJavascript());
    }

    @Test
    public void homeUpdateCheckReportsFailureAndAppliesNewData() throws Exception {
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        // the data server fails: back on home, the check's error shows
        DataServerStub.broken = true;
        // A full pause, stop, restart, start and resume cycle is what makes home run its update
        // check again.
        controller.pause().stop().restart().start().resume();
        Screens.waitFor(() -> Screens.dialogShows(context.getString(R.string.ja_updateCheckErrorTitle)));
        // a newer data version: back on home, the main screen starts again and downloads it
        DataServerStub.broken = false;
        DataServerStub.version = 2;
        // Records the download count first, so the later wait notices a new download rather than
        // an old one.
        int downloads = DataServerStub.downloads;
        controller.pause().stop().restart().start().resume();
        // A newer version makes main start a fresh copy of itself; Screens.next starts that copy
        // so that it downloads.
        Screens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Screens.next(main);
        Screens.waitFor(() -> DataServerStub.downloads > downloads);
    }

    @Test
    public void newsScreenListsItemsAndMarksThemRead() throws Exception {
        // Holds the two older items, newest first, and the closing bracket; prefixing "[" makes a
        // two-item array, and prefixing a newer item makes a three-item array.
        String read = "{\"id\": \"a2\", \"date\": \"2027/05/02 08:00\", \"title\": \"受付の時間が変わりました\"},"
                + " {\"id\": \"a1\", \"date\": \"2027/05/01 10:00\", \"title\": \"抄録を公開しました\"}]";
        DataServerStub.whatsNew = "[" + read;
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        assertTrue(tap(page(main), "app-messages://"));
        Activity news = Screens.next(main);
        android.widget.ListView list = news.findViewById(R.id.screensList);
        Screens.waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getCount());
        // Each row is the date and the title, separated by a newline.
        assertEquals("2027/05/02 08:00\n受付の時間が変わりました", list.getAdapter().getItem(0));
        assertEquals("2027/05/01 10:00\n抄録を公開しました", list.getAdapter().getItem(1));

        // a newer item in the file: back on home, the badge counts only it
        DataServerStub.whatsNew = "[{\"id\": \"a3\", \"date\": \"2027/05/03 09:00\", \"title\": \"懇親会の会場\"}, " + read;
        // Opening the news screen marked a1 and a2 as read, so after the resume only a3 counts and
        // the badge reads 1.
        controller.pause().resume();
        WebView web = page(main);
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        Screens.waitFor(() -> "javascript:setBadgeNumber(1);".equals(shadowOf(web).getLastEvaluatedJavascript()));
    }

    /**
     * The pop-up ad is added as the last child of the root layout: a ViewGroup whose first child
     * is a WebView. Any other last child gives null, which the tests take to mean no ad is
     * showing.
     */
    private static WebView adView(Activity main) {
        ViewGroup root = main.findViewById(R.id.rootFLayout);
        View last = root.getChildAt(root.getChildCount() - 1);
        return last instanceof ViewGroup && ((ViewGroup) last).getChildAt(0) instanceof WebView
                ? (WebView) ((ViewGroup) last).getChildAt(0) : null;
    }

    @Test
    public void popUpAdAfterItsIntervalAndClickLog() throws Exception {
        // Empties the log server's list, so the click log is the first entry.
        LogServerStub.clear();
        ActivityController<MainActivity> controller = openMain();
        MainActivity main = controller.get();
        WebView ad = adView(main);
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("src=\"ad1.png\""));
        assertTrue(tap(ad, "skip://close"));
        assertNull(adView(main));
        // The display time of the closed ad is stored asynchronously; the steps below overwrite
        // it.
        Screens.waitFor(() -> !SysSettei.getKoukokuDispDate(context).isEmpty());

        // shown just now: within the interval (setting 35 = 5 s) no ad; once it has passed, the next one
        java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        SysSettei.setKoukokuDispDate(context, format.format(new java.util.Date()));
        controller.pause().resume();
        assertNull(adView(main));
        // Moving the stored time 5000 ms into the past lets the interval pass, so the resume shows
        // the next ad, ad2.
        SysSettei.setKoukokuDispDate(context, format.format(new java.util.Date(System.currentTimeMillis() - 5000)));
        controller.pause().resume();
        ad = adView(main);
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("src=\"ad2.png\""));

        assertTrue(tap(ad, "detail://open"));
        assertNull(adView(main));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://127.0.0.1:18080/postevent/ads/2", open.getDataString());
        // The click log is sent asynchronously, so its arrival is polled for.
        Screens.waitFor(() -> !LogServerStub.received().isEmpty());
        LogServerStub.LogEntry log = LogServerStub.received().get(0);
        assertEquals("/log/ad_click", log.path());
        assertEquals(2, log.body().getInt("banner_id"));
    }

    /**
     * Calls the local server directly: with a form, setDoOutput turns the request into a POST with
     * that body; without one, it is a GET. It asserts status 200 and returns the body as UTF-8.
     */
    private static String http(String url, String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            con.setDoOutput(true);
            con.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Null when the fragment is absent; the tests use this to tell that the dialog has closed or
     * was never shown.
     */
    private static WebView webIdDialog(MainActivity main) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("home_web_id_auth_dialog");
        return dialog == null ? null : dialog.getDialog().findViewById(R.id.webView);
    }

    @Test
    public void webIdSignInAndSkip() throws Exception {
        MainActivity main = openMain().get();
        WebView web = webIdDialog(main);
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Compares the address without its query, then checks the query parameters one by one.
        assertEquals("http://127.0.0.1:18080/webid/initial-login", url.buildUpon().clearQuery().toString());
        assertEquals(EventUtils.getChukanDBEventCode(context), url.getQueryParameter("eventId"));
        assertEquals(Common.getUUID(context), url.getQueryParameter("uuid"));
        assertEquals("ja", url.getQueryParameter("lang"));
        // The plain GET gives the page that offers the skip link.
        assertTrue(http(url.toString(), null).contains("app-skip:"));
        // Posting correct credentials gives a page whose link carries WebID W1001.
        String signedIn = http(url.toString(), "mail=taro%40example.com&password=pass1234");
        assertTrue(signedIn.contains("app-authok://W1001"));

        // the page's link is loaded (the app does not take it) and ends the dialog
        assertFalse(tap(web, "app-authok://W1001"));
        // Ending the load on the app-authok URL is what stores the ID and closes the dialog.
        shadowOf(web).getWebViewClient().onPageFinished(web, "app-authok://W1001");
        ShadowLooper.idleMainLooper();
        assertEquals("W1001", SysSettei.getLoginWebId(context));
        // Setting 68 is set to 1 when the prompt is done; it and the stored WebID decide whether a
        // later main screen asks again.
        assertEquals(1, SysSettei.getIntSysSettei(context, 68));
        assertNull(webIdDialog(main));
        // done: the next main screen does not ask again
        assertNull(webIdDialog(Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get()));

        // skip: marked as well, no WebID
        SysSettei.setSysSettei(context, 68, 0);
        // Clears both the setting and the WebID, so the next main screen shows the dialog again.
        SysSettei.setSysSetteiWebId(context, "");
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        WebView web2 = webIdDialog(again);
        // A finished load on any app-skip: URL ends the dialog without storing an ID.
        shadowOf(web2).getWebViewClient().onPageFinished(web2, "app-skip:later");
        ShadowLooper.idleMainLooper();
        assertEquals(1, SysSettei.getIntSysSettei(context, 68));
        assertNull(SysSettei.getLoginWebId(context));
        assertNull(webIdDialog(again));
    }

    @Test
    public void topAuthAndViewHistoryThroughNameCardChecks() throws Exception {
        MainActivity main = openMain().get();
        // top auth: the check screen, then the site in the app with the accepted ID
        assertTrue(tap(page(main), "app-topauth://?site=s1&display=i&t=Top"));
        // The check screen accepts NC0001, so the site opens with that ID.
        passCheck(main, "NC0001");
        Intent site = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewBrowserActivity.class.getName(), site.getComponent().getClassName());
        // The site address is built from the tapped site value, the accepted ID, the device, the
        // language and the user id.
        assertEquals("http://127.0.0.1:18080/postevent/connector/external/?site=s1&loginid=NC0001&device=appli&lang=ja&uid=1001",
                site.getDataString());
        // signed in now: the next tap opens the site at once, here in the outside browser
        tap(page(main), "app-topauth://?site=s2&t=Top");
        // This link has no display=i, so it opens through an ACTION_VIEW intent rather than in the
        // in-app browser.
        site = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("s2", site.getData().getQueryParameter("site"));

        // view history: the audio check screen, then the history site with its token
        assertTrue(tap(page(main), "app-sichorireki://?q=http://127.0.0.1:18080/history/&eventcd=E1&t=History"));
        // The audio check accepts NC0002, which then goes into both loginid and the token.
        passCheck(main, "NC0002");
        Intent history = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewWebIdAuthBrowserActivity.class.getName(), history.getComponent().getClassName());
        // Recomputes the token as the MD5 of eventcd, login ID and MV joined by hyphens;
        // BigInteger with signum 1 keeps the value positive, and %032x pads it to 32 hex digits so
        // that leading zeros survive.
        String token = String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5")
                .digest("E1-NC0002-MV".getBytes(StandardCharsets.UTF_8))));
        assertEquals("http://127.0.0.1:18080/history/?loginid=NC0002&token=" + token + "&device=appli", history.getDataString());
    }

    @Test
    public void idInUseElsewhereAsksAndYesOrNoAct() throws Exception {
        MainActivity main = openMain().get();
        // top auth, No: this device's top-auth sign-in is dropped, nothing opens
        NameCardStatus.login(context, 8, "NC0003");
        // The name-card server now reports NC0003 as logged in on another device, so the check
        // asks before it goes on.
        NameCardServerStub.setLoggedIn("NC0003", "another-device");
        tap(page(main), "app-topauth://?site=s1&display=i");
        // The question names the ID and is answered only after the server has replied, so it is
        // polled for.
        Screens.waitFor(() -> Screens.dialogTexts().stream().anyMatch(t -> t.contains("NC0003")));
        answer(AlertDialog.BUTTON_NEGATIVE);
        // No drops this device's login in slot 8 and starts no screen.
        assertEquals(NameCardStatus.STATUS_LOGGED_OUT, NameCardStatus.getStatus(context, 8));
        assertNull(shadowOf(main).getNextStartedActivity());

        // view history, Yes: the other device is logged out and the history opens here
        NameCardStatus.login(context, 6, "NC0003");
        // The server still reports NC0003 elsewhere, so the history link asks as well.
        tap(page(main), "app-sichorireki://?q=http://127.0.0.1:18080/history/&eventcd=E1");
        Screens.waitFor(() -> Screens.dialogTexts().stream().anyMatch(t -> t.contains("NC0003")));
        answer(AlertDialog.BUTTON_POSITIVE);
        Screens.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(WebViewWebIdAuthBrowserActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Yes keeps this device's login in slot 6 and goes on to the history site.
        assertEquals("NC0003", NameCardStatus.getLoginId(context, 6));
    }

    /**
     * A dynamic proxy for WebResourceRequest: only isForMainFrame returns the given flag, and
     * every other method gets null.
     */
    private static android.webkit.WebResourceRequest request(boolean mainFrame) {
        return (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(HomeTest.class.getClassLoader(),
                new Class<?>[] {android.webkit.WebResourceRequest.class}, (p, m, args) -> m.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    @Test
    @Config(qualifiers = "land")
    public void webIdDialogFitsALandscapeScreenAndKeepsItsPageWhenAnImageFails() throws Exception {
        MainActivity main = openMain().get();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("home_web_id_auth_dialog");
        // In landscape the dialog window must be no taller than the display.
        assertTrue(dialog.getDialog().getWindow().getAttributes().height <= main.getResources().getDisplayMetrics().heightPixels);
        WebView web = webIdDialog(main);
        // An error on a sub-resource, such as an image, leaves the page showing.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), null);
        assertEquals(View.VISIBLE, web.getVisibility());
        // Only an error on the main frame hides the WebView.
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), null);
        assertEquals(View.GONE, web.getVisibility());
    }
}
