/*
 * Logs a stored or entered login ID in to the name-card server over HTTP. postLoginAsync validates
 * its input, checks connectivity, builds a JSON body and queues the POST on the application's
 * executor. The background task records an accepted ID in NameCardStatus, and deliver then posts
 * the result to the listener on the main handler. post returns a three-value tuple whose first
 * value is 1 when an HTTP response arrived and 0 when the request failed; isOk accepts only 1 with
 * status "200". NameCardServerManager reuses buildBody, isOk, post and deliver.
 */
package jp.co.prineza.myschedule.namecard;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;

/**
 * NAME CARD サーバーへのログイン通信。
 * 結果は OnNameCardServerPostListener に (1, HTTPステータス, メッセージ) で返す。
 * 200 ログイン成功, 404 ログインIDが存在しない, 409 他の端末でログイン中。
 */
public class NameCardServer {

    /** 戻り値: 通信を開始した(結果は後でリスナへ) */
    public static final int RESULT_STARTED = 0;
    /** 戻り値: エラー(ログインIDなし等) */
    public static final int RESULT_ERROR = 1;
    /** 戻り値: ログイン済みのためそのまま進んでよい */
    public static final int RESULT_LOGGED_IN = 2;
    /** 戻り値: ネットワーク未接続 */
    public static final int RESULT_OFFLINE = 3;

    /**
     * Applied to both the connect and the read timeout, so a single stalled phase can last up to
     * 15 seconds.
     */
    private static final int TIMEOUT_MS = 15000;

    private NameCardServer() {
    }

    /**
     * 保存済みのログインIDで NAME CARD サーバーへログインする。
     * @return 2 このプロセスで受け付け済み(有料セミナーは決済確認のため毎回通信する), 3 未接続, 1 エラー, 0 通信開始
     */
    public static int postLoginAsync(Activity activity, OnNameCardServerPostListener listener,
                                     int type, int requestCode) {
        if (activity == null || listener == null) {
            return RESULT_ERROR;
        }
        String loginId = NameCardStatus.getLoginId(activity, type);
        if (StringUtils.isEmpty(loginId)) {
            return RESULT_ERROR;
        }
        // The paid-seminar type never takes this shortcut, so every call for it reaches the
        // server. Other types return RESULT_LOGGED_IN without any request when the stored ID
        // matches one the server accepted earlier in this process.
        if (type != NameCardStatus.TYPE_PAID_SEMINAR && NameCardStatus.isConfirmed(activity, type)) {
            return RESULT_LOGGED_IN;
        }
        // Continues with the stored ID, so this path can still return RESULT_OFFLINE or
        // RESULT_ERROR.
        return postLoginAsync(activity, listener, type, loginId, requestCode);
    }

    /**
     * 指定のログインIDで NAME CARD サーバーへログインする(認証画面で入力されたIDの確認用)。
     * ログインIDの保存(NameCardStatus.login)は呼び出し側が 200 を受けてから行う。
     * @return 3 未接続, 1 エラー, 0 通信開始
     */
    public static int postLoginAsync(Activity activity, OnNameCardServerPostListener listener,
                                     int type, String loginId, int requestCode) {
        if (activity == null || listener == null || StringUtils.isEmpty(loginId)) {
            return RESULT_ERROR;
        }
        if (!Common.isConnected(activity)) {
            return RESULT_OFFLINE;
        }
        final String url = activity.getString(R.string.gates_nameCardLoginUrl);
        final String body;
        try {
            // The login body carries no force flag. A JSONException returns RESULT_ERROR before
            // onPreExecuteNameCardServer is called, so the listener hears nothing on that path.
            body = buildBody(activity, type, loginId, false);
        } catch (JSONException e) {
            return RESULT_ERROR;
        }

        // Runs on the caller's thread before the work is queued, so pre-execute always precedes
        // the posted result.
        listener.onPreExecuteNameCardServer();
        final MyScheduleApplication app = (MyScheduleApplication) activity.getApplication();
        app.executor.execute(() -> {
            Tuple3<Integer, String, String> result = post(activity, url, body);
            if (isOk(result)) {
                // Once the caller saves this ID with NameCardStatus.login, a later postLoginAsync
                // for a type other than the paid seminar returns RESULT_LOGGED_IN without a
                // request.
                NameCardStatus.setConfirmed(type, loginId);
            }
            // Failed and non-200 results are delivered as well; the listener decides from the
            // tuple.
            deliver(activity, app, listener, result, requestCode);
        });
        return RESULT_STARTED;
    }

