package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * WebView screen for the account pages of the sign-in server (create account, forgotten
 * password): loads extra "url" under the title of string resource extra "titleRes". A page ends
 * the screen by opening one of these links; any other link loads in the WebView.
 * <ul>
 * <li>app-newuserid://?id=&lt;user id&gt; : RESULT_OK with extra newUserId (account created)</li>
 * <li>app-backtomember:// : RESULT_OK with extra backToMember = true (back to member login)</li>
 * <li>app-close:// : closes the screen without a result</li>
 * </ul>
 */
public class ContainerWebViewBrowserActivity extends ContainerBaseActivity {

    private static final String EXTRA_URL = "url";
    private static final String EXTRA_TITLE_RES = "titleRes";

    private WebView mWebView;

    public static Intent createIntent(Context context, String url, int titleRes) {
        return new Intent(context, ContainerWebViewBrowserActivity.class)
                .putExtra(EXTRA_URL, url).putExtra(EXTRA_TITLE_RES, titleRes);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_webview);
        int titleRes = getIntent().getIntExtra(EXTRA_TITLE_RES, 0);
        if (titleRes != 0) {
            ((TextView) findViewById(R.id.screensTitle)).setText(titleRes);
        }

        mWebView = findViewById(R.id.screensWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleLink(request.getUrl());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleLink(Uri.parse(url));
            }
        });
        if (savedInstanceState != null) {
            mWebView.restoreState(savedInstanceState);
        } else {
            String url = getIntent().getStringExtra(EXTRA_URL);
            if (url != null) {
                mWebView.loadUrl(url);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /** @return true when the link was one of this screen's own links */
    private boolean handleLink(Uri uri) {
        String scheme = uri.getScheme();
        if ("app-newuserid".equals(scheme)) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("newUserId", uri.getQueryParameter("id")));
            finish();
            return true;
        }
        if ("app-backtomember".equals(scheme)) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("backToMember", true));
            finish();
            return true;
        }
        if ("app-close".equals(scheme)) {
            finish();
            return true;
        }
        return false;
    }
}
