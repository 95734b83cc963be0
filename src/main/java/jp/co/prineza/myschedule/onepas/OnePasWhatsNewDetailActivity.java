package jp.co.prineza.myschedule.onepas;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jp.co.prineza.isoukai31.R;

/**
 * 最新情報(学会からのお知らせ)の詳細を WebView で表示するアクティビティ.
 * 起動インテントのデータURLを開く。タイトルは "title" があればそれ、無ければ「詳細」。
 */
public class OnePasWhatsNewDetailActivity extends OnePasWebViewBaseActivity {

    /** 起動インテントに渡す画面タイトル文字列 */
    private static final String INTENT_KEY_TITLE = "title";

    /**
     * 詳細画面の Intent を生成する.
     *
     * @param context Context
     * @param url     詳細のURL
     * @return Intent
     */
    public static Intent createWhatsNewDetailIntent(Context context, String url) {
        Intent intent = new Intent(context, OnePasWhatsNewDetailActivity.class);
        intent.setData(Uri.parse(url));
        intent.putExtra(INTENT_TITLE_RES, R.string.op_detail);
        return intent;
    }

    /**
     * タイトル指定の詳細画面の Intent を生成する.
     *
     * @param context Context
     * @param url     詳細のURL
     * @param title   画面タイトル
     * @return Intent
     */
    public static Intent createWhatsNewDetailTitleIntent(Context context, String url, String title) {
        Intent intent = createWhatsNewDetailIntent(context, url);
        intent.putExtra(INTENT_KEY_TITLE, title);
        return intent;
    }

    @Override
    protected void setHeader(CharSequence titleText) {
        String title = getIntent().getStringExtra(INTENT_KEY_TITLE);
        super.setHeader(title != null ? title : titleText);
    }
}
