/*
 * Builds server URLs from base URLs read through SysSettei, and turns a custom-scheme Uri into an
 * Intent for one of several list screens. In that Uri, the host picks the screen, the "q"
 * parameter carries underscore-separated IDs and the "t" parameter is passed through unchanged as
 * the type. Both the URL helpers and the Intent builder return null when an input they need is
 * absent, so callers must handle null.
 */
package jp.co.prineza.myschedule.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import jp.co.prineza.myschedule.dbaccess.SysSettei
import jp.co.prineza.myschedule.dbaccess.TrnEndai
import jp.co.prineza.myschedule.model.GakkaiTopFlatListActivity
import jp.co.prineza.myschedule.model.KeisikiTopFlatListActivity
import jp.co.prineza.myschedule.model.OtherTopFlatListActivity
import jp.co.prineza.myschedule.model.SessionListVenueFilterActivity
import jp.co.prineza.myschedule.model.SessionTopFlatListActivity

class UrlUtils {
    companion object{
        const val VIRTUAL_LIVE_URL = "https://thumb.conference-host.example/livethumb"
        const val API_PATH_BANNERS = "banners"
        const val SCHEME_HTTPS = "https"
        const val DOMAIN_MICE_VIRTUAL = "www.conference-host.example"
        const val PATH_HIGHLIGHT = "/highlight/index?device=appli"
        const val PATH_HIGHLIGHT_SLIDE = "/highlight/slide?device=appli"
        const val QUERY_PARAMETER_KEY_MICENAVI_EXTERNAL = "micenavi-external"
        const val PATH_CORPORATOR_SERVICE_STATUS = "corporator_service_status"
        const val PATH_HIGHLIGHT_SESSION = "/app/webroot/img/highlight/S-"


        @JvmStatic
        fun getPostEventUrlAddPath(context: Context, path: String): String? {
             // The post-event URL is converted to a string before path is appended, and a null
             // base URL makes the whole result null.
             return SysSettei.getPostEventUrl(context)?.toString()?.run { this + path }
        }

        @JvmStatic
        fun getApiUrl(context: Context, apiPath: String): String? {
            // apiPath is concatenated directly onto the post URL with no separator inserted, so
            // any slash between them must already be present in one of the two parts.
            return SysSettei.getPostUrl(context)?.run { this + apiPath }
        }

        @JvmStatic
        fun createSessionListTypeIntent(context: Context?, schemeUri: Uri): Intent? {

            // A null context ends the method before the Uri is read.
            if(null==context){
                return null
            }

            val type = schemeUri.getQueryParameter("t")
            val queryParameter = schemeUri.getQueryParameter("q")
            // For example, q=12_34 gives ["12","34"], and an empty q gives [""], which is a single
            // blank ID rather than null; only a missing q gives null.
            val splitArray = queryParameter?.split("_")?.toTypedArray()

            if (null == splitArray) {
                return null
            }

            // A Uri without a host skips the when block entirely, so the method returns null.
            val intent = schemeUri.host?.let {
                when (it) {
                    "session" -> {
                        SessionTopFlatListActivity.createSessionIntent(context,splitArray,type)
                    }
                    "related" -> {
                        OtherTopFlatListActivity.createOtherIntent(context, splitArray, type)
                    }
                    "venue" -> {
                        SessionListVenueFilterActivity.createIntent(context, splitArray, type)
                    }
                    "field" -> {
                        // Field IDs are mapped to session IDs; no match falls back to a single blank ID
                        val sessionIdsArray = TrnEndai.getSessionIdsArraybyBunyaIds(context,splitArray)
                        // The lookup result may be null or empty, and both cases use the blank-ID
                        // fallback.
                        if(sessionIdsArray.isNullOrEmpty()){
                            SessionTopFlatListActivity.createSessionIntent(context,arrayOf(""),type)
                        } else {
                            SessionTopFlatListActivity.createSessionIntent(context,sessionIdsArray,type)
                        }
                    }
                    "type" -> {
                        KeisikiTopFlatListActivity.createIntent(context, splitArray, type)
                    }
                    "gakkai" -> {
                        GakkaiTopFlatListActivity.createGakkaiIntent(context, splitArray, type)
                    }
                    else -> {
                        // Any host not listed above yields a null Intent.
                        null
                    }
                }
            }
            return intent
        }
    }
}
