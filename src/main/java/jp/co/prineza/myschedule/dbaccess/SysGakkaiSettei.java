/*
 * Reads and writes the settings stored in the sys_gakkai_settei table. Every update runs without a
 * WHERE clause, so it changes all rows. Every getter takes the first row the query returns, so the
 * code assumes the table holds one settings row. Readers pick a column by passing a COL_ code,
 * which a switch maps to a column name. Each Context overload opens its own MySQLiteOpenHelper,
 * hands the readable database to the matching SQLiteDatabase overload and closes the helper
 * afterwards. Callers that already hold a database should use the db overloads, which leave that
 * database open.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.prineza.isoukai31.R;
import jp.co.prineza.myschedule.common.MySociety;
import jp.co.prineza.myschedule.dto.DefaultPositionDto;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;
import jp.co.prineza.myschedule.model.util.EventUtils;
import jp.co.prineza.myschedule.model.util.ResourceConverter;
import jp.co.prineza.myschedule.model.util.StringUtils;

/**
 * SysGakkaiSettei
 * (sys_gakkai_settei)
 */
public class SysGakkaiSettei {
	
	public static final String TABLE_SYS_GAKKAI_SETTEI = "sys_gakkai_settei";
	
	/**
	 * Columns whose names end in _S are read through getString and columns ending in _I through
	 * getInt; the suffix tells which getter has a case for that column.
	 */
	private static final String GAKKAI_NAME_S = "gakkai_name";
	
	/**
	 * The English and Japanese defaults for the meeting column; updateInitialMeeting picks one of
	 * them from the current language mode.
	 */
	private static final String GAKKAI = "Meeting";
	private static final String JA_GAKKAI = "大会";
	
	private static final String BAR_COLORS_S = "bar_colors";
	
	private static final String MYABSTRACT_I = "myabstract";
	
	private static final String REVIEW_I = "review";
	
	private static final String WEB_VERSION_I = "web_version";
	private static final String EXHIBITION_I = "exhibition";
	
	private static final String EPOSTER_LIST_FORMAT_I = "eposter_list_format";
	private static final String EPOSTER_DIRECTION_I = "eposter_direction";
	public static final String MEETING_S = "meeting";
	
	public static final String ATTRIBUTE_INPUT_I = "attribute_input";
	public static final String KEYWORDS_S = "keywords";
	
	private static final String FIELD_S = "field";
	
	private static final String RELATED_INFORMATION_S = "related_information";
	private static final String NITTEI_ICON1_S = "nittei_icon1";
	private static final String NITTEI_ICON2_S = "nittei_icon2";
	private static final String NITTEI_ICON3_S = "nittei_icon3";
	private static final String NITTEI_ICON4_S = "nittei_icon4";
	private static final String NITTEI_ICON5_S = "nittei_icon5";
	public static final String NITTEI_ICON6_S = "nittei_icon6";
	public static final String NITTEI_ICON7_S = "nittei_icon7";
	public static final String NITTEI_ICON8_S = "nittei_icon8";
	public static final String NITTEI_ICON9_S = "nittei_icon9";
	public static final String NITTEI_ICON10_S = "nittei_icon10";

	public static final String KAIJO_LIST_S = "kaijo_list";
	public static final String ONSEI_HAISIN_S = "onsei_haisin";
	public static final String DOJI_TUYAKU_S = "doji_tuyaku";
	public static final String SPECIAL_EXHIBITOR_S = "special_exhibitor";
	public static final String TYPE_S = "type";
	public static final String OVERVIEW_S = "overview";
	public static final String VENUE_S = "venue";
	public static final String INFORMATION_BOARD_S = "information_board";
	public static final String DIGITAL_POSTER_S = "digital_poster";
	public static final String CLOSE_DIALOG_MESSAGE_S = "close_dialog_message";
	public static final String CHUKAN_DB_CODE_S = "chukan_db_code";
	public static final String HANREI_S = "hanrei";
	public static final String THUMB_PORTRAIT_LIST_S = "thumb_portrait_list";
	public static final String CHAIR_S = "chair";
	public static final String SPEAKER_S = "speaker";
	public static final String CO_AUTHOR_S = "co_author";
	
