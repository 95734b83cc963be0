/*
 * Immutable result of a PDF creation request. Check getId first, because it decides whether getUrl
 * or getName carries the meaningful value.
 */
package jp.co.prineza.myschedule.dto;

/**
 * PDF作成サーバーの応答(JSONUtils.getPdfCreateResponse)。
 * id が 0 なら成功で url に作成したPDFのURL、それ以外は name にエラー文言。
 */
public class PdfCreateJSONDto {

    private final int mId;
    private final String mName;
    private final String mUrl;

    public PdfCreateJSONDto(int id, String name, String url) {
        mId = id;
        mName = name;
        mUrl = url;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getUrl() {
        return mUrl;
    }
}
