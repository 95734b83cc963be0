package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * My registration page (app-myregistration, app-browser with t or logout): url, title, logout type.
 */
public class MyRegisterActivity extends PlainScreenActivity {

    /** @return null when url is empty (nothing to open). */
    public static Intent createIntent(Context context, String url, String title, String logout) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        return new Intent(context, MyRegisterActivity.class)
                .putExtra("url", url).putExtra(EXTRA_TITLE, title).putExtra("logout", logout);
    }
}
