/*
 * Shows an onepas web page inside the shared web-view base activity, either the new-message list
 * or a single message detail, depending on which factory built the Intent. Both factories attach
 * the user-id query to the URL and pass a title resource. Only the new-message factory adds
 * INTENT_MODE, which setHeader later reads to choose the left button label. Link taps reach
 * onShouldOverrideUrlLoading and are routed by scheme: phone app, mail app, closing the screen,
 * loading onepas pages in place, downloading PDF attachments, or the external browser. The back
 * key is swallowed with a short notice, so the user leaves through the header button or an
 * app-list link.
 */
package jp.co.prineza.myschedule.onepas;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.snackbar.BaseTransientBottomBar;

import java.io.File;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.common.Photo;
import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;
import jp.co.prineza.myschedule.view.util.ViewUtils;

/**
 * 新着メッセージ と メッセージ詳細 を表示するアクティビティ.
 */
public class OnePasMessageNewDetailActivity extends OnePasWebViewBaseActivity {

    /** モード */
    public static final String INTENT_MODE = "mode";
    /** モード: 新着メッセージ */
    private static final int MODE_NEW_MESSAGE = 1;

    /**
     * 新着メッセージ を表示するための Intent を生成して返す.
     *
     * @param context Context
     * @return Intent, null: エラー
     */
    public static Intent createNewMessageIntent(Context context) {
        // appendUseridQuery can return null; both factories then return null, so callers must
        // check before calling startActivity.
        final Uri uri = OnePasCommon.appendUseridQuery(context,
                OnePasCommon.getPrdOrDevStringRes(R.string.op_newMessageUrl));
        if (uri != null) {
            final Intent intent = new Intent(context, OnePasMessageNewDetailActivity.class);
            intent.setData(uri);
            intent.putExtra(INTENT_TITLE_RES, R.string.op_tmpnewMessage);
            // Only this factory sets the mode. setHeader reads it with a default of 0, so a detail
            // Intent gets the close label and this one gets the cancel label.
            intent.putExtra(INTENT_MODE, MODE_NEW_MESSAGE);
            return intent;
        }
        return null;
    }

    /**
     * メッセージ詳細 を表示するための Intent を生成して返す.
     *
     * @param context Context
     * @param url 　メッセージ詳細のURL
     * @return Intent, null: エラー
     */
    public static Intent createDetailIntent(Context context, String url) {
        final Uri uri = OnePasCommon.appendUseridQuery(context, url);
        if (uri != null) {
            final Intent intent = new Intent(context, OnePasMessageNewDetailActivity.class);
            intent.setData(uri);
            intent.putExtra(INTENT_TITLE_RES, R.string.op_messageDetailTitle);
            return intent;
        }
        return null;
    }

    /**
     * このアクティビティのレイアウトリソースＩＤを返す.
     *
     * @return レイアウトリソースＩＤ
     */
    @Override
    protected int getLayoutResource() {
        return R.layout.onepas_message_new_detail_view;
    }

    /**
     * 再開時に web view を reload する場合はtrue.
     */
    @Override
    protected boolean isContentReloadOnRestart() {
        // Returning false tells the base class not to reload the web view when the activity
        // restarts, so the page the user reached stays as it is.
        return false;
    }

