package jp.co.prineza.myschedule.model.util;

/**
 * 学会パスワード確認ダイアログ(GakkaiPasswordChecker)の結果を受け取るリスナ。
 */
public interface AlertDialogOnPasswordListener {

    /** パスワードが一致した(または確認不要だった)。 */
    void onDialogPasswordPassed();

    /** パスワードが一致しなかった(エラーダイアログは確認側で表示済み)。 */
    void onDialogPasswordInvalid();

    /** キャンセルされた。 */
    void onDialogNegativeClick();
}
