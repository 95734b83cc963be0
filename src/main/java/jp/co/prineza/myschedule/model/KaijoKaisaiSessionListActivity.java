package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Session list of one venue that has no map, titled with its name.
 */
public class KaijoKaisaiSessionListActivity extends SessionListVenueFilterActivity {

    public static Intent createIntent(Context context, int kaijoId) {
        return createIntent(context, new String[]{Integer.toString(kaijoId)}, null)
                .setClass(context, KaijoKaisaiSessionListActivity.class);
    }
}
