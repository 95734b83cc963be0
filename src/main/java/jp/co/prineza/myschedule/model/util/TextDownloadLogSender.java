/*
 * Posts a log entry when a text is downloaded and does not wait for the result. The base log
 * object comes from JSONSender.buildLog for "text_download" and gets either an endai_id or a
 * session_id. It is then posted in the background to the URL held in the net_logTextDownloadUrl
 * string resource. A null context, a null base log or a JSONException drops the entry silently.
 */
package jp.co.prineza.myschedule.model.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.prineza.isoukai31.R;

/**
 * テキスト(抄録PDF)ダウンロードのログをサーバーへ送る(バックグラウンド、結果は待たない)。
 * JSONの形式は JSONSender と同じで type は "text_download"、対象は endai_id か session_id。
 * 送信先は文字列リソース net_logTextDownloadUrl。
 */
public final class TextDownloadLogSender {

    private TextDownloadLogSender() {
    }

    /** 演題のテキストをダウンロードした */
    public static void sendEndai(Context context, int endaiId) {
        send(context, "endai_id", endaiId);
    }

    /** セッションのテキストをダウンロードした */
    public static void sendSession(Context context, int sessionId) {
        send(context, "session_id", sessionId);
    }

    private static void send(Context context, String idName, int id) {
        if (context == null) {
            return;
        }
        JSONObject json = JSONSender.buildLog(context, "text_download");
        if (json == null) {
            return;
        }
        try {
            json.put(idName, id);
        } catch (JSONException e) {
            return;
        }
        JSONSender.postInBackground(context, R.string.net_logTextDownloadUrl, json);
    }
}
