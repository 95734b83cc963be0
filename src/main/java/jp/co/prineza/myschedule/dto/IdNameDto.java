/*
 * Immutable pairing of an integer id with a display name.
 */
package jp.co.prineza.myschedule.dto;

/**
 * IDと名前の組。
 */
public class IdNameDto {

    private final int mId;
    private final String mName;

    public IdNameDto(int id, String name) {
        mId = id;
        mName = name;
    }

    public int getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }
}
