/*
 * Asks for a password in a dialog that cannot be cancelled and, on OK, checks it with
 * GakkaiPasswordChecker.checkAnyPassword. A match stores the audio bypass setting through
 * SysSettei before the result is posted, so a screen that reacts to the result can already read
 * the flag. The result goes to an OnCheckPasswordViewModel from the Activity's ViewModelProvider,
 * which outlives this dialog and lets the requesting screen observe it. Cancel posts nothing.
 */
package jp.co.prineza.myschedule.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.util.GakkaiPasswordChecker;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.viewmodel.OnCheckPasswordDto;
import jp.co.prineza.myschedule.viewmodel.OnCheckPasswordViewModel;

/**
 * 音声/ライブ配信・視聴履歴のパスワード確認ダイアログ。
 * 入力をイベントデータの学会パスワードと照合し、一致すれば音声の通過フラグ(sys_settei 52)を立てる。
 * 結果は Activity スコープの OnCheckPasswordViewModel (キー指定があればそのキー) に (requestCode, 1 | 2) で渡す。
 */
public class AudioPWCheckDialogFragment extends DialogFragment {

    private static final String TAG = "audio_pw_checker_dialog";
    private static final String ARG_REQUEST_CODE = "requestCode";
    private static final String ARG_VIEW_MODEL_KEY = "viewModelKey";

    /**
     * ダイアログを表示する。表示中のものは閉じてから出し直す。
     * @param viewModelKey OnCheckPasswordViewModel のキー(null なら既定のキー)
     */
    public static void showDialog(FragmentManager fm, int requestCode, String viewModelKey) {
        // Showing a fragment after state is saved would throw, so the request is dropped silently.
        // A null manager is ignored as well.
        if (fm == null || fm.isStateSaved()) {
            return;
        }
        DialogFragment old = (DialogFragment) fm.findFragmentByTag(TAG);
        // Only one instance under TAG is kept: an open one is closed and replaced, and any input
        // typed into it is lost.
        if (old != null) {
            old.dismiss();
        }
        AudioPWCheckDialogFragment fragment = new AudioPWCheckDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        args.putString(ARG_VIEW_MODEL_KEY, viewModelKey);
        fragment.setArguments(args);
        fragment.show(fm, TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int requestCode = requireArguments().getInt(ARG_REQUEST_CODE);
        final String key = requireArguments().getString(ARG_VIEW_MODEL_KEY);
        final FragmentActivity activity = requireActivity();
        final EditText input = TopAuthPWCheckDialogFragment.createPasswordField(this);
        FrameLayout container = new FrameLayout(activity);
        // The side padding is 20dp converted to pixels by Common.getPixelFromDip, with half of it
        // on top and none below.
        int padding = Common.getPixelFromDip(activity, 20);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input);

        // The back key and taps outside cannot close the dialog, so the user must choose OK or
        // Cancel.
        setCancelable(false);
        return new AlertDialog.Builder(activity)
                .setTitle(ResourceConverter.convertId(R.string.gates_passwordTitle_ja))
                .setMessage(ResourceConverter.convertId(R.string.gates_passwordMessage_ja))
                .setView(container)
                .setPositiveButton(ResourceConverter.convertId(R.string.ja_ok), (dialog, which) -> {
                    boolean passed = GakkaiPasswordChecker.checkAnyPassword(activity, input.getText().toString());
                    if (passed) {
                        // The flag is written only on success, so a failed attempt leaves any
                        // earlier value as it was.
                        SysSettei.setSysSettei(activity, SysSettei.KEY_AUDIO_BYPASS, 1);
                    }
                    ViewModelProvider provider = new ViewModelProvider(activity);
                    // The observer must use the same key, because a keyed instance and the default
                    // one are separate ViewModels in the Activity's store.
                    OnCheckPasswordViewModel model = (key != null)
                            ? provider.get(key, OnCheckPasswordViewModel.class)
                            : provider.get(OnCheckPasswordViewModel.class);
                    model.setResult(requestCode,
                            passed ? OnCheckPasswordDto.RESULT_PASSED : OnCheckPasswordDto.RESULT_INVALID);
                })
                .setNegativeButton(ResourceConverter.convertId(R.string.ja_cancel), null)
                .create();
    }
}
