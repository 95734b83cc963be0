/*
 * Loads the footer banners in display order into DTOs, opening and closing its own helper for the
 * single query.
 */
package jp.co.prineza.myschedule.dbaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.List;

import jp.co.prineza.myschedule.dto.TrnBannerDto;
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper;

/**
 * フッターバナー（trn_banner）。
 */
public class TrnBanner {

    /**
     * バナー一覧（表示順、読めない場合は空）。
     */
    public static List<TrnBannerDto> getBannerList(Context context) {
        List<TrnBannerDto> list = new ArrayList<>();
        MySQLiteOpenHelper helper = new MySQLiteOpenHelper(context);
        SQLiteDatabase db = null;
        try {
            db = helper.getReadableDatabase();
            // pk_trn_banner breaks ties between equal display_order values, so the order stays the
            // same between calls.
            try (Cursor cursor = db.rawQuery("SELECT pk_trn_banner, image_file, image_file_p, url"
                    + " FROM trn_banner ORDER BY display_order, pk_trn_banner", null)) {
                while (cursor.moveToNext()) {
                    // NULL image or URL columns become "", so the DTOs carry no null strings from
                    // the table.
                    list.add(new TrnBannerDto(cursor.getInt(0),
                            cursor.isNull(1) ? "" : cursor.getString(1),
                            cursor.isNull(2) ? "" : cursor.getString(2),
                            cursor.isNull(3) ? "" : cursor.getString(3)));
                }
            }
        } catch (SQLiteException e) {
            // 読めない場合は空
        } finally {
            if (db != null) {
                helper.close();
            }
        }
        // The list is created before the query, so a read failure returns it empty, or holding the
        // rows read before the failure.
        return list;
    }
}
