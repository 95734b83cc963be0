package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * My registration page (app-myregistration, app-browser with t or logout): loads url in the
 * WebView under the title; extras url, title, logout type.
 */
public class MyRegisterActivity extends ContainerWebViewBrowserActivity {

    /** @return null when url is empty (nothing to open). */
    public static Intent createIntent(Context context, String url, String title, String logout) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        return new Intent(context, MyRegisterActivity.class)
                .putExtra("url", url).putExtra(PlainScreenActivity.EXTRA_TITLE, title).putExtra("logout", logout);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(getIntent().getStringExtra(PlainScreenActivity.EXTRA_TITLE));
    }
}
