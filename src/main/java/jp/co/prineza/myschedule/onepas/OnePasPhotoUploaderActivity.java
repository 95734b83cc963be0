/*
 * Hosts the onepas image-upload page inside the shared web-view base activity and supplies
 * pictures to the page's file input. When the page opens a file chooser, or the header title is
 * tapped, the camera permission is checked or requested through mCameraPermissionLauncher. A
 * chooser offering a gallery pick, plus camera capture when permitted, is then launched through
 * the inherited mGetImagesResultLauncher. For camera capture a fresh file is created in the app's
 * external Pictures directory and kept in mCameraImagePath, which survives recreation through the
 * saved-instance Bundle. JavaScript alert and confirm calls are shown as native dialogs held in
 * mAlertDialog, and the page ends the flow with RESULT_OK by navigating to an app-finish URL.
 */
package jp.co.prineza.myschedule.onepas;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.BaseTransientBottomBar;

import java.io.File;
import java.io.IOException;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.common.PermissionUtils;
import jp.co.prineza.myschedule.model.util.AlertDialogUtils;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;
import jp.co.prineza.myschedule.view.util.ViewUtils;

/**
 * onepas の「画像アップ」を表示するアクティビティ.
 */
public class OnePasPhotoUploaderActivity extends OnePasWebViewBaseActivity {
    /** ウェブサイトから受け取るアラートダイアログ */
    private AlertDialog mAlertDialog = null;

    /**
     * onepas の「画像アップ」を表示するための Intent を生成する.
     *
     * @param context Context
     * @return Intent, null=エラー
     */
    public static Intent createIntent(Context context) {
        // A null URI from appendUseridQuery makes this return null, so callers must check before
        // starting the activity.
        Uri uri = OnePasCommon.appendUseridQuery(context, OnePasCommon.getPrdOrDevStringRes(R.string.op_photoUploadUrl));
        if (uri != null) {
            Intent i = new Intent(context, OnePasPhotoUploaderActivity.class);
            i.setData(uri);
            i.putExtra(INTENT_TITLE_RES, R.string.op_tmpregistPicture);
            return i;
        }
        return null;
    }

