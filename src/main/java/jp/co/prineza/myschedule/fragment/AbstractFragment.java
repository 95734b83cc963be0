/*
 * Shows one presentation's abstract in a WebView and drives the actions reachable from it.
 * setAbstractWebView reads the presentation and its session from SQLite, fills the braced
 * placeholders of an HTML template, and loads the page with a JavaScript bridge named Android,
 * whose methods and the intercepted link schemes open other screens. A floating thumbnail opens an
 * E-Poster or a paid seminar, and each is gated by a name-card server login or a password before
 * it plays. PDFs are saved in two stages (a creation POST, then a destination picker and a
 * ViewModel download watched through mCommStatus), with pending state kept in the saved-instance
 * Bundle.
 */
package jp.co.prineza.myschedule.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.common.CreatePdfARContract;
import jp.co.prineza.myschedule.common.EposterCommon;
import jp.co.prineza.myschedule.common.MySociety;
import jp.co.prineza.myschedule.common.ThumbnailCommon;
import jp.co.prineza.myschedule.commondb.SysLogin;
import jp.co.prineza.myschedule.dbaccess.Gakkai;
import jp.co.prineza.myschedule.dbaccess.MstKaijo;
import jp.co.prineza.myschedule.dbaccess.ReadStatus;
import jp.co.prineza.myschedule.dbaccess.SysGakkaiSettei;
import jp.co.prineza.myschedule.dbaccess.SysSettei;
import jp.co.prineza.myschedule.dbaccess.TrnChosha;
import jp.co.prineza.myschedule.dbaccess.TrnChoshaShozoku;
import jp.co.prineza.myschedule.dbaccess.TrnEndai;
import jp.co.prineza.myschedule.dbaccess.TrnSession;
import jp.co.prineza.myschedule.dbaccess.TrnSikaiShozoku;
import jp.co.prineza.myschedule.dto.IdNameDto;
import jp.co.prineza.myschedule.dto.PdfCreateJSONDto;
import jp.co.prineza.myschedule.dto.ThumbnailDTO;
import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.dto.Tuple3;
import jp.co.prineza.myschedule.model.AbstractsActivity;
import jp.co.prineza.myschedule.model.BunyaListActivity;
import jp.co.prineza.myschedule.model.Common;
import jp.co.prineza.myschedule.model.KaijoKaisaiSessionListActivity;
import jp.co.prineza.myschedule.model.KeisikiListActivity;
import jp.co.prineza.myschedule.model.LoginActivity;
import jp.co.prineza.myschedule.model.MyFontSize;
import jp.co.prineza.myschedule.model.MyResources;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;
import jp.co.prineza.myschedule.model.MyScheduleApplication;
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
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.model.util.GakkaiPasswordChecker;
import jp.co.prineza.myschedule.model.util.JSONSender;
import jp.co.prineza.myschedule.model.util.JSONUtils;
import jp.co.prineza.myschedule.model.util.MyCompatUtils;
import jp.co.prineza.myschedule.model.util.MyScheProgressDialog;
import jp.co.prineza.myschedule.model.util.Options;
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
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;
import jp.co.prineza.myschedule.paidseminar.CoreRMSServer;
import jp.co.prineza.myschedule.paidseminar.PaidSeminarCommon;
import jp.co.prineza.myschedule.paidseminar.PaidSeminarPWCheckActivity;
import jp.co.prineza.myschedule.resource.KaisaiStatus;
import jp.co.prineza.myschedule.viewmodel.FileDownloadShowViewModel;

/**
 * アブストラクト情報Fragment
 *
 */
