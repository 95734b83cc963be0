/*
 * Adapts an authentication screen launch to the Activity Result API. createIntent passes the
 * caller's intent through unchanged and remembers its request-code extra. parseResult pairs the
 * screen's result code with a request code, taken from the returned intent or else from the
 * remembered value. The remembered value is -1 until createIntent has run.
 */
package jp.co.prineza.myschedule.namecard;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * 認証画面(NAME CARD / パスワード確認画面)を起動し、結果コードと起動時のリクエストコードを返す契約。
 * リクエストコードは起動インテントのエクストラ {@link #EXTRA_REQUEST_CODE} で渡し、
 * 認証画面は結果インテントに同じキーで返す。
 */
public class AuthenticateNCARContract extends ActivityResultContract<Intent, AuthenticateNCARContract.Result> {

    /** リクエストコードのエクストラキー */
    public static final String EXTRA_REQUEST_CODE = "requestCode";

    /** 直近に起動したリクエストコード(結果インテントが無い場合に使う) */
    private int mRequestCode = -1;

    @Override
    public Intent createIntent(Context context, Intent input) {
        // Remembered so that a result arriving with no intent, such as when the screen is closed
        // without setting data, still reports which request it answers; -1 when the extra is
        // absent.
        mRequestCode = input.getIntExtra(EXTRA_REQUEST_CODE, -1);
        return input;
    }

    @Override
    public Result parseResult(int resultCode, Intent intent) {
        // The returned extra wins; a null intent, or an intent without the key, falls back to the
        // value captured in createIntent.
        int requestCode = (intent != null) ? intent.getIntExtra(EXTRA_REQUEST_CODE, mRequestCode) : mRequestCode;
        return new Result(resultCode, requestCode);
    }

    /**
     * 認証画面の結果。
     */
    public static class Result {
        private final int mResultCode;
        private final int mRequestCode;

        public Result(int resultCode, int requestCode) {
            mResultCode = resultCode;
            mRequestCode = requestCode;
        }

        /** Activity.RESULT_OK なら認証済み */
        public int getResultCode() {
            return mResultCode;
        }

        public int getRequestCode() {
            return mRequestCode;
        }
    }
}
