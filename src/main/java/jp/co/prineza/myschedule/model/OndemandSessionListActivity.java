/*
 * Builds the on-demand session list intent, passing the list kind and the title extra that
 * PlainScreenActivity puts in the title bar.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * On-demand session list: kind 1 from app-livesession://1, 3 from app-ondemandsession.
 */
public class OndemandSessionListActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, int kind, String title) {
        return new Intent(context, OndemandSessionListActivity.class).putExtra("kind", kind).putExtra(EXTRA_TITLE, title);
    }
}
