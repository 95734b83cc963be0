/*
 * Holds one process-wide pool of four worker threads and a Handler bound to the main looper, so
 * work run on the pool can post its results back to the UI thread.
 */
package jp.co.prineza.myschedule.model;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * アプリケーションクラス。
 * 通信などのバックグラウンド処理を実行するスレッドプールと、メインスレッドのハンドラを保持します。
 */
public class MyScheduleApplication extends Application {

    /** バックグラウンド処理用 */
    public final Executor executor;

    /** メインスレッドのハンドラ */
    public final Handler mainHandler;

    public MyScheduleApplication() {
        executor = Executors.newFixedThreadPool(4);
        mainHandler = new Handler(Looper.getMainLooper());
    }
}
