package jp.co.prineza.myschedule.dbaccess;

import android.database.sqlite.SQLiteDatabase;

/**
 * 挨拶マスタ（mst_aisatu）。
 */
public class MstAisatu {

    /**
     * 指定行のflagsにフラグ語が含まれるか。
     * @param pk pk_mst_aisatu
     */
    public static boolean flagsContains(SQLiteDatabase db, String flag, int pk) {
        if (db == null || flag == null || flag.isEmpty()) {
            return false;
        }
        String flags = MyDbAccess.search(db,
                "SELECT flags FROM mst_aisatu WHERE pk_mst_aisatu=? AND flags LIKE '%' || ? || '%'",
                new String[]{Integer.toString(pk), flag});
        return !flags.isEmpty();
    }
}
