/*
 * Robolectric tests of the abstract screen. Each test starts from a user logged in with the event
 * data already updated from the stub servers. The log, name-card and payment stubs are reset
 * before each test. Tests adjust rows in the app database through sql(), then open
 * AbstractsActivity for an abstract id. They drive the screen the way its WebView would, by
 * feeding URLs to the WebViewClient or calling methods on the "Android" JavaScript bridge. The
 * result is checked through the next started intent, the HTML that was loaded, stub server logs,
 * dialogs and the saved output streams.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.Screens;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.dbaccess.ReadStatus;
import jp.co.prineza.myschedule.namecard.NameCardStatus;
import stubs.LogServerStub;
import stubs.NameCardServerStub;
import stubs.PaymentServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The abstract screen, its page, links, gates, downloads and Q&amp;A. */
@RunWith(RobolectricTestRunner.class)
public class AbstractTest {
    /**
     * This is Robolectric's application for the current test. It is fresh per test, which is why
     * the field is initialised per instance.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void eventData() throws Exception {
        // withEventData resets the app singletons, starts the stub servers, logs in user 1001 and
        // runs the event data update.
        Activity list = Screens.withEventData();
        // Drains every intent the event list queued, so that next(...) in the tests sees only
        // intents started by the screen under test.
        while (shadowOf(list).getNextStartedActivity() != null) {
            // the main screen the event list started is not part of these tests
        }
        // FileProvider keeps the folders of the first app it served (an earlier test's data folder)
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The stubs keep state across tests in the JVM. Clearing them makes log(...) see only this
        // test's entries and makes the payment check answer "not purchased".
        LogServerStub.clear();
        NameCardServerStub.reset();
        PaymentServerStub.setPaid(false);
    }

    /**
     * Opens a new helper for each call and closes it afterwards, so the statements are committed
     * before the activity under test reads the database on its own connection.
     */
    private void sql(String... statements) {
        SQLiteDatabase db = new MySQLiteOpenHelper(context).getWritableDatabase();
        for (String s : statements) {
            db.execSQL(s);
        }
        db.close();
    }

    private static WebView page(Activity a) {
        return a.findViewById(R.id.abstractView);
    }

