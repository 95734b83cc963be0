/*
 * Gates access to a gakkai row in mst_gakkai by password. showPasswordCheckDialog first asks
 * isGakkaiOpen. If the gakkai is open, it reports a pass at once. Otherwise it shows a password
 * dialog whose OK button runs checkPassword and reports pass, or shows an error and reports
 * invalid. Cancel reports a negative click. The static helpers each open their own
 * MySQLiteOpenHelper and close it in finally, and a correct entry is stored as input_password =
 * password so later checks pass without a dialog.
 */
package jp.co.prineza.myschedule.model.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * 学会パスワード確認ダイアログ。
 * mst_gakkai.password が空、または以前に正しいパスワードが入力済み(input_password = password)の学会は
 * ダイアログを出さずに通過とする。それ以外はパスワードを入力させ、一致すれば input_password に記録して通過。
 * 学会が見つからない場合は、いずれかの学会のパスワードとの一致を求める(パスワードの無いイベントでは通過)。
 */
public class GakkaiPasswordChecker {

    private final Activity mActivity;
    private final int mGakkaiId;
    private final int mTitleResId;
    /**
     * Optional. It must be set before showPasswordCheckDialog, and with none set the outcome is
     * not reported.
     */
    private AlertDialogOnPasswordListener mListener;

    /**
     * @param activity 表示元
     * @param gakkaiId 学会ID(mst_gakkai.pk_mst_gakkai)
     * @param titleResId パスワード不一致時のエラーダイアログのタイトル
     */
    public GakkaiPasswordChecker(Activity activity, int gakkaiId, int titleResId) {
        mActivity = activity;
        mGakkaiId = gakkaiId;
        mTitleResId = titleResId;
    }

    public void setDialogInterfaceOnClickListener(AlertDialogOnPasswordListener listener) {
        mListener = listener;
    }

