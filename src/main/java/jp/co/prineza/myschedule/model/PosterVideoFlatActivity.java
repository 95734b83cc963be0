/*
 * Lists e-poster presentations read from the local SQLite database and opens a chosen poster after
 * the required password or name-card login checks. onCreate calls searchEndais, which shows a
 * progress dialog and runs typeEndaisThread in the background; that thread merges the rows of each
 * presentation into one PosterListItem in mEndaiList and then posts to typeSessionsHandler on the
 * main looper, which builds PosterVideoAdapter and restores the saved scroll position. A thumbnail
 * tap goes from the adapter's onClick to onClickShowPosterIcon, then showEPoster, which stores the
 * pending presentation PK and URL. Every later path ends in startEPosterActivity, which reads that
 * stored pair: an immediate open, the name-card server callback onPostExecuteNameCardServer, the
 * auth-screen launcher, or onPasswordPassed. A preference listener sets mIsEPosterThumbUpdate so
 * that onRestart clears the thumbnail cache and onStart then redraws the list.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.fedorvlasov.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.co.prineza.myschedule.common.EposterCommon;
import jp.co.prineza.myschedule.common.ThumbnailCommon;
import jp.co.prineza.myschedule.dbaccess.Gakkai;
import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.dbaccess.TrnChoshaShozoku;
import jp.co.prineza.myschedule.dto.IdNameDto;
import jp.co.prineza.myschedule.dto.ThumbnailDTO;
import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.fragment.ConfirmDialogFragment;
import jp.co.prineza.myschedule.fragment.OnCheckPasswordListener;
import jp.co.prineza.myschedule.model.util.AlertDialogOnPasswordListener;
import jp.co.prineza.myschedule.model.util.AlertDialogUtils;
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.FontCallbackInterface;
import jp.co.prineza.myschedule.model.util.FontUtil;
import jp.co.prineza.myschedule.model.util.GakkaiPasswordChecker;
import jp.co.prineza.myschedule.model.util.JSONSender;
import jp.co.prineza.myschedule.model.util.MyScheProgressDialog;
import jp.co.prineza.myschedule.model.util.Options;
import jp.co.prineza.myschedule.model.util.PasswordChecker;
import jp.co.prineza.myschedule.model.util.PreferencesUtils;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.namecard.AuthenticateNCARContract;
import jp.co.prineza.myschedule.namecard.NameCardServer;
import jp.co.prineza.myschedule.namecard.NameCardServerManager;
import jp.co.prineza.myschedule.namecard.NameCardStatus;
import jp.co.prineza.myschedule.namecard.OnNameCardServerPostListener;
import jp.co.prineza.myschedule.resource.util.ResourceUtils;

/**
 * エポスター(視聴版)一覧画面
 */
