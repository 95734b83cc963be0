package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Search by the name of a chair or speaker: the sessions the person chairs and the abstracts
 * the person is an author of, titled with the name.
 */
public class ZachoEnjaPostActivity extends KeisikiTopFlatListActivity {

    public static Intent createIntent(Context context, String name) {
        return new Intent(context, ZachoEnjaPostActivity.class).putExtra("name", name).putExtra(KEY_TITLE, Common.toDisplayName(name));
    }

    /** Both parts in one list, by day and start time (the column names of the first part). */
    @Override
    protected String getSql(String[] strIdArray) {
        return "SELECT * FROM (" + SELECT + JOINS + "WHERE vs.pk_trn_session IN(SELECT fk_trn_session FROM trn_sikai WHERE sikai_name=?) "
                + "UNION ALL " + ENDAI_SELECT + JOINS + "WHERE te.pk_trn_endai IN(SELECT fk_trn_endai FROM trn_chosha WHERE chosha_name=?)) "
                + "ORDER BY fk_mst_nittei, length(start_time), start_time, pk_trn_session";
    }

    @Override
    protected String[] getSqlArgs() {
        String name = String.valueOf(getIntent().getStringExtra("name"));
        return new String[]{name, name};
    }
}
