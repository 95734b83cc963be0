package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Local HTML screen: extras title and file (event html file name); app-help passes mode 1.
 */
public class WebViewActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, String title, String file, int mode) {
        return new Intent(context, WebViewActivity.class)
                .putExtra(EXTRA_TITLE, title).putExtra("file", file).putExtra("mode", mode);
    }
}
