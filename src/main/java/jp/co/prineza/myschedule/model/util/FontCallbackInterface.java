package jp.co.prineza.myschedule.model.util;

/**
 * FontUtil の文字サイズボタンで文字サイズが変わったときの通知先（画面側で再描画する）。
 */
public interface FontCallbackInterface {
    /** 文字サイズが変わった */
    void doToModifyFont();
}
