package jp.co.prineza.myschedule.onepas;

import org.json.JSONException;
import org.json.JSONObject;

import jp.co.prineza.myschedule.dto.MemberInfoDto;
import jp.co.prineza.myschedule.dto.MessageUnreadBannerDTO;
import jp.co.prineza.myschedule.onepas.util.OnePasCommon;

/**
 * OnePAS サーバとやり取りする JSON の作成・解析.
 *
 * <pre>
 * 要求(POST, Content-Type: application/json; charset=UTF-8)
 *   ログイン        op_loginUrl            {"member_no":"…","password":"…","uuid":"…","force":false}
 *   会員昇格        op_memberUpgradeUrl    {"userid":"今のユーザーID","member_no":"…","password":"…","uuid":"…","force":false}
 *   ログインチェック op_memberLoginCheckUrl {"userid":"…","uuid":"…","force":false}
 *   会員情報更新    op_updateMemberInfoUrl {"userid":"…","uuid":"…","force":false}
 *   メッセージ件数  op_messageCountUrl     {"userid":"…"}
 *   force: 別端末で使用中でもこの端末に切り替える(確認ダイアログで OK された再送時 true)
 *
 * 応答
 *   会員情報(ログイン・会員昇格・会員情報更新)
 *     {"code":0,"title":"","message":"",
 *      "member":{"userid":"…","member_no":"…","name":"…","furigana":"…","shozoku":"…",
 *                "photo_url":"…","birth_day":"…","last_modified":"…"}}
 *     member.userid が空 = 初回ログイン(本パスワード未設定。設定後にユーザーIDが決まる)
 *     member.photo_url が空 = 写真なし
 *   コードとメッセージ(ログインチェック)
 *     {"code":0,"title":"","message":""}
 *   メッセージ件数
 *     {"code":0,"message":"","message_number":3,"contact_number":1,"banner_update":"…"}
 *
 * code: 0 成功
 *       2 会員番号またはパスワードが違う
 *       10 別端末で使用中(force=true で再送すればこの端末に切り替わる。member 付き)
 *       11 重複状態(会員証は別端末に切り替わっている。member 付き)
 *       その他 エラー(title / message を表示)
 * </pre>
 */
public class OnePasServer {

    public static final String KEY_CODE = "code";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_MEMBER = "member";

    public static final String KEY_USERID = "userid";
    public static final String KEY_MEMBER_NO = "member_no";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_UUID = "uuid";
    public static final String KEY_FORCE = "force";

    public static final String KEY_NAME = "name";
    public static final String KEY_FURIGANA = "furigana";
    public static final String KEY_SHOZOKU = "shozoku";
    public static final String KEY_PHOTO_URL = "photo_url";
    public static final String KEY_BIRTH_DAY = "birth_day";
    public static final String KEY_LAST_MODIFIED = "last_modified";

    public static final String KEY_MESSAGE_NUMBER = "message_number";
    public static final String KEY_CONTACT_NUMBER = "contact_number";
    public static final String KEY_BANNER_UPDATE = "banner_update";

    private OnePasServer() {
    }

    /**
     * ログイン要求 JSON.
     *
     * @param memberNo 会員番号
     * @param password パスワード
     * @param uuid     端末UUID
     * @param force    別端末で使用中でも切り替える
     * @return JSON。作成できなければ null
     */
    public static String buildLoginJson(String memberNo, String password, String uuid, boolean force) {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_MEMBER_NO, memberNo);
            json.put(KEY_PASSWORD, password);
            json.put(KEY_UUID, uuid);
            json.put(KEY_FORCE, force);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 会員昇格要求 JSON.
     *
     * @param nowUserId 今のユーザーID
     * @param memberNo  会員番号
     * @param password  パスワード
     * @param uuid      端末UUID
     * @param force     別端末で使用中でも切り替える
     * @return JSON。作成できなければ null
     */
    public static String buildUpgradeJson(String nowUserId, String memberNo, String password, String uuid, boolean force) {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_USERID, nowUserId);
            json.put(KEY_MEMBER_NO, memberNo);
            json.put(KEY_PASSWORD, password);
            json.put(KEY_UUID, uuid);
            json.put(KEY_FORCE, force);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * ログインチェック・会員情報更新要求 JSON.
     *
     * @param userId ユーザーID
     * @param uuid   端末UUID
     * @param force  別端末で使用中でも切り替える
     * @return JSON。作成できなければ null
     */
    public static String buildCheckLoginJson(String userId, String uuid, boolean force) {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_USERID, userId);
            json.put(KEY_UUID, uuid);
            json.put(KEY_FORCE, force);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * ユーザーIDだけの要求 JSON(メッセージ件数).
     *
     * @param userId ユーザーID
     * @return JSON。作成できなければ null
     */
    public static String buildUserIdJson(String userId) {
        try {
            JSONObject json = new JSONObject();
            json.put(KEY_USERID, userId);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * コードとメッセージの応答を解析する.
     *
     * @param response 応答本文
     * @return 結果。解析できなければ null
     */
    public static OnePasCommon.LoginCheckResult parseCodeMessageResponse(String response) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            OnePasCommon.LoginCheckResult result = new OnePasCommon.LoginCheckResult();
            result.mResult = json.getInt(KEY_CODE);
            result.mErrorTitle = json.optString(KEY_TITLE, "");
            result.mErrorMessage = json.optString(KEY_MESSAGE, "");
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * メッセージ件数の応答を解析する.
     *
     * @param response 応答本文
     * @return 結果(成功時 mData は MessageUnreadBannerDTO)。解析できなければ null
     */
    public static OnePasResponse parseMessageCountResponse(String response) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response);
            OnePasResponse result = new OnePasResponse();
            result.mErrorCode = json.getInt(KEY_CODE);
            result.mErrorMessage = json.optString(KEY_MESSAGE, "");
            if (result.mErrorCode == 0) {
                result.mData = new MessageUnreadBannerDTO(
                        json.getInt(KEY_MESSAGE_NUMBER),
                        json.optInt(KEY_CONTACT_NUMBER, 0),
                        json.optString(KEY_BANNER_UPDATE, ""));
            }
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 応答の member オブジェクトを会員情報にする.
     *
     * @param member member オブジェクト(null 可)
     * @return 会員情報。member が null なら null
     */
    public static MemberInfoDto parseMemberInfo(JSONObject member) {
        if (member == null) {
            return null;
        }
        return new MemberInfoDto(
                str(member, KEY_LAST_MODIFIED),
                str(member, KEY_USERID),
                str(member, KEY_MEMBER_NO),
                str(member, KEY_NAME),
                str(member, KEY_FURIGANA),
                str(member, KEY_SHOZOKU),
                str(member, KEY_PHOTO_URL),
                str(member, KEY_BIRTH_DAY));
    }

    /** 文字列項目(無い・null は "") */
    private static String str(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }
}
