/*
 * A message-list WebView screen built on OnePasWebViewBaseActivity. Its intent loads the message
 * list URL with the user id query appended. The footer button opens a new-message screen, and
 * "app-detail" links open a detail screen. After each page loads, the connection state decides
 * whether the button shows.
 */
package jp.co.prineza.myschedule.onepas;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;

public class OnePasMessageListActivity extends OnePasWebViewBaseActivity {

	/**
	 * メッセージ一覧画面を開くIntentを作成する
	 * @param activity インテントを作成するActivity
	 * @return インテント
	 */
	public static Intent createMessageListIntent(Context activity) {
		// Returns null when no URI can be built, so callers must check before starting the
		// activity.
		Uri messageListUri = OnePasCommon.appendUseridQuery(activity, OnePasCommon.getPrdOrDevStringRes(R.string.op_messageListUrl));
		if (messageListUri != null) {
			Intent intent = new Intent(activity, OnePasMessageListActivity.class);
			intent.setData(messageListUri);
			intent.putExtra(INTENT_TITLE_RES, R.string.op_messageListTitle);
			return intent;
		}
		return null;
	}

	@Override
	protected void setFooter() {
		ImageView button = findViewById(R.id.imgButton);
		if (button != null) {
			button.setImageResource(R.drawable.mb_msg_plus);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startNewMessage();
				}
			});
		}
	}

	@Override
	protected boolean onShouldOverrideUrlLoading(WebView view, String url) {
		Uri uri = Uri.parse(url);
		if (uri == null) {
			return true;
		}
		String scheme = uri.getScheme();
		if ("app-detail".equals(scheme)) {
			// メッセージリストの詳細起動
			Intent intent = OnePasMessageNewDetailActivity.createDetailIntent(this, url.replaceFirst("app-detail", "https"));
			if (intent != null) {
				startActivity(intent);
			}
		}
		return true;
	}

	@Override
	protected void onPostOnPageFinished(WebView view, String url) {
		ImageView buttonView = findViewById(R.id.imgButton);
		if (Common.isConnected(this)) {
			// 下部から編集アイコンを押せるように調整（eventCalIconSizeを足し込む）
			String calIconJs = "javascript:document.body.style.marginBottom="
					+ "'" + Common.getDipFromPixel(this, (int) getResources().getDimension(R.dimen.eventCalIconSize)) + "px';";
			// Adds bottom margin equal to the button size, so the last list entry is not hidden
			// under the floating button.
			view.evaluateJavascript(calIconJs, null);
			if (buttonView != null) {
				buttonView.setVisibility(View.VISIBLE);
			}
		} else {
			if (buttonView != null) {
				// When offline, the new-message button is hidden and no margin is added.
				buttonView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * メッセージ新規作成画面を開く
	 */
	private void startNewMessage() {
		Intent intent = OnePasMessageNewDetailActivity.createNewMessageIntent(this);
		if (intent != null) {
			startActivity(intent);
		}
	}

}
