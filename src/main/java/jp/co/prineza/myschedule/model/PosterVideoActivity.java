/*
 * Shows a two-level list of poster entries read from the local SQLite database: bunya header rows
 * with entry counts and, under the one open bunya, endai rows with thumbnail, authors,
 * affiliations, time and room. searchTypes runs typesThread, whose main-thread handler builds the
 * first adapter; a bunya tap, or a bunya restored from saved state, runs typeEndaisThread, which
 * toggles that bunya and merges its endais into objects_ for typeSessionsHandler. Tapping a
 * thumbnail goes through onClickShowPosterIcon and showEPoster, which store the pending endai id
 * and URL and pass password or name-card checks. startEPosterActivity reads that pending target
 * and may run later from an activity result, a dialog callback or a name-card server callback.
 */
package jp.co.prineza.myschedule.model;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jp.co.prineza.myschedule.common.EposterCommon;
import jp.co.prineza.myschedule.common.MySociety;
import jp.co.prineza.myschedule.common.ThumbnailCommon;
import jp.co.prineza.myschedule.dbaccess.Gakkai;
import jp.co.prineza.myschedule.dbaccess.MstBunya;
import jp.co.prineza.myschedule.dbaccess.MstKeisiki;
import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.dbaccess.TrnChoshaShozoku;
import jp.co.prineza.myschedule.dbaccess.TrnEndai;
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
 * The activity is also the listener for password dialogs, font size changes, shared preference
 * changes, name-card server calls and the forced-logout confirmation, so each of those flows ends
 * in one of the callback methods below.
 */
