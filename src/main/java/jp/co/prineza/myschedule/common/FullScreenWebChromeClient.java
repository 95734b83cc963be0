package jp.co.prineza.myschedule.common;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebView の動画の全画面再生に対応する WebChromeClient。
 * 全画面の間は WebView を隠し、動画の View を videoLayout に表示する。
 * 画面側は onShowFullScreen / onHideFullScreen を上書きしてヘッダー等を切り替える。
 */
public class FullScreenWebChromeClient extends WebChromeClient {

    private WebView mWebView;
    private ViewGroup mVideoLayout;
    private View mCustomView = null;
    private CustomViewCallback mCustomViewCallback = null;

    /**
     * @param webView     通常表示の WebView
     * @param videoLayout 全画面動画を表示する ViewGroup
     */
    public FullScreenWebChromeClient(WebView webView, ViewGroup videoLayout) {
        mWebView = webView;
        mVideoLayout = videoLayout;
    }

    /** 全画面表示中か */
    public boolean isFullScreen() {
        return mCustomView != null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (mCustomView != null || mVideoLayout == null) {
            // 既に全画面、または表示先がない
            if (callback != null) {
                callback.onCustomViewHidden();
            }
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;
        if (mWebView != null) {
            mWebView.setVisibility(View.GONE);
        }
        mVideoLayout.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoLayout.setVisibility(View.VISIBLE);
        onShowFullScreen();
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        if (mVideoLayout != null) {
            mVideoLayout.removeView(mCustomView);
            mVideoLayout.setVisibility(View.GONE);
        }
        mCustomView = null;
        if (mWebView != null) {
            mWebView.setVisibility(View.VISIBLE);
        }
        CustomViewCallback callback = mCustomViewCallback;
        mCustomViewCallback = null;
        if (callback != null) {
            callback.onCustomViewHidden();
        }
        onHideFullScreen();
    }

    /**
     * 全画面表示を始めた（画面側で上書きする）。
     */
    protected void onShowFullScreen() {
    }

    /**
     * 全画面表示を終えた（画面側で上書きする）。
     */
    protected void onHideFullScreen() {
    }

    /**
     * 画面の破棄時に呼ぶ。全画面を終了し、View への参照を放す。
     */
    public void onDestroy() {
        onHideCustomView();
        mWebView = null;
        mVideoLayout = null;
    }
}