	public static final String DATETIME_PLACE_DISABLE = "datetime_place_disable";
	public static final String SESSIONENQUETE_PASSWORD_DISABLE = "sessionenquete_password_disable";
	public static final String SESSIONDOWNLOAD_PASSWORD_DISABLE = "sessiondownload_password_disable";
	public static final String EPOSTHUMB_DISABLE = "eposthumb_disable";
	public static final String EXHIBITIONMAP_DISABLE = "exhibitionmap_disable";
	public static final String TEXTDOWNLOAD_DISABLE = "textdownload_disable";
	public static final String EXHIBITORPASSWORD_ENABLE = "exhibitorpassword_enable";
	public static final String INFORMATIONBOAD_PASSWORD_ENABLE = "informationboard_password_enable";
	public static final String DOWNLOAD_ENQUETE_DISABLE = "download_enquete_disable";
	public static final String FLAGS_S = "flags";

	public static final String THUMBTIME_ENABLE = "thumbtime_enable";

	public static final String QA_WEBID_MODE = "qa_webid_mode";
	public static final int WEB_INQUIRY = 1;
	
	public static final String SKIP_PASSWORD = "skip_password";
	 
	
	/**
	 * Selector codes for getInt and getString. Each code maps to exactly one column, but only in
	 * the getter that matches its suffix. For example, getInt(db, COL_GAKKAI_NAME_S) finds no case
	 * for 2 and returns -1 without running a query.
	 */
	public static final int COL_BAR_COLORS_S = 1;
	public static final int COL_GAKKAI_NAME_S = 2;
	public static final int COL_REVIEW_I = 3;
	public static final int COL_MYABSTRACT_I = 4;
	public static final int COL_FIELD_S = 5;
	public static final int COL_RELATED_INFORMATION_S = 6;
	public static final int COL_WEB_VERSION_I = 7;
	public static final int COL_EXHIBITION_I = 8;
	public static final int COL_EPOSTER_LIST_FORMAT_I = 9;
	public static final int COL_EPOSTER_DIRECTION_I = 10;
	public static final int COL_MEETING_S = 11;
	public static final int COL_ATTRIBUTE_INPUT_I = 12;
	public static final int COL_KEYWORDS_S = 13;
	public static final int COL_NITTEI_ICON1_S = 14;
	public static final int COL_NITTEI_ICON2_S = 15;
	public static final int COL_NITTEI_ICON3_S = 16;
	public static final int COL_NITTEI_ICON4_S = 17;
	public static final int COL_NITTEI_ICON5_S = 18;
	public static final int COL_NITTEI_ICON6_S = 19;
	public static final int COL_NITTEI_ICON7_S = 20;
	public static final int COL_NITTEI_ICON8_S = 21;
	public static final int COL_NITTEI_ICON9_S = 22;
	public static final int COL_NITTEI_ICON10_S = 23;
	public static final int COL_KAIJO_LIST_S = 24;
	public static final int COL_ONSEI_HAISIN_S = 25;
	public static final int COL_DOJI_TUYAKU_S = 26;
	public static final int COL_SPECIAL_EXHIBITOR_S = 27;
	public static final int COL_TYPE_S = 28;
	public static final int COL_OVERVIEW_S = 29;
	public static final int COL_VENUE_S = 30;
	public static final int COL_INFORMATION_BOARD_S = 31;
	public static final int COL_DIGITAL_POSTER_S = 32;
	public static final int COL_CLOSE_DIALOG_MESSAGE_S = 33;
	public static final int COL_CHUKAN_DB_CODE_S = 34;
	public static final int COL_HANREI_S = 35;
	public static final int COL_THUMB_PORTRAIT_LIST_S = 36;
	public static final int COL_CHAIR_S = 37;
	public static final int COL_SPEAKER_S = 38;
	public static final int COL_CO_AUTHOR_S = 39;
	
	/**
	 * Blanks close_dialog_message to an empty string in every row, leaving all other columns
	 * unchanged.
	 */
	public static void initDialogMessage(SQLiteDatabase db) {

		ContentValues values = new ContentValues();
		values.put(CLOSE_DIALOG_MESSAGE_S, "");
		db.update(TABLE_SYS_GAKKAI_SETTEI,
				values,
				null,
				null);
	}
	
