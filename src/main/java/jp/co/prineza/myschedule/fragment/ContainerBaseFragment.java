/*
 * Base fragment for the OnePAS container screens that gives subclasses a guarded way to show a
 * one-button message dialog in the child fragment manager.
 */
package jp.co.prineza.myschedule.fragment;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * OnePas (コンテナ) 画面のフラグメントの基底クラス。
 */
public abstract class ContainerBaseFragment extends Fragment {

    private static final String TAG_ALERT_DIALOG = "container_fragment_alert_dialog";

    /**
     * OK ボタンのみのアラートダイアログを表示する。
     * 画面の状態保存後は表示しない。
     * @param title タイトル (空ならタイトルなし)
     * @param msg 本文
     */
    public void showAlertDialog(String title, String msg) {
        // A fragment that is not attached has no child manager to use. After state is saved,
        // showing would throw, so the message is dropped.
        if (!isAdded()) {
            return;
        }
        FragmentManager fm = getChildFragmentManager();
        if (fm.isStateSaved()) {
            return;
        }
        // The dialog lives in the child manager, so this fragment is its parent. It receives
        // callbacks with REQUEST_NONE if a subclass implements AlertDialogListener.
        AlertDialogFragment.newInstance(title, msg, AlertDialogFragment.REQUEST_NONE)
                .show(fm, TAG_ALERT_DIALOG);
    }
}
