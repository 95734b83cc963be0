package jp.co.prineza.myschedule.model.util;

import android.content.Context;

/**
 * プッシュ通知(Firebase Cloud Messaging)の登録。
 *
 * 代替実装: プッシュ通知は Google のサービスのため、このビルドでは登録を行わない。
 * startRegistration は登録を依頼された種別(2 イベント, 3 OnePas)を SharedPreferences に
 * 記録するだけで、通信もトークンの取得もしない。
 */
public final class FCMUtils {

    /** 記録先の SharedPreferences の名前 */
    public static final String PREF_NAME = "fcm";
    /** 最後に登録を依頼された種別のキー */
    public static final String KEY_REGISTRATION_KIND = "registration_kind";

    private FCMUtils() {
    }

    /**
     * プッシュ通知の登録を開始する(代替実装: 種別を記録するだけ)。
     *
     * @param context コンテキスト
     * @param kind    2 イベント, 3 OnePas
     */
    public static void startRegistration(Context context, int kind) {
        context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit().putInt(KEY_REGISTRATION_KIND, kind).apply();
    }
}
