/*
 * Runs the app's data update and its update check, and bundles the shared resource, path and view
 * helpers that screens use. update() shows a progress dialog and starts updateThread on a worker
 * thread. That thread compares the server's version.txt with the stored data_version, then
 * downloads and unzips update.zip, applies its table files in one SQLite transaction and copies
 * img/html files. It then runs the exhibitor and ad banner updaters and posts a result to
 * updateHandler on the main looper. updateCheckEventTop() runs the lighter updateCheckThread,
 * whose messages reach updateConfigHandler. Both paths share the static activity_ and flag fields,
 * so callers set them through the entry methods before any thread starts.
 */
package jp.co.prineza.myschedule.model;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import jp.co.prineza.myschedule.commondb.TrnEvent;
import jp.co.prineza.myschedule.dbaccess.Gakkai;
import jp.co.prineza.myschedule.dbaccess.MstDuplicateSession;
import jp.co.prineza.myschedule.dbaccess.ReadStatus;
import jp.co.prineza.myschedule.dbaccess.Tag;
import jp.co.prineza.myschedule.dto.Tuple2;
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.FileUtils;
import jp.co.prineza.myschedule.model.util.HttpUtils;
import jp.co.prineza.myschedule.model.util.MyCompatUtils;
import jp.co.prineza.myschedule.model.util.Options;
import jp.co.prineza.myschedule.model.util.PreferencesUtils;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;
import jp.co.prineza.myschedule.resource.util.ResourceUtils;
import jp.co.prineza.myschedule.view.MyProgressDialog;
import jp.co.prineza.myschedule.view.util.ViewUtils;

public class MyResources {
	/**
	 * Sentinel request code; while requestCode_ holds it, updateThread leaves the request_code key
	 * out of the result bundle.
	 */
	public static final int REQUEST_NONE = -1;
	public static final String REQUEST_CODE = "request_code";
	
	//アセットファイル
	private static final String EMPTY_MESSAGE_HTML_JA = "no_mylist_ja.html";

	//登録済みの場合
	public static final int MYLIST_BUTTON_ON = 0;
	//未登録の場合
	public static final int MYLIST_BUTTON_OFF = 1;
	//登録不可の場合
	public static final int MYLIST_BUTTON_GRAYOUT = 2;
	
	/**
	 * The EMPTY_ values are used directly as indexes into the category array in
	 * loadEmptyMessageToWebView, so their order and numbering must match that array (0 is
	 * "program", 11 is "relatedinfo").
	 */
	public static final int EMPTY_PROGRAM = 0;
	public static final int EMPTY_AUTHOR = 1;
	public static final int EMPTY_AFFILIATION = 2;
	public static final int EMPTY_FIELD = 3;
	public static final int EMPTY_EXHIBITION = 4;
	public static final int EMPTY_AREAGUIDE = 5;
	public static final int EMPTY_NOTE = 6;
	public static final int EMPTY_TAG = 7;
	public static final int EMPTY_READLATER = 8;
	public static final int EMPTY_HISTORY = 9;
	public static final int EMPTY_KEISIKI = 10;
	public static final int EMPTY_RELATED_INFO = 11;
	
	//インテントのフラグ
	public static final String INTENT_ISREGISTER = "isRegister";
	
	/**
	 * Return values of getDeleteSQLKind; updateDatabase switches on them to run cascade deletes
	 * before a DELETE statement executes.
	 */
	private static final int OTHER_SQL = 0;

	//無効データを発生させるおそれのあるＳＱＬを扱う
	private static final int DELETE_ENDAI_SQL = 1;
	private static final int DELETE_SESSION_SQL = 2;
	private static final int DELETE_MST_KESIKI_SQL = 3;
	private static final int DELETE_MST_BUNYA_SQL = 4;
	private static final int DELETE_MST_SESSION_ATTRIBUTE_NAME_SQL = 5;
	
	/**
	 * Bundle key set to true by updateThread only when the failure came from the connectivity
	 * check, so the receiver can tell a missing network from other errors.
	 */
	public static final String ERR_NO_NETWORK = "noNetwork";
	private static final String ERR_KEY_MESSAGE = "errorMessage";
	
	/**
	 * Each constant links a numeric style number to a footer banner stylesheet, its parent
	 * stylesheet and a template parent stylesheet.
	 */
	public enum BannerCss {
		SP(1, "sp_footer_banner.css", "smartphone_ja.css", "template_smartphone_ja.css"),
		IPHONE_X(2, "iphone_x_footer_banner.css", "iphone_x_ja.css", "template_iphone_x_ja.css"),
		TAB_TATE(3, "ipad_tate_footer_banner.css", "ipad_tate_ja.css", "template_ipad_tate_ja.css"),
		TAB_YOKO(4, "ipad_yoko_footer_banner.css", "ipad_yoko_ja.css", "template_ipad_yoko_ja.css"),
		;
		
		private final int styleNo;
		private final String baseFileName;
		private final String parentFileName;
		private final String templateParentFileName;
		
		private BannerCss(int styleNo, String baseFileName, String parentFileName, String templateParentFileName) {
			this.styleNo = styleNo;
			this.baseFileName = baseFileName;
			this.parentFileName = parentFileName;
			this.templateParentFileName = templateParentFileName;
		}
		
		public int getStyleNo() {
			return styleNo;
		}
		
		public String getBaseFileName() {
			return baseFileName;
		}
		
		public String getParentFileName() {
			return parentFileName;
		}
		
		public String getTemplateParentFileName() {
			return templateParentFileName;
		}
		
		/**
		 * Scans the constants linearly for a matching style number; returns null when none
		 * matches, for example for 0 or 5.
		 */
		public static BannerCss getBannerCssByStyleNo(int styleNo) {
			BannerCss retBannerCss = null;
			BannerCss[] bannerCsses = BannerCss.values();
			
			for (BannerCss bannerCss : bannerCsses) {
				if (bannerCss.getStyleNo() == styleNo) {
					retBannerCss = bannerCss;
					break;
				}
			}
			
			return retBannerCss;
		}
	}
	
	/**
	 * Resolves to <filesDir>/<event code>/res/img, so each event code gets its own image folder;
	 * the folder is not created here.
	 */
	public static File getImgPath(Context context) {
		return new File(getResourcesPath(context), "img");
	}

	public static File getHtmlPath(Context context) {
		return new File(getResourcesPath(context), "html");
	}
	
	/**
	 * Unlike the res paths, this folder is created on demand, so callers always get an existing
	 * directory unless mkdirs fails.
	 */
	public static File getSharedfilesPath(Context context) {
		File file = new File(context.getFilesDir(), "sharedfiles");
		if (file.exists() == false) {
			file.mkdirs();
		}
		return file;
	}
	
