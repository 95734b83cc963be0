/*
 * Builds login tokens and seamless-login URLs for the member web site, and parses the token JSON
 * that comes back. Member numbers come from TrnMemberInfo and user IDs from SysLogin;
 * Common.getHashString produces a SHA-256 string from them. That string becomes the access_token
 * query parameter next to loginid. For the sign-in API, the page to open is nested as a single
 * query parameter inside the API URL built from the op_seamlessAPI resource. Every builder returns
 * null instead of a partial URL when it has no member number or token.
 */
package jp.co.prineza.myschedule.onepas.util

import android.content.Context
import android.content.Intent
import android.net.Uri

import jp.co.prineza.isoukai31.R
import jp.co.prineza.myschedule.commondb.SysLogin
import jp.co.prineza.myschedule.commondb.TrnMemberInfo
import jp.co.prineza.myschedule.dto.Tuple2
import jp.co.prineza.myschedule.model.Common
import jp.co.prineza.myschedule.model.util.StringUtils
import jp.co.prineza.myschedule.onepas.OnePasWebViewBrowserActivity

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

class SeamlessLoginUtil {
    companion object {

        /*
     * URLに渡すパラメータkey
     */
        private val QUERY_PARAMETER_KEY_URL = "url"

        // JUA Members
        private val QUERY_PARAMETER_KEY_DEST_URL = "dest_url"

        /**
         * The from=app pair is appended to the destination URL, not to the API URL, in both places
         * it is used.
         */
        private val QUERY_PARAMETER_KEY_FROM = "from"

        private val QUERY_PARAMETER_VALUE_APP = "app"

        private val QUERY_PARAMETER_KEY_LOGIN_ID = "loginid"

        private val QUERY_PARAMETER_KEY_ACCESS_TOKE = "access_token"

        private val QUERY_PARAMETER_KEY_ACCESS_LIMIT = "limit"
        /*
     * JUA-Member Login Key
     *
     * interface data
     */
        /**
         * MicenaviID
         */
        private val QUERY_PARAMETER_KEY_MICENAVI_ID = "micenaviId"

        /*
     * JUA-Member JSon Key
     */
        /**
         * ステータスkey
         */
        private val KEY_STATUS = "status"

        /**
         * トークンkey
         */
        private val KEY_TOKEN = "token"

        /**
         * Returns a JSON body holding the member number as id and a SHA-256 hash of that number
         * plus a fixed suffix as login_key; returns null when there is no member number.
         */
        @JvmStatic
        fun buildPostToken(context: Context): String? {
            val memberNo = TrnMemberInfo.getMemberNo(context)
            if (!memberNo.isNullOrEmpty()) {
                //まず、sha256(会員No+-pain1pas)を得る
                val hash = Common.getHashString(memberNo + "-pain1pas", "SHA-256")
                //postするSeamless用jsonを作成する。
                return try {
                    // JSONException is caught here, so a failure building the body also yields
                    // null instead of throwing.
                    val json = JSONObject()
                    //TODO ID、login_keyの名称変更をよく確認する
                    json.put("id", memberNo)
                    json.put("login_key", hash)
                    json.toString()
                } catch (e: JSONException) {
                    null
                }
            }
            return null
        }

        /**
         * Reads the API reply: status must be present and an int, otherwise getInt throws and null
         * is returned; a missing token gives an empty string, not null.
         */
        @JvmStatic
        fun getAcsessToken(jsonString: String) : Tuple2<Int, String>? {
            try {
                val json = JSONObject(jsonString)
                //statusを取得する
                val status = json.getInt(KEY_STATUS)
                var token = ""
                if (json.has(KEY_TOKEN)) {
                    //tokenを取得する
                    token = json.getString(KEY_TOKEN)
                }
                // The tuple is (status, token), so a reply with status but no token gives (status,
                // "").
                return Tuple2.of(status, token)

            } catch (e: JSONException) {
                return null
            }
        }

        /**
         * Hashes a prefix, the member number and the current time formatted yyyyMMddHHmm (12
         * digits, minute precision), so the token changes every minute; null or empty member
         * numbers return null.
         */
        @JvmStatic
        fun buildJsogToken(memberNo: String?): String? {
            if(memberNo.isNullOrEmpty()) return null

            val now = Common.now("yyyyMMddHHmm")
            val token = "jsog-$memberNo-$now"
            return Common.getHashString(token, "SHA-256")
        }

        @JvmStatic
        fun buildOnePasToken(memberNo: String?): String? {
            // Only null is rejected here; an empty string is still hashed. Unlike the other
            // builders, this token has no time part, so it is the same on every call for one
            // member.
            if(memberNo == null) return null

            return Common.getHashString("OnePas<" + memberNo + ">Pas", "SHA-256")
       }

        /**
         * Same scheme as buildJsogToken with a different prefix: the hash covers the member number
         * and the current minute.
         */
        @JvmStatic
        fun buildJuaOnePasToken(memberNo: String?): String? {
            if(memberNo.isNullOrEmpty()) return null

            val now = Common.now("yyyyMMddHHmm")
            var token = "jua-$memberNo-$now"
            return Common.getHashString(token, "SHA-256")
        }

        /**
         * WhatsNew導入用URLリンク
         */
        @JvmStatic
        fun addJsogWhatsNewParameter(context: Context, url: String, isTop: Boolean = false): Uri?{
            var loginId = TrnMemberInfo.getMemberNo(context)
            // With no stored member number the value "0" is used, so a link is still built and
            // carries the token for "0".
            if(loginId.isNullOrEmpty()) loginId = "0"
            var accessToken = buildOnePasToken(loginId)
            if(accessToken.isNullOrEmpty()) return null
            var builder = Uri.parse(url).buildUpon()
                    .appendQueryParameter(QUERY_PARAMETER_KEY_LOGIN_ID, loginId)
                    .appendQueryParameter(QUERY_PARAMETER_KEY_ACCESS_TOKE, accessToken)
            // The extra limit=10 parameter is added only when isTop is true.
            if(isTop) {
                builder
                    .appendQueryParameter(QUERY_PARAMETER_KEY_ACCESS_LIMIT, "10")
            }
            return builder.build()
        }

        /**
         * URLをシームレスログインURLに変換する。
         *
         * シームレスログインはjsog,juaonepasのみ対応し、
         * その他アプリの場合やトークンが取得できない場合はnullを返す。
         */
        @JvmStatic
        fun seamlessLoginUrl( context :Context , linkUrl :String?):String? {
            if(linkUrl.isNullOrEmpty()) return null
            var uri  = if ("isoukai31" == "jsog") {
                seamlessLoginJsogUri(context, linkUrl)
            } else if ("isoukai31" == "juaonepas") {
                seamlessLoginJuaOnePasUri(context, linkUrl)
            }else {
                null
            }
            return uri?.toString()
        }

        /**
         * The destination URL gets from=app. That whole string is then passed as the url parameter
         * of the sign-in API, and Uri.Builder encodes it so its own query survives nesting.
         */
        @JvmStatic
        fun seamlessLoginJsogUri(context: Context, linkUrl: String) :Uri?  {
            val loginId = TrnMemberInfo.getMemberNo(context)
            val accessToken = buildJsogToken(loginId)
            // An empty token means the member number was missing, and the method gives up instead
            // of sending a tokenless URL.
            if (StringUtils.isEmpty(accessToken)) return null
            val seamlessUrl = Uri.parse(linkUrl).buildUpon()
                .appendQueryParameter(QUERY_PARAMETER_KEY_FROM, QUERY_PARAMETER_VALUE_APP)
                .toString()

            val urlString =
                context.getString(OnePasCommon.getPrdOrDevMembersStringRes(R.string.op_seamlessAPI))
            return Uri.parse(urlString).buildUpon()
                .appendQueryParameter(QUERY_PARAMETER_KEY_LOGIN_ID, loginId)
                .appendQueryParameter(QUERY_PARAMETER_KEY_ACCESS_TOKE, accessToken)
                .appendQueryParameter(QUERY_PARAMETER_KEY_URL, seamlessUrl)
                .build()
        }

        /**
         * Unlike the jsog variant, the link goes unchanged into dest_url, comes before loginid,
         * and gets no from=app.
         */
        @JvmStatic
        private fun seamlessLoginJuaOnePasUri(context: Context, linkUrl: String ) :Uri? {
            val loginId = TrnMemberInfo.getMemberNo(context)
            val accessToken = buildJuaOnePasToken(loginId)
            if (StringUtils.isEmpty(accessToken)) return null

            val urlString =
                context.getString(OnePasCommon.getPrdOrDevMembersStringRes(R.string.op_seamlessAPI))
            return Uri.parse(urlString).buildUpon()
                .appendQueryParameter(QUERY_PARAMETER_KEY_DEST_URL, linkUrl)
                .appendQueryParameter(QUERY_PARAMETER_KEY_LOGIN_ID, loginId)
                .appendQueryParameter(QUERY_PARAMETER_KEY_ACCESS_TOKE, accessToken)
                .build()

        }

        /**
         * The token is built from the memberNo argument, while micenaviId comes from SysLogin's
         * user ID, falling back to "0" when that is empty.
         */
        @JvmStatic
        fun firstLoginJsogWebViewIntent(context: Context, memberNo: String?) : Intent? {
            val accessToken = buildJsogToken(memberNo)

            var userId = SysLogin.getUserId(context)
            if(userId.isNullOrEmpty()) {
                userId = "0"
            }
            // This check runs after the user ID lookup, so a null or empty memberNo still returns
            // null here.
            if (StringUtils.isEmpty(accessToken)) return null

            val firstLoginUrl = context.getString(OnePasCommon.getPrdOrDevMembersStringRes(R.string.op_membersManagementFirstlogin))
            val seamlessUrl = context.getString(OnePasCommon.getPrdOrDevMembersStringRes(R.string.op_seamlessAPI))

            // The first-login page URL with micenaviId and from=app is built first, then nested as
            // the url parameter of the sign-in API URL.
            val builderUrl = Uri.parse(firstLoginUrl).buildUpon()
                .appendQueryParameter(QUERY_PARAMETER_KEY_MICENAVI_ID, userId)
                .appendQueryParameter(QUERY_PARAMETER_KEY_FROM, QUERY_PARAMETER_VALUE_APP)
            val builder = Uri.parse(seamlessUrl).buildUpon()
                .appendQueryParameter(QUERY_PARAMETER_KEY_LOGIN_ID, memberNo)
                .appendQueryParameter(QUERY_PARAMETER_KEY_ACCESS_TOKE, accessToken)
                .appendQueryParameter(QUERY_PARAMETER_KEY_URL, builderUrl.toString())

            val url = builder.build().toString()
            // The finished URL opens in the app's own web view screen, titled with the first-login
            // title and using the op_cancel string.
            return OnePasWebViewBrowserActivity.createIntent(
                    context,
                    url,
                    context.getString(R.string.op_firstLoginTitle),
                    context.getString(R.string.op_cancel)
                )
        }

    }

}
