/*
 * Immutable pair of flags telling whether document download and the questionnaire are available.
 */
package jp.co.prineza.myschedule.dto;

/**
 * 資料ダウンロード・アンケートの利用可否(JSONUtils.getDocAndEnqueteResult)。
 */
public class DocAndEnqueteDto {

    private final boolean mDocAccessable;
    private final boolean mEnqAccessable;

    public DocAndEnqueteDto(boolean docAccessable, boolean enqAccessable) {
        mDocAccessable = docAccessable;
        mEnqAccessable = enqAccessable;
    }

    public boolean getDocAccessable() {
        return mDocAccessable;
    }

    public boolean getEnqAccessable() {
        return mEnqAccessable;
    }
}
