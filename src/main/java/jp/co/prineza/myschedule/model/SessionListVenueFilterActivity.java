/*
 * Builds the launch intent and the SQL for a session list narrowed to a set of chosen venues.
 * createIntent puts the venue ID array and a title into the intent's extras. The two overridden
 * query builders place the given IDs in an IN condition on vs.fk_mst_kaijo and end with the
 * inherited order-by text.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import jp.co.prineza.myschedule.dbaccess.MstKaijo;
import jp.co.prineza.myschedule.model.util.StringUtils;

/**
 * セッション・会場(絞込み)アクティビティ
 * 起動入力の「会場IDリスト」、「会場名」を元にセッションを絞り込んで表示する。
 */
public class SessionListVenueFilterActivity extends KeisikiTopFlatListActivity {

    static final String FILTER_CULAM_NAME = "vs.fk_mst_kaijo";

    /**
     * インテントを生成します。<br>
     * @param ctx コンテキスト
     * @param kaijoIdArray 選択された会場IDの配列
     * @param kaijoName 会場名(空の場合はkaijoIdArrayの先頭を元に自動的に設定される)
     * @return 生成されたインテント(kaijoIdArrayが空の場合はnull)
     */
    public static Intent createIntent(final Context ctx, final String[] kaijoIdArray, final String kaijoName) {

        // With no IDs there is nothing to filter on and no venue to take a title from, so the
        // caller gets null instead of an intent and must check for it.
        if (kaijoIdArray.length == 0) {
            return null;
        }

        String setTitle = kaijoName;

        // An empty or missing name falls back to the name looked up for the first ID only, so a
        // list of several venues is titled after its first one.
        if (StringUtils.isEmpty(setTitle)) {
            setTitle = MstKaijo.getKaijoName(ctx, kaijoIdArray[0]);
        }

        Intent intent = new Intent(ctx, SessionListVenueFilterActivity.class);
        intent.putExtra("keyIdArray", kaijoIdArray);
        // A null lookup result is stored as an empty string, so the title extra is never null.
        intent.putExtra("keyTitle", (setTitle == null)? "" : setTitle);

        return intent;

    }

    @Override
    protected String getSql(final String[] strIdArray) {
        return "SELECT DISTINCT vs.pk_trn_session, vs.session_name, mn.kaisaibi, vs.start_time, vs.end_time, kaijo_name, mn.kaisaibi_naibu, vs.kyosaisha_name, vs.fk_mst_keisiki, keisiki_name, fk_mst_nittei FROM vw_session AS vs " +
                "INNER JOIN mst_kaijo ON fk_mst_kaijo=pk_mst_kaijo " + "INNER JOIN mst_nittei AS mn ON fk_mst_nittei=pk_mst_nittei " +
                "INNER JOIN mst_keisiki AS mk ON vs.fk_mst_keisiki=pk_mst_keisiki " + "AND " + FILTER_CULAM_NAME + " IN("+
                StringUtils.buildSeparaterString(Arrays.asList(strIdArray), ","
                        , null, null, null) + ")" +getSqlOrderByString();
    }

    @Override
    protected String getSessionListSql(String[] strIdArray) {
        // Same query as getSql, plus the inherited join text right after FROM and the inherited
        // filter text just before the order-by.
        return "SELECT DISTINCT vs.pk_trn_session, vs.session_name, mn.kaisaibi, vs.start_time, vs.end_time, kaijo_name, mn.kaisaibi_naibu, vs.kyosaisha_name, vs.fk_mst_keisiki, keisiki_name, fk_mst_nittei FROM vw_session AS vs " + appendFilterClauseSql() + "INNER JOIN mst_kaijo ON fk_mst_kaijo=pk_mst_kaijo " + "INNER JOIN mst_nittei AS mn ON fk_mst_nittei=pk_mst_nittei " +
                "INNER JOIN mst_keisiki AS mk ON vs.fk_mst_keisiki=pk_mst_keisiki " + "AND " + FILTER_CULAM_NAME + " IN("+
                StringUtils.buildSeparaterString(Arrays.asList(strIdArray), ","
                        , null, null, null) + ")" +appendFilterSql() +getSqlOrderByString();
    }
}
