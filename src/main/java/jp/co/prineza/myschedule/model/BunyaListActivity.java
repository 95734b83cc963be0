package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Presentation list of one field (mst_bunya).
 */
public class BunyaListActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, int bunyaId) {
        return new Intent(context, BunyaListActivity.class).putExtra("bunyaId", bunyaId);
    }
}
