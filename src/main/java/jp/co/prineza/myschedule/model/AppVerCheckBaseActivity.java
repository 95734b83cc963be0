package jp.co.prineza.myschedule.model;

import androidx.appcompat.app.AppCompatActivity;

/**
 * イベントデータの更新チェックを行う画面の基底 Activity。
 * バックグラウンドから戻ったときにサーバーのデータ更新を確認し、更新があれば
 * MyResources がトップ画面 (MainActivity) へ戻して更新させる
 * (MyResources の更新チェック結果は、この型の画面とホーム (MainActivity) でだけ扱われる)。
 */
public abstract class AppVerCheckBaseActivity extends AppCompatActivity {

    @Override
    protected void onRestart() {
        super.onRestart();
        MyResources.updateCheckEventTop(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 画面を離れた後に届いた更新チェック結果では画面遷移しない
        MyResources.cancelUpdateCheck();
    }
}
