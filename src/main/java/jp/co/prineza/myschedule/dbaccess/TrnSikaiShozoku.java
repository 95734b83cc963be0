package jp.co.prineza.myschedule.dbaccess;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * 司会の所属（trn_sikai_shozoku）。
 * A chair's shozoku_list is a comma list of shozoku_no of the session's affiliations.
 */
public class TrnSikaiShozoku {

    /**
     * 所属番号リストの所属名（リストの順）。Unknown numbers are left out; an entry that is not a
     * number is taken as the name itself.
     */
    public static List<String> getShozokuNameList(SQLiteDatabase db, int sessionId, String shozokuList) {
        return TrnChoshaShozoku.getNames(db,
                "SELECT shozoku_name FROM trn_sikai_shozoku WHERE fk_trn_session=? AND shozoku_no=?",
                sessionId, shozokuList);
    }
}
