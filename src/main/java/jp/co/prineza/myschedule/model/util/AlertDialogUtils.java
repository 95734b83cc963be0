package jp.co.prineza.myschedule.model.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.prineza.isoukai31.R;

/**
 * 画面が保持する AlertDialog を出し直すための共通処理。
 * 前に出したダイアログを閉じてから新しいダイアログを表示し、それを返す。
 */
public class AlertDialogUtils {

    /** 有料セミナーが未購入 */
    public static final int SEMINAR_NOT_PURCHASED = 1;
    /** インターネット未接続 */
    public static final int NO_CONNECT_INTERNET = 2;

    private AlertDialogUtils() {
    }

    /**
     * ダイアログを閉じる (null・非表示なら何もしない)。
     */
    public static void dismissAlertDialog(AlertDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // 画面が既に破棄されている
            }
        }
    }

    /**
     * 定型メッセージの OK ダイアログを表示する。
     * @param prev 前に表示したダイアログ (閉じる)
     * @param activity 画面
     * @param kind SEMINAR_NOT_PURCHASED / NO_CONNECT_INTERNET
     * @return 表示したダイアログ (表示できない場合 null)
     */
    public static AlertDialog showMessageDialog(AlertDialog prev, Activity activity, int kind) {
        dismissAlertDialog(prev);
        if (!canShow(activity)) {
            return null;
        }
        int msgId;
        switch (kind) {
            case SEMINAR_NOT_PURCHASED:
                msgId = R.string.ja_baseSeminarNotPurchased;
                break;
            case NO_CONNECT_INTERNET:
                msgId = R.string.ja_noConnectInternet;
                break;
            default:
                return null;
        }
        return new MaterialAlertDialogBuilder(activity)
                .setMessage(ResourceConverter.convertId(msgId))
                .setPositiveButton(ResourceConverter.convertId(R.string.ja_ok), null)
                .show();
    }

    /**
     * 2 ボタンの確認ダイアログを表示する。
     * @param activity 画面
     * @param prev 前に表示したダイアログ (閉じる)
     * @param title タイトル (空ならタイトルなし)
     * @param msg 本文
     * @param positive 肯定ボタンの文言
     * @param negative 否定ボタンの文言
     * @param listener 両ボタン共通のリスナー (which で判別)
     * @return 表示したダイアログ (表示できない場合 null)
     */
    public static AlertDialog showConfirmDialog(Activity activity, AlertDialog prev, String title,
            String msg, CharSequence positive, CharSequence negative,
            DialogInterface.OnClickListener listener) {
        dismissAlertDialog(prev);
        if (!canShow(activity)) {
            return null;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder.setMessage(msg)
                .setPositiveButton(positive, listener)
                .setNegativeButton(negative, listener)
                .show();
    }

    private static boolean canShow(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
