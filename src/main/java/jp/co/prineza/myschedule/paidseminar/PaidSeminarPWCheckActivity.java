/*
 * Authentication screen for paid seminars built on PWCheckBaseActivity. Its hooks are overridden
 * so that the screen closes as passed only after the payment server confirms a purchase. A
 * name-card login and a matching society password both lead to onNameCardLoggedIn. That method
 * sends the item codes carried in the launch intent to CoreRMSServer with this activity as the
 * listener. The reply is handled in onOtherServerResult under REQUEST_PAYMENT.
 */
package jp.co.prineza.myschedule.paidseminar;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.model.PWCheckBaseActivity;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.namecard.NameCardStatus;

/**
 * 有料セミナーの認証画面。
 * NAME CARD の ID でログインした場合は、続けて決済サーバーで対象アイテムの購入を確認し、購入済みの時だけ通過する。
 * 学会パスワードだけでは通過しない: 一致した時も保存済みの NAME CARD の ID で購入を確認する。
 */
public class PaidSeminarPWCheckActivity extends PWCheckBaseActivity {

    /** アイテムコードのエクストラキー */
    private static final String EXTRA_ITEM_CDS = "itemCds";

    /**
     * 認証画面を起動する。結果は AuthenticateNCARContract で requestCode 付きで返る。
     * @param itemCds 購入確認するアイテムコード(カンマ区切り)
     */
    public static void launchPWCheck(Context context, ActivityResultLauncher<Intent> launcher,
                                     String itemCds, int requestCode) {
        // Without a context or a launcher, nothing is launched and no result will arrive.
        if (context == null || launcher == null) {
            return;
        }
        Intent intent = buildIntent(context, PaidSeminarPWCheckActivity.class, requestCode);
        // The item codes travel only in this extra and are read back in onNameCardLoggedIn.
        intent.putExtra(EXTRA_ITEM_CDS, itemCds);
        launcher.launch(intent);
    }

    @Override
    protected int getServiceType() {
        return NameCardStatus.TYPE_PAID_SEMINAR;
    }

    @Override
    protected int getTitleRes() {
        return R.string.gates_paidSeminarAuthTitle_ja;
    }

    /** 通過フラグは立てない(購入確認でのみ通過する)。 */
    @Override
    protected void onPasswordPassed() {
    }

    /** 学会パスワードが一致した時も、購入を確認してから通過させる。 */
    @Override
    protected void passWithPassword() {
        // A correct password alone never passes; it triggers the same purchase check, using the
        // name-card ID already stored for this service.
        onNameCardLoggedIn();
    }

    /** NAME CARD ログイン後、購入を確認する。アイテムコードが無ければ通過させない。 */
    @Override
    protected void onNameCardLoggedIn() {
        String itemCds = getIntent().getStringExtra(EXTRA_ITEM_CDS);
        // With no item codes there is nothing to confirm, so the not-purchased message is shown
        // and no request is sent.
        if (StringUtils.isEmpty(itemCds)) {
            showAlertDialog("", getString(ResourceConverter.convertId(R.string.gates_notPurchased_ja)));
            return;
        }
        CoreRMSServer.postPaymentAsync(this, this, itemCds, REQUEST_PAYMENT);
    }

    @Override
    protected void onOtherServerResult(Tuple3<Integer, String, String> result, int requestCode) {
        // Results for other request codes are left to other handlers and ignored here.
        if (requestCode != REQUEST_PAYMENT) {
            return;
        }
        // result.second is the status string. "200" passes. "402" reports not purchased. "404"
        // logs out the paid-seminar ID, so the next try needs a fresh login. Anything else,
        // including the "" from the offline path, shows the message in result.third.
        switch (result.second) {
            case "200":
                finishPassed();
                break;
            case "402":
                showAlertDialog("", getString(ResourceConverter.convertId(R.string.gates_notPurchased_ja)));
                break;
            case "404":
                NameCardStatus.logout(this, NameCardStatus.TYPE_PAID_SEMINAR);
                showAlertDialog("", getString(ResourceConverter.convertId(R.string.gates_loginIdUnknown_ja)));
                break;
            default:
                showAlertDialog("", result.third);
                break;
        }
    }
}
