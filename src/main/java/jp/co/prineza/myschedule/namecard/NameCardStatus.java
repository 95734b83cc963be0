/*
 * Keeps per-service-type login state in a private SharedPreferences file, plus an in-memory map of
 * IDs the server accepted during this process. Each type gets a login-ID key and a status key, and
 * status is derived first from whether an ID is stored, so the stored status number matters only
 * once the ID is gone. login and logout write both keys together, and logout also drops the
 * in-memory confirmation. The map is guarded by synchronizing on itself because NameCardServer
 * writes it from a background thread.
 */
package jp.co.prineza.myschedule.namecard;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.model.util.StringUtils;

/**
 * サービス種別ごとの NAME CARD ログイン状態(SharedPreferences に保持)。
 * 種別: 2 ePoster, 3 テキストダウンロード, 6 音声/ライブ/視聴履歴, 7 有料セミナー, 8 トップ認証。
 * 状態: 1 未ログイン, 2 ログアウト済み(確認画面へ), 3 ログイン中(NAME CARDサーバーへのログインが必要)。
 */
public class NameCardStatus {

    public static final int TYPE_EPOSTER = 2;
    public static final int TYPE_TEXT_DOWNLOAD = 3;
    public static final int TYPE_AUDIO = 6;
    public static final int TYPE_PAID_SEMINAR = 7;
    public static final int TYPE_TOP_AUTH = 8;

    /** 全種別 */
    static final int[] ALL_TYPES = {TYPE_EPOSTER, TYPE_TEXT_DOWNLOAD, TYPE_AUDIO,
            TYPE_PAID_SEMINAR, TYPE_TOP_AUTH};

    public static final int STATUS_NOT_LOGGED_IN = 1;
    public static final int STATUS_LOGGED_OUT = 2;
    public static final int STATUS_LOGGED_IN = 3;

    private static final String PREF_NAME = "namecard_status";
    /**
     * Keys are the prefix followed by the type number; for example, type 7 uses "loginid_7" and
     * "status_7".
     */
    private static final String KEY_LOGIN_ID = "loginid_";
    private static final String KEY_STATUS = "status_";

    /**
     * このプロセスで NAME CARD サーバーがログインを受け付けた ID (種別 → ID)。
     * 同じ ID のままなら再ログインの通信を省略する。
     */
    private static final Map<Integer, String> sConfirmed = new HashMap<>();

    private NameCardStatus() {
    }

    private static SharedPreferences prefs(Context context) {
        // Resolves through the application context, so any Context passed in reaches the same
        // preference file.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 種別のログイン状態を返す。
     * @return 3 ログインIDあり, 2 ログアウト済み, 1 未ログイン
     */
    public static int getStatus(Context context, int type) {
        if (context == null) {
            return STATUS_NOT_LOGGED_IN;
        }
        // A stored ID alone yields STATUS_LOGGED_IN, whatever the stored status number says.
        if (!StringUtils.isEmpty(getLoginId(context, type))) {
            return STATUS_LOGGED_IN;
        }
        int status = prefs(context).getInt(KEY_STATUS + type, STATUS_NOT_LOGGED_IN);
        // Any stored value other than 2, including a 3 left without an ID, reads back as not
        // logged in.
        return (status == STATUS_LOGGED_OUT) ? STATUS_LOGGED_OUT : STATUS_NOT_LOGGED_IN;
    }

    /** 種別のログインIDを返す。未ログインなら null。 */
    public static String getLoginId(Context context, int type) {
        if (context == null) {
            return null;
        }
        return prefs(context).getString(KEY_LOGIN_ID + type, null);
    }

    /** NAME CARD サーバーが受け付けたログインIDを保存し、ログイン中にする。 */
    public static void login(Context context, int type, String loginId) {
        if (context == null || StringUtils.isEmpty(loginId)) {
            return;
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getLoginId in this process already sees the new ID.
        prefs(context).edit()
                .putString(KEY_LOGIN_ID + type, loginId)
                .putInt(KEY_STATUS + type, STATUS_LOGGED_IN)
                .apply();
    }

    /** 種別のログインを解除する。 */
    public static void logout(Context context, int type) {
        if (context == null) {
            return;
        }
        // Status is set to LOGGED_OUT rather than removed, so getStatus can tell a logout (2) from
        // never having logged in (1).
        prefs(context).edit()
                .remove(KEY_LOGIN_ID + type)
                .putInt(KEY_STATUS + type, STATUS_LOGGED_OUT)
                .apply();
        // Dropping the confirmation makes the next postLoginAsync for this type contact the
        // server, even when the same ID is logged in again.
        synchronized (sConfirmed) {
            sConfirmed.remove(type);
        }
    }

    /** 全種別のログインを解除する。 */
    public static void logoutAll(Context context) {
        // Covers exactly the types in ALL_TYPES; state stored under any other type number is left
        // untouched.
        for (int type : ALL_TYPES) {
            logout(context, type);
        }
    }

    /**
     * 抄録の学会パスワード確認を省略できるか。
     * 学会設定 skip_password が有効で、かつ Web ID 認証済み(Web ID 認証時に学会パスワードも通過済みになる)の場合のみ true。
     * @param type サービス種別(2 ePoster / 3 テキストダウンロード)
     */
    public static boolean isShorokuPWSkipAndWebId(Context context, int type) {
        if (context == null) {
            return false;
        }
        // Returns false as soon as the skip flag is absent; otherwise the answer is whether a Web
        // ID is stored.
        if (!SysGakkaiSettei.flagsContains(context, SysGakkaiSettei.SKIP_PASSWORD)) {
            return false;
        }
        return !StringUtils.isEmpty(SysSettei.getLoginWebId(context));
    }

    /** NAME CARD サーバーがこのプロセスで loginId のログインを受け付けたことを記録する。 */
    static void setConfirmed(int type, String loginId) {
        synchronized (sConfirmed) {
            sConfirmed.put(type, loginId);
        }
    }

    /** 保存中のログインIDがこのプロセスで受け付け済みか。 */
    static boolean isConfirmed(Context context, int type) {
        // Compares against the ID currently stored, so a logout or a different saved ID makes this
        // false even if the map still holds an old entry; a null or empty stored ID also returns
        // false.
        String loginId = getLoginId(context, type);
        if (StringUtils.isEmpty(loginId)) {
            return false;
        }
        synchronized (sConfirmed) {
            return loginId.equals(sConfirmed.get(type));
        }
    }
}
