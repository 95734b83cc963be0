/*
 * Holds one member record as plain strings. It is Serializable, so it can travel as an Intent or
 * Bundle extra.
 */
package jp.co.prineza.myschedule.dto;

import java.io.Serializable;

/**
 * 会員情報(trn_member_info の1行)。
 */
public class MemberInfoDto implements Serializable {

    /**
     * These fields are public and not final, so holders can change them after construction.
     */
    public String mLastModified;
    public String mUserid;
    public String mMemberno;
    public String mName;
    public String mFurigana;
    public String mShozoku;
    public String mPhotoUrl;
    public String mBirthDay;

    public MemberInfoDto(String lastModified, String userid, String memberNo, String name,
                         String furigana, String shozoku, String photoUrl, String birthDay) {
        mLastModified = lastModified;
        mUserid = userid;
        mMemberno = memberNo;
        mName = name;
        mFurigana = furigana;
        mShozoku = shozoku;
        mPhotoUrl = photoUrl;
        mBirthDay = birthDay;
    }
}
