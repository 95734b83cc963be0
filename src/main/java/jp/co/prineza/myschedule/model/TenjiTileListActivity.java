/*
 * Exhibitor tile list screen whose own code only builds its launch intent, carrying the caller's
 * boolean under the extra key fromHome.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Exhibitor tile list (app-exhibitors link).
 */
public class TenjiTileListActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, boolean fromHome) {
        return new Intent(context, TenjiTileListActivity.class).putExtra("fromHome", fromHome);
    }
}
