/*
 * Fetches the news list from the URL kept in SysSettei and shows one row per item. onCreate reads
 * the URL on the main thread, downloads it on the application's executor and posts the result to
 * the main handler. showNews then parses it, fills the list and marks the parsed ids as read. The
 * information variant returns straight after super.onCreate and loads nothing here.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.co.prineza.myschedule.asynctask.NotReadCountAsync;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.model.util.HttpUtils;
import jp.co.prineza.myschedule.model.util.ResourceConverter;

/**
 * News screen (app-messages): lists the items of the what's-new file (setting 104), date and
 * title each, and marks those it shows as read (the home badge counts the others).
 * createInformationIntent opens the information variant (app-cmsinformation).
 */
public class WhatsNewActivity extends PlainScreenActivity {

    public static Intent createInformationIntent(Context context, String title) {
        return new Intent(context, WhatsNewActivity.class).putExtra(EXTRA_TITLE, title).putExtra("isInformation", true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // For the information variant, both the list setup and the download are skipped.
        if (getIntent().getBooleanExtra("isInformation", false)) {
            return;
        }
        ((ListView) findViewById(R.id.screensList)).setEmptyView(findViewById(R.id.screensEmpty));
        final String url = SysSettei.getWhatsNewFileUrl(this);
        final MyScheduleApplication application = (MyScheduleApplication) getApplication();
        // The download runs off the main thread, and the result is posted back because the list
        // may only be touched on the main thread.
        application.executor.execute(() -> {
            Tuple2<Integer, String> result = HttpUtils.getStringUsingGet2(url);
            application.mainHandler.post(() -> showNews(result));
        });
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.screens_list;
    }

    private void showNews(Tuple2<Integer, String> result) {
        // The screen may have closed while the download ran; without this check the adapter and
        // the dialog would target a dead activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        List<String> rows = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        try {
            // A non-zero status is treated as a failure: throwing sends it to the same dialog as
            // bad JSON, with result.second as the message.
            if (result.first != 0) {
                throw new JSONException(result.second);
            }
            // ids and rows grow together, so a failure part way through keeps the items already
            // read. For example, if the third item has no id, the first two are shown and marked
            // read.
            JSONArray items = new JSONArray(result.second.trim());
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                ids.add(item.getString("id"));
                rows.add(item.optString("date") + "\n" + item.optString("title"));
            }
        } catch (JSONException e) {
            Common.showDialog(this, getString(ResourceConverter.convertId(R.string.ja_canNotGetNews)), e.getMessage());
        }
        ((ListView) findViewById(R.id.screensList)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // Also runs after a failure, with only the ids parsed so far; after a failed download that
        // list is empty.
        NotReadCountAsync.markAsRead(this, ids);
    }
}
