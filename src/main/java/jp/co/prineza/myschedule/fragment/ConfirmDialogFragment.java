/*
 * Shows a two-button confirmation and reports which button was pressed, tagged with the caller's
 * request code, to each ConfirmDialogListener among the target or parent fragment and the host
 * Activity. All settings travel in the fragment arguments, so a recreated dialog keeps its labels
 * and code. findListeners is package-visible and also serves AlertDialogFragment, so both dialogs
 * find their receivers the same way.
 */
package jp.co.prineza.myschedule.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.model.util.ResourceConverter;

/**
 * 肯定・否定の 2 ボタンの確認ダイアログ。
 * 押されたボタンは、リクエストコード付きで ConfirmDialogListener を実装した
 * 親(ターゲット)フラグメントとホスト Activity に通知する。
 * 戻るキーで閉じた場合は、ホスト Activity が DialogInterface.OnCancelListener なら onCancel を呼ぶ。
 */
public class ConfirmDialogFragment extends DialogFragment {

    /** 結果を受け取る側が実装するインターフェース */
    public interface ConfirmDialogListener {
        void onConfirmDialogPositiveClick(int requestCode);

        void onConfirmDialogNegativeClick(int requestCode);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";
    private static final String ARG_REQUEST_CODE = "requestCode";

    /**
     * @param title タイトル (空ならタイトルなし)
     * @param message 本文
     * @param positiveRes 肯定ボタンの文字列リソース (0 なら OK)
     * @param negativeRes 否定ボタンの文字列リソース (0 ならキャンセル)
     * @param requestCode 結果に付けて返すコード
     */
    public static ConfirmDialogFragment newInstance(CharSequence title, CharSequence message,
            int positiveRes, int negativeRes, int requestCode) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putCharSequence(ARG_TITLE, title);
        args.putCharSequence(ARG_MESSAGE, message);
        args.putInt(ARG_POSITIVE, positiveRes);
        args.putInt(ARG_NEGATIVE, negativeRes);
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
        int negativeRes = args.getInt(ARG_NEGATIVE);
        // The code is read once and captured by both click handlers, so each press reports the
        // code given to newInstance.
        final int requestCode = args.getInt(ARG_REQUEST_CODE);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireActivity());
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        // A nonzero resource id is used as given. A value of 0 falls back to the OK string
        // resolved by ResourceConverter.convertId.
        builder.setPositiveButton(positiveRes != 0 ? positiveRes : ResourceConverter.convertId(R.string.ja_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (ConfirmDialogListener listener : findListeners(ConfirmDialogFragment.this, ConfirmDialogListener.class)) {
                            listener.onConfirmDialogPositiveClick(requestCode);
                        }
                    }
                });
        // The negative label follows the same rule, falling back to the cancel string.
        builder.setNegativeButton(negativeRes != 0 ? negativeRes : ResourceConverter.convertId(R.string.ja_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        for (ConfirmDialogListener listener : findListeners(ConfirmDialogFragment.this, ConfirmDialogListener.class)) {
                            listener.onConfirmDialogNegativeClick(requestCode);
                        }
                    }
                });
        return builder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        Activity activity = getActivity();
        // Only the Activity hears about a cancel. Fragment listeners get neither a positive nor a
        // negative callback in that case.
        if (activity instanceof DialogInterface.OnCancelListener) {
            ((DialogInterface.OnCancelListener) activity).onCancel(dialog);
        }
    }

    /** 親(ターゲット)フラグメントと Activity のうち、type を実装しているもの (AlertDialogFragment も使う) */
    @SuppressWarnings("deprecation")
    static <T> List<T> findListeners(DialogFragment fragment, Class<T> type) {
        List<T> list = new ArrayList<>();
        // A target fragment takes priority over the parent fragment. When neither exists, owner is
        // null and isInstance rejects it.
        Fragment owner = fragment.getTargetFragment() != null ? fragment.getTargetFragment() : fragment.getParentFragment();
        if (type.isInstance(owner)) {
            list.add(type.cast(owner));
        }
        Activity activity = fragment.getActivity();
        // The Activity is checked separately, so both the owner fragment and the Activity can be
        // notified, the owner first. When neither implements type, the list is empty and no one is
        // told.
        if (type.isInstance(activity)) {
            list.add(type.cast(activity));
        }
        return list;
    }
}