    /**
     * KeyDownイベントをオーバライド
     *
     * @param keyCode   リスンキーコード
     * @param event その他のイベント
     * @return True:キーを処理 false：キーを処理できない (バックキー無効)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // バックキー無効化
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On Android 11 (API R) and later a Snackbar is shown; older versions get the custom
            // toast instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ViewUtils.showSnackbar(this, getText(R.string.op_backIsDisabled),
                        BaseTransientBottomBar.LENGTH_SHORT, null);
            } else {
                ViewUtils.showCustomToast(this, R.string.op_backIsDisabled, Toast.LENGTH_SHORT);
            }
            // Returning true consumes the key, so the superclass never sees BACK and the activity
            // does not close.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = Uri.parse(url);
        if (uri != null) {
            String scheme = uri.getScheme();
            if (!StringUtils.isEmpty(scheme)) {
                switch (scheme) {
                    case "tel":
                        // 電話アプリを起動
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no app handles tel:, the exception is ignored but the link is still
                        // consumed, so the web view never tries to load a tel: URL itself.
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ignore) {
                        }
                        return true;

                    case "mailto":
                        UiUtils.startMailApp(this, uri);
                        return true;

                    // A page link with the custom app-list scheme closes this screen.
                    case "app-list":
                        // アクティビティを閉じる
                        finish();
                        return true;
                    default:
                        // onepas のドメインなら、PDFファイルはPDFビュワーで開き、その他はそのままloadUrlする
                        if (url.contains(getString(OnePasCommon.getPrdOrDevStringRes(R.string.op_baseUrl)))) {
                            // The base-URL test is a plain substring match anywhere in the URL. A
                            // matching link without a file_type query, for example a normal
                            // message page, is loaded in place. A matching link with file_type is
                            // treated as a download.
                            String fileType = uri.getQueryParameter("file_type");
                            if (StringUtils.isEmpty(fileType)) {
                                // onepas のWebコンテンツの表示
                                return false;
                            } else {
                                // ファイルのダウンロード
                                if (!Common.isConnected(getApplicationContext())) {
                                    // Offline downloads show the base class's alert and consume
                                    // the link, so nothing is loaded.
                                    showAlertDialog(14);
                                    return true;
                                }
                                // Only PDF files served over https go to the in-app PDF flow. A
                                // non-PDF file, or a PDF over http, falls through to the external
                                // browser.
                                if (OnePasCommon.isPdf(uri) && "https".equals(scheme)) {
                                    // PDFビュワーで表示
                                    startPdfDownload(url);
                                    return true;
                                }
                            }
                        }
                        // デフォルトブラウザで表示
                        showLinkUrlBrowser(url);
                        // Every remaining case opens in the browser and is consumed: non-onepas
                        // pages, and onepas files that are not https PDFs.
                        return true;
                }
            }
        }
        // URLs without a scheme are left for the web view to load.
        return false;
    }

    /**
     * ヘッダに対する設定を行う.
     *
     * @param title タイトル文字列
     */
    @Override
    protected void setHeader(CharSequence title) {
        final Button leftbtn = findViewById(R.id.headerLeftButton);
        if (leftbtn != null) {
            // For example, createNewMessageIntent gives mode 1, so the label is cancel;
            // createDetailIntent gives no mode, which reads as 0, so the label is close.
            leftbtn.setText(getIntent().getIntExtra(INTENT_MODE, 0) == MODE_NEW_MESSAGE ? R.string.op_cancel : R.string.op_close);
            leftbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        // The title is set only when the header container exists in the layout.
        if (findViewById(R.id.header) != null) {
            TextView tv = findViewById(R.id.headertitle);
            tv.setText(title);
        }
        final ImageView rightIcon = findViewById(R.id.headerrighticon);
        if (rightIcon != null) {
            rightIcon.setImageResource(R.drawable.btn_reload);
            rightIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The web view is looked up on each click, and the reload is skipped if the
                    // layout has none.
                    WebView wv = findViewById(R.id.webview);
                    if (wv != null) {
                        wv.reload();
                    }
                }
            });
        }
    }

    //----------------------------------------------------------
    // ＰＤＦファイル添付処理で使う
    //----------------------------------------------------------

    /* ファイル選択を表示する */
    @Override
    protected void showFooterOfGetPicture(boolean bOpenCamera) {
        // The helper returns a chooser Intent and a camera output file. The file is stored in the
        // inherited mCameraImagePath before the chooser is launched, and the launch is skipped
        // when the inherited launcher is null.
        Tuple2<Intent, File> tuple = Photo.showFooterOfGetPicturePdf(this, getString(R.string.op_selectFile), bOpenCamera, true);
        mCameraImagePath = tuple.second;
        if (mGetImagesResultLauncher != null) mGetImagesResultLauncher.launch(tuple.first);
    }
}
