package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Presentation list of the given endai ids (comma separated).
 */
public class PresentationListActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, String ids, String title) {
        return new Intent(context, PresentationListActivity.class).putExtra("ids", ids).putExtra(EXTRA_TITLE, title);
    }
}
