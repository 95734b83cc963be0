/*
 * Builds thumbnail image URLs for session and presentation videos and decides whether a thumbnail
 * is shown in portrait. thumbnailUrl picks a builder from the DTO's isVirtualThumb flag. The live
 * builder passes the stored thumbnail URL as a parameter of a base URL taken from resources. The
 * virtual builder appends a login ID and a hash token to the stored URL itself. paidThumbnailUrl
 * adds the offline and missing-item cases, and the portrait checks look up a keisiki ID in local
 * SQLite tables and compare it with a caller-supplied list.
 */
package jp.co.prineza.myschedule.common

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.net.Uri

import jp.co.prineza.isoukai31.R
import jp.co.prineza.myschedule.dto.ThumbnailDTO
import jp.co.prineza.myschedule.model.Common
import jp.co.prineza.myschedule.model.MySQLiteOpenHelper
import jp.co.prineza.myschedule.model.util.CalendarUtils
import jp.co.prineza.myschedule.model.util.EventUtils
import jp.co.prineza.myschedule.model.util.ResourceConverter
import jp.co.prineza.myschedule.namecard.NameCardStatus

class ThumbnailCommon {
    /**
     * 通常の有料コンテンツ用
     */
    fun buildLiveURL(thumbnail: ThumbnailDTO, context: Context): String {
        // A null or empty thumbnail URL yields an empty string rather than null, unlike
        // buildVirtualURL.
        if (thumbnail.thumbnailUrl.isNullOrEmpty()) {
            return ""
        }
        val uri = Uri.parse(context.getString(R.string.common_liveThumbUrl)).buildUpon()

        // Every live URL carries the stored thumbnail, language, device, event code and a t
        // timestamp in yyyyMMddHHmmss form. Because the timestamp changes every second, URLs built
        // in different seconds differ.
        uri.appendQueryParameter(LIVE_PRAM_KEY_BASETHUMB, thumbnail.thumbnailUrl)
            .appendQueryParameter(PRAM_KEY_LANG, ResourceConverter.getLanguageCode())
            .appendQueryParameter(PRAM_KEY_DEVICE, PRAM_DEVICE_VALUE_APPLI)
            .appendQueryParameter(LIVE_PRAM_KEY_EVENT, EventUtils.getEventCode(context))
            .appendQueryParameter("t", CalendarUtils.getNowDate("yyyyMMddHHmmss"))

        // For an endai thumbnail only fplay=1 is added, and session data is ignored even when
        // sessionRelatedInfo is set.
        if (thumbnail.isEndai) {
            //演題の場合：常に再生ボタンを表示
            uri.appendQueryParameter(LIVE_PRAM_KEY_FPLAY, "1")

            return uri.toString()
        }

        // Each display flag is sent only when it equals 1. For example, titleFlag 1 with
        // playbuttonFlag 0 adds ftitle=1 and the title (empty if null) but no fplay. begin and end
        // are appended whenever session info exists, whatever the flags are.
        val sessionInfo = thumbnail.sessionRelatedInfo
        if (sessionInfo != null) {
            if (sessionInfo.titleFlag == 1) {
                uri.appendQueryParameter(LIVE_PRAM_KEY_FTITLE, sessionInfo.titleFlag.toString())
                uri.appendQueryParameter(LIVE_PRAM_KEY_TITLE, sessionInfo.title ?: "")
            }

            if (sessionInfo.playbuttonFlag == 1) {
                uri.appendQueryParameter(
                    LIVE_PRAM_KEY_FPLAY,
                    sessionInfo.playbuttonFlag.toString()
                )
            }

            if (sessionInfo.statusFlag == 1) {
                uri.appendQueryParameter(
                    LIVE_PRAM_KEY_FSTATUS,
                    sessionInfo.statusFlag.toString()
                )
            }

            if (sessionInfo.dateFlag == 1) {
                uri.appendQueryParameter(LIVE_PRAM_KEY_FDATE, sessionInfo.dateFlag.toString())
            }

            uri.appendQueryParameter(LIVE_PRAM_KEY_BEGIN, sessionInfo.beginDatetime)
                .appendQueryParameter(LIVE_PRAM_KEY_END, sessionInfo.endDatetime)
        }

        return uri.toString()
    }

