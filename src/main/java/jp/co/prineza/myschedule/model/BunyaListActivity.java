/*
 * A presentation list screen for one field. It builds its launch Intent with a title query for the
 * field name, and it supplies the SQL condition that restricts the list to that field.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Presentation list of one field (mst_bunya), titled with its name.
 */
public class BunyaListActivity extends PresentationListActivity {

    public static Intent createIntent(Context context, int bunyaId) {
        // Passes the field id as a one-element string array next to a title query with a single ?
        // placeholder for it.
        return buildIntent(context, BunyaListActivity.class, new String[]{Integer.toString(bunyaId)}, null,
                "SELECT bunya_name FROM mst_bunya WHERE pk_mst_bunya=?");
    }

    @Override
    protected String getIdCondition(String idCsv) {
        // Inserts idCsv into the SQL verbatim, so it must already be a comma-separated list of
        // integers; for example, "3,5" gives "te.fk_mst_bunya IN(3,5)".
        return "te.fk_mst_bunya IN(" + idCsv + ")";
    }
}
