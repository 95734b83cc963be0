/*
 * Indeterminate spinner dialog that cannot be dismissed by tapping outside it; any other cancel
 * behavior is left to the caller.
 */
package jp.co.prineza.myschedule.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * アプリ共通の進捗ダイアログ (くるくる表示)。
 */
@SuppressWarnings("deprecation")
public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCanceledOnTouchOutside(false);
    }
}
