/*
 * Sends view logs to the server as fire-and-forget JSON POSTs. Each public method supplies a log
 * type, an id field name and a URL resource. send builds the common fields with buildLog, adds the
 * id, and passes the JSON to postInBackground. That method posts it through HttpUtils.postString,
 * on the application's executor or on a new thread. A null context, a JSON error, an empty URL or
 * a network failure drops the log silently, and callers never get a result.
 */
package jp.co.prineza.myschedule.model.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.Executor;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.model.MyScheduleApplication;

/**
 * 閲覧ログ(ePoster表示、ライブ/オンデマンド表示、有料セミナー表示)をサーバーへ送る。
 * 送信はバックグラウンドで行い、結果は待たない(失敗しても何もしない)。
 *
 * 送信するJSON(POST、送信先は文字列リソース net_log*Url):
 * <pre>
 * {"type": "eposter_view", "event_code": "isoukai31", "user_id": "1001",
 *  "endai_id": 101, "language": "ja", "time": "2024-05-01 10:00:00"}
 * </pre>
 * type: eposter_view / live_ondemand_view / paid_seminar_view / text_download / ad_click。
 * 対象は endai_id か session_id(広告は banner_id と app_name)。
 * user_id はログインしている(ゲストでない)場合だけ付ける。
 */
public final class JSONSender {

    private JSONSender() {
    }

    /** ePosterの表示 */
    public static void sendEPosterDisplay(Context context, int endaiId) {
        send(context, R.string.net_logEPosterViewUrl, "eposter_view", "endai_id", endaiId);
    }

    /** 有料セミナー(演題)の表示 */
    public static void sendPaidSeminarEndai(Context context, int endaiId) {
        send(context, R.string.net_logPaidSeminarViewUrl, "paid_seminar_view", "endai_id", endaiId);
    }

    /** 有料セミナー(セッション)の表示 */
    public static void sendPaidSeminarSession(Context context, int sessionId) {
        send(context, R.string.net_logPaidSeminarViewUrl, "paid_seminar_view", "session_id", sessionId);
    }

    /** ライブ/オンデマンド配信(セッション)の表示 */
    public static void sendLiveOndemandDisplay(Context context, int sessionId) {
        send(context, R.string.net_logLiveOndemandViewUrl, "live_ondemand_view", "session_id", sessionId);
    }

    /**
     * The id is added after buildLog so all four public methods share one builder; for example,
     * sendPaidSeminarSession(ctx, 5) adds "session_id": 5 to a "paid_seminar_view" log.
     */
    private static void send(Context context, int urlRes, String type, String idName, int id) {
        if (context == null) {
            return;
        }
        JSONObject json = buildLog(context, type);
        if (json == null) {
            return;
        }
        try {
            json.put(idName, id);
        } catch (JSONException e) {
            return;
        }
        postInBackground(context, urlRes, json);
    }

    /**
     * ログ共通の項目(type, event_code, user_id, language, time)を入れたJSONを作る。
     */
    static JSONObject buildLog(Context context, String type) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", type);
            json.put("event_code", EventUtils.getEventCode(context));
            String userId = SysLogin.getUserId(context);
            // An empty id or "0" leaves the key out entirely rather than sending "0".
            if (!StringUtils.isEmpty(userId) && !"0".equals(userId)) {
                json.put("user_id", userId);
            }
            json.put("language", ResourceConverter.getLanguageCode());
            // The timestamp is the device's local clock, formatted as text at the moment the log
            // is built.
            json.put("time", CalendarUtils.getNowDate("yyyy-MM-dd HH:mm:ss"));
            return json;
        } catch (JSONException | RuntimeException e) {
            // Because RuntimeException is also caught, an error from any of the helper lookups
            // yields null, and send skips the log.
            return null;
        }
    }

    /**
     * JSONを文字列リソースのURLへバックグラウンドでPOSTする(結果は待たない)。
     */
    static void postInBackground(Context context, int urlRes, JSONObject json) {
        // The URL and body text are resolved on the calling thread, so the task captures only two
        // strings, and later changes to json do not affect what is sent.
        final String url = context.getString(urlRes);
        if (StringUtils.isEmpty(url)) {
            return;
        }
        final String body = json.toString();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    HttpUtils.postString(url, body);
                } catch (IOException | RuntimeException e) {
                    // ログ送信の失敗は無視する
                }
            }
        };
        // The application context is where the shared executor lives. If the app is not a
        // MyScheduleApplication or its executor is null, each log gets its own thread.
        Context app = context.getApplicationContext();
        Executor executor = app instanceof MyScheduleApplication ? ((MyScheduleApplication) app).executor : null;
        if (executor != null) {
            executor.execute(task);
        } else {
            new Thread(task).start();
        }
    }
}
