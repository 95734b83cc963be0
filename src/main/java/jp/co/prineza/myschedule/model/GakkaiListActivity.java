package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Session list of one society (app-gakkaisessionlist link).
 */
public class GakkaiListActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, int gakkaiId) {
        return new Intent(context, GakkaiListActivity.class).putExtra("gakkaiId", gakkaiId);
    }
}
