/*
 * A fragment that shows a bundled menu page in a WebView, with placeholders filled for theme
 * colour, language and server URLs, and hands every link to OnePasMainActivity.startFunctions.
 * Each time it becomes visible, it updates the header title and requests the unread-message count
 * through HttpAsync. The reply becomes a MessagesBadge, which drives both the page's
 * setBadgeNumber script and the activity's header badge. The WebView tag records that the page has
 * loaded, and requestStatas records a request in flight, so the badge reaches the page whichever
 * of the two finishes first.
 */
package jp.co.prineza.myschedule.onepas;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.dto.MessageUnreadBannerDTO;
import jp.co.prineza.myschedule.fragment.ContainerBaseFragment;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.model.util.LocaleUtils;
import jp.co.prineza.myschedule.model.util.MyCompatUtils;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.network.HttpAsync;
import jp.co.prineza.myschedule.network.HttpAsyncCallback;
import jp.co.prineza.myschedule.network.HttpResult;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;
import jp.co.prineza.myschedule.resource.util.ResourceUtils;

/**
 * 1Pass メニュー画面
 */
public class OnePasMenuFragment extends ContainerBaseFragment {

	public static final String TAG = "OnePasMenuFragment";

	/**
	 * The requestStatas value while a count request is in flight; onPageFinished skips the badge
	 * update then and leaves it to the reply.
	 */
	private static final int COUNTING = -1;
	/**
	 * Tag set when a page finishes; updateWebViewBadgeCount only runs script once the tag is
	 * non-empty, so it never calls setBadgeNumber before the page has loaded.
	 */
	private static final String CONTENTS_SHOWING = "SHOWING";

	/** メッセージバッジ数 */
	private MessagesBadge mMessagesBadge = new MessagesBadge();
	/** メッセージ件数取得タスク */
	private HttpAsync mTask;


	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		return inflater.inflate(R.layout.onepas_menu_fragment_view, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setContents();
	}

