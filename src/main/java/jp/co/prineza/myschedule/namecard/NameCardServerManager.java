/*
 * Handles a login ID that is already in use on another device (409). It first sends a forced
 * request to the logout URL and, only when that returns 200, a normal login request. The listener
 * receives whichever result came last. NameCardServer's body builder, POST, success check and
 * main-thread delivery are reused, and an accepted ID is recorded in NameCardStatus the same way a
 * direct login records it. The activity and listener are fixed at construction.
 */
package jp.co.prineza.myschedule.namecard;

import android.app.Activity;

import org.json.JSONException;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;

/**
 * 他の端末でログイン中(409)のログインIDについて、その端末を強制ログアウトさせてから
 * この端末で再ログインする通信。結果(再ログインの応答、またはログアウトが失敗した応答)を
 * OnNameCardServerPostListener に返す。
 */
public class NameCardServerManager {

    private final Activity mActivity;
    private final OnNameCardServerPostListener mListener;

    public NameCardServerManager(Activity activity, OnNameCardServerPostListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    /**
     * 強制ログアウト → 再ログインを行う。
     * @param type サービス種別
     * @param requestCode 結果を返す時のリクエストコード
     * @param loginId ログインID
     */
    public void postLogoutLoginAsync(int type, int requestCode, String loginId) {
        final Activity activity = mActivity;
        final OnNameCardServerPostListener listener = mListener;
        // Invalid input returns silently with no listener callback at all, unlike the offline case
        // below.
        if (activity == null || listener == null || StringUtils.isEmpty(loginId)) {
            return;
        }
        if (!Common.isConnected(activity)) {
            // Offline is reported synchronously on the caller's thread as a (0, "", message) tuple
            // through onPostExecuteNameCardServer, with no onPreExecuteNameCardServer first.
            listener.onPostExecuteNameCardServer(new Tuple3<>(0, "",
                    activity.getString(ResourceConverter.convertId(R.string.ja_noConnectInternet))), requestCode);
            return;
        }

        final String logoutUrl = activity.getString(R.string.gates_nameCardLogoutUrl);
        final String loginUrl = activity.getString(R.string.gates_nameCardLoginUrl);
        final String logoutBody;
        final String loginBody;
        try {
            // Both bodies are built up front so a JSONException stops before any request; the
            // logout body differs only by "force": true.
            logoutBody = NameCardServer.buildBody(activity, type, loginId, true);
            loginBody = NameCardServer.buildBody(activity, type, loginId, false);
        } catch (JSONException e) {
            return;
        }

        listener.onPreExecuteNameCardServer();
        final MyScheduleApplication app = (MyScheduleApplication) activity.getApplication();
        app.executor.execute(() -> {
            Tuple3<Integer, String, String> result = NameCardServer.post(activity, logoutUrl, logoutBody);
            // A failed logout, whether a non-200 status or no response, skips the login. The
            // listener then receives the logout's own tuple.
            if (NameCardServer.isOk(result)) {
                result = NameCardServer.post(activity, loginUrl, loginBody);
                if (NameCardServer.isOk(result)) {
                    // Same bookkeeping as a direct login, so once the ID is saved, later logins
                    // for types other than the paid seminar skip the network.
                    NameCardStatus.setConfirmed(type, loginId);
                }
            }
            NameCardServer.deliver(activity, app, listener, result, requestCode);
        });
    }
}
