package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Session list of one session attribute (app-relatedsessionlist link).
 */
public class OtherList2Activity extends PlainScreenActivity {

    public static Intent createIntent(Context context, int attributeId) {
        return new Intent(context, OtherList2Activity.class).putExtra("attributeId", attributeId);
    }
}
