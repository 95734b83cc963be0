package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;

/**
 * セッション属性マスタ（mst_session_attribute_name）。
 */
public class MstSessionAttributeName {

    /**
     * 並び順の列名: display_order when any attribute has one set, else the id.
     */
    public static String getSortColumnName(Context context) {
        return MstBunya.sortColumn(context, "mst_session_attribute_name", "pk_mst_session_attribute_name");
    }
}