    /**
     * loginid：ログインID
     * token：MD5(id-loginid-MV)
     * device：appli固定
     * lang：AppLanguageCode
     * t：今の時刻。「yyyyMMddHHmmss」形式
     **/
    fun buildVirtualURL(
        thumbnail: ThumbnailDTO,
        loginId: String
    ): String? {
        if (thumbnail.thumbnailUrl == null) {
            return null
        }
        // The session code is the id query parameter of the stored URL, or empty if that parameter
        // is absent. For a URL ending in ?id=S1 and login ID L9, the token is derived from the
        // string S1-L9-MV.
        val sessionCode = Uri.parse(thumbnail.thumbnailUrl).getQueryParameter("id") ?: ""
        //元のURLにパラメータを追加
        val uri = Uri.parse(thumbnail.thumbnailUrl).buildUpon()

        uri.appendQueryParameter(VIRTUAL_PRAM_KEY_LOGINID, loginId)
            .appendQueryParameter(VIRTUAL_PRAM_KEY_TOKEN, createToken(sessionCode, loginId))
            .appendQueryParameter(PRAM_KEY_DEVICE, PRAM_DEVICE_VALUE_APPLI)
            .appendQueryParameter(PRAM_KEY_LANG, ResourceConverter.getLanguageCode())
            .appendQueryParameter("t", CalendarUtils.getNowDate("yyyyMMddHHmmss"))

        return uri.toString()
    }

    /**
     * Hashes the joined string through Common.getHashString with MD5 and substitutes an empty
     * token when that returns null.
     */
    private fun createToken(id: String, loginid: String): String {
        val token = Common.getHashString(
            "$id-$loginid-MV",
            "MD5"
        )

        return token ?: ""
    }

    /**
     * Follows trn_endai.fk_trn_session to the session and returns that session's fk_mst_keisiki.
     * Returns null when no row matches or SQLite throws.
     */
    private fun getKeisikiIdFromEndaiId(context: Context, endaiId: Int): String? {
        val helper = MySQLiteOpenHelper(context)
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        var keisikiId: String? = null
        try {
            db = helper.readableDatabase
            cursor = db.rawQuery(
                "select fk_mst_keisiki  from trn_session WHERE pk_trn_session == ( select fk_trn_session from trn_endai WHERE pk_trn_endai =? );",
                arrayOf(endaiId.toString())
            )

            if (cursor.moveToFirst()) {
                keisikiId = cursor.getString(0)
            }
        } catch (e: SQLiteException) {
            keisikiId = null
        } finally {
            // The helper is closed only if readableDatabase succeeded, while the cursor is closed
            // whenever one was opened.
            cursor?.close()

            db?.let {
                helper.close()
            }
        }

        return keisikiId
    }

    /**
     * Does the same lookup as getKeisikiIdFromEndaiId but keyed by endai_number. If several endai
     * share the number, SQLite's scalar subquery takes the first matching row.
     */
    private fun getKeisikiFromEndaiNumber(context: Context, endaiNumber: String): String? {
        val helper = MySQLiteOpenHelper(context)
        var db: SQLiteDatabase? = null
        var cursor: Cursor? = null
        var keisikiId: String? = null
        try {
            db = helper.readableDatabase
            cursor = db.rawQuery(
                "select fk_mst_keisiki  from trn_session WHERE pk_trn_session == ( select fk_trn_session from trn_endai WHERE endai_number =? );",
                arrayOf(endaiNumber)
            )

            if (cursor.moveToFirst()) {
                keisikiId = cursor.getString(0)
            }
        } catch (e: SQLiteException) {
            keisikiId = null
        } finally {
            cursor?.close()

            db?.let {
                helper.close()
            }
        }

        return keisikiId
    }

