/*
 * Robolectric tests of the poster lists opened from the home page's app-eposter link. One list
 * groups posters by field, and tapping a field heading replaces the adapter with one that shows
 * that field's rows. The other is a flat list, chosen when eposter_list_format is 0. Each test
 * loads the event data in eventData, may edit the local SQLite tables through sql, then opens a
 * list with fromHome and finds rows by their shown number with row. A row's table opens the
 * abstract, and its thumbnail opens the viewer once a gate is passed; assertPosterShown checks the
 * viewer intent and the last entry the log server received.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.Screens;
import jp.co.prineza.myschedule.namecard.NameCardStatus;
import stubs.LogServerStub;
import stubs.NameCardServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ePoster lists opened from home, their rows and their thumbnails. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class PosterListTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The event list that Screens.withEventData leaves open; fromHome takes the main screen from
     * its queue of started intents.
     */
    private Activity eventList;

    @Before
    public void eventData() throws Exception {
        eventList = Screens.withEventData();
        // Both stubs are cleared after the event data is loaded, so entries from earlier tests or
        // from loading never reach assertPosterShown, which reads the last received log entry.
        LogServerStub.clear();
        NameCardServerStub.reset();
    }

    /**
     * Opens a fresh writable connection for each statement and closes it, so the change is written
     * before the screen under test reads it; tests call this before fromHome so the list reads the
     * edited rows.
     */
    private void sql(String statement) {
        SQLiteDatabase db = new MySQLiteOpenHelper(context).getWritableDatabase();
        db.execSQL(statement);
        db.close();
    }

    /** Home's app-eposter link, then the list it opens once loaded. */
    private Activity fromHome() throws Exception {
        Activity main = Screens.start(shadowOf(eventList).getNextStartedActivity());
        Screens.passShown(main, 1000);
        WebView home = main.findViewById(R.id.contentView);
        // Calls the home WebView's client the way a tap on the link would, and requires the client
        // to claim the URL rather than let the WebView load it.
        assertTrue(shadowOf(home).getWebViewClient().shouldOverrideUrlLoading(home, "app-eposter://"));
        Activity list = Screens.next(main);
        // The list is ready once its adapter is set and no dialog is open; passShown then lets the
        // rows lay out, so getChildAt returns them.
        Screens.waitFor(() -> list(list).getAdapter() != null && Screens.dialogTexts().isEmpty());
        Screens.passShown(list, 200);
        return list;
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.posterVideoContent);
    }

    /** The shown row whose number is no. */
    private static View row(Activity a, String no) {
        // Only laid-out children are scanned, not the adapter, so a row that is not on screen is
        // not found.
        ListView lv = list(a);
        for (int i = 0; i < lv.getChildCount(); i++) {
            TextView number = lv.getChildAt(i).findViewById(R.id.endaiNo);
            // Rows whose number view is hidden are skipped; contentEquals compares against any
            // CharSequence, so styled text matches as well.
            if (number.isShown() && no.contentEquals(number.getText())) {
                return lv.getChildAt(i);
            }
        }
        // The message lists every text on the screen, so a failed lookup shows what was there.
        throw new AssertionError("no row " + no + " in " + Screens.texts(a));
    }

    /** The row's thumbnail: portrait or landscape, as the event sets it per abstract. */
    private static ImageView thumbnail(View row) {
        ImageView landscape = row.findViewById(R.id.thumbnailLandscape);
        // The portrait view is returned whenever the landscape one is hidden, so the caller always
        // gets one of the two.
        return landscape.isShown() ? landscape : row.findViewById(R.id.thumbnailPortrait);
    }

    private static void openField(Activity a, int position) throws InterruptedException {
        ListView lv = list(a);
        // The old adapter is kept because a field click installs a new adapter; the wait ends only
        // on a different instance with no dialog left open.
        Object adapter = lv.getAdapter();
        // position is a child index among laid-out rows, so it shifts as fields open. After field
        // 0 opens, index 1 is P-01 and index 2 is the next field heading.
        lv.getChildAt(position).findViewById(R.id.bunyaGroup).performClick();
        Screens.waitFor(() -> lv.getAdapter() != adapter && Screens.dialogTexts().isEmpty());
        Screens.passShown(a, 200);
    }

    private static String started(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // null when nothing was started since the last call, because getNextStartedActivity
        // removes the intent it returns.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Answers the society password dialog. */
    private static void password(String text) {
        // The latest dialog is taken to be an androidx AlertDialog; its whole view tree is
        // searched for the input, so the field's id does not matter.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click's handlers run before the caller checks what was started.
        Screens.pass(100);
    }

    private static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        // Depth-first search that returns the first EditText found, or null; a view that is not a
        // ViewGroup ends the loop at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = findEditText(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The ePoster viewer was opened with the poster's URL and the view was logged. */
    private static void assertPosterShown(Activity a, String endaiId) throws InterruptedException {
        Intent viewer = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewBrowserActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer URL must carry the poster PDF for the given abstract id and the login id
        // NC0001, which the tests enter at the gate or through name-card login.
        assertTrue(viewer.toUri(0).contains("eposter/" + endaiId + ".pdf?loginid=NC0001"));
        // The view log is sent asynchronously, so the helper waits for any eposter_view entry
        // before it checks the endai_id of the last entry received.
        Screens.waitFor(() -> LogServerStub.received().stream().anyMatch(e -> e.path().endsWith("eposter_view")));
        List<LogServerStub.LogEntry> logs = LogServerStub.received();
        assertEquals(endaiId, logs.get(logs.size() - 1).body().optString("endai_id"));
    }

    @Test
    public void fieldsOpenOneAtATimeAndPostersPassTheirGates() throws Exception {
        Activity posters = fromHome();
        assertEquals(PosterVideoActivity.class, posters.getClass());
        List<String> fields = Screens.texts(posters);
        // Before any field is opened, only the headings with their counts are shown and no poster
        // number appears.
        assertTrue(fields.toString(), fields.containsAll(List.of("循環器（1）", "消化器（1）", "神経（1）")));
        assertFalse(fields.contains("P-01"));

        openField(posters, 0);
        assertTrue(Screens.texts(posters).toString(), Screens.texts(posters).containsAll(List.of("循環器（1）", "P-01", "高血圧患者の生活指導",
                "13:00 - 17:00", "ポスター会場", "演者）山本 翔", "（市民病院 内科）", "消化器（1）", "神経（1）")));
        // After field 0 opened, child 2 is the second field heading. Opening it shows P-02 and
        // closes field 0, so P-01 disappears.
        openField(posters, 2);
        List<String> shown = Screens.texts(posters);
        assertTrue(shown.contains("P-02") && shown.contains("肝機能検査の再評価"));
        assertFalse(shown.contains("P-01"));

        // a row opens its abstract (society 1 has no password)
        row(posters, "P-02").findViewById(R.id.table).performClick();
        Intent abstracts = shadowOf(posters).getNextStartedActivity();
        assertEquals(AbstractsActivity.class.getName(), abstracts.getComponent().getClassName());
        // P-02 is abstract 6; the flat-list test shows P-01 as abstract 5.
        assertEquals(6, abstracts.getIntExtra(AbstractsActivity.EXTRA_ENDAI_ID, 0));

        // the thumbnail: the type-2 gate screen, which the user passes with a name-card ID
        thumbnail(row(posters, "P-02")).performClick();
        Intent gate = shadowOf(posters).getNextStartedActivity();
        assertEquals(PosterVPWCheckActivity.class.getName(), gate.getComponent().getClassName());
        Activity check = Screens.start(gate);
        ((EditText) check.findViewById(R.id.gates_loginId)).setText("NC0001");
        check.findViewById(R.id.gates_ok).performClick();
        Screens.waitFor(check::isFinishing);
        // The gate screen was started for a result, so its result code and intent are handed back
        // to the list by hand, and the list then opens the viewer.
        shadowOf(posters).receiveResult(gate, shadowOf(check).getResultCode(), shadowOf(check).getResultIntent());
        assertPosterShown(posters, "6");

        // offline: the no-image picture, and the thumbnail does nothing
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; notifyDataSetChanged makes the adapter rebuild
        // its rows under that state, and the cast assumes the grouped list's adapter is an
        // ArrayAdapter.
        shadowOf(cm).setActiveNetworkInfo(null);
        ((android.widget.ArrayAdapter<?>) list(posters).getAdapter()).notifyDataSetChanged();
        Screens.passShown(posters, 200);
        ImageView thumb = thumbnail(row(posters, "P-02"));
        assertEquals(R.drawable.noimage_poster_video, shadowOf(thumb.getDrawable()).getCreatedFromResId());
        thumb.performClick();
        assertNull(shadowOf(posters).getNextStartedActivity());
    }

    @Test
    public void flatListOpensRowsAndPostersBehindTheSocietyPassword() throws Exception {
        // Format 0 selects the flat list; moving session 4 to society 2 puts its posters, P-01
        // among them, behind that society's password.
        sql("UPDATE sys_gakkai_settei SET eposter_list_format=0");
        sql("UPDATE trn_session SET fk_mst_gakkai=2 WHERE pk_trn_session=4");
        Activity posters = fromHome();
        assertEquals(PosterVideoFlatActivity.class, posters.getClass());
        assertTrue(Screens.texts(posters).containsAll(List.of("P-01", "高血圧患者の生活指導", "13:00 - 17:00",
                "ポスター会場", "演者）山本 翔", "共同演者）井上 結衣", "P-02", "肝機能検査の再評価")));

        // a row asks for society 2's password: a wrong one opens nothing, the right one the abstract
        row(posters, "P-01").findViewById(R.id.table).performClick();
        password("wrong");
        // A wrong password starts nothing, and the row must be tapped again before the second try.
        assertNull(shadowOf(posters).getNextStartedActivity());
        row(posters, "P-01").findViewById(R.id.table).performClick();
        password("pw123");
        assertEquals(AbstractsActivity.class.getName(), started(posters));

        // the thumbnail, with a name-card ID held: the name-card server lets it through
        NameCardStatus.login(context, 2, "NC0001");
        thumbnail(row(posters, "P-01")).performClick();
        // The name-card check answers asynchronously; peek leaves the intent queued for
        // assertPosterShown to take.
        Screens.waitFor(() -> shadowOf(posters).peekNextStartedActivity() != null);
        assertPosterShown(posters, "5");
    }

    @Test
    public void postersShowTheirThumbnailsFromTheStandIns() throws Exception {
        sql("UPDATE sys_gakkai_settei SET eposter_list_format=0");
        Activity posters = fromHome();
        ImageView p01 = thumbnail(row(posters, "P-01"));
        Screens.waitFor(() -> p01.getDrawable() != null);
        // P-01's thumbnail is loaded as a bitmap 160 pixels wide, while P-03 gets the no-image
        // resource.
        assertEquals(160, ((BitmapDrawable) p01.getDrawable()).getBitmap().getWidth());
        ImageView p03 = thumbnail(row(posters, "P-03"));
        assertEquals(R.drawable.noimage_poster_video, shadowOf(p03.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recycledRowsShowTheirOwnNumberAndTimesMayBeMissing() throws Exception {
        // Abstract 6 (P-02) loses its number and session 4 loses its times, so the rows must draw
        // with both missing.
        sql("UPDATE trn_endai SET endai_number=NULL WHERE pk_trn_endai=6");
        sql("UPDATE trn_session SET start_time=NULL, end_time=NULL WHERE pk_trn_session=4");
        Activity posters = fromHome();
        openField(posters, 0);
        View p01 = row(posters, "P-01");
        openField(posters, 2);
        ListView lv = list(posters);
        // P-01's view is passed as the convertView for position 2. After field 2 opened, that
        // position is P-02, between its heading and the next one. The reused view must show P-02's
        // title and an empty number, not the P-01 it held.
        View recycled = lv.getAdapter().getView(2, p01, lv);
        assertEquals("肝機能検査の再評価", ((TextView) recycled.findViewById(R.id.name)).getText().toString());
        assertEquals("", ((TextView) recycled.findViewById(R.id.endaiNo)).getText().toString());

        // The flat list is started directly, without going through home; there P-02 is position 1,
        // after P-01.
        Activity flat = Screens.start(new Intent(context, PosterVideoFlatActivity.class));
        Screens.waitFor(() -> list(flat).getAdapter() != null);
        Screens.passShown(flat, 200);
        recycled = list(flat).getAdapter().getView(1, row(flat, "P-01"), list(flat));
        assertEquals("肝機能検査の再評価", ((TextView) recycled.findViewById(R.id.name)).getText().toString());
        assertEquals("", ((TextView) recycled.findViewById(R.id.endaiNo)).getText().toString());
    }

    @Test
    public void listsClosedWhileTheyLoadStillTakeTheirRows() throws Exception {
        for (Class<? extends Activity> cls : List.of(PosterVideoActivity.class, PosterVideoFlatActivity.class)) {
            // closed (as on a rotation) while the rows are still being read
            Activity posters = Robolectric.buildActivity(cls).create().destroy().get();
            Screens.waitFor(() -> list(posters).getAdapter() != null);
            assertTrue(list(posters).getAdapter().getCount() > 0);
        }
    }
}
