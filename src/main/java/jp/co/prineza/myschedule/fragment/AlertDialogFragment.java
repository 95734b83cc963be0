/*
 * Shows a message dialog with a single confirm button and reports the press and the closing to the
 * listeners found by ConfirmDialogFragment.findListeners. Title, message, button label and request
 * code are kept in the fragment arguments, so a dialog recreated after rotation shows the same
 * content and reports the same code. A button press is reported first and the dismissal after it.
 * Closing with the back key reports only the dismissal.
 */
package jp.co.prineza.myschedule.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import jp.co.prineza.isoukai31.R;

/**
 * OK ボタンだけのアラートダイアログ。
 * OK と消滅は、リクエストコード付きで AlertDialogListener を実装した
 * 親(ターゲット)フラグメントとホスト Activity に通知する。
 */
public class AlertDialogFragment extends DialogFragment {

    /** 結果を受け取る側が実装するインターフェース */
    public interface AlertDialogListener {
        /** OK ボタンが押された */
        void onDialogPositiveClick(int requestCode);

        /** ダイアログが閉じられた (OK、戻るキーとも) */
        void onDismiss(int requestCode);
    }

    /** 結果の通知が要らない場合のリクエストコード */
    public static final int REQUEST_NONE = -1;

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_REQUEST_CODE = "requestCode";

    /**
     * Passes 0 as the button resource, which onCreateDialog replaces with the default OK label.
     */
    public static AlertDialogFragment newInstance(CharSequence title, CharSequence message, int requestCode) {
        return newInstance(title, message, 0, requestCode);
    }

    /**
     * @param positiveRes OK ボタンの文字列リソース (0 なら "OK")
     */
    public static AlertDialogFragment newInstance(CharSequence title, CharSequence message,
            int positiveRes, int requestCode) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putInt(ARG_POSITIVE, positiveRes);
        args.putInt(ARG_REQUEST_CODE, requestCode);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        CharSequence title = args.getCharSequence(ARG_TITLE);
        int positiveRes = args.getInt(ARG_POSITIVE);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        // An empty or null title leaves the dialog without a title instead of showing a blank one.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        builder.setPositiveButton(positiveRes != 0 ? positiveRes : R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The code is read at click time, and listeners receive REQUEST_NONE as
                        // well, because nothing filters it out here.
                        int requestCode = getRequestCode();
                        for (AlertDialogListener listener : ConfirmDialogFragment.findListeners(AlertDialogFragment.this, AlertDialogListener.class)) {
                            listener.onDialogPositiveClick(requestCode);
                        }
                    }
                });
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // 画面回転などで作り直すときは閉じたことにしない
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached, and during a configuration change the
        // dialog is recreated. Neither case counts as the user closing the dialog, and a finishing
        // activity is skipped too.
        if (activity == null || activity.isChangingConfigurations() || activity.isFinishing()) {
            return;
        }
        int requestCode = getRequestCode();
        for (AlertDialogListener listener : ConfirmDialogFragment.findListeners(this, AlertDialogListener.class)) {
            listener.onDismiss(requestCode);
        }
    }

    /**
     * Falls back to REQUEST_NONE when the arguments or the key are missing, for example for an
     * instance not made by newInstance.
     */
    private int getRequestCode() {
        Bundle args = getArguments();
        return args != null ? args.getInt(ARG_REQUEST_CODE, REQUEST_NONE) : REQUEST_NONE;
    }
}
