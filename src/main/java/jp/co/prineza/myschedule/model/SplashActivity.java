/*
 * Shows a splash image, waits, then opens the login screen and closes itself. On Android 12 and
 * later, a pre-draw listener holds back drawing until a flag is set by a 3-second task on the
 * application's main handler. Only then is the listener removed and the regular 3-second timer
 * started, so the splash lasts about six seconds there. Older versions start the timer at once.
 * When the timer fires, startLogin picks the next activity and calls finish, and onDestroy removes
 * a timer task that is still pending.
 */
package jp.co.prineza.myschedule.model;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import jp.co.prineza.myschedule.common.MySociety;
import jp.co.prineza.myschedule.view.util.ViewUtils;

/**
 * スプラッシュ画面アクティビティ
 */
public class SplashActivity extends FragmentActivity {

    /** スプラッシュ表示フラグ */
    private static final boolean IS_SPLASH = true;

    /** タイマーハンドラ */
    Handler timerHandler = null;
    /** スプラッシュタイマータスク */
    splashHandler splashTimerTask = null;
    /** Android12対応用フラグ */
    boolean mFinish = false;

    /**
     * 本画面(アクティビティ)の生成時に呼び出されます。<br>
     *
     * @param savedInstanceState
     *          本アクティビティが以前の状態から再構築される場合、直前に保存された状態のインスタンスが格納されます。
     *          それ以外の場合は{@code null}となります。
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面構成情報設定
        setContentView(R.layout.splash);
        ViewUtils.setStatusBarBackgroundByColor(this, ContextCompat.getColor(this, R.color.splashBack));

        // スプラッシュ画像設定
        setSplashImg();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            View content = findViewById(android.R.id.content);
            content.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // 待機時間が経過していなければ描画しない
                            if (mFinish == false) {
                                // Returning false cancels this drawing pass, so nothing is drawn
                                // and the check repeats on the next pass until mFinish turns true.
                                return false;
                            }
                            // 描画の抑止を解除する
                            content.getViewTreeObserver().removeOnPreDrawListener(this);

                            // The timer is started only once here, because the listener has just
                            // been removed and later draws no longer reach this code.
                            startSplashTimer();

                            return true;
                        }
                    });
            final MyScheduleApplication app = (MyScheduleApplication) getApplication();
            app.mainHandler.postDelayed(() -> {
                mFinish = true;
            }, 3000L);

        } else {
            // 一定時間、スプラッシュを表示してから次画面へ
            startSplashTimer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // タイマーが残っていたらクリア
        if (splashTimerTask != null) {
            // Without this, a pending task could open the login screen after the splash was
            // destroyed. timerHandler is assigned together with splashTimerTask, so it is non-null
            // here.
            timerHandler.removeCallbacks(splashTimerTask);
        }
    }

    /**
     * スプラッシュ用ハンドラ
     */
    class splashHandler implements Runnable {
        @Override
        public void run() {
            // Runs on the main looper three seconds after startSplashTimer posts it.
            startLogin();
        }
    }

    /**
     * スプラッシュ表示タイマー開始
     */
    private void startSplashTimer() {

        // タイマーの宣言
        timerHandler = new Handler(Looper.getMainLooper());

        // タイマー処理の宣言
        splashTimerTask = new splashHandler();

        // タイマーの呼び出し 3秒後に実行
        timerHandler.postDelayed(splashTimerTask, 3000L);
    }

    /**
     * ログイン・メンバーログイン選択画面起動
     */
    private void startLogin() {
        Intent intent;
        // MySociety.isOnepas() alone decides whether LoginActivity or LoginMemberActivity follows
        // the splash.
        if (!MySociety.isOnepas()) {
            // Onepas版以外：ログイン画面へ
            intent = new Intent(SplashActivity.this, LoginActivity.class);
        } else {
            // Onepas版：メンバーログイン選択画面へ
            intent = new Intent(SplashActivity.this, LoginMemberActivity.class);
        }
        // アクティビティの切り替え
        startActivity(intent);

        // アクティビティを終了させる
        finish();
    }

    /**
     * スプラッシュ画像設定
     */
    private void setSplashImg() {

        ImageView splashImg = findViewById(R.id.splashImg);

        // nullチェック
        if (splashImg != null) {
            // When this flag is true, the splash_w720h1230 drawable is shown instead of splash_bg.
            if (MySociety.isUnimplementedTabletImage()) {
                splashImg.setImageResource(R.drawable.splash_w720h1230);
            } else {
                splashImg.setImageResource(R.drawable.splash_bg);
            }
        }
    }
}
