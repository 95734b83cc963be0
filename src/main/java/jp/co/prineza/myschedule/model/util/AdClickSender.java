package jp.co.prineza.myschedule.model.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.prineza.isoukai31.R;

/**
 * 広告バナーのクリックログをサーバーへ送る(バックグラウンド、結果は待たない)。
 * JSONの形式は JSONSender と同じで type は "ad_click"、
 * 加えて app_name(イベントアプリ名)、banner_id、language(言語モード 1 "ja" / 2 "en")。
 * 送信先は文字列リソース net_logAdClickUrl。
 */
public final class AdClickSender {

    private AdClickSender() {
    }

    /**
     * @param context  コンテキスト
     * @param appName  イベントアプリ名
     * @param bannerId クリックされたバナーのID
     * @param langMode 言語モード(1 日本語, 2 英語)
     */
    public static void send(Context context, String appName, int bannerId, int langMode) {
        if (context == null) {
            return;
        }
        JSONObject json = JSONSender.buildLog(context, "ad_click");
        if (json == null) {
            return;
        }
        try {
            json.put("app_name", appName);
            json.put("banner_id", bannerId);
            json.put("language", langMode == ResourceConverter.LANGUAGE_EN ? "en" : "ja");
        } catch (JSONException e) {
            return;
        }
        JSONSender.postInBackground(context, R.string.net_logAdClickUrl, json);
    }
}