    //------------------------------------
    // 画像アップ固有
    //------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launcher is registered in onCreate, as the Activity Result API requires registration
        // before the activity is started. The grant result is passed straight to
        // showDialogOfGetPicture, so a denial still opens the chooser, just without the camera
        // entry.
        mCameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), result -> showDialogOfGetPicture(result));

        // ダイアログ表示中にrotateした場合、対策
        if (savedInstanceState != null) {
            // Restores the camera file path written in onSaveInstanceState, so a photo taken while
            // the activity was recreated can still be located.
            String path = savedInstanceState.getString(CAMERA_IMAGE_PATH);
            if (path != null) mCameraImagePath = new File(path);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ウェブサイトから受け取ったアラートダイアログは必ず閉じておく
        AlertDialogUtils.dismissAlertDialog(mAlertDialog);
        // Dismissing in onDestroy stops a web-page dialog from outliving its window. Clearing the
        // field drops the reference to it.
        mAlertDialog = null;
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
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ViewUtils.showSnackbar(this, getText(R.string.op_backIsDisabled),
                        BaseTransientBottomBar.LENGTH_SHORT, null);
            } else {
                ViewUtils.showCustomToast(this, R.string.op_backIsDisabled, Toast.LENGTH_SHORT);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The path is saved only when a camera file exists, which matches the null check on
        // restore in onCreate.
        if (mCameraImagePath != null) {
            outState.putString(CAMERA_IMAGE_PATH, mCameraImagePath.getPath());
        }
    }

    @Override
    protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
        // Every URL the page navigates to is logged at debug level.
        Log.d("uTest", "onShouldOverrideUrlLoading() url: " + url);

        Uri uri = Uri.parse(url);
        if (uri != null) {
            String scheme = uri.getScheme();
            if (!StringUtils.isEmpty(scheme)) {
                switch (scheme) {
                    // The page signals completion with the custom app-finish scheme. RESULT_OK
                    // lets the caller tell this apart from the cancel button, which finishes
                    // without setting a result and so yields RESULT_CANCELED.
                    case "app-finish":
                        // app-finish スキームならアクティビティを閉じる。
                        setResult(RESULT_OK);
                        finish();
                        return true;
                }
            }
        }
        // Unlike the message screen, any other URL, including external ones, loads inside the web
        // view.
        return false;
    }

    /**
     * ヘッダに対する設定を行う.
     *
     * @param title タイトル文字列
     */
    @Override
    protected void setHeader(CharSequence title) {
        Button leftbtn = findViewById(R.id.headerLeftButton);
        if (leftbtn != null) {
            // The left button always cancels and finishes without a result.
            leftbtn.setText(R.string.op_cancel);
            leftbtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    finish();
                }
            });
        }
        TextView tv = findViewById(R.id.headertitle);
        tv.setText(title);

        // タイトルをタップした場合も画像選択を出す
        findViewById(R.id.headertitle).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showPermissionOrGetPicDialog();
            }
        });

        final ImageView rightIcon = findViewById(R.id.headerrighticon);
        if (rightIcon != null) {
            rightIcon.setImageResource(R.drawable.btn_reload);
            rightIcon.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    WebView wv = findViewById(R.id.webview);
                    if (wv != null) wv.reload();
                }
            });
        }
    }

    //----------------------------------------------------------
    // 画像添付処理で使う
    //----------------------------------------------------------

    /**
     * OnePasのHTMLが表示されるWebViewに、ChromeClient を設定する.
     *
     * @return ChromeClient
     */
    @Override
    protected WebChromeClient getWebChromeClient() {
        return new WebChromeClient() {
            // 「画像選択」が実行された場合のイベント
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // WebView expects each file-chooser callback to be answered exactly once. A
                // still-pending callback from an earlier request is answered with null before the
                // new one replaces it in the shared mFilePathCallback.
                if (mFilePathCallback != null) mFilePathCallback.onReceiveValue(null);
                mFilePathCallback = filePathCallback;
                showPermissionOrGetPicDialog();
                // Returning true tells WebView the app handles the chooser and will answer the
                // callback later.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The JavaScript result is confirmed in onDismiss rather than in the OK handler,
                // so OK, back and an outside tap all release the page's waiting alert() call.
                mAlertDialog = new MaterialAlertDialogBuilder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // result.confirm() は onDismiss で呼ぶ
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                result.confirm();
                            }
                        }).create();
                mAlertDialog.show();
                // Returning true makes the page's alert wait for the native dialog instead of
                // WebView showing its own.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK confirms the result, while the cancel button and a cancel by back or outside
                // tap both cancel it, so the page's confirm() always gets an answer. This dialog
                // replaces any earlier one in mAlertDialog, so onDestroy dismisses only the
                // latest.
                mAlertDialog = new MaterialAlertDialogBuilder(view.getContext())
                        .setMessage(message)
                        .setPositiveButton(R.string.op_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        })
                        .setNegativeButton(R.string.op_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                result.cancel();
                            }
                        })
                        .create();
                mAlertDialog.show();
                return true;
            }
        };
    }


    /**
     * パーミッションチェックを行い、画像選択を表示する.
     */
    private void showPermissionOrGetPicDialog() {
        // With the permission already granted, the chooser opens directly with the camera entry.
        // Otherwise the request result decides whether the camera entry is offered.
        if (PermissionUtils.checkCamera(this)) {
            // パーミッションが許可されていれば、カメラも含めて画像選択を表示
            showDialogOfGetPicture(true);
        } else {
            // カメラのパーミッションを要求し、結果に応じて画像選択を表示
            if (mCameraPermissionLauncher != null) PermissionUtils.launchCamera(mCameraPermissionLauncher);
        }
    }

    /**
     * 写真のファイルパス取得ダイアログを表示する。
     *
     * @param openCamera カメラオープンするなら true
     */
    private void showDialogOfGetPicture(boolean openCamera) {
        // The previous path is cleared first, so a gallery-only chooser never leaves an old camera
        // file in the shared field. createCameraIntent sets it again only when a new file exists.
        mCameraImagePath = null;
        final Intent picturesIntent = UiUtils.createIntentGetPictures();     // 写真ギャラリーをオープン
        final Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        Intent intent = Intent.createChooser(pickIntent, getString(R.string.ja_select_Picture));
        Intent[] extraIntents = new Intent[]{picturesIntent};
        if (openCamera) {
            final Intent cameraIntent = createCameraIntent();  // カメラをオープン
            if (cameraIntent != null) {
                extraIntents = new Intent[]{cameraIntent, picturesIntent}; // カメラをparameterに追加
            }
        }
        // 追加のIntent を選択肢としてチューザーに渡す。
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        // The chooser is launched only when the inherited result launcher is set.
        if (mGetImagesResultLauncher != null) mGetImagesResultLauncher.launch(intent);
    }

    /**
     * カメラ起動のインテントを生成。
     *
     * @return カメラ起動のインテント。生成できなかった場合は null を返す。
     */
    private Intent createCameraIntent() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final File file = createPhotoFile(this);
        if (file != null) {
            mCameraImagePath = file;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // FileProvider 経由のURIを渡し、カメラアプリに書き込み権限を付与する。
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                // Before API N the raw file URI is still allowed.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
            }
        } else {
            // Without a file there is no camera Intent, and the chooser then offers only gallery
            // sources.
            return null;
        }
        return intent;
    }

    /**
     * カメラ用ファイルを作成する.
     *
     * @param context Context
     * @return 作成したファイル、失敗なら null
     */
    private File createPhotoFile(Context context) {
        // The file name comes from FileUtils. An IOException from file creation is swallowed, and
        // the method returns null just as on the other failures.
        final String timestamp = FileUtils.getTempPhotoFileName();
        try {
            return createFileInExternalDir(context, timestamp);
        } catch (IOException ignore) {
        }
        return null;
    }

    /**
     * 外部ストレージのfilesフォルダ配下にファイルを作成して、
     * Fileオブジェクトを返します.
     *
     * @param context Context
     * @param filename     作成するファイルのファイル名
     * @return ファイルが無事に作成されたらFileオブジェクト、失敗したら null
     */
    public static File createFileInExternalDir(Context context, String filename) throws IOException {
        // A null or empty name, or unmounted external storage, yields null rather than an
        // exception.
        if (filename == null || filename.isEmpty()) {
            return null;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }

        // アプリ専用の外部ストレージの Pictures ディレクトリ
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // 毎回まっさらにするため、過去のものは削除する。
        FileUtils.clearDirectory(dir);

        // mkdirs returns false when the directory already exists, so failure is reported only if
        // the path still is not a directory. Because the directory was cleared just before, only
        // the newest camera file remains in it.
        if (!dir.mkdirs() && !dir.isDirectory()) {
            return null;
        }

        File file = new File(dir, filename);
        // createNewFile returns false if the file already exists, so a repeated name yields null
        // instead of reusing the file.
        if (file.createNewFile()) {
            return file;
        } else {
            return null;
        }
    }

    @Override
    protected int getLayoutResource() {
        // Returns the layout with header buttons and a web view used by this screen.
        return R.layout.onepas_btn_webview_view;
    }

    /**
     * 再開時に web view を reload する場合はtrue.
     */
    @Override
    protected boolean isContentReloadOnRestart() {
        // The upload page is not reloaded on restart, so the form state and any pending chooser
        // callback stay in place.
        return false;
    }
}
