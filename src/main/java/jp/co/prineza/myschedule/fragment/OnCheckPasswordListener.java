package jp.co.prineza.myschedule.fragment;

import androidx.fragment.app.DialogFragment;

/**
 * パスワード確認ダイアログからホスト Activity への通知。
 */
public interface OnCheckPasswordListener {

    /** パスワードが一致した。 */
    void onPasswordPassed(DialogFragment dialog, int requestCode);

    /** パスワードが一致しなかった。 */
    void onPasswordInvalid(DialogFragment dialog, int requestCode);

    /** キャンセルされた。 */
    void onNegativeClick(DialogFragment dialog, int requestCode);
}