    /**
     * 送信する JSON を作る。
     * {"event": イベントコード, "type": 種別, "loginid": ログインID, "uuid": 端末ID[, "force": true]}
     */
    static String buildBody(Activity activity, int type, String loginId, boolean force)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("event", EventUtils.getEventCode(activity));
        json.put("type", type);
        json.put("loginid", loginId);
        json.put("uuid", Common.getUUID(activity));
        // Only NameCardServerManager's logout body passes true; otherwise the key is left out
        // rather than sent as false.
        if (force) {
            json.put("force", true);
        }
        return json.toString();
    }

    /** 応答があり HTTP 200 だったか。 */
    static boolean isOk(Tuple3<Integer, String, String> result) {
        // Needs both a response (first == 1) and status "200". A failure tuple (0, "", message) or
        // a status such as "409" is not OK.
        return result != null && result.first == 1 && "200".equals(result.second);
    }

    /**
     * 結果をメインスレッドでリスナへ渡す。画面が終了していればキャンセルとして渡す。
     */
    public static void deliver(Activity activity, MyScheduleApplication app,
                               OnNameCardServerPostListener listener,
                               Tuple3<Integer, String, String> result, int requestCode) {
        app.mainHandler.post(() -> {
            // Evaluated on the main thread when the runnable runs, so a screen that finished while
            // the request was in flight gets onCancelled with the same result.
            if (activity.isFinishing() || activity.isDestroyed()) {
                listener.onCancelledNameCardServer(result, requestCode);
            } else {
                listener.onPostExecuteNameCardServer(result, requestCode);
            }
        });
    }

    /**
     * JSON を POST し、(1, HTTPステータス, メッセージ) を返す。
     * 通信できなかった場合は (0, "", エラーメッセージ)。バックグラウンドスレッドから呼ぶ。
     */
    public static Tuple3<Integer, String, String> post(Activity activity, String url, String body) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Content-Length is the UTF-8 byte count, which can exceed body.length() when the body
            // contains multi-byte characters.
            con.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = con.getOutputStream()) {
                out.write(bytes);
            }

            int code = con.getResponseCode();
            // Statuses of 400 and above are read from the error stream. That stream can be null,
            // which leaves the text empty so toMessage falls back to the default message.
            InputStream in = (code < 400) ? con.getInputStream() : con.getErrorStream();
            String text = (in != null) ? readAll(in) : "";
            // Every status, including 404 and 409, yields first = 1, with the message taken from
            // the response body.
            return new Tuple3<>(1, Integer.toString(code), toMessage(activity, text));
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is caught before the broader IOException because it is a
            // subclass. Connect and read timeouts both end up here with the timeout message.
            return new Tuple3<>(0, "", activity.getString(ResourceConverter.convertId(R.string.ja_timeoutConnect)));
        } catch (IOException | RuntimeException e) {
            // All other I/O and runtime failures map to the generic server-response message, with
            // first = 0.
            return new Tuple3<>(0, "", activity.getString(ResourceConverter.convertId(R.string.ja_serverResponseError)));
        } finally {
            if (con != null) {
                // Runs on every return path, including the timeout and error returns above.
                con.disconnect();
            }
        }
    }

    /** 応答本文 {"message": "..."} からメッセージを取り出す。無ければ既定のエラーメッセージ。 */
    private static String toMessage(Activity activity, String text) {
        String message = null;
        if (!StringUtils.isEmpty(text)) {
            try {
                // A JSON body without a "message" member falls through to the default message,
                // while a body that is not JSON is used verbatim as the message.
                message = new JSONObject(text).optString("message", null);
            } catch (JSONException e) {
                message = text;
            }
        }
        if (StringUtils.isEmpty(message)) {
            message = activity.getString(ResourceConverter.convertId(R.string.ja_serverResponseError));
        }
        return message;
    }

    /**
     * Reads to end of stream and decodes as UTF-8; try-with-resources closes the stream it was
     * given.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = is.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