    companion object {
        private const val LIVE_PRAM_KEY_BASETHUMB = "basethumb"
        private const val LIVE_PRAM_KEY_EVENT = "event"
        private const val LIVE_PRAM_KEY_FTITLE = "ftitle"
        private const val LIVE_PRAM_KEY_TITLE = "title"
        private const val LIVE_PRAM_KEY_FPLAY = "fplay"
        private const val LIVE_PRAM_KEY_FSTATUS = "fstatus"
        private const val LIVE_PRAM_KEY_FDATE = "fdate"
        private const val LIVE_PRAM_KEY_BEGIN = "begin"
        private const val LIVE_PRAM_KEY_END = "end"
        private const val VIRTUAL_PRAM_KEY_LOGINID = "loginid"
        private const val VIRTUAL_PRAM_KEY_TOKEN = "token"
        private const val PRAM_KEY_DEVICE = "device"
        private const val PRAM_KEY_LANG = "lang"
        private const val PRAM_DEVICE_VALUE_APPLI = "appli"

        @JvmStatic
        fun isEndaiThumPortraitFromSessionId(
            sessionId: String?,
            portraitIdList: Array<String>?
        ): Boolean {
            // Returns true only when a non-null session ID exactly matches an entry of a non-null
            // list. A null list gives false.
            if (sessionId == null) {
                return false
            }

            portraitIdList?.let {
                return it.any { element ->
                    element == sessionId
                }
            }

            return false
        }

        @JvmStatic
        fun isEndaiThumbnailPortrait(
            context: Context,
            endaiId: Int,
            portraitIdList: Array<String>?
        ): Boolean {
            // A failed or empty lookup gives a null keisikiId, which never equals a String entry,
            // so the result is false.
            val keisikiId = ThumbnailCommon().getKeisikiIdFromEndaiId(context, endaiId)
            portraitIdList?.let {
                return it.any { element ->
                    element == keisikiId
                }
            }

            return false
        }

        @JvmStatic
        fun isEndaiThumbnailPortrait(
            context: Context,
            endaiNumber: String,
            portraitIdList: Array<String>?
        ): Boolean {
            val keisikiId = ThumbnailCommon().getKeisikiFromEndaiNumber(context, endaiNumber)
            portraitIdList?.let {
                return it.any { element ->
                    element == keisikiId
                }
            }

            return false
        }

        @JvmStatic
        fun paidThumbnailUrl(
            thumbnail: ThumbnailDTO?,
            context: Context,
            itemCd: String?,
            isLarge: Boolean
        ): String {
            // An empty item code yields an empty string. Online, the URL comes from thumbnailUrl
            // with the paid-seminar login ID, and a null result becomes empty. Offline, a fixed
            // placeholder file name is returned: the live/on-demand one when isLarge is set and
            // the poster/video one otherwise.
            return if (itemCd.isNullOrEmpty()) {
                ""
            } else if (Common.isConnected(context)) {
                thumbnailUrl(
                    thumbnail,
                    NameCardStatus.getLoginId(context, NameCardStatus.TYPE_PAID_SEMINAR),
                    context
                ) ?: ""
            } else if (isLarge) {
                return "nothumbnail_live_ondemand.png"
            } else {
                return "nothumbnail_poster_video.png"
            }
        }

        @JvmStatic
        fun thumbnailUrl(thumbnail: ThumbnailDTO?, loginid: String?, context: Context): String? {
            if (thumbnail == null) {
                return null
            }

            // A null loginid is passed as an empty string, so the virtual URL is still built, with
            // a token derived from the session code and an empty login ID.
            return if (thumbnail.isVirtualThumb) {
                ThumbnailCommon().buildVirtualURL(thumbnail, loginid ?: "")
            } else {
                ThumbnailCommon().buildLiveURL(thumbnail, context)
            }
        }
    }
}
