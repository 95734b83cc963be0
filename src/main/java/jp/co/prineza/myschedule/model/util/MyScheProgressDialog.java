/*
 * Wraps a MyProgressDialog so screens can show, relabel and close a progress dialog without
 * checking the Activity's state themselves. Cancel settings are kept in fields and copied onto the
 * dialog when it is created, so they can be set before or after showing. showProgressDialog
 * creates the dialog lazily and reuses it while it exists. dismissProgressDialog drops it, so the
 * next show builds a fresh one. Message keys are turned into string resources and passed through
 * ResourceConverter.convertId before lookup.
 */
package jp.co.prineza.myschedule.model.util;

import android.app.Activity;
import android.content.DialogInterface;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.view.MyProgressDialog;

/**
 * イベント画面用の進捗ダイアログ。
 * DIALOG_MESSAGE_* を渡すと、現在の表示言語の文言で表示する。
 * それ以外の文字列はそのまま表示する。
 */
public class MyScheProgressDialog {

    /** 通信中 */
    public static final String DIALOG_MESSAGE_COMMUNICATING = "dialog_message_communicating";
    /** PDF ダウンロード中 */
    public static final String DIALOG_MESSAGE_PDF_DOWNLOADING = "dialog_message_pdf_downloading";
    /** 検索中 */
    public static final String DIALOG_MESSAGE_SEARCHING = "dialog_message_searching";

    private final Activity mActivity;
    private MyProgressDialog mDialog;
    /**
     * Defaults to false, so a dialog from show(activity, message) cannot be closed with the back
     * key.
     */
    private boolean mCancellable = false;
    private DialogInterface.OnCancelListener mOnCancelListener;

    public MyScheProgressDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * 進捗ダイアログを表示する (キャンセル不可)。
     * @param activity 画面
     * @param message DIALOG_MESSAGE_* または表示文字列
     * @return 表示したダイアログ (画面が終了中なら表示せずに返す)
     */
    public static MyScheProgressDialog show(Activity activity, String message) {
        MyScheProgressDialog dialog = new MyScheProgressDialog(activity);
        dialog.showProgressDialog(message);
        return dialog;
    }

    /**
     * 進捗ダイアログを表示する。
     * @param activity 画面
     * @param message DIALOG_MESSAGE_* または表示文字列
     * @param cancelable 戻るキーで閉じられるなら true
     * @param listener 閉じられたときのリスナー (null 可)
     * @return 表示したダイアログ
     */
    public static MyScheProgressDialog show(Activity activity, String message, boolean cancelable,
            DialogInterface.OnCancelListener listener) {
        MyScheProgressDialog dialog = new MyScheProgressDialog(activity);
        dialog.setCancellable(cancelable);
        dialog.setOnCancelListener(listener);
        dialog.showProgressDialog(message);
        return dialog;
    }

    /**
     * ダイアログを閉じる (null 可)。
     */
    public static void dismiss(MyScheProgressDialog dialog) {
        if (dialog != null) {
            dialog.dismissProgressDialog();
        }
    }

    /**
     * Stored for a dialog created later, and also applied at once when a dialog already exists.
     */
    public void setCancellable(boolean cancellable) {
        mCancellable = cancellable;
        if (mDialog != null) {
            mDialog.setCancelable(cancellable);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
        if (mDialog != null) {
            mDialog.setOnCancelListener(listener);
        }
    }

    /**
     * 進捗ダイアログを表示する。表示中なら文言だけ差し替える。
     * @param message DIALOG_MESSAGE_* または表示文字列
     */
    public void showProgressDialog(String message) {
        // Showing a dialog for a finishing or destroyed Activity can fail with a window token
        // error, so nothing is shown; mDialog stays null, and a later dismiss does nothing.
        if (mActivity == null || mActivity.isFinishing() || mActivity.isDestroyed()) {
            return;
        }
        if (mDialog == null) {
            mDialog = new MyProgressDialog(mActivity);
            mDialog.setCancelable(mCancellable);
            mDialog.setOnCancelListener(mOnCancelListener);
        }
        mDialog.setMessage(toText(message));
        // Calling this again while the dialog is visible only replaces the text, for example
        // switching from communicating to PDF downloading without closing it.
        if (!mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /**
     * 進捗ダイアログを閉じる。
     */
    public void dismissProgressDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                try {
                    // dismiss can throw IllegalArgumentException when the dialog's window is no
                    // longer attached.
                    mDialog.dismiss();
                } catch (IllegalArgumentException e) {
                    // 画面が既に破棄されている
                }
            }
            // The reference is cleared even when the dialog was not showing, so a second dismiss
            // does nothing and the next show builds a new dialog with the current cancel settings.
            mDialog = null;
        }
    }

    private String toText(String message) {
        int resId;
        // Keys are matched with equals, so null or any other text is returned unchanged and shown
        // as the message.
        if (DIALOG_MESSAGE_COMMUNICATING.equals(message)) {
            resId = R.string.ja_baseCommunicating;
        } else if (DIALOG_MESSAGE_PDF_DOWNLOADING.equals(message)) {
            resId = R.string.ja_basePdfDownloading;
        } else if (DIALOG_MESSAGE_SEARCHING.equals(message)) {
            resId = R.string.ja_baseSearching;
        } else {
            return message;
        }
        // The Japanese resource id is converted to the id for the current display language before
        // the string is looked up.
        return mActivity.getString(ResourceConverter.convertId(resId));
    }
}
