package jp.co.prineza.myschedule.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

import jp.co.prineza.myschedule.model.util.HttpUtils;
import jp.co.prineza.myschedule.network.AsyncCallback;
import jp.co.prineza.myschedule.network.HttpResult;

/**
 * お知らせ(What's new)ファイルをGETし、未読のお知らせの件数を非同期で返す(mData = 未読数)。
 *
 * お知らせファイルの形式(UTF-8 の JSON 配列。1要素が1件のお知らせ):
 * <pre>
 * [
 *   {"id": "n002", "date": "2024/05/02 09:00", "title": "会場変更のお知らせ", "url": "http://..."},
 *   {"id": "n001", "date": "2024/05/01 10:00", "title": "アプリを公開しました"}
 * ]
 * </pre>
 * "id" は必須(文字列または数値。お知らせごとに一意)、それ以外の項目は表示側が使う。
 * 既読にしたお知らせの id は SharedPreferences "whats_new"(PREF_NAME)の
 * 文字列セット "read_ids"(KEY_READ_IDS)に保持し、markAsRead で追加する。
 * 未読数 = ファイル内のお知らせのうち、id が既読セットに無いものの件数。
 */
public class NotReadCountAsync {

    /** 既読のお知らせIDを保持する SharedPreferences の名前 */
    public static final String PREF_NAME = "whats_new";
    /** 既読のお知らせIDのセットのキー */
    public static final String KEY_READ_IDS = "read_ids";

    private final AsyncCallback<Integer> mCallback;
    private volatile boolean mRunning;
    private volatile boolean mCancelled;
    private volatile HttpURLConnection mConnection;

    public NotReadCountAsync(AsyncCallback<Integer> callback) {
        mCallback = callback;
    }

    /**
     * 未読数の取得を開始する。URL等が不正な場合は mException 付きの結果を onComplete で返す。
     * 既に実行中なら何もしない(実行中の取得の結果が返る)。
     *
     * @param reqCode  コールバックへそのまま返すリクエストコード
     * @param url      お知らせファイルのURL
     * @param executor 通信を行う Executor
     * @param handler  コールバックを呼ぶ Handler
     */
    public void request(final int reqCode, final String url, Executor executor, final Handler handler) {
        if (handler == null) {
            return;
        }
        if (mRunning) {
            // 実行中の取得の結果が返る
            return;
        }
        if (url == null || url.isEmpty() || executor == null) {
            deliver(handler, new HttpResult<Integer>(null, new IllegalArgumentException("no url")), reqCode);
            return;
        }
        mRunning = true;
        mCancelled = false;
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    deliver(handler, count(url), reqCode);
                }
            });
        } catch (RejectedExecutionException e) {
            deliver(handler, new HttpResult<Integer>(null, e), reqCode);
        }
    }

    /** 取得を中止する。結果は onCancelled で返る。 */
    public void cancel() {
        mCancelled = true;
        HttpURLConnection con = mConnection;
        if (con != null) {
            try {
                con.disconnect();
            } catch (RuntimeException e) {
                // 切断できなくても、結果は onCancelled で返る
            }
        }
    }

    /**
     * お知らせを既読にする(お知らせ画面で表示したときに呼ぶ)。
     *
     * @param context コンテキスト
     * @param ids     既読にするお知らせの id
     */
    public static void markAsRead(Context context, Collection<String> ids) {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Set<String> read = new HashSet<>(sp.getStringSet(KEY_READ_IDS, new HashSet<String>()));
        read.addAll(ids);
        sp.edit().putStringSet(KEY_READ_IDS, read).apply();
    }

    /**
     * お知らせファイルの本文から未読数を数える。
     *
     * @throws JSONException 形式が不正
     */
    public static int countNotRead(Context context, String json) throws JSONException {
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        Set<String> read = sp.getStringSet(KEY_READ_IDS, new HashSet<String>());
        JSONArray items = new JSONArray(json.trim());
        int count = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String id = item.getString("id");
            if (!read.contains(id)) {
                count++;
            }
        }
        return count;
    }

    private HttpResult<Integer> count(String url) {
        HttpResult<Integer> result = new HttpResult<>();
        HttpURLConnection con = null;
        try {
            con = HttpUtils.openConnection(url, "GET");
            mConnection = con;
            if (mCancelled) {
                return result;
            }
            HttpUtils.checkResponse(con);
            String body = HttpUtils.readBody(con);
            Context context = mCallback != null ? mCallback.getAppContext() : null;
            if (context == null) {
                // 呼び出し元が既に無い
                mCancelled = true;
                return result;
            }
            result.mData = countNotRead(context, body);
        } catch (IOException | JSONException | RuntimeException e) {
            result.mException = e;
        } finally {
            mConnection = null;
            if (con != null) {
                con.disconnect();
            }
        }
        return result;
    }

    private void deliver(Handler handler, final HttpResult<Integer> result, final int reqCode) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                mRunning = false;
                if (mCallback == null) {
                    return;
                }
                if (mCancelled) {
                    mCallback.onCancelled(result, reqCode);
                } else {
                    mCallback.onComplete(result, reqCode);
                }
            }
        });
    }
}
