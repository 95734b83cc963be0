/*
 * Holds one ad row. TrnKoukoku.getList builds it with an empty string for a missing image file or
 * URL.
 */
package jp.co.prineza.myschedule.dto;

/**
 * ポップアップ広告(trn_koukoku の1行)。
 */
public class TrnKoukokuDto {

    private int mPkTrnKoukoku;
    private String mImageFile;
    private String mUrl;
    /**
     * Ads are shown sorted by this value, and the queries that build these objects break ties by
     * mPkTrnKoukoku.
     */
    private int mDisplayOrder;

    /**
     * @param pkTrnKoukoku 広告ID
     * @param imageFile    画像ファイル名
     * @param url          タップ時のリンクURL
     * @param displayOrder 表示順
     */
    public TrnKoukokuDto(int pkTrnKoukoku, String imageFile, String url, int displayOrder) {
        mPkTrnKoukoku = pkTrnKoukoku;
        mImageFile = imageFile;
        mUrl = url;
        mDisplayOrder = displayOrder;
    }

    public int getPkTrnKoukoku() {
        return mPkTrnKoukoku;
    }

    public String getImageFile() {
        return mImageFile;
    }

    public String getUrl() {
        return mUrl;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

}
