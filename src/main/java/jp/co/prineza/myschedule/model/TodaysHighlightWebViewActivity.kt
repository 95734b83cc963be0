/*
 * Shows the highlights page in the WebID-aware browser activity and lets horizontal flicks turn
 * its pages. showContents adds a touch listener that feeds a GestureDetector. onFling passes
 * sideways swipes to the page script appliFlickHandler unless the page is zoomed. reloadThumb
 * either asks the page to refresh its thumbnails or, when the stored login WebID has changed,
 * updates mWebId and reloads the page. createIntent builds the first URL with the current WebID
 * and also passes that WebID in the Intent extras.
 */
package jp.co.prineza.myschedule.model

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.Toast

import jp.co.prineza.isoukai31.R
import jp.co.prineza.myschedule.common.UrlUtils
import jp.co.prineza.myschedule.dbaccess.SysSettei
import jp.co.prineza.myschedule.model.util.ResourceConverter
import jp.co.prineza.myschedule.view.util.ViewUtils

import kotlin.math.abs

/**
 * 「Today's Highlights」画面
 */
class TodaysHighlightWebViewActivity : WebViewWebIdAuthBrowserActivity() {
    
    /**
     * Created on the first showContents call and reused after that.
     */
    private var mGestureDetector: GestureDetector? = null
    
    override fun urlLoading(url: String): Boolean {
        return super.urlLoading(url)
    }
    
    
    override fun showContents(url: String) {
        super.showContents(url)
        
        // タッチイベント監視用を上書きでセット
        if (mGestureDetector == null) {
            mGestureDetector = GestureDetector(this, mOnGestureListener)
        }
        // The listener returns false, so the WebView still receives every touch for scrolling and
        // zooming while the detector only observes.
        WebView_?.setOnTouchListener { _, event ->
            mGestureDetector?.onTouchEvent(event)
            false
        }
    }
    
    
    /**
     * 戻るボタン押下時
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        //戻るボタン押下
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            
            //戻る無効
            if (!mIsBackBtnEnable) {
                // While mIsBackBtnEnable is false, the back key is consumed with a toast, so
                // neither WebView history nor the activity close runs.
                ViewUtils.showCustomToast(
                    this@TodaysHighlightWebViewActivity,
                    ResourceConverter.convertId(R.string.ja_backIsDisabled),
                    Toast.LENGTH_SHORT
                )
                return true
            }
            
            //WebViewバック処理
            WebView_?.let {
                if (goBackWebView()) {
                    return true
                }
            }
        }
        
        return super.onKeyDown(keyCode, event)
    }

    /**
     * サムネイル反映
     */
    override fun reloadThumb() {
        // With the same WebID, only refreshMVThumbTrigger runs in the page. With a changed WebID,
        // mWebId is updated and the rebuilt highlights URL is loaded.
        val context = this@TodaysHighlightWebViewActivity
        // A missing login WebID counts as empty, which is the same value createIntent uses.
        val webId = SysSettei.getLoginWebId(context) ?: ""
        
        //WEB ID認証が変わっていない場合
        if (mWebId == webId) {
            //JavaScript関数実行
            WebView_.evaluateJavascript(
                "javascript:refreshMVThumbTrigger()",
                null
            )
            
        } else {//WEB ID認証が変わった場合
            //WEB ID更新
            mWebId = webId
            //URL設定
            highlightURL(context, webId)?.also {
                //URL読み込み
                WebView_.loadUrl(it)
            }
        }
    }
    
    private fun highlightURL(context: Context, webId: String): String? {
        val urlRaw = UrlUtils.getPostEventUrlAddPath(
            context,
            PATH_HIGH_LIGHT_INDEX
        ) ?: return null
        
        // appendQueryParameter adds to any query already in urlRaw, such as device=appli from the
        // path.
        return Uri.parse(urlRaw).buildUpon().apply {
            appendQueryParameter(QUERY_PARAM_KEY_LANG, ResourceConverter.getLanguageCode())
            
            // Without a WebID only lang is added; with WebID W1 the query gains auth_id=W1 and
            // keep_cond=1.
            if (webId.isNotEmpty()) {
                appendQueryParameter(QUERY_PARAM_KEY_AUTH_ID, webId)
                appendQueryParameter(QUERY_PARAM_KEY_KEEP_COND, "1")
            }
        }.toString()
    }
    
    
    /**
     * フリック
     */
    private val mOnGestureListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
        
