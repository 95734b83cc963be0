/*
 * Answers feature switches for the event. Display options read integer columns of the society
 * settings through SysGakkaiSettei and are on only when the stored value is exactly 1.
 * Password-dialog options read JVM system properties with Boolean.getBoolean. That returns true
 * only when the property exists and equals "true" ignoring case, so these switches default to
 * false.
 */
package jp.co.prineza.myschedule.model.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;

/**
 * イベントのオプション設定。
 * 表示系は学会設定(sys_gakkai_settei)の値、パスワード方式はこの版の設定(システムプロパティ
 * myschedule.<機能>Password、既定 false: MySociety の切り替えと同じく起動時に指定できる)で決まる。
 * パスワード方式が true の機能はパスワードダイアログで、false の機能は認証画面(NAME CARD / パスワード)で確認する。
 */
public class Options {

    private Options() {
    }

    /** ePosterのサムネイルが縦長か(eposter_direction = 1)。 */
    public static boolean isEposterPortrait(Context context) {
        // Any stored value other than 1, such as 0 or 2, gives false.
        return SysGakkaiSettei.getInt(context, SysGakkaiSettei.COL_EPOSTER_DIRECTION_I) == 1;
    }

    /** ePoster一覧を分野ごとに開閉する形式か(eposter_list_format = 1)。 */
    public static boolean isEposterExpandable(Context context) {
        return SysGakkaiSettei.getInt(context, SysGakkaiSettei.COL_EPOSTER_LIST_FORMAT_I) == 1;
    }

    /** マイ抄録(登録数上限あり)モードか(myabstract = 1)。 */
    public static boolean isMyAbstact(SQLiteDatabase db) {
        // Takes an already open SQLiteDatabase rather than a Context, so it reads through the
        // caller's database handle.
        return SysGakkaiSettei.getInt(db, SysGakkaiSettei.COL_MYABSTRACT_I) == 1;
    }

    /** 展示会情報があるか(exhibition = 1)。 */
    public static boolean isExhibitor(Context context) {
        return SysGakkaiSettei.getInt(context, SysGakkaiSettei.COL_EXHIBITION_I) == 1;
    }

    /** ePoster閲覧をパスワードダイアログで確認するか。 */
    public static boolean isEPosterPassword(Context context) {
        // The context is not used; the result depends only on the "myschedule.eposterPassword"
        // property, and the four methods below work the same way.
        return Boolean.getBoolean("myschedule.eposterPassword");
    }

    /** テキストダウンロードをパスワードダイアログで確認するか。 */
    public static boolean isDownloadPassword(Context context) {
        return Boolean.getBoolean("myschedule.downloadPassword");
    }

    /** 有料セミナーをパスワードダイアログで確認するか。 */
    public static boolean isPaidSeminarPassword(Context context) {
        return Boolean.getBoolean("myschedule.paidSeminarPassword");
    }

    /** 音声/ライブ配信をパスワードダイアログで確認するか。 */
    public static boolean isOnseiPassword(Context context) {
        return Boolean.getBoolean("myschedule.onseiPassword");
    }

    /** トップ認証をパスワードダイアログで確認するか。 */
    public static boolean isTopAuthPassword(Context context) {
        return Boolean.getBoolean("myschedule.topAuthPassword");
    }
}