	/**
	 * Clears special_exhibitor and writes the type column as two localized labels joined by a
	 * comma. Each resource id is passed through ResourceConverter.convertId before the string
	 * lookup, so the labels follow that converter's mapping.
	 */
	public static void initExhibitorType(Context context, SQLiteDatabase db) {

		ContentValues values = new ContentValues();
		values.put(SPECIAL_EXHIBITOR_S, "");
		values.put(TYPE_S,
				context.getString(ResourceConverter.convertId(R.string.ja_keisiki))
				+ "," 
				+ context.getString(ResourceConverter.convertId(R.string.ja_typeTab)));
		db.update(TABLE_SYS_GAKKAI_SETTEI,
				values,
				null,
				null);
	}
	
	/**
	 * Resets overview to a single localized label taken through the same convertId lookup.
	 */
	public static void initOverview(Context context, SQLiteDatabase db) {

		ContentValues values = new ContentValues();
		values.put(OVERVIEW_S, context.getString(ResourceConverter.convertId(R.string.ja_programTab)));
		db.update(TABLE_SYS_GAKKAI_SETTEI,
				values,
				null,
				null);
	}
	
	/**
	 * Resets venue to two localized labels separated by a comma, in the same "first,second" form
	 * that initExhibitorType writes to type.
	 */
	public static void initVenue(Context context, SQLiteDatabase db) {

		ContentValues values = new ContentValues();
		values.put(VENUE_S,
				context.getString(ResourceConverter.convertId(R.string.ja_searchKaijo))
				+ "," 
				+ context.getString(ResourceConverter.convertId(R.string.ja_venueTab)));
		db.update(TABLE_SYS_GAKKAI_SETTEI,
				values,
				null,
				null);
	}
	
	/**
	 * Resets information_board to one localized label.
	 */
	public static void initInformationBoard(Context context, SQLiteDatabase db) {

		ContentValues values = new ContentValues();
		values.put(INFORMATION_BOARD_S, context.getString(ResourceConverter.convertId(R.string.ja_informationBoard)));
		db.update(TABLE_SYS_GAKKAI_SETTEI,
				values,
				null,
				null);
	}
	
	/**
	 * Resets digital_poster to one localized label.
	 */
	public static void initDigitalPoster(Context context, SQLiteDatabase db) {

		ContentValues values = new ContentValues();
		values.put(DIGITAL_POSTER_S, context.getString(ResourceConverter.convertId(R.string.ja_digitalPoster)));
		db.update(TABLE_SYS_GAKKAI_SETTEI,
				values,
				null,
				null);
	}
	
	/**
	 * Returns -1 when the database cannot be opened, and otherwise whatever the db overload
	 * returns. The helper is closed only if getReadableDatabase succeeded, because db stays null
	 * when opening throws.
	 */
	public static int getInt(Context context, int col) {
		MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(context);
		SQLiteDatabase db = null;

		try {
			db = dbHelper.getReadableDatabase();
			return getInt(db, col);
		} catch (SQLiteException exception) {
			return -1;
		} finally {
			if (db != null) {
				dbHelper.close();
			}
		}
	}
	
	/**
	 * A result of -1 can mean several things: the code has no int column, the table is empty, the
	 * query threw SQLiteException, or the stored value really is -1. Callers cannot tell these
	 * cases apart.
	 */
	public static int getInt(SQLiteDatabase db, int col) {
		Cursor cursor = null;
		int result = -1;

		try {
			String[] columns = null;		
			switch (col) {
			case COL_REVIEW_I:
				columns = new String[] { REVIEW_I };
				break;
			case COL_MYABSTRACT_I:
				columns = new String[] { MYABSTRACT_I };
				break;
			case COL_WEB_VERSION_I:
				columns = new String[] { WEB_VERSION_I };
				break;
			case COL_EXHIBITION_I:
				columns = new String[] { EXHIBITION_I };
				break;
			case COL_EPOSTER_LIST_FORMAT_I:
				columns = new String[] { EPOSTER_LIST_FORMAT_I };
				break;
			case COL_EPOSTER_DIRECTION_I:
				columns = new String[] { EPOSTER_DIRECTION_I };
				break;
			case COL_ATTRIBUTE_INPUT_I:
				columns = new String[] { ATTRIBUTE_INPUT_I };
				break;
			}
		
			// Unknown codes stop here, before any query runs, so no cursor is ever opened for
			// them.
			if (columns == null) {
				return -1;
			}
		
			cursor = db.query(TABLE_SYS_GAKKAI_SETTEI, columns, 
					null, null, null, null, null);
			// If the table has no rows, moveToFirst is false and result keeps its starting value
			// of -1.
			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}

		} catch (SQLiteException exception) {
			return -1;
		} finally {
			// The cursor is closed in finally so it is released on every path, including the early
			// return from the catch block.
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}
	
