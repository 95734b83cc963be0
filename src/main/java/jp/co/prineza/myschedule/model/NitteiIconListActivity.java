package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Session list of one day icon (nitteiicon link of the session page).
 */
public class NitteiIconListActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, int iconNo) {
        return new Intent(context, NitteiIconListActivity.class).putExtra("iconNo", iconNo);
    }
}
