package jp.co.prineza.myschedule.common;

import android.content.Context;

/**
 * 学会（配布先）ごとの機能切り替え。
 * この版は OnePas（会員証）機能と、その会員証の QR コード読み取り・顔写真アップロードを実行時に
 * 切り替えられる（-Dmyschedule.onepas=true、-Dmyschedule.onepasQrScan=true、
 * -Dmyschedule.onepasPictureUpload=true）。その他の学会固有機能はこの版の学会では使わない。
 */
public class MySociety {

    /** OnePas 機能を有効にするシステムプロパティ */
    public static final String PROPERTY_ONEPAS = "myschedule.onepas";

    private MySociety() {
    }

    /** OnePas（会員ログイン・会員証）版か */
    public static boolean isOnepas() {
        return Boolean.getBoolean(PROPERTY_ONEPAS);
    }

    /** タブレット用画像を用意していない学会か */
    public static boolean isUnimplementedTabletImage() {
        return false;
    }

    /** 指定イベントが、フラグを大会挨拶マスター（mst_aisatu）に持つ大会か */
    public static boolean isEventJSRM2020(String eventCode) {
        return false;
    }

    /** サムネイルを表示しない学会か */
    public static boolean isJNSHideThumnail(Context context) {
        return false;
    }

    /** OnePas 会員証で QR コード読み取りを使う学会か */
    public static boolean isOnePasQRScanSociety() {
        return Boolean.getBoolean("myschedule.onepasQrScan");
    }

    /** OnePas 会員証で顔写真アップロードを使う学会か */
    public static boolean isOnePasPictureUploadSociey() {
        return Boolean.getBoolean("myschedule.onepasPictureUpload");
    }
}
