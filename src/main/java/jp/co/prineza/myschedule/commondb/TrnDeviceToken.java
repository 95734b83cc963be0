/*
 * Reads and overwrites a device token in the trn_device_token table through the shared
 * CommonDBHelper. The Context overloads open the database and release it via closeDB in finally,
 * while get(SQLiteDatabase) leaves the database to its caller.
 */
package jp.co.prineza.myschedule.commondb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class TrnDeviceToken
{
	private static final String TABLE_TRN_DEVICE_TOKEN = "trn_device_token";
	private static final String DEVICE_TOKEN = "device_token";

	public static String get(Context context)
	{
		CommonDBHelper helper = CommonDBHelper.getInstance(context);
		SQLiteDatabase db = null;
		try
		{
			db = helper.getReadableDB();
			return get(db);
		}
		catch (SQLiteException e)
		{
			return null;
		}
		finally
		{
			if (db != null)
			{
				helper.closeDB();
			}
		}
	}

	public static String get(SQLiteDatabase db)
	{
		if (db == null)
		{
			return null;
		}

		Cursor cursor = null;
		try
		{
			cursor = db.query(TABLE_TRN_DEVICE_TOKEN,
								new String[]
								{ DEVICE_TOKEN}, null, null, null, null, null);
			// Only the first row is read. An empty table gives "", while a null database or a
			// query error gives null, so callers can tell "no token" from "could not read".
			if (cursor.moveToFirst())
			{
				return cursor.getString(0);
			}
			return "";
		}
		catch (SQLiteException e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
	}

	public static int set(Context context, String deviceToken)
	{
		CommonDBHelper helper = CommonDBHelper.getInstance(context);
		SQLiteDatabase db = null;
		int resultCnt = -1;
		try
		{
			db = helper.getWritableDB();
			
			ContentValues values = new ContentValues();
			// A null token is stored as "" rather than NULL.
			if(deviceToken == null) deviceToken = "";
			values.put(DEVICE_TOKEN, deviceToken);

			// There is no WHERE clause, so every row is rewritten. Nothing is inserted, so on an
			// empty table 0 rows change and set returns -1 even though no error occurred.
			resultCnt = db.update(TABLE_TRN_DEVICE_TOKEN, values, null, null);
			if (resultCnt <= 0) {
				return -1;
			} else {
				return 0;
			}
		}
		catch (SQLiteException e)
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
	}
}
