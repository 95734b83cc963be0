package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * News screen (app-messages); createInformationIntent opens the information variant (app-cmsinformation).
 */
public class WhatsNewActivity extends PlainScreenActivity {

    public static Intent createInformationIntent(Context context, String title) {
        return new Intent(context, WhatsNewActivity.class).putExtra(EXTRA_TITLE, title).putExtra("isInformation", true);
    }
}
