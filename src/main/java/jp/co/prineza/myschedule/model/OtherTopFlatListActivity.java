package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Flat list of the sessions having one of the session attributes (mst_session_attribute_name) in keyIdArray (app-sessionlist://related).
 */
public class OtherTopFlatListActivity extends KeisikiTopFlatListActivity {

    /**
     * @param ids   session attribute ids
     * @param title title; when empty, the name of the first one
     * @return null when ids is empty
     */
    public static Intent createOtherIntent(Context context, String[] ids, String title) {
        return buildIntent(context, OtherTopFlatListActivity.class, ids, title,
                "SELECT attribute_name FROM mst_session_attribute_name WHERE pk_mst_session_attribute_name=?");
    }

    @Override
    protected String getIdCondition(String idCsv) {
        return "vs.pk_trn_session IN(SELECT fk_trn_session FROM trn_session_attribute WHERE fk_mst_session_attribute_name IN(" + idCsv + "))";
    }
}
