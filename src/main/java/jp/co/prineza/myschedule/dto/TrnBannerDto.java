/*
 * Holds one banner row. The fields are set only in the constructor and are read through getters.
 */
package jp.co.prineza.myschedule.dto;

/**
 * トップ画面のバナー(trn_banner の1行)。
 */
public class TrnBannerDto {

    private int mPkTrnBanner;
    private String mImageFile;
    /**
     * This is a separate image for portrait layouts, and the caller chooses between it and
     * mImageFile.
     */
    private String mImageFileP;
    private String mUrl;

    /**
     * @param pkTrnBanner バナーID
     * @param imageFile   画像ファイル名
     * @param imageFileP  縦長(タブレット縦向き等)用の画像ファイル名
     * @param url         タップ時のリンクURL
     */
    public TrnBannerDto(int pkTrnBanner, String imageFile, String imageFileP, String url) {
        mPkTrnBanner = pkTrnBanner;
        mImageFile = imageFile;
        mImageFileP = imageFileP;
        mUrl = url;
    }

    public int getPkTrnBanner() {
        return mPkTrnBanner;
    }

    public String getImageFile() {
        return mImageFile;
    }

    public String getImageFileP() {
        return mImageFileP;
    }

    public String getUrl() {
        return mUrl;
    }

}
