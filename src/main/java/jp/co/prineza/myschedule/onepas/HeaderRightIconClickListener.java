/*
 * Forwards a tap on the header's right icon to the OnePasMainActivity it was built with. That
 * activity's clickHeaderRightIcon opens the message list screen. The listener holds no other
 * state.
 */
package jp.co.prineza.myschedule.onepas;

import android.view.View;

/**
 * ヘッダアイコンクリック処理実装<br>
 */
class HeaderRightIconClickListener implements View.OnClickListener {
    /** Activityクラスインスタンス */
    final OnePasMainActivity activity;

    /**
     * コンストラクタ
     *
     * @param activity Activityクラスインスタンス
     */
    HeaderRightIconClickListener(OnePasMainActivity activity) {
        this.activity = activity;
    }

    /**
     * @param view View
     */
    @Override
    public void onClick(View view) {
        this.activity.clickHeaderRightIcon();
    }
}
