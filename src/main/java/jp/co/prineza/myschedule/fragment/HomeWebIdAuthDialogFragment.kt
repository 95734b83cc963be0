package jp.co.prineza.myschedule.fragment

import android.app.Dialog
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import jp.co.prineza.isoukai31.R
import jp.co.prineza.myschedule.dbaccess.Gakkai
import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei
import jp.co.prineza.myschedule.dbaccess.SysSettei
import jp.co.prineza.myschedule.model.Common
import jp.co.prineza.myschedule.model.util.EventUtils
import jp.co.prineza.myschedule.model.util.MyCompatUtils
import jp.co.prineza.myschedule.model.util.ResourceConverter
import jp.co.prineza.myschedule.model.util.UiUtils

/**
 * WebIDログイン認証用ダイアログ
 */
class HomeWebIdAuthDialogFragment : DialogFragment() {
    
    companion object {
        const val TAG = "home_web_id_auth_dialog"
        
        const val PATH_INITIAL_LOGIN = "initial-login"
        /**
         * onPageFinished compares the start of each finished URL with these two prefixes, and
         * AUTH_PATH is also the separator used to cut the WebID out of the success URL.
         */
        const val AUTH_PATH = "app-authok://"
        const val SKIP_PATH = "app-skip:"
        
        /**
         * Query parameter names appended by createWebIdAuthURL.
         */
        const val QUERY_KYE_EVENT_ID = "eventId"
        const val QUERY_KYE_UUID = "uuid"
        const val QUERY_KYE_LANG = "lang"
    }
    
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Outside touches are ignored, so the back key, the close icon or a finished auth or skip
        // page close the dialog.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setOnKeyListener { _, keyCode, event ->
            //戻るボタン押下の場合
            if (event?.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                // Only ACTION_UP is handled, so one press does not run this twice, and returning
                // true consumes the back key.
                dismiss()
                // Backing out finishes the hosting activity as well as the dialog.
                activity?.finish()
                return@setOnKeyListener true
            }
            
