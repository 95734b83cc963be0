package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Seminar list: kind 1 luncheon seminars (app-luncheon), 2 instruction seminars (app-instruction).
 */
public class LuncheonActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, int kind, String title) {
        return new Intent(context, LuncheonActivity.class).putExtra("kind", kind).putExtra(EXTRA_TITLE, title);
    }
}
