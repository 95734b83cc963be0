package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import jp.co.prineza.myschedule.model.util.FileUtils;

/**
 * Local HTML screen: shows the file (extra file) of the event's html folder under the title
 * (extra title); app-help passes mode 1.
 */
public class WebViewActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, String title, String file, int mode) {
        return new Intent(context, WebViewActivity.class)
                .putExtra(EXTRA_TITLE, title).putExtra("file", file).putExtra("mode", mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((WebView) findViewById(R.id.screensWebView)).loadDataWithBaseURL(FileUtils.getBaseUrlImg(this),
                FileUtils.readFromHtmlDir(this, getIntent().getStringExtra("file")), "text/html", "UTF-8", null);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.screens_webview;
    }
}