	/**
	 * Fetches appversion.txt from the parent of dataUrl and decides which data URL to use. A
	 * result of 0 in the first tuple slot means success; a blank body throws, and a non-numeric
	 * body throws NumberFormatException. Versions above 27 append "e/" to dataUrl, while lower
	 * versions keep dataUrl and pass the version to TrnEvent through the static activity_. So
	 * activity_ must already be set by update or updateCheckEventTop.
	 */
	public static String getMyEventVersionDataUrl(String dataUrl) throws Exception {
		String retDataUrl = null;
		
		Tuple2<Integer, String> versionResponse = HttpUtils.getStringUsingGet2(dataUrl.replaceAll("/[^/]+?/$", "/") + "appversion.txt");
		
		if (versionResponse.first == 0) {
			// 正常時
			String versionStr = versionResponse.second.replaceAll("\r|\n", "");
			if (StringUtils.isEmpty(versionStr)) {
				throw new Exception("Empty appversion");
			}
			int myEventAppVersion = Integer.parseInt(versionStr);
			
			retDataUrl = dataUrl;
			
			if (27 < myEventAppVersion) {
				// myエベントバージョン判別
				retDataUrl += "e/";
			} else {
				// 初回取得データURLバージョンが0のものを更新
				TrnEvent.updateInitialDbVersionIfSmaller(activity_, EventUtils.getEventCode(activity_), myEventAppVersion);
			}

		} else if (versionResponse.second.contains("404")) {
			// A failed request whose message contains "404" is treated as "no appversion file" and
			// falls back to the unchanged URL; any other failure is rethrown with the response
			// text as its message.
			retDataUrl = dataUrl;
		} else {
			throw new Exception(versionResponse.second);
		}
		
		return retDataUrl;
	}
	
	/**
	 * Base of the per-event resource tree, <filesDir>/<event code>/res; getImgPath, getHtmlPath
	 * and updateResources all build on it.
	 */
	private static File getResourcesPath(Context context) {
		String ret = context.getFilesDir().toString() + File.separator + EventUtils.getEventCode(context);
		return new File(ret + "/res");
	}
	
	/**
	 * The temporary area sits beside filesDir, not inside it, and updateThread clears it before
	 * and after each download.
	 */
	private static File getTempPath(Context context) {
		return new File(context.getFilesDir().getParent() + "/tmp");
	}
	
	/**
	 * Copies in 1 KB chunks until read reports no more data, and closes both streams in the
	 * finally block, even when the copy fails.
	 */
	public static void copyFile(InputStream inputStream, OutputStream outputStream) throws Exception {
		try {
			byte[] buf = new byte[1024];
			int len;
			while((len=inputStream.read(buf))>0){
				outputStream.write(buf,0,len);
			}
		} finally {
			inputStream.close();
			outputStream.close();
		}
	}
	
	/**
	 * A throwaway WebView is created only to call clearCache(true), which clears the cache shared
	 * by the app's WebViews, so pages pick up newly copied html and img files.
	 */
	public static void clearWebViewCache(Context context) {
		WebView wv = new WebView(context);
		wv.clearCache(true);
	}
	/**
	 * The worker thread sets databaseUpdated and resourcesUpdated, and updateHandler reads them to
	 * decide on follow-up work. isSetPassword is set inside updateDatabase when mst_gakkai
	 * receives an INSERT.
	 */
	private static boolean databaseUpdated = false;
	private static boolean resourcesUpdated = false;
	private static boolean isSetPassword = false;
	private static boolean isCheckCancel = false;
	/**
	 * Activity for the current update or check, set by update, updateCheckEventTop or setActivity;
	 * threads, handlers and showCheckErrorDialog all read it.
	 */
	private static Activity activity_;
	private static int requestCode_ = REQUEST_NONE;
	private static MyProgressDialog progressDialog_;
	private static AlertDialog mCheckDialog = null;

	/**
	 * Full update worker. It reads row 3 of sys_settei, resolves the data URL and fetches
	 * version.txt. Only when the server version is higher does it download, apply and record the
	 * new data. Exhibitor and ad banner updates run after that in every successful case. Any
	 * exception ends the run and is reported through the bundle rather than thrown.
	 */
	private static Runnable updateThread = new Runnable(){
		@Override
		public void run() {
			Message msg = new Message();
			Bundle bdle = new Bundle();
			
			bdle.putBoolean("error", false);
			
			if (requestCode_ != REQUEST_NONE) {
				bdle.putInt(REQUEST_CODE, requestCode_);
			}
			
			MySQLiteOpenHelper helper;
			SQLiteDatabase db = null;
			// Progress marker; the catch block reads it only to detect a failure at step 1, the
			// connectivity check.
			int step = 2;
			
			try {
				step = 1;
				if (!Common.isConnected(activity_)) {
					// Event list screens use the common co_ string, and other screens map the ja_
					// id through ResourceConverter for the current language.
					int resourceId = activity_ instanceof EventListActivity
							? R.string.co_noConnectNetwork
							: ResourceConverter.convertId(R.string.ja_noConnectNetwork);
					throw new Exception(activity_.getString(resourceId));
				}
				step = 2;
				helper = new MySQLiteOpenHelper(activity_);
				db = helper.getReadableDatabase();
				
				// Row 3 of sys_settei holds the data URL and the version of the data currently
				// applied.
				Cursor c = db.query("sys_settei", new String[]{"data_url", "data_version"}, "pk_sys_settei=3",
						null, null, null, null);
				// The result of moveToNext is not checked, so the row must exist; an empty result
				// makes getString throw, which lands in the catch as an error.
				c.moveToNext();
				String dataUrl = c.getString(0);
				if (EventUtils.isDataUpdateTestMode(activity_)) {
					dataUrl = "https://update-test.example" + Uri.parse(dataUrl).getPath();
				}

				int databaseVersion = c.getInt(1);
				c.close();
				
				// The database is closed before any network call, so no connection stays open
				// during the download.
				db.close();
				
				if (!EventUtils.isDataUpdateTestMode(activity_)) {
					dataUrl = getMyEventVersionDataUrl(dataUrl);
				}
				
				step = 3;
				// version.txt must be a plain integer; line breaks are stripped first, so "42\r\n"
				// parses as 42, and the update runs only when it exceeds the stored version.
				int newDatabaseVersion = Integer.parseInt(doGet(dataUrl + "version.txt").replaceAll("\r|\n", ""));
				if (databaseVersion < newDatabaseVersion) {
					// The minimum account is captured before the update rewrites the tables, so it
					// can still be used afterwards if mst_gakkai receives new rows.
					Tuple2<String, String> minAccountTuple = Gakkai.getMinPassword(activity_);
					
					step = 4;
					File temp = getTempPath(activity_);

					// Clears what an earlier interrupted run left behind, so the unzip starts from
					// an empty temp folder.
					delete(temp);

					step = 5;
					// update.zip is saved as temp/update.zip and extracted next to it; the code
					// below expects the "update/db" and "update/res/..." folders that this
					// produces.
					download(dataUrl, "update.zip", temp);
					FileUtils.unzip(new File(temp, "update.zip"));
					
					step = 6;
					File dbFile = new File(temp, "update/db");
					if (dbFile.exists()) {
						updateDatabase(dbFile, helper);
						
						// Runs only when the previous account had a non-empty first value and the
						// update inserted into mst_gakkai.
						if (!StringUtils.isEmpty(minAccountTuple.first) && isSetPassword) {
							Gakkai.setPasswordToEmpty(activity_, minAccountTuple);
						}
						
						databaseUpdated = true;
					}

					step = 7;
					
					// Only the img and html folders are copied, each into the matching folder
					// under getResourcesPath; either may be missing from the archive.
					for (String res : new String[]{"img", "html"}) {
						File resDir = new File(temp, "update/res/" + res);
						if (resDir.exists()) {
							updateResources(activity_, resDir);
							resourcesUpdated = true;
						}
					}

					// data_version is written only after the database and files have been applied.
					// If an earlier step throws, the stored version stays old and the next run
					// retries the whole update.
					step = 8;
					db = helper.getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put("data_version", newDatabaseVersion);
					db.update("sys_settei", cv, "pk_sys_settei=3", null);
					db.close();
					
					step = 9;
					delete(temp);
				}
				
				// Exhibitor data is refreshed even when no new data version was found; a negative
				// result from updateAll is reported as a download error.
				if (Options.isExhibitor(activity_)) {
					step = 10;
					ExhibitorUpdater updater = new ExhibitorUpdater();
					if (updater.updateAll(activity_, null) < 0) {
						int resourceId = activity_ instanceof EventListActivity
								? R.string.co_tenjiDownloadError
								: ResourceConverter.convertId(R.string.ja_tenjiDownloadError);
						throw new Exception(activity_.getString(resourceId));
					}
				}

				// Ad banners are refreshed only when the event defines the banner API; a false
				// result becomes an error with a localized message.
				if (EventUtils.existsAdBannerAPI(activity_) == true) {
					step = 11;
					UpdateAdBanner updateAdBanner = new UpdateAdBanner();
					if (updateAdBanner.updateAll(activity_) == false) {
						int resourceId = activity_ instanceof EventListActivity
								? R.string.co_adBannerDownloadError
								: ResourceConverter.convertId(R.string.ja_adBannerDownloadError);
						throw new Exception(activity_.getString(resourceId));
					}
				}
			} catch (Exception ex) {
				// Every failure is converted into bundle values; ex.getMessage() may be null, for
				// example from doGet's bare exception.
				bdle.putBoolean("error", true);
				if (step == 1) {
					bdle.putBoolean(ERR_NO_NETWORK, true);
				}
				bdle.putString(ERR_KEY_MESSAGE, ex.getMessage());
			} finally {
				if (db != null) {
					db.close();
				}
			}
			
			msg.setData(bdle);
			// The result is posted to the main looper so the handler can touch the dialog and the
			// activity.
			updateHandler.sendMessage(msg);
		}
	};
	
