package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Session list of one session type (mst_keisiki), titled with its name.
 */
public class KeisikiListActivity extends KeisikiTopFlatListActivity {

    public static Intent createIntent(Context context, int keisikiId) {
        return createIntent(context, new String[]{Integer.toString(keisikiId)}, null)
                .setClass(context, KeisikiListActivity.class);
    }
}
