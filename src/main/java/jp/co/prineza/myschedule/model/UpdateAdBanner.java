package jp.co.prineza.myschedule.model;

import android.app.Activity;

/**
 * Ad banner update step of MyResources. This app's event data has no ad banner API, so there is
 * nothing to fetch: updateAll reports success and updateCheck reports "no update", both without
 * network access.
 */
public class UpdateAdBanner {

    /** @return true success */
    public boolean updateAll(Activity activity) {
        return true;
    }

    /** @return 0 no update (1 would mean an update, negative an error) */
    public int updateCheck(Activity activity) {
        return 0;
    }
}
