/*
 * Configures PWCheckBaseActivity for the audio authentication-key check by supplying the service
 * type, the title, message and hint resources, and a flag that turns the name card off. Callers
 * first ask shouldShowAutheKeyCheck, then start the screen through an ActivityResultLauncher with
 * an Intent from buildIntent. Nothing extra happens on success here, because the base check has
 * already recorded the matching society.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.model.util.GakkaiPasswordChecker;
import jp.co.prineza.myschedule.namecard.NameCardStatus;

/**
 * 音声/ライブ配信の認証キー入力画面。
 * 認証キーはイベントデータの学会パスワード。どの学会にもまだ正しいパスワードが入力されていない場合だけ表示し、
 * 一致した学会を入力済み(mst_gakkai.input_password)として通過する。
 */
public class AudioAuthKeyCheckActivity extends PWCheckBaseActivity {

    /**
     * 認証キーの入力が必要か。パスワード付きの学会があり、そのどれも未入力なら true。
     */
    public static boolean shouldShowAutheKeyCheck(Context context) {
        // A missing context is treated as "no check needed" rather than failing.
        if (context == null) {
            return false;
        }
        return GakkaiPasswordChecker.hasNoOpenedGakkai(context);
    }

    /**
     * 認証キー入力画面を起動する。結果は AuthenticateNCARContract で requestCode 付きで返る。
     */
    public static void launchPWCheck(Context context, ActivityResultLauncher<Intent> launcher, int requestCode) {
        // Either argument being null makes the call a silent no-op, and no result will arrive.
        if (context == null || launcher == null) {
            return;
        }
        launcher.launch(buildIntent(context, AudioAuthKeyCheckActivity.class, requestCode));
    }

    @Override
    protected int getServiceType() {
        return NameCardStatus.TYPE_AUDIO;
    }

    @Override
    protected int getTitleRes() {
        return R.string.gates_audioAuthKeyTitle_ja;
    }

    @Override
    protected int getMessageRes() {
        return R.string.gates_authKeyMessage_ja;
    }

    @Override
    protected int getPasswordHintRes() {
        return R.string.gates_authKeyHint_ja;
    }

    @Override
    protected boolean usesNameCard() {
        // Tells the base class that this screen does not use the name card.
        return false;
    }

    @Override
    protected void onPasswordPassed() {
        // 一致した学会は checkPassword で入力済みとして記録済み
    }
}
