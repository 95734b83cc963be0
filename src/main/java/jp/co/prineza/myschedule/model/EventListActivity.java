package jp.co.prineza.myschedule.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.prineza.myschedule.commondb.CommonDBHelper;
import jp.co.prineza.myschedule.model.util.EventUtils;

/**
 * Event list shown after login: the events of the common DB (trn_event). Choosing one runs the
 * data update (MyResources.update) and then opens the event top (MainActivity, no second
 * update). An update error or no network shows the dialog MyResources prepared and stays here.
 */
public class EventListActivity extends ContainerBaseActivity implements MyResourceUpdateInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_list);
        ((TextView) findViewById(R.id.screensTitle)).setText(R.string.co_screensEventList);

        List<String> labels = new ArrayList<>();
        for (String code : loadEventCodes()) {
            labels.add(getEventName(code));
        }
        ListView list = findViewById(R.id.screensList);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener((parent, view, position, id) -> MyResources.update(this));
    }

    /**
     * Event codes of trn_event. trn_event gets its row at the first data update, so this app's
     * own event is listed before that too.
     */
    private List<String> loadEventCodes() {
        List<String> codes = new ArrayList<>();
        CommonDBHelper helper = CommonDBHelper.getInstance(this);
        SQLiteDatabase db = helper.getReadableDB();
        try (Cursor c = db.rawQuery("SELECT event_code FROM trn_event ORDER BY event_code", null)) {
            while (c.moveToNext()) {
                codes.add(c.getString(0));
            }
        } catch (SQLiteException e) {
            codes.clear();
        } finally {
            helper.closeDB();
        }
        String ownCode = EventUtils.getEventCode(this);
        if (!codes.contains(ownCode)) {
            codes.add(0, ownCode);
        }
        return codes;
    }

    /** Society name of this app's event DB for its own code; the code itself otherwise. */
    private String getEventName(String code) {
        if (!code.equals(EventUtils.getEventCode(this))) {
            return code;
        }
        SQLiteDatabase db = new MySQLiteOpenHelper(this).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT gakkai_name FROM sys_gakkai_settei", null)) {
            if (c.moveToFirst() && c.getString(0) != null && !c.getString(0).isEmpty()) {
                return c.getString(0);
            }
        } catch (SQLiteException e) {
            // no event data yet: the code is shown
        } finally {
            db.close();
        }
        return code;
    }

    @Override
    public void endOfUpdate(int status, Bundle data) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (status == 0) {
            startActivity(MainActivity.createNoUpdateIntent(this));
        } else {
            MainActivity.showUpdateError(this, data);
        }
    }
}
