/*
 * Builds a password dialog that cannot be cancelled, whose OK button checks the typed text with
 * GakkaiPasswordChecker.checkAnyPassword and, on a match, stores KEY_TOP_AUTH_BYPASS = 1 through
 * SysSettei. The request code is kept in the fragment arguments, and each button hands it back by
 * searching the activity's fragment tree for a HomeFragment at click time. When no HomeFragment is
 * found, the outcome is not reported, but a matched password is still recorded.
 */
package jp.co.prineza.myschedule.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.List;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.util.GakkaiPasswordChecker;
import jp.co.prineza.myschedule.model.util.ResourceConverter;

/**
 * トップ認証(外部サイト)のパスワード確認ダイアログ。
 * 入力をイベントデータの学会パスワードと照合し、一致すればトップ認証の通過フラグ(sys_settei 60)を立てる。
 * 結果は同じ Activity の HomeFragment (onTopAuthPasswordPassed / Invalid / NegativeClick) に通知する。
 */
public class TopAuthPWCheckDialogFragment extends DialogFragment {

    /**
     * Key of the request code in the arguments Bundle; newInstance writes it and onCreateDialog
     * reads it back.
     */
    private static final String ARG_REQUEST_CODE = "requestCode";

    /**
     * Use this factory and not the constructor: requireArguments in onCreateDialog throws when no
     * arguments were set.
     */
    public static TopAuthPWCheckDialogFragment newInstance(int requestCode) {
        TopAuthPWCheckDialogFragment fragment = new TopAuthPWCheckDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int requestCode = requireArguments().getInt(ARG_REQUEST_CODE);
        final FragmentActivity activity = requireActivity();
        final EditText input = createPasswordField(this);
        FrameLayout container = new FrameLayout(activity);
        // Sides get 20 dp and the top half of that. For example, if getPixelFromDip gives 60 px,
        // the sides get 60, the top 30 and the bottom 0.
        int padding = Common.getPixelFromDip(activity, 20);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input);

        // Back presses and outside touches do not close the dialog, so it ends only through OK or
        // Cancel, and each of those reports a result.
        setCancelable(false);
        return new AlertDialog.Builder(activity)
                .setTitle(ResourceConverter.convertId(R.string.gates_passwordTitle_ja))
                .setMessage(ResourceConverter.convertId(R.string.gates_passwordMessage_ja))
                .setView(container)
                .setPositiveButton(ResourceConverter.convertId(R.string.ja_ok), (dialog, which) -> {
                    // HomeFragment is looked up when the button is pressed, so the instance
                    // attached at that moment receives the result.
                    HomeFragment home = findHomeFragment(activity.getSupportFragmentManager());
                    if (GakkaiPasswordChecker.checkAnyPassword(activity, input.getText().toString())) {
                        // The flag is written before notifying, so HomeFragment already finds it
                        // set. It is written even when no HomeFragment is found.
                        SysSettei.setSysSettei(activity, SysSettei.KEY_TOP_AUTH_BYPASS, 1);
                        if (home != null) {
                            home.onTopAuthPasswordPassed(requestCode);
                        }
                    } else if (home != null) {
                        home.onTopAuthPasswordInvalid(requestCode);
                    }
                })
                .setNegativeButton(ResourceConverter.convertId(R.string.ja_cancel), (dialog, which) -> {
                    HomeFragment home = findHomeFragment(activity.getSupportFragmentManager());
                    if (home != null) {
                        home.onTopAuthNegativeClick(requestCode);
                    }
                })
                .create();
    }

    /** パスワード入力欄を作る(音声用ダイアログと共通)。 */
    static EditText createPasswordField(DialogFragment fragment) {
        EditText input = new EditText(fragment.requireContext());
        // The password variation masks the typed characters; it is combined with TYPE_CLASS_TEXT
        // because a variation applies within a class.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setSingleLine(true);
        input.setHint(ResourceConverter.convertId(R.string.gates_passwordHint_ja));
        return input;
    }

    /** Activity のフラグメント(子を含む)から HomeFragment を探す。 */
    private static HomeFragment findHomeFragment(FragmentManager fm) {
        List<Fragment> fragments = fm.getFragments();
        for (Fragment f : fragments) {
            if (f instanceof HomeFragment) {
                return (HomeFragment) f;
            }
            // The search is depth first, so a HomeFragment earlier in the list wins over one
            // nested under a later sibling. Fragments that are not added are not searched into.
            if (f.isAdded()) {
                HomeFragment child = findHomeFragment(f.getChildFragmentManager());
                if (child != null) {
                    return child;
                }
            }
        }
        // Null when no fragment at any depth is a HomeFragment; both button handlers then skip the
        // notification.
        return null;
    }
}
