/*
 * Shows the OnePAS settings list. Each row opens a confirmation dialog, and a confirmed choice
 * either logs the member out or starts the member inquiry. The dialog is shown in the Activity's
 * fragment manager, so the host Activity is the receiver that findListeners can reach. The host
 * then calls onConfirmPositiveClick or onConfirmNegativeClick here with the same id. The header
 * title is set each time the fragment becomes visible, either on start or when it stops being
 * hidden.
 */
package jp.co.prineza.myschedule.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.commondb.TrnMemberInfo;
import jp.co.prineza.myschedule.onepas.OnePasMainActivity;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;

/**
 * OnePAS 設定タブ.
 * ログアウトと会員お問い合わせの一覧。どちらも確認ダイアログ(ホスト OnePasMainActivity が結果を
 * onConfirmPositiveClick / onConfirmNegativeClick に渡す)の後に実行する。
 */
public class ContainerSettingListFragment extends Fragment {

    /** 確認ダイアログのタグ */
    private static final String TAG_CONFIRM = "container_setting_confirm";

    /** 一覧の並び(確認ダイアログの種別) */
    private static final int[] ITEMS = {
            OnePasMainActivity.CONFIRM_LOGOUT,
            OnePasMainActivity.CONFIRM_MEMBER_INQUIRY
    };

    /**
     * An empty public constructor is needed so the framework can recreate the fragment.
     */
    public ContainerSettingListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        ListView listView = new ListView(context);
        String[] labels = new String[ITEMS.length];
        // Labels follow ITEMS, so a clicked position maps straight back to its confirmation id.
        for (int i = 0; i < ITEMS.length; i++) {
            labels[i] = getString(labelRes(ITEMS[i]));
        }
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener((parent, view, position, id) -> showConfirm(ITEMS[position]));
        return listView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A hidden fragment must not take over the header; onHiddenChanged sets it once the
        // fragment is shown.
        if (!isHidden()) {
            changeHeaderTitle();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            changeHeaderTitle();
        }
    }

    /**
     * 確認ダイアログ OK.
     *
     * @param id 種別(1 ログアウト、2 会員お問い合わせ)
     */
    public void onConfirmPositiveClick(int id) {
        FragmentActivity activity = getActivity();
        // Results that arrive while detached or under another host are ignored.
        if (!(activity instanceof OnePasMainActivity)) {
            return;
        }
        OnePasMainActivity main = (OnePasMainActivity) activity;
        switch (id) {
            case OnePasMainActivity.CONFIRM_LOGOUT:
                // Local login data is cleared before the activity finishes and moves to the OnePAS
                // login screen.
                logout(main);
                main.finishAndStartOnePasLogin();
                break;
            case OnePasMainActivity.CONFIRM_MEMBER_INQUIRY:
                // The contact scheme followed by a colon is passed as the link to open.
                main.startFunctions(OnePasMainActivity.SCHEME_APP_CONTACT + ":");
                break;
            default:
                break;
        }
    }

    /**
     * 確認ダイアログ キャンセル(何もしない).
     *
     * @param id 種別
     */
    public void onConfirmNegativeClick(int id) {
    }

    /**
     * ユーザーID・会員情報・会員写真を消去する.
     */
    private static void logout(Context context) {
        // Clears the user id first, then the stored member info, then the saved photo.
        SysLogin.setUserId(context, "");
        TrnMemberInfo.delete(context);
        OnePasCommon.deletePhoto(context);
    }

    private void changeHeaderTitle() {
        FragmentActivity activity = getActivity();
        if (activity instanceof OnePasMainActivity) {
            ((OnePasMainActivity) activity).setHeader(getText(R.string.onepas_settings), true);
        }
    }

    private void showConfirm(int id) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        // After state is saved the dialog cannot be shown, so the tap is ignored.
        if (fm.isStateSaved()) {
            return;
        }
        // The id doubles as the request code, so the result comes back as the same CONFIRM value.
        ConfirmDialogFragment.newInstance(getString(labelRes(id)), getString(messageRes(id)),
                R.string.op_ok, R.string.op_cancel, id).show(fm, TAG_CONFIRM);
    }

    private static int labelRes(int id) {
        // Any id other than logout maps to the inquiry strings, so a new entry in ITEMS needs its
        // own case here and in messageRes.
        return id == OnePasMainActivity.CONFIRM_LOGOUT ? R.string.onepas_logout : R.string.onepas_memberInquiry;
    }

    private static int messageRes(int id) {
        return id == OnePasMainActivity.CONFIRM_LOGOUT ? R.string.onepas_logoutConfirm : R.string.onepas_memberInquiryConfirm;
    }
}