	/**
	 * Runs on the main thread after updateThread finishes. It closes the progress dialog and sets
	 * status to -1 on error or 0 on success. On success it applies the follow-up work for database
	 * or resource changes. It then passes the status and the whole result bundle to the activity
	 * if it implements MyResourceUpdateInterface.
	 */
	private static Handler updateHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			dismissUpdateDialog();
			
			int status;
			if (msg.getData().getBoolean("error")) {
				status = -1;
			} else {
				status = 0;
				// The search screen's spinner data is reloaded only when a search screen is
				// registered in Common and the database actually changed.
				if (Common.searchActivity_ != null && databaseUpdated) {
					Common.searchActivity_.loadSpinnerData();
				}

				if (databaseUpdated) {
					PreferencesUtils.setDBUpdatedForSyosaiSearch(activity_, true);
				}

				if (resourcesUpdated) {
					clearWebViewCache(activity_);
				}
			}

			// Activities that don't implement the interface get no callback, but the dialog is
			// still dismissed.
			if (activity_ instanceof MyResourceUpdateInterface) {
				((MyResourceUpdateInterface)activity_).endOfUpdate(status, msg.getData());
			}
		}
	};

	/**
	 * Update check without downloading. It posts an empty message as soon as one source reports
	 * new data: first version.txt, then exhibitor data, then ad banners. It posts a message
	 * carrying "error" on failure, and posts nothing when everything is current. Without a network
	 * connection it returns before posting anything.
	 */
	private static Runnable updateCheckThread = new Runnable(){

		@Override
		public void run() {
			// No message is sent here, so an offline check ends without a dialog or navigation.
			if (!Common.isConnected(activity_)) {
				return;
			}
			Message msg = new Message();
			Bundle bdle = new Bundle();
			
			// Clears any earlier cancel, so only cancelUpdateCheck calls made while this check
			// runs suppress its message.
			isCheckCancel = false;
			
			SQLiteDatabase db = null;
			Cursor c = null;
			
			try {
				MySQLiteOpenHelper helper = new MySQLiteOpenHelper(activity_);
				db = helper.getReadableDatabase();
				
				c = db.query("sys_settei", new String[]{"data_url", "data_version"}, "pk_sys_settei=3",
						null, null, null, null);
				c.moveToNext();
				String dataUrl = c.getString(0);
				if (EventUtils.isDataUpdateTestMode(activity_)) {
					dataUrl = "https://update-test.example" + Uri.parse(dataUrl).getPath();
				} else {
					dataUrl = getMyEventVersionDataUrl(dataUrl);
				}
				
				int databaseVersion = c.getInt(1);
				c.close();
				
				db.close();
				
				// Same comparison as in updateThread; an empty message is enough, because
				// updateConfigHandler treats a message without "error" as "update available".
				int newDatabaseVersion = Integer.parseInt(doGet(dataUrl + "version.txt").replaceAll("\r|\n", ""));
				if (databaseVersion < newDatabaseVersion) {
					//更新ありを通知する
					updateConfigHandler.sendMessage(msg);
					return;
				}

				if (Options.isExhibitor(activity_)) {
					ExhibitorUpdater updater = new ExhibitorUpdater();
					
					// updateCheck returns 1 when an update exists and a negative value on failure;
					// other values fall through to the ad banner check.
					int updateCheck = updater.updateCheck(activity_, null);
					if (updateCheck == 1) {
						//更新ありを通知する
						updateConfigHandler.sendMessage(msg);
						return;
					}
					if (updateCheck < 0) {
						throw new Exception();
					}
				}

				if (EventUtils.existsAdBannerAPI(activity_) == true) {
					UpdateAdBanner updateAdBanner = new UpdateAdBanner();
					
					int updateCheck = updateAdBanner.updateCheck(activity_);
					if (updateCheck == 1) {
						//更新ありを通知する
						updateConfigHandler.sendMessage(msg);
						return;
					}
					if (updateCheck < 0) {
						throw new Exception();
					}
				}
			} catch (Exception ex) {
				// A bare Exception has a null message, so showCheckErrorDialog falls back to its
				// default text.
				bdle.putBoolean("error", true);
				bdle.putString(ERR_KEY_MESSAGE, ex.getMessage());
				msg.setData(bdle);
				
				updateConfigHandler.sendMessage(msg);
			} finally {
				if (c != null) {
					c.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		
	};

	
	/**
	 * Receives results from updateCheckThread on the main thread. A pending cancel swallows the
	 * message and clears the flag. Otherwise errors open the check error dialog, and "update
	 * available" restarts MainActivity.
	 */
	private static final Handler updateConfigHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (isCheckCancel) {
				isCheckCancel = false;
				return;
			}
			
			// Only the version check screen and MainActivity react; on any other activity the
			// message is dropped.
			if (activity_ instanceof AppVerCheckBaseActivity || activity_ instanceof MainActivity) {
				if (msg.getData().getBoolean("error")) {
					showCheckErrorDialog(activity_, msg.getData().getString(ERR_KEY_MESSAGE));
					return;
				}
				// CLEAR_TOP with NEW_TASK brings MainActivity to the front and removes activities
				// above it in the task.
				Intent intent = new Intent(activity_, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				activity_.startActivity(intent);
			}
			
		}
	};
	
	/**
	 * Lets a screen become the target of dialogs and handler callbacks without starting an update.
	 */
	public static void setActivity(Activity activity) {
		activity_ = activity;
	}

	/**
	 * Entry point for a full update; it must run on the UI thread because it shows a dialog. It
	 * resets the result flags, stores the activity and request code for the worker, and shows a
	 * non-cancelable spinner dialog. It then starts updateThread, and updateHandler dismisses the
	 * dialog when the worker ends.
	 */
	public static void update(Activity activity, int requestCode) {
		databaseUpdated = false;
		resourcesUpdated = false;
		isSetPassword = false;
		activity_ = activity;
		requestCode_ = requestCode;
		progressDialog_ = new MyProgressDialog(activity_);
		
		// Event list and event search list screens use common co_ strings; other screens convert
		// the ja_ id to the current language.
		int resTitle = R.string.ja_updatingDataTitle;
		if (activity_ instanceof EventListActivity ||
			activity_ instanceof EventSearchListActivity) {
			resTitle = R.string.co_updatingDataTitle;
		} else {
			resTitle = ResourceConverter.convertId(resTitle);
		}
		progressDialog_.setTitle(activity_.getString(resTitle));
		
		int resId = R.string.ja_updatingDataDetail;
		if (activity_ instanceof EventListActivity ||
			activity_ instanceof EventSearchListActivity) {
			resId = R.string.co_updatingDataDetail;
		} else {
			resId = ResourceConverter.convertId(resId);
		}
		progressDialog_.setMessage(activity_.getString(resId));
		// Not cancelable, so the user cannot leave the screen while tables are rewritten; only
		// dismissUpdateDialog closes it.
		progressDialog_.setCancelable(false);
		progressDialog_.setIndeterminate(false);
		progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog_.show();
		new Thread(updateThread).start();
	}
	
	public static void update(Activity activity) {
		update(activity, REQUEST_NONE);
	}
	
	/**
	 * Starts a background check only; no dialog is shown here, and results reach
	 * updateConfigHandler.
	 */
	public static void updateCheckEventTop(Activity activity) {
		databaseUpdated = false;
		resourcesUpdated = false;
		activity_ = activity;
		new Thread(updateCheckThread).start();
	}
	
	/**
	 * Sets a flag that makes updateConfigHandler drop the next message it receives, after which
	 * the flag clears itself.
	 */
	public static void cancelUpdateCheck() {
		isCheckCancel = true;
	}
	
	/**
	 * Also clears the reference so a later update creates a fresh dialog; a dialog that is not
	 * showing is left as is.
	 */
	public static void dismissUpdateDialog() {
		if (progressDialog_ != null && progressDialog_.isShowing()) {
			progressDialog_.dismiss();
			progressDialog_ = null;
		}
	}
	
	/**
	 * A GET whose body is empty is turned into an exception, so callers parsing version.txt never
	 * receive an empty string.
	 */
	private static String doGet(String url) throws Exception {
		String ret = HttpUtils.getStringUsingGet(url);
		if (StringUtils.isEmpty(ret)) throw new Exception();
		return ret;
	}
	
	/**
	 * Recursively deletes files and directories depth-first; a missing path is a no-op, and
	 * directories are removed after their contents.
	 */
	public static void delete(File path) {
		if (path.exists() == false) return;
		if (path.isFile()) {
			path.delete();
		} else if (path.isDirectory()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				delete(files[i]);
			}
			path.delete();
		}
	}
	
	/**
	 * Streams dataUrl + path into a file of the same name under savePath, creating the folder
	 * first; all streams and the connection are closed in finally, even when the transfer fails.
	 */
	private static void download(String dataUrl, String path, File savePath) throws Exception {
		InputStream inputStream = null;
		OutputStream outputStream = null;
		HttpURLConnection urlConnection = null;
		
		try {
			URL url = new URL(dataUrl + path);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			urlConnection.setConnectTimeout(60000);
			urlConnection.connect();

			// HttpURLConnection.getInputStream throws for HTTP error statuses, so a 404 for
			// update.zip becomes an exception in updateThread.
			inputStream = urlConnection.getInputStream();
			
			savePath.mkdirs();
	
			File localFile = new File(savePath, path);
			outputStream = new FileOutputStream(localFile);
	
			byte[] buffer = new byte[4096];
			int len;
			while((len=inputStream.read(buffer))>0){
				outputStream.write(buffer,0,len);
			}
		} finally {
			if (inputStream != null) {
				inputStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
	
	/**
	 * Applies every table file in the db folder inside one transaction. Files whose name without
	 * ".txt" is "sql" run line by line as statements. Other files are tab-separated rows for the
	 * table of that name, except lines that already begin with insert, update or delete. DELETE
	 * statements first trigger cascade deletes of related user data. An exception anywhere rolls
	 * back the whole update.
	 */
	private static void updateDatabase(File path, MySQLiteOpenHelper helper) throws Exception {
		BufferedReader br = null;
		FileReader reader = null;

		// All statements share one transaction, so the earlier database state stays intact unless
		// every file applies.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		
		try {
			// listFiles order is not specified, so the file named sql is swapped into index 0 and
			// runs before the table files; if it is already first, the loop finds nothing from
			// index 1 on.
			File[] files = path.listFiles();
			//ここにランダム順が影響しないようにsqlファイルの場合、先頭にある(0番名以外にあるなら入れ替え)
			for (int j=1; j < files.length; j++) {
				File file = files[j];
				String tableName = file.getName().replaceFirst("\\.txt$", "");
				if (tableName.equals("sql")) {
					File f = files[0];
					files[0] = file;
					files[j] = f;
					break;
				}
			};

			// The table name comes from the file name, so "trn_endai.txt" loads into trn_endai.
			for (File file : files) {
				String tableName = file.getName().replaceFirst("\\.txt$", "");
				reader = new FileReader(file);
				br = new BufferedReader(reader);
				String line;
				
				List<String> columnTypes = null;
				while ((line = br.readLine()) != null) {
					// Only data rows of table files are converted; lines in the sql file and
					// ready-made SQL lines in table files pass through unchanged.
					if (tableName.equals("sql") == false && isSqlLine(line) == false) {
						// split drops trailing empty fields, so the tab count gives the real
						// column count. For example "a\tb\t\t" yields 2 values but colcount 4.
						String[] cols = line.split("\t");
						int colcount = StringUtils.charCount(line, "\t") + 1;

						// Column types are read once per file, and the first colcount entries are
						// removed, so the list keeps only the table columns that this file's rows
						// do not supply.
						if (columnTypes==null) {
							columnTypes = MySQLiteOpenHelper.getColumnTypeList(db, tableName);
							for (int j = 0; j < colcount; j++) {
								columnTypes.remove(0);
							}
						}

						// Every value is quoted, and single quotes are doubled, so "O'Neil"
						// becomes 'O''Neil'; INSERT OR REPLACE overwrites rows that have the same
						// key.
						line = String.format("INSERT OR REPLACE INTO %s VALUES (", tableName);
						String sep = "";
						for (String col : cols) {
							line += String.format("%s'%s'", sep, col.replaceAll("'", "''"));
							sep = ",";
						}
						// Restores the trailing empty fields that split dropped: in the example
						// above, j runs from 3 to 4 and adds two '' values.
						for (int j = cols.length+1; j <=colcount; j++) {
							line += String.format("%s''", sep);
							sep = ",";
						}
						// Remaining table columns get '' when TEXT and 0 otherwise; with 6 table
						// columns and colcount 4, two defaults follow.
						for (String type : columnTypes) {
							if ("TEXT".equals(type)) {
								line += ",''";
							} else {
								line += ",0";
							}
						}
						line += ")";
					}

					//無効データが発生するSQLかの判定を行う
					int kind = getDeleteSQLKind(line);

					// The cascade runs before execSQL, so it can still find the related rows that
					// belong to the deleted key.
					switch (kind) {
					case DELETE_ENDAI_SQL:
						//ブックマーク、タグ、既読が存在する場合には削除を行う
						deleteEndaiBookmarkReadTag(db, line);
						break;
					case DELETE_SESSION_SQL:
						//タグ、アラート、カレンダーを連鎖削除する
						deleteSessionAlertCalTag(activity_, db, line);
						break;
					case DELETE_MST_KESIKI_SQL:
						//BookmarkOther内の項目削除
						deleteKeisikiBookmark(db, line);
						break;
					case DELETE_MST_BUNYA_SQL:
						//BookmarkOther内の項目削除
						deleteBunyaBookmark(db, line);
						break;
					case DELETE_MST_SESSION_ATTRIBUTE_NAME_SQL:
						//BookmarkOther内の項目削除
						deleteSessionAttributeBookmark(db, line);
						break;
					case OTHER_SQL:
						break;
					default:
						break;
					}
					
					// Marks that mst_gakkai received rows, which updateThread uses to decide on
					// the password step.
					if (tableName.equals("mst_gakkai") && line.startsWith("INSERT")) {
						isSetPassword = true;
					}
					db.execSQL(line);
				}
				br.close();
			}
			
			// Duplicate session data is rebuilt only for events configured for it, after all files
			// have been applied.
			if (EventUtils.isSetUpMstDuplicateSession(activity_)) {
				MstDuplicateSession.updateDuplicateSession(db);
			}

			//mst_addressから削除された項目に対して存在しないものをここできる
			BookmarkPerson.deleteNotExistPerson(db);
			Tag.deleteNotExistPerson(db);
			BookmarkShozoku.deleteNotExistShozoku(db);
			
			// Cleanup of person, tag and affiliation bookmarks above runs after all deletes, and
			// the transaction commits only when nothing has thrown.
			db.setTransactionSuccessful();
		} finally {
			if (br != null) {
				br.close();
			}
			if (reader != null) {
				reader.close();
			}
			// endTransaction commits only if setTransactionSuccessful was reached and otherwise
			// rolls back; the database is closed either way.
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * Case-insensitive check of the first six characters; an empty string or a string shorter than
	 * six characters is never an SQL line.
	 */
	private static boolean isSqlLine (String line) {
		if (StringUtils.isEmpty(line)) return false;
		if (line.length() < 6) return false;
		String s = line.substring(0, 6).toLowerCase();
		return s.startsWith("insert") || s.startsWith("update") || s.startsWith("delete");
	}
	
	/**
	 * trn_endaiがDeleteのケースでの補完を行うメソッド
	 * 
	 * <pre>
	 * depends on ...
	 * 001,Bookmark
	 * 002,Tag
	 * 003,ReadStatus
	 * 
	 * parameters ...
	 * 1. SQLite database object
	 * 2. query line
	 * </pre>
	 * 
	 */
	public static void deleteEndaiBookmarkReadTag(SQLiteDatabase db, String line) {
		// A -1 key means the statement has no plain "pk_trn_endai = value" condition, and no
		// cascade is done.
		int endai_pk = getIdFromDeleteSql("pk_trn_endai", line);
		if (endai_pk == -1) {
			return;
		}
		
		// Removes bookmarks, endai tags and read states tied to the deleted key.
		Bookmark.deleteRecord(db, endai_pk);
		Tag.deleteRecord(db, Tag.KIND_ENDAI, endai_pk);
		ReadStatus.deleteRecord(db, endai_pk);
	}
	
	/**
	 * trn_sessionがDeleteのケースでの補完を行うメソッド
	 * 
	 * <pre>
	 * depends on ...
	 * 001,Tag
	 * 002,BookmarkCalendar
	 * 003,Alert
	 * 
	 * parameters ...
	 * 1. activity object
	 * 2. SQLite database object
	 * 3. query line
	 * </pre>
	 * 
	 */
	private static void deleteSessionAlertCalTag(Activity activity, SQLiteDatabase db, String line) {
		// Session deletes also remove session tags, calendar events and alerts; the activity is
		// passed on for the calendar and alert calls.
		int session_pk = getIdFromDeleteSql("pk_trn_session", line);
		if (session_pk == -1) {
			return;
		}
		
		Tag.deleteRecord(db, Tag.KIND_SESSION, session_pk);
		BookmarkCalendar.removeEventBySession(activity, db, session_pk);
		Alert.cancelAlertAndDelete(activity, db, session_pk);
	}
	
	/**
	 * mst_keisikiがDeleteのケースでの補完を行うメソッド
	 * 
	 * <pre>
	 * depends on ...
	 * 001,BookmarkOther
	 * 
	 * parameters ...
	 * 1. SQLite database object
	 * 2. query line
	 * </pre>
	 * 
	 */
	public static void deleteKeisikiBookmark(SQLiteDatabase db, String line) {
		// Same pattern for mst_keisiki: a found key removes matching BookmarkOther entries of kind
		// KIND_KEISIKI.
		int keisiki_pk = getIdFromDeleteSql("pk_mst_keisiki", line);
		if (keisiki_pk == -1) {
			return;
		}
		
		BookmarkOther.deleteRecorde(db, BookmarkOther.KIND_KEISIKI, keisiki_pk);
	}
	
	/**
	 * mst_bunyaがDeleteのケースでの補完を行うメソッド
	 * 
	 * <pre>
	 * depends on ...
	 * 001,BookmarkOther
	 * 
	 * parameters ...
	 * 1. SQLite database object
	 * 2. query line
	 * </pre>
	 * 
	 */
	public static void deleteBunyaBookmark(SQLiteDatabase db, String line) {
		// Same pattern for mst_bunya, removing BookmarkOther entries of kind KIND_BUNYA.
		int bunya_pk = getIdFromDeleteSql("pk_mst_bunya", line);
		if (bunya_pk == -1) {
			return;
		}
		
		BookmarkOther.deleteRecorde(db, BookmarkOther.KIND_BUNYA, bunya_pk);
	}
	
	/**
	 * mst_session_attribute_nameがDeleteのケースでの補完を行うメソッド
	 * 
	 * <pre>
	 * depends on ...
	 * 001,BookmarkOther
	 * 
	 * parameters ...
	 * 1. SQLite database object
	 * 2. query line
	 * </pre>
	 * 
	 */
	public static void deleteSessionAttributeBookmark(SQLiteDatabase db, String line) {
		// Same pattern for mst_session_attribute_name, removing BookmarkOther entries of kind
		// KIND_SESSION_ATTRIBUTE.
		int sessionAttributeNamePk = getIdFromDeleteSql("pk_mst_session_attribute_name", line);
		if (sessionAttributeNamePk == -1) {
			return;
		}
		
		BookmarkOther.deleteRecorde(db, BookmarkOther.KIND_SESSION_ATTRIBUTE, sessionAttributeNamePk);
	}

	/**
	 * 指定されたsqlの指定されたテーブルカラム名に合致するPKを取得するメソッド
	 * 
	 * <pre>
	 * parameters ...
	 * 1. table column name
	 * 2. query line
	 * 
	 * return ...
	 * if no such a field or the value is not a number, return -1
	 * else return target pk
	 * </pre>
	 * 
	 */
	public static int getIdFromDeleteSql(String tablePkName, String line) {
		// Takes the first occurrence of the column name and the first '=' after it. For example
		// "DELETE FROM trn_endai WHERE pk_trn_endai = '12';" gives "'12';", which is cut at the
		// semicolon to "'12'" and stripped of quotes to 12.
		int deletePoint = line.indexOf(tablePkName);
		if (deletePoint == -1) {
			return -1;
		}
		
		String pkFrom = line.substring(deletePoint);
		int equalPoint = pkFrom.indexOf('=');
		if (equalPoint == -1) {
			return -1;
		}
		// 「pk_x=5 AND ...」のように条件が続く場合も、値の部分だけを取り出す
		String pkText = pkFrom.substring(equalPoint + 1).trim().split("[\\s;]+")[0];
		// Values that are not numbers, such as a quoted name, fall into the catch and return -1.
		try {
			return Integer.parseInt(pkText.replaceAll("'", ""));
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
	/**
	 * 文字列が無効データを発生させる可能性のあるSQLかの判定を行う
	 * 
	 * <pre>
	 * 無効データを発生させるおそれのあるSQLを扱う
	 * 基本的にInsert/Updateは関連データを考慮しているとみなす
	 * 
	 * return ...
	 * 0:OTHER_SQL
	 * 1:DELETE_ENDAI_SQL
	 * 2:DELETE_SESSION_SQL
	 * 3:DELETE_MST_KESIKI_SQL
	 * 4:DELETE_MST_BUNYA_SQL
	 * 5:DELETE_MST_SESSION_ATTRIBUTE_NAME_SQL
	 * </pre>
	 * 
	 */
	private static int getDeleteSQLKind(String line) {
		// Prefix match, case-sensitive; the extra checks keep deletes on tables such as
		// trn_endai_x or trn_session_attribute from being read as endai or session deletes.
		if (line.startsWith("DELETE FROM trn_endai") && !line.startsWith("DELETE FROM trn_endai_")) return DELETE_ENDAI_SQL;
		else if (line.startsWith("DELETE FROM trn_session") && !line.startsWith("DELETE FROM trn_session_attribute")) return DELETE_SESSION_SQL;
		else if (line.startsWith("DELETE FROM mst_keisiki")) return DELETE_MST_KESIKI_SQL;
		else if (line.startsWith("DELETE FROM mst_bunya")) return DELETE_MST_BUNYA_SQL;
		else if (line.startsWith("DELETE FROM mst_session_attribute_name")) return DELETE_MST_SESSION_ATTRIBUTE_NAME_SQL;
		else return OTHER_SQL;
	}
	
	/**
	 * Copies each file of an unzipped img or html folder into the folder of the same name under
	 * the event's res path, overwriting files that have the same name.
	 */
	private static void updateResources(Context context, File path) throws Exception {
		for (File file : path.listFiles()) {
			FileInputStream inputStream = new FileInputStream(file);
			// path.getName() is "img" or "html", so update/res/img/a.png lands in res/img/a.png.
			FileOutputStream outputStream = new FileOutputStream(new File(getResourcesPath(context), path.getName() + "/" + file.getName()));
			copyFile(inputStream, outputStream);
		}
	}
	
	/**
	 * ホームアイコンのクリックアクション設定
	 * 
	 * @param activity
	 * @param homeIcon
	 */
	public static void setHomeIconClick(final Activity activity, ImageView homeIcon) {
		// Goes to MainActivity through the intent that createNoUpdateIntent builds, and CLEAR_TOP
		// removes screens stacked above it.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = MainActivity.createNoUpdateIntent(activity);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(intent);
			}
		};
		setHomeIcon(homeIcon, listener);
	}
	
	/**
	 * 画像ホームアイコンの設定
	 * 
	 * @param itemImage			設定するImageView
	 * @param onclickListener	クリックアクション
	 */
	public static void setHomeIcon(ImageView itemImage, View.OnClickListener onclickListener) {
		// A null ImageView is ignored, and a null listener keeps any listener already set.
		if (itemImage != null) {
			itemImage.setImageResource(R.drawable.btn_home_selector);
			if (onclickListener != null) {
				itemImage.setOnClickListener(onclickListener);
			}
		}
	}

	/*
	 * トグル用ボタンの状態設定
	 */
	public static void toggleTabButtonAttribute(Context context, Button tabButton, boolean isActive) {
		// The active tab gets the "on" shape, with text in the title bar color, or the fixed color
		// in dark theme. The inactive tab gets a background tinted with the bar color and white
		// text.
		Drawable btnBackground;
		int textColor;
		if (isActive) {
			btnBackground = ContextCompat.getDrawable(context, R.drawable.shape_button_tab_on);
			textColor = ResourceUtils.isDarkTheme(context) ? ContextCompat.getColor(context, R.color.titleBarBackground) : ResourceUtils.getBarColor(context, ResourceUtils.BAR_COLOR_TITLE, ContextCompat.getColor(context, R.color.titleBarBackground));
		} else {
			btnBackground = ResourceUtils.createBarColorDrawable(context, R.drawable.shape_button_tab, ResourceUtils.BAR_COLOR_TITLE, ContextCompat.getColor(context, R.color.titleBarBackground));
			textColor = ContextCompat.getColor(context, R.color.white);
		}
		tabButton.setBackground(btnBackground);
		tabButton.setTextColor(textColor);
	}

	/*
	 * 画像絵文字と画像ファイル名の対応表の取得
	 * 
	 * <p>例：{UNREAD}->unread_ja.pngを返す<p>
	 * 
	 */
	public static HashMap<String, String> getReplaceMap() {
		// Maps read state placeholders to image files, for example {READ} to readed_ja.png in
		// Japanese mode or readed_en.png otherwise.
		HashMap<String, String> ret = new HashMap<String, String>();
		String[] keys = new String[]{
			"{UNREAD}",
			"{READ}",
			"{READLATER}",
			"{NOTREAD}"
		};
		String[] imageNames;
		if (ResourceConverter.LANGUAGE_MODE == ResourceConverter.LANGUAGE_JA) {
			imageNames = new String[] {
				"unread_ja.png",
				"readed_ja.png",
				"readlater_ja.png",
				"notread_ja.png"
			};
		} else {
			imageNames = new String[] {
				"unread_en.png",
				"readed_en.png",
				"readlater_en.png",
				"notread_en.png"
			};
		}
		for (int i = 0; i < keys.length; i++) {
			ret.put(keys[i], imageNames[i]);
		}
		
		return ret;
	}
	

	/* 矢印画像(arrow01.png)の取得 */
	public static Bitmap getArrowBitmap1(Context context) {
		// decodeFile returns null when the file is missing or cannot be decoded, so callers must
		// handle null.
		return BitmapFactory.decodeFile(new File(getImgPath(context), "arrow01.png").getPath());
	}

	/* 矢印画像(arrow02.png)の取得 */
	public static Bitmap getArrowBitmap2(Context context) {
		return BitmapFactory.decodeFile(new File(getImgPath(context), "arrow02.png").getPath());
	}

	public static void showRegDelToast(Activity activity, boolean isRegister) {
		ViewUtils.showRegDelCustomToast(activity, isRegister);
	}
	
	/**
	 * Loads the empty-list page for a list type: it reads the HTML template for the current
	 * language and sets {MYLIST_CATEGORY} to the category name. For four types it also fills one
	 * wording placeholder, then loads the page with the image folder as base URL so relative image
	 * paths resolve.
	 */
	public static void loadEmptyMessageToWebView(Context context, int emptyType, WebView webView) {
		if (webView == null) return;
		
		String[] categorys = new String[]{
				"program", "author", "affiliation", "field",
				"exhibition", "areaguide", "note", "tag", "readlater", "history", "type", "relatedinfo"
		};
	
		String html = FileUtils.readFromHtmlDir(context, ResourceConverter.convertFile(EMPTY_MESSAGE_HTML_JA));
		// emptyType must be 0 to 11; for example EMPTY_KEISIKI (10) yields "type", and a value
		// outside that range throws ArrayIndexOutOfBoundsException.
		html = html.replace("{MYLIST_CATEGORY}", categorys[emptyType]);
		String replace = "";
		String text = "";
		String result = "";
		
		// Only author, field, related info and type pages carry a wording placeholder; other types
		// keep only the category substitution.
		switch(emptyType) {
		case EMPTY_AUTHOR:
			replace = "{SPEAKER}";
			text = getSpeakerText(context);
			// Outside Japanese mode the template uses {SPEAKERS}, so the key gets an "S" suffix.
			if (ResourceConverter.isJa() == false) {
				replace += "S";
			}
			break;
		case EMPTY_FIELD:
			replace = "{FIELD}";
			text = ResourceConverter.convertString(context, 1, R.string.ja_prompt_bunya);
			break;
		case EMPTY_RELATED_INFO:
			replace = "{RELATEDINFORMATION}";
			text = ResourceConverter.convertString(context, 2, R.string.ja_prompt_others);
			break;
		case EMPTY_KEISIKI:
			replace = "{TYPE}";
			text = ResourceConverter.convertString(context, 3, R.string.ja_keisiki);
			break;
		}

		result = html.replace(replace, text);
		webView.loadDataWithBaseURL(FileUtils.getBaseUrlImg(context), result, "text/html", "UTF-8", null);
	}

	/**
	 * The speaker label is lowercased outside Japanese mode before ResourceConverter forms its
	 * plural.
	 */
	private static String getSpeakerText(Context context) {
		String speakerText = context.getString(ResourceConverter.convertId(R.string.ja_speakerEnja));
		if (ResourceConverter.isJa() == false) {
			speakerText = speakerText.toLowerCase();
		}
		
		return ResourceConverter.convertPluralText(context, speakerText);
	}
	
	/**
	 * Sets the my-list control's icon, label and colors for the given state. The registered state
	 * uses scaled images from the img folder and bar colors, the unregistered state uses drawable
	 * resources with white text, and the grayed state disables the view. Any other state returns
	 * without changing the view.
	 */
	public static void setMyListViewImageText(Activity activity, View view, int state) {
		Drawable imageDrawable = null;
		Drawable imageDrawableTouch = null;
		BitmapDrawable onDrawableInstance = null;
		BitmapDrawable onDrawableTouchInstance = null;
		int imageId = R.drawable.btn_bookmark_off_gray;
		int imageTouchId = R.drawable.btn_bookmark_off_gray;
		int textId = R.string.ja_registermylist;
		int textColor;
		int touchTextColor;
		boolean isEnableColor = true;
		switch (state) {
			case MYLIST_BUTTON_ON:
				onDrawableInstance = ResourceUtils.getToReduceDrawableFromImgDir(activity, "btn_bookmark_on.png");
				onDrawableTouchInstance = ResourceUtils.getToReduceDrawableFromImgDir(activity, "btn_bookmark_on_tap.png");
				imageId = 0;
				imageTouchId = 0;
				textId = R.string.ja_unRegistermylist;
				textColor = ResourceUtils.getBarColor(activity, 1, ContextCompat.getColor(activity, R.color.myListBtnOn));
				touchTextColor = ResourceUtils.getBarColor(activity, 3, ContextCompat.getColor(activity, R.color.myListBtnOnTap));
				break;
			case MYLIST_BUTTON_OFF:
				imageId = R.drawable.btn_bookmark_off;
				imageTouchId = R.drawable.btn_bookmark_off_tap;
				textColor = ContextCompat.getColor(activity, R.color.white);
				touchTextColor = ContextCompat.getColor(activity, R.color.myListBtnTextTap);
				break;
			case MYLIST_BUTTON_GRAYOUT:
				isEnableColor = false;
				textColor = ContextCompat.getColor(activity, R.color.myListBtnGrayout);
				touchTextColor = ContextCompat.getColor(activity, R.color.myListBtnGrayout);
				break;
			// Unknown states return early, which also leaves textColor unassigned on no path that
			// reaches setViewImgText.
			default:
				return;
		}
		// Image files loaded from the img folder take priority, and resource ids are used only for
		// the off and gray states.
		if (onDrawableInstance != null) {
			imageDrawable = getMyListDrawable(activity, onDrawableInstance);
			imageDrawableTouch = getMyListDrawable(activity, onDrawableTouchInstance);
		} else {
			imageDrawable = getMyListDrawable(activity, imageId);
			imageDrawableTouch = getMyListDrawable(activity, imageTouchId);
		}
		if (imageDrawable != null) {
			setViewImgText(activity, view, imageDrawable, textId, textColor, touchTextColor, isEnableColor, imageDrawableTouch);
		}
	}
	
	//マイリスト用の画像を取得するメソッド
	public static Drawable getMyListDrawable(Activity activity, int id) {
		// Size 2 halves the intrinsic size before scaling, so my-list icons appear at half their
		// image size.
		return getPreferredSizeDrawable(activity, id, 2);
	}
	
	//マイリスト用の画像を取得するメソッド
	public static Drawable getMyListDrawable(Activity activity, Drawable drawable) {
		return getPreferredSizeDrawable(activity, drawable, 2);
	}

	//取得される画像のサイズを任意で変える取得メソッド
	public static Drawable getPreferredSizeDrawable(Activity activity, int id, int size) {
		return getPreferredSizeDrawable(activity, ContextCompat.getDrawable(activity, id), size);
	}
	
	//取得される画像のサイズを任意で変える取得メソッド
	public static Drawable getPreferredSizeDrawable(Activity activity, Drawable drawable, int size) {
		// Bounds become the intrinsic size divided by size and then passed through Common.scale;
		// for a 96 by 64 image and size 2, Common.scale receives 48 and 32. A null drawable or a
		// size of 0 or less returns null.
		if (drawable != null && size > 0) {
			drawable.setBounds(0, 0, Common.scale(activity, drawable.getIntrinsicWidth()/size), Common.scale(activity, drawable.getIntrinsicHeight()/size));
			return drawable;
		} else {
			return null;
		}
	}
	
	/**
	 * 未読/未聴状態を表す画像リソースを取得するメソッド.
	 * 
	 * @param readState	既読管理状態(0～3)
	 * 
	 * @return 画像リソースid
	 */
	public static int getReadStatusResource(int readState) {
		// States 0 to 3 map to unread, read, read later and not read images; any other value
		// returns 0.
		int resId = 0;
		int[] readStatusValue = {
			0,
			1,
			2,
			3
		};
		int[] readStatusResource = {
			ResourceConverter.convertId(R.drawable.unread_ja),
			ResourceConverter.convertId(R.drawable.readed_ja),
			ResourceConverter.convertId(R.drawable.readlater_ja),
			ResourceConverter.convertId(R.drawable.notread_ja)
		};
		for (int i = 0; i < readStatusValue.length; i++) {
			if (readStatusValue[i] == readState) {
				resId = readStatusResource[i];
				break;
			}
		}
		return resId;
	}
	
	/*
	 * マイリストボタンをスクリーンの大きさにより
	 * 非表示の種類を設定
	 */
	public static void adjustMylistButtonByScreen(Context context, ImageView btn, ImageView btnMaps) {
		// Both values hide the button; screens 400 dp wide or narrower use GONE so the button also
		// gives up its space, while wider screens keep the space with INVISIBLE.
		int visibility = View.INVISIBLE;
		if (Common.getDipFromPixel(context, Common.getDisplayWidth(context)) <= 400) {
			visibility = View.GONE;
		}
		
		btn.setVisibility(visibility);
		if (btnMaps != null) {
			btnMaps.setVisibility(visibility);
		}
	}
	
	
	/**
	 * Shortcut with white text, the tap text color and an enabled button.
	 */
	public static void setGeneralBtnImgText(Context context, Button btn, Drawable drawable, int textId) {
    	setBtnImgText(context, btn, drawable, textId, R.color.white, R.color.myListBtnTextTap, true);
    }

	/**
	 * Sets the button's label, color and left icon, and when enabled adds a touch listener that
	 * tints the icon and background on press and restores them on release or cancel. The listener
	 * changes the drawable passed in, so other users of the same drawable see the tint too.
	 */
	public static void setBtnImgText(final Context context, final Button btn, final Drawable drawable, int textId, final int colorResId, final int touchTextColorResId, boolean isEnable) {
		btn.setEnabled(isEnable);
    	btn.setText(ResourceConverter.convertId(textId));
        btn.setTextColor(ContextCompat.getColor(context, colorResId));
        btn.setCompoundDrawables(drawable, null, null, null);
        if (isEnable) {
            btn.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: // ユーザの指が画面に触れたときの処理
                            //タッチ時の背景、テキスト色、画像色に設定
                        	MyCompatUtils.setColorFilter(drawable, ContextCompat.getColor(context, R.color.myListBtnTapBackground));
                        	btn.setTextColor(ContextCompat.getColor(context, touchTextColorResId));
                        	btn.setBackgroundColor(ContextCompat.getColor(context, R.color.myListBtnTapBackground));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: // ユーザの指が画面から離れたときの処理
                            //通常の背景、テキスト色、画像色に戻す
                        	drawable.clearColorFilter();
                        	btn.setTextColor(ContextCompat.getColor(context, colorResId));
                        	btn.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                            break;
                    }
                    // Returning false lets the button still handle the touch, so clicks keep
                    // working.
                    return false;
                }
            });
       }
	}
	
	/**
	 * Same pattern for a composite view: children with ids text, textBack and bookmark are updated
	 * when present. On press, the touch listener swaps in the tap image and colors, and on release
	 * or cancel it restores them.
	 */
	public static void setViewImgText(final Context context, final View view, final Drawable drawable, int textId, final int textColor, final int touchTextColor, boolean isEnable, final Drawable drawableTouch) {
		view.setEnabled(isEnable);
    	TextView textView = view.findViewById(R.id.text);
    	if (textView != null) {
	    	textView.setText(ResourceConverter.convertId(textId));
	    	textView.setTextColor(textColor);
    	}
    	ImageView imageView = view.findViewById(R.id.bookmark);
    	if (imageView != null) {
    		imageView.setImageDrawable(drawable);
    	}
        // A disabled view gets no touch listener, so the grayed state shows no tap feedback.
        if (isEnable) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: // ユーザの指が画面に触れたときの処理
                            //タッチ時の背景、テキスト色、画像色に設定
                        	TextView textView = v.findViewById(R.id.text);
                        	if (textView != null) {
	                        	textView.setTextColor(touchTextColor);
                        	}
                        	View textBackView = v.findViewById(R.id.textBack);
                        	if (textBackView != null) {
                        		textBackView.setBackgroundColor(ContextCompat.getColor(context, R.color.myListBtnTapBackground));
                        	}
                        	ImageView imageView = v.findViewById(R.id.bookmark);
                        	if (imageView != null) {
                        		imageView.setImageDrawable(drawableTouch);
                        	}
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: // ユーザの指が画面から離れたときの処理
                            //通常の背景、テキスト色、画像色に戻す
                        	TextView textView2 = v.findViewById(R.id.text);
                        	if (textView2 != null) {
                        		textView2.setTextColor(textColor);
                        	}
                        	View textBackView2 = v.findViewById(R.id.textBack);
                        	if (textBackView2 != null) {
                        		textBackView2.setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
                        	}
                        	ImageView imageView2 = v.findViewById(R.id.bookmark);
                        	if (imageView2 != null) {
                        		imageView2.setImageDrawable(drawable);
                        	}
                            break;
                    }
                    return false;
                }
            });
       }
	}

	//引数のバイナリがイメージファイルのヘッダーか判断するメソッド
	public static boolean hasImageHeader(byte[] imgBinary) {
		// Needs at least 4 bytes. Java widens each byte to int with sign extension, so a byte
		// above 0x7F compares equal only to a negative int constant such as 0xFFFFFFFF.
		boolean isJpeg = imgBinary.length > 3 && (imgBinary[0] == 0xFFFFFFFF && imgBinary[1] == 0xFFFFFFD8);
		boolean isGif = imgBinary.length > 3 && (imgBinary[0] == 0x47 && imgBinary[1] == 0x49 && imgBinary[2] == 0x46);
		boolean isPng = imgBinary.length > 3 && (imgBinary[1] == 0x50 && imgBinary[2] == 0x4E && imgBinary[3] == 0x47);
		return (isJpeg || isGif || isPng);
	}
	
	/**
	 * Replaces any open check error dialog with a new non-cancelable one. It returns without
	 * showing anything when no activity is registered. A null errMsg falls back to the default
	 * check error text.
	 */
	public static void showCheckErrorDialog(Context context, String errMsg) {
		if (mCheckDialog != null && mCheckDialog.isShowing()) {
			mCheckDialog.dismiss();
		}
		
		if (activity_ == null) {
			return;
		}
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
		builder.setTitle(activity_.getString(ResourceConverter.convertId(R.string.ja_updateCheckErrorTitle)));
		builder.setMessage(errMsg == null ? activity_.getString(ResourceConverter.convertId(R.string.ja_updateCheckErrorMessage)) : errMsg);
		builder.setPositiveButton(activity_.getString(ResourceConverter.convertId(R.string.ja_ok)), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.setCancelable(false);
		mCheckDialog = builder.create();
		mCheckDialog.setCanceledOnTouchOutside(false);
		mCheckDialog.show();
	}
	
	/**
	 * Also forgets the dialog, so the next showCheckErrorDialog builds a new one.
	 */
	public static void dismissCheckDialog() {
		if (mCheckDialog != null) {
			mCheckDialog.dismiss();
			mCheckDialog = null;
		}
	}
}
