package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Session list of one venue that has no map.
 */
public class KaijoKaisaiSessionListActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, int kaijoId) {
        return new Intent(context, KaijoKaisaiSessionListActivity.class).putExtra("kaijoId", kaijoId);
    }
}
