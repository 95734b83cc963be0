package jp.co.prineza.myschedule.model;

import android.os.Bundle;

import jp.co.prineza.myschedule.dbaccess.MstKaijo;
import jp.co.prineza.myschedule.dbaccess.MyDbAccess;

/**
 * Venue map screen; opened with extras no (venue id) and pkMstNittei (day of a special session):
 * the venue's name and its map (mst_kaijo.map_file in the event's img folder; none shows the name only).
 */
public class PinDropMapActivity extends ZuhyoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setScreenTitle(MstKaijo.getKaijoName(this, getKaijoId()));
    }

    @Override
    protected String getImageFile() {
        return MyDbAccess.search(this, "SELECT map_file FROM mst_kaijo WHERE pk_mst_kaijo=?", new String[]{getKaijoId()});
    }

    private String getKaijoId() {
        return Integer.toString(getIntent().getIntExtra("no", 0));
    }
}
