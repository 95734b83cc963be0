package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Session list of one session type (mst_keisiki).
 */
public class KeisikiListActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, int keisikiId) {
        return new Intent(context, KeisikiListActivity.class).putExtra("keisikiId", keisikiId);
    }
}
