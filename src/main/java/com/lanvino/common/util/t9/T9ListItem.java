/*
 * Immutable list entry pairing an id, an int match type, a display name, a number and an image
 * URI. It can be created only through its Builder, since the constructor is private.
 */
package com.lanvino.common.util.t9;

public final class T9ListItem {

    private int mId;
    private int mMatchType;
    private String mDisplayName = "";
    private String mNumber = "";
    private String mImageUri = "";

    private T9ListItem(int id, int matchType, String displayName, String number, String imageUri) {
        mId = id;
        mMatchType = matchType;
        mDisplayName = displayName;
        mNumber = number;
        mImageUri = imageUri;
    }

    public int getId() {
        return mId;
    }

    public int getMatchType() {
        return mMatchType;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getImageUri() {
        return mImageUri;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private int mId;
        private int mMatchType;
        /**
         * mName and mData are passed to build() as the item's display name and number.
         */
        private String mName = "";
        private String mData = "";
        private String mImageUri = "";

        /**
         * The private constructor means instances come only from createBuilder().
         */
        private Builder() {}

        public Builder setId(int id) {
            mId = id;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            mName = displayName;
            return this;
        }

        public Builder setNumber(String number) {
            mData = number;
            return this;
        }

        public Builder setMatchType(int matchType) {
            mMatchType = matchType;
            return this;
        }

        public Builder setImageUri(String imageUri) {
            mImageUri = imageUri;
            return this;
        }

        /**
         * Fields left unset keep their defaults: id and match type 0, and empty strings. The
         * setters accept null without checking, and the getters then return that null unchanged.
         */
        public T9ListItem build() {
            return new T9ListItem(mId, mMatchType, mName, mData, mImageUri);
        }
    }
}
