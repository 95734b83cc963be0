package jp.co.prineza.myschedule.onepas;

/**
 * OnePAS サーバ応答の解析結果(コード、メッセージ、データ).
 */
public class OnePasResponse {
    /** サーバのコード(0 成功) */
    public int mErrorCode;
    /** エラー時のメッセージ */
    public String mErrorMessage = "";
    /** 成功時のデータ(メッセージ件数なら MessageUnreadBannerDTO) */
    public Object mData;
}
