/*
 * Carries password-check results from the dialog to its host screen through a LiveData. setResult
 * posts a new result, and initResult clears it after handling.
 */
package jp.co.prineza.myschedule.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

/**
 * パスワード確認ダイアログ(AudioPWCheckDialogFragment)からホスト画面へ結果を渡す ViewModel。
 * Activity スコープで取得する(キー付きの場合もある)。
 */
public class OnCheckPasswordViewModel extends ViewModel {

    private final MutableLiveData<OnCheckPasswordDto> mData = new MutableLiveData<>();

    public LiveData<OnCheckPasswordDto> getOnCheckPasswordData() {
        return mData;
    }

    /** 確認結果を設定する(メインスレッドから呼ぶ)。 */
    public void setResult(int requestCode, int result) {
        // setValue must run on the main thread, so a call from a background thread fails instead
        // of posting the result.
        mData.setValue(new OnCheckPasswordDto(requestCode, result));
    }

    /** 処理済みの結果を消す。 */
    public void initResult() {
        // LiveData hands its latest value to every new observer, so a handled result that is not
        // cleared reaches a screen that re-subscribes. Observers must therefore accept null.
        mData.setValue(null);
    }
}
