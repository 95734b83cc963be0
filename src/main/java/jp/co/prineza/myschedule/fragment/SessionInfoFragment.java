package jp.co.prineza.myschedule.fragment;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.common.CreatePdfARContract;
import jp.co.prineza.myschedule.common.EposterCommon;
import jp.co.prineza.myschedule.common.LiveOndemandCommon;
import jp.co.prineza.myschedule.common.MySociety;
import jp.co.prineza.myschedule.common.ThumbnailCommon;
import jp.co.prineza.myschedule.common.UrlUtils;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.dbaccess.Gakkai;
import jp.co.prineza.myschedule.dbaccess.MstKaijo;
import jp.co.prineza.myschedule.dbaccess.MstNittei;
import jp.co.prineza.myschedule.dbaccess.MstSessionAttributeName;
import jp.co.prineza.myschedule.dbaccess.ReadStatus;
import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.dbaccess.TrnChoshaShozoku;
import jp.co.prineza.myschedule.dbaccess.TrnEndai;
import jp.co.prineza.myschedule.dbaccess.TrnSession;
import jp.co.prineza.myschedule.dbaccess.TrnSikai;
import jp.co.prineza.myschedule.dbaccess.TrnSikaiShozoku;
import jp.co.prineza.myschedule.dto.DocAndEnqueteDto;
import jp.co.prineza.myschedule.dto.PdfCreateJSONDto;
import jp.co.prineza.myschedule.dto.ThumbnailDTO;
import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.model.AudioAuthKeyCheckActivity;
import jp.co.prineza.myschedule.model.AudioPWCheckActivity;
import jp.co.prineza.myschedule.model.AudioSessionListActivity;
import jp.co.prineza.myschedule.model.Bookmark;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.DocdownEnqueteActivity;
import jp.co.prineza.myschedule.model.KaijoKaisaiSessionListActivity;
import jp.co.prineza.myschedule.model.KeisikiListActivity;
import jp.co.prineza.myschedule.model.LoginActivity;
import jp.co.prineza.myschedule.model.MyFontSize;
import jp.co.prineza.myschedule.model.MyResources;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
import jp.co.prineza.myschedule.model.NitteiIconListActivity;
import jp.co.prineza.myschedule.model.OtherList2Activity;
import jp.co.prineza.myschedule.model.PinDropMapActivity;
import jp.co.prineza.myschedule.model.PosterVPWCheckActivity;
import jp.co.prineza.myschedule.model.PosterVideoBrowserActivity;
import jp.co.prineza.myschedule.model.QandAActivity;
import jp.co.prineza.myschedule.model.SessionInfoActivity;
import jp.co.prineza.myschedule.model.TextDLPWCheckActivity;
import jp.co.prineza.myschedule.model.TimePeriodSessionActivity;
import jp.co.prineza.myschedule.model.ZachoEnjaPostActivity;
import jp.co.prineza.myschedule.model.ZuhyoActivity;
import jp.co.prineza.myschedule.model.util.AlertDialogOnPasswordListener;
import jp.co.prineza.myschedule.model.util.AlertDialogUtils;
import jp.co.prineza.myschedule.model.util.BookmarkCalendarDialog;
import jp.co.prineza.myschedule.model.util.CalendarUtils;
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.model.util.GakkaiPasswordChecker;
import jp.co.prineza.myschedule.model.util.JSONSender;
import jp.co.prineza.myschedule.model.util.JSONUtils;
import jp.co.prineza.myschedule.model.util.MyCompatUtils;
import jp.co.prineza.myschedule.model.util.MyScheProgressDialog;
import jp.co.prineza.myschedule.model.util.Options;
import jp.co.prineza.myschedule.model.util.PasswordChecker;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.model.util.TextDownloadLogSender;
import jp.co.prineza.myschedule.model.util.UiUtils;
import jp.co.prineza.myschedule.namecard.AuthenticateNCARContract;
import jp.co.prineza.myschedule.namecard.NameCardServer;
import jp.co.prineza.myschedule.namecard.NameCardServerManager;
import jp.co.prineza.myschedule.namecard.NameCardStatus;
import jp.co.prineza.myschedule.namecard.OnNameCardServerPostListener;
import jp.co.prineza.myschedule.network.HttpAsync;
import jp.co.prineza.myschedule.network.HttpAsyncCallback;
import jp.co.prineza.myschedule.network.HttpResult;
import jp.co.prineza.myschedule.paidseminar.CoreRMSServer;
import jp.co.prineza.myschedule.paidseminar.PaidSeminarCommon;
import jp.co.prineza.myschedule.paidseminar.PaidSeminarPWCheckActivity;
import jp.co.prineza.myschedule.resource.KaisaiStatus;
import jp.co.prineza.myschedule.resource.PressedStateListDrawable;
import jp.co.prineza.myschedule.resource.util.ResourceUtils;
import jp.co.prineza.myschedule.viewmodel.FileDownloadShowViewModel;
import jp.co.prineza.myschedule.viewmodel.OnCheckPasswordDto;
import jp.co.prineza.myschedule.viewmodel.OnCheckPasswordViewModel;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionInfoFragment extends Fragment implements OnNameCardServerPostListener, DialogInterface.OnCancelListener {
    // requestCode
    private static final int REQUEST_EPOSTER_CONFIRM = 1;
    /**
     * Request codes for the forced-logout confirmation, starting with REQUEST_EPOSTER_CONFIRM
     * above; onConfirmDialogPositive and onConfirmDialogNegative map each one to a numeric login
     * type.
     */
    private static final int REQUEST_TEXTDL_CONFIRM = 2;
    private static final int REQUEST_AUDIO_CONFIRM = 3;
    private static final int REQUEST_PAID_SEMINAR_CONFIRM = 4;
    private static final int REQUEST_ENDAI_PAID_SEMINAR_CONFIRM = 5;
    /**
     * Request codes passed to name-card server login/logout calls and to CoreRMSServer payment
     * calls; onPostExecuteNameCardServer switches on them. Their values repeat those of the
     * confirm codes above, which are read only by the confirm handlers.
     */
    private static final int REQUEST_EPOSTER_LOGIN = 1;
    private static final int REQUEST_EPOSTER_LOGOUT = 2;
    private static final int REQUEST_TEXTDL_LOGIN = 3;
    private static final int REQUEST_TEXTDL_LOGOUT = 4;
    private static final int REQUEST_AUDIO_LOGIN = 5;
    private static final int REQUEST_AUDIO_LOGOUT = 6;
    private static final int REQUEST_PAID_SEMINAR_LOGIN = 7;
    private static final int REQUEST_PAID_SEMINAR_LOGOUT = 8;
    private static final int REQUEST_PAID_SEMINAR_PAYMENT = 9;
    private static final int REQUEST_ENDAI_PAID_SEMINAR_LOGIN = 10;
    private static final int REQUEST_ENDAI_PAID_SEMINAR_LOGOUT = 11;
    private static final int REQUEST_ENDAI_PAID_SEMINAR_PAYMENT = 12;
    /**
     * Request codes passed to the password-check screens and dialogs. Their results come back
     * through mNameCardResultLauncher, onPasswordPassed or the OnCheckPasswordViewModel, each of
     * which switches on this group together with REQUEST_IC_TEXT_DOWNLOAD.
     */
    private static final int REQUEST_AUDIO_NC_CHECK = 8;
    private static final int REQUEST_AUDIO_AUTH = 9;
    private static final int REQUEST_EPOSTER_AUTH = 10;
    private static final int REQUEST_PAID_SEMINAR_NC_CHECK = 11;
    private static final int REQUEST_PAID_SEMINAR_PW = 12;
    private static final int REQUEST_ENDAI_PAID_SEMINAR_NC_CHECK = 13;
    private static final int REQUEST_ENDAI_PAID_SEMINAR_PW = 14;
    /**
     * ARG_TEXT holds the session id as a string and is parsed with Integer.parseInt in onCreate;
     * ARG_IS_FROM_BOOKMARK is put into the arguments only when it is true.
     */
    private static final String ARG_TEXT = "text";
    private static final String ARG_IS_FROM_BOOKMARK = "isFromBookmark";
    /**
     * Script template that sets the src of each element named readstatus from a four-entry image
     * list. The brace tokens are replaced through MyResources.getReplaceMap in onViewCreated, and
     * %s receives the per-endai read statuses. Each status indexes the list, so the arguments 1,0
     * give the first element the second image and the second element the first image. Values must
     * therefore stay within 0..3.
     */
    private static final String EDIT_READ_STATUS_JS = "javascript:function editReadStatus(){" +
            "var imgArray=new Array();" +
            "imgArray.push(\"{UNREAD}\");" +
            "imgArray.push(\"{READ}\");" +
            "imgArray.push(\"{READLATER}\");" +
            "imgArray.push(\"{NOTREAD}\");" +
            "var ReadStatus=document.getElementsByName(\"readstatus\");" +
            "var i=0;" +
            "for(i=0;i<ReadStatus.length;i++){" +
            "ReadStatus[i].setAttribute(\"src\",imgArray[arguments[i]]);" +
            "}" +
            "}editReadStatus(%s);";

    /**
     * Session primary key parsed from ARG_TEXT. It keys the queries, the activity-scoped
     * OnCheckPasswordViewModel and the audio password dialog.
     */
    private int sessionId_;
    /**
     * fk_mst_keisiki of the session, read in showSession and opened when the page uses the keisiki
     * scheme.
     */
    private int PkMstKeisiki_;
    /**
     * Created anew in each onViewCreated and destroyed in onDestroy; the methods that evaluate
     * JavaScript use it directly.
     */
    private WebView webView_ = null;
    private ImageView smallBtn_, largeBtn_;
    /**
     * One flag per endai row in pk_trn_endai order, true when a non-deleted trn_bookmark row
     * exists. getBookmarkParam serializes it for the page's editBookmark function.
     */
    private boolean[] bookmarks_ = new boolean[0];
    /**
     * Read status per endai, in the same order as bookmarks_. The values become the arguments of
     * the read-status script.
     */
    private int[] ReadStatus_ = new int[0];
    private boolean isFromBookmark_ = false;
    /**
     * fk_trn_endai values of the bookmarked endai. showEndai passes them to PasswordChecker only
     * when the page was opened from the bookmark list.
     */
    private List<Integer> items_ = null;
    /**
     * Stays empty until onPageFinished first runs. After that, a non-empty value tells onStart
     * that the page is loaded and the bookmark flags can be pushed again.
     */
    private String script_ = "";
    /**
     * Same role as script_ for the read-status script.
     */
    private String ReadStatusScript_ = "";
    /**
     * EDIT_READ_STATUS_JS with its image tokens replaced. It is built in onViewCreated, before the
     * page load can reach onPageFinished.
     */
    private String EditReadStatusJS_ = null;
    /**
     * pdffile_name of the session. An http value is opened in a browser; a PDF file name is
     * appended to the text download base URL when the textdownload scheme is tapped.
     */
    private String pdfFileName;
    /**
     * mIsBottomBtn is true when the Q&A or audio button is shown. mIsQAMargin also counts the
     * document and questionnaire results, and it controls the q_and_a_margin element.
     */
    private boolean mIsQAMargin, mIsBottomBtn;
    // PDF download関連
    private static final String CC_KEY_PDF_DOWNLOAD_URI = "pdf_download_uri";
    /**
     * Bundle keys for the download and access-flow state written in onSaveInstanceState and read
     * back in onViewCreated. CC_FILE_DOWNLOAD_COMM_STATUS is read earlier, in initFileDownload.
     */
    private static final String CC_KEY_PDF_DESTINATION_URI = "pdf_destination_uri";
    private static final String CC_KEY_PDF_INNER_URI = "pdf_inner_uri";
    private static final String CC_KEY_IC_TEXT_URL = "ic_text_url";
    private static final String CC_KEY_PDF_SHOW_BY_APP = "pdf_show_by_app";
    private static final String CC_KEY_AUDIO_PK_MST_KAIJO = "audio_pk_mst_kaijo";
    private static final String CC_KEY_AUDIO_NC_DIALOG = "audio_nc_dialog";
    private static final String CC_KEY_TEMP_NAME_CARD_ID = "temp_name_card_id";
    private static final String CC_KEY_ENDAI_ITEM_CD = "endai_item_cd";
    private static final String CC_KEY_AUDIO_MODE = "audio_mode";
    public static final String CC_FILE_DOWNLOAD_COMM_STATUS = "fileDownloadCommStatus";
    /**
     * mDownloadUri is the remote file, mDestinationUri is the document picked in the
     * create-document picker, and mInnerPdfUri is the URI opened for display after a successful
     * download.
     */
    private Uri mDownloadUri, mDestinationUri, mInnerPdfUri;
    /**
     * mShowPdfByApp makes showFile open the PDF after it is downloaded. mIsIcText marks a text
     * download, so startPdfDownload sends a download log.
     */
    private boolean mShowPdfByApp;
    private boolean mIsIcText;
    private MyScheProgressDialog mProgressDialog;
    // ログインなど
    private final int REQUEST_PDF_SAVE_DOWNLOAD = 6;
    /**
     * REQUEST_PDF_SAVE_DOWNLOAD is matched in onDismiss. REQUEST_IC_TEXT_DOWNLOAD tags the text
     * download password and result-launcher flow.
     */
    private final int REQUEST_IC_TEXT_DOWNLOAD = 7;
    private AlertDialog mDialog;
    /**
     * Task for the document/questionnaire status request; while it runs, checkDownAndEnqueteStatus
     * starts no new request.
     */
    private HttpAsync mDownAndEnqueteTask;
    /**
     * fk_mst_kaijo taken from the audio button's tag; showAudioSiteByChrome does nothing while it
     * is 0.
     */
    private int mAudioPkMstKaijo;
    /**
     * Set just before the audio password dialog is shown, so the OnCheckPasswordViewModel observer
     * handles only results from that dialog.
     */
    private boolean mIsShowAudioNCDialog;
    /**
     * Text download URL waiting for authentication; login, password and launcher results download
     * it.
     */
    private String mPendingICTextUrl;
    /**
     * True when onsei_haisin is 1 or 2. It shows the audio button and enables updateAudioBtn.
     */
    private boolean mIsAudio;
    private OnCheckPasswordViewModel mOnCheckPasswordVModel;
    // e-poster用
    private static final String BUNDLE_POSTER_URL = "poster_url";
    private static final String BUNDLE_PK_TRN_ENDAI = "pk_trn_endai";
    /**
     * Login id shown in the forced-logout confirmation. After the forced logout succeeds, the same
     * id is used to log in again.
     */
    private String mTempNameCardLoginId = null;
    /**
     * E-poster URL and endai key waiting for authentication. mPkTrnEndai is also the endai used by
     * the paid seminar thumbnail flow.
     */
    private String mPendignEPosterUrl;
    private int mPkTrnEndai;
    // PDFライブラリ
    private HttpAsync mTask;
    /**
     * Observer state for FileDownloadShowViewModel: 10 until a running status is seen, and 11
     * while a download is being followed (see initFileDownload).
     */
    private int mCommStatus;
    // 有料セミナー
    private String mItemCds = null;
    /**
     * With mItemCds (the session item_cd), these hold the reference URL and its type, which
     * showSessionPaidSeminar opens after payment is confirmed. When mItemCds is not empty, the
     * session thumbnail and Q&A take the paid seminar route.
     */
    private String mReferenceUrl = null;
    private int mReferenceUrlType = 0;
    // ライブ・オンデマンド用
    private final int LIVE_ONDEMAND_HAISIN = 1;
    /**
     * Values of mAudioMode. showAudioSiteOrLiveOndemand opens the live/on-demand page for
     * LIVE_ONDEMAND_HAISIN and the audio site otherwise.
     */
    private final int AUDIO_HAISIN = 0;
    private int mAudioMode;
    private String mRelatedWebSites = null;
    private String mLiveOndemandThumb = null;
    private String mLiveOndemandUrl = null;
    private int mRelatedWebSitesType = 0;
    /**
     * One entry per endai row, added in showSession while thumbnails are not hidden.
     * reloadEndaiThumbnails reads the entries in page order.
     */
    private List<ThumbUrlAndPaid> mEndaiThumbList = null;
    /**
     * Zero-padded start and end times, so that string comparison in isOnseiLiveNowOn orders them
     * correctly.
     */
    private String mStartTime;
    private String mEndTime;
    private String mHighlightImage;
    /**
     * kaisaibi_naibu and pk_mst_nittei of the session; together with the times they drive the
     * ongoing icon and the live check.
     */
    private String mKaisaibiNaibu;
    private int mPkMstNittei;
    public static final String URI_QUERY_KEY_ID = "id";
    public static final String URI_QUERY_KEY_ITEM_CD = "itemcd";
    /**
     * Scheme of the links built by createEndaiPaidSeminarLink and handled in urlLoading;
     * URI_QUERY_KEY_ID and URI_QUERY_KEY_ITEM_CD name its query parameters.
     */
    public static final String SCHEME_ENDAI_PAID_THUMB = "endaipaidthumb";
    private static final String CC_KEY_ITEM_CD = "item_cd";
    private static final String CC_KEY_REFERENCE_URL = "reference_url";
    private static final String CC_KEY_REFERENCE_URL_TYPE = "reference_url_type";
    /**
     * Item code of the tapped endai paid seminar thumbnail, read by checkPayment(false) and by the
     * endai password screen.
     */
    private String mEndaiItemCd;
    /**
     * Image file used in place of a thumbnail URL while the device is offline.
     */
    private static final String DUMMY_POSTER_VIDEO_NOTHUMBNAIL = "nothumbnail_poster_video.png";

    /**
     * Registered in onCreate through setActivityResults; result launchers must be registered
     * before the fragment is started.
     */
    private ActivityResultLauncher<String> mCreateDocResultLauncher;
    private ActivityResultLauncher<Intent> mNameCardResultLauncher;
    private ActivityResultLauncher<Intent> mLoginResultLauncher;

    /**
     * The host activity when it implements SessionInfoListener, otherwise null. It is told about
     * font size changes.
     */
    private SessionInfoListener mSessionInfoListener;

    public SessionInfoFragment() {
        mEndaiThumbList = null;
        mRelatedWebSites = null;
    }

    public static SessionInfoFragment newInstance(@NonNull String text) {
        return newInstance(text, false);
    }

    /**
     * Returns null when text is empty. Otherwise text must be a decimal session id, because
     * onCreate parses it with Integer.parseInt.
     */
    public static SessionInfoFragment newInstance(@NonNull String text, boolean isFromBookmark) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        SessionInfoFragment fragment = new SessionInfoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        if (isFromBookmark) {
            args.putBoolean(ARG_IS_FROM_BOOKMARK, true);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Joins a date and a time range; for example, date D, from 9:00 and to 10:00 give "D 9:00 -
     * 10:00".
     */
    @NonNull
    public static String formatDateTime(@NonNull String date, @NonNull String from,
                                        @NonNull String to) {

        StringBuilder sb = new StringBuilder();
        sb.append(date).append(" ").append(from).append(" - ").append(to);
        return sb.toString();
    }

    /**
     * A host that does not implement SessionInfoListener leaves the listener null, so font size
     * changes are simply not reported.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            mSessionInfoListener = (SessionInfoListener) context;
        } catch (ClassCastException e) {
            mSessionInfoListener = null;
        }
    }

    /**
     * Reads the session id, then registers the result launchers and the download observer. Both
     * registrations must happen here so they exist before the fragment starts.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            sessionId_ = Integer.parseInt(args.getString(ARG_TEXT));
            if (args.containsKey(ARG_IS_FROM_BOOKMARK)) {
                isFromBookmark_ = true;
            }
        }
        setActivityResults();
        initFileDownload(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.session_info_fragment_view, container, false);
    }

    /**
     * Builds a fresh WebView, restores the pending-flow fields, renders the page through
     * showSession, and binds the font and my-list buttons. The saved URLs and ids are restored
     * before rendering. EditReadStatusJS_ is built before the asynchronous page load can reach
     * onPageFinished.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final View fragmentView = getView();
        if (fragmentView == null) {
            return;
        }
        // The fragment can outlive its view, so any WebView left from an earlier view is destroyed
        // before a new one is created.
        if (webView_ != null) {
            webView_.destroy();
        }
        webView_ = new WebView(activity);
        MyCompatUtils.setWebViewVerticalScrollbarOverlay(webView_);
        smallBtn_ = fragmentView.findViewById(R.id.small);
        largeBtn_ = fragmentView.findViewById(R.id.large);
        if (savedInstanceState != null) {
            String uriStr = savedInstanceState.getString(CC_KEY_PDF_DOWNLOAD_URI);
            if (!StringUtils.isEmpty(uriStr)) {
                mDownloadUri = Uri.parse(uriStr);
            }
            uriStr = savedInstanceState.getString(CC_KEY_PDF_DESTINATION_URI);
            if (!StringUtils.isEmpty(uriStr)) {
                mDestinationUri = Uri.parse(uriStr);
            }
            uriStr = savedInstanceState.getString(CC_KEY_PDF_INNER_URI);
            if (!StringUtils.isEmpty(uriStr)) {
                mInnerPdfUri = Uri.parse(uriStr);
            }
            mPendingICTextUrl = savedInstanceState.getString(CC_KEY_IC_TEXT_URL, null);
            mShowPdfByApp = savedInstanceState.getBoolean(CC_KEY_PDF_SHOW_BY_APP, false);
            mIsShowAudioNCDialog = savedInstanceState.getBoolean(CC_KEY_AUDIO_NC_DIALOG, false);
            mAudioPkMstKaijo = savedInstanceState.getInt(CC_KEY_AUDIO_PK_MST_KAIJO, 0);
            mPendignEPosterUrl = savedInstanceState.getString(BUNDLE_POSTER_URL);
            mPkTrnEndai = savedInstanceState.getInt(BUNDLE_PK_TRN_ENDAI);
            mItemCds = savedInstanceState.getString(CC_KEY_ITEM_CD);
            mReferenceUrl = savedInstanceState.getString(CC_KEY_REFERENCE_URL);
            mReferenceUrlType = savedInstanceState.getInt(CC_KEY_REFERENCE_URL_TYPE);
            mTempNameCardLoginId = savedInstanceState.getString(CC_KEY_TEMP_NAME_CARD_ID);
            mEndaiItemCd = savedInstanceState.getString(CC_KEY_ENDAI_ITEM_CD);
            mAudioMode = savedInstanceState.getInt(CC_KEY_AUDIO_MODE, AUDIO_HAISIN);
        }
        EditReadStatusJS_ =
                Common.replaceWords(EDIT_READ_STATUS_JS, MyResources.getReplaceMap());
        showSession(Integer.toString(sessionId_));
        final int fontSize = SysSettei.getFontSize(activity);
        // Font sizes run from 12 to 20 in steps of 2. The smaller button is active above 12 and
        // the larger one below 20; at 12, for example, only the larger one works.
        if (fontSize > 12) {
            smallBtn_.setEnabled(true);
            smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
            // Shows the tapped image while the button is pressed and restores it on any other
            // action. Returning false lets the click listener still run.
            smallBtn_.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                        smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
                    } else {
                        smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
                    }
                    return false;
                }
            });

            smallBtn_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setFontSize(-2);
                }
            });
        } else {
            smallBtn_.setEnabled(false);
            smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
        }
        if (fontSize < 20) {
            largeBtn_.setEnabled(true);
            largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
            largeBtn_.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                        largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
                    } else {
                        largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
                    }
                    return false;
                }
            });
            largeBtn_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setFontSize(2);
                }
            });
        } else {
            largeBtn_.setEnabled(false);
            largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
        }

        MyResources.adjustMylistButtonByScreen(activity,
                fragmentView.findViewById(R.id.mylistdummy1),
                fragmentView.findViewById(R.id.mylistdummy2));
        // When the session is bookmarked, a tap removes all of its bookmarks. Otherwise the tap
        // adds them, except that with Options.isMyAbstact set it refuses when the count after
        // adding would exceed Bookmark.getMax.
        View myListButton = fragmentView.findViewById(R.id.mylistbutton);
        if (myListButton != null) {
            myListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getActivity());
                    SQLiteDatabase db = helper.getWritableDatabase();
                    if (Bookmark.isSessionBookmarked(sessionId_, db)) {
                        resetAllBookmarks(db, sessionId_, view);
                    } else {
                        if (Options.isMyAbstact(db)) {
                            if (Bookmark.getCountAfterSetSession(db, sessionId_) <=
                                    Bookmark.getMax(db)) {
                                showAndSetBookmarks(db, view);
                            } else {
                                showMaxAlertDialog();
                            }
                        } else {
                            showAndSetBookmarks(db, view);
                        }
                    }
                    db.close();
                    // Re-reads the bookmark rows after the change and pushes the flags into the
                    // page through editBookmark.
                    getLatestBookmark();

                    webView_.evaluateJavascript(String.format("javascript:editBookmark(%s);", getBookmarkParam()), null);
                }
            });
        }
        ResourceUtils.setTitleBarColor(activity, fragmentView.findViewById(R.id.LinearLayout03));
        // Needs getViewLifecycleOwner, so it can only run once the view exists.
        setAudioNameCardCallback();
    }

    /**
     * Re-applies state that may have changed while the fragment was stopped: bookmarks, read
     * status, the my-list button, font size, the audio button, the ongoing icon and
     * document/questionnaire access.
     */
    @Override
    public void onStart() {
        super.onStart();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }

        // ブックマーク再設定
        if (!StringUtils.isEmpty(script_)) {
            // script_ stays empty until the page has loaded once; before that, onPageFinished
            // applies the bookmark flags itself.
            getLatestBookmark();
            webView_.evaluateJavascript(String.format("javascript:editBookmark(%s);", getBookmarkParam()), null);
        }

        // 既読状態再設定
        if (!StringUtils.isEmpty(ReadStatusScript_)) {
            // ReadStatusScript_ marks a loaded page in the same way; the statuses are read again
            // from the database.
            ReadStatus_ = ReadStatus.getEndaiReadStatusInSession(activity, sessionId_);
            webView_.evaluateJavascript(
                    String.format(EditReadStatusJS_, Common.getCSVString(ReadStatus_)), null);
        }
        // マイリストボタンの状態をボタンに即時反映させる
        updateMyListBtn(activity, view.findViewById(R.id.mylistbutton));

        // An offset of 0 re-reads and re-saves the stored size. It also rebinds the font buttons
        // with click listeners that notify the host, and applies the size to the page.
        setFontSize(0);
        if (mIsAudio) {
            updateAudioBtn();
        }
        // Skipped for paper events. Otherwise it shows or hides the page's ongoing icon for the
        // current KaisaiStatus, with icon size 16 for Japanese and 32 otherwise, using the same
        // steps as updateOngoingIcon.
        if (!EventUtils.isPaperEvent(activity)) {
            boolean isGakkaiPastDate = EventUtils.isAfterCongress(requireContext());
            int kaisaiStatus = KaisaiStatus.getKaisaiStatus(mPkMstNittei, mKaisaibiNaibu, mStartTime, mEndTime, isGakkaiPastDate);
            String iconFileName = KaisaiStatus.getIconFileName(activity, kaisaiStatus, ResourceConverter.isJa() ? 16 : 32);
            String js;
            if (iconFileName == null) {
                js = "javascript:document.getElementById(\"ongoing\").style.display=\"none\";";
            } else {
                js = "javascript:document.getElementById(\"ongoing_icon\").src=\"" + iconFileName + "\";"
                        + "document.getElementById(\"ongoing\").style.display=\"table-cell\";";
            }
            webView_.evaluateJavascript(js, null);
        }
        // DOC/ENQ対応
        if (SysGakkaiSettei.flagsContains(requireContext(), "download_enquete_disable") ||
                !EventUtils.isDocAndEnqueteAPI(requireContext())) {
            return;
        }
        // Asks the server, by session_no, which of the document and questionnaire buttons to show.
        // This runs on each start unless the download_enquete_disable flag is set or the event
        // does not use that API.
        String sessionNo = TrnSession.getSessionNo(requireContext(), sessionId_);
        checkDownAndEnqueteStatus(sessionNo);
    }

    /**
     * Public entry point to reloadEndaiThumbnails.
     */
    public void updateEndaiThumb() {
        reloadEndaiThumbnails();
    }

    /**
     * The poster URL and endai key are saved together, and only when a poster URL is pending. The
     * item code and its reference URL are saved only when an item code exists. mCommStatus is
     * saved so that initFileDownload resumes following a download.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mDownloadUri != null) {
            outState.putString(CC_KEY_PDF_DOWNLOAD_URI, mDownloadUri.toString());
        }
        if (mDestinationUri != null) {
            outState.putString(CC_KEY_PDF_DESTINATION_URI, mDestinationUri.toString());
        }
        if (mInnerPdfUri != null) {
            outState.putString(CC_KEY_PDF_INNER_URI, mInnerPdfUri.toString());
        }
        if (!StringUtils.isEmpty(mPendingICTextUrl)) {
            outState.putString(CC_KEY_IC_TEXT_URL, mPendingICTextUrl);
        }
        outState.putBoolean(CC_KEY_PDF_SHOW_BY_APP, mShowPdfByApp);
        outState.putBoolean(CC_KEY_AUDIO_NC_DIALOG, mIsShowAudioNCDialog);
        outState.putInt(CC_KEY_AUDIO_PK_MST_KAIJO, mAudioPkMstKaijo);
        if (!StringUtils.isEmpty(mPendignEPosterUrl)) {
            outState.putString(BUNDLE_POSTER_URL, mPendignEPosterUrl);
            outState.putInt(BUNDLE_PK_TRN_ENDAI, mPkTrnEndai);
        }
        if (!StringUtils.isEmpty(mItemCds)) {
            outState.putString(CC_KEY_ITEM_CD, mItemCds);
            outState.putString(CC_KEY_REFERENCE_URL, mReferenceUrl);
            outState.putInt(CC_KEY_REFERENCE_URL_TYPE, mReferenceUrlType);
        }
        if (mTempNameCardLoginId != null) {
            outState.putString(CC_KEY_TEMP_NAME_CARD_ID, mTempNameCardLoginId);
        }
        outState.putString(CC_KEY_ENDAI_ITEM_CD, mEndaiItemCd);
        outState.putInt(CC_KEY_AUDIO_MODE, mAudioMode);
        outState.putInt(CC_FILE_DOWNLOAD_COMM_STATUS, mCommStatus);
    }

    /**
     * Releases the WebView, closes the dialogs, and cancels any HTTP task that is still running.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // WebViewのリソース解放
        if (webView_ != null) {
            webView_.destroy();
            webView_ = null;
        }
        AlertDialogUtils.dismissAlertDialog(mDialog);
        mDialog = null;
        MyScheProgressDialog.dismiss(mProgressDialog);
        mProgressDialog = null;
        if (mTask != null && mTask.isRunning()) {
            mTask.cancel();
        }
        if (mDownAndEnqueteTask != null && mDownAndEnqueteTask.isRunning()) {
            mDownAndEnqueteTask.cancel();
        }
        mTask = null;
        mDownAndEnqueteTask = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mOnCheckPasswordVModel = null;
    }

    /**
     * Positive answer to the forced-logout confirmation. It asks the name-card server to log out
     * the other login and log in with mTempNameCardLoginId. The result returns to
     * onPostExecuteNameCardServer with the matching LOGOUT request code. An unknown code does
     * nothing.
     */
    public void onConfirmDialogPositive(int requestCode) {
        final int nameCardServerLoginType;
        final int authenicateLoginType;
        switch (requestCode) {
            case REQUEST_EPOSTER_CONFIRM:
                nameCardServerLoginType = 2;
                authenicateLoginType = REQUEST_EPOSTER_LOGOUT;
                break;
            case REQUEST_TEXTDL_CONFIRM:
                nameCardServerLoginType = 3;
                authenicateLoginType = REQUEST_TEXTDL_LOGOUT;
                break;
            case REQUEST_AUDIO_CONFIRM:
                nameCardServerLoginType = 6;
                authenicateLoginType = REQUEST_AUDIO_LOGOUT;
                break;
            case REQUEST_PAID_SEMINAR_CONFIRM:
                nameCardServerLoginType = 7;
                authenicateLoginType = REQUEST_PAID_SEMINAR_LOGOUT;
                break;
            case REQUEST_ENDAI_PAID_SEMINAR_CONFIRM:
                nameCardServerLoginType = 7;
                authenicateLoginType = REQUEST_ENDAI_PAID_SEMINAR_LOGOUT;
                break;
            default:
                nameCardServerLoginType = -1;
                authenicateLoginType = 0;
        }
        // 強制ログアウト
        if (nameCardServerLoginType != -1) {
            new NameCardServerManager(getActivity(), this)
                    .postLogoutLoginAsync(nameCardServerLoginType, authenicateLoginType, mTempNameCardLoginId);
        }

    }

    /**
     * Negative answer: logs out locally for the matching login type and stops the flow; an unknown
     * code does nothing.
     */
    public void onConfirmDialogNegative(int requestCode) {
        final int loginType;
        switch (requestCode) {
            case REQUEST_EPOSTER_CONFIRM:
                loginType = 2;
                break;
            case REQUEST_TEXTDL_CONFIRM:
                loginType = 3;
                break;
            case REQUEST_AUDIO_CONFIRM:
                loginType = 6;
                break;
            case REQUEST_PAID_SEMINAR_CONFIRM:
            case REQUEST_ENDAI_PAID_SEMINAR_CONFIRM:
                loginType = 7;
                break;
            default:
                loginType = -1;
        }
        if (loginType != -1) {
            NameCardStatus.logout(getActivity(), loginType);
        }
    }

    /**
     * Replaces any open progress dialog with the communicating dialog while a name-card request
     * runs.
     */
    @Override
    public void onPreExecuteNameCardServer() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            MyScheProgressDialog.dismiss(mProgressDialog);
            mProgressDialog =
                    MyScheProgressDialog.show(activity, MyScheProgressDialog.DIALOG_MESSAGE_COMMUNICATING);
        }
    }

    /**
     * Routes name-card and payment results. A null result, or a first value other than 1, shows an
     * error. Otherwise second is a status string: "200" continues the pending flow, and "404" logs
     * out and opens the matching password screen. "409" on a login asks whether to force out
     * another login, and "402" on a payment reports the seminar as not purchased.
     */
    @Override
    public void onPostExecuteNameCardServer(final Tuple3<Integer, String, String> result, int requestCode) {
        MyScheProgressDialog.dismiss(mProgressDialog);
        FragmentActivity activity;
        try {
            activity = getActivity();
        } catch (ClassCastException e) {
            return;
        }
        if (activity == null) {
            return;
        }
        if (result == null) {
            mDialog = Common.showAlertDialog(activity, "",
                    getString(R.string.ja_serverResponseError));
            return;
        }
        if (result.first.intValue() != 1) {
            mDialog = Common.showAlertDialog(activity, "", result.third);
            return;
        }
        switch (requestCode) {
            case REQUEST_EPOSTER_LOGIN:
                switch (result.second) {
                    case "200":
                        startEPosterActivity();
                        break;
                    case "404":
                        NameCardStatus.logoutAll(activity);
                        startPosterVPWCheckActivity();
                        break;
                    case "409":
                        // Remembers the id that is currently logged in, so the confirmation can
                        // show it and the forced logout can log it in again.
                        mTempNameCardLoginId = NameCardStatus.getLoginId(activity, NameCardStatus.TYPE_EPOSTER);
                        showConfirmDialog(mTempNameCardLoginId, REQUEST_EPOSTER_CONFIRM);
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            case REQUEST_EPOSTER_LOGOUT:
                switch (result.second) {
                    case "200":
                        // 入力されたloginidを使用
                        if (!StringUtils.isEmpty(mTempNameCardLoginId)) {
                            NameCardStatus.login(activity, NameCardStatus.TYPE_EPOSTER, mTempNameCardLoginId);
                            startEPosterActivity();
                        }
                        break;
                    case "404":
                        NameCardStatus.logout(activity, NameCardStatus.TYPE_EPOSTER);
                        startPosterVPWCheckActivity();
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            case REQUEST_TEXTDL_LOGIN:
                switch (result.second) {
                    case "200":
                        downloadPdfFile(mPendingICTextUrl);
                        break;
                    case "404":
                        NameCardStatus.logoutAll(activity);
                        startLuncheonICPWCheckActivity();
                        break;
                    case "409":
                        mTempNameCardLoginId = NameCardStatus.getLoginId(activity, NameCardStatus.TYPE_TEXT_DOWNLOAD);
                        showConfirmDialog(mTempNameCardLoginId, REQUEST_TEXTDL_CONFIRM);
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            case REQUEST_TEXTDL_LOGOUT:
                switch (result.second) {
                    case "200":
                        // 入力されたloginidを使用
                        if (!StringUtils.isEmpty(mTempNameCardLoginId)) {
                            NameCardStatus.login(activity, NameCardStatus.TYPE_TEXT_DOWNLOAD, mTempNameCardLoginId);
                            downloadPdfFile(mPendingICTextUrl);
                        }
                        break;
                    case "404":
                        NameCardStatus.logout(activity, NameCardStatus.TYPE_TEXT_DOWNLOAD);
                        startLuncheonICPWCheckActivity();
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            case REQUEST_AUDIO_LOGIN:
                switch (result.second) {
                    case "200":
                        showAudioAuthCheck();
                        break;
                    case "404":
                        NameCardStatus.logoutAll(activity);
                        startAudioPWCheckActivity();
                        break;
                    case "409":
                        // 他のloginid登録済
                        mTempNameCardLoginId = NameCardStatus.getLoginId(activity, NameCardStatus.TYPE_AUDIO);
                        showConfirmDialog(mTempNameCardLoginId, REQUEST_AUDIO_CONFIRM);
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            case REQUEST_AUDIO_LOGOUT:
                switch (result.second) {
                    case "200":
                        // 入力されたloginidを使用
                        if (!StringUtils.isEmpty(mTempNameCardLoginId)) {
                            NameCardStatus.login(activity, NameCardStatus.TYPE_AUDIO, mTempNameCardLoginId);
                            showAudioAuthCheck();
                        }
                        break;
                    case "404":
                        NameCardStatus.logout(activity, NameCardStatus.TYPE_AUDIO);
                        startAudioPWCheckActivity();
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            case REQUEST_PAID_SEMINAR_LOGIN:
                switch (result.second) {
                    case "200":
                        // Login succeeded, so payment for the session item code is checked next;
                        // the answer returns as REQUEST_PAID_SEMINAR_PAYMENT.
                        checkPayment(true);
                        break;
                    case "404":
                        NameCardStatus.logoutAll(activity);
                        showPaidSeminarPWCheckActivity();
                        break;
                    case "409":
                        mTempNameCardLoginId = NameCardStatus.getLoginId(activity, 7);
                        showConfirmDialog(mTempNameCardLoginId, REQUEST_PAID_SEMINAR_CONFIRM);
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            case REQUEST_PAID_SEMINAR_LOGOUT:
                switch (result.second) {
                    case "200":
                        // 入力されたloginidを使用
                        if (!StringUtils.isEmpty(mTempNameCardLoginId)) {
                            NameCardStatus.login(activity, 7, mTempNameCardLoginId);
                            checkPayment(true);
                        }
                        break;
                    case "404":
                        NameCardStatus.logout(activity, 7);
                        showPaidSeminarPWCheckActivity();
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            case REQUEST_PAID_SEMINAR_PAYMENT:
                switch (result.second) {
                    case "200":
                        // Purchase confirmed, so the session seminar opens.
                        showSessionPaidSeminar();
                        break;
                    case "402":
                        mDialog = AlertDialogUtils.showMessageDialog(mDialog, activity, AlertDialogUtils.SEMINAR_NOT_PURCHASED);
                        break;
                    case "404":
                        NameCardStatus.logoutAll(activity);
                        showPaidSeminarPWCheckActivity();
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            case REQUEST_ENDAI_PAID_SEMINAR_LOGIN:
                switch (result.second) {
                    case "200":
                        checkPayment(false);
                        break;
                    case "404":
                        NameCardStatus.logoutAll(activity);
                        showEndaiPaidSeminarPWCheckActivity();
                        break;
                    case "409":
                        mTempNameCardLoginId = NameCardStatus.getLoginId(activity, 7);
                        showConfirmDialog(mTempNameCardLoginId, REQUEST_ENDAI_PAID_SEMINAR_CONFIRM);
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            case REQUEST_ENDAI_PAID_SEMINAR_LOGOUT:
                switch (result.second) {
                    case "200":
                        // 入力されたloginidを使用
                        if (!StringUtils.isEmpty(mTempNameCardLoginId)) {
                            NameCardStatus.login(activity, 7, mTempNameCardLoginId);
                            checkPayment(false);
                        }
                        break;
                    case "404":
                        NameCardStatus.logout(activity, 7);
                        showEndaiPaidSeminarPWCheckActivity();
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            // Endai用
            case REQUEST_ENDAI_PAID_SEMINAR_PAYMENT:
                switch (result.second) {
                    case "200":
                        // Purchase confirmed for the endai item code; the society password is
                        // still asked before the endai seminar opens.
                        checkPasswordFromEndaiPaidThumb();
                        break;
                    case "402":
                        mDialog = AlertDialogUtils.showMessageDialog(mDialog, activity, AlertDialogUtils.SEMINAR_NOT_PURCHASED);
                        break;
                    case "404":
                        NameCardStatus.logoutAll(activity);
                        showEndaiPaidSeminarPWCheckActivity();
                        break;
                    default:
                        mDialog = Common.showAlertDialog(activity, "", result.third);
                        break;
                }
                break;
            default:
                break;
        }

    }

    /**
     * Only closes the progress dialog; the flow does not continue.
     */
    @Override
    public void onCancelledNameCardServer(Tuple3<Integer, String, String> result, int requestCode) {
        MyScheProgressDialog.dismiss(mProgressDialog);
    }

    /**
     * Three launchers. The create-document picker sets mDestinationUri and starts the download.
     * The name-card launcher, on an OK result, continues the flow named by the returned request
     * code. The login launcher reopens Q&A when the login screen returns isLogin.
     */
    private void setActivityResults() {
        mCreateDocResultLauncher = registerForActivityResult(new CreatePdfARContract(), uri -> {
            if (uri == null) {
                return;
            }
            mDestinationUri = uri;
            startPdfDownload();
        });
        mNameCardResultLauncher = registerForActivityResult(new AuthenticateNCARContract(), result -> {
            if (result.getResultCode() != Activity.RESULT_OK) {
                return;
            }
            switch (result.getRequestCode()) {
                case REQUEST_IC_TEXT_DOWNLOAD:
                    if (!StringUtils.isEmpty(mPendingICTextUrl)) {
                        downloadPdfFile(mPendingICTextUrl);
                    }
                    break;
                case REQUEST_AUDIO_NC_CHECK:
                    showAudioAuthCheck();
                    break;
                case REQUEST_AUDIO_AUTH:
                    showAudioSiteOrLiveOndemand();
                    break;
                case REQUEST_EPOSTER_AUTH:
                    startEPosterActivity();
                    break;
                case REQUEST_PAID_SEMINAR_NC_CHECK:
                    showSessionPaidSeminar();
                    break;
                case REQUEST_ENDAI_PAID_SEMINAR_NC_CHECK:
                    checkPasswordFromEndaiPaidThumb();
                    break;
                default:
                    break;
            }
        });
        mLoginResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data == null) {
                    return;
                }
                boolean isLogin = data.getBooleanExtra("isLogin", false);
                if (isLogin) {
                    startQAActivity(sessionId_);
                }
            }
        });
    }

    /**
     * Follows the download ViewModel's status. With mCommStatus at 10, a RUNNING value moves it to
     * 11 and shows the progress dialog. At 11, RUNNING shows the dialog again, which covers a view
     * recreated mid-download, and DONE returns to 10 and passes the result to
     * onPostExecuteDownload. A cancelled ViewModel, or a null value at 11, resets the state to 10.
     */
    private void initFileDownload(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Taking the saved value lets a download be followed across recreation; 10 is the
            // default.
            mCommStatus = savedInstanceState.getInt(CC_FILE_DOWNLOAD_COMM_STATUS, 10);
        } else {
            mCommStatus = 10;
        }
        FileDownloadShowViewModel viewModel =
                new ViewModelProvider(this).get(FileDownloadShowViewModel.class);
        // The owner is the fragment, so this observer stays active until onDestroy and not only
        // while the view exists.
        viewModel.getCommStatusData().observe(this, commStatus -> {
            FileDownloadShowViewModel vModel =
                    new ViewModelProvider(this).get(FileDownloadShowViewModel.class);
            if (vModel.isCancelled()) {
                mCommStatus = 10;
                return;
            }
            if (getActivity() == null) {
                return;
            }
            if (commStatus != null) {
                switch (mCommStatus) {
                    case 10:
                        if (commStatus.mStatus == FileDownloadShowViewModel.STATUS_RUNNING) {
                            mCommStatus = 11;
                            MyScheProgressDialog.dismiss(mProgressDialog);
                            showPdfDownloadProgressDialog();
                        }
                        break;
                    case 11: {
                        switch (commStatus.mStatus) {
                            case FileDownloadShowViewModel.STATUS_RUNNING:
                                MyScheProgressDialog.dismiss(mProgressDialog);
                                showPdfDownloadProgressDialog();
                                break;
                            case FileDownloadShowViewModel.STATUS_DONE:
                                MyScheProgressDialog.dismiss(mProgressDialog);
                                mCommStatus = 10;
                                onPostExecuteDownload((Tuple3) commStatus.mResult);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                if (mCommStatus == 11) {
                    mCommStatus = 10;
                }
            }
        });
    }

    /**
     * The ViewModel is scoped to the activity and keyed by the session id string, the same string
     * passed to AudioPWCheckDialogFragment.showDialog.
     */
    private void setAudioNameCardCallback() {
        mOnCheckPasswordVModel = new ViewModelProvider(getActivity()).get(Integer.toString(sessionId_),
                OnCheckPasswordViewModel.class);
        mOnCheckPasswordVModel.getOnCheckPasswordData().observe(getViewLifecycleOwner(), new Observer<OnCheckPasswordDto>() {
            @Override
            public void onChanged(OnCheckPasswordDto dto) {
                if (dto == null) {
                    return;
                }

                // Handles only REQUEST_AUDIO_NC_CHECK results that arrive while the audio dialog
                // flag is set: 1 continues to the auth-key check and 2 shows an alert. The flag
                // and the stored result are then cleared, so a replayed value is not handled
                // twice.
                if (mIsShowAudioNCDialog &&
                        dto.requestCode == REQUEST_AUDIO_NC_CHECK) {
                    switch (dto.result) {
                        case 1:
                            showAudioAuthCheck();
                            break;
                        case 2:
                            try {
                                FragmentActivity activity = getActivity();
                                if (activity != null) {
                                    UiUtils.showAlertDialog(activity, 13);
                                }
                            } catch (ClassCastException e) {
                            }
                            break;
                        default:
                            break;
                    }
                    mIsShowAudioNCDialog = false;
                    if (mOnCheckPasswordVModel != null) {
                        mOnCheckPasswordVModel.initResult();
                    }
                }
            }
        });
    }

    /**
     * For pk_mst_nittei 99, the session is on when today is a congress day and the HH:mm time lies
     * in [start, end). For example, start 09:00 and end 10:30 give true at 10:29 and false at
     * 10:30. Other sessions are checked by Common.isNowOn2 with kaisaibi_naibu and the times. Any
     * missing value gives false.
     */
    private boolean isOnseiLiveNowOn(@NonNull Context context) {
        boolean isNowOn = false;
        if (mPkMstNittei == 99) {
            Calendar calendarToday = Calendar.getInstance();
            int ret = MstNittei.isInCongressDay(context, calendarToday);
            if (ret != -1) {
                final String HHmm = "HH:mm";
                String dateStr = CalendarUtils.calendarToString(calendarToday, HHmm);
                if (!StringUtils.isEmpty(dateStr) &&
                        !StringUtils.isEmpty(mStartTime) &&
                        !StringUtils.isEmpty(mEndTime)) {
                    // Plain string comparison works here because both sides are zero-padded HH:mm.
                    if (mStartTime.compareTo(dateStr) <= 0 && mEndTime.compareTo(dateStr) > 0) {
                        isNowOn = true;
                    }
                }
            }
        } else {
            if (!StringUtils.isEmpty(mStartTime) &&
                    !StringUtils.isEmpty(mEndTime) &&
                    !StringUtils.isEmpty(mKaisaibiNaibu)) {
                if (Common.isNowOn2(mKaisaibiNaibu, mStartTime, mEndTime)) {
                    isNowOn = true;
                }
            }
        }
        return isNowOn;
    }

    /**
     * Selects the audio icon while the session is on; does nothing for a session without audio.
     */
    public void updateAudioBtn() {
        if (!mIsAudio) {
            return;
        }
        View view = getView();
        FragmentActivity activity = getActivity();
        if (activity == null || view == null) {
            return;
        }
        ImageView audioIcon = view.findViewById(R.id.audioIV);
        if (audioIcon != null) {
            audioIcon.setSelected(isOnseiLiveNowOn(activity));
        }
    }

    /**
     * Shows or hides the page's ongoing icon using the same steps as onStart; skipped for paper
     * events.
     */
    public void updateOngoingIcon() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (EventUtils.isPaperEvent(activity)) {
            return;
        }
        boolean isGakkaiPastDate = EventUtils.isAfterCongress(requireContext());
        int kaisaiStatus = KaisaiStatus.getKaisaiStatus(mPkMstNittei, mKaisaibiNaibu, mStartTime, mEndTime, isGakkaiPastDate);
        String iconFileName = KaisaiStatus.getIconFileName(activity, kaisaiStatus, ResourceConverter.isJa() ? 16 : 32);
        String js;
        if (iconFileName == null) {
            js = "javascript:document.getElementById(\"ongoing\").style.display=\"none\";";
        } else {
            js = "javascript:document.getElementById(\"ongoing_icon\").src=\"" + iconFileName + "\";"
                    + "document.getElementById(\"ongoing\").style.display=\"table-cell\";";
        }
        webView_.evaluateJavascript(js, null);
    }

    /**
     * Sets the my-list button's image and text from the session's bookmark state. Errors are
     * ignored and leave the button unchanged.
     */
    private void updateMyListBtn(@Nullable Activity activity, @Nullable View v) {
        if (activity == null || v == null) {
            return;
        }

        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            boolean isBookmarked = Bookmark.isSessionBookmarked(sessionId_, db);
            MyResources.setMyListViewImageText(activity, v, isBookmarked ? MyResources.MYLIST_BUTTON_ON : MyResources.MYLIST_BUTTON_OFF);
        } catch (Exception e) {
        } finally {
            if (db != null) {
                helper.close();
            }
        }
    }

    private void showSession(String sessionId) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }
        LinearLayout linearLayout_ = view.findViewById(R.id.LinearLayout02);
        // Removes the WebView of an earlier render before the new one is added.
        if (linearLayout_.getChildCount() > 0) {
            linearLayout_.removeAllViews();
        }
        // Rebuilt on each render so its order matches the endai rows.
        mEndaiThumbList = new ArrayList<>();
        StringBuffer html = getHtml(ResourceConverter.convertFile("session_ja.html"));
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity);
        SQLiteDatabase db = helper.getReadableDatabase();

        // The columns below are read by position in the try block; adding or moving a column
        // shifts the index of each later getInt or getString.
        String sql = "SELECT mst_keisiki.keisiki_name, trn_session.session_name, " +
                "mst_kaijo.kaijo_name, fk_mst_kaijo, mst_nittei.kaisaibi, trn_session.start_time," +
                " trn_session.end_time, trn_session.kyosaisha_name, trn_session.description, " +
                "gakkai_name, imgfile_name, mst_nittei.pk_mst_nittei, japanese, english, " +
                "doji_tuyaku, question," +
                "icon4, icon5, pdffile_name," +
                "download, enquete, icon6, icon7, icon8, icon9, icon10, related_session, " +
                "fk_mst_keisiki, onsei_haisin, kaisaibi_naibu, related_websites, item_cd, " +
                "reference_url, reference_url_type, related_websites_type, live_ondemand_thumb, " +
                "paid_seminar_thumb, live_ondemand_url, textdownload_name, highlight_image, " +
                "thumb_title_flag ,thumb_playbutton_flag, thumb_status_flag, thumb_date_flag " +
                " FROM trn_session " +
                "INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki " +
                "INNER JOIN mst_nittei ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei " +
                "INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo " +
                "INNER JOIN mst_gakkai ON trn_session.fk_mst_gakkai = mst_gakkai.pk_mst_gakkai " +
                "WHERE pk_trn_session=?";
        // sikai rows in display order; the row at position i fills {ZATYOi}.
        String zatyoOrderBy = "SELECT post, sikai_name, shozoku_list, hosoku " +
                "FROM trn_sikai WHERE fk_trn_session=? ORDER BY display_order";
        // Attribute names of the session, sorted by the column MstSessionAttributeName chooses;
        // they fill the SHIBORIKOMI tokens.
        String shibori = "SELECT pk_mst_session_attribute_name, attribute_name " +
                "FROM trn_session_attribute AS tsa " +
                "INNER JOIN mst_session_attribute_name AS msan ON tsa.fk_mst_session_attribute_name=msan.pk_mst_session_attribute_name " +
                "WHERE tsa.fk_trn_session=? ORDER BY " + MstSessionAttributeName.getSortColumnName(getContext());
        String[] whereArgs = {sessionId};

        // Flags for japanese, english and doji_tuyaku (0–2), icon4 and icon5 (3–4), and icon6 to
        // icon10 (5–9). Each true flag shows the matching label from getNitteihyoStrings.
        boolean[] displays = new boolean[10];
        mIsAudio = false;
        Cursor c = null;
        String keisiki;
        String sessionName;
        String kaijo;
        int kaijoNo;
        String startTime;
        String endTime;
        int nitteiId;
        String datetime;
        String kyosai;
        String desc;
        String gakkai;
        String imgfile;
        String paidSeminarThumb;
        int qaMode;
        boolean download;
        boolean enquete;
        String textDownload;
        String relSession;
        ThumbnailDTO sesInfoDto;
        try {
            c = db.rawQuery(sql, whereArgs);
            // Only the first row is read; the session id is expected to match exactly one row.
            c.moveToNext();
            keisiki = c.getString(0);
            sessionName = c.getString(1);
            kaijo = c.getString(2);
            kaijoNo = c.getInt(3);
            startTime = c.getString(5);
            // mStartTime and mEndTime keep the zero-padded forms for comparisons, while startTime
            // and endTime stay raw for display.
            mStartTime = CalendarUtils.convertTimeToZeroAdded(startTime).toString();
            endTime = c.getString(6);
            mEndTime = CalendarUtils.convertTimeToZeroAdded(endTime).toString();
            nitteiId = c.getInt(11);
            // 日時の表示
            if (99 != nitteiId) {
                // Other sessions show kaisaibi followed by "start - end"; a nittei of 99 shows
                // kaisaibi alone.
                datetime = String.format("%s %s - %s", c.getString(4), startTime, endTime);
            } else {
                datetime = c.getString(4);
            }
            kyosai = c.getString(7);
            desc = c.getString(8);
            gakkai = c.getString(9);
            imgfile = c.getString(10);
            paidSeminarThumb = c.getString(36);
            mPkMstNittei = nitteiId;
            int iffset = 0;
            int index = 12;
            // Columns 12 to 14 fill displays[0..2].
            while (iffset < 3) {
                displays[iffset] = c.getInt(index) == 1;
                iffset++;
                index++;
            }
            qaMode = c.getInt(15);
            displays[3] = c.getInt(16) == 1;
            displays[4] = c.getInt(17) == 1;
            pdfFileName = c.getString(18);
            download = c.getInt(19) == 1;
            enquete = c.getInt(20) == 1;
            textDownload = c.getString(38);
            iffset = 5;
            index = 21;
            // Columns 21 to 25 (icon6 to icon10) fill displays[5..9].
            while (iffset < 10) {
                displays[iffset] = c.getInt(index) == 1;
                iffset++;
                index++;
            }
            relSession = c.getString(26);
            mRelatedWebSites = c.getString(30);
            PkMstKeisiki_ = c.getInt(27);
            int typeOnsei = c.getInt(28);
            // An onsei_haisin value of 1 or 2 makes this an audio session.
            mIsAudio = (typeOnsei == 1 || typeOnsei == 2);
            mKaisaibiNaibu = c.getString(29);
            mItemCds = c.getString(31);
            mReferenceUrl = c.getString(32);
            mReferenceUrlType = c.getInt(33);
            mRelatedWebSitesType = c.getInt(34);
            mLiveOndemandThumb = c.getString(35);
            mLiveOndemandUrl = c.getString(37);
            mHighlightImage = getHighlightImageUrl(c.getString(39));
            int thumbTitleFlag = c.getInt(40);
            int thumbPlaybuttonFlag = c.getInt(41);
            int thumbStatusFlag = c.getInt(42);
            int thumbDateFlag = c.getInt(43);
            ThumbnailDTO.SessionRelatedInfo sesInfo = new ThumbnailDTO.SessionRelatedInfo(
                    sessionName, mRelatedWebSitesType, mKaisaibiNaibu, mStartTime, mEndTime,
                    thumbTitleFlag, thumbPlaybuttonFlag, thumbStatusFlag, thumbDateFlag);
            String thumb;
            // When the session has item codes, the paid seminar thumbnail replaces the
            // live/on-demand one.
            if (StringUtils.isEmpty(mItemCds)) {
                thumb = mLiveOndemandThumb;
            } else {
                thumb = paidSeminarThumb;
            }
            sesInfoDto = new ThumbnailDTO(thumb, false, sesInfo);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        String[] strPortraits = SysGakkaiSettei.getThumbPortraitIds(requireContext());
        // True unless download_enquete_disable is set; it gates the local document/questionnaire
        // buttons and the QAICON token.
        boolean isDLEnqAndOnMode = !SysGakkaiSettei.flagsContains(activity, "download_enquete_disable");
        // Created before the sikai loop so that loop can store names in it before it is attached
        // to the WebView.
        JavaScriptInterface jsi = new JavaScriptInterface(activity);
        String page = "";
        boolean hasQA = false;
        // A missing template leaves page empty; the attribute pass and the load below still run on
        // it.
        if (html != null) {
            // KAIJYO_LINK is 0 only for a nittei-99 session whose fk_mst_kaijo has no mst_kaijo
            // row.
            page = html.toString()
                    .replace("{KAIJYO_LINK}",
                            (nitteiId == 99 && !MstKaijo.isExistKaijo(db, kaijoNo)) ? "0" : "1");
            page = isFromBookmark_ ? page.replace("{FROM_BOOKMARK}", "true") : page.replace("{FROM_BOOKMARK}", "false");

            page = page.replace("{FONTSIZE}", Integer.toString(MyFontSize.getFontSize(activity)));

            // 第n回はgakkai_nameと統合
            if (Gakkai.isMultiGakkai(db) && gakkai != null && !"".equals(gakkai)) {
                // With several gakkai, the title becomes "gakkai / keisiki".
                keisiki = new StringBuilder(gakkai).append(" / ").append(keisiki).toString();
            }
            page = page.replace("{KEISHIKI}", keisiki);

            // 会場とアイコン
            boolean isGakkaiPastDate = EventUtils.isAfterCongress(requireContext());
            int kaisaiStatus = KaisaiStatus.getKaisaiStatus(nitteiId, mKaisaibiNaibu, startTime, endTime, isGakkaiPastDate);
            String iconFileName = KaisaiStatus.getIconFileName(activity, kaisaiStatus, ResourceConverter.isJa() ? 16 : 32);
            // Without an icon, the ongoing cell is hidden; with one, the cell is shown as a table
            // cell and {ONGOING_ICON} is filled.
            page = iconFileName == null ?
                    page.replace("{ONGOING_DISPLAY}", "none") :
                    page.replace("{ONGOING_DISPLAY}", "table-cell").replace("{ONGOING_ICON}", iconFileName);
            page = page.replace("{SESSION}", sessionName);
            page = page.replaceAll("href=\"map\\:\\/\\/\\{KAIJONO\\}\"",
                    "href=\"javascript:Android.showKaijo('" + kaijoNo + "', " + nitteiId + ");\"");
            page = page.replace("{KAIJO}", kaijo);
            page = page.replace("{DATE}", datetime);
            page = page.replace("{DATE_LINK}", Integer.toString((nitteiId != 99) ? 1 : 0));

            // 協賛社タイトル
            if (kyosai != null && !"".equals(kyosai)) {
                page = page.replace("{KYOSAI}", kyosai);
            } else {
                page = page.replace("{KYOSAI}", "");
            }
            // qaMode 1 shows the Q&A button and qaMode 2 the tweet button. With qa_webid_mode set,
            // mode 1 also needs a video URL for the session.
            hasQA = qaMode == 1 || qaMode == 2;
            if (hasQA && qaMode == 1 &&
                    SysGakkaiSettei.flagsContains(requireContext(), "qa_webid_mode")) {
                hasQA = TrnSession.hasVideoUrl(requireContext(), sessionId_);
            }
            // mIsBottomBtn feeds the QAICON token here and the margin in setBottumBtnAndMargin.
            mIsBottomBtn = hasQA || mIsAudio;
            // QAICON is filled only when the document/questionnaire API is not used. It becomes 1
            // when a local download or questionnaire button will show (with the flag allowing it)
            // or when a Q&A or audio button shows.
            if (!EventUtils.isDocAndEnqueteAPI(requireContext())) {
                if (isDLEnqAndOnMode && (download || enquete) || mIsBottomBtn) {
                    page = page.replace("{QAICON}", "1");
                } else {
                    page = page.replace("{QAICON}", "0");
                }
            }
            // The text download tokens are filled with "a" and the textdownload_name label only
            // when EventUtils.isShowTextDLBtn allows it for pdffile_name; otherwise both are
            // emptied.
            if (!EventUtils.isShowTextDLBtn(activity, pdfFileName)) {
                page = page.replace("{TEXTFILE_NAME}", "");
                page = page.replace("{TEXTBUTTON_NAME}", "");
            } else {
                page = page.replace("{TEXTFILE_NAME}", "a");
                page = page.replace("{TEXTBUTTON_NAME}", textDownload);
            }

            // LIVE/ONDEMAND
            page = page.replace("{LIVE_ONDEMAND_THUMB}", getLiveOndemandThumbImg(activity, paidSeminarThumb, sesInfoDto));
            page = page.replace("{HIGHLIGHT_THUMB}", mHighlightImage);

            StringBuffer sb = new StringBuffer();

            // 演題表示ループ
            try {
                // Each endai row adds one session_endai.html block. Rows are ordered by
                // pk_trn_endai, the same order that getLatestBookmark and the read-status script
                // rely on.
                String endaiHtml = getHtml(ResourceConverter.convertFile("session_endai.html")).toString();
                c = db.rawQuery("SELECT pk_trn_endai, endai_number, endai_name, tb.fk_trn_endai, " +
                                "te.shoroku, kyodo_clear,ter.status, e_poster, e_poster_thumb, e_poster_url, item_cd, paid_seminar_thumb " +
                                " FROM trn_endai AS te " +
                                "LEFT OUTER JOIN trn_bookmark AS tb ON te.pk_trn_endai = tb.fk_trn_endai AND tb.deleted=0 " +
                                "LEFT OUTER JOIN trn_endai_read AS ter ON te.pk_trn_endai=ter.fk_trn_endai " +
                                "WHERE te.fk_trn_session = ? ORDER BY pk_trn_endai",
                        whereArgs);
                // Both arrays are sized by the row count, so index count matches each block's
                // position in the page.
                bookmarks_ = new boolean[c.getCount()];
                ReadStatus_ = new int[c.getCount()];
                items_ = new ArrayList<>();
                int count = 0;
                while (c.moveToNext()) {
                    String endaiId = c.getString(0);
                    String endaino = c.getString(1);
                    // A null or empty endai title, like an empty shoroku below, is shown as a
                    // single placeholder character.
                    String endai = (c.getString(2) == null || "".equals(c.getString(2))) ?
                            "\uFF0D" : c.getString(2);
                    boolean jnsHideTh = MySociety.isJNSHideThumnail(activity);
                    String thumFileLink;
                    String thumFileName;
                    String itemCd;
                    // tate, yokoの判定&サムネイル表示
                    String display_tate = "display:none;";
                    String display_yoko;
                    // Thumbnail slots: with changeThumbnailEvent, sessions listed in the portrait
                    // ids use the tate slot and the others use the yoko slot; without it, only
                    // yoko is used. A slot stays hidden unless the endai has an e-poster thumbnail
                    // or an item code.
                    if (!jnsHideTh) {
                        boolean isEpostThumb = EventUtils.isShowEPosterThumbnail(activity, c.getInt(7));
                        itemCd = c.getString(10);
                        boolean isPaidSeminarExist = !StringUtils.isEmpty(itemCd);
                        if (EventUtils.changeThumbnailEvent(requireContext())) {
                            if (ThumbnailCommon.isEndaiThumPortraitFromSessionId(sessionId, strPortraits)) {
                                // 縦
                                display_yoko = "display:none;";
                                display_tate = (!isEpostThumb && !isPaidSeminarExist) ? "display:none;" : "";
                            } else if (isEpostThumb || isPaidSeminarExist) {
                                // 横
                                display_yoko = "";
                            } else {
                                display_yoko = "display:none;";
                            }
                        } else if (isEpostThumb || isPaidSeminarExist) {
                            display_yoko = "";
                        } else {
                            display_yoko = "display:none;";
                        }

                        // サムネイル
                        if (isEpostThumb) {
                            // E-poster thumbnails take priority over paid seminar ones. Offline
                            // they become the dummy image; online, without changeThumbnailEvent,
                            // they carry the login id query.
                            thumFileName = c.getString(8);
                            thumFileLink = createEposterLink(endaiId, c.getString(9));
                            if (Common.isConnected(activity)) {
                                if (!EventUtils.changeThumbnailEvent(requireContext())) {
                                    thumFileName = PosterVideoBrowserActivity.addEPosterLoginidQuery(activity, thumFileName);
                                }
                            } else {
                                thumFileName = DUMMY_POSTER_VIDEO_NOTHUMBNAIL;
                            }
                            // Marked unpaid, so appendThumbQuery later uses the non-paid login
                            // type for this entry.
                            mEndaiThumbList.add(new ThumbUrlAndPaid(thumFileName, false));
                        } else if (isPaidSeminarExist) {
                            thumFileLink = createEndaiPaidSeminarLink(endaiId, itemCd);
                            thumFileName = c.getString(11);
                            if (!EventUtils.changeThumbnailEvent(requireContext())) {
                                thumFileName = PaidSeminarCommon.getThub(requireContext(), itemCd, thumFileName, false);
                            }
                            mEndaiThumbList.add(new ThumbUrlAndPaid(thumFileName, true));
                        } else {
                            // An empty entry keeps the list aligned with the endai rows.
                            mEndaiThumbList.add(new ThumbUrlAndPaid("", false));
                            thumFileLink = "";
                            thumFileName = "";
                        }
                    } else {
                        // With MySociety.isJNSHideThumnail set, nothing is added to
                        // mEndaiThumbList, so reloadEndaiThumbnails then has no URLs to apply.
                        thumFileLink = "";
                        thumFileName = "";
                        itemCd = "";
                        display_yoko = "display:none;";
                    }
                    // fk_trn_endai is null when there is no live bookmark, and getInt reads that
                    // as 0.
                    if (c.getInt(3) > 0) {
                        bookmarks_[count] = true;
                        items_.add(c.getInt(3));
                    } else {
                        bookmarks_[count] = false;
                    }
                    // A negative or null status becomes 0, which keeps it a valid index into the
                    // read-status images.
                    ReadStatus_[count] = (c.getInt(6) > 0) ? c.getInt(6) : 0;
                    String endaiShoroku = (c.getString(4) == null || "".equals(c.getString(4))) ?
                            "\uFF0D" : c.getString(4);
                    int kyoudoClear = c.getInt(5);
                    StringBuffer sb1 = new StringBuffer("SELECT chosha_name, post, shozoku_list, " +
                            "display_order, hosoku FROM trn_chosha WHERE fk_trn_endai = ? ");
                    // Without co-authors, only the chosha with display_order 1 is listed.
                    if (kyoudoClear < 1) { // 共同演者のない場合
                        sb1.append("AND display_order = 1 ");
                    }
                    sb1.append("ORDER BY display_order");
                    // 演者表示ループ
                    StringBuffer sb2 = new StringBuffer();
                    String t = getHtml(ResourceConverter.convertFile("session_endai_chosha.html"))
                            .toString();
                    Cursor cs = null;
                    try {
                        cs = db.rawQuery(sb1.toString(), new String[]{endaiId});
                        while (cs.moveToNext()) {
                            String chosha = cs.getString(0);
                            String chosha_post = cs.getString(1);
                            String chosha_shozoklist = cs.getString(2);
                            String chosha_hosoku = cs.getString(4);
                            StringBuilder sb3 = new StringBuilder();
                            // Each chosha line is the post plus "）", the display name and hosoku,
                            // followed by <br> and the shozoku names joined by "/".
                            if (null != chosha_post && !"".equals(chosha_post)) {
                                sb3.append(chosha_post).append("）");
                            }
                            sb3.append(Common.toDisplayName(chosha)).append(chosha_hosoku);
                            // A non-numeric endai key or shozoku id skips the shozoku part and
                            // keeps the name line.
                            try {
                                List<String> shozokuData = TrnChoshaShozoku.getShozokuNameList(db, Integer.parseInt(endaiId), chosha_shozoklist);
                                if (shozokuData != null && !shozokuData.isEmpty()) {
                                    sb3 = sb3.append("<br>");
                                    try {
                                        sb3 = StringUtils.buildSeparaterSB(shozokuData, "/", "", "", sb3);
                                    } catch (NumberFormatException e) {
                                        // 所属idが不正の場合、無視
                                    }
                                }
                            } catch (NumberFormatException e) {
                                // 所属idが不正の場合、無視
                            }
                            sb2.append(t.replace("{CHOSHA}", sb3.toString()));
                        }
                    } finally {
                        if (cs != null) {
                            cs.close();
                        }
                    }
                    // Offline, a non-empty URL becomes the dummy image; with changeThumbnailEvent,
                    // ThumbnailCommon builds the final URL.
                    thumFileName = addEndaiThumbnailUrlParamater(thumFileName, itemCd);
                    // The literal noBookmark class is written here; the real bookmark state is
                    // applied later through editBookmark in onPageFinished.
                    sb.append(endaiHtml
                            .replace("{ENDAINO}", endaino)
                            .replace("{ENDAI}", endai)
                            .replace("{BOOKMARK_CLASS}", "noBookmark")
                            .replace("{CHOSHA_TABLE}", sb2.toString())
                            .replace("{SHOROKU}", endaiShoroku)
                            .replace("{ENDAI_ONCLICK}",
                                    "href=\"javascript:Android.showEndai('" + endaiId + "');\"")
                            .replace("{THUMB_LINK}", thumFileLink)
                            .replace("{THUMB_FILE}", thumFileName)
                            .replace("{THUMB_DISPLAY_TATE}", display_tate)
                            .replace("{THUMB_DISPLAY_YOKO}", display_yoko)
                    );
                    count++;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            if (sb.length() > 0) {
                page = page.replace("{ENDAI_TABLE}", sb.toString());
            } else {
                page = page.replace("{ENDAI_TABLE}", "");
            }
            // 座長
            try {
                c = db.rawQuery(zatyoOrderBy, whereArgs);
                for (int i = 1; c.moveToNext(); i++) {
                    String sikai_name_for_DB = c.getString(1);
                    String sikai_name = Common.toDisplayName(c.getString(1));
                    String sikai_shozoklist = c.getString(2);
                    if (sikai_name != null && !sikai_name.equals("") &&
                            c.getString(0) != null &&
                            !c.getString(0).equals("")) {
                        String post = c.getString(0) + "）";
                        sikai_name = post + sikai_name;
                    }
                    if (!StringUtils.isEmpty(sikai_shozoklist)) {
                        String shozoku = "";
                        List<String> shozokuData = TrnSikaiShozoku.getShozokuNameList(db, Integer.parseInt(sessionId), sikai_shozoklist);
                        if (shozokuData != null && !shozokuData.isEmpty()) {
                            StringUtils.toPlainTextList(shozokuData);
                            shozoku = StringUtils.buildSeparaterString(shozokuData, "/", "", "", null);
                        }
                        String hosoku = c.getString(3);
                        sikai_name = new StringBuilder().append(sikai_name).append(hosoku).append("<br>").append(shozoku).toString();
                    }
                    if (sikai_name != null) {
                        page = page.replace("{ZATYO" + i + "}", sikai_name)
                                .replace("href=\"zatyo://" + i + "\"",
                                        "href=\"javascript:Android.searchSessionByZatyo('" +
                                                Integer.toString(i) + "');\"");
                        jsi.setSikaiName(i, sikai_name_for_DB);
                    } else {
                        page = page.replace("{ZATYO" + i + "}", "");
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // The combined post label fills {ZATYOPOST}; any unfilled {ZATYO...} token is then
            // removed by a pattern that is greedy within a line.
            page = page.replace("{ZATYOPOST}", getPostNames(db, sessionId))
                    .replaceAll("\\{ZATYO.*\\}", "");

            // 抄録
            String dspsrv = SysSettei.getSysSettei(db, SysSettei.KEY_IMAGE_SERVER_URL);
            // An image is shown only for image file names: by its bare name when no image server
            // is set, and from the server when online. When a server is set and the device is
            // offline, an internet-needed notice goes after the description instead.
            String ic = "";
            if (imgfile != null && imgfile.length() != 0 && FileUtils.isImageFile(imgfile)) {
                if (dspsrv == null || dspsrv.length() == 0) {
                    // Quotes in this markup are emitted as backslash-quote pairs.
                    ic = "<div style=\\\"clear:both;margin:10px 0px 0px 0px;\\\">" +
                            "<img src=\\\"" + imgfile +
                            "\\\" style=\\\"max-width:100%;\\\"" +
                            " onclick=\\\"Android.showChart('" +
                            imgfile + "');\\\" /></div>";
                } else {
                    if (Common.isConnected(activity)) {
                        ic = "<div style=\\\"clear:both;margin:10px 0px 0px 0px;\\\">" +
                                "<img src=\\\"" + dspsrv + imgfile +
                                "\\\" style=\\\"max-width:100%;\\\"" +
                                " onclick=\\\"Android.showChart('" +
                                imgfile + "');\\\" /></div>";
                    } else {
                        // The token is kept at the front, so the description still replaces it and
                        // the notice follows.
                        page = page.replace("{NAIYO}",
                                "{NAIYO}<div style=\"clear:both;margin:0px 10px 0px 10px;" +
                                        " text-align:center;height:50px;border:solid 1px" +
                                        " #999999;padding-top:20px;\">" +
                                        getString(ResourceConverter.convertId(R.string.ja_shorokuNeedInternet)) +
                                        "</div>");
                    }
                }
            }
            page = page.replace("{IMGFILE_NAME}", ic);
            if (!StringUtils.isEmpty(desc)) {
                page = page.replace("{NAIYO}", desc);
            } else {
                page = page.replace("{NAIYO}", "");
            }
            // インターネット接続・非接続処理
            if (!Common.isConnected(activity) && Common.hasProtocol(dspsrv)) {
                // INTERNET_CONNECT is 0 only when the device is offline and the image server value
                // has a protocol.
                page = page.replace("{INTERNET_CONNECT}", "0");
            } else {
                page = page.replace("{INTERNET_CONNECT}", "1");
            }
        }
        // 属性名による絞込み
        Cursor ca = null;
        try {
            // Attribute names fill SHIBORIKOMI1 to 10 and then 16 onward, skipping 11 to 15, which
            // the display labels below use; for example, the 11th attribute fills SHIBORIKOMI16.
            // An attribute key of 0 gets no link.
            ca = db.rawQuery(shibori, whereArgs);
            StringBuilder sb1 = new StringBuilder(page);
            for (int i = 1; ca.moveToNext(); ) {
                int pkShiboriKomi = ca.getInt(0);
                String shiboriKomi = ca.getString(1);
                String url = (pkShiboriKomi != 0) ?
                        "\"javascript:Android.showOtherList('" +
                                Integer.toString(pkShiboriKomi) + "');\"" : "";
                Common.replaceSB("\"shiborikomi://{SHIBORIKOMI" +
                        Integer.toString(i) + "ID}\"", url, sb1);
                Common.replaceSB("{SHIBORIKOMI" +
                        Integer.toString(i) + "}", shiboriKomi, sb1);
                if (i == 10) {
                    i = 16;
                } else {
                    i++;
                }
            }
            // Display labels: displays[0..4] fill SHIBORIKOMI11 to 15 and displays[5..9] fill 36
            // to 40. A true flag gets its label from getNitteihyoStrings, and a false one gets an
            // empty string. The labels are loaded once, at the first true flag.
            int index = 11;
            int i = 0;
            String[] shiboriKomi1 = null;
            while (i < 10) {
                int a = 0;
                while (a < 5) {
                    String url = "{SHIBORIKOMI" + Integer.toString(index) + "}";
                    if (displays[i]) {
                        if (shiboriKomi1 == null) {
                            shiboriKomi1 = ResourceConverter
                                    .getNitteihyoStrings(db, getResources());
                        }
                        sb1 = Common.replaceSB(url, shiboriKomi1[i], sb1);
                    } else {
                        sb1 = Common.replaceSB(url, "", sb1);
                    }
                    a++;
                    index++;
                    i++;
                }
                index = 36;
            }
            // 関連セッション
            setRelatedSessions(db, sb1, relSession);
            // Paper events set DATETIME_PLACE_DISABLE to 1.
            String setting = EventUtils.isPaperEvent(db) ? "1" : "0";
            Common.replaceSB("{DATETIME_PLACE_DISABLE}", setting, sb1);
            // for LIVE/ONDEMAND
            if (EventUtils.isLiveOndemand2(activity)) {
                // Under isLiveOndemand2, related websites are always listed; otherwise they are
                // listed only when related_websites_type is 0.
                Common.setRelatedWebSites(activity, sb1, mRelatedWebSites, true);
            } else {
                if (0 == mRelatedWebSitesType) {
                    Common.setRelatedWebSites(activity, sb1, mRelatedWebSites, true);
                } else {
                    Common.setRelatedWebSites(activity, sb1, "", true);
                }
            }
            Common.replaceSB("{RELATEDINFORMATION}", ResourceConverter.convertString(activity, 2, R.string.ja_prompt_others), sb1);

            // Removes unfilled SHIBORIKOMI and RELSES_TITLE tokens.
            page = sb1.toString()
                    .replaceAll("\\{SHIBORIKOMI.*\\}", "")
                    .replaceAll("\\{RELSES_TITLE.*\\}", "");
        } finally {
            if (ca != null) {
                ca.close();
            }
        }
        if (db != null) {
            helper.close();
        }
        // 表示
        webView_.getSettings().setJavaScriptEnabled(true);
        // JavaScript is needed for the bridge and the injected scripts, and file access for the
        // local images under the base URL.
        webView_.getSettings().setAllowFileAccess(true);

        MyCompatUtils.setWebviewForceDark(webView_, activity);
        // The client keeps this render's nittei and raw times for the sametime link.
        webView_.setWebViewClient(new CustomClient(nitteiId, startTime, endTime));

        webView_.addJavascriptInterface(jsi, "Android");
        // The base URL points at the local image directory, so relative image names in the page
        // load from there.
        webView_.loadDataWithBaseURL(
                "file://" + MyResources.getImgPath(activity).getPath() + "/",
                page, "text/html", "UTF-8", "about:blank");
        LinearLayout.LayoutParams pm = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        webView_.setLayoutParams(pm);
        linearLayout_.addView(webView_);

        // QandAに関する処理
        ImageView qaImageView = view.findViewById(R.id.qaImageVIew);
        // The tag carries the session key, so the click handler opens Q&A for that session.
        if (hasQA) {
            qaImageView.setImageResource(
                    (qaMode == 1) ?
                            R.drawable.q_and_a_selector :
                            R.drawable.tweet_btn_selector);
            qaImageView.setVisibility(View.VISIBLE);
            qaImageView.setTag(Integer.parseInt(sessionId));
            qaImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!(view.getTag() instanceof Integer)) {
                        return;
                    }
                    Integer tag = (Integer) view.getTag();
                    startQAActivity(tag);
                }
            });
        } else {
            qaImageView.setVisibility(View.GONE);
        }

        // ダウンロード・アンケート
        if (isDLEnqAndOnMode && !EventUtils.isDocAndEnqueteAPI(requireContext())) {
            // Without the API, the buttons follow the download and enquete columns; with the API,
            // they wait for checkDownAndEnqueteStatus.
            showDownAndEnqueteBtn(download, enquete);
        }

        if (mIsAudio) {
            ImageView audioButton = view.findViewById(R.id.audioIV);
            if (audioButton != null) {
                audioButton.setImageDrawable(ContextCompat.getDrawable(activity,
                        ResourceConverter.isJa() ? R.drawable.onsei_selector_ja :
                                R.drawable.onsei_selector_en));
                audioButton.setVisibility(View.VISIBLE);
                // The kaijo key travels in the tag to showAudioNameCardCheckOfOnsei.
                audioButton.setTag(kaijoNo);
                audioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            Integer pkMstKaijo = (Integer) view.getTag();
                            showAudioNameCardCheckOfOnsei(pkMstKaijo);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        }
    }

    private String createEposterLink(String endaiNo, String posterUrl) {
        Uri.Builder builder = Uri.parse("eposter://0").buildUpon();
        builder.appendQueryParameter("id", endaiNo)
                .appendQueryParameter("url", posterUrl == null ? "" : posterUrl);
        return builder.build().toString();
    }

    private String createEndaiPaidSeminarLink(String endaiNo, String itemCd) {
        Uri.Builder builder = Uri.parse(SCHEME_ENDAI_PAID_THUMB + "://0").buildUpon();
        builder.appendQueryParameter(URI_QUERY_KEY_ID, endaiNo)
                .appendQueryParameter(URI_QUERY_KEY_ITEM_CD, itemCd);
        return builder.build().toString();
    }

    /**
     * With changeThumbnailEvent, ThumbnailCommon builds the URL, using the paid variant when item
     * codes exist. Otherwise getLiveOndemandSeminarThumb is used, or PaidSeminarCommon.getThub
     * when item codes exist.
     */
    private String getLiveOndemandThumbImg(@NonNull Context context, String paidSeminarThumb,
                                           ThumbnailDTO dto) {
        String thumbUrl;
        if (EventUtils.changeThumbnailEvent(requireContext())) {
            if (StringUtils.isEmpty(mItemCds)) {
                thumbUrl = getLiveOndemandSeminarThumbAfter31(dto, context);
            } else {
                thumbUrl = ThumbnailCommon.paidThumbnailUrl(dto, context, mItemCds, true);
            }
        } else {
            if (StringUtils.isEmpty(mItemCds)) {
                thumbUrl = getLiveOndemandSeminarThumb(context);
            } else {
                thumbUrl = PaidSeminarCommon.getThub(context, mItemCds, paidSeminarThumb, true);
            }
        }
        return thumbUrl;
    }

    /**
     * Empty unless the session is live; offline, a bundled placeholder image name is used.
     */
    @NonNull
    private String getLiveOndemandSeminarThumb(@NonNull Context context) {
        String thumbUrl = "";
        if (isLiveHaisin()) {
            if (Common.isConnected(context)) {
                thumbUrl = appendQuery(mLiveOndemandThumb);
            } else {
                thumbUrl = "nothumbnail_live_ondemand.png";
            }
        }
        return thumbUrl;
    }

    /**
     * Same rule, with the URL built through ThumbnailCommon and the audio login id; a null or
     * empty result becomes "".
     */
    @NonNull
    private String getLiveOndemandSeminarThumbAfter31(
            ThumbnailDTO dto, @NonNull Context context) {
        String thumbUrl = "";
        if (isLiveHaisin()) {
            String loginId = NameCardStatus.getLoginId(context, NameCardStatus.TYPE_AUDIO);
            if (Common.isConnected(context)) {
                thumbUrl = ThumbnailCommon.thumbnailUrl(dto, loginId, context);
            } else {
                thumbUrl = "nothumbnail_live_ondemand.png";
            }
        }
        if (StringUtils.isEmpty(thumbUrl)) {
            thumbUrl = "";
        }
        return thumbUrl;
    }

    /**
     * For example, the name x.jpg gives the path /app/webroot/img/highlight/S-x.jpg appended to
     * the post-event URL. An empty name or an empty result gives "".
     */
    @NonNull
    private String getHighlightImageUrl(String thumbnailName) {
        if (StringUtils.isEmpty(thumbnailName)) {
            return "";
        }

        String urlPath = "/app/webroot/img/highlight/" + "S-" + thumbnailName;
        String url = UrlUtils.getPostEventUrlAddPath(requireContext(), urlPath);
        if (StringUtils.isEmpty(url)) {
            url = "";
        }
        return url;
    }

    /**
     * Offline, a non-empty URL becomes the dummy image; without changeThumbnailEvent, the URL is
     * returned unchanged. Otherwise ThumbnailCommon builds it, with the e-poster login id when
     * there is no item code and the paid variant when there is one.
     */
    private String addEndaiThumbnailUrlParamater(String thumUrl, String itemCd) {
        if (!StringUtils.isEmpty(thumUrl) && !Common.isConnected(requireContext())) {
            return DUMMY_POSTER_VIDEO_NOTHUMBNAIL;
        }
        String urlAndQuery = thumUrl;
        if (!EventUtils.changeThumbnailEvent(requireContext())) {
            return urlAndQuery;
        }
        ThumbnailDTO dto = new ThumbnailDTO(thumUrl, true, null);
        if (StringUtils.isEmpty(itemCd)) {
            String loginIdStr = NameCardStatus.getLoginId(requireContext(), NameCardStatus.TYPE_EPOSTER);
            urlAndQuery = ThumbnailCommon.thumbnailUrl(dto, loginIdStr, requireContext());
        } else {
            urlAndQuery = ThumbnailCommon.paidThumbnailUrl(dto, requireContext(), itemCd, false);
        }
        return urlAndQuery;
    }

    /**
     * Live when related_websites_type is 1, 2 or 3 and the URL for the mode is set:
     * live_ondemand_url under isLiveOndemand2, and related_websites otherwise.
     */
    private boolean isLiveHaisin() {
        boolean isLive = false;
        if (EventUtils.isLiveOndemand2(getActivity())) {
            if ((mRelatedWebSitesType == 1 || mRelatedWebSitesType == 2 || mRelatedWebSitesType == 3)
                    && !StringUtils.isEmpty(mLiveOndemandUrl)) {
                isLive = true;
            }

        } else {
            if ((mRelatedWebSitesType == 1 || mRelatedWebSitesType == 2 || mRelatedWebSitesType == 3)
                    && !StringUtils.isEmpty(mRelatedWebSites)) {
                isLive = true;
            }
        }
        return isLive;
    }

    /**
     * Adds a t parameter holding the current time as yyyyMMddHHmmss, so each render requests a
     * distinct thumbnail URL.
     */
    private String appendQuery(String liveOndemandThumb) {
        Uri res = Uri.parse(liveOndemandThumb);
        res = res.buildUpon().appendQueryParameter("t", CalendarUtils.getNowDate("yyyyMMddHHmmss"))
                .build();
        return res.toString();
    }

    /**
     * related_session is a comma-separated list of session_no values. Slot numbers advance only
     * for sessions that are found, so with A,B,C and B missing, A fills slot 1 and C fills slot 2.
     * A nittei of 99 shows kaisaibi alone; other sessions use formatDateTime.
     */
    private void setRelatedSessions(SQLiteDatabase db, StringBuilder sb, String relSession) {
        if (StringUtils.isEmpty(relSession)) {
            return;
        }
        String[] sessionNos = relSession.split(",");
        int no = 1;
        for (String sessionNo : sessionNos) {
            Cursor c = null;
            try {
                c = db.rawQuery("SELECT session_name, kaijo_name, kaisaibi, start_time, end_time, " +
                                "kyosaisha_name, pk_trn_session, fk_mst_nittei FROM trn_session " +
                                "INNER JOIN mst_nittei AS mn ON fk_mst_nittei=pk_mst_nittei " +
                                "INNER JOIN mst_kaijo ON fk_mst_kaijo=pk_mst_kaijo WHERE session_no=?",
                        new String[]{sessionNo});
                if (c.moveToFirst()) {
                    String title = Common.toSessionNameWithKyosai(c.getString(0), c.getString(5));
                    String dateTime = 99 != c.getInt(7)
                            ? formatDateTime(c.getString(2), c.getString(3), c.getString(4))
                            : c.getString(2);
                    String noStr = Integer.toString(no);
                    Common.replaceSB("{RELSES_ID" + noStr + "}", c.getString(6), sb);
                    Common.replaceSB("{RELSES_TITLE" + noStr + "}", title, sb);
                    Common.replaceSB("{RELSES_LOCATION" + noStr + "}", c.getString(1), sb);
                    Common.replaceSB("{RELSES_DATE_TIME" + noStr + "}", dateTime, sb);
                    no++;
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Routes links tapped in the page. Both shouldOverrideUrlLoading overloads go through
     * urlLoading; true means the fragment handled the URL, and false lets the WebView load it.
     */
    private class CustomClient extends WebViewClient {
        private int mNitteiId = 0;
        private CharSequence mStartTime, mEndTime;

        public CustomClient(int nitteiId, CharSequence startTime, CharSequence endTime) {
            mEndTime = endTime;
            mNitteiId = nitteiId;
            mStartTime = startTime;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            return urlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            return urlLoading(view, request.getUrl().toString());
        }

        /**
         * sametime lists the sessions in the same nittei and time range, and textdownload opens or
         * downloads pdffile_name. session, nitteiicon and keisiki open lists, and thumb starts the
         * paid or live flow. eposter and endaipaidthumb start their access flows, and any other
         * scheme with a protocol opens in a browser.
         */
        private boolean urlLoading(final WebView webView, final String urlStr) {
            Uri url = Uri.parse(urlStr);
            String scheme = url.getScheme();
            // Reported as handled even when skipped for nittei 99 or missing times.
            if (scheme.equals("sametime") && (mNitteiId != 99) &&
                    (!StringUtils.isEmpty(mStartTime)) && (!StringUtils.isEmpty(mEndTime))) {
                Intent intent = TimePeriodSessionActivity.createIntent(
                        webView.getContext(), mNitteiId, mStartTime, mEndTime);
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            if (scheme.equals("textdownload")) {
                // An http value opens in a browser; a PDF name is appended to the text download
                // base URL and goes through the text download check.
                String urlOrFileName = pdfFileName;
                // URL
                if (urlOrFileName.matches("^http.*")) {
                    Intent intent = UiUtils.createIntentBrowser(urlOrFileName);
                    if (intent != null) {
                        startActivity(intent);
                    }
                    // PDF
                } else if (FileUtils.isPdf(urlOrFileName)) {
                    String baseTextUrl = Common.getTextDlUrl(webView.getContext());
                    urlOrFileName = baseTextUrl + urlOrFileName;
                    onClickDownICTextOrShowEPoster(urlOrFileName, 0, REQUEST_IC_TEXT_DOWNLOAD);
                }
                return true;
            }
            if (scheme.equals("session")) {
                String host = url.getHost();
                Intent intent = SessionInfoActivity.createIntent(webView.getContext(), host);
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            if (scheme.equals("nitteiicon")) {
                String host = url.getHost();
                // A non-numeric host is caught and still counts as handled; an empty host lets the
                // WebView load the URL.
                if (!StringUtils.isEmpty(host)) {
                    try {
                        Intent intent = NitteiIconListActivity.createIntent(webView.getContext(),
                                Integer.parseInt(host));
                        if (intent != null) {
                            startActivity(intent);
                        }
                    } catch (NumberFormatException e) {
                    }
                    return true;
                }
                return false;
            }
            if (scheme.equals("keisiki")) {
                Intent intent = KeisikiListActivity.createIntent(webView.getContext(),
                        PkMstKeisiki_);
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            if (scheme.equals("thumb")) {
                // With item codes, the tap goes to the paid seminar check; otherwise it goes to
                // the live audio check.
                if (!StringUtils.isEmpty(mItemCds)) {
                    checkPaidSeminarNameCardOrPW(true);
                } else {
                    showAudioNameCardCheckOfLive();
                }
                return true;
            }
            if (scheme.equals("eposter")) {
                try {
                    String posterUrl = url.getQueryParameter("url");
                    int endaiPk = Integer.parseInt(url.getQueryParameter("id"));
                    onClickDownICTextOrShowEPoster(posterUrl, endaiPk, REQUEST_EPOSTER_AUTH);
                } catch (NumberFormatException e) {
                }
                return true;
            }
            // Stores the item code and endai key that checkPayment(false) and showEndaiPaidSeminar
            // read later; an empty id leaves the flow unstarted.
            if (scheme.equals(SCHEME_ENDAI_PAID_THUMB)) {
                mEndaiItemCd = url.getQueryParameter(URI_QUERY_KEY_ITEM_CD);
                String endaiPkStr = url.getQueryParameter(URI_QUERY_KEY_ID);
                if (!StringUtils.isEmpty(endaiPkStr)) {
                    mPkTrnEndai = Integer.parseInt(endaiPkStr);
                    checkPaidSeminarNameCardOrPW(false);
                }
                return true;
            }
            if (Common.hasProtocol(scheme)) {
                Intent intent = UiUtils.createIntentBrowser(urlStr);
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            return false;
        }

        /**
         * Runs after each load but applies the bookmark and read-status scripts only the first
         * time, keeping them as markers for onStart. Pages using the document/questionnaire API
         * also get the stored margin state.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // ブックマーク再設定
            if (StringUtils.isEmpty(script_)) {
                script_ = String.format("javascript:editBookmark(%s);", getBookmarkParam());
                view.evaluateJavascript(script_, null);
            }

            // 既読状態再設定
            if (StringUtils.isEmpty(ReadStatusScript_)) {
                ReadStatusScript_ = String.format(EditReadStatusJS_,
                        Common.getCSVString(ReadStatus_));
                view.evaluateJavascript(ReadStatusScript_, null);
            }

            if (EventUtils.isDocAndEnqueteAPI(view.getContext())) {
                setQAMargin(mIsQAMargin, view);
            }
        }
    }

    // JavaScriptへの公開メソッド用インターフェイス
    class JavaScriptInterface {
        Context context_;
        /**
         * Raw sikai names keyed by their {ZATYOi} index. showSession fills them from Java, and
         * searchSessionByZatyo reads them.
         */
        private SparseArray<String> SikaiNames_ = null;

        JavaScriptInterface(Context c) {
            context_ = c;
            SikaiNames_ = new SparseArray<>();
        }

        /**
         * Called from Java during rendering, though the annotation also exposes it to the page.
         */
        @JavascriptInterface
        public void setSikaiName(int no, String sikaiName) {
            SikaiNames_.put(no, sikaiName);
        }

        /**
         * Opens the pin map when the kaijo exists, adding the page's nittei when the session's own
         * nittei is 99; otherwise lists the sessions held in that kaijo. Bridge methods run on a
         * WebView background thread, not the main thread.
         */
        @JavascriptInterface
        public void showKaijo(String kaijo, int nitteiId) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (StringUtils.isEmpty(kaijo)) {
                return;
            }
            Intent intent;
            if (MstKaijo.isExistKaijo(activity, Integer.parseInt(kaijo))) {
                intent = new Intent(activity, PinDropMapActivity.class);
                intent.putExtra("no", Integer.parseInt(kaijo));
                if (mPkMstNittei == 99) {
                    intent.putExtra("pkMstNittei", nitteiId);
                }
            } else {
                intent = KaijoKaisaiSessionListActivity.createIntent(
                        context_, Integer.parseInt(kaijo));
            }
            if (intent != null) {
                startActivity(intent);
            }
        }

        /**
         * Hands the endai to PasswordChecker, together with the bookmarked endai list when the
         * page was opened from bookmarks.
         */
        @JavascriptInterface
        public void showEndai(String endai) {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            String items = isFromBookmark_ ? items_.toString() : null;
            PasswordChecker passwordChecker = new PasswordChecker(activity, endai, items);
            passwordChecker.showPasswordCheckDialog();
        }

        /**
         * no is the index carried by the zatyo link.
         */
        @JavascriptInterface
        public void searchSessionByZatyo(String no) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            Intent intent = ZachoEnjaPostActivity.createIntent(
                    activity, SikaiNames_.get(Integer.parseInt(no)));
            if (intent != null) {
                startActivity(intent);
            }
        }

        @JavascriptInterface
        public void showChart(String file) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            Intent intent = ZuhyoActivity.createSessionIntent(activity, file);
            if (intent != null) {
                startActivity(intent);
            }
        }

        /**
         * Starts the list screen with the bridge's stored context.
         */
        @JavascriptInterface
        public void showOtherList(String pkMstOtherList) {
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            Intent intent = OtherList2Activity.createIntent(activity,
                    Integer.parseInt(pkMstOtherList));
            context_.startActivity(intent);
        }
    }

    /**
     * Returns true only when Bookmark.setAllBookmarksLink returns 1, after refreshing the lists
     * and showing the added toast; false lets showAndSetBookmarks fall back.
     */
    private boolean setAllBookmarksLink(SQLiteDatabase db, int sessionId, View btn) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        int ret = Bookmark.setAllBookmarksLink(sessionId, db, activity);
        if (ret == 1) {
            Common.setRefreshForBookmark(activity);
            Common.setRefreshForProgram(activity);
            MyResources.setMyListViewImageText(activity, btn, MyResources.MYLIST_BUTTON_ON);
            MyResources.showRegDelToast(activity, true);
            return true;
        }
        return false;
    }

    /**
     * Refreshes the font buttons and the page size from the stored setting without writing it;
     * click listeners bound earlier stay in place.
     */
    public void updateDisplayFontSize() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // 文字サイズボタンの状態更新
        int fontSize = SysSettei.getFontSize(activity);
        if (fontSize > 12) {
            smallBtn_.setEnabled(true);
            smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
            smallBtn_.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {
                        smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
                    } else {
                        smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
                    }
                    return false;
                }
            });
        } else {
            smallBtn_.setEnabled(false);
            smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
        }

        if (fontSize < 20) {
            largeBtn_.setEnabled(true);
            largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
            largeBtn_.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {
                        largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
                    } else {
                        largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
                    }
                    return false;
                }
            });
        } else {
            largeBtn_.setEnabled(false);
            largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
        }

        // セッションの文字部分の状態更新
        if (null != webView_) {
            String script = String
                    .format("javascript:document.body.style.fontSize=%s + 'px'",
                            Integer.toString(fontSize));
            webView_.evaluateJavascript(script, null);
        }
    }

    public void scrollToTop() {
        if (null != webView_) {
            webView_.scrollTo(0, 0);
        }

    }

    /**
     * Adds offset to font_size in sys_settei row 3, saves the result with MyFontSize, rebinds the
     * buttons and applies the size to the page. For example, 16 with +2 stores 18; the next tap
     * stores 20, which disables the larger button. The click listeners bound here also notify the
     * host through onFontSizeChanged.
     */
    private void setFontSize(int offset) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        SQLiteDatabase db = new MySQLiteOpenHelper(activity).getReadableDatabase();
        // SQL 検索クエリ
        String sql = "SELECT font_size FROM sys_settei WHERE pk_sys_settei = 3";
        // クエリ発行
        Cursor c;
        String whereArgs[] = {};
        c = db.rawQuery(sql, whereArgs);

        c.moveToFirst();
        Integer fontsize = c.getInt(0);
        c.close();

        // フォントサイズ変更処理
        Integer fontsize2 = fontsize + offset;
        ContentValues val = new ContentValues();
        val.put("font_size", fontsize2);
        db.update("sys_settei", val, "pk_sys_settei=3", null);

        // 文字サイズボタンの状態更新
        if (fontsize2 > 12) {
            smallBtn_.setEnabled(true);
            smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
            smallBtn_.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {
                        smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin));
                    } else {
                        smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
                    }
                    return false;
                }
            });

            smallBtn_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_tap));
                    setFontSize(-2);
                    if (mSessionInfoListener != null) {
                        mSessionInfoListener.onFontSizeChanged();
                    }
                }
            });
        } else {
            smallBtn_.setEnabled(false);
            smallBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmin_gray));
        }

        if (fontsize2 < 20) {
            largeBtn_.setEnabled(true);
            largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
            largeBtn_.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() != MotionEvent.ACTION_DOWN) {
                        largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax));
                    } else {
                        largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
                    }
                    return false;
                }
            });
            largeBtn_.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_tap));
                    setFontSize(2);
                    if (mSessionInfoListener != null) {
                        mSessionInfoListener.onFontSizeChanged();
                    }
                }
            });
        } else {
            largeBtn_.setEnabled(false);
            largeBtn_.setImageResource(ResourceConverter.convertId(R.drawable.btn_fontmax_gray));
        }
        db.close();

        MyFontSize.saveFontSize(activity, fontsize2);

        // セッションの文字部分の状態更新
        String script = String
                .format("javascript:document.body.style.fontSize=%s + 'px'",
                        Integer.toString(MyFontSize.getFontSize(activity)));
        // The page uses MyFontSize's value, which was saved just above.
        webView_.evaluateJavascript(script, null);

    }

    /**
     * The message includes the limit from Bookmark.getMax.
     */
    private void showMaxAlertDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Common.showDialog(activity, getString(ResourceConverter.convertId(R.string.ja_bookmarkOffTitle)),
                getString(ResourceConverter.convertId(R.string.ja_maxBookmarks),
                        Bookmark.getMax(activity)));
    }

    /**
     * Type 1 opens the Q&A screen, or under qa_webid_mode the paid or live access flow; type 2
     * with a second value opens the tweet screen. A user id of "0" opens the login screen instead,
     * and its result restarts this method for sessionId_. An empty id or missing Q&A info does
     * nothing, and SQLite errors are caught.
     */
    private void startQAActivity(int pkTrnSession) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Tuple2<Integer, String> qaInfo = TrnSession.getQAInfo(activity, pkTrnSession);
        if (qaInfo == null) {
            return;
        }
        String userId = SysLogin.getUserId(activity);
        if (StringUtils.isEmpty(userId)) {
            return;
        }
        Intent intent = null;
        try {
            int qaType = qaInfo.first;
            if (qaType == 1) {
                if (SysGakkaiSettei.flagsContains(requireContext(), "qa_webid_mode")) {
                    if (!StringUtils.isEmpty(mItemCds)) {
                        checkPaidSeminarNameCardOrPW(true);
                    } else {
                        showAudioNameCardCheckOfLive();
                    }
                    return;
                }
                intent = QandAActivity.createIntent(activity, 1, pkTrnSession);
            } else if (qaType == 2 && !StringUtils.isEmpty(qaInfo.second)) {
                intent = QandAActivity.createTweetIntent(activity, pkTrnSession);
            }
            if (intent != null) {
                // 未ログイン時はログイン画面へ
                if ("0".equals(userId)) {
                    Intent loginIntent = LoginActivity.createIntent(requireContext(), userId);
                    if (mLoginResultLauncher != null && loginIntent != null) {
                        mLoginResultLauncher.launch(loginIntent);
                    }
                    return;
                }
                startActivity(intent);
            }
        } catch (SQLiteException e) {
        }
    }

    /**
     * Reloads bookmarks_ and items_ in pk_trn_endai order, the order of the endai blocks, so each
     * flag lines up with its block in editBookmark.
     */
    private void getLatestBookmark() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity);
        SQLiteDatabase db = helper.getReadableDatabase();
        String sql = "SELECT fk_trn_endai FROM trn_endai LEFT OUTER JOIN trn_bookmark ON pk_trn_endai=fk_trn_endai AND deleted=0 " +
                "WHERE fk_trn_session=? ORDER BY pk_trn_endai";
        String[] whereArgs = {Integer.toString(sessionId_)};

        Cursor c = null;
        try {
            c = db.rawQuery(sql, whereArgs);
            bookmarks_ = new boolean[c.getCount()];
            items_ = new ArrayList<>();
            int count = 0;
            while (c.moveToNext()) {
                if (c.getInt(0) > 0) {
                    bookmarks_[count] = true;
                    items_.add(c.getInt(0));
                } else {
                    bookmarks_[count] = false;
                }
                ++count;
            }
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * For example, {true,false,true} gives "true, false, true", the argument list for
     * editBookmark; an empty array gives "".
     */
    private String getBookmarkParam() {
        StringBuffer sb = new StringBuffer();
        for (boolean value : bookmarks_) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Tries the link-based set first. If that does not apply, it shows the calendar dialog when
     * required, and the dialog's choice sets the bookmarks; otherwise it sets them directly.
     */
    private void showAndSetBookmarks(SQLiteDatabase db, View v) {
        FragmentActivity activity = getActivity();
        if (!setAllBookmarksLink(db, sessionId_, v)) {
            if (BookmarkCalendarDialog.shouldShowDialog(activity)) {
                BookmarkCalendarDialog dialog = new BookmarkCalendarDialog(activity);
                dialog.setOnClickListener(getDialogInterfaceOnClickListener());
                dialog.showDialog();
            } else {
                setAllBookmarks(db, sessionId_, v);
            }

        }
    }

    /**
     * Repeats the limit check, sets the bookmarks, then refreshes the flags in the page; the
     * choice index is not used.
     */
    DialogInterface.OnClickListener getDialogInterfaceOnClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int overLimitPattern) {
                MySQLiteOpenHelper helper = new MySQLiteOpenHelper(getActivity());
                View v = getView().findViewById(R.id.mylistbutton);
                SQLiteDatabase db = null;
                try {
                    db = helper.getWritableDatabase();
                    if (Options.isMyAbstact(db)) {
                        if (Bookmark.getCountAfterSetSession(db, sessionId_) <=
                                Bookmark.getMax(db)) {
                            setAllBookmarks(db, sessionId_, v);
                        } else {
                            showMaxAlertDialog();
                        }
                    } else {
                        setAllBookmarks(db, sessionId_, v);
                    }
                } finally {
                    if (db != null) {
                        helper.close();
                    }
                }
                getLatestBookmark();
                webView_.evaluateJavascript(String.format(
                        "javascript:editBookmark(%s);", getBookmarkParam()), null);
            }
        };
    }

    /**
     * Refreshes the lists, the button and the toast only when Bookmark.resetAllBookmarks reports a
     * change.
     */
    private void resetAllBookmarks(SQLiteDatabase db, int pkTrnSession, View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        boolean isReset = Bookmark.resetAllBookmarks(pkTrnSession, db, activity);
        if (isReset) {
            // マイリストの画像テキストセット
            Common.setRefreshForBookmark(activity);
            Common.setRefreshForProgram(activity);
            MyResources.setMyListViewImageText(activity, v, MyResources.MYLIST_BUTTON_OFF);
            MyResources.showRegDelToast(activity, false);
        }
    }

    /**
     * RESULT_SET_LIMIT shows an alert and then falls through to the same refresh as RESULT_SET;
     * other results change nothing.
     */
    private void setAllBookmarks(SQLiteDatabase db, int pkTrnSession, View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        int retVal = Bookmark.setAllBookmarks2(pkTrnSession, db, activity);
        switch (retVal) {
            case Bookmark.RESULT_SET_LIMIT:
                UiUtils.showAlertDialog(activity, 16);
                // fall through
            case Bookmark.RESULT_SET:
                // マイリストの画像テキストセット
                Common.setRefreshForBookmark(activity);
                Common.setRefreshForProgram(activity);
                MyResources.setMyListViewImageText(activity, v, MyResources.MYLIST_BUTTON_ON);
                MyResources.showRegDelToast(activity, true);
                break;
            default:
                break;

        }
    }

    /**
     * When the dialog with REQUEST_PDF_SAVE_DOWNLOAD closes, shows the downloaded PDF if both the
     * picked and the inner URIs are known.
     */
    public void onDismiss(int requestCode) {
        if (REQUEST_PDF_SAVE_DOWNLOAD != requestCode) {
            return;
        }
        if (mDestinationUri != null && mInnerPdfUri != null) {
            showFile(mInnerPdfUri);
        }
    }

    /**
     * Cancelling the progress dialog stops the create request and the download, and deletes the
     * partly written destination.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mTask != null && mTask.isRunning()) {
            mTask.cancel();
        }
        cancelPdfDownload();
    }

    /**
     * Handles the PDF creation response. A missing result or an unparsable response shows a
     * generic alert, and an exception shows a timeout or server error. A response with id 0
     * downloads its url; a non-zero id shows the response name as the error message.
     */
    public void onPostExecuteHttpPost2(final HttpResult<String> result) {
        if (result == null) {
            showAlertDialog(11);
        } else if (result.mException != null) {

            showAlertDialog(
                    getString(ResourceConverter.convertId(R.string.ja_downloadingFileErrorTitle)),
                    result.mException instanceof SocketTimeoutException ?
                            getString(ResourceConverter.convertId(R.string.ja_timeoutConnect)) :
                            getString(ResourceConverter.convertId(R.string.ja_serverResponseError)));
        } else if (result.mData != null) {
            PdfCreateJSONDto dto = JSONUtils.getPdfCreateResponse(result.mData);
            if (dto == null) {
                showAlertDialog(11);
            } else if (dto.getId() != 0) {
                showAlertDialog(
                        getString(ResourceConverter.convertId(R.string.ja_downloadingFileErrorTitle)),
                        dto.getName());
            } else {
                if (!StringUtils.isEmpty(dto.getUrl())) {
                    downloadPdfFile(dto.getUrl());
                }
            }
        }
    }

    /**
     * Result code 0 with a URI succeeds; when the app shows the file, it is opened 500 ms later on
     * the main looper. Code 0 without a URI, and codes -3, -4 and 1, delete the destination
     * document and show an error; -4 and 1 use the server message when there is one. Other codes
     * do nothing.
     */
    public void onPostExecuteDownload(final Tuple3<Integer, String, Uri> result) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (result == null) {
            FileUtils.deleteUri(activity, mDestinationUri);
            showAlertDialog(11);
            return;
        }

        final String defMsg1, defMsg2;
        switch (result.first) {
            case 0:
                Uri uriForShow = result.third;
                if (uriForShow == null) {
                    // ダウンロード失敗
                    FileUtils.deleteUri(activity, mDestinationUri);
                    showAlertDialog(11);
                    return;
                }

                // The URI for opening is rebuilt from the saved file name when one is found, and
                // kept in mInnerPdfUri so onDismiss can open it again.
                if (mShowPdfByApp) {
                    String fName = FileUtils.getFileName(activity, mDestinationUri);
                    if (!StringUtils.isEmpty(fName)) {
                        uriForShow = FileDownloadShowViewModel.getFileUriForOpen(
                                result.third, fName);
                    }
                    mInnerPdfUri = uriForShow;
                    final Uri fUri = uriForShow;
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFile(fUri);
                        }
                    }, 500);
                }
                break;
            case -3:
                FileUtils.deleteUri(activity, mDestinationUri);
                showAlertDialog(11);
                break;
            case -4:
                FileUtils.deleteUri(activity, mDestinationUri);
                defMsg1 = getString(ResourceConverter.convertId(R.string.ja_downloadingFileErrorTitle));
                defMsg2 = getString(ResourceConverter.convertId(R.string.ja_serverResponseError));
                showAlertDialog(defMsg1, !StringUtils.isEmpty(result.second) ? result.second : defMsg2);
                break;
            case 1:
                // タイムアウト
                FileUtils.deleteUri(activity, mDestinationUri);
                defMsg1 = getString(ResourceConverter.convertId(R.string.ja_downloadingFileErrorTitle));
                defMsg2 = getString(ResourceConverter.convertId(R.string.ja_timeoutConnect));
                showAlertDialog(defMsg1, !StringUtils.isEmpty(result.second) ? result.second : defMsg2);
                break;
            default:
                break;
        }
    }

    /**
     * On password success, continues the text download or the e-poster, or checks payment for the
     * session or the endai.
     */
    public void onPasswordPassed(int requestType) {
        switch (requestType) {
            case REQUEST_IC_TEXT_DOWNLOAD:
                if (!StringUtils.isEmpty(mPendingICTextUrl)) {
                    downloadPdfFile(mPendingICTextUrl);
                }
                break;
            case REQUEST_EPOSTER_AUTH:
                startEPosterActivity();
                break;
            case REQUEST_PAID_SEMINAR_PW:
                // セッション用PW
                checkPayment(true);
                break;
            case REQUEST_ENDAI_PAID_SEMINAR_PW:
                // 演題サムネイルのログインルート
                checkPayment(false);
                break;
            default:
                break;
        }
    }

    /**
     * Any failed password dialog shows the same alert.
     */
    public void onPasswordInvalid(int requestType) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        UiUtils.showAlertDialog(activity, 13);
    }

    /**
     * downBySystem decides whether the PDF is opened after download; the session PDF is not a text
     * download, so no log is sent.
     */
    public void startPdfCreateDownload(boolean downBySystem) {
        mShowPdfByApp = downBySystem;
        mIsIcText = false;
        startCreatePdfUrl();
    }

    /**
     * Posts the session's endai keys as a unit_sess PDF request. It returns quietly when there are
     * no endai, no JSON or no URL, or while a request or download is already running. The response
     * goes to onPostExecuteHttpPost2, which starts the picker and then the download.
     */
    private void startCreatePdfUrl() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        List<Integer> endaiIdList = TrnEndai.getEndaiListFromSession(activity, sessionId_);
        if (endaiIdList == null) {
            return;
        }
        int endaiSize = endaiIdList.size();
        if (endaiSize == 0) {
            return;
        }
        int[] endaiIds = new int[endaiSize];
        for (int i = 0; i < endaiSize; i++) {
            endaiIds[i] = endaiIdList.get(i);
        }

        String json = JSONUtils.buildJSONSendCreatePDF("unit_sess", endaiIds);
        if (json == null) {
            return;
        }

        String postUrl = Common.getPdfCreateUrl(activity);
        if (StringUtils.isEmpty(postUrl)) {
            return;
        }

        if (mTask != null && mTask.isRunning()) {
            return;
        }

        if (new ViewModelProvider(this).get(FileDownloadShowViewModel.class).isRunning()) {
            return;
        }

        // 前回保存したファイルをキャンセル時に削除しないよう、保存先を忘れる
        mDestinationUri = null;
        mTask = new HttpAsync(new HttpAsyncCallback<String>() {
            @Override
            public void onCancelled(HttpResult<String> result, int requestCode) {
                MyScheProgressDialog.dismiss(mProgressDialog);
            }

            @Override
            public void onComplete(HttpResult<String> result, int requestCode) {
                MyScheProgressDialog.dismiss(mProgressDialog);
                onPostExecuteHttpPost2(result);
            }
        });
        MyScheduleApplication app = (MyScheduleApplication) activity.getApplication();
        // The progress dialog appears only when requestPost returns 0.
        if (mTask.requestPost(2,
                postUrl, json, app.executor, app.mainHandler) == 0) {
            showPdfDownloadProgressDialog();
        }
    }

    /**
     * Needs both the remote and destination URIs. A text download log is sent only when the task
     * starts (returns 0) for a text download with a session set.
     */
    private void startPdfDownload() {
        if (mDownloadUri == null || mDestinationUri == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FileDownloadShowViewModel viewModel =
                new ViewModelProvider(this).get(FileDownloadShowViewModel.class);
        if (viewModel.startDownloadTask(activity,
                mDownloadUri, mDestinationUri) == 0 &&
                sessionId_ != 0 && mIsIcText) {
            // ログ送信
            TextDownloadLogSender.sendSession(activity, sessionId_);
        }
    }

    /**
     * Opens the create-document picker with the last path segment as the suggested name; for
     * example, a URL ending in /docs/a.pdf suggests a.pdf. The picked URI then starts the
     * download.
     */
    private void downloadPdfFile(String url) {
        // ACTION_CREATE_DOCUMENT用
        mDownloadUri = Uri.parse(url);
        if (mDownloadUri != null && mCreateDocResultLauncher != null) {
            mCreateDocResultLauncher.launch(mDownloadUri.getLastPathSegment());
        }
    }

    /**
     * Cancels the ViewModel download and deletes the destination document.
     */
    public void cancelPdfDownload() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        FileDownloadShowViewModel viewModel =
                new ViewModelProvider(this).get(FileDownloadShowViewModel.class);
        viewModel.cancel();
        // destinationUri削除
        FileUtils.deleteUri(activity, mDestinationUri);
    }

    /**
     * Opens the file only when the app is to show it and its last path segment is a PDF name.
     */
    private void showFile(Uri uri) {
        if (!mShowPdfByApp) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        String fName = uri.getLastPathSegment();
        if (StringUtils.isEmpty(fName)) {
            return;
        }
        if (!FileUtils.isPdf(fName)) {
            return;
        }
        UiUtils.showPdfFromEvent(activity, uri);
    }

    /**
     * Dialogs are shown only while the fragment is resumed; otherwise the flow stops silently.
     */
    private void showConfirmDialog(CharSequence userId, int requestCode) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (isResumed()) {
            UiUtils.showConfirmForcefullyLogout(activity, userId, requestCode);
        }
    }

    private void showAlertDialog(int line) {
        if (isResumed()) {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            UiUtils.showAlertDialog(activity, line);
        }
    }

    private void showAlertDialog(String title, String msg) {
        if (isResumed()) {
            final FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            UiUtils.showAlertDialog(activity, title, msg);
        }
    }

    /**
     * Without a logged-in name card or a passed password, shows the password dialog when that
     * option is on, or else the password screen for a not-logged-in or logged-out status. A
     * logged-in card is confirmed with the server: an immediate logged-in result downloads, and
     * offline shows a message. Other outcomes arrive in onPostExecuteNameCardServer as
     * REQUEST_TEXTDL_LOGIN. A passed password downloads directly.
     */
    private void downloadIcText(String pdfUrl) {
        // Stored first so each later step, including one after recreation, can resume with this
        // URL.
        mPendingICTextUrl = pdfUrl;
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        int loginStatusICText = NameCardStatus.getStatus(activity, NameCardStatus.TYPE_TEXT_DOWNLOAD);
        if (loginStatusICText != NameCardStatus.STATUS_LOGGED_IN && !SysSettei.isICTextDlPasswordPassed(activity)) {
            if (Options.isDownloadPassword(activity)) {
                UiUtils.showICTextDlPWCheckDialog(activity, REQUEST_IC_TEXT_DOWNLOAD);
            } else if (loginStatusICText == NameCardStatus.STATUS_NOT_LOGGED_IN || loginStatusICText == NameCardStatus.STATUS_LOGGED_OUT) {
                startLuncheonICPWCheckActivity();
            }
        } else if (loginStatusICText == NameCardStatus.STATUS_LOGGED_IN) {
            int ret = NameCardServer.postLoginAsync(activity, this, NameCardStatus.TYPE_TEXT_DOWNLOAD, REQUEST_TEXTDL_LOGIN);
            if (ret == NameCardServer.RESULT_LOGGED_IN) {
                downloadPdfFile(pdfUrl);
            } else if (ret == NameCardServer.RESULT_OFFLINE) {
                mDialog = AlertDialogUtils.showMessageDialog(mDialog, activity,
                        AlertDialogUtils.NO_CONNECT_INTERNET);
            }
        } else {
            downloadPdfFile(pdfUrl);
        }
    }

    /**
     * The password screens report back through mNameCardResultLauncher with the given request
     * code.
     */
    private void startLuncheonICPWCheckActivity() {
        TextDLPWCheckActivity.launchPWCheck(getActivity(),
                mNameCardResultLauncher, REQUEST_IC_TEXT_DOWNLOAD);
    }

    // e-poster対応
    private void startPosterVPWCheckActivity() {
        PosterVPWCheckActivity.launchPWCheck(getActivity(),
                mNameCardResultLauncher, REQUEST_EPOSTER_AUTH);
    }

    private void startAudioPWCheckActivity() {
        AudioPWCheckActivity.launchPWCheck(getActivity(),
                mNameCardResultLauncher, REQUEST_AUDIO_NC_CHECK);
    }

    private void showPaidSeminarPWCheckActivity() {
        PaidSeminarPWCheckActivity.launchPWCheck(getActivity(),
                mNameCardResultLauncher,
                mItemCds,
                REQUEST_PAID_SEMINAR_NC_CHECK);
    }

    private void showEndaiPaidSeminarPWCheckActivity() {
        PaidSeminarPWCheckActivity.launchPWCheck(getActivity(),
                mNameCardResultLauncher,
                mEndaiItemCd,
                REQUEST_ENDAI_PAID_SEMINAR_NC_CHECK);
    }

    /**
     * Entry point for text download and e-poster taps. When NameCardStatus.isShorokuPWSkipAndWebId
     * allows it, the access check starts at once; otherwise the society password is asked first.
     * Text downloads are marked so the PDF is shown and logged.
     */
    private void onClickDownICTextOrShowEPoster(final String url, final int pkTrnEndai, final int requestType) {
        if (StringUtils.isEmpty(url)) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        int loginType = (requestType == REQUEST_EPOSTER_AUTH ? NameCardStatus.TYPE_EPOSTER : NameCardStatus.TYPE_TEXT_DOWNLOAD);
        if (NameCardStatus.isShorokuPWSkipAndWebId(activity, loginType)) {
            if (requestType == REQUEST_EPOSTER_AUTH) {
                showEPoster(url, pkTrnEndai);
            } else {
                mShowPdfByApp = true;
                mIsIcText = true;
                downloadIcText(url);
            }
        } else {
            int gakkaiId = TrnSession.getGakkaiId(activity, sessionId_);
            GakkaiPasswordChecker passwordChecker = new GakkaiPasswordChecker(activity,
                    gakkaiId, R.string.ja_passwordErrorTitle);
            passwordChecker.setDialogInterfaceOnClickListener(new AlertDialogOnPasswordListener() {
                @Override
                public void onDialogPasswordPassed() {
                    if (requestType == REQUEST_EPOSTER_AUTH) {
                        showEPoster(url, pkTrnEndai);
                    } else {
                        mIsIcText = true;
                        mShowPdfByApp = true;
                        downloadIcText(url);
                    }
                }

                @Override
                public void onDialogNegativeClick() {
                }

                @Override
                public void onDialogPasswordInvalid() {
                }
            });
            passwordChecker.showPasswordCheckDialog();

        }
    }

    /**
     * Same access steps as downloadIcText, for the e-poster login type. The URL and endai key are
     * stored first, for the later steps and for recreation.
     */
    private void showEPoster(String url, int pkTrnEndai) {
        mPendignEPosterUrl = url;
        mPkTrnEndai = pkTrnEndai;
        final FragmentActivity activity = getActivity();
        int loginStatusEPoster = NameCardStatus.getStatus(activity, NameCardStatus.TYPE_EPOSTER);
        if (loginStatusEPoster != NameCardStatus.STATUS_LOGGED_IN && !SysSettei.isEPosterPasswordPassed(activity)) {
            if (Options.isEPosterPassword(activity)) {
                UiUtils.showPosterVPWCheckDialog(activity, REQUEST_EPOSTER_AUTH);
            } else if (loginStatusEPoster == NameCardStatus.STATUS_NOT_LOGGED_IN || loginStatusEPoster == NameCardStatus.STATUS_LOGGED_OUT) {
                startPosterVPWCheckActivity();
            }
        } else if (loginStatusEPoster == NameCardStatus.STATUS_LOGGED_IN) {
            int ret = NameCardServer.postLoginAsync(activity, this, NameCardStatus.TYPE_EPOSTER, REQUEST_EPOSTER_LOGIN);
            if (ret == NameCardServer.RESULT_LOGGED_IN) {
                startEPosterActivity();
            } else if (ret == NameCardServer.RESULT_OFFLINE) {
                mDialog = AlertDialogUtils.showMessageDialog(mDialog, activity,
                        AlertDialogUtils.NO_CONNECT_INTERNET);
            }
        } else {
            startEPosterActivity();
        }
    }

    // e-Poster を表示する
    private void startEPosterActivity() {
        // Under isLiveOndemand2, the e-poster is shown by endai key alone. Otherwise a pending URL
        // is needed; it opens with a Q&A URL in PosterVideoBrowserActivity, and the display is
        // logged.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity == null) {
            return;
        }

        if (EventUtils.isLiveOndemand2(fragmentActivity)) {
            EposterCommon.showByWebViewOrBrowser2(fragmentActivity, mPkTrnEndai);
            return;
        }

        if (StringUtils.isEmpty(mPendignEPosterUrl)) {
            return;
        }

        String qaUrl = Common.buildQAUrlWhenMicevirtual(fragmentActivity, mPendignEPosterUrl,
                2, mPkTrnEndai);
        Intent intent = PosterVideoBrowserActivity.createEposterIntentQureyAdded(fragmentActivity,
                mPendignEPosterUrl, mPkTrnEndai, qaUrl);
        startActivity(intent);

        JSONSender.sendEPosterDisplay(fragmentActivity, mPkTrnEndai);
    }

    private void showPdfDownloadProgressDialog() {
        // The dialog is cancellable, and cancelling it calls this fragment's onCancel.
        mProgressDialog = new MyScheProgressDialog(getActivity());
        mProgressDialog.setCancellable(true);
        mProgressDialog.setOnCancelListener(this);
        mProgressDialog
                .showProgressDialog(MyScheProgressDialog.DIALOG_MESSAGE_PDF_DOWNLOADING);
    }

    // 画像切り替え(e-poster用)
    public void reloadEndaiThumbnails() {
        // Recomputes each thumbnail URL from mEndaiThumbList and swaps them into the page; for
        // example, URLs a and b are joined as 'a','b' for chgThumbnail.
        FragmentActivity activity = getActivity();
        if (webView_ == null || activity == null) {
            return;
        }

        List<String> eposterList = new ArrayList<>();
        for (ThumbUrlAndPaid dto : mEndaiThumbList) {
            eposterList.add(appendThumbQuery(activity, dto));
        }
        int size = eposterList.size();

        if (size != 0) {
            String urlList = StringUtils.buildSeparaterString(eposterList, "','", "'", "'", null);
            String js = buildUpdateThumbsJS(urlList);
            webView_.evaluateJavascript(js, null);
        }
    }

    /**
     * Argument j is applied to page elements 2j and 2j+1 named eposThumbFile, so the page must
     * hold two such elements per list entry, in list order.
     */
    private String buildUpdateThumbsJS(String urlList) {
        return "javascript:function chgThumbnail() {" +
                "  var posterArray = document.getElementsByName('eposThumbFile');" +
                "  var j = 0;" +
                "  for (var i = 0; i < posterArray.length; i++) {" +
                "    j = Math.floor(i / 2);" +
                "posterArray[i].src = arguments[j];" +
                "  }" +
                "}chgThumbnail(" + urlList + ");";
    }

    /**
     * Returns empty for no URL and the dummy image when offline. Without changeThumbnailEvent, the
     * login id query is added. Otherwise the dummy stays as it is, and ThumbnailCommon builds the
     * URL with the login id of type 7 for paid entries and type 2 for the others.
     */
    private static String appendThumbQuery(@NonNull Activity activity, ThumbUrlAndPaid dto) {
        if (dto == null || StringUtils.isEmpty(dto.mThumbUrl)) {
            return "";
        }
        if (!Common.isConnected(activity)) {
            return DUMMY_POSTER_VIDEO_NOTHUMBNAIL;
        }
        String urlAndQuery = dto.mThumbUrl;
        if (!EventUtils.changeThumbnailEvent(activity)) {
            urlAndQuery = PosterVideoBrowserActivity.addEPosterLoginidQuery(activity, urlAndQuery);
            return urlAndQuery;
        }

        if (DUMMY_POSTER_VIDEO_NOTHUMBNAIL.equals(dto.mThumbUrl)) {
            return DUMMY_POSTER_VIDEO_NOTHUMBNAIL;
        }
        int type = dto.isPaid ? 7 : 2;
        String loginId = NameCardStatus.getLoginId(activity, type);
        urlAndQuery = ThumbnailCommon.thumbnailUrl(new ThumbnailDTO(urlAndQuery, true, null),
                loginId, activity);
        return urlAndQuery;
    }

    /**
     * Asks the server which of the document and questionnaire features the session allows; skipped
     * while a request runs. A failed or unparsable response, a cancel, or a request that could not
     * start hides both buttons.
     */
    private void checkDownAndEnqueteStatus(String targetCode) {
        if (targetCode == null) {
            return;
        }
        if (mDownAndEnqueteTask != null && mDownAndEnqueteTask.isRunning()) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        String url = getAccessStatusUrl(requireContext());
        String postBody = buildPostAccessStaus(targetCode);

        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(postBody)) {
            return;
        }

        mDownAndEnqueteTask = new HttpAsync(new HttpAsyncCallback<String>() {
            @Override
            public void onCancelled(HttpResult<String> result, int requestCode) {
                setBottumBtnAndMargin(false, false);
            }

            @Override
            public void onComplete(HttpResult<String> result, int requestCode) {
                boolean isDoc = false, isEnq = false;
                DocAndEnqueteDto dokAndEnqDto;
                if (result != null && result.mException == null &&
                        !StringUtils.isEmpty(result.mData) &&
                        ((dokAndEnqDto = JSONUtils.getDocAndEnqueteResult(result.mData)) != null)) {
                    isDoc = dokAndEnqDto.getDocAccessable();
                    isEnq = dokAndEnqDto.getEnqAccessable();
                }
                setBottumBtnAndMargin(isDoc, isEnq);
            }
        });

        MyScheduleApplication app = (MyScheduleApplication) activity.getApplication();
        int result = mDownAndEnqueteTask.requestPost(2,
                url, postBody, app.executor, app.mainHandler);
        if (result != 0) {
            setBottumBtnAndMargin(false, false);
        }
    }

    /**
     * Appends corporator_service_status to the post URL; returns null when that URL is empty.
     */
    @Nullable
    private static String getAccessStatusUrl(@NonNull Context context) {
        String serverUrl = SysSettei.getPostUrl(context);
        if (StringUtils.isEmpty(serverUrl)) {
            return null;
        }
        serverUrl += "corporator_service_status";
        return serverUrl;
    }

    /**
     * The form body is JSON_smart_corporator_service_status= followed by
     * {"target_code":code,"smart_language":language}; returns null if building the JSON fails.
     */
    @Nullable
    private static String buildPostAccessStaus(@NonNull String targetCode) {
        final String params = "JSON_smart_corporator_service_status=";
        JSONObject json;
        try {
            json = new JSONObject();
            json.put("target_code", targetCode);
            json.put("smart_language", ResourceConverter.getLanguageCode());
        } catch (JSONException e) {
            return null;
        }
        return params + json.toString();
    }

    /**
     * The margin is kept when any bottom button shows, including the Q&A and audio buttons
     * recorded in mIsBottomBtn.
     */
    private void setBottumBtnAndMargin(boolean isDoc, boolean isEnq) {
        if (getActivity() == null) {
            return;
        }
        showDownAndEnqueteBtn(isDoc, isEnq);
        mIsQAMargin = isDoc || isEnq || mIsBottomBtn;
        setQAMargin(mIsQAMargin, webView_);
    }

    /**
     * Shows each allowed button with a pressed-state tint and hides the rest; missing views are
     * skipped.
     */
    private void showDownAndEnqueteBtn(boolean isDoc, boolean isEnq) {
        View view = getView();
        if (view == null) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        ImageView downImageView = view.findViewById(R.id.download);
        ImageView enqImageView = view.findViewById(R.id.enquete);
        if (downImageView != null) {
            if (isDoc) {
                Drawable d = ContextCompat.getDrawable(activity,
                        ResourceConverter.convertId(R.drawable.download));
                downImageView.setImageDrawable(new PressedStateListDrawable(d,
                        ContextCompat.getColor(activity, R.color.imageTouchColor)));
                downImageView.setVisibility(View.VISIBLE);
                downImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDocumentOrEnquete(true);
                    }
                });
            } else {
                downImageView.setVisibility(View.GONE);
            }
        }
        if (enqImageView != null) {
            if (isEnq) {
                Drawable d = ContextCompat.getDrawable(activity,
                        ResourceConverter.convertId(R.drawable.anke_to));
                enqImageView.setImageDrawable(new PressedStateListDrawable(d,
                        ContextCompat.getColor(activity, R.color.imageTouchColor)));
                enqImageView.setVisibility(View.VISIBLE);
                enqImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startDocumentOrEnquete(false);
                    }
                });
            } else {
                enqImageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Toggles the q_and_a_margin element. onPageFinished calls it again, so a result that arrived
     * before the page finished still applies.
     */
    private void setQAMargin(boolean isQA, WebView webView) {
        if (isQA) {
            webView.evaluateJavascript(
                    "javascript:document.getElementById('q_and_a_margin').style.display = 'block';"
                    , null);
        } else {
            webView.evaluateJavascript(
                    "javascript:document.getElementById('q_and_a_margin').style.display = 'none';"
                    , null);
        }
    }

    /**
     * Live mode: once access is granted, showAudioSiteOrLiveOndemand opens the live/on-demand
     * page.
     */
    private void showAudioNameCardCheckOfLive() {
        mAudioMode = LIVE_ONDEMAND_HAISIN;
        showAudioNameCardCheck();
    }

    /**
     * Audio mode, with the kaijo key that showAudioSiteByChrome uses.
     */
    private void showAudioNameCardCheckOfOnsei(int audioPkMstKaijo) {
        mAudioMode = AUDIO_HAISIN;
        mAudioPkMstKaijo = audioPkMstKaijo;
        showAudioNameCardCheck();
    }

    /**
     * A logged-in card is confirmed with the server, and other outcomes return as
     * REQUEST_AUDIO_LOGIN. The bypass setting goes straight to the auth-key check. The password
     * option shows the dialog, whose result the ViewModel observer handles. A not-logged-in or
     * logged-out card opens the password screen.
     */
    private void showAudioNameCardCheck() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        int loginStatusAudio = NameCardStatus.getStatus(activity, NameCardStatus.TYPE_AUDIO);
        if (NameCardStatus.STATUS_LOGGED_IN == loginStatusAudio ||
                SysSettei.getIntSysSettei(activity, SysSettei.KEY_AUDIO_BYPASS) == 1) {
            if (NameCardStatus.STATUS_LOGGED_IN == loginStatusAudio) {
                int ret = NameCardServer.postLoginAsync(activity, this, NameCardStatus.TYPE_AUDIO, REQUEST_AUDIO_LOGIN);
                if (ret == NameCardServer.RESULT_LOGGED_IN) {
                    showAudioAuthCheck();
                } else if (ret == NameCardServer.RESULT_OFFLINE) {
                    mDialog = AlertDialogUtils.showMessageDialog(mDialog, activity,
                            AlertDialogUtils.NO_CONNECT_INTERNET);
                }
            } else {
                showAudioAuthCheck();
            }
        } else if (Options.isOnseiPassword(activity)) {
            mIsShowAudioNCDialog = true;
            AudioPWCheckDialogFragment
                    .showDialog(getParentFragmentManager(), REQUEST_AUDIO_NC_CHECK,
                            Integer.toString(sessionId_));
        } else if (NameCardStatus.STATUS_NOT_LOGGED_IN == loginStatusAudio || NameCardStatus.STATUS_LOGGED_OUT == loginStatusAudio) {
            startAudioPWCheckActivity();
        }
    }

    /**
     * Paid seminar access for the session or a tapped endai. With status 3, the server is asked; a
     * result of 2 checks payment and 3 shows the no-connection message. Setting 54 equal to 1
     * checks payment directly. Otherwise the password option shows the dialog, and statuses 1 and
     * 2 open the password screen.
     */
    private void checkPaidSeminarNameCardOrPW(boolean isSession) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        int loginType = NameCardStatus.getStatus(activity, 7);
        int loginId, passwoerdId;

        if (!isSession) {
            // 演題
            loginId = REQUEST_ENDAI_PAID_SEMINAR_LOGIN;
            passwoerdId = REQUEST_ENDAI_PAID_SEMINAR_PW;
        } else {
            // セッション
            loginId = REQUEST_PAID_SEMINAR_LOGIN;
            passwoerdId = REQUEST_PAID_SEMINAR_PW;
        }
        if (3 == loginType ||
                SysSettei.getIntSysSettei(activity, 54) == 1) {
            if (3 == loginType) {
                // ウェブID
                int loginPaidSeminarRet = NameCardServer.postLoginAsync(activity, this, 7, loginId);
                if (2 == loginPaidSeminarRet) {
                    checkPayment(isSession);
                } else if (3 == loginPaidSeminarRet) {
                    mDialog = AlertDialogUtils.showMessageDialog(mDialog, activity,
                            AlertDialogUtils.NO_CONNECT_INTERNET);
                }
            } else {
                checkPayment(isSession);
            }
        } else if (Options.isPaidSeminarPassword(activity)) {
            UiUtils.showPaidSeminarPWCheckDialog(activity, passwoerdId);
        } else if (1 == loginType || 2 == loginType) {

            if (isSession) {
                showPaidSeminarPWCheckActivity();
            } else {
                showEndaiPaidSeminarPWCheckActivity();
            }
        }
    }

    /**
     * Asks CoreRMSServer about the session or endai item code; the answer returns to
     * onPostExecuteNameCardServer with the matching payment request code. An empty code does
     * nothing.
     */
    private void checkPayment(boolean isSession) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        int COMCODE_PAYMENT;
        String itemCd;
        if (isSession) {
            COMCODE_PAYMENT = REQUEST_PAID_SEMINAR_PAYMENT;
            itemCd = mItemCds;
        } else {
            COMCODE_PAYMENT = REQUEST_ENDAI_PAID_SEMINAR_PAYMENT;
            itemCd = mEndaiItemCd;
        }
        if (!StringUtils.isEmpty(itemCd)) {
            CoreRMSServer.postPaymentAsync(activity, this, itemCd, COMCODE_PAYMENT);
        }
    }

    /**
     * Goes through the auth-key screen when it is required (its OK result continues as
     * REQUEST_AUDIO_AUTH); otherwise goes straight to the audio or live page.
     */
    private void showAudioAuthCheck() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (AudioAuthKeyCheckActivity.shouldShowAutheKeyCheck(activity)) {
                AudioAuthKeyCheckActivity.launchPWCheck(activity, mNameCardResultLauncher,
                        REQUEST_AUDIO_AUTH);
            } else {
                showAudioSiteOrLiveOndemand();
            }
        }
    }

    private void showAudioSiteOrLiveOndemand() {
        if (mAudioMode == LIVE_ONDEMAND_HAISIN) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            if (EventUtils.isLiveOndemand2(activity)) {
                LiveOndemandCommon.showByWebViewOrBrowser2(activity, sessionId_);
            } else {
                LiveOndemandCommon.showByWebViewOrBrowser(activity,
                        mRelatedWebSitesType, mRelatedWebSites, sessionId_);
            }
        } else {
            showAudioSiteByChrome();
        }
    }

    /**
     * Opens the audio site for the stored kaijo in Chrome, falling back to any browser, and logs
     * the display; errors are caught and ignored.
     */
    private void showAudioSiteByChrome() {
        if (mAudioPkMstKaijo == 0) {
            return;
        }
        try {
            FragmentActivity activity = getActivity();
            Uri dest = AudioSessionListActivity.buildAudioSiteUri(activity, mAudioPkMstKaijo);
            if (dest == null) {
                return;
            }
            Intent intent = Common.createChromeIntent(activity, dest);
            if (intent == null) {
                intent = UiUtils.createIntentBrowser(dest.toString());
            }
            if (intent != null) {
                startActivity(intent);
                JSONSender.sendLiveOndemandDisplay(activity, sessionId_);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Under isLiveOndemand2, opens by session key; otherwise opens only with a reference URL and a
     * non-zero type. Each opening is logged.
     */
    private void showSessionPaidSeminar() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (EventUtils.isLiveOndemand2(activity)) {
            PaidSeminarCommon.showByWebViewOrBrowser2(activity, true, sessionId_);
            JSONSender.sendPaidSeminarSession(activity, sessionId_);
        } else {
            if (!StringUtils.isEmpty(mReferenceUrl) &&
                    mReferenceUrlType != 0) {

                PaidSeminarCommon.showByWebViewOrBrowser(activity, mReferenceUrlType,
                        mReferenceUrl, true, sessionId_);
                JSONSender.sendPaidSeminarSession(activity, sessionId_);
            }
        }
    }

    /**
     * Endai version: the reference URL and type are read for mPkTrnEndai.
     */
    private void showEndaiPaidSeminar() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (EventUtils.isLiveOndemand2(activity)) {
            PaidSeminarCommon.showByWebViewOrBrowser2(activity, false, mPkTrnEndai);
            JSONSender.sendPaidSeminarEndai(activity, mPkTrnEndai);
        } else {
            Tuple2<String, Integer> tuple2 = TrnEndai.getReferenceUrlAndType(requireContext(),
                    mPkTrnEndai);
            if (tuple2 != null) {
                String referenceUrl = tuple2.first;
                int referenceUrlType = tuple2.second;
                if (!StringUtils.isEmpty(referenceUrl) &&
                        referenceUrlType != 0) {
                    PaidSeminarCommon.showByWebViewOrBrowser(activity, referenceUrlType, referenceUrl,
                            false, mPkTrnEndai);
                    JSONSender.sendPaidSeminarEndai(activity, mPkTrnEndai);
                }
            }
        }
    }

    /**
     * The default label comes from COL_CHAIR_S or the string resource. It is replaced by the
     * session's post names, joined in Japanese or comma style, when any exist.
     */
    private String getPostNames(SQLiteDatabase db, String sessionId) {
        String zatyoString = SysGakkaiSettei.getString(requireContext(), SysGakkaiSettei.COL_CHAIR_S);
        if (StringUtils.isEmpty(zatyoString)) {
            int resourceId = ResourceConverter.convertId(R.string.ja_sikaiZatyo);
            zatyoString = getString(resourceId);
        }
        List<String> postNames = TrnSikai.getPostListOrderByMstPost(db, sessionId);
        if (postNames != null && postNames.size() != 0) {
            String tmpStr;
            if (ResourceConverter.isJa()) {
                tmpStr = Common.getDokutenString(postNames);
            } else {
                tmpStr = Common.getCommaString(postNames);
            }
            if (!StringUtils.isEmpty(tmpStr)) {
                zatyoString = tmpStr;
            }
        }
        return zatyoString;
    }

    /*
     * DOC/ENQ モード対応
     */
    private void startDocumentOrEnquete(boolean isDoc) {
        // Each button skips the society password when its own password_disable flag is set.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (isDoc) {
            if (SysGakkaiSettei.flagsContains(activity, "sessiondownload_password_disable")) {
                startDocumentDownload();
            } else {
                checkPassword(activity, isDoc);
            }
        } else {
            if (SysGakkaiSettei.flagsContains(activity, "sessionenquete_password_disable")) {
                startEnquete();
            } else {
                checkPassword(activity, isDoc);
            }
        }
    }

    /**
     * Asks for the society password of the session's gakkai and continues only on success.
     */
    private void checkPassword(@NonNull final Activity activity, final boolean isDoc) {
        int gakkaiId = TrnSession.getGakkaiId(activity, sessionId_);
        GakkaiPasswordChecker passwordChecker = new GakkaiPasswordChecker(activity, gakkaiId,
                R.string.ja_passwordErrorTitle);
        passwordChecker.setDialogInterfaceOnClickListener(new AlertDialogOnPasswordListener() {
            @Override
            public void onDialogPasswordPassed() {
                if (isDoc) {
                    startDocumentDownload();
                } else {
                    startEnquete();
                }
            }

            @Override
            public void onDialogNegativeClick() {
            }

            @Override
            public void onDialogPasswordInvalid() {
            }
        });
        passwordChecker.showPasswordCheckDialog();
    }

    /*
    * 有料セッション用パスワードチェック
    */
    private void checkPasswordFromEndaiPaidThumb() {
        // Reached after payment is confirmed; the society password is asked before the endai
        // seminar opens.
        final FragmentActivity activity = requireActivity();
        int gakkaiId = TrnSession.getGakkaiId(activity, sessionId_);
        GakkaiPasswordChecker passwordChecker = new GakkaiPasswordChecker(activity, gakkaiId,
                R.string.ja_passwordErrorTitle);
        passwordChecker.setDialogInterfaceOnClickListener(new AlertDialogOnPasswordListener() {
            @Override
            public void onDialogPasswordPassed() {
                showEndaiPaidSeminar();
            }

            @Override
            public void onDialogNegativeClick() {
            }

            @Override
            public void onDialogPasswordInvalid() {
            }
        });
        passwordChecker.showPasswordCheckDialog();
    }

    private void startDocumentDownload() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = DocdownEnqueteActivity.createDocumentIntent(activity, sessionId_);
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void startEnquete() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = DocdownEnqueteActivity.createEnqueteIntent(activity, sessionId_);
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * Reads a template from the HTML directory one character at a time, decoded with the default
     * charset; logs and returns null on any failure.
     */
    private StringBuffer getHtml(String fileName) {
        StringBuffer html = null;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
                    MyResources.getHtmlPath(getActivity()), fileName))));
            html = new StringBuffer();
            int ch;
            while ((ch = br.read()) != -1) {
                html.append((char) ch);
            }
        } catch (Exception e) {
            Log.w("MICEnavi", e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
        return html;
    }

    public void onDialogPositiveClick(int requestCode) {

    }

    public void onNegativeClick(int requestCode) {

    }

    /**
     * Host callback invoked after a font button changes the size.
     */
    public interface SessionInfoListener {
        public void onFontSizeChanged();
    }

    /**
     * Endai thumbnail URL, plus whether it came from a paid seminar item code, which picks the
     * login type in appendThumbQuery.
     */
    private static class ThumbUrlAndPaid {
        String mThumbUrl;
        boolean isPaid;

        public ThumbUrlAndPaid(String thumbUrl, boolean isPaid) {
            mThumbUrl = thumbUrl;
            this.isPaid = isPaid;
        }
    }
}
