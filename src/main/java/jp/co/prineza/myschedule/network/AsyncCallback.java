package jp.co.prineza.myschedule.network;

import android.content.Context;

/**
 * アプリのコンテキストを必要とする非同期処理(NotReadCountAsync など)のコールバック。
 * onComplete / onCancelled は開始時に渡した Handler のスレッドで呼ばれる。
 *
 * @param <T> 結果の型
 */
public interface AsyncCallback<T> {

    void onCancelled(HttpResult<T> result, int reqCode);

    void onComplete(HttpResult<T> result, int reqCode);

    /**
     * 処理に使うコンテキストを返す。呼び出し元が既に無い場合は null。
     */
    Context getAppContext();
}
