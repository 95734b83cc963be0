/*
 * Shared run-and-deliver logic for the HTTP tasks. execute marks the task running, runs the
 * supplied work on the executor and posts the result to the handler. On the handler thread the
 * running flag is cleared and the callback is chosen by the cancel flag. Subclasses publish their
 * open connection in mConnection so that cancel, called from another thread, can disconnect it and
 * unblock the I/O. All four fields are volatile because the caller, executor and handler threads
 * read and write them.
 */
package jp.co.prineza.myschedule.network;

import android.os.Handler;

import java.net.HttpURLConnection;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Supplier;

/**
 * HttpAsync と HttpFileDownloadAsync の共通部分。
 * 通信は渡された Executor 上で行い、結果は渡された Handler 上でコールバックへ返す。
 * cancel() 後は onComplete ではなく onCancelled が呼ばれる。
 */
abstract class HttpTask<T> {

    protected volatile HttpAsyncCallback<T> mCallback;
    protected volatile boolean mRunning;
    protected volatile boolean mCancelled;
    protected volatile HttpURLConnection mConnection;

    HttpTask(HttpAsyncCallback<T> callback) {
        mCallback = callback;
    }

    /**
     * 通信を開始する。
     * @return 0 開始した、rejected Executor が受け付けなかった
     */
    protected int execute(final int reqCode, Executor executor, final Handler handler,
                          final Supplier<HttpResult<T>> work, int rejected) {
        mRunning = true;
        // Reset on every start so a cancel from a previous run does not mark the new one.
        mCancelled = false;
        try {
            executor.execute(() -> {
                final HttpResult<T> result = work.get();
                handler.post(() -> {
                    // Cleared before the callback runs, so the callback can start the next request
                    // on the same task.
                    mRunning = false;
                    HttpAsyncCallback<T> callback = mCallback;
                    // The callback is null after finish(), and the result is then dropped
                    // silently.
                    if (callback == null) {
                        return;
                    }
                    // Read at delivery time, so a cancel that arrives after the work finished
                    // still turns a successful result into onCancelled.
                    if (mCancelled) {
                        callback.onCancelled(result, reqCode);
                    } else {
                        callback.onComplete(result, reqCode);
                    }
                });
            });
        } catch (RejectedExecutionException e) {
            // Undoes the running flag so the task can be started again after a rejection.
            mRunning = false;
            return rejected;
        }
        return 0;
    }

    /** 通信を中止する。結果は onCancelled で返る。 */
    public void cancel() {
        mCancelled = true;
        // Copied to a local because the worker thread may null the field at the same moment.
        HttpURLConnection con = mConnection;
        if (con != null) {
            try {
                con.disconnect();
            } catch (RuntimeException e) {
                // 切断できなくても、結果は onCancelled で返る
            }
        }
    }
}
