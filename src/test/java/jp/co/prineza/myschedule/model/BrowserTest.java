/*
 * Robolectric tests of the in-app browser screens and the venue session list, opened with the same
 * intents their app links build. Each test starts as logged-in user 1001 with event data loaded
 * and the event list's queued intents drained. Link taps are played through the WebViewClient's
 * shouldOverrideUrlLoading, and the outcome is read from the next started intent. Password checks
 * are answered by typing into the latest dialog and pressing OK. A system property set by a test
 * switches the audio password to the dialog form and is cleared after each test.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.Screens;
import jp.co.prineza.myschedule.common.UrlUtils;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.namecard.NameCardStatus;
import jp.co.prineza.myschedule.paidseminar.PaidSeminarPWCheckActivity;
import stubs.NameCardServerStub;
import stubs.PaymentServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The in-app browsers and the venue session list, opened as their links open them. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * The expected URLs are built from this base, so the app's server settings during these tests
     * point at the local stub server.
     */
    private static final String SITE = "http://127.0.0.1:18080/";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The event list from setup is used as the context that builds every intent, as the app's own
     * screens do.
     */
    private Activity list;

    @Before
    public void loggedInWithEventData() throws Exception {
        NameCardServerStub.reset();
        PaymentServerStub.setPaid(false);
        list = Screens.withEventData();
        // Drains every intent the event list queued, so the screens under test start with an empty
        // queue.
        while (shadowOf(list).getNextStartedActivity() != null) {
            // the main screen the event list started
        }
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    /**
     * Null means loadUrl was never called, for example when the screen starts offline.
     */
    private static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /**
     * The text page the screen shows instead of a URL, such as the offline or load-error page, is
     * loaded through loadDataWithBaseURL.
     */
    private static String errorPage(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
    }

    /** A link tapped in the page: true when the screen handled it; returns what it started. */
    private static Intent follow(Activity activity, String url) {
        WebView view = webView(activity);
        assertTrue(url, shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url));
        Screens.pass(100);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String started(Intent intent) {
        // Takes the class name of an explicit intent, or returns null when nothing was started.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Sends a Back key-down straight to the activity. The return value says whether the screen
     * consumed it.
     */
    private static boolean back(Activity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Pressing OK on the newest dialog and letting 100 ms pass runs whatever the button posted.
     */
    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.pass(100);
    }

    /** Types the password into the latest dialog and presses OK. */
    private static void answer(String password) {
        // Walks the dialog's view tree and types into the first EditText found, which is assumed
        // to be the password field.
        List<EditText> inputs = new ArrayList<>();
        findInputs(ShadowDialog.getLatestDialog().getWindow().getDecorView(), inputs);
        inputs.get(0).setText(password);
        clickOk();
    }

    private static void findInputs(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findInputs(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Bind arguments fill the ? placeholders. The connection is closed so the screen sees the
     * committed row.
     */
    private void sql(String sql, Object... args) {
        SQLiteDatabase db = new MySQLiteOpenHelper(context).getWritableDatabase();
        db.execSQL(sql, args);
        db.close();
    }

    @org.junit.After
    public void passwordModeOff() {
        // The property is JVM-wide, so a test that turns on the audio password dialog would
        // otherwise leave it on for later tests.
        System.clearProperty("myschedule.onseiPassword");
    }

    @Test
    public void browserOpensItsUrlAndRoutesLinks() throws Exception {
        // app-remotehtml://?q=...&t=News&uid=yes: the form HomeFragment builds
        Activity browser = Screens.start(WebViewBrowserActivity.createIntent(list, SITE + "postevent/news", "News", true, false, true));
        // The page language comes from the app's resources, so the expected query is built with it
        // rather than hard-coded.
        String lang = ResourceConverter.getLanguageCode();
        // With the user-id option the URL gains uid=1001 from the login, then device=appli and the
        // lang code.
        assertEquals(SITE + "postevent/news?uid=1001&device=appli&lang=" + lang, loaded(browser));
        assertTrue(Screens.texts(browser).contains("News"));

        Intent mail = follow(browser, "mailto:office@example.org");
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:office@example.org", mail.getDataString());
        assertEquals("tel:0312345678", follow(browser, "tel:0312345678").getDataString());
        // A plain http page, a URL flagged with the external parameter and an http PDF all leave
        // the app through ACTION_VIEW with the URL unchanged.
        for (String outside : new String[]{"http://example.org/page", "https://example.org/x?micenavi-external=yes", "http://example.org/a.pdf"}) {
            Intent view = follow(browser, outside);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(outside, view.getDataString());
        }
        WebView view = webView(browser);
        // An ordinary https page is not overridden, so it loads inside the WebView and starts
        // nothing.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/page"));
        assertNull(shadowOf(browser).getNextStartedActivity());

        // an https PDF is downloaded in the app; this one cannot be (nothing listens there)
        assertNull(follow(browser, "https://127.0.0.1:1/guide.pdf"));
        String pdfError = browser.getString(R.string.ja_basePdfDownloadError);
        Screens.waitFor(() -> Screens.dialogTexts().contains(pdfError));
        // the download and viewer step itself, with a PDF the stand-in serves
        ((WebViewBrowserActivity) browser).showPdf(SITE + "postevent/guide.pdf");
        Screens.waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent pdf = shadowOf(browser).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        // The viewer gets a content URI from the FileProvider, and the file itself is stored under
        // work in the external files folder.
        assertEquals("content", pdf.getData().getScheme());
        assertTrue(new File(context.getExternalFilesDir(null), "work/guide.pdf").length() > 0);

        // app-coseminar: seminar page from the post URL; back key off, links go to the browser
        String seminarUrl = WebViewBrowserActivity.buildCoSeminarUrl(list);
        assertEquals(SITE + "post/pages/seminar?device=appli&lang=" + lang, seminarUrl);
        Activity seminar = Screens.start(WebViewBrowserActivity.createIntent(list, seminarUrl, "Seminar", false, true, false, true));
        assertEquals(seminarUrl, loaded(seminar));
        assertEquals(SITE + "post/pages/x", follow(seminar, SITE + "post/pages/x").getDataString());
        // Back is consumed but only shows a toast, so the seminar screen stays open.
        assertTrue(back(seminar));
        assertEquals(seminar.getString(R.string.ja_backIsDisabled), ShadowToast.getTextOfLatestToast());
        assertFalse(seminar.isFinishing());

        // the live viewer form (LiveOndemandCommon): Back asks with the event's close message
        Activity live = Screens.start(WebViewBrowserActivity.createIntent(list, SITE + "postevent/live", "", true, true, false, false, true, ""));
        assertTrue(back(live));
        assertTrue(Screens.dialogTexts().contains("このページを閉じますか？"));
        clickOk();
        assertTrue(live.isFinishing());
    }

    @Test
    public void browserShowsTheTextPageWhenOfflineOrOnALoadError() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Removing the active network makes the screen skip loadUrl and show its offline text
        // page.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity browser = Screens.start(WebViewBrowserActivity.createIntent(list, SITE + "postevent/news", "News"));
        assertNull(loaded(browser));
        assertTrue(errorPage(browser).contains("<p>" + browser.getString(R.string.ja_noConnectNetwork) + "</p>"));

        shadowOf(cm).setActiveNetworkInfo(online);
        // The header's right icon reloads the page once the network is back.
        browser.findViewById(R.id.headerrighticon).performClick();
        assertEquals(SITE + "postevent/news", loaded(browser));
        WebViewClient client = shadowOf(webView(browser)).getWebViewClient();
        // This plays a failed load: the error is reported and the page then finishes, after which
        // the error description appears in the text page.
        client.onReceivedError(webView(browser), WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", SITE);
        client.onPageFinished(webView(browser), SITE + "postevent/news");
        assertTrue(errorPage(browser).contains("<p>net::ERR_NAME_NOT_RESOLVED</p>"));
    }

    @Test
    public void viewHistoryLinksRunThroughTheGates() throws Exception {
        // HomeFragment.showViewHistory's form
        String url = SITE + "postevent/history?event=isoukai31";
        // The history page starts loading and then evaluates refreshMVTrigger, which is the last
        // JavaScript run.
        Activity history = Screens.start(WebViewWebIdAuthBrowserActivity.createViewHistoryIntent(list, url, "History"));
        assertEquals(url, loaded(history));
        assertEquals("javascript:refreshMVTrigger()", shadowOf(webView(history)).getLastEvaluatedJavascript());

        // app-session opens the session screen with the id from the link in EXTRA_TEXT.
        Intent session = follow(history, "app-session://2");
        assertEquals(SessionInfoActivity.class.getName(), started(session));
        assertEquals("2", session.getStringExtra(SessionInfoActivity.EXTRA_TEXT));

        // app-program: the society password of the abstract's session first
        assertNull(follow(history, "app-program://4"));
        answer("pw123");
        assertEquals(AbstractsActivity.class.getName(), started(shadowOf(history).getNextStartedActivity()));

        // app-program-video of an ePoster: the password screen, then (password passed) the viewer
        assertEquals(PosterVPWCheckActivity.class.getName(), started(follow(history, "app-program-video://5")));
        // Once the ePoster password is recorded as passed, the link skips the password screen and
        // opens the poster PDF.
        SysSettei.setSysSettei(context, SysSettei.KEY_EPOSTER_PASSWORD_PASSED, 1);
        Intent poster = follow(history, "app-program-video://5");
        assertTrue(poster.getDataString().startsWith(SITE + "data/isoukai31/eposter/5.pdf"));

        // app-session-video of a paid seminar: the password screen; with a name-card login the
        // payment server is asked, and an unpaid seminar is refused
        assertEquals(PaidSeminarPWCheckActivity.class.getName(), started(follow(history, "app-session-video://3")));
        NameCardStatus.login(context, NameCardStatus.TYPE_PAID_SEMINAR, "NC0001");
        // With the login, the payment check runs in the background, and the stub's unpaid answer
        // shows a dialog and starts nothing.
        assertNull(follow(history, "app-session-video://3"));
        String notPurchased = history.getString(R.string.ja_baseSeminarNotPurchased);
        Screens.waitFor(() -> Screens.dialogTexts().contains(notPurchased));
        assertNull(shadowOf(history).getNextStartedActivity());

        // app-session-video of an audio/live session: the password screen, or with the dialog option
        // the audio password dialog, whose result leads on to the live viewer
        assertEquals(AudioPWCheckActivity.class.getName(), started(follow(history, "app-session-video://1")));
        // Session 1 is given a live URL so a passed password has a viewer to open.
        sql("UPDATE trn_session SET live_ondemand_url=? WHERE pk_trn_session=1", SITE + "postevent/live/1");
        // With this property set, the audio link asks through a dialog rather than the password
        // screen.
        System.setProperty("myschedule.onseiPassword", "true");
        assertNull(follow(history, "app-session-video://1"));
        // A wrong password shows the invalid-password dialog and opens nothing, so the link is
        // followed again to retry.
        answer("wrong");
        assertTrue(Screens.dialogTexts().contains(history.getString(R.string.ja_basePasswordInvalid)));
        assertNull(follow(history, "app-session-video://1"));
        answer("pw123");
        // The right password leads to the browser screen opened on the session's live URL.
        Intent live = shadowOf(history).getNextStartedActivity();
        assertEquals(WebViewBrowserActivity.class.getName(), started(live));
        assertEquals(SITE + "postevent/live/1", live.getDataString());
    }

    @Test
    public void specialPageFromItsLinkOpensSessionLists() throws Exception {
        // app-specialpage://about?t=About: HomeFragment's form
        Activity page = Screens.start(SpecialPageWebViewActivity.createSpecialPageIntent(list, "about", "About"));
        assertEquals(SITE + "postevent/pages/about?device=appli&lang=" + ResourceConverter.getLanguageCode(), loaded(page));
        assertTrue(Screens.texts(page).contains("About"));

        // The venue filter screen receives the link's t parameter as its title.
        Intent venues = follow(page, "app-sessionlist://venue?q=3&t=Posters");
        assertEquals(SessionListVenueFilterActivity.class.getName(), started(venues));
        assertEquals("Posters", venues.getStringExtra(KeisikiTopFlatListActivity.KEY_TITLE));
        assertEquals(KeisikiTopFlatListActivity.class.getName(), started(follow(page, "app-sessionlist://type?q=1")));
        // Links outside the app's schemes leave through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, follow(page, "http://example.org/").getAction());
    }

    @Test
    public void highlightsCarryTheWebIdAndReloadWhenItChanges() throws Exception {
        // app-highlight: HomeFragment.showHighlight; no WebID yet
        ActivityController<TodaysHighlightWebViewActivity> controller =
                Robolectric.buildActivity(TodaysHighlightWebViewActivity.class, TodaysHighlightWebViewActivity.createIntent(list)).setup();
        TodaysHighlightWebViewActivity highlight = controller.get();
        String page = SITE + "postevent/highlight/index?device=appli&lang=" + ResourceConverter.getLanguageCode();
        assertEquals(page, loaded(highlight));
        // refreshMVThumbTrigger is the last script evaluated after the page loads.
        assertEquals("javascript:refreshMVThumbTrigger()", shadowOf(webView(highlight)).getLastEvaluatedJavascript());

        assertTrue(back(highlight));
        assertEquals(highlight.getString(R.string.ja_backIsDisabled), ShadowToast.getTextOfLatestToast());
        assertFalse(highlight.isFinishing());

        // a WebID authenticated meanwhile: the page is loaded again with it, also after recreation
        SysSettei.setSysSetteiWebId(context, "W200");
        // Resuming notices the new WebID and reloads with auth_id and keep_cond added, for example
        // auth_id=W200&keep_cond=1.
        controller.pause().resume();
        String withId = page + "&auth_id=W200&keep_cond=1";
        assertEquals(withId, loaded(highlight));
        // Recreation must keep the WebID form of the URL.
        controller.recreate();
        assertEquals(withId, loaded(controller.get()));
    }

    @Test
    public void highlightOpenedOfflineStillTracksZoom() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Starting offline shows the text page first, and the header icon then loads the page once
        // the network returns.
        shadowOf(cm).setActiveNetworkInfo(null);
        TodaysHighlightWebViewActivity highlight = (TodaysHighlightWebViewActivity) Screens.start(TodaysHighlightWebViewActivity.createIntent(list));
        assertTrue(errorPage(highlight).contains(highlight.getString(R.string.ja_noConnectNetwork)));
        shadowOf(cm).setActiveNetworkInfo(online);
        highlight.findViewById(R.id.headerrighticon).performClick();

        // pinching in: the page is zoomed, so a fling does not turn it
        WebView view = webView(highlight);
        // A scale change from 1.0 to 1.5 marks the page as zoomed.
        shadowOf(view).getWebViewClient().onScaleChanged(view, 1.0f, 1.5f);
        assertTrue(highlight.isZoom());
        // While zoomed the fling is ignored, so the last evaluated script is still the page's own
        // trigger.
        highlight.flickPageMove(TodaysHighlightWebViewActivity.PAGE_MOVE_NEXT);
        assertEquals("javascript:refreshMVThumbTrigger()", shadowOf(view).getLastEvaluatedJavascript());
    }

    @Test
    public void venueLinkListsTheSessionsAtThoseVenues() throws Exception {
        // The q parameter lists venue ids joined by "_"; 1_2 means venues 1 and 2.
        Activity venues = Screens.start(UrlUtils.createSessionListTypeIntent(list, Uri.parse("app-sessionlist://venue?q=1_2")));
        assertTrue(Screens.texts(venues).contains("第1会場 (メインホール)"));
        ListView rows = venues.findViewById(R.id.screensList);
        assertEquals(Arrays.asList("開会式と基調講演", "循環器シンポジウム", "一般口演 消化器", "ランチョンセミナー 神経疾患"), names(rows));
        // Position 2 is the third row, so session 3's id "3" must arrive in EXTRA_TEXT. No row
        // view is needed because the position decides the row.
        rows.performItemClick(null, 2, 2);
        Intent session = shadowOf(venues).getNextStartedActivity();
        assertEquals(SessionInfoActivity.class.getName(), started(session));
        assertEquals("3", session.getStringExtra(SessionInfoActivity.EXTRA_TEXT));

        // With a t parameter the list shows that title, and venue 3 holds only the poster session.
        Activity posters = Screens.start(UrlUtils.createSessionListTypeIntent(list, Uri.parse("app-sessionlist://venue?q=3&t=Posters")));
        assertTrue(Screens.texts(posters).contains("Posters"));
        assertEquals(Arrays.asList("ポスターセッション"), names(posters.findViewById(R.id.screensList)));
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(ListView rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            out.add(((Map<String, String>) rows.getAdapter().getItem(i)).get("name"));
        }
        return out;
    }
}
