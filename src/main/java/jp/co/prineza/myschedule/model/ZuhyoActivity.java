package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Chart (figure) screen of an abstract or a session; extra file = image file name.
 */
public class ZuhyoActivity extends PlainScreenActivity {

    public static Intent createAbstractIntent(Context context, String file) {
        return new Intent(context, ZuhyoActivity.class).putExtra("file", file).putExtra("isSession", false);
    }

    public static Intent createSessionIntent(Context context, String file) {
        return new Intent(context, ZuhyoActivity.class).putExtra("file", file).putExtra("isSession", true);
    }
}
