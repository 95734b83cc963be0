package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

import jp.co.prineza.myschedule.fragment.SessionInfoFragment;

/**
 * Sessions held at the same time (sametime link): the sessions of the day that overlap the
 * start/end time, titled with the day and the time.
 */
public class TimePeriodSessionActivity extends KeisikiTopFlatListActivity {

    public static Intent createIntent(Context context, int nitteiId, CharSequence startTime, CharSequence endTime) {
        Intent intent = buildIntent(context, TimePeriodSessionActivity.class, new String[]{Integer.toString(nitteiId)},
                null, "SELECT kaisaibi FROM mst_nittei WHERE pk_mst_nittei=?");
        return intent.putExtra("startTime", startTime.toString()).putExtra("endTime", endTime.toString())
                .putExtra(KEY_TITLE, SessionInfoFragment.formatDateTime(intent.getStringExtra(KEY_TITLE),
                        startTime.toString(), endTime.toString()));
    }

    @Override
    protected String getIdCondition(String idCsv) {
        // times compared as padded text: "9:00" and "09:00" both become "09:00"
        return "vs.fk_mst_nittei IN(" + idCsv + ") AND substr('0' || vs.start_time, -5) < substr('0' || ?, -5)"
                + " AND substr('0' || vs.end_time, -5) > substr('0' || ?, -5)";
    }

    @Override
    protected String[] getSqlArgs() {
        return new String[]{getIntent().getStringExtra("endTime"), getIntent().getStringExtra("startTime")};
    }
}