    /**
     * 必要ならパスワード入力ダイアログを表示し、結果をリスナへ通知する。
     */
    public void showPasswordCheckDialog() {
        final Activity activity = mActivity;
        // Nothing is shown and no callback runs when the activity is gone or finishing.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The database is queried on the calling thread.
        if (isGakkaiOpen(activity, mGakkaiId)) {
            if (mListener != null) {
                mListener.onDialogPasswordPassed();
            }
            return;
        }

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setSingleLine(true);
        input.setHint(ResourceConverter.convertId(R.string.gates_passwordHint_ja));
        FrameLayout container = new FrameLayout(activity);
        // The field is inset 20 dp at the sides and half that at the top.
        int padding = Common.getPixelFromDip(activity, 20);
        container.setPadding(padding, padding / 2, padding, 0);
        container.addView(input);

        // Not cancelable, so the dialog closes only through OK or Cancel, and each of them reports
        // to the listener.
        new AlertDialog.Builder(activity)
                .setTitle(ResourceConverter.convertId(R.string.gates_passwordTitle_ja))
                .setMessage(ResourceConverter.convertId(R.string.gates_passwordMessage_ja))
                .setView(container)
                .setCancelable(false)
                .setPositiveButton(ResourceConverter.convertId(R.string.ja_ok), (dialog, which) -> {
                    String password = input.getText().toString();
                    // On success checkPassword records the entry, so the next isGakkaiOpen returns
                    // true without asking again.
                    if (checkPassword(activity, mGakkaiId, password)) {
                        if (mListener != null) {
                            mListener.onDialogPasswordPassed();
                        }
                    } else {
                        // The password dialog is not reopened; the caller decides what to do
                        // through onDialogPasswordInvalid.
                        showInvalidDialog(activity);
                        if (mListener != null) {
                            mListener.onDialogPasswordInvalid();
                        }
                    }
                })
                .setNegativeButton(ResourceConverter.convertId(R.string.ja_cancel), (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onDialogNegativeClick();
                    }
                })
                .show();
    }

    private void showInvalidDialog(Activity activity) {
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(ResourceConverter.convertId(mTitleResId))
                .setMessage(ResourceConverter.convertId(R.string.gates_passwordInvalid_ja))
                .setPositiveButton(ResourceConverter.convertId(R.string.ja_ok), null)
                .show();
    }

    /*-----------------------------------------------------------------------
     * 学会パスワード (mst_gakkai.password / input_password)
     *-----------------------------------------------------------------------*/

    /**
     * 学会が開いているか(パスワードなし、または入力済み)。
     * 学会が見つからない場合は、パスワード付きの学会が一つも無ければ開いているとみなす。
     */
    public static boolean isGakkaiOpen(Context context, int gakkaiId) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            try (Cursor c = db.rawQuery(
                    "SELECT password, input_password FROM mst_gakkai WHERE pk_mst_gakkai = ?",
                    new String[] {Integer.toString(gakkaiId)})) {
                if (c.moveToFirst()) {
                    // NULL columns count as "".
                    String password = c.isNull(0) ? "" : c.getString(0);
                    String inputPassword = c.isNull(1) ? "" : c.getString(1);
                    // For example, password "abc" with input_password "abc" is open, and an empty
                    // or NULL password is always open.
                    return password.isEmpty() || password.equals(inputPassword);
                }
            }
            // This point is reached only when no row has the given id.
            try (Cursor c = db.rawQuery(
                    "SELECT COUNT(*) FROM mst_gakkai WHERE IFNULL(password, '') <> ''", null)) {
                // The gakkai is open only when no row in the table has a non-empty password.
                return c.moveToFirst() && c.getInt(0) == 0;
            }
        } catch (SQLiteException e) {
            // A database error counts as closed, which leads to the password dialog.
            return false;
        } finally {
            helper.close();
        }
    }

    /**
     * 入力されたパスワードを学会のパスワードと照合し、一致すれば入力済みとして記録する。
     * 学会が見つからない場合は、いずれかの学会のパスワードとの一致で判定する。
     */
    public static boolean checkPassword(Context context, int gakkaiId, String password) {
        // Empty input is rejected before any lookup, even for a gakkai whose stored password is
        // empty.
        if (StringUtils.isEmpty(password)) {
            return false;
        }
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            boolean exists;
            try (Cursor c = db.rawQuery("SELECT password FROM mst_gakkai WHERE pk_mst_gakkai = ?",
                    new String[] {Integer.toString(gakkaiId)})) {
                exists = c.moveToFirst();
                if (exists) {
                    String stored = c.isNull(0) ? "" : c.getString(0);
                    if (stored.isEmpty() || !stored.equals(password)) {
                        // An empty stored password returns true without recording anything. For
                        // stored "abc", input "abd" returns false, while "abc" falls through to
                        // the update.
                        return stored.isEmpty();
                    }
                }
            }
            if (exists) {
                // input_password is copied from the password column, which equals the typed text
                // at this point.
                db.execSQL("UPDATE mst_gakkai SET input_password = password WHERE pk_mst_gakkai = ?",
                        new Object[] {gakkaiId});
                return true;
            }
        } catch (SQLiteException e) {
            // The finally block closes this helper before checkAnyPassword opens its own.
            return false;
        } finally {
            helper.close();
        }
        // Reached only when no row has the given id, so any gakkai with a matching password lets
        // the entry pass.
        return checkAnyPassword(context, password);
    }

    /**
     * 入力されたパスワードがいずれかの学会のパスワード(空でないもの)と一致するか。
     * 一致した学会は入力済みとして記録する。
     */
    public static boolean checkAnyPassword(Context context, String password) {
        if (StringUtils.isEmpty(password)) {
            return false;
        }
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            List<String> ids = new ArrayList<>();
            try (Cursor c = db.rawQuery(
                    "SELECT pk_mst_gakkai FROM mst_gakkai WHERE IFNULL(password, '') <> '' AND password = ?",
                    new String[] {password})) {
                while (c.moveToNext()) {
                    ids.add(c.getString(0));
                }
            }
            // Ids are collected first so the updates run after the cursor has been closed. Every
            // row sharing the typed password is recorded.
            for (String id : ids) {
                db.execSQL("UPDATE mst_gakkai SET input_password = password WHERE pk_mst_gakkai = ?",
                        new Object[] {id});
            }
            return !ids.isEmpty();
        } catch (SQLiteException e) {
            return false;
        } finally {
            helper.close();
        }
    }

    /**
     * パスワード付きの学会があり、そのどれにもまだ正しいパスワードが入力されていないか。
     */
    public static boolean hasNoOpenedGakkai(Context context) {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // The SUM counts rows whose stored entry matches. A NULL input_password makes the
            // comparison NULL, which falls to ELSE 0.
            try (Cursor c = db.rawQuery("SELECT COUNT(*), "
                    + "SUM(CASE WHEN input_password = password THEN 1 ELSE 0 END) "
                    + "FROM mst_gakkai WHERE IFNULL(password, '') <> ''", null)) {
                // Example: 3 rows with passwords and none entered gives true, one entered gives
                // false, and no rows with passwords gives false.
                return c.moveToFirst() && c.getInt(0) > 0 && c.getInt(1) == 0;
            }
        } catch (SQLiteException e) {
            // A database error counts as no gakkai opened.
            return true;
        } finally {
            helper.close();
        }
    }
}
