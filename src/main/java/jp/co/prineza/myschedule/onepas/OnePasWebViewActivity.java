package jp.co.prineza.myschedule.onepas;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.io.File;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;

/**
 * アプリ内のHTMLファイル(APK の assets またはイベントの res/html)をタイトル付きで表示するアクティビティ.
 * ページ内の http/https リンクは外部ブラウザで開く。
 */
public class OnePasWebViewActivity extends OnePasWebViewBaseActivity {

    /** HTMLの場所: イベントのダウンロード資源(files/&lt;eventCode&gt;/res/html) */
    public static final int PLACE_EVENT_RES = 1;
    /** HTMLの場所: APK の assets */
    public static final int PLACE_ASSETS = 2;

    private static final String INTENT_KEY_TITLE = "title";
    private static final String INTENT_KEY_FILE = "file";
    private static final String INTENT_KEY_PLACE = "place";

    /**
     * 画面の Intent を生成する.
     *
     * @param context  Context
     * @param title    画面タイトル
     * @param htmlFile HTMLファイル名
     * @param place    HTMLの場所(PLACE_EVENT_RES / PLACE_ASSETS)
     * @return Intent
     */
    public static Intent createIntent(Context context, CharSequence title, String htmlFile, int place) {
        Intent intent = new Intent(context, OnePasWebViewActivity.class);
        intent.putExtra(INTENT_KEY_TITLE, title);
        intent.putExtra(INTENT_KEY_FILE, htmlFile);
        intent.putExtra(INTENT_KEY_PLACE, place);
        return intent;
    }

    @Override
    protected void setHeader(CharSequence titleText) {
        CharSequence title = getIntent().getCharSequenceExtra(INTENT_KEY_TITLE);
        super.setHeader(title != null ? title : titleText);
    }

    @Override
    protected void setHeaderRightIcon(ImageView headerRightIcon) {
        // ローカルファイルなので再読込なし
        headerRightIcon.setVisibility(View.INVISIBLE);
    }

    @Override
    protected boolean isContentReloadOnRestart() {
        return false;
    }

    @Override
    protected void showContents(String contentUrl) {
        WebView webView = findViewById(R.id.webview);
        if (webView == null) {
            return;
        }
        initRemoteWebView(webView);
        WebViewClient client = getWebViewClient();
        if (client != null) {
            webView.setWebViewClient(client);
        }

        String file = getIntent().getStringExtra(INTENT_KEY_FILE);
        int place = getIntent().getIntExtra(INTENT_KEY_PLACE, PLACE_ASSETS);
        StringBuffer html;
        String baseUrl;
        try {
            if (place == PLACE_EVENT_RES) {
                html = FileUtils.readFromHtmlDirSBuf(this, file);
                baseUrl = FileUtils.getBaseUrlImg(this);
            } else {
                html = FileUtils.readFromAssetSBuf(this, FileUtils.getAssetsFilePath(file));
                baseUrl = FileUtils.getAssetsImgUrl() + File.separator;
            }
        } catch (Exception e) {
            html = null;
            baseUrl = null;
        }
        if (html == null) {
            showError(file != null ? file : "");
            return;
        }
        webView.loadDataWithBaseURL(baseUrl, html.toString(), "text/html", "UTF-8", "about:blank");
    }

    @Override
    protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
        String scheme = Uri.parse(url).getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            Intent intent = UiUtils.createIntentBrowser(url);
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignore) {
                }
            }
            return true;
        }
        return false;
    }
}
