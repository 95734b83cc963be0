package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Presentation list of the given endai ids (comma or underscore separated).
 */
public class PresentationListActivity extends KeisikiTopFlatListActivity {

    public static Intent createIntent(Context context, String ids, String title) {
        return new Intent(context, PresentationListActivity.class)
                .putExtra(KEY_ID_ARRAY, ids == null ? new String[0] : ids.split("[,_]")).putExtra(KEY_TITLE, title);
    }

    @Override
    protected String getSelect() {
        return ENDAI_SELECT;
    }

    @Override
    protected String getIdCondition(String idCsv) {
        return "te.pk_trn_endai IN(" + idCsv + ")";
    }

    /** The session order, then the abstracts of one session in their order. */
    @Override
    protected String getSqlOrderByString() {
        return super.getSqlOrderByString() + ", te.pk_trn_endai";
    }
}
