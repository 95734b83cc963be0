package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Flat list of the sessions of the societies (mst_gakkai) in keyIdArray (app-sessionlist://gakkai).
 */
public class GakkaiTopFlatListActivity extends KeisikiTopFlatListActivity {

    /**
     * @param ids   mst_gakkai ids
     * @param title title; when empty, the name of the first one
     * @return null when ids is empty
     */
    public static Intent createGakkaiIntent(Context context, String[] ids, String title) {
        return buildIntent(context, GakkaiTopFlatListActivity.class, ids, title,
                "SELECT gakkai_name FROM mst_gakkai WHERE pk_mst_gakkai=?");
    }

    @Override
    protected String getIdCondition(String idCsv) {
        return "vs.pk_trn_session IN(SELECT pk_trn_session FROM trn_session WHERE fk_mst_gakkai IN(" + idCsv + "))";
    }
}
