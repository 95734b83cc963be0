/*
 * Browser activity for event special pages that takes over some navigations and steps back through
 * WebView history on the back key. urlLoading decides which URLs the WebView must not load itself.
 * onKeyDown tries WebView history before the default back handling. Callers get an Intent from
 * createSpecialPageIntent, which builds the page URL through specificPageURL and passes it as the
 * Intent data with fixed display extras.
 */
package jp.co.prineza.myschedule.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent

import jp.co.prineza.myschedule.common.UrlUtils
import jp.co.prineza.myschedule.model.util.ResourceConverter

class SpecialPageWebViewActivity : WebViewBrowserActivity() {
    
    /**
     * Returning true stops the WebView loading the URL. URLs without a scheme and those for which
     * hasBaseScheme is true are swallowed. app-sessionlist links open the session list when an
     * Intent can be built, and any other URL, including an app-sessionlist link with no Intent,
     * loads normally.
     */
    override fun urlLoading(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme
        if (scheme == null) {
            return true
        }
        
        if (hasBaseScheme(url)) {
            return true
        }
        
        when (scheme) {
            SCHEME_APP_SESSIONLIST -> {
                UrlUtils.createSessionListTypeIntent(this, uri)?.also {
                    startActivity(it)
                    return true
                }
            }
        }
        
        return false
    }
    
    /**
     * 戻るボタン押下時
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // When goBackWebView returns true the key is consumed; otherwise, or with no WebView, the
        // superclass handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //WebViewバック処理
            WebView_?.let {
                if (goBackWebView()) {
                    return true
                }
            }
        }
        
        return super.onKeyDown(keyCode, event)
    }
    
    
    private fun specificPageURL(context: Context, pageName: String): String? {
        val specificPageUrlRaw = UrlUtils.getPostEventUrlAddPath(
            context,
            "${PATH_PAGES}${pageName}"
        ) ?: return null
        
        // For pageName faq, the post-event URL for /pages/faq gets device=appli and the current
        // language code appended.
        return Uri.parse(specificPageUrlRaw).buildUpon().apply {
            appendQueryParameter(QUERY_PARAM_KEY_DEVICE, PRAM_DEVICE_VALUE_APPLI)
            appendQueryParameter(QUERY_PARAM_KEY_LANG, ResourceConverter.getLanguageCode())
        }.toString()
    }
    
    companion object {
        
        private const val QUERY_PARAM_KEY_DEVICE = "device"
        private const val QUERY_PARAM_KEY_LANG = "lang"
        
        /**
         * appli指定
         */
        private const val PRAM_DEVICE_VALUE_APPLI = "appli"
        
        private const val PATH_PAGES = "/pages/"
        
        private const val SCHEME_APP_SESSIONLIST = "app-sessionlist"
        
        @JvmStatic
        fun createSpecialPageIntent(
            context: Context?,
            pageName: String?,
            title: String?,
        ): Intent? {
            context ?: return null
            
            if (pageName.isNullOrEmpty()) {
                return null
            }
            // A new activity instance is created only to call the private URL builder, which uses
            // just the passed context.
            val url = SpecialPageWebViewActivity().specificPageURL(context, pageName)
            if (url == null) {
                return null
            }
            
            return Intent(
                context,
                SpecialPageWebViewActivity::class.java
            ).apply {
                // The extras ask the browser base for the title, a back button, dark mode and no
                // history view, with a null title sent as empty.
                data = Uri.parse(url)
                putExtra("title", title ?: "")
                putExtra("backbutton", true)
                putExtra("darkmode", true)
                putExtra("isViewHistory", false)
            }
        }
    }
}
