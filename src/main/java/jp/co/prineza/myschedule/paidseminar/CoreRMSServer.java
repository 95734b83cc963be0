/*
 * Asks the payment server whether the paid-seminar login ID has bought the given item codes, and
 * reports the answer through the name-card server listener. postPaymentAsync checks its arguments
 * and connectivity, then builds a JSON body with the event code, the login ID, the UUID and the
 * trimmed item-code list. It calls onPreExecuteNameCardServer and only then hands the POST to the
 * application's executor. There, NameCardServer.post sends the body and NameCardServer.deliver
 * passes the resulting tuple back with the caller's request code.
 */
package jp.co.prineza.myschedule.paidseminar;

import android.app.Activity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.namecard.NameCardServer;
import jp.co.prineza.myschedule.namecard.NameCardStatus;
import jp.co.prineza.myschedule.namecard.OnNameCardServerPostListener;

/**
 * 決済サーバー(RMS)への購入確認通信。
 * NAME CARD の有料セミナー用ログインID(種別 7)が、指定のアイテムコードを購入済みかを問い合わせる。
 * 結果は OnNameCardServerPostListener に (1, "200" 購入済み | "402" 未購入 | "404" 不明なID, メッセージ) で返す。
 */
public class CoreRMSServer {

    /**
     * Only static members are used, so no instance is ever created.
     */
    private CoreRMSServer() {
    }

    /**
     * 購入確認を送信する。
     * @param itemCds アイテムコード(カンマ区切りで複数可)
     */
    public static void postPaymentAsync(Activity activity, OnNameCardServerPostListener listener,
                                        String itemCds, int requestCode) {
        // With no activity or listener the call returns silently, and neither the pre-execute nor
        // the result callback is made.
        if (activity == null || listener == null) {
            return;
        }
        if (!Common.isConnected(activity)) {
            // When offline, the result goes straight to the listener as (0, "", no-connection
            // message), and onPreExecuteNameCardServer is never called on this path.
            listener.onPostExecuteNameCardServer(new Tuple3<>(0, "",
                    activity.getString(ResourceConverter.convertId(R.string.ja_noConnectInternet))), requestCode);
            return;
        }

        final String url = activity.getString(R.string.gates_paymentUrl);
        final String body;
        try {
            JSONObject json = new JSONObject();
            json.put("event", EventUtils.getEventCode(activity));
            String loginId = NameCardStatus.getLoginId(activity, NameCardStatus.TYPE_PAID_SEMINAR);
            json.put("loginid", loginId == null ? "" : loginId);
            json.put("uuid", Common.getUUID(activity));
            JSONArray items = new JSONArray();
            if (itemCds != null) {
                // Blank entries are dropped and the rest trimmed: " A1, ,B2" becomes ["A1","B2"].
                // A null or blank itemCds still sends an empty array.
                for (String item : itemCds.split(",")) {
                    if (!item.trim().isEmpty()) {
                        items.put(item.trim());
                    }
                }
            }
            json.put("item_cd", items);
            body = json.toString();
        } catch (JSONException e) {
            // A JSON failure ends the call without any callback, so the listener never hears back.
            return;
        }

        // Called before the task is queued, so the pre-execute callback always comes before the
        // result for this request.
        listener.onPreExecuteNameCardServer();
        final MyScheduleApplication app = (MyScheduleApplication) activity.getApplication();
        app.executor.execute(() -> {
            Tuple3<Integer, String, String> result = NameCardServer.post(activity, url, body);
            NameCardServer.deliver(activity, app, listener, result, requestCode);
        });
    }
}
