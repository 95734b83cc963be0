/*
 * Shared UI helpers for screens: Intents for a browser, file pickers, store pages and PDF viewers,
 * OK alerts, two-button confirmations and a password prompt. On a FragmentActivity, dialogs are
 * shown as DialogFragments only while the FragmentManager state is not saved. On a plain Activity,
 * alerts and confirmations are built directly, and the password prompt is not shown at all. Most
 * texts go through ResourceConverter.convertId, so English mode shows the English twin of each
 * Japanese string. Results come back by casting the hosting Activity to ConfirmDialogListener or
 * OnCheckPasswordListener, and a passed ePoster or IC text password is recorded in sys_settei.
 */
package jp.co.prineza.myschedule.model.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.fragment.AlertDialogFragment;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.fragment.OnCheckPasswordListener;
import jp.co.prineza.myschedule.model.Bookmark;
import jp.co.prineza.myschedule.model.MyResources;

/**
 * 画面共通の UI 処理。
 * 外部アプリ起動用 Intent の作成、定型のアラート・確認ダイアログ、
 * ePoster / IC テキスト / 有料セミナーのパスワード確認ダイアログ、PDF 表示。
 * 確認ダイアログの結果は ConfirmDialogFragment.ConfirmDialogListener を、
 * パスワード確認の結果は OnCheckPasswordListener を実装した Activity に届く。
 */
public class UiUtils {

    /** パスワード確認の種類: ePoster */
    private static final int PW_KIND_EPOSTER = 1;
    /** パスワード確認の種類: IC テキストのダウンロード */
    private static final int PW_KIND_IC_TEXT = 2;
    /** パスワード確認の種類: 有料セミナー */
    private static final int PW_KIND_PAID_SEMINAR = 3;

    /** showPosterVPWCheckDialog(activity) の結果に付くリクエストコード */
    public static final int REQUEST_POSTER_PASSWORD = 0;

    /** showConfirmDialog の種類: 強制ログアウト確認 (ID なし) */
    public static final int CONFIRM_FORCE_LOGOUT = 0;
    /** showConfirmDialog の種類: 外部ブラウザで開くかの確認 */
    public static final int CONFIRM_OPEN_BROWSER = 4;

    /**
     * Fixed tags under which each kind of dialog fragment is added to the FragmentManager.
     */
    private static final String TAG_ALERT = "ui_utils_alert_dialog";
    private static final String TAG_CONFIRM = "ui_utils_confirm_dialog";
    private static final String TAG_PASSWORD = "ui_utils_password_dialog";

    private UiUtils() {
    }

    // --- Intent ---

    /**
     * URL を外部ブラウザで開く Intent。
     * @return URL が空なら null
     */
    public static Intent createIntentBrowser(String url) {
        // A null or empty url returns null, so callers must check before calling startActivity.
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        // Uri.parse does not validate its input, so a malformed url still yields an Intent. The
        // problem only shows when no app can handle it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    /**
     * 指定した MIME タイプのファイルを選ぶ Intent。
     */
    public static Intent createIntentGetMimeTypeFile(String[] mimeTypes) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // CATEGORY_OPENABLE limits the picker to items that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type combined with EXTRA_MIME_TYPES lets the picker accept several types at
        // once, which setType alone cannot express.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        return intent;
    }

