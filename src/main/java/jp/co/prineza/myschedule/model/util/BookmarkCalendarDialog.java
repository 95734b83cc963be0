/*
 * Shows a one-time notice before the first bookmark and remembers in SharedPreferences that it was
 * accepted. Callers check shouldShowDialog, construct with an activity, set the listener and call
 * showDialog. Only OK stores the flag and runs the listener, so after Cancel the notice is shown
 * again next time.
 */
package jp.co.prineza.myschedule.model.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import jp.co.prineza.isoukai31.R;

/**
 * セッションを初めてマイリストに登録する時に、端末のカレンダーにも登録されることを知らせるダイアログ。
 * OK で既読を記録して登録処理(リスナ)へ進む。キャンセルでは登録しない。
 */
public class BookmarkCalendarDialog {

    private static final String PREF_NAME = "bookmark_calendar";
    private static final String KEY_SHOWN = "dialog_shown";

    private final Activity mActivity;
    private DialogInterface.OnClickListener mListener;

    /** まだ一度も案内していなければ true。 */
    public static boolean shouldShowDialog(Activity activity) {
        if (activity == null) {
            return false;
        }
        // An absent key counts as never shown.
        return !prefs(activity).getBoolean(KEY_SHOWN, false);
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context, so every activity reads and writes the same file.
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public BookmarkCalendarDialog(Activity activity) {
        mActivity = activity;
    }

    /** OK 時に呼ぶリスナ(登録処理)。 */
    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        mListener = listener;
    }

    public void showDialog() {
        final Activity activity = mActivity;
        // A missing or finishing activity cannot host the dialog; nothing is shown and the
        // listener is not called.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(ResourceConverter.convertId(R.string.gates_bookmarkCalendarTitle_ja))
                .setMessage(ResourceConverter.convertId(R.string.gates_bookmarkCalendarMessage_ja))
                .setPositiveButton(ResourceConverter.convertId(R.string.ja_ok), (dialog, which) -> {
                    // The flag is written before the listener runs, so the notice stays marked
                    // even if the listener fails.
                    prefs(activity).edit().putBoolean(KEY_SHOWN, true).apply();
                    // The listener is optional; without one, OK only records the flag.
                    if (mListener != null) {
                        mListener.onClick(dialog, which);
                    }
                })
                .setNegativeButton(ResourceConverter.convertId(R.string.ja_cancel), null)
                .show();
    }
}
