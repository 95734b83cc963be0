package jp.co.prineza.myschedule.model;

import android.app.Activity;

/**
 * Exhibitor data update step of MyResources. This app's event data has no exhibitor API (no
 * server address, no tables), so there is nothing to fetch: updateAll reports success and
 * updateCheck reports "no update", both without network access.
 */
public class ExhibitorUpdater {

    /**
     * @param extra unused; the callers pass null
     * @return 0 success (negative would mean an error)
     */
    public int updateAll(Activity activity, Object extra) {
        return 0;
    }

    /**
     * @param extra unused; the callers pass null
     * @return 0 no update (1 would mean an update, negative an error)
     */
    public int updateCheck(Activity activity, Object extra) {
        return 0;
    }
}
