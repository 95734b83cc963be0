/*
 * Taps each link of the top page's WebView in MainActivity through HomeTest.tap and checks the
 * screen and extras of the intent it starts. The SCREENS table drives the first test: each row
 * holds a link, the simple class name it must open and any number of key=value extras. Each
 * getNextStartedActivity call removes the intent it returns, so every tap is checked against its
 * own intent. The same test then covers the tab links, outside links with and without a confirm
 * dialog, a local PDF and the return link. The other two tests look into opened screens for their
 * title and page content.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.Screens;
import jp.co.prineza.myschedule.fragment.HomeFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each link of the top page opens what HomeFragment's table says. */
@RunWith(RobolectricTestRunner.class)
public class HomeLinksTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** link, screen it opens, then extras as key=value */
    private static final String[][] SCREENS = {
            {"app-now://", "KaisaiSessionList2Activity"},
            {"app-floor://", "KaijoList2Activity"},
            {"app-messages://", "WhatsNewActivity"},
            {"app-information://", "MenuActivity"},
            {"app-speakers://", "SearchActivity", "isSpeakers=true"},
            {"app-program://", "SearchActivity", "isProgram=true"},
            {"app-eposter://", "PosterVideoActivity"},
            {"app-exhibitors://", "TenjiTileListActivity", "fromHome=true"},
            {"app-exhibitors://?q=http://127.0.0.1:18080/postevent/map", "TenjiParseImageActivity", "url=http://127.0.0.1:18080/postevent/map"},
            {"app-sponsors://", "SponsorListActivity"},
            {"app-venues://", "VenueActivity"},
            {"app-areaguide://", "ShisetuActivity"},
            {"app-remotehtml://?q=http://127.0.0.1:18080/postevent/page&t=Page&backbutton=no", "WebViewBrowserActivity", "title=Page", "backbutton=false"},
            {"app-myregistration://?q=http://127.0.0.1:18080/postevent/my&t=My", "MyRegisterActivity", "url=http://127.0.0.1:18080/postevent/my", "title=My"},
            {"app-browser://?q=http://127.0.0.1:18080/postevent/my&t=My", "MyRegisterActivity", "title=My"},
            {"app-help://", "WebViewActivity", "file=myschedule_ja.html"},
            {"app-settings://", "SettingListActivity"},
            {"app-qatweet://", "KaisaiQASessionListActivity"},
            {"app-localhtml://?q=shoroku_ja.html&t=Guide", "WebViewActivity", "file=shoroku_ja.html", "title=Guide"},
            {"app-luncheon://", "LuncheonActivity", "kind=1"},
            {"app-instruction://", "LuncheonActivity", "kind=2"},
            {"app-presentationlist://?q=1_2&t=List", "PresentationListActivity", "keyTitle=List"},
            {"app-questionnaire://", "EventDocdownEnqueteActivity", "kind=enquete"},
            {"app-document://", "EventDocdownEnqueteActivity", "kind=document"},
            {"app-voice://?type=2", "AudioSessionListActivity", "type=2"},
            {"app-ondemandsession://?t=OD", "OndemandSessionListActivity", "kind=3", "title=OD"},
            {"app-livesession://", "LiveSessionListActivity"},
            {"app-livesession://1?t=Live", "OndemandSessionListActivity", "kind=1", "title=Live"},
            {"app-coseminar://?q=abc&t=Co", "WebViewBrowserActivity", "title=Co"},
            {"app-cmsinformation://?t=Info", "WhatsNewActivity", "isInformation=true", "title=Info"},
            {"app-relatedsessionlist://?q=1", "OtherList2Activity", "keyTitle=専門医単位"},
            {"app-gakkaisessionlist://?q=2", "GakkaiListActivity", "keyTitle=日本臨床研究会"},
            {"app-sessionlist://venue?q=1", "SessionListVenueFilterActivity"},
            {"app-specialpage://3?t=Special", "SpecialPageWebViewActivity", "title=Special"},
            {"app-highlight://", "TodaysHighlightWebViewActivity"},
            {"app-session://3", "SessionInfoActivity", "text=3"},
            {"app-banner://banner?id=1&q=session://4", "SessionInfoActivity", "text=4"},
    };

    @Test
    public void eachLinkOpensItsTarget() throws Exception {
        MainActivity main = HomeTest.openMain().get();
        WebView page = HomeTest.page(main);
        for (String[] row : SCREENS) {
            // The link is passed as the assertion message, so a failure names the row that broke.
            assertTrue(row[0], HomeTest.tap(page, row[0]));
            Intent intent = shadowOf(main).getNextStartedActivity();
            // The expected class is built by prefixing the model package, so every target in the
            // table must live in that package.
            assertEquals(row[0], "jp.co.prineza.myschedule.model." + row[1], intent.getComponent().getClassName());
            Bundle extras = intent.getExtras();
            for (int i = 2; i < row.length; i++) {
                String[] kv = row[i].split("=", 2);
                // String.valueOf lets boolean and int extras compare as text, for example true as
                // "true" and kind 1 as "1"; a missing key becomes "null" and fails the check.
                assertEquals(row[0], kv[1], String.valueOf(extras.get(kv[0])));
            }
        }

        // the tab links switch tabs of the main screen (search in keyword mode); Back goes home again
        String[][] tabs = {{"app-overview://", "tab2"}, {"app-mylist://", "tab4"}, {"app-schedule://", "tab3"}, {"app-search://", "tab1"}};
        // A tab link shows the fragment with its tag and hides home, with the tab bar visible;
        // Back returns to home and hides the bar again.
        for (String[] tab : tabs) {
            assertTrue(HomeTest.tap(page, tab[0]));
            assertTrue(tab[0], main.getSupportFragmentManager().findFragmentByTag(tab[1]).isVisible());
            assertTrue(tab[0], main.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG).isHidden());
            assertEquals(View.VISIBLE, main.findViewById(R.id.screensTabBar).getVisibility());
            main.onBackPressed();
            // Runs the queued fragment transaction of the back press, so the checks below see home
            // shown again.
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertTrue(tab[0], main.getSupportFragmentManager().findFragmentByTag(HomeFragment.TAG).isVisible());
            assertEquals(View.GONE, main.findViewById(R.id.screensTabBar).getVisibility());
        }
        assertTrue(jp.co.prineza.myschedule.model.util.PreferencesUtils.isStartKeywordSearch(context));

        // outside links: a banner opens its page; app-browser asks first (Yes opens it)
        HomeTest.tap(page, "app-banner://banner?id=2&q=http://127.0.0.1:18080/postevent/banner/2");
        // A banner with an http q opens that address directly, with no dialog.
        assertEquals("http://127.0.0.1:18080/postevent/banner/2", shadowOf(main).getNextStartedActivity().getDataString());
        // popup=no skips the confirmation; without it nothing starts until the dialog is answered
        // with Yes.
        HomeTest.tap(page, "app-browser://?q=http://127.0.0.1:18080/postevent/site&popup=no");
        assertEquals("http://127.0.0.1:18080/postevent/site", shadowOf(main).getNextStartedActivity().getDataString());
        HomeTest.tap(page, "app-browser://?q=http://127.0.0.1:18080/postevent/site");
        assertNull(shadowOf(main).getNextStartedActivity());
        HomeTest.answer(AlertDialog.BUTTON_POSITIVE);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/postevent/site", browser.getDataString());

        // a PDF of the event's html folder
        Files.write(new File(MyResources.getHtmlPath(context), "guide.pdf").toPath(), "%PDF-1.4\n".getBytes());
        // The file holds only a PDF header; the check is on the intent's type and its path under
        // res/html, not on the content.
        HomeTest.tap(page, "app-localpdf://?q=guide.pdf");
        Intent pdf = shadowOf(main).getNextStartedActivity();
        assertEquals("application/pdf", pdf.getType());
        assertTrue(pdf.getDataString().endsWith("/res/html/guide.pdf"));

        // back to the event list
        HomeTest.tap(page, "app-return://");
        assertEquals(EventListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aScreenGivenNoTitleShowsItsName() throws Exception {
        MainActivity main = HomeTest.openMain().get();
        HomeTest.tap(HomeTest.page(main), "app-settings://");
        // With no t parameter the settings screen shows its own name, 設定, as its first text.
        assertEquals("設定", Screens.texts(Screens.next(main)).get(0));
    }

    @Test
    public void pagesHandedToAScreenAreShown() throws Exception {
        MainActivity main = HomeTest.openMain().get();
        WebView page = HomeTest.page(main);
        Files.write(new File(MyResources.getHtmlPath(context), "guide.html").toPath(), "<p>Floor guide</p>".getBytes());
        HomeTest.tap(page, "app-localhtml://?q=guide.html&t=Guide");
        Activity html = Screens.next(main);
        assertEquals("Guide", Screens.texts(html).get(0));
        // A local page is loaded as data from the file's content, so the exact HTML written above
        // must come back.
        assertEquals("<p>Floor guide</p>", shadowOf((WebView) html.findViewById(R.id.screensWebView)).getLastLoadDataWithBaseURL().data);
        HomeTest.tap(page, "app-myregistration://?q=http://127.0.0.1:18080/postevent/my");
        WebView my = Screens.next(main).findViewById(R.id.screensWebView);
        // A remote page is loaded by its URL instead.
        assertEquals("http://127.0.0.1:18080/postevent/my", shadowOf(my).getLastLoadedUrl());
    }
}
