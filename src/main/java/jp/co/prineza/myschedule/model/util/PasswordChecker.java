/*
 * Checks the society password before an abstract is opened. showPasswordCheckDialog looks up the
 * society id of the abstract's session in the local SQLite database and hands it to
 * GakkaiPasswordChecker. When the check passes, it starts AbstractsActivity with the optional item
 * list and the image-cache flag as extras. An invalid password or a negative click does nothing.
 * The cache flag is read only when the intent is built, so enableKeepImageLoaderCache must be
 * called before the check passes.
 */
package jp.co.prineza.myschedule.model.util;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.model.AbstractsActivity;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * 演題を開く前の学会パスワード確認。
 * 演題のセッションの学会(trn_session.fk_mst_gakkai)のパスワードを GakkaiPasswordChecker で確認し、
 * 通過した場合に抄録画面(AbstractsActivity)を開く。
 */
public class PasswordChecker {

    /** 抄録画面に渡す、前後に移動できる演題IDの一覧のエクストラキー */
    public static final String EXTRA_ITEMS = "items";

    /** 抄録画面を閉じても画像キャッシュを消さない指定のエクストラキー */
    public static final String EXTRA_KEEP_IMAGE_LOADER_CACHE = "keepImageLoaderCache";

    private final Activity mActivity;
    private final String mEndaiId;
    private final String mItems;
    /**
     * Defaults to false; once set, it is never cleared for this instance.
     */
    private boolean mKeepImageLoaderCache = false;

    /**
     * @param activity 表示元
     * @param endaiId 演題ID
     * @param items 抄録画面で前後に移動できる演題IDの一覧(なければ null)
     */
    public PasswordChecker(Activity activity, String endaiId, String items) {
        mActivity = activity;
        mEndaiId = endaiId;
        mItems = items;
    }

    /** 抄録画面を閉じても画像キャッシュを消さないようにする。 */
    public void enableKeepImageLoaderCache() {
        mKeepImageLoaderCache = true;
    }

    /** 学会パスワードを確認し、通過すれば抄録画面を開く。 */
    public void showPasswordCheckDialog() {
        final Activity activity = mActivity;
        // With no Activity or no abstract id, no dialog is shown and nothing happens.
        if (activity == null || StringUtils.isEmpty(mEndaiId)) {
            return;
        }
        // getGakkaiId runs a database query synchronously on the calling thread and returns -1
        // when no society is found.
        GakkaiPasswordChecker checker = new GakkaiPasswordChecker(activity, getGakkaiId(),
                R.string.ja_passwordErrorTitle);
        checker.setDialogInterfaceOnClickListener(new AlertDialogOnPasswordListener() {
            @Override
            public void onDialogPasswordPassed() {
                startAbstracts(activity);
            }

            @Override
            public void onDialogPasswordInvalid() {
            }

            @Override
            public void onDialogNegativeClick() {
            }
        });
        checker.showPasswordCheckDialog();
    }

    private void startAbstracts(Activity activity) {
        // The check can pass after the user has left the screen, so nothing is started from a
        // finishing Activity.
        if (activity.isFinishing()) {
            return;
        }
        Intent intent = AbstractsActivity.createIntent(activity, mEndaiId);
        // createIntent can return null, and in that case no screen opens.
        if (intent == null) {
            return;
        }
        if (mItems != null) {
            intent.putExtra(EXTRA_ITEMS, mItems);
        }
        // Always put, so the extra is an explicit false unless enableKeepImageLoaderCache was
        // called.
        intent.putExtra(EXTRA_KEEP_IMAGE_LOADER_CACHE, mKeepImageLoaderCache);
        activity.startActivity(intent);
    }

    /** 演題のセッションの学会IDを返す。見つからなければ -1。 */
    private int getGakkaiId() {
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(mActivity);
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            // The abstract is joined to its session to reach the society column; the id is bound
            // as a parameter, and only the first row is read.
            try (Cursor c = db.rawQuery("SELECT ts.fk_mst_gakkai FROM trn_endai AS te"
                            + " JOIN trn_session AS ts ON te.fk_trn_session = ts.pk_trn_session"
                            + " WHERE te.pk_trn_endai = ?",
                    new String[] {mEndaiId})) {
                // A NULL society column is treated like a missing row and falls through to -1.
                if (c.moveToFirst() && !c.isNull(0)) {
                    return c.getInt(0);
                }
            }
        } catch (SQLiteException e) {
            return -1;
        } finally {
            // The helper is closed on every path, including the return from inside the
            // try-with-resources, after the cursor has been closed.
            helper.close();
        }
        return -1;
    }
}
