/*
 * Builds and parses the JSON exchanged with the server for login, PDF creation and the
 * document/questionnaire availability check. Builders return the serialized text, or null when
 * org.json reports an error. Parsers trim the raw response and return a tuple or DTO. They return
 * null when the text is null, is not a JSON object, or lacks the key that marks that kind of
 * response. None of these methods touch the network.
 */
package jp.co.prineza.myschedule.model.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import jp.co.prineza.myschedule.dto.DocAndEnqueteDto;
import jp.co.prineza.myschedule.dto.PdfCreateJSONDto;
import jp.co.prineza.myschedule.dto.Tuple3;

/**
 * サーバーと送受信するJSONの作成と解析。
 *
 * <pre>
 * ■ メールアドレスでのログイン(POST 先 co_jsonSmartAuthUrl)
 *   送信: {"mail": "taro@example.com", "password": "pass1234"}
 * ■ 会員番号でのログイン(POST 先 co_jsonAuthXsiteUrl)
 *   送信: {"member_no": "12345", "password": "pass1234"}
 * ■ ログインの応答(両方共通)
 *   成功: {"code": 0, "message": "", "user_id": "1001"}
 *   失敗: {"code": 401, "message": "メールアドレスまたはパスワードが違います"}
 *         (code 508 はこのアプリでログインできないアカウント)
 *
 * ■ PDF作成(POST 先 Common.getPdfCreateUrl)
 *   送信: {"kind": "unit_prog", "ids": [101, 102]}
 *         kind は "unit_prog"(演題ID) / "unit_sess"(セッション内の演題ID)
 *   応答 成功: {"id": 0, "name": "", "url": "http://.../x.pdf"}
 *        失敗: {"id": 1, "name": "エラーの文言"}
 *
 * ■ 資料ダウンロード・アンケートの利用可否(POST 先 送信先URL + "corporator_service_status")
 *   応答: {"doc_accessable": true, "enq_accessable": false}(true/false または 1/0)
 * </pre>
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * メールアドレスでのログインのJSONを作る。
     */
    public static String buildSendLogin(String mail, String pw) {
        try {
            JSONObject json = new JSONObject();
            // With org.json, putting a null value removes the key, so a null mail produces a body
            // without "mail" rather than "mail": null.
            json.put("mail", mail);
            json.put("password", pw);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 会員番号でのログインのJSONを作る。
     */
    public static String buildMemberLogin(String memberNo, String pw) {
        try {
            JSONObject json = new JSONObject();
            json.put("member_no", memberNo);
            json.put("password", pw);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * ログインの応答を解析する。
     *
     * @return (code: 0 成功, message, user_id)。解析できない場合は null
     */
    public static Tuple3<Integer, String, String> getLoginResponse(String response) {
        if (response == null) {
            return null;
        }
        try {
            // Trimming tolerates surrounding whitespace or newlines; text that is not a JSON
            // object, such as an HTML error page or an array, throws JSONException and yields
            // null.
            JSONObject json = new JSONObject(response.trim());
            if (!json.has("code")) {
                return null;
            }
            // getInt also accepts a numeric string, so "401" becomes 401; a non-numeric code
            // throws, and the whole parse yields null.
            int code = json.getInt("code");
            String message = json.optString("message", "");
            // isNull is checked first because optString would turn a JSON null into the text
            // "null"; isNull is also true when the key is absent, so userId is null in both cases.
            String userId = json.isNull("user_id") ? null : json.optString("user_id", null);
            // A success without a user id counts as unparseable, so {"code":0} returns null. A
            // failure such as {"code":401,...} is returned with userId null.
            if (code == 0 && StringUtils.isEmpty(userId)) {
                return null;
            }
            return Tuple3.of(code, message, userId);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * PDF作成依頼のJSONを作る。
     *
     * @param kind "unit_prog" / "unit_sess"
     * @param ids  演題ID
     * @return JSON。kind か ids が空なら null
     */
    public static String buildJSONSendCreatePDF(String kind, int[] ids) {
        // Nothing is built for an empty request, so callers can use the null result to skip the
        // server call.
        if (StringUtils.isEmpty(kind) || ids == null || ids.length == 0) {
            return null;
        }
        try {
            JSONArray array = new JSONArray();
            // Ids keep the caller's order, and duplicates are sent as given.
            for (int id : ids) {
                array.put(id);
            }
            JSONObject json = new JSONObject();
            json.put("kind", kind);
            json.put("ids", array);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * PDF作成の応答を解析する。
     *
     * @return 解析結果。解析できない場合は null
     */
    public static PdfCreateJSONDto getPdfCreateResponse(String response) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response.trim());
            if (!json.has("id")) {
                return null;
            }
            int id = json.getInt("id");
            String name = json.optString("name", "");
            // url is null when the key is missing or JSON null, as in the failure form
            // {"id":1,"name":"..."}; a successful id 0 carries the PDF link.
            String url = json.isNull("url") ? null : json.optString("url", null);
            return new PdfCreateJSONDto(id, name, url);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 資料ダウンロード・アンケートの利用可否の応答を解析する。
     *
     * @return 解析結果。解析できない場合は null
     */
    public static DocAndEnqueteDto getDocAndEnqueteResult(String response) {
        if (response == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(response.trim());
            // Only one of the two keys needs to be present; a missing one reads as null through
            // opt and becomes false.
            if (!json.has("doc_accessable") && !json.has("enq_accessable")) {
                return null;
            }
            return new DocAndEnqueteDto(toBoolean(json.opt("doc_accessable")),
                    toBoolean(json.opt("enq_accessable")));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * true, "true" in any case, "1", and any number whose int part is non-zero give true; for
     * example, 2 is true but 0.5 truncates to 0 and is false. Null, "yes" and other types give
     * false.
     */
    private static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        } else if (value instanceof String) {
            return "true".equalsIgnoreCase((String) value) || "1".equals(value);
        }
        return false;
    }
}
