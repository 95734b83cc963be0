package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Session list of one session attribute (app-relatedsessionlist link), titled with its name.
 */
public class OtherList2Activity extends OtherTopFlatListActivity {

    public static Intent createIntent(Context context, int attributeId) {
        return createOtherIntent(context, new String[]{Integer.toString(attributeId)}, null)
                .setClass(context, OtherList2Activity.class);
    }
}
