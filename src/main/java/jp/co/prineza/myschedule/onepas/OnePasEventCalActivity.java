/*
 * Builds the intent that opens the event calendar in the shared WebView base activity. It uses the
 * production or development calendar URL with the user ID query appended, and passes the calendar
 * title resource.
 */
package jp.co.prineza.myschedule.onepas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;

/**
 * 学会イベントカレンダーを WebView で表示するアクティビティ(op_eventCalUrl にユーザーIDを付けて開く).
 */
public class OnePasEventCalActivity extends OnePasWebViewBaseActivity {

    /**
     * イベントカレンダー画面の Intent を生成する.
     *
     * @param activity Activity
     * @return Intent
     */
    public static Intent createEventCalIntent(Activity activity) {
        // The resource id is chosen between production and development variants before the user ID
        // query is added.
        int urlRes = OnePasCommon.getPrdOrDevStringRes(R.string.op_eventCalUrl);
        Uri uri = OnePasCommon.appendUseridQuery(activity, urlRes);
        if (uri == null) {
            // 未ログイン(ユーザーIDなし)でも一般公開のカレンダーは表示する
            uri = Uri.parse(activity.getString(urlRes));
        }
        Intent intent = new Intent(activity, OnePasEventCalActivity.class);
        intent.setData(uri);
        // The title goes in as a resource id under the base class's INTENT_TITLE_RES key.
        intent.putExtra(INTENT_TITLE_RES, R.string.onepas_eventCalendar);
        return intent;
    }
}