public class PosterVideoActivity extends AppVerCheckBaseActivity
        implements OnCheckPasswordListener, FontCallbackInterface, SharedPreferences.OnSharedPreferenceChangeListener,
        OnNameCardServerPostListener, ConfirmDialogFragment.ConfirmDialogListener {

    /**
     * Comma-separated mst_keisiki keys from getPosterKesikiString, formatted into the IN (%s)
     * clause of both list queries; set once in onCreate before searchTypes starts the first query.
     */
    private String PkMstKesikiPoster_;
    /**
     * Request code shared by the password-check activity launch and the name-card login call; the
     * launcher callback and onPostExecuteNameCardServer both compare against it to decide whether
     * to open the pending ePoster.
     */
    final private int REQUEST_EPOSTER_AUTH = 1;
    private PosterVideoAdapter adapter_;
    /**
     * Bunya whose endais typeEndaisThread reads and whose open flag it toggles; written by the
     * bunya row click handler and by typesHandler when a saved open bunya is restored.
     */
    private int pkMstBunya_;
    /**
     * Row type values stored in ListItem.type_ and switched on in getView.
     */
    private static final int BUNYA = 1;
    private static final int ENDAI = 2;
    /**
     * Bunya header rows only, replaced whole by typesThread; their open flags record which bunya
     * is expanded, and onSaveInstanceState reads them.
     */
    private List<PosterListItem> bunyas_ = new ArrayList<PosterListItem>();
    /**
     * Rows shown once a bunya has been tapped: every bunya row plus the endai rows of the open
     * bunya, rebuilt as a new list by typeEndaisThread on each tap.
     */
    private List<PosterListItem> objects_ = new ArrayList<PosterListItem>();
    private boolean mIsShowEPosterThumbnail = true; // ePosterサムネイルを表示するかどうか

    // 状態保存用のキー
    private final String CC_KEY_POSTER_URL = "poster_url"; // ePoster URL
    private final String CC_KEY_PK_TRN_ENDAI = "pkTrnEndai"; // 演題ID
    private final String CC_KEY_OPEN_BUNYA = "open_bunya"; // 開いている分野

    private final String CC_KEY_LIST_POS = "list_position"; // リストの表示位置
    private final String CC_KEY_CELL_OFFSET = "cell_offset"; // セルのオフセット
    private final String CC_KEY_TEMP_NAME_CARD_ID = "temp_name_card_id"; // 名刺カードID(一時)
    /**
     * This value and mChildTopPosition are only read by typeSessionsHandler while mOpenBunya is
     * nonzero, so they restore scrolling only on the first expand after recreation.
     */
    private int mVisiblePosition = 0; // 一番上に表示されているリスト番号
    private int mChildTopPosition = 0; // 一番上のセルの表示位置
    private int mOpenBunya = 0; // 開く分野pkMstBunya
    /**
     * Set by onSharedPreferenceChanged, then used by onRestart to clear the image cache and by
     * onStart to redraw, where it is reset.
     */
    private boolean mIsEPosterThumbUpdate = false; // ePosterサムネイル更新フラグ
    /** アラートダイアログ */
    private AlertDialog mAlertDialog = null;
    /** 進捗ダイアログ */
    private MyScheProgressDialog mProgressDialog = null;
    /** Resume中かどうか */
    private boolean mIsResumeState = false;
    /** 名刺カードID(一時) */
    private String mTempNameCardLoginId = null;

    /**
     * Set by showEPoster before any password or login step, so that whichever callback finally
     * calls startEPosterActivity opens the entry that was tapped; kept in saved state to survive
     * recreation.
     */
    private String mPendignEPosterUrl; // 待機状態にしているPosterUrl

    private int mPendingPkTrnEndai; // 待機状態にしているEndaiId

    /**
     * Launches the password-check activity through AuthenticateNCARContract; its result DTO
     * carries both the result code and the request code.
     */
    private ActivityResultLauncher<Intent> mNameCardResultLauncher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poster_video);

        // 言語設定
        ResourceConverter.setLanguageFromPreferences(this);

        // Starts empty so the URL test in startEPosterActivity fails until an entry is tapped or a
        // saved URL is restored.
        mPendignEPosterUrl = "";

        // Restores the pending ePoster target, the scroll position, the open bunya and the
        // temporary name-card id written by onSaveInstanceState; on a fresh start all keep their
        // defaults.
        if (savedInstanceState != null) {
            // 待機状態にしているPosterUrlを復元
            mPendignEPosterUrl = savedInstanceState.getString(CC_KEY_POSTER_URL, "");
            mPendingPkTrnEndai = savedInstanceState.getInt(CC_KEY_PK_TRN_ENDAI, 0);
            mVisiblePosition = savedInstanceState.getInt(CC_KEY_LIST_POS, 0);
            mChildTopPosition = savedInstanceState.getInt(CC_KEY_CELL_OFFSET, 0);
            // 開いている分野を復元
            mOpenBunya = savedInstanceState.getInt(CC_KEY_OPEN_BUNYA, 0);
            // 名刺カードIDを復元して保持
            mTempNameCardLoginId = savedInstanceState.getString(CC_KEY_TEMP_NAME_CARD_ID);
        }

        setHeader();

        // フッタの背景色
        ResourceUtils.setTitleBarColor(PosterVideoActivity.this, findViewById(R.id.footer));

        // Lets onSharedPreferenceChanged flag a thumbnail refresh; the listener is removed again
        // in onDestroy.
        PreferencesUtils.registerOnModelSPChangeListener(getApplicationContext(), this);

        // ePosterサムネイル表示設定を保持する
        mIsShowEPosterThumbnail = !SysGakkaiSettei.flagsContains(PosterVideoActivity.this,
                SysGakkaiSettei.EPOSTHUMB_DISABLE);

        // Registered during onCreate, as the Activity Result API requires before the activity
        // starts; a non-OK result is ignored and only a result for REQUEST_EPOSTER_AUTH opens the
        // pending ePoster.
        mNameCardResultLauncher = registerForActivityResult(
                new AuthenticateNCARContract(), resultDto -> {
                    if (resultDto.getResultCode() != RESULT_OK) {
                        return;
                    }
                    if (resultDto.getRequestCode() == REQUEST_EPOSTER_AUTH) {
                        startEPosterActivity();
                    }
                }
        );

        // Must be set before searchTypes, because the worker thread formats it into its query
        // text.
        PkMstKesikiPoster_ = getPosterKesikiString(PosterVideoActivity.this);

        searchTypes();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When returning to the activity onRestart runs just before this, so the image cache is
        // already cleared and notifyDataSetChanged makes visible rows reload their thumbnails; the
        // flag is reset only here.
        if (mIsEPosterThumbUpdate) {
            // ePosterサムネイル更新反映
            if (adapter_ != null) {
                adapter_.notifyDataSetChanged();
            }
            mIsEPosterThumbUpdate = false;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (mIsEPosterThumbUpdate) {
            // ePosterサムネイル更新反映
            if (adapter_ != null) {
                // Only the cache is cleared here; the redraw and flag reset follow in onStart.
                adapter_.clearCache();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // 文字サイズボタンの設定
        FontUtil fu = new FontUtil(PosterVideoActivity.this,
                findViewById(R.id.small), findViewById(R.id.large));
        fu.setFontSize(0);

        // Read by the confirmation-dialog paths so that dialogs are shown only while the activity
        // is resumed.
        mIsResumeState = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsResumeState = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // ImageLoaderキャッシュクリア
        if (adapter_ != null) {
            // Detaching the adapter and clearing its image cache drops the rows and bitmaps held
            // for this activity before the dialogs and the preference listener are released.
            adapter_.clearCache();
        }
        ((ListView) findViewById(R.id.posterVideoContent)).setAdapter(null);
        adapter_ = null;

        // ダイアログ破棄
        AlertDialogUtils.dismissAlertDialog(mAlertDialog);
        mAlertDialog = null;

        MyScheProgressDialog.dismiss(mProgressDialog);
        mProgressDialog = null;

        // OnSharedPreferenceChangeListenerの削除
        PreferencesUtils.unregisterOnModelSPChangeListener(getApplicationContext(), this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate sets this to an empty string, so the pending endai id is normally saved
        // together with it.
        if (mPendignEPosterUrl != null) {
            outState.putString(CC_KEY_POSTER_URL, mPendignEPosterUrl);
            outState.putInt(CC_KEY_PK_TRN_ENDAI, mPendingPkTrnEndai);
        }

        if (mTempNameCardLoginId != null) {
            outState.putString(CC_KEY_TEMP_NAME_CARD_ID, mTempNameCardLoginId);
        }

        // リストが表示されているかどうかに注意してください。
        ListView lvPosterVideos = findViewById(R.id.posterVideoContent);
        // Only one bunya can be open at a time, because typeEndaisThread closes every bunya except
        // the chosen one, so the first open one found is the one to restore; with none open the
        // key is not written and restores as 0.
        if (lvPosterVideos != null) {
            // リストの表示位置セーブ
            outState.putInt(CC_KEY_LIST_POS, lvPosterVideos.getFirstVisiblePosition());
            // 一番上に表示されているセルのオフセット
            View cv = lvPosterVideos.getChildAt(0);
            outState.putInt(CC_KEY_CELL_OFFSET, cv != null ? cv.getTop() : 0);
            // 開いている分野を保存
            for (PosterListItem item : bunyas_) {
                if (item.isBunyaOpen()) {
                    outState.putInt(CC_KEY_OPEN_BUNYA, item.getPkMstBunya());
                    break;
                }
            }
        }
    }

    @Override
    public void doToModifyFont() {
        // 文字サイズ変更時に再描画
        if (adapter_ != null) {
            adapter_.notifyDataSetChanged();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // ePosterサムネイル更新の通知
        if (PreferencesUtils.KEY_EPOSTER_LIST_UPDATE.equals(key) && PreferencesUtils.getEposterUpdate(getApplicationContext())) {
            // Only a change to the ePoster list update key whose stored value reads true sets the
            // flag; the list is refreshed later in onRestart and onStart.
            mIsEPosterThumbUpdate = true;
        }
    }

    public static String getPosterKesikiString(Context context) {
        // Returns null when there are no ePoster keisiki ids, otherwise their CSV text, with an
        // empty CSV mapped to an empty string; the result is placed into the IN (%s) clauses as
        // written.
        int[] arrKesiki = MstKeisiki.getEposterKeisiki(context);
        if (arrKesiki == null || arrKesiki.length == 0) {
            return null;
        } else {
            String str = Common.getCSVString(arrKesiki);
            return StringUtils.isEmpty(str) ? "" : str;
        }
    }

    /**
     * poster品種(分野)リストを取り出します。
     */
    private void searchTypes() {

        // 進捗ダイアログを表示します。
        mProgressDialog = MyScheProgressDialog.show(PosterVideoActivity.this,
                MyScheProgressDialog.DIALOG_MESSAGE_SEARCHING);
        // スレッド開始
        (new Thread(typesThread)).start();
    }

    /**
     * posterセッションリストを取り出します。(分野リスト、展開している分野の下のセッションリスト)
     *
     * @param hasLoaded trueの場合、演題が展開されていなければ進捗ダイアログを表示
     */
    private void searchTypeEndais(boolean hasLoaded) {

        // 進捗ダイアログを表示します。
        if (!hasLoaded || (bunyas_.size() == objects_.size())) {
            // The dialog is replaced when a different bunya was tapped (hasLoaded false) or when
            // objects_ holds no endai rows (same size as bunyas_). Example: 4 bunyas with 6 endais
            // shown give 10 against 4, so tapping the open bunya collapses it without a dialog;
            // when typesHandler restores an open bunya, objects_ is still empty (0 against 4) and
            // the dialog from searchTypes stays up until typeSessionsHandler dismisses it.
            MyScheProgressDialog.dismiss(mProgressDialog);
            mProgressDialog = MyScheProgressDialog.show(PosterVideoActivity.this,
                    MyScheProgressDialog.DIALOG_MESSAGE_SEARCHING);
        }
        // スレッド開始
        (new Thread(typeEndaisThread)).start();
    }

    /**
     * poster品種リスト(分野)
     **/
    private Runnable typesThread = new Runnable() {

        public void run() {

            // Runs on a plain thread; the database is opened and closed within this run, and views
            // are touched only from typesHandler on the main looper.
            MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
            // Filled on the worker thread and put in place only when complete, so that state
            // saving on the main thread never walks a list that is still growing. The handler
            // reads it after the message is delivered.
            List<PosterListItem> bunyas = new ArrayList<PosterListItem>();
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                // Inner joins keep only bunyas that have at least one e_poster=1 endai in a
                // session of the listed keisiki, and COUNT(*) gives that number for the header
                // label; the sort column comes from MstBunya.getSortColumnName.
                final String SQL_TPL = "SELECT pk_mst_bunya, bunya_name, COUNT(*)"
                        + " FROM mst_bunya"
                        + " INNER JOIN trn_endai ON mst_bunya.pk_mst_bunya = trn_endai.fk_mst_bunya"
                        + " AND e_poster=1"
                        + " INNER JOIN trn_session ON trn_endai.fk_trn_session = trn_session.pk_trn_session"
                        + " INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki"
                        + " WHERE mst_keisiki.pk_mst_keisiki IN (%s)"
                        + " GROUP BY pk_mst_bunya, bunya_name"
                        + " ORDER BY mst_bunya." + MstBunya.getSortColumnName(getApplicationContext());
                String sqlPoster = String.format(SQL_TPL, PkMstKesikiPoster_);
                db = helper.getReadableDatabase();
                // No bind arguments are needed because the IN list is already formatted into the
                // query text.
                c = db.rawQuery(sqlPoster, new String[]{
                });
                // Bunya rows carry only type, pkMstBunya, name and count, and each starts closed.
                while (c.moveToNext()) {
                    // bunya
                    bunyas.add(new PosterListItem(
                            0, "", "", BUNYA, c.getInt(0), false, c.getString(1), 0, null, null, c.getInt(2), null, null, null, ""));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
                if (db != null) {
                    db.close();
                }
            }

            bunyas_ = bunyas;
            // typesHandler runs on the main looper, so the adapter is built on the UI thread after
            // bunyas_ has been replaced.
            typesHandler.sendMessage(new Message());
        }
    };

    private Handler typesHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 描画
            ListView listView = findViewById(R.id.posterVideoContent);
            // Shows bunya rows only; typeSessionsHandler replaces this adapter once a bunya is
            // opened.
            adapter_ = new PosterVideoAdapter(PosterVideoActivity.this, bunyas_,
                    R.layout.bunya_list_row, mIsShowEPosterThumbnail, EventUtils.isPaperEvent(listView.getContext()));
            listView.setAdapter(adapter_);

            // A nonzero mOpenBunya means a bunya was open before recreation; it is reopened here
            // and the progress dialog stays up until typeSessionsHandler closes it.
            if (mOpenBunya != 0) {
                pkMstBunya_ = mOpenBunya;
                searchTypeEndais(true);
            } else {
                // 進捗ダイアログを閉じます。
                MyScheProgressDialog.dismiss(mProgressDialog);
            }
        }
    };

    /**
     * posterスケジュールリスト(選択した分野の下から)
     **/
    private Runnable typeEndaisThread = new Runnable() {

        public void run() {

            MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getApplicationContext());
            List<PosterListItem> posters = new ArrayList<PosterListItem>();
            SQLiteDatabase db = null;
            Cursor c = null;
            try {
                // The LEFT OUTER JOIN keeps endais without matching authors and gives one row per
                // trn_chosha row with display_order 1 or kyodo_clear 1, so one endai can span
                // several rows; ordering by date, start time, room and then pk_trn_endai keeps
                // those rows adjacent, which the grouping loop below relies on.
                String sqlPoster = String.format(
                        "SELECT te.pk_trn_endai, te.endai_name, tc.chosha_name, vs.start_time, vs.end_time, kaijo_name, tc.shozoku_list, e_poster, e_poster_thumb, e_poster_url, endai_number, post, fk_mst_nittei FROM trn_endai AS te"
                                + " INNER JOIN vw_session AS vs ON te.fk_trn_session = vs.pk_trn_session"
                                + " INNER JOIN mst_kaijo ON vs.fk_mst_kaijo = pk_mst_kaijo"
                                + " INNER JOIN mst_nittei ON vs.fk_mst_nittei = pk_mst_nittei"
                                + " LEFT OUTER JOIN trn_chosha AS tc ON te.pk_trn_endai = tc.fk_trn_endai AND (tc.display_order = 1 OR kyodo_clear = 1)"
                                + " WHERE te.fk_mst_bunya = ? AND vs.fk_mst_keisiki IN (%s) AND e_poster=1"
                                + " ORDER BY vs.fk_mst_nittei, vs.start_time, vs.fk_mst_kaijo, te.pk_trn_endai",
                        PkMstKesikiPoster_
                );
                db = helper.getReadableDatabase();
                // The bunya id is bound as a parameter, while the keisiki list is part of the
                // formatted text.
                c = db.rawQuery(sqlPoster, new String[]{Integer.toString(pkMstBunya_)});
                // Sentinel so the first row always starts a new endai item.
                int pkTrnEndai = Integer.MAX_VALUE;
                int colIxEPoster = 0;
                int colIxEPosterThumb = 0;
                int colIxEPosterUrl = 0;
                int colIxPost = 0;
                int colIdxEndaiNumber = 0;

                PosterListItem endaiListItem = null;
                List<String> choshaName = null;
                List<String> shozokuName = null;
                int colIxNittei = 0;
                while (c.moveToNext()) {
                    // The indexes start equal at 0 and, once looked up, e_poster and
                    // e_poster_thumb are different columns, so the lookup runs only on the first
                    // row.
                    if (colIxEPoster == colIxEPosterThumb) {
                        colIxEPoster = c.getColumnIndex("e_poster");
                        colIxEPosterThumb = c.getColumnIndex("e_poster_thumb");
                        colIxEPosterUrl = c.getColumnIndex("e_poster_url");
                        colIdxEndaiNumber = c.getColumnIndex("endai_number");
                        colIxPost = c.getColumnIndex("post");
                        colIxNittei = c.getColumnIndex("fk_mst_nittei");
                    }
                    // Finishes the previous endai and starts a new one. The author and affiliation
                    // lists are parallel: index i of one matches index i of the other, because
                    // both are appended together here and in the else branch below.
                    if (pkTrnEndai != c.getInt(0)) {
                        // add last pkTrnEndai's items
                        if (endaiListItem != null) {
                            posters.add(endaiListItem);
                        }
                        choshaName = new ArrayList<String>();
                        shozokuName = new ArrayList<String>();

                        // The post and author name columns are combined by
                        // StringUtils.catStringsWithRightParenthesis into one author line.
                        choshaName.add(StringUtils.catStringsWithRightParenthesis(c.getString(colIxPost),
                                c.getString(2)));
                        shozokuName.add(c.getString(6));

                        // 日程が99の場合は時間を表示しない
                        String time = 99 == c.getInt(colIxNittei)
                                ? ""
                                : Objects.toString(c.getString(3), "").replaceAll("^0", "")
                                + " - " +
                                Objects.toString(c.getString(4), "").replaceAll("^0", "");

                        // Example for the time built above: start 09:30 and end 10:00 give 9:30 -
                        // 10:00, because only one leading zero of each is removed; a null time
                        // contributes an empty part.
                        pkTrnEndai = c.getInt(0);
                        // Endai rows get 0 and empty bunya fields; the item keeps references to
                        // both lists so later rows of the same endai append to them.
                        endaiListItem = new PosterListItem(c.getInt(colIxEPoster),
                                c.getString(colIxEPosterThumb),
                                c.getString(colIxEPosterUrl),
                                ENDAI, 0, false, "", c.getInt(0), c.getString(1), choshaName, 0,
                                time, c.getString(5), shozokuName, c.getString(colIdxEndaiNumber)
                        );


                    } else {
                        // A following row of the same endai adds only another author and its
                        // affiliation list.
                        choshaName.add(StringUtils.catStringsWithRightParenthesis(c.getString(colIxPost),
                                c.getString(2)));
                        shozokuName.add(c.getString(6));
                    }
                }
                // The last endai has no following row to flush it, so it is added after the loop.
                if (endaiListItem != null) {
                    posters.add(endaiListItem);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
                if (db != null) {
                    db.close();
                }
            }

            // Every bunya row is copied in order and the endai rows follow the chosen bunya only
            // when its toggled flag is open, so tapping an open bunya closes it and all others
            // close too. Example: bunyas A, B, C with a tap on closed B give A, B, B's endais, C;
            // a second tap on B gives A, B, C.
            objects_ = new ArrayList<PosterListItem>();

            // 分野リストに、開いている分野の演題を差し込む
            for (int i = 0; i < bunyas_.size(); i++) {
                objects_.add(bunyas_.get(i));
                if (bunyas_.get(i).getPkMstBunya() == pkMstBunya_) {
                    bunyas_.get(i).setBunyaOpen(!bunyas_.get(i).isBunyaOpen());
                    if (bunyas_.get(i).isBunyaOpen()) {
                        for (PosterListItem poster : posters) {
                            objects_.add(poster);
                        }
                    }
                } else {
                    bunyas_.get(i).setBunyaOpen(false);
                }
            }

            // The adapter is rebuilt on the main looper by typeSessionsHandler.
            typeSessionsHandler.sendMessage(new Message());
        }
    };

    private Handler typeSessionsHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 描画
            ListView listView = findViewById(R.id.posterVideoContent);
            // Replacing the adapter resets the scroll position, so the current first row and its
            // pixel offset are captured first and reapplied below.
            int position = listView.getFirstVisiblePosition();
            View firstChild = listView.getChildAt(0);
            int top = firstChild != null ? firstChild.getTop() : 0;
            // A fresh adapter over objects_ replaces the previous one, which keeps its own image
            // loader.
            adapter_ = new PosterVideoAdapter(PosterVideoActivity.this, objects_,
                    R.layout.bunya_list_row, mIsShowEPosterThumbnail, EventUtils.isPaperEvent(listView.getContext()));
            listView.setAdapter(adapter_);
            listView.setSelectionFromTop(position, top);

            // 進捗ダイアログを閉じます。
            MyScheProgressDialog.dismiss(mProgressDialog);

            // After a restore the saved scroll position overrides the one kept above, and
            // mOpenBunya is cleared so later taps keep the current scroll.
            if (mOpenBunya != 0) {
                mOpenBunya = 0;

                listView.setSelectionFromTop(mVisiblePosition, mChildTopPosition);
            }
        }
    };

    /**
     * 矢印images
     */
    private Bitmap getArrowBitmap1() {
        // Decoded from the image directory each time a bunya row is bound; getView uses arrow02
        // for an open bunya and arrow01 for a closed one.
        return BitmapFactory.decodeFile((new File(MyResources.getImgPath(PosterVideoActivity.this),
                "arrow01.png")).getPath());
    }

    private Bitmap getArrowBitmap2() {
        return BitmapFactory.decodeFile((new File(MyResources.getImgPath(PosterVideoActivity.this),
                "arrow02.png")).getPath());
    }

    /**
     * ePosterアイコン
     * 押すと、即ちePoster表示リクエストになります。
     *
     * @param endaiId 演題ID
     * @param url     ePoster URL
     */
    private void onClickShowPosterIcon(final int endaiId, final String url) {

        // パスワード確認を省略できる場合はそのまま表示
        if (NameCardStatus.isShorokuPWSkipAndWebId(this, NameCardStatus.TYPE_EPOSTER)) {
            // 即、ePoster起動.
            showEPoster(endaiId, url);
        } else {
            // 学会パスワード照会
            IdNameDto tmpGakkai = Gakkai.getGakkaiNameFromEndai(this, endaiId);
            // When no gakkai is found for the endai, no dialog appears and the tap has no effect.
            if (tmpGakkai != null) {
                GakkaiPasswordChecker gChecker = new GakkaiPasswordChecker(this, tmpGakkai.getId(),
                        R.string.ja_passwordErrorTitle);
                // Only a passed password continues to showEPoster; invalid input and cancel end
                // the flow here.
                gChecker.setDialogInterfaceOnClickListener(new AlertDialogOnPasswordListener() {
                    @Override
                    public void onDialogPasswordPassed() {
                        // 要求ePoster表示
                        showEPoster(endaiId, url);
                    }

                    @Override
                    public void onDialogPasswordInvalid() {
                    }

                    @Override
                    public void onDialogNegativeClick() {
                    }
                });
                gChecker.showPasswordCheckDialog();
            }
        }
    }

    /**
     * ePosterを表示する。
     *
     * @param poster_url poster url
     */
    private void showEPoster(int pkTrnEndai, String poster_url) {

        // Stored first because startEPosterActivity takes its target from these fields, whether it
        // runs now or from a later callback.
        mPendingPkTrnEndai = pkTrnEndai;
        mPendignEPosterUrl = poster_url;

        // 名刺ステータスを取得
        int status = NameCardStatus.getStatus(this, NameCardStatus.TYPE_EPOSTER);

        // A logged-in name card or an earlier passed ePoster password allows display; a logged-in
        // card still goes through a server login first.
        if (status == NameCardStatus.STATUS_LOGGED_IN || SysSettei.isEPosterPasswordPassed(this)) {
            if (status == NameCardStatus.STATUS_LOGGED_IN) {
                // 名刺カードログイン
                int resultPostLogin = NameCardServer.postLoginAsync(this, this,
                        NameCardStatus.TYPE_EPOSTER, REQUEST_EPOSTER_AUTH);
                // For results other than logged in and offline nothing more happens here; this
                // activity is passed as the listener together with REQUEST_EPOSTER_AUTH, which
                // onPostExecuteNameCardServer checks.
                switch (resultPostLogin) {
                    case NameCardServer.RESULT_LOGGED_IN:
                        // ePosterを表示する。
                        startEPosterActivity();
                        break;
                    case NameCardServer.RESULT_OFFLINE:// インターネット未接続
                        // 画面にメッセージを表示する
                        mAlertDialog = AlertDialogUtils.showMessageDialog(mAlertDialog, this,
                                AlertDialogUtils.NO_CONNECT_INTERNET);
                        return;
                }
            } else {
                // ePosterを表示する。
                startEPosterActivity();
            }
        } else {
            // パスワード未確認の場合
            if (Options.isEPosterPassword(this)) {
                // パスワード確認ダイアログを表示
                UiUtils.showPosterVPWCheckDialog(this);
            } else {
                // パスワード確認画面へ
                if (status == NameCardStatus.STATUS_NOT_LOGGED_IN ||
                        status == NameCardStatus.STATUS_LOGGED_OUT) {
                    // Only the not-logged-in and logged-out statuses open the password-check
                    // activity; other statuses end the flow without display.
                    startPosterVPWCheckActivity();
                }
            }
        }
    }

    private void startPosterVPWCheckActivity() {
        // The OK result of this launch returns through mNameCardResultLauncher, which calls
        // startEPosterActivity.
        PosterVPWCheckActivity.launchPWCheck(this, mNameCardResultLauncher, REQUEST_EPOSTER_AUTH);
    }

    /**
     * ePoster表示画面へ進む。
     */
    private void startEPosterActivity() {

        // Live on-demand events open by endai id alone, so the URL test below does not apply to
        // them.
        if (EventUtils.isLiveOndemand2(this)) {
            EposterCommon.showByWebViewOrBrowser2(this, mPendingPkTrnEndai);
            return;
        }

        // Without a pending URL nothing is opened and no display notice is sent.
        if (!StringUtils.isEmpty(mPendignEPosterUrl)) {
            // 引数を追加したurlを作る
            String urlWithQuery = Common.buildQAUrlWhenMicevirtual(this, mPendignEPosterUrl,
                    2, mPendingPkTrnEndai);

            // The browser intent gets both the plain URL and the one with query parameters built
            // by Common.buildQAUrlWhenMicevirtual.
            Intent intent = PosterVideoBrowserActivity.createEposterIntentQureyAdded(
                    this, mPendignEPosterUrl, mPendingPkTrnEndai, urlWithQuery);
            // The display notice is sent after the browser activity is started and only on this
            // URL path.
            startActivity(intent);

            // ePoster表示要求を送信.
            JSONSender.sendEPosterDisplay(this, mPendingPkTrnEndai);
        }
    }

    /**
     * AlertDialogからのコールバック
     */
    @Override
    public void onPasswordPassed(DialogFragment dialog, int what) {
        // ePosterを表示する。
        startEPosterActivity();
    }

    /**
     * @see jp.co.prineza.myschedule.fragment.OnCheckPasswordListener#onPasswordInvalid(DialogFragment, int)
     */
    @Override
    public void onPasswordInvalid(DialogFragment dialog, int what) {
        UiUtils.showAlertDialog(this, 13);
    }

    @Override
    public void onNegativeClick(DialogFragment dialog, int what) {
    }

    /**
     * ヘッダを設定します。
     */
    private void setHeader() {

        /** タイトルバーの色設定 */
        ResourceUtils.setTitleBarColor(PosterVideoActivity.this, findViewById(R.id.header));

        /** ヘッダ/左アイコン(ボタン) **/
        ImageView headerlefticon = findViewById(R.id.headerlefticon);

        // The home icon gets its click handling from MyResources.
        MyResources.setHomeIconClick(this, headerlefticon);

        /** ヘッダ/タイトル **/
        TextView headertitle = findViewById(R.id.headertitle);

        // タイトル文字列の変換
        headertitle.setText(ResourceConverter.convertString(this, 9, R.string.ja_digitalPoster));

        // Hidden with INVISIBLE, so the view keeps its layout space in the header.
        View header_right_icon = findViewById(R.id.headerrighticon);

        // 右アイコンを非表示にする
        header_right_icon.setVisibility(View.INVISIBLE);
    }

    // リスト用アダプタ。ViewHolderでビューを再利用する。
    class PosterVideoAdapter extends ArrayAdapter<PosterListItem>
            implements View.OnClickListener {

        // フィールド
        private List<PosterListItem> items_;
        private LayoutInflater inflater_;
        private ImageLoader mImageLoader;
        private boolean mIsShowThumb;
        private boolean mIsPaper;

        // 生成子
        public PosterVideoAdapter(Context context, List<PosterListItem> objects, int textViewResourceId, boolean isShowThumb, boolean isPaper) {
            // items_ is the same list handed to ArrayAdapter, so getView reads rows by position
            // from the list the adapter was built with.
            super(context, textViewResourceId, objects);
            items_ = objects;
            mIsShowThumb = isShowThumb;
            inflater_ = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each adapter creates its own ImageLoader, which clearCache clears.
            mImageLoader = new ImageLoader(context, false);
            mIsPaper = isPaper;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {

            View view = convertView;
            final PosterViewHolder holder;
            final PosterListItem item = this.items_.get(pos);

            Context context = getContext();
            int fontsize = MyFontSize.getFontSize(context);

            // The layout is chosen only when a row is inflated: an icon row when thumbnails are
            // off or hidden for the society, otherwise the portrait layout when
            // Options.isEposterPortrait holds and changeThumbnailEvent does not, else the
            // landscape layout.
            if (view == null) {
                if ((!MySociety.isJNSHideThumnail(context)) && mIsShowThumb) {
                    if (Options.isEposterPortrait(context) && !EventUtils.changeThumbnailEvent(context)) {
                        view = inflater_.inflate(R.layout.poster_video_list_row_v, null);
                    } else {
                        view = inflater_.inflate(R.layout.poster_video_list_row, null);
                    }
                } else {
                    view = inflater_.inflate(R.layout.poster_video_list_icon_row, null);
                }
                // Each holder keeps both bunya and endai views, so a recycled row can show either
                // type by toggling group visibility.
                holder = new PosterViewHolder();

                // bunya
                holder.bunyaGroup = view.findViewById(R.id.bunyaGroup);
                holder.bunyaArrow = view.findViewById(R.id.bunyaArrow);
                holder.bunyaTitle = view.findViewById(R.id.bunyaTitle);

                // endai
                holder.endaiGroup = view.findViewById(R.id.endaiGroup);
                holder.table = view.findViewById(R.id.table);
                holder.thumbnailLandscape = view.findViewById(R.id.thumbnailLandscape);
                holder.thumbnailPortrait = view.findViewById(R.id.thumbnailPortrait);
                holder.endaiNo = view.findViewById(R.id.endaiNo);
                holder.name = view.findViewById(R.id.name);
                holder.choshaShozoku = view.findViewById(R.id.choshashozoku);
                holder.time = view.findViewById(R.id.time);
                holder.kaijo = view.findViewById(R.id.kaijo);

                view.setTag(holder);
            } else {
                holder = (PosterViewHolder) view.getTag();
            }

            // Read for every bound row but used only by endai rows when changeThumbnailEvent is
            // true.
            String[] portraitIds = SysGakkaiSettei.getThumbPortraitIds(getApplicationContext());

            switch (item.getType()) {
                case BUNYA:
                    holder.bunyaGroup.setVisibility(View.VISIBLE);
                    holder.bunyaGroup.setTag(item.getPkMstBunya());
                    if (item.isBunyaOpen()) {
                        holder.bunyaArrow.setImageBitmap(getArrowBitmap2());
                    } else {
                        holder.bunyaArrow.setImageBitmap(getArrowBitmap1());
                    }
                    // The header label is the name followed by the count in full-width
                    // parentheses, so a bunya with 12 endais reads as its name followed by （12）.
                    String bunyaString = item.getBunyaName() + "（" + item.getCount() + "）";
                    holder.bunyaTitle.setText(bunyaString);
                    holder.bunyaTitle.setTextSize(fontsize);
                    holder.bunyaTitle.setSingleLine();
                    holder.bunyaTitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                    holder.bunyaGroup.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Must be read before pkMstBunya_ is overwritten on the next line. The
                            // tag holds the boxed bunya id set above.
                            boolean isSameType = pkMstBunya_ == (Integer) v.getTag();
                            pkMstBunya_ = (Integer) v.getTag();

                            // isSameType lets searchTypeEndais skip the progress dialog when the
                            // already chosen bunya is tapped while its endais are shown.
                            searchTypeEndais(isSameType);
                        }
                    });
                    holder.endaiGroup.setVisibility(View.GONE);

                    break;

                case ENDAI:

                    holder.bunyaGroup.setVisibility(View.GONE);
                    holder.endaiGroup.setVisibility(View.VISIBLE);

                    holder.table.setClickable(true);
                    // A tap on the endai row opens the password check for that endai, with details
                    // from TrnEndai.getEndaiItemsOnBunya; a tap on the thumbnail is handled
                    // separately in onClick.
                    holder.table.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // 学会・セッション公開性の認証
                            PasswordChecker passwordChecker = new PasswordChecker(PosterVideoActivity.this,
                                    Integer.toString(item.getPkTrnEndai()),
                                    TrnEndai.getEndaiItemsOnBunya(context,
                                            item.getPkTrnEndai(), pkMstBunya_).toString());
                            passwordChecker
                                    .enableKeepImageLoaderCache();
                            passwordChecker.showPasswordCheckDialog();
                        }
                    });

                    // endai
                    String endaiNo = item.getEndaiNumber();
                    holder.endaiNo.setText(endaiNo);
                    holder.endaiNo.setTextSize(fontsize);

                    if ((item.getEndaiName() != null) && !"".equals(item.getEndaiName())) {
                        holder.name.setText(Common.toPlainText(item.getEndaiName()));
                    } else {
                        holder.name.setText("－");
                    }
                    holder.name.setTextSize(fontsize);

                    // 著者・所属
                    holder.choshaShozoku.removeAllViews();
                    MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
                    SQLiteDatabase db = null;
                    try {
                        db = helper.getReadableDatabase();
                        String fullWidthDash = "－";
                        // getChoshaName and getShozokuList are parallel lists; an author that is
                        // null, empty, '-' or a full-width dash gets no line, but its affiliations
                        // are still looked up.
                        for (int i = 0; i < item.getChoshaName().size(); ++i) {
                            String choshaName = item.getChoshaName().get(i);
                            if (choshaName != null && !choshaName.isEmpty()
                                    && !"-".equals(choshaName) && !fullWidthDash.equals(choshaName)) {
                                TextView tv = new TextView(context);
                                tv.setText(choshaName);
                                tv.setTextSize(fontsize);
                                tv.setTextColor(ContextCompat.getColor(getContext(), R.color.dayNightTextColor));
                                tv.setVisibility(View.VISIBLE);
                                tv.setSingleLine();
                                tv.setEllipsize(TextUtils.TruncateAt.END);
                                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                tv.setLayoutParams(param);
                                holder.choshaShozoku.addView(tv);
                            }

                            String shozokuList = item.getShozokuList().get(i);
                            if (!StringUtils.isEmpty(shozokuList)) {

                                // The raw shozoku_list value is resolved for this endai into
                                // names, which are joined with " / " and wrapped in full-width
                                // parentheses; an empty or null result adds no line.
                                List<String> tmpShozoku = TrnChoshaShozoku.getShozokuNameList(
                                        context, item.getPkTrnEndai(), shozokuList);
                                if (tmpShozoku != null && !tmpShozoku.isEmpty()) {
                                    TextView tvShozoku = new TextView(context);
                                    tvShozoku.setTextColor(ContextCompat.getColor(getContext(), R.color.dayNightTextColor));
                                    tvShozoku.setText(StringUtils.buildSeparaterString(tmpShozoku, " / "
                                            , String.valueOf('（')
                                            , String.valueOf('）')
                                            , null));
                                    tvShozoku.setTextSize(fontsize);
                                    holder.choshaShozoku.addView(tvShozoku);
                                }
                            }
                        }
                    } catch (SQLiteException e) {
                        // 読み込みエラーは無視する
                    } finally {
                        // Closing the helper also closes the database opened above.
                        if (db != null) {
                            helper.close();
                        }
                    }

                    // 時間、場所
                    holder.time.setText(item.getTime());
                    holder.time.setTextSize(fontsize);
                    // The time is hidden for paper events and for endais whose time was left empty
                    // when the list was read.
                    holder.time.setVisibility(mIsPaper || StringUtils.isEmpty(item.getTime()) ? View.GONE : View.VISIBLE);

                    holder.kaijo.setText(item.getKaijoName());
                    holder.kaijo.setTextSize(fontsize);
                    // The room is hidden only for paper events, independently of whether a time
                    // exists.
                    holder.kaijo.setVisibility(mIsPaper ? View.GONE : View.VISIBLE);

                    // When changeThumbnailEvent is true, the orientation is decided per endai
                    // number from portraitIds; otherwise the landscape view is used.
                    if ((!MySociety.isJNSHideThumnail(context)) && mIsShowThumb) {

                        ImageView thumbView = holder.thumbnailLandscape;
                        boolean isPortrait = false;
                        if (EventUtils.changeThumbnailEvent(context)) {
                            if (!StringUtils.isEmpty(endaiNo)) {
                                isPortrait = ThumbnailCommon.isEndaiThumbnailPortrait(context, endaiNo, portraitIds);
                            }
                            thumbView = isPortrait ? holder.thumbnailPortrait : holder.thumbnailLandscape;
                        }
                        // サムネイルimagesの取得
                        boolean isEPoster = item.getEPoster() == 1;
                        String thumbUrl = item.getThumbUrl();

                        // The remote thumbnail is loaded only for ePoster rows with a thumbnail
                        // URL while online; the image is cleared first so a recycled row does not
                        // keep the previous row's picture while loading.
                        if (isEPoster && thumbUrl != null && !thumbUrl.isEmpty() && Common.isConnected(context)) {
                            thumbView.setImageDrawable(null);
                            String webId = SysSettei.getLoginWebId(getContext());

                            // Thumbnail events build the URL through ThumbnailCommon with the
                            // login web id; other events add the ePoster login id query to the
                            // stored thumbnail URL.
                            String tmpUrl = EventUtils.changeThumbnailEvent(context)
                                    ? ThumbnailCommon.thumbnailUrl(new ThumbnailDTO(thumbUrl, true, null), webId, context)
                                    : PosterVideoBrowserActivity.addEPosterLoginidQuery(context, thumbUrl);

                            mImageLoader.DisplayImage(tmpUrl, thumbView);
                        } else {
                            thumbView.setImageResource(R.drawable.noimage_poster_video);
                        }

                        String posterUrl = item.getEPosterUrl();
                        if (isEPoster && posterUrl != null && !posterUrl.isEmpty()) {
                            // The tag carries the endai id and poster URL for onClick; rows
                            // without a poster URL clear both tag and listener, so a recycled view
                            // cannot open the previous row's poster.
                            thumbView.setTag(new IdNameDto(item.getPkTrnEndai(), posterUrl));
                            thumbView.setOnClickListener(this);
                        } else {
                            thumbView.setTag(null);
                            thumbView.setOnClickListener(null);
                        }

                        if (isPortrait) {
                            holder.thumbnailPortrait = thumbView;
                            holder.thumbnailPortrait.setVisibility(View.VISIBLE);
                            holder.thumbnailLandscape.setVisibility(View.GONE);
                        } else {
                            holder.thumbnailLandscape = thumbView;
                            holder.thumbnailLandscape.setVisibility(View.VISIBLE);
                            holder.thumbnailPortrait.setVisibility(View.GONE);
                        }
                    } else {
                        // Without thumbnails the landscape view shows the presen drawable as an
                        // icon.
                        holder.thumbnailLandscape.setImageResource(ResourceConverter.convertId(R.drawable.presen));
                    }
                default:
                    break;
            }

            return view;
        }

        @Override
        public void onClick(View view) {
            // Taps while offline are ignored; the listener is attached only together with an
            // IdNameDto tag, so the cast below receives that DTO.
            if (!Common.isConnected(getApplicationContext())) return;

            IdNameDto dto = (IdNameDto) view.getTag();
            String url = dto.getName();
            if (url != null && !url.isEmpty()) {
                onClickShowPosterIcon(dto.getId(), url);
            }
        }

        // ImageLoader用のキャッシュクリア
        public void clearCache() {
            // Called from onRestart and onDestroy on the current adapter only.
            if (mImageLoader != null) {
                mImageLoader.clearCache();
            }
        }

        // 行のビューを保持し、findViewByIdの繰り返しを避けるためのクラス。
        class PosterViewHolder {
            // bunya
            LinearLayout bunyaGroup; // 分野行
            ImageView bunyaArrow;      // 開閉矢印
            TextView bunyaTitle;

            // endai
            LinearLayout endaiGroup;
            TableLayout table;            // 演題行
            ImageView thumbnailLandscape; // 横長サムネイル
            ImageView thumbnailPortrait;
            TextView endaiNo;             // 演題番号
            TextView name;                // 演題名
            LinearLayout choshaShozoku;   // 著者・所属
            TextView time;                // 時間
            TextView kaijo;               // 会場
        }
    }

    /**
     * Row model for both row types: bunya rows use pkMstBunya, bunyaName, count and the open flag,
     * while endai rows use the endai, author, affiliation, time and room fields.
     */
    private class ListItem {
        private int type_ = 0; // list行型
        private int pkMstBunya_ = 0; // 分野ID
        /**
         * The only field with a setter; typeEndaisThread flips it to decide which bunya shows its
         * endais.
         */
        private boolean isBunyaOpen_ = false; // 分野が開いている場合は、true
        private String bunyaName_ = ""; // 分野名
        private int pkTrnEndai_ = 0; // endai ID
        private String endaiName_ = ""; // endai名
        private List<String> choshaName_ = null; // 著者
        private int count_ = 0; // 個数
        private String time_ = ""; // 時間
        private String kaijoName_ = ""; // 会場
        private List<String> shozokuList_ = null; // 所属リスト

        public ListItem(int type, int pkMstBunya, boolean isBunyaOpen,
                        String bunyaName, int pkTrnEndai, String endaiName,
                        List<String> choshaName, int count, String time,
                        String kaijoName, List<String> shozokuList) {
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
            shozokuList_ = shozokuList;
        }

        // GETTER&SETTER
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
            this.isBunyaOpen_ = isOpen;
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

    /**
     * Adds the ePoster fields; bunya rows get 0 and empty strings for them.
     */
    private class PosterListItem extends ListItem {
        private int mEPoster = 0; // ePosterの有無(1:あり)
        private String mThumbUrl = ""; //サムネイルURL
        private String mEPosterUrl = ""; //poster画面URL
        private String mEndaiNumber = "";


        public PosterListItem(int ePoster, String thumbUrl, String ePosterUrl,
                              int type, int pkMstBunya, boolean isBunyaOpen,
                              String bunyaName, int pkTrnEndai, String endaiName,
                              List<String> choshaName, int count, String time,
                              String kaijoName, List<String> shozokuList, String endaiNumber) {

            super(type, pkMstBunya, isBunyaOpen, bunyaName, pkTrnEndai, endaiName,
                    choshaName, count, time, kaijoName, shozokuList);

            mEPoster = ePoster;
            mThumbUrl = thumbUrl;
            mEPosterUrl = ePosterUrl;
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

        public String getEndaiNumber() {
            return mEndaiNumber;
        }

    }

    // 名刺カード強制ログアウト確認ダイアログ
    private static final int DLG_NCAR_LOGOUT_FOR_FORCE = 0;

    private void showConfirmDialog(int dialogId) {
        // Dialogs are shown only between onResume and onPause, as tracked by mIsResumeState.
        if (mIsResumeState) {
            UiUtils.showConfirmDialog(this, dialogId);
        }
    }

    /**
     * Logs out and back in with the login id kept from the 409 case; the success path of the
     * second switch in onPostExecuteNameCardServer then marks that id as logged in.
     */
    @Override
    public void onConfirmDialogPositiveClick(int dialogId) {
        // 強制ログアウト後に再ログインする
        new NameCardServerManager(this, this).postLogoutLoginAsync(
                NameCardStatus.TYPE_EPOSTER, 2, mTempNameCardLoginId);
    }

    /**
     * Declining ends with a local logout and no ePoster.
     */
    @Override
    public void onConfirmDialogNegativeClick(int dialogId) {
        // ログアウトのみ行う
        NameCardStatus.logout(this, NameCardStatus.TYPE_EPOSTER);
    }

    @Override
    public void onPreExecuteNameCardServer() {
        // 通信中ダイアログ表示
        MyScheProgressDialog.dismiss(mProgressDialog);
        // Any earlier dialog is dismissed first so mProgressDialog holds a single progress dialog.
        mProgressDialog = MyScheProgressDialog.show(PosterVideoActivity.this,
                MyScheProgressDialog.DIALOG_MESSAGE_COMMUNICATING);
    }

    @Override
    public void onPostExecuteNameCardServer(Tuple3<Integer, String, String> result, int requestCode) {
        // 進捗ダイアログを閉じます。
        MyScheProgressDialog.dismiss(mProgressDialog);
        // 名刺カードログイン結果を確認し、成功した場合はePoster画面へ進む
        if (result != null) {
            // The status text in second is checked only when first equals 1; third carries the
            // message shown for errors.
            if (result.first == 1) {
                // REQUEST_EPOSTER_AUTH marks the login started from showEPoster; any other request
                // code takes the second switch, whose success path depends on the id kept by the
                // 409 case.
                if (requestCode == REQUEST_EPOSTER_AUTH) {
                    switch (result.second) {
                        /* 名刺カードログイン成功 */
                        case "200":
                            startEPosterActivity();
                            break;
                        /* 名刺カード存在しない */
                        case "404":
                            // 名刺カードが存在しない場合、保持している名刺カードIDを削除する。
                            NameCardStatus.logout(this, NameCardStatus.TYPE_EPOSTER);
                            // A missing card is logged out locally and the user is sent to the
                            // password check instead.
                            startPosterVPWCheckActivity();
                            break;
                        /* 同時名刺カードログイン */
                        case "409":
                            // The id is kept in a field, and in saved state, because the
                            // confirmation is answered later through onConfirmDialogPositiveClick.
                            mTempNameCardLoginId = NameCardStatus.getLoginId(this,
                                    NameCardStatus.TYPE_EPOSTER);
                            if (mIsResumeState) {
                                UiUtils.showConfirmForcefullyLogout(PosterVideoActivity.this,
                                        mTempNameCardLoginId, DLG_NCAR_LOGOUT_FOR_FORCE);
                            }
                            break;
                        /* エラー */
                        default:
                            mAlertDialog = Common.showAlertDialog(this, "", result.third);
                            break;
                    }
                } else {
                    switch (result.second) {
                        /* 名刺カードログイン成功 */
                        case "200":
                            // A success without a kept login id changes nothing and opens no
                            // ePoster.
                            if (!StringUtils.isEmpty(mTempNameCardLoginId)) {
                                // 一時保持していた名刺カードIDでログイン状態にする。
                                NameCardStatus.login(
                                        this,
                                        NameCardStatus.TYPE_EPOSTER,
                                        mTempNameCardLoginId);
                                startEPosterActivity();
                            }
                            break;
                        /* 名刺カードが存在しない */
                        case "404":
                            // 名刺カードが存在しない場合、保持している名刺カードIDを削除する。
                            NameCardStatus.logout(this, NameCardStatus.TYPE_EPOSTER);
                            // As in the first switch, a missing card is logged out locally and the
                            // password check is opened.
                            startPosterVPWCheckActivity();
                            break;
                        /* エラー */
                        default:
                            mAlertDialog = Common.showAlertDialog(this, "", result
                                    .third);
                            break;
                    }
                }
            } else {
                // エラー
                mAlertDialog = Common.showAlertDialog(this, "", result.third);
            }
        } else {
            // サーバ応答なし
            mAlertDialog = Common.showAlertDialog(this, "",
                    getString(R.string.ja_serverResponseError));
        }
    }

    /**
     * Only the dialog is closed; the pending endai id and URL stay set.
     */
    @Override
    public void onCancelledNameCardServer(Tuple3<Integer, String, String> result, int requestCode) {
        // 進捗ダイアログを閉じます。
        MyScheProgressDialog.dismiss(mProgressDialog);
    }


}