	@Override
	public void onStart() {
		super.onStart();
		// A fragment started while hidden skips this work; onHiddenChanged does it when the
		// fragment is shown.
		if (!isHidden()) {
			changeHeaderTitle();
			// BadgeNumUp
			requestMessageCount();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			changeHeaderTitle();
			// BadgeNumUp
			requestMessageCount();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 取得中のタスクを中止する（結果は onCancelled で捨てる）
		if (mTask != null) {
			// Nulling mTask makes onComplete drop any reply that still arrives.
			mTask.cancel();
			mTask = null;
		}
	}

	/**
	 * header更新
	 */
	private void changeHeaderTitle() {
		FragmentActivity activity = getActivity();
		if (activity instanceof OnePasMainActivity) {
			((OnePasMainActivity) activity).setHeader(getText(R.string.op_menu), true);
		}
	}


	/**
	 * コンテンツ（WebView）のセットを行う
	 */
	private void setContents() {
		final FragmentActivity activity = getActivity();
		if( activity == null) {
			return;
		}
		WebView webView = getContentWebView();
		if (webView == null) {
			return;
		}

		StringBuffer contents = null;
		try {
			contents = FileUtils.readFromAssetSBuf(activity, FileUtils.getAssetsHtmlPath() + File.separator + "mb_menu.html");
			if (contents == null) {
				return;
			}
		} catch(IOException ex) {
			return;
		}

		String strContents = new String(contents);
		// 背景色を変更する
		String colorCode = ResourceUtils.getColorString(activity, R.color.pushTheme, false, true);

		// Each placeholder is replaced with plain String.replace, so every occurrence in the page
		// is filled.
		String strContentsColor = strContents.replace( "{GAKKAI_COLOR}" , colorCode );
		String language = LocaleUtils.getLanguage();
		strContentsColor = strContentsColor.replace( "{TEXT_LANGUAGE}" , language );
		// リンクのパラメータにOnePASサーバ・会員サイトのURLをセットする
		String baseUrl = getString(OnePasCommon.getPrdOrDevStringRes(R.string.op_baseUrl));
		strContentsColor = strContentsColor.replace( "{OP_BASE_URL}" , Uri.encode(baseUrl) )
				.replace( "{OP_BASE_HOST}" , baseUrl.substring(baseUrl.indexOf("//") + 2) )
				.replace( "{OP_SEAMLESS_API}" , Uri.encode(getString(OnePasCommon.getPrdOrDevMembersStringRes(R.string.op_seamlessAPI))) )
				.replace( "{OP_SECOND_SEAMLESS_API}" , Uri.encode(getString(OnePasCommon.getPrdOrDevMembersStringRes(R.string.op_secondSeamlessAPI))) );
		
		MyCompatUtils.setContainerWebviewForceDark(webView, activity);
		WebSettings webSettings = webView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		// リンククリックで遷移したURLを表示する際に呼び出されます
		webView.setWebViewClient(new WebViewClient() {

			@SuppressWarnings( "deprecation" )
			@Override
			public boolean shouldOverrideUrlLoading(WebView webview, String url) {
				return urlLoading(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return urlLoading(request.getUrl().toString());
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Marks the page as loaded so that later count replies update the page directly.
				view.setTag( CONTENTS_SHOWING );
				// 取得中を除く
				if ( mMessagesBadge.requestStatas != COUNTING ) {
					String contentBadgeCount = (mMessagesBadge.contentsBadgeCount > 0) ? Integer.toString(mMessagesBadge.contentsBadgeCount) : "";
					// Passes an empty string when the count is zero or less, so the page shows no
					// number.
					view.evaluateJavascript("javascript:setBadgeNumber(\"" + contentBadgeCount + "\");", null);
					setHeaderBadgeCount();
				}
			}

			// Always consumes the link; if the host is not OnePasMainActivity, the link does
			// nothing.
			private boolean urlLoading(String url) {
				FragmentActivity activity = getActivity();
				if (activity != null && activity instanceof OnePasMainActivity) {
					((OnePasMainActivity) activity).startFunctions(url);
				}
				return true;
			}

		});
		String imgFile = FileUtils.getAssetsImgUrl() + File.separator;
		webView.loadDataWithBaseURL(imgFile, strContentsColor, "text/html", "UTF-8", "about:blank");
	}

	private WebView getContentWebView() {
		View view = getView();
		// Returns null before the view exists or after it is destroyed, so callers must check.
		return view != null ? view.findViewById(R.id.contentView) : null;
	}

	/**
	 * メッセージ件数のバッジを取得する
	 * <p>既に実行されている場合は何もしない</p>
	 */
	private void requestMessageCount() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// 会員で無い場合は実施しない
		if (OnePasCommon.isNotParticularMember(activity)) {
			return;
		}

		// When offline, the badge is zeroed and shown instead of leaving an old count on screen.
		if (!Common.isConnected(activity)) {
			mMessagesBadge.reset();
			updateBadgeCount();
			return;
		}

		String strUserId = SysLogin.getUserId(activity);
		if (StringUtils.isEmpty(strUserId)) {
			return;
		}

		final String json = OnePasServer.buildUserIdJson(strUserId);
		if (json == null) {
			return;
		}

		// A request already in flight is not duplicated; its reply updates the badge when it
		// arrives.
		if (mTask != null && mTask.isRunning()) {
			// タスクがすでに起動している場合は何もしない
			return;
		}

		final String url = getString(OnePasCommon.getPrdOrDevStringRes(R.string.op_messageCountUrl));

		// バッジを取得中にセットする
		mMessagesBadge.requestStatas = COUNTING;

		mTask = new HttpAsync( new HttpAsyncCallback<String>() {
			@Override
			public void onComplete( HttpResult<String> result, int reqCode ) {
				// mTask is null after onDestroy, so a late reply is ignored.
				if (mTask != null) {
					postBadgeCount( result );
				}
			}

			@Override
			public void onCancelled( HttpResult<String> result , int reqCode ) {}

		});
		// http通信処理を実行
		MyScheduleApplication myApp = (MyScheduleApplication)activity.getApplication();
		// Neither callback reads the request code.
		mTask.requestPost( 0x01 , url , json , myApp.executor , myApp.mainHandler );
	}

	/**
	 * メッセージ取得の結果処理
	 * @param result メッセージ取得の結果
	 */
	private void postBadgeCount(HttpResult<String> result) {
		if (result == null) {
			return;
		}

		// A transport failure shows an alert and zeroes both counts.
		if (result.mException != null) {
			showAlertDialog(getString(R.string.op_tmpcantGetMessage)
					, OnePasCommon.getErrMessage(result.mException));

			// バッジを未取得にセットする
			mMessagesBadge.reset();

		} else {
			OnePasResponse response = OnePasServer.parseMessageCountResponse(result.mData);
			if (response != null) {
				// OnePas側での処理結果が成功の場合
				if (response.mErrorCode == 0) {
					MessageUnreadBannerDTO unreadBanner = (MessageUnreadBannerDTO) response.mData;
					int unReadBannerCount = unreadBanner.getMessageNumber();
					// Both counts take the same unread number, and requestStatas 0 ends the
					// COUNTING state; for example, 3 unread shows "3" in the page and 3 in the
					// header.
					mMessagesBadge = new MessagesBadge(unreadBanner.getMessageNumber(), unReadBannerCount, 0);

				} else {
					showAlertDialog(getString(R.string.op_tmpcantGetMessage)
							, response.mErrorMessage);
					// バッジを未取得にセットする
					mMessagesBadge.reset();
				}

			} else {
				// An unparseable reply gets a generic alert with an empty title.
				showAlertDialog("", getString(R.string.op_tmpcantGetMessage));
				// バッジを未取得にセットする
				mMessagesBadge.reset();
			}
		}
		// バッジの表示を更新する
		updateBadgeCount();
	}

	/**
	 * バッジ数表示を更新する
	 */
	private void updateBadgeCount() {
		// Updates both badges together, so the page and the header always show the same
		// MessagesBadge.
		updateWebViewBadgeCount();
		setHeaderBadgeCount();
	}

	/**
	 * Webviewのバッジ数表示を更新する
	 */
	private void updateWebViewBadgeCount() {
		WebView webView = getContentWebView();
		if (webView != null && !StringUtils.isEmpty((String)webView.getTag())) {
			// javascript関数setBadgeNumberを呼び出す
			String contentBadgeCount = (mMessagesBadge.contentsBadgeCount > 0) ? Integer.toString(mMessagesBadge.contentsBadgeCount) : "";
			webView.evaluateJavascript("javascript:setBadgeNumber(\""
					+ contentBadgeCount + "\");", null);
		}
	}

	/**
	 * headerのバッジ数表示を更新する
	 */
	private void setHeaderBadgeCount() {
		FragmentActivity activity = getActivity();
		if (activity instanceof OnePasMainActivity) {
			((OnePasMainActivity) activity).setBadgeCount(mMessagesBadge.headerBadgeCount);
		}
	}

	/**
	 * メッセージバッジ情報
	 */
	private static class MessagesBadge {
		/** ヘッダーのバッジ件数*/
		int headerBadgeCount;
		/** コンテンツのバッジ件数 */
		int contentsBadgeCount;
		/** バッジのリクエストステータス */
		int requestStatas;
		/**
		 * Starts at zero and not COUNTING, so a page that finishes before any request shows no
		 * number.
		 */
		public MessagesBadge() {
			headerBadgeCount = 0;
			contentsBadgeCount = 0;
			requestStatas = 0;
		}
		public MessagesBadge(int headerBadgeCount, int contentsBadgeCount, int requestStatas) {
			this.headerBadgeCount = headerBadgeCount;
			this.contentsBadgeCount = contentsBadgeCount;
			this.requestStatas = requestStatas;
		}
		
		/**
		 * Also clears the COUNTING state, so the next onPageFinished applies the zeroed counts.
		 */
		public void reset() {
			headerBadgeCount = 0;
			contentsBadgeCount = 0;
			requestStatas = 0;
		}
		
	}

}
