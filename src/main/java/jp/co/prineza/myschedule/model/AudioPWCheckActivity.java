/*
 * Configures PWCheckBaseActivity for audio authentication with the audio service type and its own
 * title, leaving the message and hint to the base class. Its only extra step records a passed
 * password as KEY_AUDIO_BYPASS = 1.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.namecard.NameCardStatus;

/**
 * 音声/ライブ配信・視聴履歴の認証画面。
 * NAME CARD の ID でログインするか、学会パスワードを入力して通過する(sys_settei 52 = 1 を記録)。
 */
public class AudioPWCheckActivity extends PWCheckBaseActivity {

    /**
     * 認証画面を起動する。結果は AuthenticateNCARContract で requestCode 付きで返る。
     */
    public static void launchPWCheck(Context context, ActivityResultLauncher<Intent> launcher, int requestCode) {
        // Either argument being null makes the call a silent no-op, and no result will arrive.
        if (context == null || launcher == null) {
            return;
        }
        launcher.launch(buildIntent(context, AudioPWCheckActivity.class, requestCode));
    }

    @Override
    protected int getServiceType() {
        return NameCardStatus.TYPE_AUDIO;
    }

    @Override
    protected int getTitleRes() {
        return R.string.gates_audioAuthTitle_ja;
    }

    @Override
    protected void onPasswordPassed() {
        // Written on every pass; the value is overwritten, not accumulated.
        SysSettei.setSysSettei(this, SysSettei.KEY_AUDIO_BYPASS, 1);
    }
}
