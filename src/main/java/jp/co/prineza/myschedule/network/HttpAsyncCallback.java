package jp.co.prineza.myschedule.network;

/**
 * HttpAsync / HttpFileDownloadAsync の結果を受け取るコールバック。
 * どちらもメインスレッド(開始時に渡した Handler)で呼ばれる。
 *
 * @param <T> 結果の型
 */
public interface HttpAsyncCallback<T> {

    /** 通信が終わった(成功・失敗とも) */
    void onComplete(HttpResult<T> result, int reqCode);

    /** cancel() によって中止された */
    void onCancelled(HttpResult<T> result, int reqCode);
}