        //フリック(onTouchEvent()のACTION_UP+ACTION_MOVEのタイミング)
        override fun onFling(
            startEvent: MotionEvent?,
            endEvent: MotionEvent,
            velocityX: Float,
            velocityY: Float,
        ): Boolean {
            //WebViewのヘッダーエリアの場合
            val headerHeight = 400.0f
            // Flings that start in the top 400 px of the view are left to the page header.
            // Without the start event the direction is unknown, so nothing is turned.
            if (startEvent == null || startEvent.y < headerHeight) {
                // A fling starting in the top 400 pixels, or one with no start event, never turns
                // a page.
                return false
            }
            //既に拡大中の場合
            if (isZoom()) {
                return false
            }
            
            val moveX = endEvent.x - startEvent.x // +[ ← ], - [ → ]
            // Only flicks more horizontal than vertical turn the page. Moving from x 500 to x 200
            // while y changes by 50 gives moveX -300, so next is sent, and a rightward move sends
            // prev.
            if (abs(endEvent.x - startEvent.x) > abs(endEvent.y - startEvent.y)) {
                if (moveX > 0) {
                    flickPageMove(PAGE_MOVE_PREV)
                } else {
                    flickPageMove(PAGE_MOVE_NEXT)
                }
            }
            // Returns false in every case, so the fling is never reported as handled.
            return false
        }
        
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return super.onSingleTapUp(e)
        }
    }
    
    /**
     * JavaScriptフリック呼出
     */
    fun flickPageMove(dest: String) {
        //既に拡大中の場合
        if (isZoom()) {
            // Zoom is checked again here, so a direct caller also does nothing while the page is
            // zoomed.
            return
        }
        //JavaScriptの定義済関数を実行
        WebView_.evaluateJavascript(
            "javascript:appliFlickHandler(\"$dest\")",
            null
        )
    }
    
    /**
     * 拡大判定 ピンチモード
     */
    fun isZoom(): Boolean {
        // An mInitScale of 0 reports no zoom. Otherwise the page is zoomed when the current scale
        // is above 1.1 times the initial one: with an initial scale of 2.0 the limit is 2.2, so
        // 2.3 is zoomed and 2.15 is not, and a null current scale is never zoomed.
        if (mInitScale != 0f) {
            val resultLimit = 1.1 * mInitScale //約1割程度拡大
            val currentScale = mCurrentScale
            if (currentScale != null && resultLimit < currentScale) {
                return true //拡大判定
            }
        }
        return false
    }
    
    companion object {
        const val QUERY_PARAM_KEY_LANG = "lang"
        const val QUERY_PARAM_KEY_AUTH_ID = "auth_id"
        const val QUERY_PARAM_KEY_KEEP_COND = "keep_cond"
        /**
         * The path carries device=appli itself, so highlightURL adds only the language and WebID
         * parameters.
         */
        private const val PATH_HIGH_LIGHT_INDEX =
            "/highlight/index?device=appli"
        
        /**
         * Arguments passed to the page's appliFlickHandler script.
         */
        const val PAGE_MOVE_PREV = "prev"
        const val PAGE_MOVE_NEXT = "next"
        
        @JvmStatic
        fun createIntent(context: Context?): Intent? {
            context ?: return null
            //WebID 読み込み
            //nullの場合空文字扱い

            val webId: String = SysSettei.getLoginWebId(context) ?: ""
            
            // A new activity instance is created only to call the private URL builder with the
            // given context.
            val url = TodaysHighlightWebViewActivity().highlightURL(context, webId)
            if (url == null) {
                return null
            }
            
            return createHighlightIntent(
                context,
                url,
                context.getString(ResourceConverter.convertId(R.string.ja_todaysHighlightTitle)),
                webId
            )
        }
        
        private fun createHighlightIntent(
            context: Context?,
            url: String?,
            title: String?,
            webId: String
        ): Intent? {
            context ?: return null
            url ?: return null
            return Intent(context, TodaysHighlightWebViewActivity::class.java).apply {
                data = Uri.parse(url)
                putExtra("title", title ?: "")
                // The back button extra is false here, and the WebID used for the URL is sent as
                // the webId extra.
                putExtra("backbutton", false)
                putExtra("darkmode", true)
                putExtra("isViewHistory", false)
                putExtra("webId", webId)
            }
        }
    }
}
