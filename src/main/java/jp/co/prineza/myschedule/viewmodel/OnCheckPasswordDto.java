/*
 * Immutable result of a password-check dialog: the request code the dialog was opened with, paired
 * with 1 for a passed check or 2 for an invalid password.
 */
package jp.co.prineza.myschedule.viewmodel;

/**
 * パスワード確認ダイアログの結果。result は 1 = 認証成功, 2 = パスワード不正。
 */
public class OnCheckPasswordDto {

    public static final int RESULT_PASSED = 1;
    public static final int RESULT_INVALID = 2;

    /** ダイアログを開いた時のリクエストコード */
    public final int requestCode;

    /** 確認結果 */
    public final int result;

    public OnCheckPasswordDto(int requestCode, int result) {
        this.requestCode = requestCode;
        this.result = result;
    }
}
