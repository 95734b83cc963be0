/*
 * Downloads a URL's file into a work folder under the app's external files directory on an
 * executor thread. Data is written to a ".part" file that is renamed on success, and the File or
 * the exception is then reported through HttpTask's handler-based callback. The two entry points
 * differ only in naming. The general one prefers the Content-Disposition name and falls back to
 * the URL's last path segment, while the PDF one uses the URL segment and forces a .pdf extension.
 * Cancellation is checked after connecting and between read chunks.
 */
package jp.co.prineza.myschedule.network;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import jp.co.prineza.myschedule.model.util.HttpUtils;

/**
 * URLのファイルをアプリの外部ファイル領域の作業フォルダ(getExternalFilesDir(null)/work)へ
 * 非同期でダウンロードし、保存した File を返す。
 * 通信は渡された Executor 上で行い、結果は渡された Handler 上でコールバックへ返す
 * (mData = 保存したファイル、エラー時は mException)。cancel() 後は onCancelled が呼ばれる。
 * finish() 後はどちらのコールバックも呼ばれない。
 */
public class HttpFileDownloadAsync extends HttpTask<File> {

    /** 作業フォルダ名 */
    public static final String WORK_DIR = "work";

    public HttpFileDownloadAsync(HttpAsyncCallback<File> callback) {
        super(callback);
    }

    /**
     * ダウンロードを開始する。保存名は Content-Disposition の filename、無ければURLの最後のパス。
     *
     * @return 0 開始した、-1 実行中、-2 引数不正、-3 作業フォルダが使えない、-4 Executor が受け付けなかった
     */
    public int downloadToExternalWorkDir(Context context, String url, Executor executor, Handler handler) {
        // false selects header-based naming.
        return start(context, url, false, executor, handler);
    }

    /**
     * ストレージ(S3等)に置かれたPDFのダウンロードを開始する。
     * 保存名はURLの最後のパス(クエリは除く)で、拡張子 .pdf を付ける。
     *
     * @return downloadToExternalWorkDir と同じ
     */
    public int downloadPdfToExternalWorkDirS3(Context context, String url, Executor executor, Handler handler) {
        return start(context, url, true, executor, handler);
    }

    /** cancel() が呼ばれていれば true */
    public boolean isCancel() {
        return mCancelled;
    }

    /** 以後コールバックを呼ばない(画面の破棄時に cancel() の後で呼ぶ)。 */
    public void finish() {
        // The posted result reads this field at delivery time, so a download still running
        // finishes its file work but no callback is made.
        mCallback = null;
    }

    private int start(Context context, final String url, final boolean isPdf,
                      Executor executor, final Handler handler) {
        // A second start while one is in flight is refused with -1 rather than queued; the flag is
        // cleared on the handler thread when the result is posted.
        if (mRunning) {
            return -1;
        }
        if (context == null || url == null || url.isEmpty() || executor == null || handler == null) {
            return -2;
        }
        // getExternalFilesDir returns null when shared storage is unavailable, which is reported
        // as -3.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            return -3;
        }
        final File workDir = new File(base, WORK_DIR);
        // An existing folder is reused; a failed mkdirs returns -3 before any network work.
        if (!workDir.isDirectory() && !workDir.mkdirs()) {
            return -3;
        }
        // Downloads always report request code 0.
        return execute(0, executor, handler, () -> download(url, isPdf, workDir), -4);
    }

    private HttpResult<File> download(String url, boolean isPdf, File workDir) {
        HttpResult<File> result = new HttpResult<>();
        HttpURLConnection con = null;
        File part = null;
        try {
            con = HttpUtils.openConnection(url, "GET");
            mConnection = con;
            // cancel may have run before mConnection was set and so had nothing to disconnect.
            // This check then returns an empty result, which is delivered through onCancelled.
            if (mCancelled) {
                return result;
            }
            HttpUtils.checkResponse(con);
            // The PDF path ignores the header, so its name always comes from the URL.
            String name = isPdf ? null : fileNameFromDisposition(con.getHeaderField("Content-Disposition"));
            if (name == null) {
                name = fileNameFromUrl(url);
            }
            // Example: a URL ending in "abstract" saves as "abstract.pdf", while "A.PDF" is kept
            // as is because the check is case-insensitive.
            if (isPdf && !name.toLowerCase().endsWith(".pdf")) {
                name += ".pdf";
            }
            File file = new File(workDir, name);
            // Writing to name.part first means an interrupted download never leaves a truncated
            // file under the final name.
            part = new File(workDir, name + ".part");
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // Checked once per chunk; the thrown exception becomes the result's
                    // mException, and the finally block deletes the partial file.
                    if (mCancelled) {
                        throw new IOException("cancelled");
                    }
                    out.write(buf, 0, n);
                }
            }
            // File.renameTo's behaviour with an existing target is platform dependent, so the old
            // file is removed first; a failed delete aborts with an IOException.
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot replace " + file);
            }
            if (!part.renameTo(file)) {
                throw new IOException("cannot rename " + part);
            }
            // Nulling part tells the finally block the file was renamed and must not be deleted.
            part = null;
            result.mData = file;
        } catch (IOException | RuntimeException e) {
            result.mException = e;
        } finally {
            mConnection = null;
            if (con != null) {
                con.disconnect();
            }
            // Cleans up after every failure, including cancellation, a failed delete and a failed
            // rename.
            if (part != null && part.exists()) {
                part.delete();
            }
        }
        return result;
    }

    // Content-Disposition: attachment; filename="x.pdf" (filename*=UTF-8''... を優先)
    private static String fileNameFromDisposition(String disposition) {
        if (disposition == null) {
            return null;
        }
        String plain = null;
        // Example: for the header attachment; filename="a.pdf"; filename*=UTF-8''b%20c.pdf, the
        // plain name a.pdf is remembered first, then the extended part returns "b c.pdf"
        // immediately.
        for (String part : disposition.split(";")) {
            part = part.trim();
            String lower = part.toLowerCase();
            try {
                if (lower.startsWith("filename*=")) {
                    // substring(10) drops the 10 characters of "filename*=". Everything up to the
                    // first two single quotes, the charset and language, is removed next, and the
                    // value is then decoded as UTF-8 whatever charset it declares.
                    String value = part.substring(10).replace("\"", "");
                    int idx = value.indexOf("''");
                    if (idx >= 0) {
                        value = value.substring(idx + 2);
                    }
                    // A malformed percent escape throws IllegalArgumentException, which is caught
                    // below, and the loop moves on to later parts.
                    return safeName(URLDecoder.decode(value, StandardCharsets.UTF_8.name()));
                } else if (lower.startsWith("filename=")) {
                    // A later plain filename replaces an earlier one; it is returned only when the
                    // loop ends without an extended filename.
                    plain = safeName(part.substring(9).replace("\"", "").trim());
                }
            } catch (IOException | IllegalArgumentException e) {
                // 読めない指定は使わない
            }
        }
        return plain;
    }

    private static String fileNameFromUrl(String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        String name = safeName(segment);
        // "download" is used when the URL has no usable last segment.
        return name != null ? name : "download";
    }

    private static String safeName(String name) {
        if (name == null) {
            return null;
        }
        // Both slash kinds become underscores so the name cannot leave the work folder, and "."
        // and ".." are rejected outright.
        name = name.replace('/', '_').replace('\\', '_').trim();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return null;
        }
        return name;
    }
}