            return@setOnKeyListener false
        }
        
        val view = View.inflate(activity, R.layout.home_webid_auth_dialog_fragment_view, null)
        
        val webView = view.findViewById<WebView>(R.id.webView).apply {
            settings.javaScriptEnabled = true
            MyCompatUtils.setContainerWebviewForceDark(this, requireActivity())
        }
        val errorText = view.findViewById<TextView>(R.id.erroeText)
        
        webView.webViewClient = object : WebViewClient() {
            
            @Suppress("OverridingDeprecatedMember")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Both shouldOverrideUrlLoading overloads defer to loadingUrl, and a null URL
                // gives false, so the WebView loads the page itself.
                return url?.let { loadingUrl(it) } ?: false
            }
            
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean {
                return request?.url?.toString()?.let { loadingUrl(it) } ?: false
            }
            
            override fun onPageFinished(view: WebView?, url: String?) {

                //既に遷移済みの場合
                url?.let { currentUrl ->
                    //認証成功メッセージの場合
                    if (currentUrl.startsWith(AUTH_PATH)) {
                        //WebID端末保存
                        SysSettei.setSysSetteiWebId(
                            requireContext(),
                            currentUrl.split(AUTH_PATH.toRegex()).last()
                        )
                        //パスワード認証スキップ設定の場合
                        if (SysGakkaiSettei.flagsContains(
                                requireContext(),
                                "skip_password"
                            )
                        ) {
                            Gakkai.setPassOKtoAll(requireContext())
                        }

                        // Auth success and skip end the same way, but only success stores the
                        // WebID first.
                        webIdAuthTerminate()
                    }

                    //あとで/スキップメッセージの場合
                    if (currentUrl.startsWith(SKIP_PATH)) {
                        webIdAuthTerminate()
                    }
                }
            }
            
            @Suppress("OverridingDeprecatedMember")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // A null description becomes empty, and receiveError may still replace it with the
                // no-connection message.
                receiveError(description.orEmpty())
            }
            
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // This overload also reports failed subresources; only a failure of the page itself
                // replaces it with the error text.
                if (request?.isForMainFrame == true) {
                    receiveError(error?.description?.toString().orEmpty())
                }
            }
        }
        
        // createWebIdAuthURL returns null when no initial login URL is stored, and the dialog then
        // shows the request-URL error in place of the WebView.
        val loadUrl = createWebIdAuthURL()
        if (loadUrl != null) {
            webView.loadUrl(loadUrl)
        }
        
        //読み込むデータが無い
        if (loadUrl == null) {
            webView.visibility = View.GONE
            errorText.visibility = View.VISIBLE
            errorText.text = errorText.resources.getText(ResourceConverter.convertId(R.string.ja_requestUrlError))
        }
        
        val close = view.findViewById<ImageView>(R.id.close)
        // The close icon acts like the back key and finishes the activity too.
        close.setOnClickListener {
            dismiss()
            activity?.finish()
        }
        
        dialog.setContentView(view)
        return dialog
    }
    
    override fun onStart() {
        super.onStart()
        // The size is recomputed from the current display metrics each time the dialog starts.
        setDialogLayoutSize()
    }
    
    /**
     * Dialogのサイズ設定
     */
    private fun setDialogLayoutSize() {
        // Tablets use 60 percent of the screen and phones use 90 percent.
        val ratio = if (Common.isTablet(requireContext())) {
            //タブレットの場合
            0.6
        } else {
            //スマホの場合
            0.9
        }
        val width = (resources.displayMetrics.widthPixels * ratio).toInt()
        // Height follows screen width, but stays within the same share of the screen height. On a
        // 1080 x 2400 phone: width 972, height 1166. On a 1600 x 2560 tablet: 960 and 1152.
        val height = minOf(resources.displayMetrics.widthPixels * ratio * 1.2,
            resources.displayMetrics.heightPixels * ratio).toInt()
        
        dialog?.window?.setLayout(width, height)
    }
    
    /**
     * WEB ID認証終了 あとで実行
     */
    private fun webIdAuthTerminate() {
        // Stores 1 under KEY_WEBID_AUTH_DONE before dismissing, and both success and skip pass
        // through here.
        SysSettei.setSysSettei(requireContext(), SysSettei.KEY_WEBID_AUTH_DONE, 1)
        dismiss()
    }
    
    /**
     * WebID認証用URL生成
     */
    private fun createWebIdAuthURL(): String? {
        val context = requireContext()
        
        // Without a stored initial login URL, nothing is built and null is returned.
        val initialLoginUrlRaw = SysSettei.getSysSettei(
            context,
            SysSettei.KEY_INITIAL_LOGIN_URL
        ) ?: return null
        
        val code = EventUtils.getChukanDBEventCode(context)
        val uuid = Common.getUUID(context)
        // Any language mode other than Japanese is sent as en.
        val lang = if (ResourceConverter.LANGUAGE_MODE == ResourceConverter.LANGUAGE_JA) {
            "ja"
        } else {
            "en"
        }
        
        // A stored base becomes base/initial-login?eventId=<code>&uuid=<uuid>&lang=ja, with the
        // Uri builder encoding the query values.
        return Uri.parse(initialLoginUrlRaw).buildUpon()
            .appendPath(PATH_INITIAL_LOGIN)
            .appendQueryParameter(QUERY_KYE_EVENT_ID, code)
            .appendQueryParameter(QUERY_KYE_UUID, uuid)
            .appendQueryParameter(QUERY_KYE_LANG, lang)
            .build()?.toString()
    }
    
    /**
     * 外部ブラウザ指定のURLの場合は外部ブラウザで開く
     */
    private fun loadingUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        try {
            // Only a micenavi-external=yes query sends the URL to an external browser, and a parse
            // exception is swallowed so the link loads in the WebView.
            val external = uri.getQueryParameter("micenavi-external")
            if ("yes" == external) {
                
                UiUtils.createIntentBrowser(url)?.also {
                    startActivity(it)
                }
                // Returns true even when no browser Intent was created, so the WebView does not
                // load the link in that case either.
                return true
            }
        } catch (e: Exception) {
        
        }
        
        return false
    }
    
    /**
     * Web通信エラー受信時
     */
    private fun receiveError(descriptionText: String) {
        // The views are looked up on the dialog when the error arrives, and the error is dropped
        // if the dialog or a view is missing.
        val webView = dialog?.findViewById<WebView>(R.id.webView) ?: return
        val errorText = dialog?.findViewById<TextView>(R.id.erroeText) ?: return
        
        webView.visibility = View.GONE
        errorText.visibility = View.VISIBLE
        // Without a connection, the no-connection message replaces the WebView's own description.
        errorText.text = if (!Common.isConnected(requireContext())) {
            getString(ResourceConverter.convertId(R.string.ja_noConnectInternet))
        } else {
            descriptionText
        }
    }
}
