package jp.co.prineza.myschedule.model;

import android.os.Bundle;

/**
 * Implemented by an Activity that runs MyResources.update: told when the update has ended.
 */
public interface MyResourceUpdateInterface {

    /**
     * @param status 0 success, -1 error
     * @param data   keys "error" (boolean), "request_code" (int, when one was given),
     *               "noNetwork" (boolean, offline), "errorMessage" (String)
     */
    void endOfUpdate(int status, Bundle data);
}
