package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Session list of one society (app-gakkaisessionlist link), titled with its name.
 */
public class GakkaiListActivity extends GakkaiTopFlatListActivity {

    public static Intent createIntent(Context context, int gakkaiId) {
        return createGakkaiIntent(context, new String[]{Integer.toString(gakkaiId)}, null)
                .setClass(context, GakkaiListActivity.class);
    }
}
