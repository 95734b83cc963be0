/*
 * Keeps the member profile as one row in trn_member_info, keyed by the fixed ID "1", through
 * CommonDBHelper. setMemberInfo replaces that row and getMemberInfo reads it back into a
 * MemberInfoDto. hasMemberInfo and getMemberNo are built on getMemberInfo, so to them any read
 * error looks the same as "no member". Each method opens the database and releases it via closeDB
 * in finally.
 */
package jp.co.prineza.myschedule.commondb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import jp.co.prineza.myschedule.dto.MemberInfoDto;

/**
 * 会員情報テーブル操作
 */
public class TrnMemberInfo
{
	
	static public String TABLE_TRN_MEMBER_INFO = "trn_member_info"; //会員情報テーブル名
	static public String PK_TRN_MEMBER_INFO_I	= "pk_trn_member_info";	//ID
	static public String LAST_MODIFIED_S	= "last_modified";	//最終更新日時
	static public String USERID_S	= "userid";//userid
	static public String MEMBER_NO_S	= "member_no";//会員番号
	static public String FURIGANA_S	= "furigana";//フリガナ
	static public String SHOZOKU_S	= "shozoku";//所属
	static public String	NAME_S	= "name";	//名前
	static public String	PHOTO_URL_S		= "photo_url";		//画像URL
	static public String	BIRTH_DAY_S	= "birth_day";		//生年月日
	
	/**
	 * INSERT（既存行は置き換え）
	 * @param context
	 * @param clsMemberInfoDto
	 */
	public static long setMemberInfo(Context context, MemberInfoDto clsMemberInfoDto)
	{
		if (context == null || clsMemberInfoDto == null)
		{
			return -1;
		}

		CommonDBHelper helper = CommonDBHelper.getInstance(context);
		SQLiteDatabase db = null;
		long resultRowIndex = -1;
		try
		{
			db = helper.getWritableDB();

			ContentValues values = new ContentValues();
			// Because the key is always "1" and the insert uses CONFLICT_REPLACE, a second call
			// replaces the stored row instead of adding another one.
			values.put(PK_TRN_MEMBER_INFO_I, "1");
			values.put(LAST_MODIFIED_S, clsMemberInfoDto.mLastModified);
			values.put(USERID_S, clsMemberInfoDto.mUserid);
			values.put(MEMBER_NO_S, clsMemberInfoDto.mMemberno);
			values.put(FURIGANA_S, clsMemberInfoDto.mFurigana);
			values.put(SHOZOKU_S, clsMemberInfoDto.mShozoku);
			values.put(NAME_S, clsMemberInfoDto.mName);
			values.put(PHOTO_URL_S, clsMemberInfoDto.mPhotoUrl);
			values.put(BIRTH_DAY_S, clsMemberInfoDto.mBirthDay);
			// insertWithOnConflict returns the new row ID, or -1 on failure. Any exception also
			// ends in -1, as does a null context or DTO.
			resultRowIndex  = db.insertWithOnConflict(TABLE_TRN_MEMBER_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		}
		catch (Exception e)
		{
			return -1;
		}
		finally
		{
			if (db != null)
			{
				helper.closeDB();
			}
		}

		return resultRowIndex;
	}

	/**
	 * SELECT
	 * @param context
	 */
	public static MemberInfoDto getMemberInfo(Context context)
	{
		if (context == null)
		{
			return null;
		}

		CommonDBHelper helper = CommonDBHelper.getInstance(context);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try
		{
			db = helper.getReadableDB();
			// The DTO constructor receives the values by position in this SELECT order, with name
			// before furigana, which differs from the insert order. Reordering these columns
			// changes which field gets which value.
			String sql = "SELECT "	+ LAST_MODIFIED_S
									+ "," + USERID_S
									+ "," + MEMBER_NO_S
									+ "," + NAME_S
									+ "," + FURIGANA_S
									+ "," + SHOZOKU_S
									+ "," + PHOTO_URL_S
									+ "," + BIRTH_DAY_S
									+ " FROM " + TABLE_TRN_MEMBER_INFO ;
			cursor = db.rawQuery(sql, null);
			// With no WHERE or ORDER BY, whichever row comes first is used. An empty table, a null
			// context and any exception all give null.
			if (cursor.moveToFirst())
			{
				return new MemberInfoDto(	
															cursor.getString(0)
															,cursor.getString(1)
															,cursor.getString(2)
															,cursor.getString(3)
															,cursor.getString(4)
															,cursor.getString(5)
															,cursor.getString(6)
															,cursor.getString(7));
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (	cursor != null)
			{
				cursor.close();
			}
			if (db != null)
			{
				helper.closeDB();
			}
		}
	}

	/**
	 * 会員情報が存在するかの判定
	 * @param context
	 * @return
	 */
	public static boolean hasMemberInfo(Context context){
		MemberInfoDto clsMemberInfoDto = getMemberInfo(context);
		// false covers an empty table, a null context and a read failure alike.
		if(clsMemberInfoDto == null){
			return false;
		}
		return true;
	}
	
	/**
	 * DELETE
	 * @param context
	 */
	public static int delete(Context context)
	{
		if (context == null)
		{
			return 0;
		}

		CommonDBHelper helper = CommonDBHelper.getInstance(context);
		SQLiteDatabase db = null;

		try
		{
			db = helper.getWritableDB();
			// Only the row with the fixed key "1" is removed. The row count is returned, so 0 can
			// mean nothing was stored, the context was null, or an exception occurred.
			return	db.delete(TABLE_TRN_MEMBER_INFO, PK_TRN_MEMBER_INFO_I+"=?", new String[] { "1" });
		}
		catch (Exception e)
		{
			return 0;
		}
		finally
		{
			if (db != null)
			{
				helper.closeDB();
			}
		}
	}
	
	/**
	 * 会員番号を取得する
	 * @param context
	 * @return
	 */
	public static String getMemberNo(Context context){
		MemberInfoDto memberInfo = getMemberInfo(context);
		if(memberInfo != null){
			return memberInfo.mMemberno;
		}
		// Returns "" rather than null when no member row can be read.
		return "";
	}
}
