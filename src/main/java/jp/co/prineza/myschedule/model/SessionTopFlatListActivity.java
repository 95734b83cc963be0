package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

/**
 * Flat list of the sessions whose pk_trn_session is in keyIdArray (app-sessionlist://session and ://field).
 */
public class SessionTopFlatListActivity extends KeisikiTopFlatListActivity {

    /**
     * @param ids   session ids
     * @param title title; when empty, the name of the first one
     * @return null when ids is empty
     */
    public static Intent createSessionIntent(Context context, String[] ids, String title) {
        return buildIntent(context, SessionTopFlatListActivity.class, ids, title,
                "SELECT session_name FROM trn_session WHERE pk_trn_session=?");
    }

    @Override
    protected String getIdCondition(String idCsv) {
        return "vs.pk_trn_session IN(" + idCsv + ")";
    }
}
