/*
 * Robolectric tests of the session detail screen that openSession opens for a session primary key.
 * The screen draws its content as HTML in a WebView. The tests read that HTML, follow its links by
 * calling the WebView client's shouldOverrideUrlLoading, and call the page's JavaScript bridge,
 * registered as Android, by reflection. Each step is checked through the next started intent with
 * next, or through the local SQLite tables with query. saveAs answers the document picker with a
 * content Uri that writes into memory and waits for the download to land there.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.content.ContentUris;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.Screens;
import jp.co.prineza.myschedule.commondb.SysLogin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session detail screen (SessionInfoActivity hosting SessionInfoFragment). */
@RunWith(RobolectricTestRunner.class)
public class SessionInfoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The event data loaded, the session screen opened for the session pk. */
    static Activity openSession(String id) throws Exception {
        Activity list = Screens.withEventData();
        // Drains the event list's queue of started intents; the loop's test itself does the work,
        // and the body is empty.
        while (shadowOf(list).getNextStartedActivity() != null) {
            // the main screen the event list started is not looked at here
        }
        return Screens.start(SessionInfoActivity.createIntent(RuntimeEnvironment.getApplication(), id));
    }

    static WebView webView(Activity activity) {
        // The first WebView found depth-first under the decor view.
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** Follows a link of the page as the WebView would. */
    static void link(Activity activity, String url) {
        WebView web = webView(activity);
        // The client's return value is ignored; only the intent it starts is checked afterwards.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        Screens.pass(100);
    }

    static String next(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Gives the class name for an explicit intent and the action otherwise, for example
        // ACTION_VIEW for an outside web link; null when nothing was started.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    private static void bridge(Activity activity, String method, Object... args) throws Exception {
        Object jsi = shadowOf(webView(activity)).getJavascriptInterface("Android");
        // Every declared method with that name is invoked with the same arguments, non-public ones
        // included; showKaijo("1", 1) is called as the page itself calls it.
        for (Method m : jsi.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(jsi, args);
            }
        }
        Screens.pass(100);
    }

    private String query(String sql) {
        SQLiteDatabase db = new MySQLiteOpenHelper(context).getReadableDatabase();
        // Returns the first column of the first row as a string, or null for an empty result; the
        // cursor is closed before the database.
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /** Answers the system file picker with a file in the cache and waits for the download into it. */
    static byte[] saveAs(Activity activity, String expectedName) throws Exception {
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        // The suggested file name must start with the expected prefix, for example unit_sess_1_
        // followed by whatever the screen appends.
        String name = pick.getStringExtra(Intent.EXTRA_TITLE);
        assertTrue(name, name.startsWith(expectedName));
        // the picked document: a content Uri whose stream the test keeps
        Uri dest = Uri.parse("content://picked/" + name);
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        // Writes the screen makes to this Uri through the content resolver land in the in-memory
        // stream, which the helper returns.
        shadowOf(activity.getContentResolver()).registerOutputStream(dest, saved);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(dest));
        Screens.waitFor(() -> {
            Screens.pass(100); // the saved PDF is shown half a second after the download
            // Done once bytes were written and the next screen, the viewer, is queued; peek leaves
            // that intent for the caller's next().
            return saved.size() > 0 && shadowOf(activity).peekNextStartedActivity() != null;
        });
        return saved.toByteArray();
    }

    @Test
    public void sessionPageFontSizeMyListAndLinks() throws Exception {
        Activity session = openSession("1");
        // The HTML of the last loadDataWithBaseURL call, which is the rendered session page.
        String page = shadowOf(webView(session)).getLastLoadDataWithBaseURL().data;
        for (String shown : new String[]{"<h1>開会式と基調講演</h1>", "日本総合医学会 / シンポジウム", "4月17日(土) 9:00 - 10:30",
                "Android.showKaijo('1', 1);\">第1会場 (メインホール)", "座長）山田 太郎<br>総合医科大学", "<b>KL</b> これからの総合医療",
                "演者）田中 一郎<br>東京大学", "総合医療の将来像について述べる。", "showOtherList('1');\"\n>専門医単位",
                "session://2\">\n循環器シンポジウム（共催：循環器研究財団）", "id=\"ongoing_icon\" src=\"kaisai_status_",
                "body style=\"font-size:14px\""}) {
            assertTrue(shown, page.contains(shown));
        }
        assertFalse(page.contains("{ZATYO"));

        // font size: +2 per tap up to 20, kept in sys_settei
        View larger = session.findViewById(R.id.large);
        // The page starts at 14px, as the body style checked above shows. Three taps give 16, 18
        // and 20, the highest size, which disables the larger button. One tap on small gives 18
        // and enables it again; pk_sys_settei 3 is the row that stores the size.
        for (int i = 0; i < 3; i++) {
            larger.performClick();
        }
        assertEquals("20", query("SELECT font_size FROM sys_settei WHERE pk_sys_settei=3"));
        assertFalse(larger.isEnabled());
        session.findViewById(R.id.small).performClick();
        assertEquals("18", query("SELECT font_size FROM sys_settei WHERE pk_sys_settei=3"));
        assertTrue(larger.isEnabled());

        // my list: all the session's abstracts in, then out
        View myList = session.findViewById(R.id.mylistbutton);
        android.widget.TextView label = myList.findViewById(R.id.text);
        assertEquals("マイリストに登録", label.getText().toString());
        myList.performClick();
        // Adding to my list first asks a confirming question; the positive button adds every
        // abstract of the session, and session 1's abstract is 1.
        assertTrue(Screens.dialogTexts().contains(session.getString(R.string.gates_bookmarkCalendarTitle_ja)));
        GatesTest.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", query("SELECT count(*) FROM trn_bookmark WHERE fk_trn_endai=1 AND deleted=0"));
        assertEquals("マイリストから削除", label.getText().toString());
        assertEquals("マイリストに登録しました", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Removing needs no confirmation; the bookmark is kept but counts only while deleted is 0.
        myList.performClick();
        assertEquals("0", query("SELECT count(*) FROM trn_bookmark WHERE fk_trn_endai=1 AND deleted=0"));

        // each link scheme and bridge call opens its screen
        link(session, "session://2");
        Intent related = shadowOf(session).getNextStartedActivity();
        assertEquals(SessionInfoActivity.class.getName(), related.getComponent().getClassName());
        // The related session's id travels in the "text" extra.
        assertEquals("2", related.getStringExtra("text"));
        link(session, "sametime://1");
        assertEquals(TimePeriodSessionActivity.class.getName(), next(session));
        link(session, "keisiki://1");
        assertEquals(KeisikiListActivity.class.getName(), next(session));
        link(session, "nitteiicon://1");
        assertEquals(NitteiIconListActivity.class.getName(), next(session));
        link(session, "https://example.org/keynote");
        // A plain web link leaves the app as an ACTION_VIEW intent, so next returns the action.
        assertEquals(Intent.ACTION_VIEW, next(session));
        bridge(session, "showKaijo", "1", 1);
        assertEquals(PinDropMapActivity.class.getName(), next(session));
        bridge(session, "showEndai", "1");
        assertEquals(AbstractsActivity.class.getName(), next(session));
        bridge(session, "searchSessionByZatyo", "1");
        assertEquals(ZachoEnjaPostActivity.class.getName(), next(session));
        bridge(session, "showChart", "map1.png");
        assertEquals(ZuhyoActivity.class.getName(), next(session));
        bridge(session, "showOtherList", "1");
        assertEquals(OtherList2Activity.class.getName(), next(session));
    }

    @Test
    public void sessionServices() throws Exception {
        Activity session = openSession("1");

        // Q&A: a guest logs in first, then the Q&A screen opens
        SysLogin.setUserId(context, "0");
        session.findViewById(R.id.qaImageVIew).performClick();
        Intent login = shadowOf(session).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        android.widget.TextView note = Screens.start(login).findViewById(R.id.guestLoginGuidance);
        assertTrue(note.isShown() && note.getText().toString().contains("ログインが必要"));
        // A real id is stored before the login result is handed back, and the session screen then
        // continues to Q&A.
        SysLogin.setUserId(context, "1001");
        shadowOf(session).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("isLogin", true));
        assertEquals(QandAActivity.class.getName(), next(session));

        // audio behind the type-6 gate: the check screen, passed with the society password, then the audio site
        session.findViewById(R.id.audioIV).performClick();
        Activity check = Screens.next(session);
        assertTrue(check instanceof AudioPWCheckActivity);
        GatesTest.enterPassword(check, "pw123");
        // The check screen was started for a result; its code and intent are delivered back, and
        // the session screen then opens the audio site.
        shadowOf(session).receiveResult(shadowOf(session).getNextStartedActivityForResult().intent,
                shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        Intent audio = shadowOf(session).getNextStartedActivity();
        // The audio URL carries kaijo=1, the room of session 1.
        assertTrue(audio.getDataString().contains("kaijo=1"));
        // live: the gate is passed now; the live site opens in the app's browser
        link(session, "thumb://1");
        assertEquals(WebViewBrowserActivity.class.getName(), next(session));

        // text PDF: the download check screen, then the file picker and the download from the data server
        link(session, "textdownload://a");
        check = Screens.next(session);
        assertTrue(check instanceof TextDLPWCheckActivity);
        GatesTest.enterPassword(check, "pw123");
        shadowOf(session).receiveResult(shadowOf(session).getNextStartedActivityForResult().intent,
                shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        byte[] text = saveAs(session, "s1_text.pdf");
        // The download must match, byte for byte, the file under stubs/data/text.
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/text/s1_text.pdf").toPath()), text);
        assertEquals(Intent.ACTION_VIEW, next(session));

        // the whole session's PDF from the menu: made by the PDF server from the session's abstracts
        shadowOf(session).clickMenuItem(1);
        Screens.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null);
        // The saved bytes start with the PDF header.
        assertTrue(new String(saveAs(session, "unit_sess_1_")).startsWith("%PDF"));
        assertEquals(Intent.ACTION_VIEW, next(session));

        // documents and questionnaire (society 1 has no password)
        session.findViewById(R.id.download).performClick();
        assertEquals(DocdownEnqueteActivity.class.getName(), next(session));
        session.findViewById(R.id.enquete).performClick();
        // Both the documents button and the questionnaire button open the same activity.
        assertEquals(DocdownEnqueteActivity.class.getName(), next(session));
    }

    @Test
    public void myListSessionGoesToTheDeviceCalendar() throws Exception {
        Activity session = openSession("3");
        android.content.ContentResolver resolver = context.getContentResolver();
        // Session 3 gets a name and an evening time range so the calendar event's fields can be
        // checked.
        new MySQLiteOpenHelper(context).getWritableDatabase().execSQL("UPDATE trn_session SET session_name='夜の特別講演',"
                + " start_time='18:00', end_time='19:15' WHERE pk_trn_session=3");
        // the main screen asks for the calendar permission
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.WRITE_CALENDAR);
        Activity main = Screens.start(MainActivity.createNoUpdateIntent(context));
        // Starting the main screen while the calendar permissions are denied queues the system
        // permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction());
        // without it: registered, no calendar entry
        session.findViewById(R.id.mylistbutton).performClick();
        GatesTest.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("1", query("SELECT count(*) FROM trn_bookmark_session WHERE fk_trn_session=3 AND deleted=0"));
        // Without the permissions the session is bookmarked, but nothing is inserted through the
        // content resolver.
        assertTrue(shadowOf(resolver).getInsertStatements().isEmpty());
        // Taken out of my list again, so the next tap adds it with the permissions granted.
        session.findViewById(R.id.mylistbutton).performClick();

        // with it, on a device with a writable calendar (id 7): the session's event is added and recorded
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CALENDAR,
                android.Manifest.permission.WRITE_CALENDAR);
        // A cursor whose moveToFirst succeeds and whose every getLong gives 7, so the calendar
        // lookup finds calendar 7; close does nothing.
        shadowOf(resolver).setCursor(CalendarContract.Calendars.CONTENT_URI, new org.robolectric.fakes.BaseCursor() {
            public boolean moveToFirst() {
                return true;
            }

            public long getLong(int column) {
                return 7;
            }

            public void close() {
            }
        });
        // The insert gets the id after the one set here, so the recorded event id, and the Uri
        // deleted later, end in 42.
        shadowOf(resolver).setNextDatabaseIdForInserts(41);
        session.findViewById(R.id.mylistbutton).performClick();
        android.content.ContentValues event = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("夜の特別講演", event.getAsString(Events.TITLE));
        assertEquals("第1会場 (メインホール)", event.getAsString(Events.EVENT_LOCATION));
        // Expected start and end in local time at the session's 18:00 and 19:15; GregorianCalendar
        // months count from 0.
        assertEquals(new java.util.GregorianCalendar(2027, 3, 18, 18, 0).getTimeInMillis(), (long) event.getAsLong(Events.DTSTART));
        assertEquals(new java.util.GregorianCalendar(2027, 3, 18, 19, 15).getTimeInMillis(), (long) event.getAsLong(Events.DTEND));
        assertEquals(7L, (long) event.getAsLong(Events.CALENDAR_ID));
        assertEquals("42", query("SELECT event_id FROM trn_bookmark_calendar WHERE fk_trn_session=3"));

        // out of my list: the event and its record go
        session.findViewById(R.id.mylistbutton).performClick();
        // Removal deletes the event by its stored id and drops every row of trn_bookmark_calendar.
        assertEquals(ContentUris.withAppendedId(Events.CONTENT_URI, 42), shadowOf(resolver).getDeletedUris().get(0));
        assertEquals("0", query("SELECT count(*) FROM trn_bookmark_calendar"));
    }

    @SuppressWarnings("unchecked")
    static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(g.getChildAt(i), cls);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    @Test
    public void cancellingANewPdfKeepsTheOneSavedBefore() throws Exception {
        Activity session = openSession("1");
        shadowOf(session).clickMenuItem(1);
        Screens.waitFor(() -> shadowOf(session).peekNextStartedActivity() != null);
        saveAs(session, "unit_sess_1_");
        assertEquals(Intent.ACTION_VIEW, next(session));
        // the next PDF, cancelled while the server makes it: the saved one stays
        shadowOf(session).clickMenuItem(1);
        // The second request's progress dialog is cancelled while the server builds the PDF; no
        // delete through the resolver means the document saved first is kept.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
        Screens.pass(100);
        assertTrue(shadowOf(session.getContentResolver()).getDeletedUris().isEmpty());
    }
}
