/*
 * Immutable pairing of an in-app link scheme with the Activity class that opens it, plus a flag
 * for whether extras are passed on launch.
 */
package jp.co.prineza.myschedule.dto;

/**
 * アプリ内リンクのスキームと、それを開くActivityの対応。
 */
public class ActivityPropertyDto {

    private final String mAppScheme;
    private final Class<?> mCls;
    private final boolean mExtra;

    /**
     * @param appScheme スキーム(例: "app-eposter")
     * @param cls       開くActivity(画面内で処理する場合は null)
     * @param extra     起動時に追加の情報(extra)を渡すかどうか
     */
    public ActivityPropertyDto(String appScheme, Class<?> cls, boolean extra) {
        mAppScheme = appScheme;
        mCls = cls;
        mExtra = extra;
    }

    public String getAppScheme() {
        return mAppScheme;
    }

    public Class<?> getCls() {
        return mCls;
    }

    public boolean isExtra() {
        return mExtra;
    }
}