    /**
     * 画像ファイルを選ぶ Intent。
     */
    public static Intent createIntentGetPictures() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Google Play のページ (https://play.google.com/store/apps/details?id=...) を開く Intent。
     * アプリの id があれば Play ストアアプリ用の market:// URL にする。
     * @return URL が空なら null
     */
    public static Intent createIntentGooglePlay(String url) {
        if (StringUtils.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url);
        String id = uri.isHierarchical() ? uri.getQueryParameter("id") : null;
        if (!StringUtils.isEmpty(id)) {
            uri = Uri.parse("market://details?id=" + Uri.encode(id));
        }
        return new Intent(Intent.ACTION_VIEW, uri);
    }

    /**
     * PDF を PDF ビューアで開く Intent。file: の Uri は FileProvider の content: に変換する。
     * @return 変換できない場合 null
     */
    public static Intent createIntentInternalPdfView(Activity activity, Uri uri) {
        // toContentUri returns null for a null Activity or Uri, for a file: Uri without a path,
        // and for a file outside the FileProvider's shared folders. Other schemes pass through
        // unchanged.
        Uri contentUri = toContentUri(activity, uri);
        if (contentUri == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri, "application/pdf");
        // The read grant lets the viewer app open a content: Uri it could not otherwise access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    // --- アラート ---

    /**
     * 定型メッセージのアラートを表示する。
     * @param code 3 オフライン, 11 ダウンロードエラー, 13 パスワード不一致, 15 カメラ不許可,
     *             16 マイリスト登録数の上限
     */
    public static void showAlertDialog(Activity activity, int code) {
        if (activity == null) {
            return;
        }
        // Codes 3 and 15 keep the empty title, which the fallback builder treats as no title at
        // all.
        String title = "";
        String msg;
        switch (code) {
            case 3:
                msg = text(activity, R.string.ja_noConnectInternet);
                break;
            case 11:
                title = text(activity, R.string.ja_downloadingFileErrorTitle);
                msg = text(activity, R.string.ja_baseDownloadError);
                break;
            case 13:
                title = text(activity, R.string.ja_passwordErrorTitle);
                msg = text(activity, R.string.ja_basePasswordInvalid);
                break;
            case 15:
                msg = text(activity, R.string.ja_baseCameraDenied);
                break;
            case 16:
                // The maximum from Bookmark.getMax is formatted into the converted string, which
                // therefore carries one format argument.
                msg = activity.getString(ResourceConverter.convertId(R.string.ja_maxBookmarks),
                        Bookmark.getMax(activity));
                break;
            default:
                // Any code not listed shows nothing.
                return;
        }
        showAlertDialog(activity, title, msg);
    }

    /**
     * OK ボタンのみのアラートを表示する。
     */
    public static void showAlertDialog(Activity activity, String title, String msg) {
        // canShow refuses a null, finishing or destroyed Activity, because it can no longer host a
        // new dialog window.
        if (!canShow(activity)) {
            return;
        }
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            // Once the state is saved, show() would throw IllegalStateException on commit, so the
            // alert is dropped instead.
            if (!fm.isStateSaved()) {
                AlertDialogFragment.newInstance(title, msg, ResourceConverter.convertId(R.string.ja_ok),
                        AlertDialogFragment.REQUEST_NONE).show(fm, TAG_ALERT);
            }
            return;
        }
        // A plain Activity gets a builder dialog, which is not recreated after a configuration
        // change.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(msg)
                .setPositiveButton(ResourceConverter.convertId(R.string.ja_ok), null)
                .show();
    }

    // --- 確認 ---

    /**
     * 定型の確認ダイアログを表示する。
     * @param kind CONFIRM_OPEN_BROWSER / CONFIRM_FORCE_LOGOUT (それ以外は本文の文字列リソース)
     * @param requestCode ConfirmDialogListener に返すコード
     */
    public static void showConfirmDialog(FragmentActivity activity, int kind, int requestCode) {
        showConfirm(activity, kind, requestCode);
    }

    /**
     * 定型の確認ダイアログを表示する。kind をそのままリクエストコードとして返す。
     * @param kind CONFIRM_OPEN_BROWSER / CONFIRM_FORCE_LOGOUT (それ以外は本文の文字列リソース)
     */
    public static void showConfirmDialog(Activity activity, int kind) {
        // This form reuses kind as the request code, so CONFIRM_OPEN_BROWSER reports 4 to the
        // listener.
        showConfirm(activity, kind, kind);
    }

    /**
     * 他の端末でログイン中の ID を、他の端末をログアウトしてこの端末でログインするか確認する。
     * 「はい」「いいえ」は requestCode 付きで ConfirmDialogListener に届く。
     * @param loginId ログイン ID
     */
    public static void showConfirmForcefullyLogout(Activity activity, CharSequence loginId, int requestCode) {
        if (activity == null) {
            return;
        }
        // A null or empty loginId uses the message without an ID. Otherwise the ID fills the
        // format argument of the with-ID message.
        String msg = StringUtils.isEmpty(loginId)
                ? text(activity, R.string.ja_baseForceLogoutNoIdMessage)
                : activity.getString(ResourceConverter.convertId(R.string.ja_baseForceLogoutMessage), loginId);
        showConfirm(activity, text(activity, R.string.ja_confirmation), msg,
                ResourceConverter.convertId(R.string.ja_baseYes),
                ResourceConverter.convertId(R.string.ja_baseNo), requestCode);
    }

    /**
     * Maps kind to a message and buttons. CONFIRM_FORCE_LOGOUT (0) gets Yes/No;
     * CONFIRM_OPEN_BROWSER (4) and every other kind get OK/Cancel.
     */
    private static void showConfirm(Activity activity, int kind, int requestCode) {
        if (activity == null) {
            return;
        }
        String msg;
        int posRes = ResourceConverter.convertId(R.string.ja_ok);
        int negRes = ResourceConverter.convertId(R.string.ja_cancel);
        switch (kind) {
            case CONFIRM_FORCE_LOGOUT:
                msg = text(activity, R.string.ja_baseForceLogoutNoIdMessage);
                posRes = ResourceConverter.convertId(R.string.ja_baseYes);
                negRes = ResourceConverter.convertId(R.string.ja_baseNo);
                break;
            case CONFIRM_OPEN_BROWSER:
                msg = text(activity, R.string.ja_baseOpenBrowser);
                break;
            default:
                // Any other kind is used as a string resource id for the body and is converted
                // like the fixed messages.
                msg = text(activity, kind);
                break;
        }
        showConfirm(activity, text(activity, R.string.ja_confirmation), msg, posRes, negRes, requestCode);
    }

    /**
     * Common back end for every confirmation. posRes and negRes arrive as resource ids the caller
     * has already converted.
     */
    private static void showConfirm(final Activity activity, String title, String msg, int posRes,
            int negRes, final int requestCode) {
        if (!canShow(activity)) {
            return;
        }
        if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            // Skipped silently when the state is saved, so no callback will ever arrive for that
            // request code.
            if (!fm.isStateSaved()) {
                ConfirmDialogFragment.newInstance(title, msg, posRes, negRes, requestCode)
                        .show(fm, TAG_CONFIRM);
            }
            return;
        }
        // FragmentActivity でない画面では、結果を直接 Activity に返す
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The Activity is checked at click time. One that does not implement
                // ConfirmDialogListener gets no result.
                if (!(activity instanceof ConfirmDialogFragment.ConfirmDialogListener)) {
                    return;
                }
                ConfirmDialogFragment.ConfirmDialogListener l =
                        (ConfirmDialogFragment.ConfirmDialogListener) activity;
                // Only BUTTON_POSITIVE reports positive; the other button reports negative. On
                // this path, back or an outside touch cancels the dialog without calling either
                // method.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    l.onConfirmDialogPositiveClick(requestCode);
                } else {
                    l.onConfirmDialogNegativeClick(requestCode);
                }
            }
        };
        new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(posRes, listener)
                .setNegativeButton(negRes, listener)
                .show();
    }

    // --- パスワード確認 ---

    /**
     * ePoster 閲覧用のパスワード確認ダイアログを表示する。
     * 結果は requestCode 付きで OnCheckPasswordListener (Activity) に届く。
     */
    public static void showPosterVPWCheckDialog(Activity activity, int requestCode) {
        showPasswordDialog(activity, PW_KIND_EPOSTER, requestCode);
    }

    /**
     * ePoster 閲覧用のパスワード確認ダイアログを表示する (REQUEST_POSTER_PASSWORD)。
     */
    public static void showPosterVPWCheckDialog(Activity activity) {
        // Uses REQUEST_POSTER_PASSWORD (0) as the request code.
        showPasswordDialog(activity, PW_KIND_EPOSTER, REQUEST_POSTER_PASSWORD);
    }

    /**
     * IC テキストダウンロード用のパスワード確認ダイアログを表示する。
     */
    public static void showICTextDlPWCheckDialog(Activity activity, int requestCode) {
        showPasswordDialog(activity, PW_KIND_IC_TEXT, requestCode);
    }

    /**
     * 有料セミナー視聴用のパスワード確認ダイアログを表示する。
     */
    public static void showPaidSeminarPWCheckDialog(Activity activity, int requestCode) {
        showPasswordDialog(activity, PW_KIND_PAID_SEMINAR, requestCode);
    }

    /**
     * The prompt needs a FragmentActivity. On a plain Activity, or after the state is saved,
     * nothing is shown and no listener is ever called.
     */
    private static void showPasswordDialog(Activity activity, int kind, int requestCode) {
        if (!canShow(activity) || !(activity instanceof FragmentActivity)) {
            return;
        }
        FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        PasswordCheckDialogFragment.newInstance(kind, requestCode).show(fm, TAG_PASSWORD);
    }

    /**
     * 入力されたパスワードを学会パスワード (mst_gakkai.password、認証画面と同じ照合) と照合する。
     * 一致すれば、その機能のパスワード確認済みを sys_settei に記録する
     * (ePoster 106、IC テキスト 107)。有料セミナーは記録せず、呼び出し側が決済確認で判断する。
     */
    static boolean checkPassword(Context context, int kind, String input) {
        // Package-private so the password dialog can call it.
        // GakkaiPasswordChecker.checkAnyPassword decides the match; a null context or a mismatch
        // returns false and writes nothing.
        if (context == null || !GakkaiPasswordChecker.checkAnyPassword(context, input)) {
            return false;
        }
        // Only the ePoster and IC text kinds store a flag of 1. The paid seminar kind and any
        // other kind return true without storing anything.
        switch (kind) {
            case PW_KIND_EPOSTER:
                SysSettei.setSysSettei(context, SysSettei.KEY_EPOSTER_PASSWORD_PASSED, 1);
                break;
            case PW_KIND_IC_TEXT:
                SysSettei.setSysSettei(context, SysSettei.KEY_IC_TEXT_PASSWORD_PASSED, 1);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * パスワード入力ダイアログ。OK で照合し、結果を OnCheckPasswordListener を実装した
     * Activity に返す。キャンセル・戻るキーは onNegativeClick。
     */
    public static class PasswordCheckDialogFragment extends DialogFragment {

        /**
         * Kind and request code are kept in the fragment arguments so they survive the fragment
         * being recreated after a configuration change or a process restore.
         */
        private static final String ARG_KIND = "kind";
        private static final String ARG_REQUEST_CODE = "requestCode";

        /**
         * A fragment must keep a no-argument constructor for recreation, so the values travel
         * through setArguments.
         */
        public static PasswordCheckDialogFragment newInstance(int kind, int requestCode) {
            PasswordCheckDialogFragment fragment = new PasswordCheckDialogFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_KIND, kind);
            args.putInt(ARG_REQUEST_CODE, requestCode);
            fragment.setArguments(args);
            return fragment;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Activity activity = requireActivity();
            // A kind other than IC text or paid seminar falls through to the ePoster message.
            final int kind = requireArguments().getInt(ARG_KIND);

            int msgId;
            switch (kind) {
                case PW_KIND_IC_TEXT:
                    msgId = R.string.ja_baseTextDlPasswordMessage;
                    break;
                case PW_KIND_PAID_SEMINAR:
                    msgId = R.string.ja_basePaidSeminarPasswordMessage;
                    break;
                default:
                    msgId = R.string.ja_baseEPosterPasswordMessage;
                    break;
            }

            final EditText input = new EditText(activity);
            // A fixed view id lets the framework save and restore the typed text when the dialog
            // is recreated.
            input.setId(android.R.id.edit);
            input.setSingleLine(true);
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setHint(ResourceConverter.convertId(R.string.ja_basePasswordHint));
            FrameLayout frame = new FrameLayout(activity);
            // Converts 20dp to pixels. At a density of 2.0 this is 40 px on the sides and 20 px on
            // top, with no bottom padding.
            int padding = Math.round(20 * activity.getResources().getDisplayMetrics().density);
            frame.setPadding(padding, padding / 2, padding, 0);
            frame.addView(input);

            return new MaterialAlertDialogBuilder(activity)
                    .setTitle(ResourceConverter.convertId(R.string.ja_basePasswordTitle))
                    .setMessage(ResourceConverter.convertId(msgId))
                    .setView(frame)
                    .setPositiveButton(ResourceConverter.convertId(R.string.ja_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The check runs before the listener lookup, so a passed
                                    // ePoster or IC text password is stored even when the Activity
                                    // cannot receive the result.
                                    boolean ok = checkPassword(activity, kind, input.getText().toString());
                                    OnCheckPasswordListener listener = getListener();
                                    if (listener == null) {
                                        return;
                                    }
                                    if (ok) {
                                        // Pass and failure both carry the request code read back
                                        // from the arguments, so the Activity can tell which
                                        // prompt answered.
                                        listener.onPasswordPassed(PasswordCheckDialogFragment.this, getRequestCode());
                                    } else {
                                        listener.onPasswordInvalid(PasswordCheckDialogFragment.this, getRequestCode());
                                    }
                                }
                            })
                    .setNegativeButton(ResourceConverter.convertId(R.string.ja_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel shares notifyNegative with back and outside touch, so
                                    // the listener sees the same negative callback either way.
                                    notifyNegative();
                                }
                            })
                    .create();
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            // onCancel runs for back and outside touch but not for a button click, which only
            // dismisses, so Cancel is not reported twice.
            super.onCancel(dialog);
            notifyNegative();
        }

        private void notifyNegative() {
            OnCheckPasswordListener listener = getListener();
            if (listener != null) {
                listener.onNegativeClick(this, getRequestCode());
            }
        }

        private int getRequestCode() {
            return requireArguments().getInt(ARG_REQUEST_CODE);
        }

        /**
         * getActivity is null once the fragment is detached, and then no callback is made.
         */
        private OnCheckPasswordListener getListener() {
            Activity activity = getActivity();
            return activity instanceof OnCheckPasswordListener ? (OnCheckPasswordListener) activity : null;
        }
    }

    // --- PDF ---

    /**
     * PDF のダウンロード失敗を知らせる (イベント画面)。
     */
    public static void showPdfDownErrEvent(Activity activity) {
        if (activity == null) {
            return;
        }
        // Shown with the same title as the generic download error and a PDF-specific message.
        showAlertDialog(activity, text(activity, R.string.ja_downloadingFileErrorTitle),
                text(activity, R.string.ja_basePdfDownloadError));
    }

    /**
     * PDF を PDF ビューアで開く (イベント画面)。ビューアが無ければその旨を表示する。
     */
    public static void showPdfFromEvent(Activity activity, Uri uri) {
        if (activity == null) {
            return;
        }
        // A null Intent means the Uri could not be made into a content: Uri the viewer can read,
        // so it is reported as a download error.
        Intent intent = createIntentInternalPdfView(activity, uri);
        if (intent == null) {
            showPdfDownErrEvent(activity);
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showAlertDialog(activity, text(activity, R.string.ja_confirmApplicationTitle),
                    text(activity, R.string.ja_noInstallPdfApplication));
        }
    }

    /**
     * ダウンロードした PDF ファイルを開く (イベント画面)。
     */
    public static void showPdfFromEvent(Activity activity, File file) {
        // A null file is reported like a failed download instead of opening.
        if (file == null) {
            showPdfDownErrEvent(activity);
            return;
        }
        showPdfFromEvent(activity, Uri.fromFile(file));
    }

    /**
     * イベントの html リソースフォルダにある PDF を開く (app-localpdf)。
     * @param file ファイル名 (html フォルダからの相対パス)
     */
    public static void showResHtmlPdfFromEvent(Activity activity, String file) {
        if (activity == null || StringUtils.isEmpty(file)) {
            return;
        }
        // The name is resolved under MyResources.getHtmlPath; a missing path or a directory counts
        // as a download error.
        File pdf = new File(MyResources.getHtmlPath(activity), file);
        if (!pdf.isFile()) {
            showPdfDownErrEvent(activity);
            return;
        }
        showPdfFromEvent(activity, pdf);
    }

    /**
     * PDF のダウンロード失敗を知らせる (OnePas 画面)。
     */
    public static void showPdfDownErrContainer(Activity activity) {
        if (activity == null) {
            return;
        }
        // This message is read straight from its resource without convertId, so it does not switch
        // with the language mode.
        showAlertDialog(activity, "", activity.getString(R.string.op_basePdfDownloadError));
    }

    /**
     * ダウンロードした PDF ファイルを開く (OnePas 画面)。
     * @return PDF ビューアを起動できたら true
     */
    public static boolean showPdfFromConatainer(Activity activity, File file) {
        if (activity == null) {
            return false;
        }
        // A null file and a file that cannot be converted both end in the same error alert and a
        // false result.
        Intent intent = file != null ? createIntentInternalPdfView(activity, Uri.fromFile(file)) : null;
        if (intent == null) {
            showPdfDownErrContainer(activity);
            return false;
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // Reports false here as well, so the caller can tell a missing viewer from a
            // successful start.
            showAlertDialog(activity, "", activity.getString(R.string.op_baseNoPdfApplication));
            return false;
        }
    }

    // --- メール ---

    /**
     * mailto: の Uri でメールアプリを起動する。
     */
    public static void startMailApp(Activity activity, Uri uri) {
        if (activity == null || uri == null) {
            return;
        }
        // ACTION_SENDTO with a mailto: Uri limits the choice to mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        try {
            // When no mail app is installed, the exception is swallowed and the user sees nothing.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // メールアプリが無い
        }
    }

    // --- 内部処理 ---

    /** file: の Uri を FileProvider の content: に変換する (それ以外はそのまま)。 */
    private static Uri toContentUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        // Non-file schemes such as content: are returned unchanged, since a read grant already
        // covers them.
        if (!"file".equals(uri.getScheme())) {
            return uri;
        }
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        try {
            // The authority is the package name plus ".fileprovider", so package a.b uses
            // a.b.fileprovider, and the manifest's provider must declare the same authority.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                    new File(path));
        } catch (IllegalArgumentException e) {
            // FileProvider の共有対象外のフォルダ
            return null;
        }
    }

    private static String text(Context context, int resId) {
        // Each text fetched here is switched to its English twin in English mode; ids without a
        // twin come back as given.
        return context.getString(ResourceConverter.convertId(resId));
    }

    private static boolean canShow(Activity activity) {
        // isFinishing and isDestroyed together exclude an Activity that is closing or already
        // gone.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
