/*
 * Checks that choosing the event on the list screen downloads the data set from DataServerStub,
 * fills the app database and the image and html folders, and opens MainActivity. The tests share
 * the app database, which they read through query, and the static fields of DataServerStub
 * (version, extraDbFiles, downloads). updateAgain reruns MyResources.update on the same list
 * screen, so a second update can be checked against the state the first load left. resetServer
 * returns the server fields to version 1 with no extra files after every test.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.Screens;
import stubs.DataServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the event downloads and applies the data set, then opens the main screen. */
@RunWith(RobolectricTestRunner.class)
public class EventDataTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * DataServerStub's fields are static, so without this reset the version 2 or extra files of
     * one test would reach the next test.
     */
    @After
    public void resetServer() {
        DataServerStub.version = 1;
        DataServerStub.extraDbFiles.clear();
    }

    /**
     * Opens a fresh helper on each call and closes the database in finally; returns the first
     * column of the first row as text, or null when no row matches, so a count comes back as "5",
     * not 5.
     */
    private String query(String sql, String... args) {
        SQLiteDatabase db = new MySQLiteOpenHelper(context).getReadableDatabase();
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    private void updateAgain(Activity list) throws InterruptedException {
        // Takes the intent left by the earlier load off the queue, so the wait below passes only
        // on a start caused by this update.
        shadowOf(list).getNextStartedActivity();
        MyResources.update(list);
        // The update completes outside the test thread, so this polls until a new activity start
        // is queued instead of checking at once.
        Screens.waitFor(() -> shadowOf(list).peekNextStartedActivity() != null);
    }

    @Test
    public void chosenEventIsLoadedAndOpensMain() throws Exception {
        Activity list = Screens.withEventData();
        Intent main = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // 5 sessions, 8 abstracts and data_version 1 are what the server's version 1 data set
        // loads.
        assertEquals("5", query("SELECT count(*) FROM trn_session"));
        assertEquals("8", query("SELECT count(*) FROM trn_endai"));
        assertEquals("1", query("SELECT data_version FROM sys_settei WHERE pk_sys_settei=3"));
        assertTrue(new File(MyResources.getImgPath(context), "ad1.png").exists());
        assertTrue(new File(MyResources.getHtmlPath(context), "top_ja.html").exists());

        // the same version again: nothing is downloaded
        int downloads = DataServerStub.downloads;
        updateAgain(list);
        // An unchanged download counter shows that the same version number skips the download.
        assertEquals(downloads, DataServerStub.downloads);

        // a newer version on the server: the update check of a screen finds it and goes to the top
        DataServerStub.version = 2;
        // The browser screen serves only as a host for updateCheckEventTop; its URL points at the
        // local server's version.txt.
        Activity browser = Screens.start(WebViewBrowserActivity.createIntent(list, "http://127.0.0.1:18080/data/version.txt", "news"));
        MyResources.updateCheckEventTop(browser);
        Screens.waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineIsReported() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app treats the device as offline, so no screen opens and
        // the no-connection message is shown.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity list = Screens.withEventData();
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(Screens.dialogTexts().contains(list.getString(R.string.co_noConnectNetwork)));
    }

    @Test
    public void rowsArePaddedAndDeletesCascade() throws Exception {
        Activity list = Screens.withEventData();
        // a short TSV line: TEXT columns get '', the others 0
        assertEquals("0", query("SELECT font_size FROM sys_settei WHERE pk_sys_settei=35"));
        assertEquals("integer", query("SELECT typeof(font_size) FROM sys_settei WHERE pk_sys_settei=35"));
        assertEquals("", query("SELECT data_url FROM sys_settei WHERE pk_sys_settei=35"));

        SQLiteDatabase db = new MySQLiteOpenHelper(context).getWritableDatabase();
        // Bookmarks and read marks for abstracts 8 and 2 exist before the update, so the effect of
        // the deletes on dependent rows can be seen.
        db.execSQL("INSERT INTO trn_bookmark VALUES (8, 0, ''), (2, 0, '')");
        db.execSQL("INSERT INTO trn_endai_read VALUES (8, 1, ''), (2, 1, '')");
        db.execSQL("INSERT INTO trn_bookmark_other VALUES (3, 3, '')");
        db.close();
        DataServerStub.extraDbFiles.put("sql.txt", "DELETE FROM trn_session_attribute\n"
                + "DELETE FROM trn_endai WHERE pk_trn_endai=8 AND fk_trn_session=5\n"
                + "DELETE FROM trn_endai_read WHERE fk_trn_endai IN (SELECT pk_trn_endai FROM trn_endai WHERE pk_trn_endai=2 )\n"
                + "DELETE FROM mst_bunya WHERE pk_mst_bunya='3'\n");
        DataServerStub.extraDbFiles.put("trn_endai.txt", "");
        DataServerStub.extraDbFiles.put("mst_bunya.txt", "");
        // Raising the server version makes the update download and run sql.txt, with trn_endai.txt
        // and mst_bunya.txt served empty.
        DataServerStub.version = 2;
        updateAgain(list);

        // 8 abstracts become 7: abstract 8 of session 5 is gone along with its bookmark and read
        // rows, while abstract 2 keeps its bookmark even though its read rows were deleted.
        assertEquals("7", query("SELECT count(*) FROM trn_endai"));
        assertEquals("0", query("SELECT count(*) FROM trn_bookmark WHERE fk_trn_endai=8"));
        assertEquals("0", query("SELECT count(*) FROM trn_endai_read WHERE fk_trn_endai=8"));
        assertEquals("1", query("SELECT count(*) FROM trn_bookmark WHERE fk_trn_endai=2"));
        // The kind 3 row pointing at id 3 disappears with mst_bunya row '3', and data_version
        // becomes 2.
        assertEquals("0", query("SELECT count(*) FROM trn_bookmark_other WHERE kind=3 AND fk_id=3"));
        assertEquals("2", query("SELECT data_version FROM sys_settei WHERE pk_sys_settei=3"));
    }
}
