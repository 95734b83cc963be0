package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Search by the name of a chair or speaker.
 */
public class ZachoEnjaPostActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, String name) {
        return new Intent(context, ZachoEnjaPostActivity.class).putExtra("name", name);
    }
}
