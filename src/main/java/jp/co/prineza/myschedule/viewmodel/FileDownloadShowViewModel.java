/*
 * Downloads a file over HTTP into the app cache on the application's executor, optionally copies
 * it to a content Uri, and reports progress through LiveData. start, on the main thread, marks the
 * model running and publishes STATUS_RUNNING. A worker then runs download and copy and posts
 * STATUS_DONE with the result tuple, unless cancel was called. mRunning, mCancelled and mWorker
 * are shared between the UI thread and the worker, and mRunning allows only one download at a
 * time.
 */
package jp.co.prineza.myschedule.viewmodel;

import android.content.Context;
import android.net.Uri;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Executor;

import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.model.MyScheduleApplication;

/**
 * PDF などのファイルをダウンロードする ViewModel (画面の回転をまたいで通信を続ける)。
 * ダウンロードしたファイルはアプリ内(cacheDir/download)に保存し、保存先 Uri が指定されていればそこにも書き込む。
 * 状態は getCommStatusData() に 11 (通信中) → 12 (完了, mResult = Tuple3&lt;Integer, String, Uri&gt;) で通知する。
 * 結果: (0, null, アプリ内ファイルの Uri) 成功, (1, null, null) タイムアウト,
 * (-4, null, null) サーバーエラー, (-3, null, null) その他のエラー。
 */
public class FileDownloadShowViewModel extends ViewModel {

    /** 通信中 */
    public static final int STATUS_RUNNING = 11;
    /** 完了 */
    public static final int STATUS_DONE = 12;

    /**
     * Used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT_MS = 60000;
    private static final String DOWNLOAD_DIR = "download";

    /**
     * 通信状態。
     */
    public static class CommStatusDto {
        /** 11 通信中 | 12 完了 */
        public final int mStatus;
        /** 完了時の結果 Tuple3&lt;Integer, String, Uri&gt; */
        public final Object mResult;

        public CommStatusDto(int status, Object result) {
            mStatus = status;
            mResult = result;
        }
    }

    private final MutableLiveData<CommStatusDto> mCommStatus = new MutableLiveData<>();
    /**
     * Set by start and cleared by the worker when it ends, so a second start is refused until
     * then.
     */
    private volatile boolean mRunning = false;
    private volatile boolean mCancelled = false;
    private volatile Thread mWorker;

    public LiveData<CommStatusDto> getCommStatusData() {
        return mCommStatus;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public boolean isRunning() {
        return mRunning;
    }

    /**
     * ダウンロードしてアプリ内に保存する(表示用)。
     */
    public void startShowTask(Context context, Uri src) {
        // The -1 result is dropped here, so an invalid or concurrent request simply changes
        // nothing.
        start(context, src, null);
    }

    /**
     * ダウンロードしてアプリ内と保存先 dest に保存する。
     * @return 0 開始, -1 実行中または引数不正
     */
    public int startDownloadTask(Context context, Uri src, Uri dest) {
        // A null destination is refused; download-only requests go through startShowTask.
        if (dest == null) {
            return -1;
        }
        return start(context, src, dest);
    }

    /** 通信を中止する。結果は通知されない。 */
    public void cancel() {
        // Sets the flag first, then interrupts the worker. copy checks the flag between chunks,
        // and the worker skips posting DONE, so observers see no final status.
        mCancelled = true;
        Thread worker = mWorker;
        if (worker != null) {
            worker.interrupt();
        }
    }

    private int start(Context context, Uri src, Uri dest) {
        // A second request while one is running returns -1 without touching the current status.
        if (context == null || src == null || mRunning) {
            return -1;
        }
        // The application context keeps the worker from holding the activity and supplies the
        // shared executor.
        final Context appContext = context.getApplicationContext();
        mRunning = true;
        mCancelled = false;
        // setValue must run on the main thread, so start has to be called from there.
        mCommStatus.setValue(new CommStatusDto(STATUS_RUNNING, null));

        Executor executor = ((MyScheduleApplication) appContext).executor;
        executor.execute(() -> {
            // Stored so that cancel can interrupt this thread.
            mWorker = Thread.currentThread();
            Tuple3<Integer, String, Uri> result = download(appContext, src, dest);
            mWorker = null;
            // mRunning is cleared before the result is posted, so a new download can start as soon
            // as the worker ends.
            mRunning = false;
            if (!mCancelled) {
                mCommStatus.postValue(new CommStatusDto(STATUS_DONE, result));
            }
        });
        return 0;
    }

    private Tuple3<Integer, String, Uri> download(Context context, Uri src, Uri dest) {
        File dir = new File(context.getCacheDir(), DOWNLOAD_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            return new Tuple3<>(-3, null, null);
        }
        // The last path segment names the cached file, and File.getName strips separators:
        // ".../docs/a.pdf" gives "a.pdf". The same name overwrites an earlier download.
        String name = src.getLastPathSegment();
        if (name == null || name.isEmpty()) {
            name = "download.pdf";
        }
        File file = new File(dir, new File(name).getName());

        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(src.toString()).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            int code = con.getResponseCode();
            // Any status other than 200 is reported as a server error.
            if (code != HttpURLConnection.HTTP_OK) {
                return new Tuple3<>(-4, null, null);
            }
            try (InputStream in = con.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            // The destination is filled from the cached copy, so the network is read only once.
            if (dest != null) {
                try (InputStream in = new FileInputStream(file);
                     OutputStream out = context.getContentResolver().openOutputStream(dest)) {
                    // If no output stream is available, the result is -3 and the cached file
                    // stays.
                    if (out == null) {
                        return new Tuple3<>(-3, null, null);
                    }
                    copy(in, out);
                }
            }
            return new Tuple3<>(0, null, Uri.fromFile(file));
        } catch (SocketTimeoutException e) {
            file.delete();
            return new Tuple3<>(1, null, null);
        } catch (IOException | RuntimeException e) {
            file.delete();
            return new Tuple3<>(-3, null, null);
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // The flag is checked after each 8 KB read and before the write, so at most one extra
        // chunk is read after a cancel.
        while ((n = in.read(buf)) != -1) {
            if (mCancelled) {
                throw new InterruptedIOException("cancelled");
            }
            out.write(buf, 0, n);
        }
    }

    /**
     * アプリ内に保存したファイルを、保存先と同じファイル名で開けるようにする。
     * 同じディレクトリの fileName に名前を変え、その Uri を返す。できなければ元の Uri。
     */
    public static Uri getFileUriForOpen(Uri innerUri, String fileName) {
        // Non-file Uris, or a null Uri, name or path, are returned unchanged.
        if (innerUri == null || fileName == null || !"file".equals(innerUri.getScheme())
                || innerUri.getPath() == null) {
            return innerUri;
        }
        File src = new File(innerUri.getPath());
        // Only the base name of fileName is used, so the file stays in the same directory.
        File dst = new File(src.getParentFile(), new File(fileName).getName());
        if (dst.equals(src)) {
            return innerUri;
        }
        // An existing file with the target name is deleted so that the rename can take its place.
        if (dst.exists()) {
            dst.delete();
        }
        // If the rename fails, the original Uri is returned and the file keeps its cached name.
        return src.renameTo(dst) ? Uri.fromFile(dst) : innerUri;
    }
}
