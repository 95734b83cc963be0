package jp.co.prineza.myschedule.network;

import android.os.Handler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.Executor;

import jp.co.prineza.myschedule.model.util.HttpUtils;

/**
 * 本文(JSON等)をURLへPOSTし、応答本文を非同期で返す。
 * 通信は渡された Executor 上で行い、結果は渡された Handler 上でコールバックへ返す。
 * 結果の mData は応答本文、エラー時は mException(タイムアウトは SocketTimeoutException)。
 * cancel() 後は onComplete ではなく onCancelled が呼ばれる。
 */
public class HttpAsync extends HttpTask<String> {

    public HttpAsync(HttpAsyncCallback<String> callback) {
        super(callback);
    }

    /**
     * POSTを開始する。
     *
     * @param reqCode  コールバックへそのまま返すリクエストコード
     * @param url      送信先URL
     * @param body     送信する本文
     * @param executor 通信を行う Executor
     * @param handler  コールバックを呼ぶ Handler
     * @return 0 開始した、-1 実行中、-2 引数不正、-3 Executor が受け付けなかった
     */
    public int requestPost(final int reqCode, final String url, final String body,
                           Executor executor, final Handler handler) {
        if (mRunning) {
            return -1;
        }
        if (url == null || url.isEmpty() || executor == null || handler == null) {
            return -2;
        }
        return execute(reqCode, executor, handler, () -> post(url, body), -3);
    }

    /**
     * 通信中(開始してからコールバックを呼ぶまで)なら true。
     */
    public boolean isRunning() {
        return mRunning;
    }

    private HttpResult<String> post(String url, String body) {
        HttpResult<String> result = new HttpResult<>();
        HttpURLConnection con = null;
        try {
            con = HttpUtils.openConnection(url, "POST");
            mConnection = con;
            if (mCancelled) {
                return result;
            }
            HttpUtils.writeBody(con, body);
            HttpUtils.checkResponse(con);
            result.mData = HttpUtils.readBody(con);
        } catch (IOException | RuntimeException e) {
            result.mException = e;
        } finally {
            mConnection = null;
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }
}
