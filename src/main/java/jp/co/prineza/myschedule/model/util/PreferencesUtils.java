/*
 * Reads and writes app settings in one SharedPreferences file named after the package with
 * "_preferences", the same name PreferenceManager uses for its default file. Credentials are
 * stored and removed in pairs: mail address with password, and member number with password. The
 * getters return a pair only when both halves are present. Writes use apply, so memory is updated
 * at once and disk is written asynchronously. Listeners registered here observe this same file and
 * see changes to any key in it.
 */
package jp.co.prineza.myschedule.model.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.prineza.myschedule.dto.Tuple2;

/**
 * アプリの設定値(SharedPreferences)の読み書き。
 * すべてアプリ既定の SharedPreferences(パッケージ名 + "_preferences")に保存する。
 */
public final class PreferencesUtils {

    private static final String KEY_EM_ADDRESS = "em_address";
    private static final String KEY_EM_PASSWORD = "em_password";
    private static final String KEY_MEMBER_NO = "member_no";
    private static final String KEY_MEMBER_PASSWORD = "member_password";
    private static final String KEY_START_KEYWORD_SEARCH = "start_keyword_search";
    private static final String KEY_DB_UPDATED_FOR_SYOSAI_SEARCH = "db_updated_for_syosai_search";
    /** ePoster一覧(サムネイル)の更新があったことを示すキー */
    public static final String KEY_EPOSTER_LIST_UPDATE = "eposter_list_update";

    private PreferencesUtils() {
    }

    private static SharedPreferences getSP(Context context) {
        // The application context keeps the lookup independent of the caller's Activity; the given
        // context is used only when getApplicationContext returns null.
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        return app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    // ---- メールアドレスとパスワード(ログイン情報の保存) ----

    public static void setEMAddressAndPassword(Context context, String address, String password) {
        // Both keys change in one edit. A null value passed to putString removes that key, so the
        // getter below then returns null.
        getSP(context).edit()
                .putString(KEY_EM_ADDRESS, address)
                .putString(KEY_EM_PASSWORD, password)
                .apply();
    }

    public static void removeEMAddressAndPassword(Context context) {
        getSP(context).edit()
                .remove(KEY_EM_ADDRESS)
                .remove(KEY_EM_PASSWORD)
                .apply();
    }

    /**
     * @return (メールアドレス, パスワード)。保存されていなければ null
     */
    public static Tuple2<String, String> getEMAddressAndPassword(Context context) {
        SharedPreferences sp = getSP(context);
        String address = sp.getString(KEY_EM_ADDRESS, null);
        String password = sp.getString(KEY_EM_PASSWORD, null);
        // If only one half is stored, the result is null rather than a partial pair.
        if (address == null || password == null) {
            return null;
        }
        return Tuple2.of(address, password);
    }

    // ---- 会員番号とパスワード(ログイン情報の保存) ----

    public static void setMemberNoAndPassword(Context context, String memberNo, String password) {
        getSP(context).edit()
                .putString(KEY_MEMBER_NO, memberNo)
                .putString(KEY_MEMBER_PASSWORD, password)
                .apply();
    }

    public static void removeMemberNoAndPassword(Context context) {
        getSP(context).edit()
                .remove(KEY_MEMBER_NO)
                .remove(KEY_MEMBER_PASSWORD)
                .apply();
    }

    /**
     * @return (会員番号, パスワード)。保存されていなければ null
     */
    public static Tuple2<String, String> getMemberNoAndPassword(Context context) {
        SharedPreferences sp = getSP(context);
        String memberNo = sp.getString(KEY_MEMBER_NO, null);
        String password = sp.getString(KEY_MEMBER_PASSWORD, null);
        if (memberNo == null || password == null) {
            return null;
        }
        return Tuple2.of(memberNo, password);
    }

    // ---- 検索画面 ----

    /** 検索タブをキーワード検索で開くかどうかを設定する */
    public static void setStartKeywordSearch(Context context, boolean start) {
        getSP(context).edit().putBoolean(KEY_START_KEYWORD_SEARCH, start).apply();
    }

    /** 検索タブをキーワード検索で開くかどうか */
    public static boolean isStartKeywordSearch(Context context) {
        // Defaults to false when the key has never been written.
        return getSP(context).getBoolean(KEY_START_KEYWORD_SEARCH, false);
    }

    /** データ更新でDBが更新されたこと(詳細検索の選択肢を読み直す必要)を設定する */
    public static void setDBUpdatedForSyosaiSearch(Context context, boolean updated) {
        getSP(context).edit().putBoolean(KEY_DB_UPDATED_FOR_SYOSAI_SEARCH, updated).apply();
    }

    // ---- ePoster一覧の更新通知 ----

    /** ePoster一覧の更新があったか */
    public static boolean getEposterUpdate(Context context) {
        // Defaults to false when the key has never been written. The key is public, so a listener
        // registered below can compare it with the changed key.
        return getSP(context).getBoolean(KEY_EPOSTER_LIST_UPDATE, false);
    }

    // ---- 変更の通知 ----

    public static void registerOnModelSPChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // SharedPreferences holds listeners only weakly, so the caller must keep its own reference
        // and pass the same instance to unregister.
        getSP(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterOnModelSPChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getSP(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