public class PosterVideoFlatActivity extends AppVerCheckBaseActivity implements OnCheckPasswordListener, FontCallbackInterface,
		SharedPreferences.OnSharedPreferenceChangeListener, OnNameCardServerPostListener, ConfirmDialogFragment.ConfirmDialogListener {

	/** エポスター再生時 */
	private static final int REQUEST_EPOSTER_LOGIN = 1;
	/** ログアウト時 */
	private static final int REQUEST_EPOSTER_LOGOUT = 2;

	/**
	 * Request code passed to PosterVPWCheckActivity.launchPWCheck and checked in the launcher
	 * callback. It has the same value as REQUEST_EPOSTER_LOGIN, but the two travel on different
	 * channels: the activity result versus the name-card server callback.
	 */
	private final int REQUEST_EPOSTER_AUTH	= 1;

	// リスト項目リスト
	List<PosterListItem> mEndaiList = new ArrayList<PosterListItem>();

	// ポスター形式PKの文字列
	private String PkMstKesikiPoster_;

	// エポスターサムネイル表示有無
	private boolean mIsShowEPosterThumbnail = true;

	// バンドルのKey
	private final String CC_KEY_POSTER_URL 		= "poster_url";

	/**
	 * These keys are written in onSaveInstanceState and read back in onCreate, so each pair must
	 * match.
	 */
	private final String CC_KEY_PK_TRN_ENDAI 	= "pkTrnEndai";
	private final String CC_KEY_LIST_POS 		= "list_position";
	private final String CC_KEY_CELL_OFFSET 	= "cell_offset";
	private final String CC_KEY_TEMP_NAME_CARD_ID = "temp_name_card_id";

	/**
	 * First visible row and the pixel offset of its top edge, applied by setSelectionFromTop after
	 * the adapter is set; 0 and 0 mean the top of the list.
	 */
	private int mVisiblePosition 			= 0;
	private int mChildTopPosition 			= 0;
	/**
	 * Set by onSharedPreferenceChanged. onRestart runs before onStart, so the cache is cleared
	 * first and onStart then redraws and resets the flag.
	 */
	private boolean mIsEPosterThumbUpdate 	= false;

	private AlertDialog mAlertDialog 		= null;
	private MyScheProgressDialog mProgressDialog 			= null;
	/**
	 * Dialogs that need a visible screen, such as the forced-logout confirm on a 409, are shown
	 * only while this is true.
	 */
	private boolean mIsResumeState 				= false;
	/**
	 * Login id held between a 409 reply and the user's answer in the confirm dialog; a later
	 * logout reply of 200 logs in with it. It is saved across recreation.
	 */
	private String mTempNameCardLoginId 		= null;

	/** エポスターアダプター */
	private PosterVideoAdapter adapter_;
	/**
	 * Pending presentation URL and PK, set in showEPoster and read by startEPosterActivity,
	 * possibly after a server round trip or a return from the auth screen.
	 */
	private String mPendignEPosterUrl;
	private ActivityResultLauncher<Intent> mNameCardResultLauncher;
	private int mPendingPkTrnEndai;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poster_video);

		ResourceConverter.setLanguageFromPreferences(this);

		// Starts empty so that startEPosterActivity opens nothing until a poster is chosen; a
		// saved bundle overrides this.
		mPendignEPosterUrl = "";
		// バンドルから情報抽出
		if (savedInstanceState!=null) {
			mPendignEPosterUrl 	= savedInstanceState.getString(CC_KEY_POSTER_URL,"");
			mPendingPkTrnEndai = savedInstanceState.getInt(CC_KEY_PK_TRN_ENDAI,0);
			// リストに対しての設定であるので、後に
			mVisiblePosition	= savedInstanceState.getInt(CC_KEY_LIST_POS,0);
			mChildTopPosition	= savedInstanceState.getInt(CC_KEY_CELL_OFFSET,0);
			mTempNameCardLoginId 	= savedInstanceState.getString(CC_KEY_TEMP_NAME_CARD_ID);
		}

		// The header is set before the list loads; it has no dependency on the query.
		setHeader();

		// フッターの背景色設定
		ResourceUtils.setTitleBarColor(this, findViewById(R.id.footer));

		// This string is spliced into the SQL IN clause of typeEndaisThread, so it must be set
		// before searchEndais runs.
		PkMstKesikiPoster_ = PosterVideoActivity.getPosterKesikiString(this);
		// Thumbnails are shown unless the society settings flags contain the thumbnail-disable
		// flag; the value is passed to the adapter when it is built.
		mIsShowEPosterThumbnail = !SysGakkaiSettei.flagsContains(this, SysGakkaiSettei.EPOSTHUMB_DISABLE);

		// 聴講券対応 NCAR Result
		mNameCardResultLauncher = registerForActivityResult(new AuthenticateNCARContract(), result -> {
			// ログインステータスに応じて処理
			if (result.getResultCode() == RESULT_OK && result.getRequestCode() == REQUEST_EPOSTER_AUTH) {
				// Only an OK result carrying this request code opens the pending poster; a
				// cancelled auth screen leaves the list as it is.
				startEPosterActivity();
			}
		});

		// エポスター一覧検索
		searchEndais();
		// リスナー登録
		PreferencesUtils.registerOnModelSPChangeListener(getApplicationContext(), this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// フォントリサイズ設定
		FontUtil font = new FontUtil(this, findViewById(R.id.small), findViewById(R.id.large));
		font.setFontSize(0);
		// レジューム状態になったフラグ
		mIsResumeState = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pause状態になったフラグ
		mIsResumeState = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refresh only when a preference change requested it, then reset the flag so a later
		// return does not redraw again.
		if(mIsEPosterThumbUpdate) {
			if(adapter_ != null) {
                adapter_.notifyDataSetChanged();
			}
			mIsEPosterThumbUpdate = false;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if(mIsEPosterThumbUpdate) {
			if(adapter_ != null) {
                // The flag is not reset here; onStart, which runs next, resets it after redrawing.
                adapter_.clearCache();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the image loader cache and detaches the adapter so the list no longer holds it.
		if(adapter_  != null ) {
            adapter_.clearCache();
		}

        ((ListView)findViewById(R.id.posterVideoContent)).setAdapter(null);
		adapter_ = null;

		AlertDialogUtils.dismissAlertDialog(mAlertDialog);
		mAlertDialog = null;
		// ダイアログ削除
		MyScheProgressDialog.dismiss(mProgressDialog);
		mProgressDialog 	= null;

		// リスナー解除
		PreferencesUtils.unregisterOnModelSPChangeListener(getApplicationContext(), this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// 表示待ちのエポスター情報を保存する
		if (mPendignEPosterUrl !=null) {
			outState.putString(CC_KEY_POSTER_URL, mPendignEPosterUrl);
			outState.putInt(CC_KEY_PK_TRN_ENDAI, mPendingPkTrnEndai);
		}
		if(mTempNameCardLoginId != null ) {
			outState.putString(CC_KEY_TEMP_NAME_CARD_ID, mTempNameCardLoginId);
		}

		// リストに対しての情報取得
		ListView listView = findViewById(R.id.posterVideoContent);
		if(listView != null) {
			// For example, if row 5 is first on screen with its top 30px above the list edge,
			// position 5 and offset -30 are stored and later restored.
			outState.putInt(CC_KEY_LIST_POS, listView.getFirstVisiblePosition());
			View v = listView.getChildAt(0);
			// スクロール位置への対応
			outState.putInt(CC_KEY_CELL_OFFSET, (v == null) ? 0 : v.getTop());
		}
	}

	@Override
	public void doToModifyFont() {
		if(adapter_ != null) {
			adapter_.notifyDataSetChanged();
		}
	}

	/**
	 * 設定が変更された場合のリスナー
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// エポスター一覧更新の変更.
		if(PreferencesUtils.KEY_EPOSTER_LIST_UPDATE.equals(key)) {
			// Only a stored value of true marks the thumbnails for refresh; other keys and false
			// are ignored.
			if (PreferencesUtils.getEposterUpdate(getApplicationContext())) {
				mIsEPosterThumbUpdate = true;
			}
		}
	}

	/**
	 * OKが押下された場合
	 */
	@Override
	public void onConfirmDialogPositiveClick(int id) {
		// 既にログインしている情報を切断して再ログインする。
		new NameCardServerManager(this, this).postLogoutLoginAsync(NameCardStatus.TYPE_EPOSTER, REQUEST_EPOSTER_LOGOUT, mTempNameCardLoginId);
	}

	/**
	 * CANCELが押下された場合
	 */
	@Override
	public void onConfirmDialogNegativeClick(int id) {
		// ログアウトする
		NameCardStatus.logout(this, NameCardStatus.TYPE_EPOSTER);
	}

	/**
	 *	サーバー通信事前処理
	 */
	@Override
	public void onPreExecuteNameCardServer() {
		// ダイアログ削除
		MyScheProgressDialog.dismiss(mProgressDialog);
		// Any previous dialog is dismissed first so two progress dialogs never stack.
		mProgressDialog = MyScheProgressDialog.show(this, MyScheProgressDialog.DIALOG_MESSAGE_COMMUNICATING);
	}

	/**
	 *	サーバー通信後処理
	 */
	@Override
	public void onPostExecuteNameCardServer(Tuple3<Integer, String, String> result, int requestCode) {
		// ダイアログ削除
		MyScheProgressDialog.dismiss(mProgressDialog);

		// A null result shows the generic server-response error; a first element other than 1
		// shows the server's own message from the third element.
		if (result != null) {
			if (result.first == 1) {
				// REQUEST_EPOSTER_LOGIN comes from showEPoster; any other code is treated as the
				// logout-then-login posted from onConfirmDialogPositiveClick.
				if (requestCode == REQUEST_EPOSTER_LOGIN) {
					switch (result.second) {
						case "200":											// 200 ログインOKの場合
							startEPosterActivity();
							break;
						case "409":									// 409 二重ログイン
							// On a double login, the current login id is kept so that a positive
							// confirm can log out the other session and log in again with it.
							mTempNameCardLoginId = NameCardStatus.getLoginId(this, NameCardStatus.TYPE_EPOSTER);
							// When the screen is paused, the id is still stored but no confirm
							// dialog is shown.
							if (mIsResumeState) {
								UiUtils.showConfirmForcefullyLogout(this, mTempNameCardLoginId, 0);
							}
							break;
						case "404":                                // 404
							// A 404 clears the local login and sends the user to the auth screen;
							// its result returns through mNameCardResultLauncher.
							NameCardStatus.logout(this, NameCardStatus.TYPE_EPOSTER);
							startPosterVPWCheckActivity();
							break;
						default:
							mAlertDialog = Common.showAlertDialog(this, "", result.third);
							break;
					}
				} else {
					switch (result.second) {
						// The poster opens only if a temporary id was kept by an earlier 409;
						// otherwise a 200 here does nothing.
						case "200":				// ログアウトOK
							// 前回の情報を一時保存しておいた物を確定させる
							if (!StringUtils.isEmpty(mTempNameCardLoginId)) {
								NameCardStatus.login(this, NameCardStatus.TYPE_EPOSTER, mTempNameCardLoginId);
								startEPosterActivity();
							}
							break;
						case "404":
							NameCardStatus.logout(this, NameCardStatus.TYPE_EPOSTER);
							startPosterVPWCheckActivity();
							break;
						default:
							mAlertDialog = Common.showAlertDialog(this, "", result.third);
							break;
					}
				}
			} else {
				mAlertDialog = Common.showAlertDialog(this, "", result.third);
			}
		} else {
			// No reply at all reaches this branch.
			mAlertDialog = Common.showAlertDialog(this, "", getString(R.string.ja_serverResponseError));
		}
	}

	/**
	 *	サーバー通信キャンセル処理
	 */
	@Override
	public void onCancelledNameCardServer(Tuple3<Integer, String, String> result, int requestCode) {
		// ダイアログ削除
		MyScheProgressDialog.dismiss(mProgressDialog);
	}

	/*
	 * エポスター一覧検索（e_poster=1のレコードのみ表示）
	 */
	private void searchEndais() {

		// 読込中ダイアログ表示
		mProgressDialog = MyScheProgressDialog.show(this, MyScheProgressDialog.DIALOG_MESSAGE_SEARCHING);
		// 演題一覧取得スレッド開始
		new Thread(typeEndaisThread).start();
	}

	/*
	 * 所属名リストを整形して取得
	 */
	private String getShozokuNameText(SQLiteDatabase db, int pkTrnEndai, String shozokuList) {
		// Returns "" when the row has no affiliation list or no names are found; getView skips
		// empty strings. Otherwise the names are joined with " / " inside full-width parentheses
		// passed to the helper.
		if (!StringUtils.isEmpty(shozokuList)) {
			List<String> shozokuNameList = TrnChoshaShozoku.getShozokuNameList(db, pkTrnEndai, shozokuList);
			if (shozokuNameList != null && !shozokuNameList.isEmpty()) {
				return StringUtils.buildSeparaterString(shozokuNameList, " / ", String.valueOf('（'),
						String.valueOf('）'), null);
			}
		}
		return "";
	}

	/*
	 * 演題一覧取得用スレッド
	 */
	private Runnable typeEndaisThread = new Runnable() {
		@Override
		public void run() {
			// A new helper is made per run, and the database and cursor are closed in the finally
			// block.
			MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(getApplicationContext());
			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = dbHelper.getReadableDatabase();
				// The LEFT JOIN on trn_chosha gives one row per matching author (display_order 1
				// or kyodo_clear 1) and keeps presentations with none, leaving the author columns
				// null. The ORDER BY ends with te.pk_trn_endai, so rows of one presentation are
				// adjacent, which the grouping loop below relies on.
				String sql =
						"SELECT "
								+ "te.pk_trn_endai, "
								+ "te.endai_name, "
								+ "tc.chosha_name, "
								+ "vs.start_time, "
								+ "vs.end_time, "
								+ "kaijo_name, "
								+ "tc.shozoku_list, "
								+ "e_poster, "
								+ "e_poster_thumb, "
								+ "e_poster_url, "
								+ "endai_number, "
								+ "post, "
								+ "fk_mst_nittei"
								+ " FROM trn_endai AS te"
								+ " INNER JOIN vw_session AS vs ON te.fk_trn_session = vs.pk_trn_session"
								+ " INNER JOIN mst_kaijo ON vs.fk_mst_kaijo = pk_mst_kaijo"
								+ " INNER JOIN mst_nittei ON vs.fk_mst_nittei = pk_mst_nittei"
								/* メイン発表か、または、代表者のみを取得 */
								+ " LEFT OUTER JOIN trn_chosha AS tc ON te.pk_trn_endai = tc.fk_trn_endai AND (tc.display_order = 1 OR kyodo_clear = 1)"
								+ " WHERE vs.fk_mst_keisiki IN (" + PkMstKesikiPoster_ +")"
								+ " AND e_poster=1"
								+ " ORDER BY vs.fk_mst_nittei, vs.start_time, vs.fk_mst_kaijo, te.pk_trn_endai";
				cursor = db.rawQuery(sql, null);

				PosterListItem item = null;
				// Sentinel value, so the first row always starts a new item unless a PK equals
				// Integer.MAX_VALUE.
				int pkTrnEndai = Integer.MAX_VALUE;
				int ePosterIdx = 0, thumbIdx = 0, urlIdx = 0, endaiNumIdx = 0, postIdx = 0, nitteiIdx = 0;
				List<String> choshaNameList 	= null;
				List<String> shozokuNameList 	= null;
				String time = null;
				while(cursor.moveToNext()) {

					// 列インデックスは初回のみ取得
					if(ePosterIdx == thumbIdx) {
						ePosterIdx 	= cursor.getColumnIndex("e_poster");
						thumbIdx 	= cursor.getColumnIndex("e_poster_thumb");
						urlIdx 		= cursor.getColumnIndex("e_poster_url");
						endaiNumIdx = cursor.getColumnIndex("endai_number");
						postIdx = cursor.getColumnIndex("post");
						nitteiIdx = cursor.getColumnIndex("fk_mst_nittei");
					}
					// A new PK ends the previous presentation: that item is added to the list and
					// fresh author and affiliation lists are started.
					if (pkTrnEndai != cursor.getInt(0)) {
						if (item != null) {
							mEndaiList.add(item);
						}

						choshaNameList = new ArrayList<>();
						shozokuNameList = new ArrayList<>();
						// Positional indexes follow the SELECT order: 0 is the PK, 1 the title, 2
						// the author name, 3 and 4 the times, 5 the hall, 6 the affiliation list.
						choshaNameList.add(StringUtils.catStringsWithRightParenthesis(cursor.getString(postIdx), cursor.getString(2)));
						pkTrnEndai = cursor.getInt(0);
						// 所属リスト名を整形、取得
						shozokuNameList.add(getShozokuNameText(db, pkTrnEndai, cursor.getString(6)));

						// 日程PKが99の場合は時刻を表示しない
						time = 99 != cursor.getInt(nitteiIdx) ?
								Objects.toString(cursor.getString(3), "").replaceAll("^0", "") + " - " + Objects.toString(cursor.getString(4), "").replaceAll("^0", ""): "";

						// Only presentation rows are built here, so type, field PK, open flag,
						// field name and count get fixed placeholder values.
						item = new PosterListItem(
								cursor.getInt(ePosterIdx),
								cursor.getString(thumbIdx),
								cursor.getString(urlIdx),
								0,
								0,
								false,
								"",
								pkTrnEndai, // 演題PK
								cursor.getString(1),  // 演題名
								choshaNameList, // 筆頭発表者論文番号
								0,
								time, // 開始時刻 - 終了時刻
								cursor.getString(5), // 会場名
								shozokuNameList,
								cursor.getString(endaiNumIdx) // 演題番号
						);

					} else {
						// Each further row of the same presentation appends one author and one
						// affiliation together, keeping both lists the same length. Index j in
						// getView relies on this.
						choshaNameList.add(StringUtils.catStringsWithRightParenthesis(cursor.getString(postIdx), cursor.getString(2)));
						shozokuNameList.add(getShozokuNameText(db, pkTrnEndai, cursor.getString(6)));
					}
				}

				// 取得した演題リストへの詰め込み
				if (item != null)	{
					mEndaiList.add(item);
				}

			} finally {
				if(cursor != null) {
					cursor.close();
				}
				if(db != null) {
					db.close();
				}
			}
			typeSessionsHandler.sendMessage(new Message());
		}

	};

	/**
	 * Endai一覧ListView設定用Handler
	 */
	private Handler typeSessionsHandler =
			new Handler(Looper.getMainLooper()) {
				// Runs on the main thread after the background query, so it can touch views; the
				// adapter wraps the same mEndaiList the thread filled.
				@Override
				public void handleMessage(Message message) {
					// 読込中ダイアログ消去
					MyScheProgressDialog.dismiss(mProgressDialog);
					// 一覧リストにリストを設定する
					ListView endaiList = findViewById(R.id.posterVideoContent);

					// アダプタ設定
					// 一覧用アダプタへリストを渡す;
					adapter_ = new PosterVideoAdapter(
							PosterVideoFlatActivity.this,
							mEndaiList,
							R.layout.bunya_list_row,
							mIsShowEPosterThumbnail,
							EventUtils.isPaperEvent(endaiList.getContext())
					);
					// 一覧リストにアダプタを設定する
					endaiList.setAdapter(adapter_);

					// (本ステートを落とす前）のポジションに戻す
					endaiList.setSelectionFromTop(mVisiblePosition, mChildTopPosition);
				}
			};

	/*
	 * エポスター一覧用Adapterクラス
	 */
	class PosterVideoAdapter extends ArrayAdapter<PosterListItem> implements View.OnClickListener{

		private LayoutInflater inflater_;
		private List<PosterListItem> items_;

		/**
		 * Loads thumbnails asynchronously into ImageViews; the activity empties its cache through
		 * clearCache.
		 */
		private ImageLoader mImageLoader;

		private boolean mIsShowThumb;
		private boolean mIsPaper;

		/**
		 * isShowThumb chooses the row layout and the thumbnail branch of getView; isPaper hides
		 * the time and hall.
		 */
		public PosterVideoAdapter(
				Context context,
				List<PosterListItem> items,
				int rowLayout,
				boolean isShowThumb,
				boolean isPaper) {
			super(context, rowLayout, items);
			this.items_ = items;

			this.mIsShowThumb = isShowThumb;

			// レイアウトインフレータ
			inflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// サムネイル遅延読み込み用のオブジェクト生成
			mImageLoader = new ImageLoader(context, false);

			this.mIsPaper = isPaper;
		}

		/**
		 * テーブル表示
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PosterListItem item = items_.get(position);
			final Context ctx = this.getContext();
			// 変更後のフォントサイズ
			int fontSize =MyFontSize.getFontSize(ctx);

			View itemView = null;
			PosterViewHolder viewHolder;

			// convertViewが再利用可能かチェック、使えなければＮｕｌｌが来る
			if(convertView == null) {
				// 新しくViewをインフレートする
				// viewを取得する
				if (mIsShowThumb) {
					boolean portrait = Options.isEposterPortrait(ctx);
					// Landscape rows are used when portrait is off or when changeThumbnailEvent is
					// true; in that case each row later picks the portrait or landscape ImageView
					// itself.
					if (!portrait || EventUtils.changeThumbnailEvent(ctx)) {
						// 横画像
						itemView = inflater_.inflate(R.layout.poster_video_list_row, null);
					} else {
						// 縦画像
						itemView = inflater_.inflate(R.layout.poster_video_list_row_v, null);
					}
				} else {
					// サムネイルなし
					itemView = inflater_.inflate(R.layout.poster_video_list_icon_row, null);
				}
				viewHolder = new PosterViewHolder();
				viewHolder.bunyaGroup = itemView.findViewById(R.id.bunyaGroup);
				viewHolder.bunyaArrow = itemView.findViewById(R.id.bunyaArrow);
				viewHolder.bunyaTitle = itemView.findViewById(R.id.bunyaTitle);
				viewHolder.endaiGroup = itemView.findViewById(R.id.endaiGroup);
				viewHolder.table = itemView.findViewById(R.id.table);
				viewHolder.thumbnailLandscape = itemView.findViewById(R.id.thumbnailLandscape);
				viewHolder.thumbnailPortrait = itemView.findViewById(R.id.thumbnailPortrait);
				viewHolder.endaiNo = itemView.findViewById(R.id.endaiNo);
				viewHolder.name = itemView.findViewById(R.id.name);
				viewHolder.choshaShozoku = itemView.findViewById(R.id.choshashozoku);

				viewHolder.time = itemView.findViewById(R.id.time);
				viewHolder.kaijo = itemView.findViewById(R.id.kaijo);
				itemView.setTag(viewHolder);
			} else {
				// 表示リサイクル用のビューをセットする
				itemView = convertView;
				viewHolder = (PosterViewHolder)itemView.getTag();
			}

			// Portrait thumbnail ids are read again for every row and used only in the
			// changeThumbnailEvent branch.
			String portraitIds[] = SysGakkaiSettei.getThumbPortraitIds(getApplicationContext());

			// 演題名設定時
			viewHolder.bunyaGroup.setVisibility(View.GONE);
			viewHolder.endaiGroup.setVisibility(View.VISIBLE);
			viewHolder.table.setClickable(true);
			// A row tap starts a password check keyed by the presentation PK, keeping the
			// thumbnail cache.
			viewHolder.table.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					PasswordChecker pwc = new PasswordChecker(
							PosterVideoFlatActivity.this,
							Integer.toString(item.getPkTrnEndai()),
							null);
					// サムネイルキャッシュ破棄なし
					pwc.enableKeepImageLoaderCache();
					// パスワードチェック
					pwc.showPasswordCheckDialog();
				}
			});

			// No
			String endaiNumber = item.getEndaiNumber();
			viewHolder.endaiNo.setText(endaiNumber);
			viewHolder.endaiNo.setTextSize(fontSize);

			// 演題名
			if (item.getEndaiName() != null &&
					!"".equals(item.getEndaiName())) {
				viewHolder.name.setText(Common.toPlainText(item.getEndaiName()));
			} else {
				viewHolder.name.setText("－");
			}
			viewHolder.name.setTextSize(fontSize);

			// 筆頭発表者論文番号
			viewHolder.choshaShozoku.removeAllViews();
			TextView tv;
			String sName;
			// Example: two authors add up to four TextViews, each author followed by its
			// affiliation. The loop reads getShozokuList at the same index, which is safe because
			// the query thread fills both lists together.
			for ( int j = 0, length = item.getChoshaName().size() ;
				  j < length ;
				  j += 1) {
				sName = item.getChoshaName().get(j);
				// Null, empty, ASCII "-" and full-width dash names are treated as placeholders and
				// not shown.
				if (sName != null && !sName.isEmpty() &&
						!"-".equals(sName) &&
						!"－".equals(sName)	) {
					// TextViewのインスタンス取得
					tv = new TextView(ctx);
					tv.setText(sName);
					tv.setTextSize(fontSize);
					tv.setTextColor(ContextCompat.getColor(getContext(), R.color.dayNightTextColor));
					tv.setVisibility(View.VISIBLE);
					tv.setSingleLine();
					tv.setEllipsize(TextUtils.TruncateAt.END);
					LinearLayout.LayoutParams lpTv = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT
							, LinearLayout.LayoutParams.WRAP_CONTENT
					);
					tv.setLayoutParams(lpTv);
					// LinearLayoutに追加
					viewHolder.choshaShozoku.addView(tv);
				}
				sName = item.getShozokuList().get(j);
				// Affiliation text is added only when non-empty; getShozokuNameText returns ""
				// when there is none.
				if (sName != null && !sName.isEmpty()) {
					// TextViewのインスタンス取得
					tv = new TextView(ctx);
					tv.setTextColor(ContextCompat.getColor(getContext(), R.color.dayNightTextColor));
					tv.setText(sName);
					tv.setTextSize(fontSize);
					// LinearLayoutに追加
					viewHolder.choshaShozoku.addView(tv);
				}
			}

			// 時刻
			viewHolder.time.setText(item.getTime());
			viewHolder.time.setTextSize(fontSize);
			// Hidden for paper events or when the time is empty, as for the schedule PK 99 case in
			// the query thread.
			viewHolder.time.setVisibility(mIsPaper || StringUtils.isEmpty(item.getTime()) ? View.GONE : View.VISIBLE);
			// 会場名
			viewHolder.kaijo.setText(item.getKaijoName());
			viewHolder.kaijo.setTextSize(fontSize);
			viewHolder.kaijo.setVisibility(mIsPaper ? View.GONE : View.VISIBLE);

			if (mIsShowThumb) {
				// ポスターサムネイルの表示
				ImageView iv = viewHolder.thumbnailLandscape;

				// ポートレイト指示があればiv, nullならthumbnailLandscape
				ImageView ivPortrait = null;
				// Only changeThumbnailEvent lets a row switch to the portrait ImageView, and only
				// when its presentation number is listed as portrait.
				if (EventUtils.changeThumbnailEvent(ctx)) {
					if (!StringUtils.isEmpty(endaiNumber)) {
						if (ThumbnailCommon.isEndaiThumbnailPortrait(ctx, endaiNumber, portraitIds)) {
							iv = viewHolder.thumbnailPortrait;
							ivPortrait = iv;
						}
					}
				}
				// ポスターサムネイル表示判定
				boolean isEPoster = item.getEPoster() == 1;
				String thumbUrl = item.getThumbUrl();
				// A remote thumbnail needs e_poster equal to 1, a non-empty thumbnail URL and a
				// network connection; otherwise the placeholder image is shown.
				if (isEPoster && thumbUrl != null && !thumbUrl.isEmpty()
						&& Common.isConnected(ctx)) {

					// リスト内のmImageViewのデータをリセットする
					iv.setImageDrawable(null);

					String loginId = SysSettei.getLoginWebId(getContext());
					// With changeThumbnailEvent, the URL is built from a ThumbnailDTO and the web
					// login id; otherwise the login id is added to the stored URL as a query.
					if (EventUtils.changeThumbnailEvent(ctx)) {
						// サムネイルURL取得
						ThumbnailDTO dto = new ThumbnailDTO(thumbUrl, true, null);
						thumbUrl = ThumbnailCommon.thumbnailUrl(dto
								, loginId, ctx );
					} else  {
						// サムネイルURLにログインIDを付加する
						thumbUrl = PosterVideoBrowserActivity.addEPosterLoginidQuery(ctx, thumbUrl);
					}

					mImageLoader.DisplayImage(thumbUrl, iv);

					// クリックイベントリスナを登録、画像用として
					String url = item.getEPosterUrl();
					// The tag carries the PK and poster URL for onClick. It and the listener are
					// cleared when there is no URL, so a recycled row cannot open an earlier
					// item's poster.
					if (url != null && !url.isEmpty()) {
						IdNameDto dto = new IdNameDto(item.getPkTrnEndai(), url);
						iv.setTag(dto);
						iv.setOnClickListener(this);
					} else {
						iv.setTag(null);
						iv.setOnClickListener(null);
					}
				} else {
					// イメージを設定する
					iv.setImageResource(R.drawable.noimage_poster_video);
					iv.setTag(null);
					iv.setOnClickListener(null);
				}
				// Exactly one of the two thumbnail views stays visible, matching the view chosen
				// at 685.
				if (ivPortrait != null) {
					viewHolder.thumbnailPortrait = iv;
					viewHolder.thumbnailPortrait.setVisibility(View.VISIBLE);
					viewHolder.thumbnailLandscape.setVisibility(View.GONE);
				} else {
					// 横の設定に戻す
					viewHolder.thumbnailLandscape = iv;
					viewHolder.thumbnailLandscape.setVisibility(View.VISIBLE);
					viewHolder.thumbnailPortrait.setVisibility(View.GONE);
				}
			} else {
				// ポスター表示アイコンが非表示の場合
				viewHolder.thumbnailLandscape.setImageResource(
						ResourceConverter.convertId(R.drawable.presen));
			}
			return itemView;
		}

		/* ポスターのサムネイルクリック */
		@Override
		public void onClick(View v) {
			// Taps are ignored while offline.
			if (!Common.isConnected(getApplicationContext())) {
				return;
			}
			// 選択されたポスター情報を取得する
			IdNameDto dto = (IdNameDto)v.getTag();
			String url = dto.getName();
			if (url != null && !url.isEmpty()) {
				onClickShowPosterIcon(dto.getId(),url);
			}
		}

		/**
		 * サムネイルキャッシュの破棄
		 */
		public void clearCache() {
			// The null check covers a loader that was never created.
			if (mImageLoader != null) mImageLoader.clearCache();
		}

		/*
		 * ViewHolderクラス
		 */
		class PosterViewHolder {
			LinearLayout bunyaGroup;
			ImageView bunyaArrow;
			TextView bunyaTitle;
			LinearLayout endaiGroup;
			TableLayout table;
			ImageView thumbnailLandscape;
			ImageView thumbnailPortrait;
			TextView endaiNo;
			TextView name;
			LinearLayout choshaShozoku;
			TextView time;
			TextView kaijo;
		}
	}

	/*
	 * ListViewの項目
	 * リストアイテム：一覧内の分野・演題情報を保持するクラス
	 */
	private class ListItem {

		/*
		 * 変数定義
		 */
		// classType
		private int type_ = 0;
		// 分野PK 分野の場合のみ情報保持
		private int pkMstBunya_ = 0;
		// 分野オープンステータス 分野の場合のみ情報保持
		private boolean isBunyaOpen_ = false;
		// classType=分野の分野名
		private String bunyaName_ = "";
		// classType=演題の演題PK
		// 画面遷移時の引数となる
		private int pkTrnEndai_ = 0;
		// classType=演題の演題名
		private String endaiName_ = "";
		// classType=演題の筆頭者リスト
		private List<String> choshaName_ = null;
		// classType=演題の論文数
		private int count_ = 0;
		// classType=演題のStart-End
		private String time_ = "";
		// classType=演題の会場名
		private String kaijoName_ = "";
		// 所属名リスト
		private List<String> shozokuList_ = null;

		/*
		 * コンストラクタ
		 */
		public ListItem (
				int type,
				int pkMstBunya,
				boolean isBunyaOpen,
				String bunyaName,
				int pkTrnEndai,
				String endaiName,
				List<String> choshaName,
				int count,
				String time,
				String kaijoName,
				List<String> shozokuList
		) {

			// The author and affiliation lists are stored by reference, so the item shares the
			// lists the query thread was filling.
			type_ = type;
			pkMstBunya_ = pkMstBunya;
			isBunyaOpen_ = isBunyaOpen;
			bunyaName_ = bunyaName;
			pkTrnEndai_ = pkTrnEndai;
			endaiName_ = endaiName;
			choshaName_ = choshaName;
			count_ = count;
			time_ = time;
			kaijoName_ = kaijoName;
			shozokuList_ =shozokuList;
		}

		public int getType() {
			return type_;
		}

		public int getPkMstBunya() {
			return pkMstBunya_;
		}
		public boolean isBunyaOpen() {
			return isBunyaOpen_;
		}
		public void setBunyaOpen(boolean isOpen) {
			isBunyaOpen_ = isOpen;
		}
		public String getBunyaName() {
			return bunyaName_;
		}

		public int getPkTrnEndai() {
			return pkTrnEndai_;
		}
		public String getEndaiName() {
			return endaiName_;
		}
		public List<String> getChoshaName() {
			return choshaName_;
		}
		public int getCount() {
			return count_;
		}
		public String getTime() {
			return time_;
		}
		public String getKaijoName() {
			return kaijoName_;
		}

		public List<String> getShozokuList() {
			return shozokuList_;
		}

	}

	/*
	 * PosterListItem
	 */

	private class PosterListItem extends ListItem {
		/**
		 * Only the value 1 enables the remote thumbnail in getView.
		 */
		private int mEPoster = 0;

		private String mThumbUrl = "";
		private String mEPosterUrl = "";
		/*
		 * 演題番号
		 */
		private String mEndaiNumber = "";

		public PosterListItem(
				int eposter
				, String thumbUrl
				, String eposterUrl
				, int type
				, int pkMstBunya
				, boolean isBunyaOpen
				, String bunyaName
				, int pkTrnEndai
				, String endaiName
				, List<String> choshaName
				, int count
				, String time
				, String kaijoName
				, List<String> shozoku
				, String endaiNumber
		)
		{
			super(type, pkMstBunya, isBunyaOpen, bunyaName,
					pkTrnEndai, endaiName, choshaName, count, time, kaijoName, shozoku);

			mEPoster = eposter;

			mThumbUrl = thumbUrl;
			mEPosterUrl = eposterUrl;

			mEndaiNumber = endaiNumber;
		}


		public int getEPoster() {
			return mEPoster;
		}
		public String getEPosterUrl() {
			return mEPosterUrl;
		}
		public String getThumbUrl() {
			return mThumbUrl;
		}
		/*
		 * 演題番号
		 */
		public String getEndaiNumber() {
			return mEndaiNumber;
		}

	}
    /**
     * Unless the name-card status allows skipping the password with a web id, the society for this
     * presentation is looked up and its password is asked first. If no society is found, nothing
     * happens; a cancelled or invalid password also leaves the list as it is.
     */
    private void onClickShowPosterIcon(final int endaiId, final String url) {
        if (!NameCardStatus.isShorokuPWSkipAndWebId(this, NameCardStatus.TYPE_EPOSTER)) {
            // ID/PW認証 学会アカウント
            // データ取得
            IdNameDto dto = Gakkai.getGakkaiNameFromEndai(this, endaiId);
            if (dto != null) {
                // パスワードチェック
                GakkaiPasswordChecker gpc = new GakkaiPasswordChecker(
                        PosterVideoFlatActivity.this, dto.getId(), R.string.ja_passwordErrorTitle);
                gpc.setDialogInterfaceOnClickListener(new AlertDialogOnPasswordListener() {

                    @Override
                    public void onDialogPasswordPassed() {
                        showEPoster(endaiId, url);
                    }

                    @Override
                    public void onDialogNegativeClick() {
                    }

                    @Override
                    public void onDialogPasswordInvalid() {

                    }
                });
                gpc.showPasswordCheckDialog();
            }
        } else {
            showEPoster(endaiId, url);
        }
    }

    /**
     * The pending pair is stored before any branch, so every later callback opens this poster. A
     * logged-in name card posts a login: RESULT_LOGGED_IN opens at once, RESULT_OFFLINE shows an
     * alert, and other results wait for onPostExecuteNameCardServer. Without a passed e-poster
     * password, either the password dialog or the auth screen is used; once the password has
     * passed, the poster opens directly.
     */
    private void showEPoster(int endaiPk, String url) {
        mPendingPkTrnEndai = endaiPk;
        mPendignEPosterUrl = url;
        int status = NameCardStatus.getStatus(PosterVideoFlatActivity.this, NameCardStatus.TYPE_EPOSTER);
        if (status == NameCardStatus.STATUS_LOGGED_IN) {
            // サーバーへログイン要求
            int res = NameCardServer.postLoginAsync(this, this, NameCardStatus.TYPE_EPOSTER, REQUEST_EPOSTER_LOGIN);
            if (res == NameCardServer.RESULT_LOGGED_IN) {
                // 直接遷移
                startEPosterActivity();
            } else if (res == NameCardServer.RESULT_OFFLINE) {
                // 接続不可の場合
                mAlertDialog = AlertDialogUtils.showMessageDialog(mAlertDialog, PosterVideoFlatActivity.this, AlertDialogUtils.NO_CONNECT_INTERNET);
            }
        } else if (!SysSettei.isEPosterPasswordPassed(PosterVideoFlatActivity.this)) {
            //PW認証 未PW通過の場合
            if (Options.isEPosterPassword(PosterVideoFlatActivity.this)) {
                UiUtils.showPosterVPWCheckDialog(PosterVideoFlatActivity.this);
            } else {
                // Other name-card statuses fall through without any action.
                if (status == NameCardStatus.STATUS_NOT_LOGGED_IN || status == NameCardStatus.STATUS_LOGGED_OUT) {
                    // PW認証よりPW入力させる
                    startPosterVPWCheckActivity();
                }
            }
        } else {
            // PW認証 ＰＷ通過済みの場合、直接遷移
            startEPosterActivity();
        }
    }

	/**
	 * The result returns to mNameCardResultLauncher in onCreate with REQUEST_EPOSTER_AUTH.
	 */
	private void startPosterVPWCheckActivity() {
		// 聴講券対応 NameCard全画面遷移
		PosterVPWCheckActivity.launchPWCheck(this, mNameCardResultLauncher, REQUEST_EPOSTER_AUTH);
	}

	/**
	 * エポスター表示
	 */
	private void startEPosterActivity() {
		// The live on-demand path uses only the PK and ignores the stored URL.
		if (EventUtils.isLiveOndemand2(this)) {
			EposterCommon.showByWebViewOrBrowser2( this, mPendingPkTrnEndai);

		} else {
			// With an empty pending URL, nothing opens and no display report is sent; otherwise
			// the browser activity starts and JSONSender reports the display.
			if (!StringUtils.isEmpty(mPendignEPosterUrl)) {
				// Eポスター先
				String url = Common.buildQAUrlWhenMicevirtual( this, mPendignEPosterUrl,
						2, mPendingPkTrnEndai);
				// 表示
				startActivity( PosterVideoBrowserActivity.createEposterIntentQureyAdded(this, mPendignEPosterUrl
						, mPendingPkTrnEndai, url));
				// 表示情報送信
				JSONSender.sendEPosterDisplay(this, mPendingPkTrnEndai);
			}
		}
	}
	/**
	 * パスワードチェック通過
	 */
	@Override
	public void onPasswordPassed(DialogFragment dialog, int id) {
		// Opens whatever pair showEPoster last stored.
		startEPosterActivity();
	}
	/**
	 * パスワードチェック失敗
	 */
	@Override
	public void onPasswordInvalid(DialogFragment dialog, int id) {
		UiUtils.showAlertDialog(this, 13);
	}

	/**
	 * Colours the header, wires the home icon, sets the title and hides the right icon.
	 */
	private void setHeader() {
		ResourceUtils.setTitleBarColor(this, findViewById(R.id.header));
		// ホーム遷移
		MyResources.setHomeIconClick(this, findViewById(R.id.headerlefticon));
		// ヘッダー名設定
		((TextView) findViewById(R.id.headertitle)).setText(ResourceConverter.convertString(this, 9, R.string.ja_digitalPoster));
		// 右アイコンは非表示
		findViewById(R.id.headerrighticon).setVisibility(View.INVISIBLE);
	}

	/**
	 * 何もしない
	 */
	@Override
	public void onNegativeClick(DialogFragment dialog, int id) {
	}

	/**
	 * 　共通ダイアログ
	 * @param resId
	 */
	private void showConfirmDialog(int resId) {
		// The dialog is skipped while the activity is not resumed.
		if (mIsResumeState) {
			UiUtils.showConfirmDialog(this, resId);
		}
	}
}
