/*
 * Synchronous HTTP helpers built on HttpURLConnection. openConnection prepares a connection with
 * fixed timeouts, and writeBody sends a UTF-8 body whose Content-Type depends on its first
 * non-blank character. checkResponse turns a non-2xx status into an IOException, and readBody
 * decodes the response with the charset named in Content-Type. getStringUsingGet and postString
 * chain these steps and throw on failure, while getStringUsingGet2 reports the outcome as a
 * (status, text) pair instead. All three request methods disconnect in a finally block, and each
 * call blocks the thread for up to the connect and read timeouts.
 */
package jp.co.prineza.myschedule.model.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import jp.co.prineza.myschedule.dto.Tuple2;

/**
 * HttpURLConnection による同期HTTP通信。メインスレッド以外から呼ぶこと。
 * 応答本文は Content-Type の charset(無ければ UTF-8)で文字列にする。
 */
public final class HttpUtils {

    /** 接続タイムアウト(ミリ秒) */
    public static final int CONNECT_TIMEOUT_MS = 15000;
    /** 読み込みタイムアウト(ミリ秒) */
    public static final int READ_TIMEOUT_MS = 30000;

    private HttpUtils() {
    }

    /**
     * GETで文字列を取得する。
     *
     * @param url URL
     * @return first = 0 成功(second = 本文)。HTTPエラーは first = HTTPステータス、second = "HTTP 404 Not Found" の形式。
     *         通信エラーは first = -1、second = 例外の内容。
     */
    public static Tuple2<Integer, String> getStringUsingGet2(String url) {
        // Starts as null so the finally block can tell whether openConnection got far enough to
        // have a connection to disconnect.
        HttpURLConnection con = null;
        try {
            con = openConnection(url, "GET");
            // getResponseCode is what actually sends the request, so connection and read failures
            // surface here as IOException and end up as the -1 result below.
            int code = con.getResponseCode();
            if (!isSuccess(code)) {
                // For a 404 with message "Not Found" the pair is (404, "HTTP 404 Not Found");
                // because success is reported as 0, any non-zero first value means failure.
                return Tuple2.of(code, "HTTP " + code + " " + con.getResponseMessage());
            }
            return Tuple2.of(0, readBody(con));
        } catch (IOException | RuntimeException e) {
            return Tuple2.of(-1, e.toString());
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * GETで文字列を取得する。
     *
     * @param url URL
     * @return 応答本文
     * @throws IOException 通信エラー、または成功(2xx)以外の応答
     */
    public static String getStringUsingGet(String url) throws IOException {
        // Opened outside the try: if openConnection throws, there is no connection to disconnect.
        HttpURLConnection con = openConnection(url, "GET");
        try {
            checkResponse(con);
            return readBody(con);
        } finally {
            con.disconnect();
        }
    }

    /**
     * 本文をPOSTして応答本文を返す。
     *
     * @throws IOException 通信エラー、または成功(2xx)以外の応答
     */
    public static String postString(String url, String body) throws IOException {
        HttpURLConnection con = openConnection(url, "POST");
        try {
            // The body must be written before checkResponse, because getResponseCode commits the
            // request and the output stream can no longer be used after that.
            writeBody(con, body);
            checkResponse(con);
            return readBody(con);
        } finally {
            con.disconnect();
        }
    }

    /**
     * タイムアウトとメソッドを設定した接続を作る(まだ接続はしない)。
     */
    public static HttpURLConnection openConnection(String url, String method) throws IOException {
        // No network traffic happens yet; the connection is made on the first getOutputStream or
        // getResponseCode, so the setters below still take effect.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(CONNECT_TIMEOUT_MS);
        con.setReadTimeout(READ_TIMEOUT_MS);
        con.setRequestMethod(method);
        con.setUseCaches(false);
        // HttpURLConnection does not follow redirects that switch protocol, for example from http
        // to https; such a response stays a 3xx and fails isSuccess.
        con.setInstanceFollowRedirects(true);
        return con;
    }

    /**
     * 本文を UTF-8 で送る。JSON({ または [ で始まる)は application/json、
     * それ以外("name=value" の形式)は application/x-www-form-urlencoded として送る。
     */
    public static void writeBody(HttpURLConnection con, String body) throws IOException {
        // A null body is sent as an empty body with Content-Length 0.
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        String trimmed = body == null ? "" : body.trim();
        // The check runs after trimming, so "  {\"a\":1}" is sent as JSON, while "a=1" or an empty
        // body is sent as form data.
        boolean isJson = trimmed.startsWith("{") || trimmed.startsWith("[");
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", (isJson ? "application/json" : "application/x-www-form-urlencoded")
                + "; charset=UTF-8");
        // Content-Length comes from the UTF-8 byte count, not the character count: "日本" is 2
        // characters but 6 bytes. It must be set before getOutputStream.
        con.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = con.getOutputStream()) {
            out.write(bytes);
        }
    }

    /**
     * 応答コードが成功(2xx)でなければ IOException を投げる。
     */
    public static void checkResponse(HttpURLConnection con) throws IOException {
        int code = con.getResponseCode();
        if (!isSuccess(code)) {
            throw new IOException("HTTP " + code + " " + con.getResponseMessage());
        }
    }

    /**
     * 応答本文を文字列で読む。
     */
    public static String readBody(HttpURLConnection con) throws IOException {
        Charset charset = StandardCharsets.UTF_8;
        String type = con.getContentType();
        if (type != null) {
            // For "text/html; charset=\"UTF-8\"" the part "charset=\"UTF-8\"" matches, even as
            // "Charset=" thanks to toLowerCase. substring(8) drops the 8 characters of "charset="
            // and the quotes are stripped. If there are several charset parts, the last valid one
            // wins.
            for (String part : type.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    try {
                        // IllegalCharsetNameException and UnsupportedCharsetException both extend
                        // IllegalArgumentException, so one catch covers both bad and unknown
                        // names.
                        charset = Charset.forName(part.substring(8).replace("\"", "").trim());
                    } catch (IllegalArgumentException e) {
                        // 不明な charset は UTF-8 とする
                    }
                }
            }
        }
        try (InputStream in = con.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            // The whole body is buffered before decoding, so a multibyte character split across
            // two 8192-byte reads still decodes correctly.
            while ((n = in.read(b)) != -1) {
                buf.write(b, 0, n);
            }
            return new String(buf.toByteArray(), charset);
        }
    }

    private static boolean isSuccess(int code) {
        // Only 200–299 count as success; a 1xx, a 3xx or the -1 returned for an unreadable status
        // line are all failures.
        return code >= 200 && code < 300;
    }
}
