package jp.co.prineza.myschedule.network;

/**
 * 非同期通信の結果。
 * 成功時は mData に結果(応答本文やダウンロードしたファイル)、失敗時は mException に原因が入る。
 * タイムアウトの場合 mException は java.net.SocketTimeoutException。
 *
 * @param <T> 結果の型
 */
public class HttpResult<T> {

    /** 結果(失敗時は null) */
    public T mData;

    /** 失敗の原因(成功時は null) */
    public Exception mException;

    public HttpResult() {
    }

    public HttpResult(T data, Exception exception) {
        mData = data;
        mException = exception;
    }
}