    /**
     * Returns the simple class name with its leading dot for explicit intents, the action for
     * implicit ones, and null when nothing was started. For example,
     * jp.co.prineza.myschedule.model.KeisikiListActivity becomes ".KeisikiListActivity".
     * getNextStartedActivity also removes the intent from the queue.
     */
    private static String next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) {
            return intent == null ? null : intent.getAction();
        }
        String name = intent.getComponent().getClassName();
        return name.substring(name.lastIndexOf('.'));
    }

    /**
     * Plays a tapped link by handing the URL straight to the page's WebViewClient, since
     * Robolectric's WebView renders nothing to tap.
     */
    private static void link(Activity a, String url) {
        shadowOf(page(a)).getWebViewClient().shouldOverrideUrlLoading(page(a), url);
    }

    /**
     * Looks the method up by reflection on the object registered under the name "Android". A null
     * arg selects the no-argument overload (used for back), and any other arg selects the
     * one-String overload.
     */
    private static void js(Activity a, String method, String arg) throws Exception {
        Object bridge = shadowOf(page(a)).getJavascriptInterface("Android");
        Method m = arg == null ? bridge.getClass().getMethod(method) : bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg == null ? new Object[0] : new Object[] {arg});
    }

    /**
     * Polls until the log stub has received a request whose path ends with the given kind, then
     * returns the first such entry. It times out after Screens.waitFor's 10 seconds.
     */
    private static LogServerStub.LogEntry log(String kind) throws InterruptedException {
        Screens.waitFor(() -> LogServerStub.received().stream().anyMatch(e -> e.path().endsWith(kind)));
        return LogServerStub.received().stream().filter(e -> e.path().endsWith(kind)).findFirst().get();
    }

    /** Fills a screen the abstract started for a result, presses OK and hands its result back. */
    private static void answer(Activity from, Intent request, int field, String text, int button) throws Exception {
        // The requesting activity is stubbed, so the gate screen is started by hand from the
        // captured intent, and its result is then delivered back manually.
        Activity screen = Screens.start(request);
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
        Screens.waitFor(screen::isFinishing);
        // Passes the gate's result code and data to the abstract screen's onActivityResult for the
        // original request intent.
        shadowOf(from).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Runs what onActivityResult posted to the main looper before the caller checks the next
        // started intent.
        Screens.pass(100);
    }

    /** The user picks a document of the suggested name in the system file picker. */
    private ByteArrayOutputStream pick(Activity from, Intent picker) {
        // Builds the document URI from the name the screen suggested and registers an in-memory
        // stream for it. Whatever the app writes to the picked document can then be read from the
        // returned buffer.
        Uri document = Uri.parse("content://documents/" + picker.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(context.getContentResolver()).registerOutputStream(document, out);
        shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));
        return out;
    }

    @Test
    public void pageIsFilledFromEventDataAndItsLinksOpenTheirScreens() throws Exception {
        // The date format matches how kaisaibi_naibu is stored, for example 2024/04/17.
        String today = new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date());
        // A NULL hosoku checks that the page prints no "null". Putting schedule 1 on today and
        // stretching session 2 over 0:00 to 24:00 fixes the session's status whenever the test
        // runs, which the page is expected to show as kaisai_status_1_16.png.
        sql("UPDATE trn_chosha SET hosoku=NULL WHERE fk_trn_endai=2",
                "UPDATE mst_nittei SET kaisaibi_naibu='" + today + "' WHERE pk_mst_nittei=1",
                "UPDATE trn_session SET start_time='0:00', end_time='24:00' WHERE pk_trn_session=2");
        Activity a = Screens.start(AbstractsActivity.createIntent(context, "2"));
        String html = shadowOf(page(a)).getLastLoadDataWithBaseURL().data;
        for (String shown : new String[] {">シンポジウム</a>", ">循環器シンポジウム</a>", "第2会場 (会議室A)",
                "4月17日(土) 0:00 - 24:00", "座長）佐藤 花子", "東都大学 循環器内科", "SY1-1 心不全の新しい治療",
                "演者）中村 美咲</a>", "共同演者）小林 健</a>", "南部病院", ">循環器</a>", "<span>心不全</span>",
                "SY1-2 不整脈とカテーテル治療", "src=\"kaisai_status_1_16.png\""}) {
            // Passing the searched text as the assertion message names which fragment is missing
            // from the page.
            assertTrue(shown, html.contains(shown));
        }
        assertFalse(html.contains("null"));

        // read status: shown unread, then set to read from the menu
        Screens.waitFor(() -> String.valueOf(shadowOf(page(a)).getLastEvaluatedJavascript()).endsWith("editReadStatus(0);"));
        shadowOf(a).clickMenuItem(1);
        Screens.waitFor(() -> String.valueOf(shadowOf(page(a)).getLastEvaluatedJavascript()).endsWith("editReadStatus(1);"));
        assertEquals(1, ReadStatus.getEndaiReadStatus(context, 2));

        link(a, "keisiki://1");
        assertEquals(".KeisikiListActivity", next(a));
        link(a, "sametime://1");
        assertEquals(".TimePeriodSessionActivity", next(a));
        link(a, "presentation://3");
        assertEquals(".AbstractsActivity", next(a));
        link(a, "https://example.org/info");
        assertEquals(Intent.ACTION_VIEW, next(a));
        js(a, "showSession", "2");
        assertEquals(".SessionInfoActivity", next(a));
        js(a, "showKaijo", "2");
        // Either screen is accepted for the venue link.
        assertTrue(next(a).matches("\\.(PinDropMapActivity|KaijoKaisaiSessionListActivity)"));
        js(a, "searchSessionByZatyo", "1");
        assertEquals(".ZachoEnjaPostActivity", next(a));
        js(a, "searchEndaiByChosha", "2");
        assertEquals(".ZachoEnjaPostActivity", next(a));
        js(a, "showBunyaList", "1");
        assertEquals(".BunyaListActivity", next(a));
        js(a, "showChart", "chart.png");
        assertEquals(".ZuhyoActivity", next(a));
        // The bridge's back takes no argument, so js(...) is given null to pick the no-argument
        // method.
        js(a, "back", null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void sameTimeLinkListsTheSessionsOfThatTime() throws Exception {
        // Session 9 is placed on schedule 1 from 14:30 to 16:00, overlapping session 2's 13:00 to
        // 15:00, so it appears among the sessions of that time.
        sql("INSERT INTO trn_session(pk_trn_session, session_name, fk_mst_nittei, start_time, end_time, fk_mst_kaijo,"
                + " fk_mst_keisiki) VALUES(9, '夕方の講演', 1, '14:30', '16:00', 1, 2)");
        Activity a = Screens.start(AbstractsActivity.createIntent(context, "2"));
        link(a, "sametime://1");
        Activity list = Screens.next(a);
        // The list shows the reference time first, then each session's name followed by its time
        // and venue line.
        assertEquals(Arrays.asList("4月17日(土) 13:00 - 15:00", "循環器シンポジウム", "4月17日(土) 13:00 - 15:00  第2会場 (会議室A)",
                "夕方の講演", "4月17日(土) 14:30 - 16:00  第1会場 (メインホール)"), Screens.texts(list));
        ListView rows = list.findViewById(R.id.screensList);
        // Row 1 is the inserted session, so its id "9" must arrive in the "text" extra.
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals("9", shadowOf(list).getNextStartedActivity().getStringExtra("text"));
    }

    @Test
    public void chairLinkListsTheSessionsAndAbstractsOfThatPerson() throws Exception {
        // Giving the chosha of abstract 5 the chair's name makes the person's list hold both the
        // chaired session and that abstract.
        sql("UPDATE trn_chosha SET chosha_name='佐藤 花子' WHERE fk_trn_endai=5");
        Activity a = Screens.start(AbstractsActivity.createIntent(context, "2"));
        js(a, "searchSessionByZatyo", "1");
        Activity list = Screens.next(a);
        List<String> texts = Screens.texts(list);
        assertEquals(Arrays.asList("佐藤 花子", "循環器シンポジウム", "P-01 高血圧患者の生活指導"),
                Arrays.asList(texts.get(0), texts.get(1), texts.get(3)));
        ListView rows = list.findViewById(R.id.screensList);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        assertEquals(5, shadowOf(list).getNextStartedActivity().getIntExtra(AbstractsActivity.EXTRA_ENDAI_ID, 0));
    }

    @Test
    public void venueAndChartLinksShowTheirImages() throws Exception {
        sql("UPDATE mst_kaijo SET kaijo_name='東ホール', map_file='east.png' WHERE pk_mst_kaijo=2");
        // A 12x7 image written under the name the venue row now uses proves that the map screen
        // and the chart screen loaded this file, because the bitmap sizes match.
        ImageIO.write(new BufferedImage(12, 7, BufferedImage.TYPE_INT_RGB), "png", new File(MyResources.getImgPath(context), "east.png"));
        Activity a = Screens.start(AbstractsActivity.createIntent(context, "2"));
        js(a, "showKaijo", "2");
        Activity map = Screens.next(a);
        assertEquals("東ホール", Screens.texts(map).get(0));
        Bitmap image = ((BitmapDrawable) ((ImageView) map.findViewById(R.id.screensImage)).getDrawable()).getBitmap();
        assertEquals("12x7", image.getWidth() + "x" + image.getHeight());
        js(a, "showChart", "east.png");
        image = ((BitmapDrawable) ((ImageView) Screens.next(a).findViewById(R.id.screensImage)).getDrawable()).getBitmap();
        assertEquals("12x7", image.getWidth() + "x" + image.getHeight());
    }

    @Test
    public void ePosterAndPaidSeminarPassTheirGatesAndThePdfIsSaved() throws Exception {
        // ePoster: the type-2 gate first, then the poster opens and its view is logged
        Activity poster = Screens.start(AbstractsActivity.createIntent(context, "5"));
        // Abstract 5 is an ePoster. Its floating button must first open the password screen, and
        // only the gate's result leads to the viewer.
        poster.findViewById(R.id.floatPosterView).performClick();
        Intent gate = shadowOf(poster).getNextStartedActivity();
        assertEquals(PosterVPWCheckActivity.class.getName(), gate.getComponent().getClassName());
        // The login id typed at the gate is carried into the viewer URL as the loginid parameter.
        answer(poster, gate, R.id.gates_loginId, "NC0001", R.id.gates_ok);
        Intent viewer = shadowOf(poster).getNextStartedActivity();
        assertEquals(WebViewBrowserActivity.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.toUri(0).contains("eposter/5.pdf?loginid=NC0001"));
        assertEquals(5, log("eposter_view").body().getInt("endai_id"));

        // paid seminar: the type-7 gate, then the purchase check, which the stand-in answers "not purchased"
        sql("UPDATE trn_endai SET reference_url='https://example.org/seminar', reference_url_type=1 WHERE pk_trn_endai=4");
        Activity seminar = Screens.start(AbstractsActivity.createIntent(context, "4"));
        seminar.findViewById(R.id.floatPosterView).performClick();
        assertEquals(".PaidSeminarPWCheckActivity", next(seminar));
        // With a name-card login of type 7 the gate is skipped, so the purchase check runs.
        NameCardStatus.login(context, 7, "NC0002");
        seminar.findViewById(R.id.floatPosterView).performClick();
        Screens.waitFor(() -> Screens.dialogTexts().contains(context.getString(R.string.ja_baseSeminarNotPurchased)));
        // A refused purchase opens nothing and sends no paid_seminar_view log.
        assertNull(shadowOf(seminar).getNextStartedActivity());
        assertFalse(LogServerStub.received().stream().anyMatch(e -> e.path().endsWith("paid_seminar_view")));

        // the abstract's PDF from the PDF-creation server, saved where the user picks, then shown
        shadowOf(poster).clickMenuItem(4);
        Screens.waitFor(() -> shadowOf(poster).peekNextStartedActivity() != null);
        Intent picker = shadowOf(poster).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        ByteArrayOutputStream saved = pick(poster, picker);
        Screens.waitFor(() -> {
            Screens.pass(100); // the file is shown 500 ms after the download
            return shadowOf(poster).peekNextStartedActivity() != null;
        });
        assertEquals("application/pdf", shadowOf(poster).getNextStartedActivity().getType());
        // Every PDF starts with the bytes "%PDF", so this shows a real PDF body was written to the
        // picked document.
        assertTrue(saved.toString("ISO-8859-1").startsWith("%PDF"));
        // the saved file is shown again when the download dialog closes
        ((AbstractsActivity) poster).onDismiss(6);
        assertEquals("application/pdf", shadowOf(poster).getNextStartedActivity().getType());
    }

    @Test
    public void textDownloadPassesItsGateAndAGuestLogsInBeforeQandA() throws Exception {
        Activity a = Screens.start(AbstractsActivity.createIntent(context, "2"));
        // Without a type-3 name-card login the text download opens its password screen instead of
        // the picker.
        link(a, "textdownload://s1_text.pdf");
        assertEquals(".TextDLPWCheckActivity", next(a));
        NameCardStatus.login(context, 3, "NC0003");
        link(a, "textdownload://s1_text.pdf");
        Screens.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent picker = shadowOf(a).getNextStartedActivity();
        // The file name from the link becomes the name suggested to the picker.
        assertEquals("s1_text.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        pick(a, picker);
        // The download is logged with the abstract id of the page, 2.
        assertEquals(2, log("text_download").body().getInt("endai_id"));

        // Q&A (this session's tweet page): a guest signs in first
        SysLogin.setUserId(context, "0");
        a.findViewById(R.id.floatImageView).performClick();
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        Activity screen = Screens.start(login);
        ((EditText) screen.findViewById(R.id.mailAddress)).setText("taro@example.com");
        ((EditText) screen.findViewById(R.id.password)).setText("pass1234");
        screen.findViewById(R.id.loginBtn).performClick();
        Screens.waitFor(screen::isFinishing);
        // Only after the login result is handed back does the screen continue to Q&A.
        shadowOf(a).receiveResult(login, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(".QandAActivity", next(a));
    }

    @Test
    public void pageIsBuiltWithoutTheCoauthorFlagOrTheChartUrl() throws Exception {
        // With kyodo_clear NULL the page's script compares an empty string, and the chart link is
        // still written from the file name even when chart_url is NULL.
        sql("UPDATE trn_endai SET kyodo_clear=NULL, imgfile_name2='chart.png' WHERE pk_trn_endai=2",
                "UPDATE sys_settei SET chart_url=NULL WHERE pk_sys_settei=3");
        Activity a = Screens.start(AbstractsActivity.createIntent(context, "2"));
        String html = shadowOf(page(a)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("if (\"\" != \"1\""));
        assertTrue(html.contains("Android.showChart('chart.png')"));
    }
}
