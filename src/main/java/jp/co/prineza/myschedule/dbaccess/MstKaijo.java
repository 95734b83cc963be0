/*
 * Queries the mst_kaijo venue table through MySQLiteOpenHelper. The Context overloads create a new
 * helper on every call, open a readable database and close the helper in finally. isExistKaijo
 * reports whether the venue row has a non-blank map_file, not merely whether the row exists, and
 * getKaijoName looks up a venue name by ID.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

public class MstKaijo {
	/** テーブル名 */
	private static final String TABLE_NAME = "mst_kaijo";

	/** マスタ会場カラム定義 */
	private static final String PK_MST_KAIJO_I    = "pk_mst_kaijo";   // 会場ID
	private static final String KAIJO_NAME_S      = "kaijo_name";	  // 会場

	/**
	 * 会場が存在するかチェックする。<br>
	 * @param 						Context
	 * @param kaijoKey				会場キー
	 * @return						true:存在する、false:存在しない
	 */
	public static boolean isExistKaijo(Context context, int kaijoKey) {
		MySQLiteOpenHelper sqliteHelper = new MySQLiteOpenHelper( context );
		SQLiteDatabase readDb = null;
		try
		{
			readDb = sqliteHelper.getReadableDatabase();
			// Any exception from opening or querying is reported as false, the same result as for
			// a missing venue.
			return isExistKaijo(readDb, kaijoKey);
		} catch (Exception e) {
			return false;
		} finally {
			if (readDb != null)
				sqliteHelper.close();
		}
	}
	
	/**
	 * 会場が存在するかチェックする
	 * 
	 * @param db	SQLiteDatabase
	 * @param kaijoKey	会場キー
	 * @return	boolean	[true:存在する、false:存在しない]
	 */
	public static boolean isExistKaijo(SQLiteDatabase db,int kaijoKey) {
		if (db == null) return false;

		try {
			String sql = "SELECT map_file FROM mst_kaijo WHERE pk_mst_kaijo = ?";
			String[] args = {Integer.toString(kaijoKey)};
			// try-with-resources closes the cursor on every return path.
			try (Cursor cursor = db.rawQuery(sql, args)) {
				if(cursor.moveToFirst()){
					String mapFilepath = cursor.getString(0) ;
					// A null, empty or whitespace-only map_file counts as not existing. For
					// example, "  " trims to "" and returns false.
					if(mapFilepath == null || "".equals(mapFilepath.trim())){
	    	            return false; // マップファイル未設定
					}
					return true;
				}
				return false;
			}
		} catch (Exception e) {
			return false;
		} 
	}

	/**
	 * 会場名を取得
	 * @param context
	 * @param pkMstKaijoI	会場ID
	 * @return	会場名（該当なしの場合はnull）
	 */
	public static String getKaijoName( Context context,String pkMstKaijoI) throws SQLiteException
	{
		MySQLiteOpenHelper helper = new MySQLiteOpenHelper( context );
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			// There is no catch here, so a SQLiteException from opening or querying propagates to
			// the caller, while finally still closes the cursor and the helper.
			db = helper.getReadableDatabase();
			cursor = db.query(TABLE_NAME, new String[] { KAIJO_NAME_S},
				PK_MST_KAIJO_I+"=?",	new String[] { pkMstKaijoI }, null, null, null);

			if (cursor.moveToFirst())
			{
				return cursor.getString(0);
			}
			else
			{
				// null means no row has this ID.
				return null;
			}
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
			if (db != null)
			{
				helper.close();
			}
		}
	}
}
