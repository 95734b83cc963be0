package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Sessions held at the same time (sametime link): day and start/end time.
 */
public class TimePeriodSessionActivity extends PlainScreenActivity {

    public static Intent createIntent(Context context, int nitteiId, CharSequence startTime, CharSequence endTime) {
        return new Intent(context, TimePeriodSessionActivity.class)
                .putExtra("nitteiId", nitteiId)
                .putExtra("startTime", startTime.toString())
                .putExtra("endTime", endTime.toString());
    }
}