	/**
	 * Returns null when the database cannot be opened; otherwise it passes on whatever the db
	 * overload returns.
	 */
	public static String getString(Context context, int col) {
		MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(context);
		SQLiteDatabase db = null;

		try {
			db = dbHelper.getReadableDatabase();
			return getString(db, col);
		} catch (SQLiteException exception) {
			return null;
		} finally {
			if (db != null) {
				dbHelper.close();
			}
		}
	}
	
	/**
	 * A null result covers several cases: the code has no string column, the table is empty, the
	 * query failed, or the stored value is NULL.
	 */
	public static String getString(SQLiteDatabase db, int col) {
		Cursor cursor = null;
		String result = null;

		try {
			String[] columns = null;		
			switch (col) {
			case COL_BAR_COLORS_S:
				columns = new String[] { BAR_COLORS_S };
				break;
			case COL_GAKKAI_NAME_S:
				columns = new String[] { GAKKAI_NAME_S };
				break;
			case COL_FIELD_S:
				columns = new String[] { FIELD_S };
				break;
			case COL_RELATED_INFORMATION_S:
				columns = new String[] { RELATED_INFORMATION_S };
				break;
			case COL_MEETING_S:
				columns = new String[] { MEETING_S };
				break;
			case COL_KEYWORDS_S:
				columns = new String[] { KEYWORDS_S };
				break;
			case COL_NITTEI_ICON1_S:
				columns = new String[] { NITTEI_ICON1_S };
				break;
			case COL_NITTEI_ICON2_S:
				columns = new String[] { NITTEI_ICON2_S };
				break;
			case COL_NITTEI_ICON3_S:
				columns = new String[] { NITTEI_ICON3_S };
				break;
			case COL_NITTEI_ICON4_S:
				columns = new String[] { NITTEI_ICON4_S };
				break;
			case COL_NITTEI_ICON5_S:
				columns = new String[] { NITTEI_ICON5_S };
				break;
			case COL_NITTEI_ICON6_S:
				columns = new String[] { NITTEI_ICON6_S };
				break;
			case COL_NITTEI_ICON7_S:
				columns = new String[] { NITTEI_ICON7_S };
				break;
			case COL_NITTEI_ICON8_S:
				columns = new String[] { NITTEI_ICON8_S };
				break;
			case COL_NITTEI_ICON9_S:
				columns = new String[] { NITTEI_ICON9_S };
				break;
			case COL_NITTEI_ICON10_S:
				columns = new String[] { NITTEI_ICON10_S };
				break;
			case COL_KAIJO_LIST_S:
				columns = new String[] { KAIJO_LIST_S };
				break;
			case COL_ONSEI_HAISIN_S:
				columns = new String[] { ONSEI_HAISIN_S };
				break;
			case COL_DOJI_TUYAKU_S:
				columns = new String[] { DOJI_TUYAKU_S };
				break;
			case COL_SPECIAL_EXHIBITOR_S:
				columns = new String[] { SPECIAL_EXHIBITOR_S };
				break;
			case COL_TYPE_S:
				columns = new String[] { TYPE_S };
				break;
			case COL_OVERVIEW_S:
				columns = new String[] { OVERVIEW_S };
				break;
			case COL_VENUE_S:
				columns = new String[] { VENUE_S };
				break;
			case COL_INFORMATION_BOARD_S:
				columns = new String[] { INFORMATION_BOARD_S };
				break;
			case COL_DIGITAL_POSTER_S:
				columns = new String[] { DIGITAL_POSTER_S };
				break;
			case COL_CLOSE_DIALOG_MESSAGE_S:
				columns = new String[] { CLOSE_DIALOG_MESSAGE_S };
				break;
			case COL_CHUKAN_DB_CODE_S:
				columns = new String[] { CHUKAN_DB_CODE_S };
				break;
			case COL_HANREI_S:
				columns = new String[] { HANREI_S };
				break;
			case COL_THUMB_PORTRAIT_LIST_S:
				columns = new String[] { THUMB_PORTRAIT_LIST_S };
				break;
			case COL_CHAIR_S:
				columns = new String[] { CHAIR_S };
				break;
			case COL_SPEAKER_S:
				columns = new String[] { SPEAKER_S };
				break;
			case COL_CO_AUTHOR_S:
				columns = new String[] { CO_AUTHOR_S };
				break;
			}
		
			// Codes meant for getInt, such as COL_REVIEW_I (3), have no case in this switch and
			// land here.
			if (columns == null) {
				return null;
			}
			
			cursor = db.query(TABLE_SYS_GAKKAI_SETTEI, columns, 
					null, null, null, null, null);
			if (cursor.moveToFirst()) {
				result = cursor.getString(0);
			}

		} catch (SQLiteException exception) {
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}
	
	/**
	 * Returns null for a missing or empty value, and otherwise the comma-split parts. For example,
	 * "red,blue" gives {"red", "blue"}. String.split drops trailing empty strings, so "red,blue,"
	 * also gives two parts.
	 */
	public static String[] getBarColors(Context context) {
		String barColors = getString(context, COL_BAR_COLORS_S);
		if (StringUtils.isEmpty(barColors)) {
			return null;
		}
		return barColors.split(",");
	}
	
	/**
	 * Always returns an array of ten entries, where entry i comes from cursor column i, which is
	 * columns[i]. When a row is found, NULL values become "". When the table is empty or the query
	 * throws, all ten entries stay null.
	 */
	public static String[] getNitteiIconNames(SQLiteDatabase db) {
		String[] nitteiIconNames = new String[10];
		String[] columns = new String[] { 
				NITTEI_ICON1_S, 
				NITTEI_ICON2_S, 
				NITTEI_ICON3_S, 
				NITTEI_ICON4_S, 
				NITTEI_ICON5_S, 
				NITTEI_ICON6_S, 
				NITTEI_ICON7_S, 
				NITTEI_ICON8_S, 
				NITTEI_ICON9_S, 
				NITTEI_ICON10_S};

		Cursor cursor = null;

		try {
			cursor = db.query(TABLE_SYS_GAKKAI_SETTEI, columns, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				// The loop bound of 10 must match both the length of columns and the array size.
				// Adding an icon column means changing all three together.
				for (int i = 0; i < 10; i++) {
					String nitteiIconName = cursor.getString(i);
					if (nitteiIconName == null) {
						nitteiIconName = "";
					}
					nitteiIconNames[i] = nitteiIconName;
				}
			}

		} catch (SQLiteException exception) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return nitteiIconNames;
	}
	
	/**
	 * ResourceConverter.LANGUAGE_MODE is read at call time, so the stored default follows
	 * whichever language is set when this runs.
	 */
	public static void updateInitialMeeting(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		if (ResourceConverter.LANGUAGE_MODE == ResourceConverter.LANGUAGE_JA) {
			values.put(MEETING_S, JA_GAKKAI);
		} else {
			values.put(MEETING_S, GAKKAI);
		}
		db.update(TABLE_SYS_GAKKAI_SETTEI,
				values,
				null,
				null);
	}

	/**
	 * Blanks only icons 6 through 10; icons 1 through 5 are left as they are.
	 */
	public static void updateInitialNIcon610(SQLiteDatabase db) {
		ContentValues values = new ContentValues();
		values.put(NITTEI_ICON6_S, "");
		values.put(NITTEI_ICON7_S, "");
		values.put(NITTEI_ICON8_S, "");
		values.put(NITTEI_ICON9_S, "");
		values.put(NITTEI_ICON10_S, "");
		db.update(TABLE_SYS_GAKKAI_SETTEI,
				values,
				null,
				null);
	}
	
	/**
	 * Catches any Exception, not only SQLiteException, and returns "" in that case, so callers
	 * always get a non-null string.
	 */
	public static String getKeywords(Context context) {
		MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(context);
		SQLiteDatabase db = null;

		try {
			db = dbHelper.getReadableDatabase();
			return getKeywords(db);
		} catch (Exception exception) {
			return "";
		} finally {
			if (db != null) {
				dbHelper.close();
			}
		}
	}
	
	/**
	 * Turns a null from getString into "". An empty table, a NULL value and a query error
	 * therefore all read as "".
	 */
	public static String getKeywords(SQLiteDatabase db) {
		String result = getString(db, COL_KEYWORDS_S);
		if (result == null) {
			result = "";
		}
		return result;
	}
	
	/**
	 * Returns an empty array rather than null when the column is missing or empty, unlike
	 * getBarColors. For example, "3,7" gives {"3", "7"}.
	 */
	public static String[] getThumbPortraitIds(Context context) {
		String ids = getString(context, COL_THUMB_PORTRAIT_LIST_S);
		if (StringUtils.isEmpty(ids)) {
			return new String[0];
		}
		return ids.split(",");
	}
	
	/**
	 * Reads chair, speaker and co_author in one query and passes them to the DefaultPositionDto
	 * constructor in that column order. With no row or on SQLiteException it returns a
	 * DefaultPositionDto built with the no-argument constructor. The cursor is closed before the
	 * helper on every path.
	 */
	public static DefaultPositionDto getDefaultPositionNames(Context context) {
		MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(context);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String[] columns = new String[] { 
				CHAIR_S, 
				SPEAKER_S, 
				CO_AUTHOR_S };
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.query(TABLE_SYS_GAKKAI_SETTEI, columns, null, null, null, null, null);
			if (cursor.moveToFirst()) {
				// Cursor indexes 0, 1 and 2 follow the order of the columns array, so reordering
				// that array would swap the values given to the constructor.
				return new DefaultPositionDto(
						cursor.getString(0), 
						cursor.getString(1), 
						cursor.getString(2));
			}
			return new DefaultPositionDto();
		} catch (SQLiteException exception) {
			return new DefaultPositionDto();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				dbHelper.close();
			}
		}
	}
	
	/**
	 * Returns false straight away for a null db or an empty flag. Otherwise it queries only the
	 * row whose pk_sys_gakkai_settei is 1 and tests whether flags contains the flag as a
	 * substring, using LIKE '%' || ? || '%' with the flag bound as a parameter. Because the test
	 * is a substring match, passing "_disable" matches any stored flag ending that way. An
	 * underscore inside a flag is a LIKE wildcard for one character, and SQLite's LIKE ignores
	 * ASCII case by default. Any exception is turned into false.
	 */
	public static boolean flagsContains(SQLiteDatabase db, String flag) {
		if (db == null || StringUtils.isEmpty(flag)) {
			return false;
		}
		String flags = "";
		try {
			flags = MyDbAccess.search(db, 
					"SELECT " + FLAGS_S
					+ " FROM " + TABLE_SYS_GAKKAI_SETTEI 
					+ " WHERE pk_sys_gakkai_settei=? AND " + FLAGS_S
					+ " LIKE '%' || ? || '%'", 
					new String[] { "1", flag } );
		} catch (Exception exception) {
			return false;
		}
		// The row is found only when the flag occurs in flags, so a non-empty search result means
		// true.
		return !StringUtils.isEmpty(flags);
	}
	
	/**
	 * Returns false for a null context or an empty flag before opening the database. After that,
	 * the event code from EventUtils decides which table is searched: when
	 * MySociety.isEventJSRM2020 is false, the flags column of this table is checked; when it is
	 * true, the check goes to MstAisatu.flagsContains with 1 as its third argument. Any exception,
	 * including a failure to open the database, returns false.
	 */
	public static boolean flagsContains(Context context, String flag) {
		if (context == null || StringUtils.isEmpty(flag)) {
			return false;
		}
		
		MySQLiteOpenHelper dbHelper = new MySQLiteOpenHelper(context);
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getReadableDatabase();
			if (!MySociety.isEventJSRM2020(EventUtils.getEventCode(context))) {
				return flagsContains(db, flag);
			}
			return MstAisatu.flagsContains(db, flag, 1);
		} catch (Exception exception) {
			return false;
		} finally {
			// Like the other Context overloads, it closes the helper only when a database was
			// obtained.
			if (db != null) {
				dbHelper.close();
			}
		}
	}
	
}