public class AbstractFragment extends Fragment
									implements DialogInterface.OnCancelListener, OnNameCardServerPostListener {

    /**
     * 演台IDパラメータキー
     */
    private static final String ARG_ENDAI_ID = "endaiId";

    /**
     * ファイルダウンロード通信状態のハンドルキー
     */
    public static final String CC_FILE_DOWNLOAD_COMM_STATUS = "fileDownloadCommStatus";

    /**
     * アイテムコードのハンドルキー
     */
    private static final String CC_KEY_ITEM_CD = "item_cd";

    /**
     * 参照先URLのハンドルキー
     */
    private static final String CC_KEY_REFERENCE_URL = "reference_url";

    /**
     * 参照先URL種別のハンドルキー
     */
    private static final String CC_KEY_REFERENCE_URL_TYPE = "reference_url_type";

    /**
     * 読み込み状態編集用JavaScript
     */
    private String mEditReadStatusJS;

	/**
	 * 演題ID
	 */
	private int mEndaiId;

	/**
	 * 表示待ちのE-Poster URL
	 */
	private String mPendignEPosterUrl;

	/**
	 * ダウンロード待ちのICテキストURL
	 */
	private String mPendingICTextUrl;

	/**
	 * PDF内部URI
	 */
	private Uri mInnerPdfUri;

	/**
	 * コンストラクタ
	 */
	public AbstractFragment() {
		// The system re-creates fragments through this public no-argument constructor, so the
		// presentation ID travels in the arguments Bundle set by newInstance rather than through a
		// constructor parameter.
		super();
		mAlertDialog = null;
	}

	/**
	 * Fragmentオブジェクトを生成する。
	 * @param endaiId
	 * @return Fragmentオブジェクト
	 */
	public static AbstractFragment newInstance(int endaiId) {
		// The ID is put in the arguments rather than a field so that it survives re-creation;
		// onCreate reads it back under ARG_ENDAI_ID.
		AbstractFragment fragment = new AbstractFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_ENDAI_ID, endaiId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // With no arguments mEndaiId stays 0, and startPdfDownload then never sends the
        // text-download log.
        if (getArguments() != null) {
            mEndaiId = getArguments().getInt(ARG_ENDAI_ID);
        }

        // Built once per fragment. Common.replaceWords fills the {UNREAD}…{NOTREAD} entries from
        // MyResources.getReplaceMap(), and %s is left for String.format in setReadStatusToWebView.
        // The status value then indexes imgArray (0 to 3) and becomes the src of the first element
        // named readstatus.
        mEditReadStatusJS = Common.replaceWords("javascript:function editReadStatus(status){" +
	            "var imgArray=new Array();" +
	            "imgArray.push(\"{UNREAD}\");" +
	            "imgArray.push(\"{READ}\");" +
	            "imgArray.push(\"{READLATER}\");" +
	            "imgArray.push(\"{NOTREAD}\");" +
	            "var ReadStatus=document.getElementsByName(\"readstatus\");" +
	            "ReadStatus[0].setAttribute(\"src\",imgArray[status]);}" +
	            "editReadStatus(%s);", MyResources.getReplaceMap());

        // Restores what onSaveInstanceState wrote, so that a download, name-card round trip or Q&A
        // login started before re-creation can carry on. A key missing from the Bundle leaves the
        // field null, false or 0.
        if (savedInstanceState != null) {
    		mPendignEPosterUrl = savedInstanceState.getString(BUNDLE_POSTER_URL, mPendignEPosterUrl);

          String downloadUri = savedInstanceState.getString(CC_KEY_PDF_DOWNLOAD_URI);
          if (!StringUtils.isEmpty(downloadUri)) {
            mDownloadUri = Uri.parse(downloadUri);
          }
          String outputDownloadUri = savedInstanceState.getString(CC_KEY_PDF_DESTINATION_URI);
          if (outputDownloadUri != null) {
          	mDestinationUri = Uri.parse(outputDownloadUri);
          }
          String innerUri = savedInstanceState.getString(CC_KEY_PDF_INNER_URI);
          if (!StringUtils.isEmpty(innerUri)) {
          	mInnerPdfUri = Uri.parse(innerUri);
          }
          mPendingICTextUrl = savedInstanceState.getString(CC_KEY_IC_TEXT_URL, null);
          mShowPdfByApp = savedInstanceState.getBoolean(CC_KEY_PDF_SHOW_BY_APP, false);
          mItemCds = savedInstanceState.getString(CC_KEY_ITEM_CD);
          mReferenceUrl = savedInstanceState.getString(CC_KEY_REFERENCE_URL);
          mReferenceUrlType = savedInstanceState.getInt(CC_KEY_REFERENCE_URL_TYPE);
          mTempNameCardLoginId = savedInstanceState.getString(CC_KEY_TEMP_NAME_CARD_ID);
          mSessionId = savedInstanceState.getInt(CC_KEY_SESSION_ID);
          // mEPosterThumb and mPaidSeminarThumb are not in the saved state, so at this point they
          // still hold their initial null. setAbstractWebView replaces this DTO once it has read
          // the row.
          mThumbnailDTO = new ThumbnailDTO(StringUtils.isEmpty(mItemCds) ? mEPosterThumb : mPaidSeminarThumb,
                  true, null);
		}

        // registerForActivityResult has to be called during creation, before the fragment is
        // started, so every launcher is registered here. initFileDownload then attaches the
        // download observer, which needs the restored mCommStatus.
        setActivityResults();
        initFileDownload(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		// The portrait layout is chosen when isEposterPortrait judges this presentation's poster
		// to be portrait; that check reads mEndaiId, which onCreate has already set.
		int layout = isEposterPortrait(getActivity())
                ? R.layout.abstract_fragment_view_v : R.layout.abstract_fragment_view;
        return inflater.inflate(layout, container, false);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// アブストラクトの表示
		setAbstractWebView(Integer.toString(mEndaiId));
	}

    @Override
    public void onStart() {
    	super.onStart();

    	// onStart runs each time the fragment becomes visible, so a read status changed on another
    	// screen shows up on return. The read runs on a worker, and the result is pushed into the
    	// page through JavaScript.
    	showReadStatus();

    	Activity activity = getActivity();
    	if (activity == null) {
    		return;
    	}

    	View v = getView();
    	if (v == null) {
    		return;
    	}

	// アイコン更新

        WebView wv = v.findViewById(R.id.abstractView);
        if (wv != null) {
        	// The icon scale is 16 for Japanese and 32 otherwise. The file name comes from
        	// KaisaiStatus using the schedule fields that setAbstractWebView filled. A null name
        	// calls updateKaisaiIcon with an empty name and flag 0; otherwise the page gets the
        	// file and flag 1.
        	int scale = ResourceConverter.isJa() ? 16 : 32;
        	String file = KaisaiStatus.getIconFileName(activity, KaisaiStatus.getKaisaiStatus(
        	        mPkMstNittei, mKaisaibiNaibu, mStartTime, mEndTime, EventUtils.isAfterCongress(requireContext())), scale);
        	if (file == null) {
	        	wv.evaluateJavascript("javascript:updateKaisaiIcon('',0);", null);
        	} else {
	        	wv.evaluateJavascript("javascript:updateKaisaiIcon('" + file + "',1);", null);
        	}
        }
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();

    	// Cancels the pending PDF-creation request and drops the URIs and dialogs held by this
    	// instance. The ViewModel's download task is not cancelled here, so it can keep running
    	// across a configuration change and report to the re-created fragment through the
    	// observer.
    	dismissProgressDialog();
    	mProgressDialog = null;
    	if (mTask != null) {
    		mTask.cancel();
    	}
    	mTask = null;

    	mDownloadUri = null;
    	mDestinationUri = null;
    	mInnerPdfUri = null;

    	AlertDialogUtils.dismissAlertDialog(mAlertDialog);
    	mAlertDialog = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Mirrors the restore in onCreate key for key. mCommStatus is saved so that
    	// initFileDownload knows whether a download was being tracked (11) when the fragment went
    	// away.
    	super.onSaveInstanceState(outState);

    	if (mDownloadUri != null) {
    		outState.putString(CC_KEY_PDF_DOWNLOAD_URI, mDownloadUri.toString());
    	}

    	if (mDestinationUri != null) {
    		outState.putString(CC_KEY_PDF_DESTINATION_URI, mDestinationUri.toString());
    	}

    	if (mPendignEPosterUrl != null) {
    		outState.putString(BUNDLE_POSTER_URL, mPendignEPosterUrl);
    	}

    	if (mInnerPdfUri != null) {
    		outState.putString(CC_KEY_PDF_INNER_URI, mInnerPdfUri.toString());
    	}

    	if (!StringUtils.isEmpty(mPendingICTextUrl)) {
    		outState.putString(CC_KEY_IC_TEXT_URL, mPendingICTextUrl);
    	}

    	outState.putBoolean(CC_KEY_PDF_SHOW_BY_APP, mShowPdfByApp);

    	// The reference URL and its type are saved only together with a non-empty item code,
    	// because only the paid-seminar path (showThumbnail's click target and showPaidSeminar)
    	// reads them.
    	if (!StringUtils.isEmpty(mItemCds)) {
    		outState.putString(CC_KEY_ITEM_CD, mItemCds);
    		outState.putString(CC_KEY_REFERENCE_URL, mReferenceUrl);
    		outState.putInt(CC_KEY_REFERENCE_URL_TYPE, mReferenceUrlType);
    	}

    	if (mTempNameCardLoginId != null) {
    		outState.putString(CC_KEY_TEMP_NAME_CARD_ID, mTempNameCardLoginId);
    	}

    	outState.putInt(CC_FILE_DOWNLOAD_COMM_STATUS, mCommStatus);

    	outState.putInt(CC_KEY_SESSION_ID, mSessionId);
    }

	// パスワードチェックに成功した場合の処理
	public void onPasswordPassed(int requestCode) {
        // The request code is the one handed to the password dialog by showEPoster, downloadIcText
        // or checkPaidSeminarNameCardOrPW, and it selects the action to resume. The text case
        // needs mPendingICTextUrl, which downloadIcText stored before the dialog was shown.
        switch (requestCode) {
        case REQUEST_EPOSTER_LOGIN:
            startEPosterActivity();
            break;
        case REQUEST_IC_TEXT_DOWNLOAD:
        	if (!StringUtils.isEmpty(mPendingICTextUrl)) {
        		downloadPdfFile(mPendingICTextUrl);
        	}
        	break;
        case REQUEST_PAID_SEMINAR_PW:
        	checkPayment();
            break;
        default:
        	break;
        }
	}

	// パスワードチェックに失敗した場合の処理
	public void onPasswordInvalid(int requestCode) {
        // Shows the UiUtils alert with ID 13, whatever the request code.
        UiUtils.showAlertDialog(getActivity(), 13);
	}

	// 強制ログアウト確認ダイアログで肯定が選択された場合の処理
	public void onConfirmDialogPositive(int requestCode) {
		// The user agreed to force out the other login. The confirm code maps to a sign-in code
		// (2, 3 or 7) and to the matching *_LOGOUT request code, which onPostExecuteNameCardServer
		// later receives. mTempNameCardLoginId, captured when the 409 reply arrived, names the
		// account. Any other code leaves -1, and nothing is sent.
		int requestCodeSigIn = -1;
		int logoutServiceCode = 0;
		switch (requestCode) {
        case REQUEST_EPOSTER_CONFIRM:
        	requestCodeSigIn = 2;
        	logoutServiceCode = REQUEST_EPOSTER_LOGOUT;
        	break;
        case REQUEST_TEXTDL_CONFIRM:
        	requestCodeSigIn = 3;
        	logoutServiceCode = REQUEST_TEXTDL_LOGOUT;
        	break;
        case REQUEST_PAID_SEMINAR_CONFIRM:
        	requestCodeSigIn = 7;
        	logoutServiceCode = REQUEST_PAID_SEMINAR_LOGOUT;
        	break;
		default:
		}

		if (requestCodeSigIn != -1) {
			NameCardServerManager nameCardServerMng =
		            new NameCardServerManager(getActivity(), this);
			nameCardServerMng.postLogoutLoginAsync(requestCodeSigIn, logoutServiceCode, mTempNameCardLoginId);
		}
	}

	// 強制ログアウト確認ダイアログで否定が選択された場合の処理
	public void onConfirmDialogNegative(int requestCode) {
		// Declining clears the local name-card login for the service that asked; for the
		// paid-seminar confirm the value 7 is passed as the service. An unknown code leaves -1 and
		// does nothing.
		int logoutServiceCode = -1;
		switch (requestCode) {
        case REQUEST_EPOSTER_CONFIRM:
        	logoutServiceCode = NameCardStatus.TYPE_EPOSTER;
        	break;
        case REQUEST_TEXTDL_CONFIRM:
        	logoutServiceCode = NameCardStatus.TYPE_TEXT_DOWNLOAD;
        	break;
        case REQUEST_PAID_SEMINAR_CONFIRM:
            logoutServiceCode = 7;
            break;
		default:
		}

		if (logoutServiceCode != -1) {
			NameCardStatus.logout(getActivity(), logoutServiceCode);
		}
	}

	@Override
	public void onPreExecuteNameCardServer() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Closes any previous dialog before showing a new one, so only one progress dialog is up
		// while the name-card request runs.
		MyScheProgressDialog.dismiss(mProgressDialog);
		mProgressDialog = MyScheProgressDialog.show(activity, MyScheProgressDialog.DIALOG_MESSAGE_COMMUNICATING);
	}

	@Override
	public void onPostExecuteNameCardServer(Tuple3<Integer, String, String> result, int requestCode) {
		// The dialog is dismissed first so that it closes on every outcome, including the early
		// returns. A null result shows the server-error text. result.first other than 1 shows
		// result.third. Otherwise result.second holds a status string such as "200", "404" or
		// "409", and it is dispatched per request code.
		MyScheProgressDialog.dismiss(mProgressDialog);

		Activity activity = null;
		try {
			activity = (Activity) getActivity();
		} catch (ClassCastException ex) {
			return;
		}
		if (activity == null) {
			return;
		}

		if (result == null) {
            mAlertDialog = Common.showAlertDialog(activity, "", getString(R.string.ja_serverResponseError));
			return;
		} else if (result.first != 1) {
            mAlertDialog = Common.showAlertDialog(activity, "", result.third);
			return;
		}

		switch (requestCode) {
        // E-Poster login: 200 opens the poster. 404 clears the local E-Poster login and opens the
        // name-card check screen. 409 asks whether to force a logout, and first remembers the
        // stored login ID for the follow-up logout-then-login request.
        case REQUEST_EPOSTER_LOGIN:
        	switch (result.second) {
        	case "200":
        		startEPosterActivity();
        		break;
        	case "404":
        		NameCardStatus.logout(activity, NameCardStatus.TYPE_EPOSTER);
        		startPosterVPWCheckActivity();
        		break;
            case "409":
            	mTempNameCardLoginId = NameCardStatus.getLoginId(activity, NameCardStatus.TYPE_EPOSTER);
                showConfirmDialog(mTempNameCardLoginId, REQUEST_EPOSTER_CONFIRM);
                break;
        	default:
                mAlertDialog = Common.showAlertDialog(activity, "", result.third);
        		break;
        	}
        	break;
        // Reply to the forced logout-then-login. On 200 the remembered ID becomes the local login
        // before the poster opens; an empty remembered ID ends here with nothing shown.
        case REQUEST_EPOSTER_LOGOUT:
        	switch (result.second) {
        	case "200":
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
                mAlertDialog = Common.showAlertDialog(activity, "", result.third);
        		break;
        	}
        	break;
        // Same pattern as E-Poster, for text download; the continuation saves mPendingICTextUrl
        // through downloadPdfFile.
        case REQUEST_TEXTDL_LOGIN:
        	switch (result.second) {
        	case "200":
        		downloadPdfFile(mPendingICTextUrl);
        		break;
        	case "404":
        		NameCardStatus.logout(activity, NameCardStatus.TYPE_TEXT_DOWNLOAD);
        		startLuncheonICPWCheckActivity();
        		break;
            case "409":
            	mTempNameCardLoginId = NameCardStatus.getLoginId(activity, NameCardStatus.TYPE_TEXT_DOWNLOAD);
                showConfirmDialog(mTempNameCardLoginId, REQUEST_TEXTDL_CONFIRM);
                break;
        	default:
                mAlertDialog = Common.showAlertDialog(activity, "", result.third);
        		break;
        	}
        	break;
        case REQUEST_TEXTDL_LOGOUT:
        	switch (result.second) {
        	case "200":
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
                mAlertDialog = Common.showAlertDialog(activity, "", result.third);
        		break;
        	}
        	break;
        // Paid-seminar login goes on to the payment check on 200. On 404 every local name-card
        // login is cleared (logoutAll), not only this service's, before the check screen opens.
        case REQUEST_PAID_SEMINAR_LOGIN:
        	switch (result.second) {
        	case "200":
        		checkPayment();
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
                mAlertDialog = Common.showAlertDialog(activity, "", result.third);
        		break;
        	}
        	break;
        case REQUEST_PAID_SEMINAR_LOGOUT:
        	switch (result.second) {
        	case "200":
        		if (!StringUtils.isEmpty(mTempNameCardLoginId)) {
        			NameCardStatus.login(activity, 7, mTempNameCardLoginId);
        			checkPayment();
        		}
        		break;
        	case "404":
        		NameCardStatus.logout(activity, 7);
        		showPaidSeminarPWCheckActivity();
        		break;
        	default:
                mAlertDialog = Common.showAlertDialog(activity, "", result.third);
        		break;
        	}
        	break;
        // Payment reply: 200 shows the seminar, 402 shows the not-purchased message, 404 clears
        // all local logins and opens the check screen, and anything else shows the server text.
        case REQUEST_PAID_SEMINAR_PAYMENT:
        	switch (result.second) {
        	case "200":
        		showPaidSeminar();
        		break;
        	case "402":
                mAlertDialog = AlertDialogUtils.showMessageDialog(
                		mAlertDialog, activity, AlertDialogUtils.SEMINAR_NOT_PURCHASED);
        		break;
        	case "404":
        		NameCardStatus.logoutAll(activity);
        		showPaidSeminarPWCheckActivity();
        		break;
        	default:
                mAlertDialog = Common.showAlertDialog(activity, "", result.third);
        		break;
        	}
        	break;
		 }
	}

	@Override
	public void onCancelledNameCardServer(Tuple3<Integer, String, String> result, int requestCode) {
		// Only the progress dialog is closed; no pending URL or login ID is reset, so the same
		// action can be tried again.
		MyScheProgressDialog.dismiss(mProgressDialog);
	}

	// ファイルダウンロードの初期化
	private void initFileDownload(Bundle savedInstanceState) {
		// Download tracking has two states: 10 waits for the ViewModel to report running, and 11
		// means a run is shown with a progress dialog. LiveData re-delivers its last value to a
		// new observer, so restoring 10 after a finished download keeps that DONE from being
		// handled twice, while a restored 11 still gets its result.
		mCommStatus = (savedInstanceState != null) ? savedInstanceState.getInt(CC_FILE_DOWNLOAD_COMM_STATUS,
				10) : 10;
		FileDownloadShowViewModel model = new ViewModelProvider(this).get(FileDownloadShowViewModel.class);
		// The observer is bound to the fragment's own lifecycle, so updates stop after onDestroy
		// and resume for the re-created instance.
		model.getCommStatusData().observe(this, commStatusDto -> {
			// キャンセル済みの場合は状態を戻す
			FileDownloadShowViewModel m = new ViewModelProvider(this).get(FileDownloadShowViewModel.class);
			// A cancelled task resets tracking to 10 and ignores the update, so no error or result
			// dialog follows a user cancel.
			if (m.isCancelled()) {
				mCommStatus = 10;
				return;
			}

			if (getActivity() == null) {
				return;
			}

			if (commStatusDto != null) {
				// In state 10 only RUNNING matters: it switches to 11 and shows a fresh progress
				// dialog. DONE arriving in state 10 is ignored.
				switch (mCommStatus) {
				case 10:
					if (commStatusDto.mStatus == FileDownloadShowViewModel.STATUS_RUNNING) {
						mCommStatus = 11;
						MyScheProgressDialog.dismiss(mProgressDialog);
						showProgressDialog();
					}
					break;

				// In state 11, RUNNING re-shows the dialog (for example after re-creation, when
				// the old one is gone). DONE returns to 10 before handling the result, so a later
				// re-delivery of the same value is skipped by the state-10 branch.
				case 11:
					switch (commStatusDto.mStatus) {
					case FileDownloadShowViewModel.STATUS_RUNNING:
						MyScheProgressDialog.dismiss(mProgressDialog);
						showProgressDialog();
						break;

					case FileDownloadShowViewModel.STATUS_DONE:
						MyScheProgressDialog.dismiss(mProgressDialog);
						mCommStatus = 10;
						// Unchecked cast: the finished task's result is taken to be the (code,
						// message, Uri) tuple that onPostExecuteDownloadFile reads.
						onPostExecuteDownloadFile((Tuple3<Integer, String, Uri>) commStatusDto.mResult);
						break;
					}
					break;
				}
			} else {
				// A null update while tracking drops back to 10 with no result handled.
				if (mCommStatus == 11) {
					mCommStatus = 10;
				}
			}
		});
	}

	// Activity Result のセットアップ。すべてまとめてここで行う事。
	private void setActivityResults() {
		// downloadPdfFile launches this with the suggested file name. A chosen destination starts
		// the actual download; a cancelled picker returns null, nothing happens, and mDownloadUri
		// stays set.
		mCreateDocResultLauncher = registerForActivityResult(new CreatePdfARContract(), uri -> {
			if (uri != null) {
				mDestinationUri = uri;
				startPdfDownload();
			}
		});

		// The name-card check screens return here; only RESULT_OK counts, and the request code
		// they were launched with picks the action to resume.
		mNameCardResultLauncher = registerForActivityResult(new AuthenticateNCARContract(), result -> {
			if (result.getResultCode() == Activity.RESULT_OK) {
				switch (result.getRequestCode()) {
				case REQUEST_EPOSTER_LOGIN:
					startEPosterActivity();
					break;
				case REQUEST_PAID_SEMINAR_NC_CHECK:
					showPaidSeminar();
					break;
				case REQUEST_IC_TEXT_DOWNLOAD:
					if (!StringUtils.isEmpty(mPendingICTextUrl)) {
						downloadPdfFile(mPendingICTextUrl);
					}
					break;
				default:
				}
			}
		});

		// After LoginActivity returns the isLogin extra as true, Q&A opens for mSessionId.
		// startQAActivity stored that value before launching login, and it survives re-creation
		// through the saved state.
		mLoginResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
			if (result.getResultCode() == Activity.RESULT_OK) {
				Intent intent = result.getData();
				if (intent != null && intent.getBooleanExtra("isLogin", false)) {
					// ログイン成功
					startQAActivity(mSessionId, mEndaiId);
				}
			}
		});
	}

    /**
     * PDFダウンロードURIのハンドルキー
     */
    private final String CC_KEY_PDF_DOWNLOAD_URI = "pdf_download_uri";

	/**
	 * PDF保存先ファイルのUri のハンドルキー
	 */
	private final String CC_KEY_PDF_DESTINATION_URI = "pdf_destination_uri";

	/**
	 * PDF内部URIキー
	 */
	private final String CC_KEY_PDF_INNER_URI = "pdf_inner_uri";

	/**
	 * IC Text URLキー
	 */
	private final String CC_KEY_IC_TEXT_URL = "ic_text_url";

	/**
	 * PDF表示をアプリを使うかどうかのキー
	 */
	private final String CC_KEY_PDF_SHOW_BY_APP = "pdf_show_by_app";

	/**
	 * Name Cardログイン ID(一時的な保存のため)
	 */
	private final String CC_KEY_TEMP_NAME_CARD_ID = "temp_name_card_id";

	/**
	 * セッションIDキー
	 */
	private final String CC_KEY_SESSION_ID = "session_id";

	/**
	 * PDFダウンロードのURI
	 */
	private Uri mDownloadUri;

	/**
	 * PDFダウンロード保存先ファイルURI
	 */
	private Uri mDestinationUri;

	/**
	 * SAFの結果を受け取るためのランチャーオブジェクト
	 */
	private ActivityResultLauncher<String> mCreateDocResultLauncher;

	/**
	 * 認証アクティビティからの結果を受け取るためのランチャーオブジェクト
	 */
	private ActivityResultLauncher<Intent> mNameCardResultLauncher;

	/**
	 * ログインアクティビティからの結果を受け取るためのランチャーオブジェクト
	 */
	private ActivityResultLauncher<Intent> mLoginResultLauncher;

	/**
	 * PDFダウンロード中プログレスダイアログ
	 */
	private MyScheProgressDialog mProgressDialog;

	/**
	 * Task
	 */
	private HttpAsync mTask;

	/**
	 * ダウンロードモード
	 */
	private int mCommStatus;

	/**
	 * PDFダウンロード完了後にアプリで表示するかどうか
	 */
	private boolean mShowPdfByApp = false;

	// BUNDLEキー
	private final String BUNDLE_POSTER_URL = "poster_url";

	// リクエストコード
	private static final int REQUEST_EPOSTER_AUTH = 1;
    /**
     * Compared in onDismiss: when a dialog closes with this code, the saved PDF is opened.
     */
    private static final int REQUEST_PDF_SAVE_DOWNLOAD = 6;
    /**
     * Used for the text-download password dialog, the name-card check launcher and
     * onPasswordPassed. It has the same value as REQUEST_PAID_SEMINAR_PAYMENT, but the two are
     * compared in different switches.
     */
    private static final int REQUEST_IC_TEXT_DOWNLOAD = 7;

	/**
	 * Filled from trn_endai by setAbstractWebView; the thumbnail click and the WebID Q&A path pass
	 * it to showEPoster.
	 */
	private String mEPosterUrl = null;
    private String mEPosterThumb = null;
    /**
     * True when EventUtils allows the E-Poster thumbnail for the row's e_poster value; together
     * with a non-empty item code it decides shouldShowFloatThumbnail.
     */
    private boolean mIsEPoster = false;
    /**
     * Schedule fields from the session query, read again whenever the ongoing icon is recomputed.
     * An mPkMstNittei of 99 is handled apart throughout: no time text, no date link, and the map
     * intent carries the value.
     */
    private int mPkMstNittei;
    private String mStartTime;
    private String mEndTime;

    /**
     * Passed to KeisikiListActivity when a keisiki: link is tapped.
     */
    private int mPkMstKeisiki = 0;

    private String mKaisaibiNaibu;

    /**
     * アイテムコード文字列
     */
    private String mItemCds = null;

    /**
     * 有料セミナーサムネイルURL
     */
    private String mPaidSeminarThumb = null;

    /**
     * 参照先URL
     */
    private String mReferenceUrl = null;

    /**
     * 参照先URLの種別区分
     */
    private int mReferenceUrlType = 0;

    /**
     * アラートダイアログ
     */
    private AlertDialog mAlertDialog = null;

	/**
	 * 仮登録ログイン ID
	 */
	private String mTempNameCardLoginId = null;

    /**
     * Confirm codes (1–3), name-card request codes (1–8) and the password code 9 are compared in
     * separate switches, so equal values such as REQUEST_EPOSTER_CONFIRM and REQUEST_EPOSTER_LOGIN
     * both being 1 do not collide.
     */
    private static final int REQUEST_PAID_SEMINAR_CONFIRM = 3;
    private static final int REQUEST_EPOSTER_CONFIRM = 1;
    private static final int REQUEST_TEXTDL_CONFIRM = 2;
    private static final int REQUEST_EPOSTER_LOGIN = 1;
    private static final int REQUEST_TEXTDL_LOGIN = 3;
    private static final int REQUEST_PAID_SEMINAR_LOGIN = 5;
    private static final int REQUEST_EPOSTER_LOGOUT = 2;
    private static final int REQUEST_TEXTDL_LOGOUT = 4;
    private static final int REQUEST_PAID_SEMINAR_LOGOUT = 6;
    private static final int REQUEST_PAID_SEMINAR_PAYMENT = 7;
    private static final int REQUEST_PAID_SEMINAR_NC_CHECK = 8;
    private static final int REQUEST_PAID_SEMINAR_PW = 9;

	/**
	 * セッションID
	 */
	private int mSessionId;

	/**
	 * サムネイル情報DTO
	 */
	private ThumbnailDTO mThumbnailDTO;

    /**
     * WebViewで使用するJavaScriptクラス
     */
	class JavaScriptInterface {
		/**
		 * Maps a 1-based position in the page to the raw database name. They are filled while the
		 * HTML is built, so a tap on the Nth moderator or author link searches by that name rather
		 * than by the displayed string with its post.
		 */
		private SparseArray<String> SikaiNames_ = null;
		private SparseArray<String> ChoshaNames_ = null;

		/**
		 * The hosting Activity passed in by setAbstractWebView; back() casts it to
		 * AbstractsActivity.
		 */
		Context context_;

		/**
		 * コンストラクタ
		 * @param context
		 */
		JavaScriptInterface(Context context) {
			context_ = context;
			SikaiNames_ = new SparseArray<String>();
			ChoshaNames_ = new SparseArray<String>();
		}

		/**
		 * 司会者の名前を保存する。ZATYO側からの操作で利用する。
		 * @param no 司会者の番号
		 * @param name 司会者の名前
		 */
		@JavascriptInterface
		public void setSikaiName(int no, String name) {
			// setAbstractWebView calls this directly from Java while building the page; the
			// annotation also exposes it to the page's script.
			SikaiNames_.put(no, name);
		}

		/**
		 * 演者の名前を保存する。CHOSHA側からの操作で利用する。
		 * @param no 演者の番号
		 * @param name 演者の名前
		 */
		@JavascriptInterface
		public void setChoshaName(int no, String name) {
			ChoshaNames_.put(no, name);
		}

		/**
		 * 会場情報を表示する
		 * @param kaijoNo 会場番号
		 */
		@JavascriptInterface
		public void showKaijo(String kaijoNo) {
			// A hall present in the hall master opens the pin map, with mPkMstNittei added only
			// when it is 99. Otherwise the list of sessions held in that hall opens. A non-numeric
			// number makes parseInt throw.
			if (StringUtils.isEmpty(kaijoNo)) {
				return;
			}

			Intent intent = null;
			if (MstKaijo.isExistKaijo(context_, Integer.parseInt(kaijoNo))) {
				intent = new Intent(context_, PinDropMapActivity.class);
				intent.putExtra("no", Integer.parseInt(kaijoNo));
    			// 企画セッション対応
    			if (mPkMstNittei == 99) {
    				intent.putExtra("pkMstNittei", mPkMstNittei);
    			}
			} else {
				intent = KaijoKaisaiSessionListActivity.createIntent(
                        context_, Integer.parseInt(kaijoNo));
			}
			if (intent != null && context_ != null) {
				context_.startActivity(intent);
			}
		}

		/**
		 * セッション情報の表示
		 * @param sno セッション番号
		 */
		@JavascriptInterface
		public void showSession(String sno) {
			// セッション情報の表示
			Intent intent = new Intent(context_, SessionInfoActivity.class);
			// sno is the session key that setAbstractWebView wrote into the session link;
			// SessionInfoActivity receives it as the text extra.
			intent.putExtra("text", sno);
			context_.startActivity(intent);
		}

		/**
		 * 司会者の番号に対応する名前で検索画面を呼び出す。
		 * @param sno 司会者の番号
		 */
		@JavascriptInterface
		public void searchSessionByZatyo(String sno) {
			// The number is the position carried by the zatyo link. SparseArray.get returns null
			// for a position that was never registered, and that null is handed to createIntent.
			Intent intent = ZachoEnjaPostActivity.createIntent(
					context_,
					SikaiNames_.get(Integer.parseInt(sno))
					);
			if (intent != null) {
				context_.startActivity(intent);
			}
		}

		/**
		 * 演者の番号に対応する名前で検索画面を呼び出す。
		 * @param sno 演者の番号
		 */
		@JavascriptInterface
		public void searchEndaiByChosha(String sno) {
			Intent intent = ZachoEnjaPostActivity.createIntent(
					context_,
					ChoshaNames_.get(Integer.parseInt(sno))
					);
			if (intent != null) {
				context_.startActivity(intent);
			}
		}

		/**
		 * 図表を表示する
		 * @param imgFileName 図表の画像ファイル名
		 */
		@JavascriptInterface
		public void showChart(String imgFileName) {
			// Uses the fragment's own startActivity, unlike the other bridge methods that go
			// through context_, so it needs the fragment to be attached.
			Intent intent = ZuhyoActivity.createAbstractIntent(context_, imgFileName);
			if (intent != null) {
				startActivity(intent);
			}
		}

		/**
		 * 分野リストを表示する
		 * @param bunyaId 分野ID
		 */
		@JavascriptInterface
		public void showBunyaList(String bunyaId) {
			// bunyaId is the pk_mst_bunya value written into the bunya link.
			Intent intent = BunyaListActivity.createIntent(
					context_, Integer.parseInt(bunyaId));
			context_.startActivity(intent);
		}

		/**
		 * 前画面に戻る
		 */
		@JavascriptInterface
		public void back() {
            ((AbstractsActivity) context_).finish();
		}
	} // JavaScriptInterfaceクラス

	/**
	 * アブストラクトのwebviewを表示する。
	 * @param endaiId アブストラクトID
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setAbstractWebView(String endaiId) {
		// Builds the whole page as one string. The template is read, braced placeholders are
		// replaced step by step from two main queries and several follow-up queries, and the
		// result is loaded with the bridge attached as Android. The bridge object is filled with
		// names during the build, so it must exist before the replacements.
		Activity activity = getActivity();
		final JavaScriptInterface jsi = new JavaScriptInterface(activity);

		// テンプレートを読み込む
		StringBuffer sb = FileUtils.readFromHtmlDirSBuf(activity, ResourceConverter.convertFile("shoroku_ja.html"));

		// One readable database serves all queries below. It is closed only after the
		// related-presentation and keyword replacements, which still need it.
		SQLiteOpenHelper helper = new MySQLiteOpenHelper(activity);
		SQLiteDatabase db = helper.getReadableDatabase();

		String shorokuSQL = "SELECT endai_number, endai_name, shoroku, fk_trn_session, imgfile_name1, imgfile_name2, kyodo_clear, pk_mst_bunya, bunya_name, e_poster, e_poster_url, e_poster_thumb, pdffile_name, related_presentation, keywords, profile, related_websites, item_cd, reference_url, reference_url_type, paid_seminar_thumb FROM trn_endai LEFT OUTER JOIN mst_bunya ON trn_endai.fk_mst_bunya = mst_bunya.pk_mst_bunya WHERE pk_trn_endai = ?";

		// moveToFirst is not checked, so the presentation row must exist. Column indexes follow
		// the SELECT order: for example, index 9 is e_poster and 10 is e_poster_url.
		Cursor csr = db.rawQuery(shorokuSQL, new String[] {endaiId});
		csr.moveToFirst();

		String endaiNumber = csr.getString(0);
		String endai = csr.getString(1);
		String shoroku = csr.getString(2);
		String fk_trn_session = csr.getString(3);
		String imgfile_name1 = csr.getString(4);
		String imgfile_name2 = csr.getString(5);
		String kyodo_clear = csr.getString(6);
		String bunya_id = csr.getString(7);
		String bunya = csr.getString(8);
		// Fields kept on the fragment (poster URL, thumbnails, item code, reference URL and type)
		// feed the thumbnail, paid-seminar and Q&A paths after the page is built.
		mEPosterUrl = csr.getString(10);
		mEPosterThumb = csr.getString(11);
		mIsEPoster = EventUtils.isShowEPosterThumbnail(activity, csr.getInt(9));
		String pdffile_name = csr.getString(12);
		String related_presentation = csr.getString(13);
		String keywords = csr.getString(14);
		String profile = csr.getString(15);
		String related_websites = csr.getString(16);
		mItemCds = csr.getString(17);
		mReferenceUrl = csr.getString(18);
		mReferenceUrlType = csr.getInt(19);
		mPaidSeminarThumb = csr.getString(20);
		csr.close();

		String resultHtml = "";
		// Resolves markers stored inside the abstract text: the class marker is removed, and the
		// image-path marker becomes a fixed remote image base.
		if (shoroku != null) {
			shoroku = shoroku.replaceAll("\\{elimgclass\\}", "");
			shoroku = shoroku.replaceAll("\\{elimgpass\\}", "http://www.event-host.example/i/elimg/");
		}

		String shorokuKaisaiSQL = "SELECT trn_session.session_name, trn_session.start_time, trn_session.end_time, mst_keisiki.keisiki_name, mst_nittei.kaisaibi, mst_kaijo.pk_mst_kaijo, mst_kaijo.kaijo_name, trn_session.kyosaisha_name, mg.gakkai_name, question, pk_mst_nittei, pk_mst_keisiki, trn_session.textdownload_name, kaisaibi_naibu FROM trn_session INNER JOIN mst_keisiki ON trn_session.fk_mst_keisiki = mst_keisiki.pk_mst_keisiki INNER JOIN mst_nittei ON trn_session.fk_mst_nittei = mst_nittei.pk_mst_nittei INNER JOIN mst_kaijo ON trn_session.fk_mst_kaijo = mst_kaijo.pk_mst_kaijo INNER JOIN mst_gakkai AS mg ON trn_session.fk_mst_gakkai = mg.pk_mst_gakkai WHERE pk_trn_session=?";
		// Inner joins mean that a session lacking its form, day, hall or society row yields no row
		// here, and with moveToFirst unchecked the getString calls then fail.
		csr = db.rawQuery(shorokuKaisaiSQL, new String[] {fk_trn_session});
		csr.moveToFirst();

		String session = csr.getString(0);
		String start_time = csr.getString(1);
		mStartTime = start_time;
		String end_time = csr.getString(2);
		mEndTime = end_time;
		String keisiki_name = csr.getString(3);
		String kaisaibi = csr.getString(4);
		String kaijo_id = csr.getString(5);
		String kaijo_name = csr.getString(6);
		String kyosaisha_name = csr.getString(7);
		String gakkai_name = csr.getString(8);
		int question = csr.getInt(9);
		mPkMstNittei = csr.getInt(10);
    	mPkMstKeisiki = csr.getInt(11);
		String textdownloadName = csr.getString(12);
		mKaisaibiNaibu = csr.getString(13);
		csr.close();

		// 最初にサムネイル情報をセットをしておく。
		mThumbnailDTO = new ThumbnailDTO((StringUtils.isEmpty(mItemCds)) ? mEPosterThumb : mPaidSeminarThumb,
                true, null);

		// Each placeholder is replaced even when its value is null, with an empty string, so none
		// of the markers handled here is left in the page.
		if (sb != null) {
			// {KAIJYO_LINK} becomes 1 unless mPkMstNittei is 99 and the hall ID is null or missing
			// from the hall master. For example, 99 with a known hall still gives 1, and any other
			// day gives 1 regardless.
			String html = sb.toString();
    		// 会場マスターにIDが存在しない場合は、リンクしない
			html = html.replace("{KAIJYO_LINK}", (mPkMstNittei != 99 || (kaijo_id != null && MstKaijo.isExistKaijo(db, Integer.parseInt(kaijo_id)))) ? "1" : "0");

			// フォントサイズ考慮
        	html = html.replace("{FONTSIZE}", Integer.toString(MyFontSize.getFontSize(activity)));

        	// Same icon choice as onStart. A null file sets {ONGOING_DISPLAY} to none; otherwise
        	// it becomes table-cell and {ONGOING_ICON} gets the file.
        	String img = KaisaiStatus.getIconFileName(activity, KaisaiStatus.getKaisaiStatus(
                    mPkMstNittei, mKaisaibiNaibu, start_time, end_time, EventUtils.isAfterCongress(requireContext())),
                    ResourceConverter.isJa() ? 16 : 32);
        	if (img == null) {
            	html = html.replace("{ONGOING_DISPLAY}", "none");
        	} else {
        		html = html.replace("{ONGOING_DISPLAY}","table-cell").replace("{ONGOING_ICON}", img);
        	}

    		if (keisiki_name != null) {
    			html = html.replace("{KEISHIKI}", keisiki_name);
    		} else {
    			html = html.replace("{KEISHIKI}", "");
    		}

    		// (2)セッション情報
        	html = html.replace("href=\"session://1\"", "href=\"javascript:Android.showSession('" + fk_trn_session + "');\"");
    		if (session != null) {
    			html = html.replace("{SESSION}", session);
    		} else {
    			html = html.replace("{SESSION}", "");
    		}

    		//a href="map://{KAIJONO}"
    		if (kaijo_id != null) {
    			// replaceAll takes a regex, hence the escaped colon, slashes and braces; the map
    			// link becomes a call to the bridge's showKaijo. Without a hall ID only the
    			// {KAIJONO} marker is removed, and the map scheme link stays.
    			html = html.replaceAll("href=\"map\\:\\/\\/\\{KAIJONO\\}\"", "href=\"javascript:Android.showKaijo('" + kaijo_id + "');\"");
    		} else {
    			html = html.replaceAll("\\{KAIJONO\\}", "");
    		}
    		if (kaijo_name != null) {
    			html = html.replace("{KAIJO}", kaijo_name);
    		} else {
    			html = html.replace("{KAIJO}", "");
    		}

    		if (kaisaibi != null) {
    			html = html.replace("{STARTDATE}", kaisaibi);
    		} else {
    			html = html.replace("{STARTDATE}", "");
    		}

    		// Time text: both times give "start - end", a start alone gives "start - ", and
    		// mPkMstNittei 99 always blanks it. For example, 09:00 and 10:30 give "09:00 - 10:30".
    		// {DATE_LINK} follows the same 99 rule.
    		if (mPkMstNittei != 99) {
    			if (start_time != null && end_time != null) {
        			html = html.replace("{STARTTIME}", start_time + " - " + end_time);
    			} else if (start_time != null) {
        			html = html.replace("{STARTTIME}", start_time + " - ");
    			} else {
        			html = html.replace("{STARTTIME}", "");
    			}
    		} else {
    			html = html.replace("{STARTTIME}", "");
        	}

    		html = html.replace("{DATE_LINK}", (mPkMstNittei != 99) ? "1" : "0");

        	// The society name is shown only when Gakkai.isMultiGakkai is true for this database
        	// and the name is present.
        	if (Gakkai.isMultiGakkai(db) && gakkai_name != null) {
        		html = html.replace("{GAKKAINAME}", gakkai_name);
        	} else {
        		html = html.replace("{GAKKAINAME}", "");
        	}

        	if (kyosaisha_name != null) {
    			html = html.replace("{KYOSAI}", kyosaisha_name);
    		} else {
    			html = html.replace("{KYOSAI}", "");
    		}

    		html = html.replace("{KYOTYOCLR}", (kyodo_clear != null) ? kyodo_clear : "");

        	//{LIVE_ONDEMAND_THUMB} は今はダミー
        	html = html.replace("{LIVE_ONDEMAND_THUMB}", "");

    		//textfile_name
    		html = html.replace("{TEXTFILE_NAME}", (EventUtils.isShowTextDLBtn(activity, pdffile_name)) ? pdffile_name : "");
    		// The file name and the button label use the same isShowTextDLBtn check, so the page
    		// gets both or neither.
    		html = html.replace("{TEXTBUTTON_NAME}", (EventUtils.isShowTextDLBtn(activity, pdffile_name)) ? textdownloadName : "");

    		// 司会者
			String sql;
    		int zatyoCount = 1;
    		sql = "SELECT post, sikai_name, shozoku_list FROM trn_sikai WHERE fk_trn_session=? ORDER BY display_order";
			csr = db.rawQuery(sql,
					new String[] {fk_trn_session});
			while (csr.moveToNext()) {
				String sikai = csr.getString(1);
				String sikai_sch = Common.toDisplayName(csr.getString(1));
				String shozokuList = csr.getString(2);
				if (sikai_sch != null && !sikai_sch.equals("")
						&& csr.getString(0) != null && !csr.getString(0).equals("")) {
					sikai_sch = (csr.getString(0) + "）" + sikai_sch);
				}
		        // When the displayed name is null, only the placeholder is blanked; the link and
		        // the name map stay unset for that position.
		        if (sikai_sch != null) {
					String zname = "{ZATYO"  + zatyoCount + "}";
		    		html = html.replace(zname, sikai_sch);
		    		html = html.replace("href=\"zatyo://" + zatyoCount + "\"", "href=\"javascript:Android.searchSessionByZatyo('"+ Integer.toString(zatyoCount) +"');\"");
		    		jsi.setSikaiName(zatyoCount,sikai);
		        } else {
					String zname = "{ZATYO"  + zatyoCount + "}";
		    		html = html.replace(zname, "");
		        }
				// Affiliation IDs in shozoku_list are resolved to names through TrnSikaiShozoku
				// and joined with "/". An empty lookup writes an empty string.
				if (!StringUtils.isEmpty(shozokuList)) {
					String zname = "{ZATYOSHOZOKU"  + zatyoCount + "}";
					List<String> shozokuNames = TrnSikaiShozoku.getShozokuNameList(db, Integer.parseInt(fk_trn_session), shozokuList);
					if (shozokuNames != null && !shozokuNames.isEmpty()) {
						StringUtils.toPlainTextList(shozokuNames);
			            shozokuList = StringUtils.buildSeparaterString(shozokuNames, "/", "", "", null);
					} else {
						shozokuList = "";
					}
		    		html = html.replace(zname, shozokuList);
				} else {
					String zname = "{ZATYOSHOZOKU"  + zatyoCount + "}";
		    		html = html.replace(zname, "");
				}
				++zatyoCount;
			}
			// After the loop, \{ZATYO.*\} removes markers beyond the row count. Because .* is
			// greedy up to the last brace on the same line, the template has to keep these markers
			// clear of other braced content on their line.
			csr.close();

			// もし、空だったら削除
			html = html.replaceAll("\\{ZATYO.*\\}", "");

	    	if (endaiNumber != null) {
				html = html.replace("{ENDAINO}", endaiNumber);
			} else {
				html = html.replace("{ENDAINO}", "");
			}
	    	if (bunya_id != null) {
	    		html = html.replace("href=\"bunya://1\"", String.format("href=\"javascript:Android.showBunyaList('%s');\"", bunya_id));
	    	}
	    	if (endai != null) {
				html = html.replace("{ENDAI}", endai);
			} else {
				html = html.replace("{ENDAI}", "");
			}
	    	if (bunya != null) {
				html = html.replace("{BUNYA}", bunya);
			} else {
				html = html.replace("{BUNYA}", "");
			}

	    	// The value written to {QAICON}: with a floating thumbnail it is 4 for a portrait
	    	// poster and 2 for landscape, or 0 when MySociety.isJNSHideThumnail is true. Without a
	    	// thumbnail, question 1 or 2 gives 1 and anything else 0. For example, an E-Poster row
	    	// with question 1 and a landscape poster gives 2.
	    	int qaicon;
	    	if (shouldShowFloatThumbnail()) {
	    		if (!MySociety.isJNSHideThumnail(activity)) {
	    			qaicon = isEposterPortrait(activity) ? 4 : 2;
	    		} else {
	    			qaicon = 0;
	    		}
	    	} else if (question == 1 || question == 2) {
	    		qaicon = 1;
	    	} else {
	    		qaicon = 0;
	    	}

	    	html = html.replace("{QAICON}", Integer.toString(qaicon));

			// 演者
    		int choshaCount = 1;
    		// Authors fill {CHOSHA1}… in display_order, like moderators. The hosoku column is
    		// appended to the display string when not null, and the raw chosha_name is registered
    		// for the search link.
    		sql = "SELECT post, chosha_name, shozoku_list, hosoku FROM trn_chosha WHERE fk_trn_endai=? ORDER BY display_order";
			csr = db.rawQuery(sql, new String[] {endaiId});
			while (csr.moveToNext()) {
				String chosha = csr.getString(1);
				String chosha_sch = Common.toDisplayName(csr.getString(1));
				if (chosha_sch != null && !chosha_sch.equals("")
						&& csr.getString(0) != null && !csr.getString(0).equals("")) {
					chosha_sch = (csr.getString(0) + "）" + chosha_sch);
				}
				// 所属取得
				String shozokuList = csr.getString(2);
				if (chosha_sch != null) {
					String cname = "{CHOSHA"  + choshaCount + "}";
		    		html = html.replace(cname, chosha_sch + (csr.isNull(3) ? "" : csr.getString(3)));
		    		html = html.replace("href=\"chosha://" + choshaCount + "\"", "href=\"javascript:Android.searchEndaiByChosha('"+ Integer.toString(choshaCount) +"');\"");
		    		jsi.setChoshaName(choshaCount,chosha);
		        } else {
					String cname = "{CHOSHA"  + choshaCount + "}";
		    		html = html.replace(cname, "");
		        }

				// Author affiliations are looked up against this presentation's ID. A
				// NumberFormatException from that lookup writes an empty string rather than
				// stopping the page.
				if (shozokuList != null) {
					String shozokuStr = "";
					try {
						List<String> shozokuNames = TrnChoshaShozoku.getShozokuNameList(db, Integer.parseInt(endaiId), shozokuList);
						if (shozokuNames != null && !shozokuNames.isEmpty()) {
							shozokuStr = StringUtils.buildSeparaterString(shozokuNames, "/", "", "", null);
						} else {
							shozokuStr = "";
						}
					} catch (NumberFormatException ex) {
						shozokuStr = "";
					}
					String cname = "{CHOSHASHOZOKU"  + choshaCount + "}";
					html = html.replace(cname, shozokuStr);
		        } else {
					String cname = "{CHOSHASHOZOKU"  + choshaCount + "}";
		    		html = html.replace(cname, "");
				}
				choshaCount += 1;
			}
			// {CHOSHAPOST} must be filled before the greedy \{CHOSHA.*\} cleanup, which would
			// otherwise erase it together with the unused {CHOSHAn} and {CHOSHASHOZOKUn} markers.
			csr.close();

			// (POST)
			html = html.replace("{CHOSHAPOST}", getPostNames(db, endaiId));

			// もし、空だったら削除
			html = html.replaceAll("\\{CHOSHA.*\\}", "");

			// (3)抄録本文
			if (!StringUtils.isEmpty(imgfile_name1)) {
				// With a face image, {SHOROKU} is replaced by an img tag followed by {SHOROKU}
				// again, so the later abstract replacement still finds its marker. Network mode
				// needs a connection and prefixes the face-picture URL from SysSettei; when
				// offline it adds nothing.
				if (EventUtils.isShorokuFaceImageAtNetwork(activity)) {
					// ネットワークの顔画像
					if (Common.isConnected(activity)) {
						String shorokuhiretu = "<img src=\"";
						shorokuhiretu += SysSettei.getShorokuFacePictureUrl(db);
						shorokuhiretu += imgfile_name1;
						shorokuhiretu += "\" style=\"float:left; width:100px; margin:3px 10px 5px 0;\"/>";
						shorokuhiretu += "{SHOROKU}";
						html = html.replace("{SHOROKU}", shorokuhiretu);
					}
				} else {
					// ローカルの顔画像
					String shorokuhiretu = "<img src=\"";
					shorokuhiretu += imgfile_name1;
										shorokuhiretu += "?t=";
										// The timestamp query makes each load a distinct URL, so
										// the WebView does not reuse an earlier copy of a local
										// file with the same name.
										shorokuhiretu += new SimpleDateFormat("yyyyMMddHHmmsss").format(new Date());
					shorokuhiretu += "\" style=\"float:left; width:100px; margin:3px 10px 5px 0;\"/>";
					shorokuhiretu += "{SHOROKU}";
					html = html.replace("{SHOROKU}", shorokuhiretu);
				}
			}

			// imgfile_name2 is either an image, shown under the text with a tap calling showChart,
			// or a PDF, shown as a poster button link; any other type clears the marker. This
			// markup is written with backslash-escaped quotes, unlike the face-image markup.
			String shorokuzuhyou = "";
			if (imgfile_name2 != null && !imgfile_name2.equals("")) {
				if (FileUtils.isImageFile(imgfile_name2)) {
					String localimage = "";
					String table = "sys_settei";
					String[] columns = new String[1];
					columns[0] = "chart_url";
					String selection = "pk_sys_settei=?";
					String[] selectionArgs = new String[1];
					selectionArgs[0] = "3";
					String groupBy = null;
					String having = null;
					String orderBy = null;
					// chart_url is read from sys_settei row 3. An empty value uses imgfile_name2
					// as is; a set value is prefixed to it and needs a connection.
					Cursor csr2 = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
					if (csr2.moveToFirst()) {
						localimage = csr2.getString(0);
						if (!StringUtils.isEmpty(localimage)) {
					        // ネットワークに接続済みか
				            if (Common.isConnected(activity)) {
				            	shorokuzuhyou = "<div style=\\\"clear:both;margin:10px 0px 0px 0px;\\\"><img src=\\\"";
								shorokuzuhyou +=localimage;
								shorokuzuhyou += imgfile_name2;
				            	shorokuzuhyou += "\\\" style=\\\"max-width:100%;\\\" onclick=\\\"Android.showChart('" + imgfile_name2 +"');\\\" /></div>";
								html = html.replace("{IMGFILE_NAME2}",shorokuzuhyou);
				            } else {
								// Offline with a remote chart base, a notice box is appended after
								// the abstract through {SHOROKU}, and the chart marker is cleared.
								shorokuzuhyou = "{SHOROKU}" +
				                		 "<div style=\"clear:both;margin:0px 10px 0px 10px; text-align:center;height:50px;border:solid 1px #999999;padding-top:20px;\">" +
				                		 activity.getString(ResourceConverter.convertId(R.string.ja_shorokuNeedInternet)) +
				                		 "</div>";
								html = html.replace("{SHOROKU}", shorokuzuhyou);
								html = html.replace("{IMGFILE_NAME2}","");
				            }
						} else {
							shorokuzuhyou = "<div style=\\\"clear:both;margin:10px 0px 0px 0px;\\\"><img src=\\\"";
							shorokuzuhyou += imgfile_name2;
							shorokuzuhyou += "\\\" style=\\\"max-width:100%;\\\" onclick=\\\"Android.showChart('" + imgfile_name2 +"');\\\" /></div>";
							html = html.replace("{IMGFILE_NAME2}",shorokuzuhyou);
						}
					} else {
						shorokuzuhyou = "<div style=\\\"clear:both;margin:10px 0px 0px 0px;\\\"><img src=\\\"";
						shorokuzuhyou += imgfile_name2;
						shorokuzuhyou += "\\\" style=\\\"max-width:100%;\\\" onclick=\\\"Android.showChart('" + imgfile_name2 +"');\\\" /></div>";
						html = html.replace("{IMGFILE_NAME2}",shorokuzuhyou);
					}
					csr2.close();
				} else if (FileUtils.isPdf(imgfile_name2)) {
					//PDFファイル
	            	shorokuzuhyou = "<br style=\\\"clear:left;\\\"><div style=\\\"text-align:center;\\\"><a href=\\\"";
					// The link is the chart URL from SysSettei (when set) plus the file name.
					// Tapping it goes through urlLoading: an http(s) link ending in a PDF reaches
					// showPdf, and a file link with a PDF name reaches showPdfFile.
					String fileUrl = SysSettei.getChartUrl(activity);
		            if (!StringUtils.isEmpty(fileUrl)) {
		            	shorokuzuhyou += fileUrl;
		            }
					shorokuzuhyou += imgfile_name2;
					shorokuzuhyou += "\\\"><img src=\\\"bt_poster_app_ja.png\\\" style=\\\"margin:auto;width:220px;\\\"></a></div>";
					html = html.replace("{IMGFILE_NAME2}",shorokuzuhyou);
				} else {
					//画像でもPDFでもない場合の処理
					html = html.replace("{IMGFILE_NAME2}", "");
				}
			} else {
				html = html.replace("{IMGFILE_NAME2}", "");
			}

			// Final {SHOROKU} replacement. It has to come after the face-image and offline-notice
			// steps, because both put the marker back.
			html = html.replace("{SHOROKU}", (shoroku != null) ? shoroku : "");

			// {SHOROKU_EMPTY} becomes 1 only when the text and both image names are empty;
			// otherwise the marker is left for the template.
			if (StringUtils.isEmpty(shoroku) && StringUtils.isEmpty(imgfile_name1) && StringUtils.isEmpty(imgfile_name2)) {
	    	   // 本文なし・画像(number1)なし・画像(number2)なし
	    	   html = html.replace("{SHOROKU_EMPTY}", "1");
			}

	    	// The remaining steps edit this buffer in place through Common.replaceSB and
	    	// setRelatedPresentations before it turns back into a string.
	    	StringBuilder buf = new StringBuilder(html);

			// a.関連する演題
	    	setRelatedPresentations(db, buf, related_presentation);

			// b.関連するWEBサイト
			Common.setRelatedWebSites(activity, buf, related_websites, false);

			// c.キーワード
			Common.replaceSB("{KEYWORDS_TITLE}", SysGakkaiSettei.getKeywords(db), buf);
			Common.replaceSB("{KEYWORDS}", keywords, buf);

			// d.プロフィール
			Common.replaceSB("{PROFILE}", profile, buf);

			// e.分野
			Common.replaceSB("{FIELD}", ResourceConverter.convertString(activity, 1, R.string.ja_prompt_bunya), buf);

			// 紙のイベントの場合、リンク無効
            String disableLink = (EventUtils.isPaperEvent(db)) ? "1" : "0";
			// Paper events get 1 in {DATETIME_PLACE_DISABLE}, others 0.
			Common.replaceSB("{DATETIME_PLACE_DISABLE}", disableLink, buf);

	    	html = buf.toString();

	    	// もし、空だったら削除
	    	html = html.replaceAll("\\{RELPRE_ID.*\\}", "");

			// Every query has run by this point. After closing, {INTERNET_CONNECT} becomes 0 only
			// when offline and imgfile_name2 carries a protocol, that is, when the chart would
			// need the network.
			db.close();

    	    // ネットワークに接続済みか
		    if (!(Common.isConnected(activity)) && Common.hasProtocol(imgfile_name2)) {
		    	// インターネット未接続であれば図表を非表示にする
		    	html = html.replace("{INTERNET_CONNECT}", "0");

		    } else {
		    	// インターネット接続中なので通常通り表示
		    	html = html.replace("{INTERNET_CONNECT}", "1");
		    }

			resultHtml = html;
		}

		// 共同執筆者の見出し
		resultHtml = resultHtml.replace("{CO-AUTHOR}", getCoAuthorTitle());

		// The HTML is fully built before this check. With no view the page is dropped, but the
		// fields read from the database are already set.
		View rootView = getView();
		if (rootView == null) {
			return;
		}

		WebView wv = rootView.findViewById(R.id.abstractView);
		// The cache is cleared including disk files, so images are not served from an earlier
		// load.
		wv.clearCache(true);

		MyCompatUtils.setWebViewVerticalScrollbarOverlay(wv);
		MyCompatUtils.setWebviewForceDark(wv, activity);
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// JavaScript is needed for the bridge and for the injected read-status, icon and font
		// scripts. File access lets local images resolve against the base URL.
		webSettings.setAllowFileAccess(true);

		// The name Android matches the javascript:Android.* calls written into the HTML above.
		wv.addJavascriptInterface(jsi, "Android");

    	// Final copies of the times for the anonymous client; the sametime link uses these
    	// captured values.
    	final String startTime = start_time;
    	final String endTime = end_time;

		wv.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// Read status is applied again once the page exists, since the call from onStart
				// may run before loading finishes.
				showReadStatus();
			}

	    	// Both overloads route to urlLoading: the String form is the one called on older
	    	// platform versions and the WebResourceRequest form on newer ones.
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	return urlLoading(url);
	    	}

	    	@Override
	    	public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
	    		final String url = request.getUrl().toString();
	    		return urlLoading(url);
	    	}

	    	// Returning true means the app handled the link and the WebView does not navigate.
	    	// Non-web schemes: textdownload starts the gated text download; sametime lists
	    	// sessions in the same period; a file link to a PDF opens the internal viewer;
	    	// presentation and keisiki open their screens. Any other scheme is left to the
	    	// WebView.
	    	private boolean urlLoading(String url) {
	    		Uri uri = Uri.parse(url);
	    		String scheme = uri.getScheme();
                String lastPathSegment = uri.getLastPathSegment();
	    		if (!(scheme.equals("http") || scheme.equals("https"))) {
	    			if (scheme.equals("textdownload")) {
	    				// ICテキスト
	    				String urlBase = Common.getTextDlUrl(getActivity());
	    				url = urlBase + uri.getHost();
	    				mShowPdfByApp = true;
	    				mIsIcText = true;
	    				downloadIcText(url);
	    				return true;
	    			} else if (scheme.equals("sametime")
	    					&& mPkMstNittei != 99
	    					&& !StringUtils.isEmpty(startTime)
	    					&& !StringUtils.isEmpty(endTime)) {
	    				// 同時時間帯のセッション一覧
	    				Intent intent = TimePeriodSessionActivity.createIntent(
	    						getActivity(), mPkMstNittei, startTime, endTime);
	    				if (intent != null) {
	    					startActivity(intent);
	    				}
	    		    	// When day 99 or a missing time fails the sametime condition, the link
	    		    	// falls through to the later checks and ends in the final else, returning
	    		    	// false.
	    		    	return true;
	    			} else if (scheme.equals("file") && FileUtils.isPdf(lastPathSegment)) {
	    				showPdfFile(uri);
	    				return true;
	    			} else if (scheme.equals("presentation")) {
	    				// 関連する演題
	    		    	String endaiId = uri.getHost();
	    		    	startRelatedPresntation(endaiId);
	    		    	return true;
	    			} else if (scheme.equals("keisiki")) {
	    				// 形式ページへ遷移
	    				Intent intent = KeisikiListActivity.createIntent(getActivity(), mPkMstKeisiki);
	    				if (intent != null) {
	    					startActivity(intent);
	    				}
	    		    	return true;
	    			} else {
	    				return false;    // カスタムスキームのリンクもWebview内で表示する
	    			}
	    		}

	    		// A web link ending in a PDF is downloaded and shown in the app; any other web
	    		// link opens an external browser when UiUtils can build the intent.
	    		if (lastPathSegment != null && FileUtils.isPdf(lastPathSegment)) {
	    			showPdf(url);
	    			return true;
	    		}

				Intent browser = UiUtils.createIntentBrowser(url);
				if (browser != null) {
					startActivity(browser);
					return true;
				}
				return false;
	    	}
		});
		// The base URL from FileUtils.getBaseUrlImg lets relative image names resolve; about:blank
		// is given as the history URL.
		wv.loadDataWithBaseURL(FileUtils.getBaseUrlImg(getActivity()), resultHtml, "text/html", "UTF-8", "about:blank");


	    // Q&A機能について
		if (question == 1 || question == 2) {
			// The floating button is set up only for question 1 or 2. Its tag holds the session
			// ID, which the click handler reads. A non-numeric session key returns here, before
			// showThumbnail runs.
			int tffsession;
			try {
				tffsession = Integer.parseInt(fk_trn_session);
			} catch(NumberFormatException ex) {
				return;
			}

			// 「ミニtweet」ボタンのセット
			View.OnClickListener listener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (v.getTag() instanceof Integer) {
						startQAActivity((Integer) v.getTag(), mEndaiId);
					}
				}
			};

			ImageView imgview = rootView.findViewById(R.id.floatImageView);
			// With question 1 in qa_webid_mode, the button is hidden unless the presentation has a
			// contents URL. Otherwise it shows the Q&A image for 1 and the tweet image for 2.
			if (question == 1 && SysGakkaiSettei.flagsContains(requireContext(), "qa_webid_mode") &&
					!TrnEndai.hasContentsUrl(requireContext(), mEndaiId)) {
				imgview.setVisibility(View.GONE);
			} else {
				imgview.setVisibility(View.VISIBLE);
				imgview.setImageResource(question == 1 ?
					R.drawable.q_and_a_selector : R.drawable.tweet_btn_selector);
				imgview.setTag(tffsession);   // これをView.Tag に入れる
				imgview.setOnClickListener(listener);
			}
		}

		// サムネイルの表示
		showThumbnail();
	}

    /**
     * 発表者の見出しを取得する。
     * @param db DBオブジェクト
     * @param endaiId 演題ID
     * @return 発表者の見出し文字列
     */
    private String getPostNames(SQLiteDatabase db, String endaiId) {
		// Returns the joined post names from TrnChosha, using Common.getDokutenString for Japanese
		// and Common.getCommaString otherwise. With no posts, or an empty join, it returns the
		// configured speaker heading or the string resource.
		String postNames = SysGakkaiSettei.getString(requireContext(), SysGakkaiSettei.COL_SPEAKER_S);
		if (StringUtils.isEmpty(postNames)) {
			postNames = getString(ResourceConverter.convertId(R.string.ja_speakerEnja));
		}
		List<String> posts = TrnChosha.getPostListOrderByMstPost(db, endaiId);
		if (posts == null || posts.size() == 0) {
			return postNames;
		}

		String postListStr;
		if (ResourceConverter.isJa()) {
			postListStr = Common.getDokutenString(posts);
		} else {
			postListStr = Common.getCommaString(posts);
		}
		if (StringUtils.isEmpty(postListStr)) {
			return postNames;
		}

		return postListStr;
    }

    /**
     * 共同執筆者の見出しを取得する。
     * @return 共同執筆者の見出し文字列
     */
    private String getCoAuthorTitle() {
		// The configured co-author heading wins; an empty setting falls back to the string
		// resource.
		String coAuthor = SysGakkaiSettei.getString(requireContext(), SysGakkaiSettei.COL_CO_AUTHOR_S);
		if (StringUtils.isEmpty(coAuthor)) {
			coAuthor = getString(ResourceConverter.convertId(R.string.ja_coEnja));
		}
		return coAuthor;
    }

    /**
     * フローティングサムネイルを表示する。
     */
    private void showThumbnail() {
        // Shows the floating poster area and wires its click: an empty item code means an E-Poster
        // opened through showEPoster, otherwise the paid-seminar gate runs. With no target URL the
        // click handler is removed.
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (MySociety.isJNSHideThumnail(activity)) {
        	return;
        }

        if (!shouldShowFloatThumbnail()) {
            return;
        }

        View rootView = getView();
        if (rootView == null) {
        	return;
        }

        AbstractsActivity abstractActivity ;
        try {
        	// getActivity is not statically an AbstractsActivity. A host of another type throws
        	// here, which ends the method before the layout is touched.
        	abstractActivity = (AbstractsActivity) getActivity();
        } catch (ClassCastException ex) {
        	return;
        }

        FrameLayout flayout = rootView.findViewById(R.id.floatPosterLayout);
        flayout.setVisibility(View.VISIBLE);
        if (isEposterPortrait(abstractActivity)) {
        	flayout.setBackgroundResource(R.drawable.poster_bg_v);
        } else {
        	flayout.setBackgroundResource(R.drawable.poster_bg);
        }

        // サムネイル画像
        ImageView posterView = rootView.findViewById(R.id.floatPosterView);

        // Only the emptiness of mItemCds decides E-Poster versus paid seminar; loadFloatThumbnail,
        // the saved state and startQAActivity use the same rule.
        final boolean isEPosterItem = StringUtils.isEmpty(mItemCds);
        final String url = isEPosterItem ? mEPosterUrl : mReferenceUrl;

        if (StringUtils.isEmpty(url)) {
            posterView.setOnClickListener(null);
        } else {
            posterView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (isEPosterItem) {
                        showEPoster(mEPosterUrl);
                    } else {
                    	// 有料セミナー用のチェックを実施する。
                    	checkPaidSeminarNameCardOrPW();
                    }
                }
            });
        }

        loadFloatThumbnail(abstractActivity, posterView);
    }

    /**
     * フローティングサムネを更新する。
     */
    public void updateThumbnail() {
        // Runs the same guards as showThumbnail but only reloads the image, relying on
        // showThumbnail having already set the layout and click handler.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (MySociety.isJNSHideThumnail(activity)) {
        	return;
        }

        if (!shouldShowFloatThumbnail()) {
            return;
        }

        View rootView = getView();
        if (rootView == null) {
        	return;
        }

        try {
        	loadFloatThumbnail((AbstractsActivity) getActivity(), rootView.findViewById(R.id.floatPosterView));
        } catch (ClassCastException ex) {
        	return;
        }
    }

    /**
     * フローティングサムネイル画像を読み込む。
     * @param activity 表示先のアクティビティ
     * @param posterView サムネイル表示用View
     */
    private void loadFloatThumbnail(final AbstractsActivity activity, final ImageView posterView) {
    	// With no thumbnail for the chosen kind, or no connection, a placeholder in the matching
    	// orientation is set and no network load starts.
    	final boolean isEPosterItem = StringUtils.isEmpty(mItemCds);
        if (StringUtils.isEmpty(isEPosterItem ? mEPosterThumb : mPaidSeminarThumb)
        		|| !Common.isConnected(activity)) {
        	// サムネイルが空、またはネットワーク未接続の場合は、サムネイルなし画像を設定
			if (isEposterPortrait(activity)) {
				posterView.setImageResource(R.drawable.nothumbnail_poster_video_v);
			} else {
				posterView.setImageResource(R.drawable.nothumbnail_poster_video);
			}
        	return;
        }

        String url;
        boolean isCrop = true;

        // サムネイル対応
        if (EventUtils.changeThumbnailEvent(requireContext())) {
            // When EventUtils.changeThumbnailEvent is true, the URL comes from ThumbnailCommon
            // using mThumbnailDTO (and the web login ID for E-Posters). Otherwise the E-Poster
            // thumbnail gets the poster login-ID query, and the paid-seminar URL comes from
            // PaidSeminarCommon. isCrop is true on every path.
            String loginId = SysSettei.getLoginWebId(requireContext());
        	url = isEPosterItem ?
        			ThumbnailCommon.thumbnailUrl(mThumbnailDTO, loginId, requireContext()) :
                	ThumbnailCommon.paidThumbnailUrl(
                			mThumbnailDTO, requireContext(), mItemCds, isCrop);
        } else {
            if (isEPosterItem) {
                // EPosterログインIDを付与したサムネイルURLを生成
                url = PosterVideoBrowserActivity.addEPosterLoginidQuery(activity, mEPosterThumb);
            } else {
            	url = PaidSeminarCommon.getThub(requireActivity(), mItemCds, mPaidSeminarThumb, isCrop);
            }
        }

        // Loading goes through the AbstractsActivity's image loader, which is why both callers
        // require that host type.
        activity.getImageLoader().DisplayImage(url, posterView);
    }

    /**
     * 認証チェックを行い、問題なければE-Posterの再生を行う。
     * @param posterUrl E-PosterのURL
     */
    private void showEPoster(String posterUrl) {
    	// The URL is stored first so that each continuation (server reply, password dialog,
    	// check-screen result) can open it via startEPosterActivity. A name-card login is
    	// confirmed with the server, and a passed password opens at once. Otherwise the password
    	// dialog appears when that option is set, or a not-logged-in or logged-out card leads to
    	// the check screen. Other statuses do nothing.
    	mPendignEPosterUrl = posterUrl;

   		Activity activity = getActivity();
        int status = NameCardStatus.getStatus(activity, NameCardStatus.TYPE_EPOSTER);

        if (status == NameCardStatus.STATUS_LOGGED_IN
        		|| SysSettei.isEPosterPasswordPassed(activity)) {
            if (status == NameCardStatus.STATUS_LOGGED_IN) {
                // 名刺で決済済みの場合 Name Cardサーバーへログインする
                int ret = NameCardServer.postLoginAsync(activity, this,
                		NameCardStatus.TYPE_EPOSTER, REQUEST_EPOSTER_LOGIN);
                // RESULT_LOGGED_IN opens the poster now, and RESULT_OFFLINE shows the
                // no-connection message. Other values do nothing here; the server's reply arrives
                // in onPostExecuteNameCardServer with REQUEST_EPOSTER_LOGIN.
                switch(ret) {
                case NameCardServer.RESULT_LOGGED_IN:
                	startEPosterActivity();
                	break;
                case NameCardServer.RESULT_OFFLINE:
                	mAlertDialog = AlertDialogUtils.showMessageDialog(
                			mAlertDialog, activity, AlertDialogUtils.NO_CONNECT_INTERNET);
                	break;
                default:
                	break;
                }
            } else {
            	startEPosterActivity();
            }

        } else if (Options.isEPosterPassword(activity)) {
            UiUtils.showPosterVPWCheckDialog(activity, REQUEST_EPOSTER_LOGIN);
        } else if (status == NameCardStatus.STATUS_NOT_LOGGED_IN || status == NameCardStatus.STATUS_LOGGED_OUT) {
        	// 名刺による決済を促す画面を表示する
        	startPosterVPWCheckActivity();
        }
    }

    private void startPosterVPWCheckActivity() {
    	// Returns through mNameCardResultLauncher with REQUEST_EPOSTER_LOGIN, which
    	// setActivityResults maps to startEPosterActivity.
    	PosterVPWCheckActivity.launchPWCheck(getActivity(), mNameCardResultLauncher, REQUEST_EPOSTER_LOGIN);
    }

    /**
     * E-Posterを表示する
     */
    private void startEPosterActivity() {
        Activity activity = getActivity();
        if (activity != null) {
        	// Live-on-demand events open by presentation ID and ignore the stored URL. Otherwise
        	// the pending URL is required; it gets a Q&A URL from
        	// Common.buildQAUrlWhenMicevirtual, and the display log is sent after the browser
        	// activity starts.
        	if (EventUtils.isLiveOndemand2(activity)) {
        		EposterCommon.showByWebViewOrBrowser2(activity, mEndaiId);
        	} else {
        		// 通常のポスター再生
        		if (!StringUtils.isEmpty(mPendignEPosterUrl)) {

        			// Q&Aポップアップ表示URLを追加
        			String qaUrl = Common.buildQAUrlWhenMicevirtual(activity, mPendignEPosterUrl, 2, mEndaiId);

        			Intent intent = PosterVideoBrowserActivity.createEposterIntentQureyAdded(
								activity, mPendignEPosterUrl,
	                		mEndaiId, qaUrl);
        			startActivity(intent);
					// ポスター開始ログの送信
        			JSONSender.sendEPosterDisplay(activity, mEndaiId);
        		}
        	}
        }
    }

    /**
     * PDFファイルを表示する。
     * @param pdfUrl PDFファイルのダウンロードURL
     */
    private void showPdf(String pdfUrl) {
        // Shows a remote PDF without asking for a destination: mDestinationUri is cleared and the
        // ViewModel's show task runs. Its result reaches onPostExecuteDownloadFile through the
        // observer, where a missing destination means result.third is opened directly. When
        // offline, alert 3 is shown instead.
        if (StringUtils.isEmpty(pdfUrl)) {
            return;
        }
		mShowPdfByApp = true;

        Activity mainActivity = getActivity();

        if (Common.isConnected(mainActivity)) {
            // ダウンロードおよび表示
        	FileDownloadShowViewModel model = new ViewModelProvider(this).get(FileDownloadShowViewModel.class);
            mDownloadUri = Uri.parse(pdfUrl);
            mDestinationUri = null;
            model.startShowTask(mainActivity.getApplicationContext(), mDownloadUri);
        } else {
            UiUtils.showAlertDialog(mainActivity, 3);
        }
    }

    /**
     * PDFファイルを表示する。
     * @param pdfUri PDFファイルURI
     */
    private void showPdfFile(Uri pdfUri) {
    	// A missing PDF handler shows the no-PDF-app dialog, and a null intent shows the download
    	// error.
    	Activity activity = getActivity();
        Intent intent = UiUtils.createIntentInternalPdfView(activity, pdfUri);
        if (intent != null) {
        	try {
        		activity.startActivity(intent);
        	} catch (ActivityNotFoundException ex) {
            	Common.showDialog(
            			activity,
            			activity.getString(ResourceConverter.convertId(R.string.ja_confirmApplicationTitle)),
            			activity.getString(ResourceConverter.convertId(R.string.ja_noInstallPdfApplication)));
        	}
        } else {
        	UiUtils.showPdfDownErrEvent(activity);
        }
    }

    /**
     * アブストラクト画面の文字サイズを更新する。
     */
    public void updateFontSize() {
        // Sets the body font size in pixels through JavaScript, so the change applies without
        // rebuilding or reloading the page.
        View rootView = getView();
        if (rootView == null) {
        	return;
        }

        WebView wv = rootView.findViewById(R.id.abstractView);
        if (wv != null) {
        	wv.evaluateJavascript(String.format("javascript:document.body.style.fontSize=%s + 'px'",
        			Integer.toString(MyFontSize.getFontSize(getActivity()))),null);
        }
    }

    /**
     * 動的にOngoingアイコンを更新する。
     */
    public void updateOngoingIcon() {
    	// Same icon computation as onStart, available to callers that need the icon refreshed
    	// while the fragment stays started.
    	Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        View v = getView();
        if (v == null) {
        	return;
        }

        WebView wv = v.findViewById(R.id.abstractView);
        if (wv != null) {
        	int scale = ResourceConverter.isJa() ? 16 : 32;
        	String file = KaisaiStatus.getIconFileName(activity, KaisaiStatus.getKaisaiStatus(
                    mPkMstNittei, mKaisaibiNaibu, mStartTime, mEndTime, EventUtils.isAfterCongress(requireContext())), scale);
        	if (file == null) {
	        	wv.evaluateJavascript("javascript:updateKaisaiIcon('',0);", null);
        	} else {
	        	wv.evaluateJavascript("javascript:updateKaisaiIcon('" + file + "',1);", null);
        	}
        }
    }

    /**
     * 読み込み状態を書き込み、画面に設定する。
     * @param v 読み込み状態
     */
    public void setAndShowReadStatus(int v) {
		// Values 0 to 3 are written and then shown; any other value only reads and shows the
		// stored status.
		workReadStatusAsync(mEndaiId, v);
    }

    /**
     * 読み込み状態を画面に設定する。
     */
    public void showReadStatus() {
		// 4 falls into the read-only default branch of workReadStatusAsync.
		workReadStatusAsync(mEndaiId, 4);
    }

    /**
     * 表示を最上部にスクロールする。
     */
	public void scrollToTop() {
		View v = getView();
		if (v != null) {
	        WebView wv = v.findViewById(R.id.abstractView);
        	if (wv != null) {
        		wv.scrollTo(0, 0);
        	}
		}
	}

	/**
	 * (小)PDF保存ダウンロードを開始する。
	 */
	public void startPdfCreateDownload(boolean isShow) {
		// isShow decides whether the saved PDF is opened after the download. mIsIcText is cleared
		// so that no text-download log is sent for this PDF.
		mShowPdfByApp = isShow;
		mIsIcText = false;
		startCreatePdfUrl();
	}

	/**
	 * ダウンロードダイアログが閉じた時の呼び出し。
	 * @param requestCode ダイアログコード
	 */
	public void onDismiss(int requestCode) {
		// When the save dialog closes, the PDF is opened from its internal URI only if both a
		// destination and the internal copy exist, which happens after a completed save; showFile
		// still requires mShowPdfByApp.
		switch (requestCode) {
		case REQUEST_PDF_SAVE_DOWNLOAD:
	        if (mDestinationUri != null && mInnerPdfUri != null) {
	        	showFile(mInnerPdfUri);
	        }
			break;
		default:
		}
	}

    /**
     * Q&Aアクティビティを開始する。
     * @param sessionId セッションID
     * @param endaiId 演題ID
     */
    private void startQAActivity(int sessionId, int endaiId) {
    	// The Q&A kind comes from TrnSession.getQAInfo. Kind 1 opens QandAActivity, or in
    	// qa_webid_mode the poster or paid seminar instead. Kind 2 opens the tweet screen only
    	// when its URL name is set. Without a user ID nothing happens.
    	Activity activity = getActivity();
    	Tuple2<Integer, String> data = TrnSession.getQAInfo(activity, sessionId);
    	if (data == null) {
    		return;
    	}

    	String requester = SysLogin.getUserId(activity);
    	if (!StringUtils.isEmpty(requester)) {
    		boolean qaLogin = false;

    		Intent intent = null;
    		try {
    			// Stored before any branch so that the login launcher callback and the saved state
    			// reopen the same session.
    			mSessionId = sessionId;
        		switch(data.first) {
        		case 1:
    		    	// WEBID連携の場合、WEB版に遷移
    		    	if (SysGakkaiSettei.flagsContains(requireContext(), "qa_webid_mode")) {
    		    		// E-POSTER画面を表示する。
    		            if (!StringUtils.isEmpty(mItemCds)) {
    		            	checkPaidSeminarNameCardOrPW();
    		            } else {
    		            	showEPoster(mEPosterUrl);
    		            }
    		    		return;
    		    	}
        			intent = QandAActivity.createIntent(getActivity(), 2, mEndaiId);
	    			break;
        		case 2:
        			if (!StringUtils.isEmpty(data.second)) {
        				// つぶやきアプリのURL名が指定されていた場合
        				intent = QandAActivity.createEndaiTweetIntent(getActivity(), sessionId, endaiId);
        			}
        			break;
                default:
        		}

        		if (intent != null) {
    				// A user ID of "0" requires a login first. LoginActivity is launched and, on
    				// success, the launcher calls this method again with mSessionId; the intent
    				// built here is discarded.
    				if ("0".equals(requester)) {
    					qaLogin = true;
    				}
			    	Intent loginIntent = null;
			    	if (qaLogin) {
				    	loginIntent = LoginActivity.createIntent(requireContext(), requester);
				    	if (mLoginResultLauncher != null && loginIntent != null) {
				    		mLoginResultLauncher.launch(loginIntent);
				    	}
				    	return;
			    	}
	        		startActivity(intent);
        		}
    		} catch (SQLiteException ex) {
    		}
    	}
    }

    /**
     * プログレスダイアログのキャンセル時のリスナ
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    	// Cancelling the progress dialog stops both stages, the PDF-creation request and the
    	// ViewModel download; the observer then sees isCancelled and resets to 10.
    	if (mTask != null) {
    		mTask.cancel();
    	}
    	cancelPdfDownload();
	}

    /**
     * ファイルダウンロード完了時の処理を行う。
     * @param result ダウンロード結果
     */
    public void onPostExecuteDownloadFile(Tuple3<Integer, String, Uri> result) {
    	// A null result, or code 0 with no Uri, deletes the partial destination and shows alert
    	// 11. Code 0 with a destination keeps the internal copy and, when showing was requested,
    	// opens it after 500 ms; 0 without a destination (the showPdf path) opens the Uri
    	// directly. -4 and 1 show the server or timeout text unless the result brings its own; -3
    	// shows alert 11; other codes do nothing.
    	dismissProgressDialog();

    	Activity mainActivity = getActivity();
    	if (mainActivity == null) {
    		return;
    	}

    	Context context = mainActivity.getApplicationContext();

		if (result == null) {
			FileUtils.deleteUri(context, mDestinationUri);
			showAlertDialog(11);
			return;
		}

    	switch (result.first) {
    	case 0:
    		if (result.third == null) {
    			FileUtils.deleteUri(context, mDestinationUri);
    			showAlertDialog(11);
    		} else if (mDestinationUri != null) {
    			// 保存する。
    			mInnerPdfUri = result.third;

    			if (mShowPdfByApp) {
    				// getFileUriForOpen combines the internal copy with the destination's file
    				// name; an empty name falls back to the internal Uri.
    				String fileName = FileUtils.getFileName(getActivity(), mDestinationUri);
    				Uri pdfUri = (!StringUtils.isEmpty(fileName)) ?
    						FileDownloadShowViewModel.getFileUriForOpen(mInnerPdfUri, fileName) :
    						mInnerPdfUri;

    				final Uri openUri = pdfUri;
        			// Opening is deferred 500 ms on the main looper, after the progress dialog was
        			// dismissed at the top of this method.
        			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
        				@Override
        				public void run() {
        					showFile(openUri);
        				}
					}, 500);
    			}
    		} else {
    			// 保存先がない場合はそのまま表示する。
    			showFile(result.third);
    		}
    		break;

    	case -4:
    		FileUtils.deleteUri(context, mDestinationUri);
    		String title = getString(ResourceConverter.convertId(R.string.ja_downloadingFileErrorTitle));
    		String message = getString(ResourceConverter.convertId(R.string.ja_serverResponseError));
    		if (!StringUtils.isEmpty(result.second)) {
    			message = result.second;
    		}
    		showAlertDialog(title, message);
    		break;

    	case 1:
    		FileUtils.deleteUri(context, mDestinationUri);
    		String title2 = getString(ResourceConverter.convertId(R.string.ja_downloadingFileErrorTitle));
    		String message2 = getString(ResourceConverter.convertId(R.string.ja_timeoutConnect));
    		if (!StringUtils.isEmpty(result.second)) {
    			message2 = result.second;
    		}
    		showAlertDialog(title2, message2);
    		break;

    	case -3:
    		FileUtils.deleteUri(context, mDestinationUri);
    		showAlertDialog(11);
    		break;
    	}
    }

    /**
     * PDF保存ダウンロードURLの取得を開始する。
     */
    private void startCreatePdfUrl() {
        // First stage of a PDF save: posts JSON built for this presentation ID to the PDF-creation
        // URL, and onPostHttpPostAsync passes the returned URL to downloadPdfFile. Returns quietly
        // when the JSON or URL is missing or a download is already running.
        Activity activity = getActivity();
        if (activity == null) {
        	return;
        }

    	final String ID_OBJ = "unit_prog";

    	// 演題IDでPDF作成のJSONデータを取得する
    	String jsonParam = JSONUtils.buildJSONSendCreatePDF(ID_OBJ, new int[] {mEndaiId});
        if (jsonParam == null) {
        	return;
        }

        String pdfCreateUrl = Common.getPdfCreateUrl(getActivity());
        if (StringUtils.isEmpty(pdfCreateUrl)) {
        	return;
        }

       	// ダウンロード実行中は何もしない
    	FileDownloadShowViewModel model = new ViewModelProvider(this).get(FileDownloadShowViewModel.class);
    	if (model.isRunning()) {
    		return;
    	}

    	// 通信を実行する
    	int ret;
		// mTask is kept so that onCancel and onDestroy can cancel it; both callbacks close the
		// progress dialog first.
		mTask = new HttpAsync(new HttpAsyncCallback<String>() {
			@Override
			public void onComplete(HttpResult<String> result, int method) {
				dismissProgressDialog();
				onPostHttpPostAsync(result);
			}

			@Override
			public void onCancelled(HttpResult<String> result, int method) {
		    	dismissProgressDialog();
			}
		});
		MyScheduleApplication application =
			(MyScheduleApplication) activity.getApplication();
		// The progress dialog is shown only when requestPost returns 0; any other return shows
		// nothing.
		ret = mTask.requestPost(2, pdfCreateUrl, jsonParam, application.executor, application.mainHandler);
		if (ret == 0) {
			// 通信の待ち受けの開始
			showProgressDialog();
		}
    }

	/**
	 * プログレスダイアログを表示する。
	 */
	private void showProgressDialog() {
		// The previous reference is replaced without being closed here, which is why the observer
		// dismisses mProgressDialog before calling this. Cancelling the dialog calls onCancel on
		// this fragment.
		Activity activity = getActivity();
		mProgressDialog = new MyScheProgressDialog(activity);
		mProgressDialog.setCancellable(true);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.showProgressDialog(MyScheProgressDialog.DIALOG_MESSAGE_PDF_DOWNLOADING);
	}

	/**
	 * プログレスダイアログを閉じる
	 */
	private void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismissProgressDialog();
		}
	}

	/**
	 * PDF保存ダウンロードリクエスト(POST)の後処理
	 *
	 * @param result 通信結果
	 */
	private void onPostHttpPostAsync(HttpResult<String> result) {
		// Checks run in order: no result, then an exception (OnePasCommon text for a timeout, the
		// server error otherwise), then a body parsed as PdfCreateJSONDto. A non-zero id carries
		// the failure text in name, and id 0 carries the PDF URL. An empty body shows alert 11; id
		// 0 with no URL does nothing.
		if (result == null) {
			showAlertDialog(11);
			return;
		}

		if (result.mException != null) {
			if (result.mException instanceof SocketTimeoutException) {
				String title = getString(ResourceConverter.convertId(R.string.ja_downloadingFileErrorTitle));
				String message = OnePasCommon.getErrMessage(result.mException);
				showAlertDialog(title, message);
			} else {
				String title = getString(ResourceConverter.convertId(R.string.ja_downloadingFileErrorTitle));
				String message = getString(ResourceConverter.convertId(R.string.ja_serverResponseError));
				showAlertDialog(title, message);
			}
		} else if (!StringUtils.isEmpty(result.mData)) {
			// 作成予約の成功
			PdfCreateJSONDto dto = JSONUtils.getPdfCreateResponse(result.mData);
			if (dto == null) {
				showAlertDialog(11);
				return;
			}
			int id = dto.getId();
			if (id != 0) {
				// PDFファイルの作成失敗
				String title = getString(ResourceConverter.convertId(R.string.ja_downloadingFileErrorTitle));
				String message = dto.getName();
				showAlertDialog(title, message);
				return;
			}

			String pdfUrl = dto.getUrl();
			if (!StringUtils.isEmpty(pdfUrl)) {
				downloadPdfFile(pdfUrl);
			}
		} else {
			showAlertDialog(11);
		}
	}

	/**
	 * PDFのダウンロードを開始する。
	 */
	private void startPdfDownload() {
		// Second stage, run after the user picked a destination, so both URIs are required. A
		// started task (status 0) for a text download with a known presentation sends the
		// text-download log.
		if (mDownloadUri == null || mDestinationUri == null) {
			return;
		}

    	Activity activity = getActivity();
        if (activity == null) {
        	return;
        }

        int status;
    	FileDownloadShowViewModel model = new ViewModelProvider(this).get(FileDownloadShowViewModel.class);
		status = model.startDownloadTask(activity.getApplicationContext(), mDownloadUri, mDestinationUri);
		if (status == 0 &&
				mEndaiId != 0 && mIsIcText) {
			TextDownloadLogSender.sendEndai(activity, mEndaiId);
		}
	}

	/**
	 * ダウンロードをキャンセルする
	 */
	private void cancelPdfDownload() {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

    	// The observer checks isCancelled on every update and resets tracking when it is set.
    	FileDownloadShowViewModel model = new ViewModelProvider(this).get(FileDownloadShowViewModel.class);
		model.cancel();
	}


	/**
	 * PDFダウンロードURLをもとにPDFファイル保存ダウンロードを開始する。
	 * @param url PDFファイルのダウンロードURL
	 */
	private void downloadPdfFile(String url) {
		// Shared entry for saving a PDF from the creation reply, the text-download gates and the
		// name-card continuations. It stores the source and opens the create-document picker with
		// the URL's last path segment as the suggested name. The download itself starts only from
		// the launcher callback.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// ネットワークに接続済みか
		if (!(Common.isConnected(activity))) {
			mAlertDialog = AlertDialogUtils.showMessageDialog(
					mAlertDialog, activity, AlertDialogUtils.NO_CONNECT_INTERNET);
			return;
		}

		mDownloadUri = Uri.parse(url);
		if (mDownloadUri == null) {
			return;
		}

		// 保存先のダイアログを表示する
		if (mCreateDocResultLauncher == null) {
			return;
		}
		mCreateDocResultLauncher.launch(mDownloadUri.getLastPathSegment());
	}

	/**
	 * ダウンロードされたPDFファイル or ストリームを表示する。
	 * @param uri PDFファイル or ストリームメディアのUri
	 */
	private void showFile(final Uri uri) {
		// Opens only when mShowPdfByApp is set and the last path segment names a PDF; other Uris
		// are ignored.
		if (!mShowPdfByApp) {
			return;
		}

		Activity activity = getActivity();

		if (!StringUtils.isEmpty(uri.getLastPathSegment())
				&& FileUtils.isPdf(uri.getLastPathSegment())) {
				UiUtils.showPdfFromEvent(activity, uri);
		}
	}

	/**
	 * 強制ログアウトの確認ダイアログを表示する。
	 * @param name NAME CARDに登録されているログインID
	 * @param requestCode リクエストコード
	 */
	private void showConfirmDialog(CharSequence name, int requestCode) {
		// The forced-logout question is shown only while the fragment is resumed; otherwise the
		// 409 reply ends with no prompt.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		if (isResumed()) {
			UiUtils.showConfirmForcefullyLogout(
					(FragmentActivity) activity, name, requestCode);
		}
	}

	/**
	 * OK ボタンのみのアラートダイアログを表示する。
	 * @param messageId メッセージID
	 */
	private void showAlertDialog(int messageId) {
		// Errors that arrive while the fragment is not resumed are dropped rather than shown.
		if (!isResumed()) {
			return;
		}
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		UiUtils.showAlertDialog(activity, messageId);
	}

	/**
	 * OK ボタンのみのアラートダイアログ（2つメッセージ)を表示する。
	 * @param title タイトル用のメッセージ
	 * @param message 本文用のメッセージ
	 */
	private void showAlertDialog(String title, String message) {
		if (!isResumed()) {
			return;
		}
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		UiUtils.showAlertDialog(activity, title, message);
	}

	/**
	 * ICテキストをダウンロードする。
	 * @param url ICテキストのURL
	 */
	private void downloadIcText(String url) {
		// Same access order as showEPoster, for the text-download service. The URL is stored first
		// for onPasswordPassed, the name-card launcher and the server reply.
		mPendingICTextUrl = url;

   		Activity activity = getActivity();
        int status = NameCardStatus.getStatus(activity, NameCardStatus.TYPE_TEXT_DOWNLOAD);

        if (status == NameCardStatus.STATUS_LOGGED_IN
        		|| SysSettei.isICTextDlPasswordPassed(activity)) {
            if (status == NameCardStatus.STATUS_LOGGED_IN) {
                // 名刺で決済済みの場合 Name Cardサーバーへログインする
                int ret = NameCardServer.postLoginAsync(activity, this,
                		NameCardStatus.TYPE_TEXT_DOWNLOAD, REQUEST_TEXTDL_LOGIN);
                switch(ret) {
                case NameCardServer.RESULT_LOGGED_IN:
                	downloadPdfFile(url);
                	break;
                case NameCardServer.RESULT_OFFLINE:
                	mAlertDialog = AlertDialogUtils.showMessageDialog(
                			mAlertDialog, activity, AlertDialogUtils.NO_CONNECT_INTERNET);
                	break;
                default:
                	break;
                }
            } else {
            	downloadPdfFile(url);
            }

        } else if (Options.isDownloadPassword(activity)) {
            UiUtils.showICTextDlPWCheckDialog(activity, REQUEST_IC_TEXT_DOWNLOAD);
        } else if (status == NameCardStatus.STATUS_NOT_LOGGED_IN || status == NameCardStatus.STATUS_LOGGED_OUT) {
        	// 名刺による決済を促す画面を表示する。
        	startLuncheonICPWCheckActivity();
        }
	}

	// NC決済を促す画面を表示する。
	private void startLuncheonICPWCheckActivity() {
    	// The check screen returns through mNameCardResultLauncher with REQUEST_IC_TEXT_DOWNLOAD,
    	// which resumes the pending download.
    	TextDLPWCheckActivity.launchPWCheck(getActivity(), mNameCardResultLauncher, REQUEST_IC_TEXT_DOWNLOAD);
	}

	/**
	 * 有料セミナーにおける
	 * NAME CARDによる決済 or Web ID PW 入力画面に遷移するかの判断をします。
	 */
	private void checkPaidSeminarNameCardOrPW() {
   		// Same shape as showEPoster but written with literal values. Name-card status is read for
   		// service 7; status 3, or system setting 54 equal to 1, lets the user through. A login
   		// result of 2 goes on to the payment check, and 3 shows the offline message. Otherwise the
   		// password dialog appears, or status 1 or 2 opens the check screen.
   		Activity activity = getActivity();
   		if (activity == null) {
   			return;
   		}

        int status = NameCardStatus.getStatus(activity, 7);

        if (status == 3
        		|| SysSettei.getIntSysSettei(activity, 54) == 1) {
            if (status == 3) {
                // 名刺で決済済みの場合 Name Cardサーバーへログインする
                int ret = NameCardServer.postLoginAsync(activity, this,
                		7, REQUEST_PAID_SEMINAR_LOGIN);
                if (ret == 2) {
                	checkPayment();
                } else if (ret == 3) {
                	mAlertDialog = AlertDialogUtils.showMessageDialog(
                			mAlertDialog, activity, AlertDialogUtils.NO_CONNECT_INTERNET);
                }
            } else {
            	checkPayment();
            }

        } else if (Options.isPaidSeminarPassword(activity)) {
            UiUtils.showPaidSeminarPWCheckDialog(activity, REQUEST_PAID_SEMINAR_PW);
        } else if (status == 1 || status == 2) {
        	// 名刺による決済を促す画面を表示する
        	showPaidSeminarPWCheckActivity();
        }
	}

	/**
	 * 有料セミナー時の決済チェックをします。（名刺ログイン）
	 */
	private void checkPayment() {
   		// Asks the server about payment for the item codes; the reply reaches
   		// onPostExecuteNameCardServer as REQUEST_PAID_SEMINAR_PAYMENT. An empty item code returns
   		// early.
   		Activity activity = getActivity();
   		if (activity == null) {
   			return;
   		}

   		if (StringUtils.isEmpty(mItemCds)) {

   			return;
   		}

   		// 決済確認の通信開始
   		CoreRMSServer.postPaymentAsync(activity, this, mItemCds, REQUEST_PAID_SEMINAR_PAYMENT);
	}

	/**
 	 * NAME CARD決済を促す画面を表示する。
 	 */
	private void showPaidSeminarPWCheckActivity() {
    	// The check screen receives mItemCds. Its OK result arrives as
    	// REQUEST_PAID_SEMINAR_NC_CHECK and shows the seminar directly, without a payment check.
    	PaidSeminarPWCheckActivity.launchPWCheck(
    			getActivity(), mNameCardResultLauncher, mItemCds, REQUEST_PAID_SEMINAR_NC_CHECK);
	}

	/**
	 * 有料セミナーを表示する。
	 */
	private void showPaidSeminar() {
		// Live-on-demand events open by presentation ID; otherwise both the reference URL and a
		// non-zero type are required. Each path that opens something sends the paid-seminar log.
		Activity activity = getActivity();
        if (activity != null) {
        	if (EventUtils.isLiveOndemand2(activity)) {
        		PaidSeminarCommon.showByWebViewOrBrowser2(activity, false, mEndaiId);

        		JSONSender.sendPaidSeminarEndai(activity, mEndaiId);
        	} else {
            // 通常の再生
            		if (!StringUtils.isEmpty(mReferenceUrl) && mReferenceUrlType != 0) {
            			// WebViewまたは外部ブラウザで表示する
            			PaidSeminarCommon.showByWebViewOrBrowser(activity, mReferenceUrlType, mReferenceUrl, false, mEndaiId);
                		JSONSender.sendPaidSeminarEndai(activity, mEndaiId);
        			}
        	}
        }
	}

	/**
	 * 「関連する演題」を設定する。
	 * @param db DBオブジェクト
	 * @param b 演題の内容を含むHTML文字列を作成するためのStringBuilder
	 * @param str 関連する演題のID（カンマ区切り）
	 */
	private void setRelatedPresentations(SQLiteDatabase db, StringBuilder b, String str) {
    	// str is a comma-separated list of presentation IDs. Each ID with a row fills the next
    	// numbered {RELPRE_*n} set, so slots stay contiguous: for example, "12,99,15" with no row
    	// for 99 fills slot 1 with 12 and slot 2 with 15.
    	if (StringUtils.isEmpty(str)) {
    		return;
    	}

    	String[] relPres = str.split(",");
		int count = 1;
    	for (String id : relPres) {
    		Cursor cur = null;
    		try {
				String selPe = "SELECT endai_name, kaijo_name, kaisaibi, start_time, end_time, endai_number, fk_mst_nittei FROM trn_endai AS te INNER JOIN trn_session ON te.fk_trn_session=pk_trn_session" +
						" INNER JOIN mst_kaijo ON fk_mst_kaijo=pk_mst_kaijo" +
						" INNER JOIN mst_nittei ON fk_mst_nittei=pk_mst_nittei" +
					    " WHERE pk_trn_endai=?";
    			cur = db.rawQuery(selPe, new String[] {id});
				if (cur.moveToFirst()) {
					String c = Integer.toString(count);
					Common.replaceSB("{RELPRE_ID" + c + "}", id, b);
					Common.replaceSB("{RELPRE_NO" + c + "}", cur.getString(5), b);
					String title = AbstractsActivity.replaceToSessionNameIfInvalid(db, cur.getString(0), id);
					Common.replaceSB("{RELPRE_TITLE" + c + "}", title, b);
					String nameShozoku = buildNameShozoku(db, id);
					Common.replaceSB("{RELPRE_NAME" + c + "}", nameShozoku, b);
					Common.replaceSB("{RELPRE_LOCATION" + c + "}", cur.getString(1), b);
		    		String dateTime;
		    		// An fk_mst_nittei of 99 shows the raw kaisaibi value instead of the formatted
		    		// date and time.
		    		if (cur.getInt(6) != 99) {
		    			dateTime = SessionInfoFragment.formatDateTime(cur.getString(2), cur.getString(3), cur.getString(4));
		    		} else {
		    			dateTime = cur.getString(2);
		    		}
					Common.replaceSB("{RELPRE_DATE_TIME" + c + "}", dateTime, b);
		    		++count;
				}
    		} finally {
    			// The cursor is closed in finally, so an exception during one lookup does not
    			// leave it open.
    			if (cur != null) {
    				cur.close();
    			}
    		}
    	}
	}

    /**
     * 発表者・所属名を表す文字列を生成する。
     * @param db DBオブジェクト
     * @param sEndaiId 抄録ID
     * @return 発表者・所属名を表す文字列
     */
    private String buildNameShozoku(SQLiteDatabase db, String sEndaiId) {
        // Builds HTML for the related presentation's people. A row with a name appends
        // catStringsWithRightParenthesis of columns 0 and 1 plus column 3. A row with affiliation
        // IDs appends their names joined by " / " between U+FF08 and U+FF09. Entries are separated
        // by <br>; rows with fewer than 4 columns are skipped, and a non-numeric ID gives "".
        int endaiId;
        try {
            endaiId = Integer.parseInt(sEndaiId);
        } catch (NumberFormatException ex) {
            return "";
        }

        List<String[]> list = TrnChosha.getPostEnjaShozokuIncludeH(db, endaiId);

        if (list == null || list.isEmpty()) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for (String[] array : list) {
            if (array.length < 4) {
                continue;
            }

            if (!StringUtils.isEmpty(array[1])) {
                result.append((result.length() != 0) ? "<br>" : "");
                result.append(StringUtils.catStringsWithRightParenthesis(array[0], array[1]));
                result.append(array[3]);
            }

            if (!StringUtils.isEmpty(array[2])) {
                List<String> shozokuList = TrnChoshaShozoku.getShozokuNameList(db, endaiId, array[2]);
                if (shozokuList != null && !shozokuList.isEmpty()) {
                    result.append((result.length() != 0) ? "<br>" : "");
                    // buildSeparaterSB returns the builder to continue with, so result is
                    // reassigned.
                    result = StringUtils.buildSeparaterSB(shozokuList, " / ",
                            String.valueOf('\uFF08'), String.valueOf('\uFF09'), result);
                }
            }
        }

        return result.toString();
    }

    /**
     * 関連する演題を表示する。
     * パスワードチェックに成功した場合に次の画面に遷移する。
     * @param endaiId 抄録ID
     */
    private void startRelatedPresntation(String endaiId) {
    	Activity activity = getActivity();
    	if (activity == null) {
    		return;
    	}

		// The target presentation's society is looked up, and its password check must pass before
		// the screen opens; a failure or cancel does nothing, and no society data means nothing
		// happens.
		IdNameDto data = Gakkai.getGakkaiNameFromEndai(activity, Integer.parseInt(endaiId));
		if (data != null) {
	        GakkaiPasswordChecker checker = new GakkaiPasswordChecker(
	        		activity, data.getId(), R.string.ja_passwordErrorTitle);
	        checker.setDialogInterfaceOnClickListener(new AlertDialogOnPasswordListener() {

				@Override
				public void onDialogPasswordPassed() {
					// 関連する演題画面へ遷移する
					startAbstractsActivity(endaiId);
				}

				@Override
				public void onDialogPasswordInvalid() {
					// do nothing
				}

				@Override
				public void onDialogNegativeClick() {
					// do nothing
				}
	        });
	        checker.showPasswordCheckDialog();
		}
    }

    /**
     * 抄録画面を表示する。
     * @param endaiId 抄録ID
     */
    private void startAbstractsActivity(String endaiId) {
    	Activity activity = getActivity();
    	if (activity != null) {
			Intent intent = AbstractsActivity.createIntent(activity, endaiId);
			if (intent != null) {
				startActivity(intent);
			}
    	}
    }

	/**
	 * 演題の Read Status を読み書きしてJavaScript経由で画面表示する。
	 * @param endaiNo 演題ID
	 * @param writeStatus 書き込むステータスの値
	 */
	private void workReadStatusAsync(final int endaiNo, final int writeStatus) {
		// Database work runs on the application's executor at background priority. The value is
		// posted to the main handler because evaluateJavascript must be called on the UI thread. A
		// write happens only when the value differs, and the shown value is the requested one.
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Read Status 読み書きをバックグラウンドの優先度で実行する
		final MyScheduleApplication myApp = (MyScheduleApplication) activity.getApplication();
		myApp.executor.execute(new Runnable() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				int readStatus = ReadStatus.getEndaiReadStatus(getActivity(), endaiNo);
				switch (writeStatus) {
				case 0:
				case 1:
				case 2:
				case 3:
					if (readStatus != writeStatus) {
						ReadStatus.setEndaiReadStatus(getActivity(), endaiNo, writeStatus, true);
					}
					notifyResult(writeStatus, myApp.mainHandler);
					break;

				default:
					// 読み取り
					notifyResult(readStatus, myApp.mainHandler);
					break;
				}
			}
		});
	}

	/**
	 * ReadStatusの状態から、画面表示のアイコンを更新する。
	 * @param readStatus 読み込み状態
	 * @param handler 画面表示のアイコンを更新するためのハンドラインスタンス
	 */
    private void notifyResult(final int readStatus, Handler handler) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setReadStatusToWebView(readStatus);
            }
        });
    }

	/**
     * Read Statusの画面表示アイコンを更新する。
     * @param v Read Statusの値
     */
    private void setReadStatusToWebView(int v) {
        // String.format fills the %s left in mEditReadStatusJS. For example, 1 runs
        // editReadStatus(1), which sets the image to imgArray[1], the {READ} entry.
        View rootView = getView();
        if (rootView == null) {
        	return;
        }

    	WebView wv = rootView.findViewById(R.id.abstractView);
    	if (wv != null) {
    		wv.evaluateJavascript(
    				String.format(mEditReadStatusJS, v),
    				null);
    	}
    }

    /**
     * ポスターが縦向きかどうかを判定する。
     * @param context コンテキスト
     * @return 縦向きの場合は true
     */
    private boolean isEposterPortrait(Context context) {
        // Without EventUtils.changeThumbnailEvent the orientation is one global option; with it,
        // each presentation is checked against the portrait ID list from SysGakkaiSettei.
        if (!EventUtils.changeThumbnailEvent(context)) {
            return Options.isEposterPortrait(context);
        }

        // 縦画像idの取得
        String[] thumbnailPortraitIds = SysGakkaiSettei.getThumbPortraitIds(context);

        // 縦横向きid取得
        return ThumbnailCommon.isEndaiThumbnailPortrait(
                context, mEndaiId, thumbnailPortraitIds);
    }

    /**
     * フローティングサムネイル画面を表示すべきか否かを判定する
     * @return 表示すべき場合は true
     */
    private boolean shouldShowFloatThumbnail() {
        // True for an E-Poster allowed to show a thumbnail, or for any row with item codes.
        return mIsEPoster || !StringUtils.isEmpty(mItemCds);
    }

	/**
	 * Set to true by the textdownload link and to false by startPdfCreateDownload;
	 * startPdfDownload sends the text-download log only when it is true. It is not part of the
	 * saved state.
	 */
	private boolean mIsIcText;

    /**
     * No action for any request code.
     */
    public void onDialogPositiveClick(int requestCode) {
    }

	public void onNegativeClick(int requestCode) {
	}

}
