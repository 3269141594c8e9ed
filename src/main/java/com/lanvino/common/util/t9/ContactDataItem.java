/*
 * Immutable contact record made through its Builder, which starts every string empty and the id at
 * 0. The constructor derives two index letters once, one for first-name-first and one for
 * last-name-first ordering. getIndexLetter then picks between them on each call, according to the
 * sort order returned by Utils.getContactSortOrder.
 */
package com.lanvino.common.util.t9;

import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.util.Utils;

public final class ContactDataItem implements IndexedItem {

    private int mId;
    @NonNull private String mFirstName = "";
    @NonNull private String mLastName = "";
    @NonNull private String mQueryData = "";
    @NonNull private String mQueryDataType = "";
    @Nullable private String mImageUri = "";
    /**
     * Both letters are set only in the constructor. Letters are uppercased, while other characters
     * such as digits or a space are kept as they are.
     */
    private char mFirstNameIndexLetter;
    private char mLastNameIndexLetter;

    /**
     * firstName may be empty, which is also the Builder's default; the first-name index letter then
     * falls back to the last name's initial, or to a space when both names are empty.
     */
    private ContactDataItem(int id, @NonNull String firstName, @NonNull String lastName, @NonNull String queryData,
            @NonNull String queryDataType, @NonNull String imageUri) {
        mId = id;
        mFirstName = firstName;
        mLastName = lastName;
        mQueryData = queryData;
        mQueryDataType = queryDataType;
        mImageUri = imageUri;

        mFirstNameIndexLetter = mFirstName.isEmpty()
                ? (mLastName.isEmpty() ? ' ' : mLastName.charAt(0)) : mFirstName.charAt(0);
        // With no last name, the last-name letter copies the first-name letter. For example, first
        // "anna" and last "" give 'a' for both here.
        mLastNameIndexLetter = (mLastName.isEmpty() ? mFirstNameIndexLetter : mLastName.charAt(0));

        // Uppercasing runs after the fallbacks, so a borrowed letter is uppercased too. For
        // example, first "" and last "smith" give 'S' for both letters.
        mFirstNameIndexLetter = Character.isLetter(mFirstNameIndexLetter) ?
                Character.toUpperCase(mFirstNameIndexLetter) : mFirstNameIndexLetter;
        mLastNameIndexLetter = Character.isLetter(mLastNameIndexLetter) ?
                Character.toUpperCase(mLastNameIndexLetter) : mLastNameIndexLetter;

    }

    public int getId() {
        return mId;
    }

    @NonNull
    public String getFirstName() {
        return mFirstName;
    }

    @NonNull
    public String getLastName() {
        return mLastName;
    }

    @NonNull
    public String getQueryData() {
        return mQueryData;
    }

    @NonNull
    public String getQueryDataType() {
        return mQueryDataType;
    }

    @Nullable
    public String getImageUri() {
        return mImageUri;
    }

    @Override
    public char getIndexLetter() {
        // The sort order is read on every call, so a change of setting takes effect without
        // rebuilding items. The alternative order (2, the platform's SORT_ORDER_ALTERNATIVE)
        // indexes by last name.
        return (Utils.getContactSortOrder() == 2)
                ? mLastNameIndexLetter : mFirstNameIndexLetter;
    }

    /**
     * Every builder field has a default, so build() works even with no setter called.
     */
    public static Builder createBuilder() {
        return new Builder();
    }

    /**
     * The builder stays mutable after build(), so it can be reused. Each build() call makes a new
     * item from the values set at that moment.
     */
    public static final class Builder {
        private int mId;
        @NonNull private String mFirstName = "";
        @NonNull private String mLastName = "";
        @NonNull private String mQueryData = "";
        @NonNull private String mQueryDataType = "";
        @NonNull private String mImageUri = "";

        private Builder() {
        }

        public Builder setId(int id) {
            mId = id;
            return this;
        }

        public Builder setFirstName(@NonNull String firstName) {
            mFirstName = firstName;
            return this;
        }

        public Builder setLastName(@NonNull String lastName) {
            mLastName = lastName;
            return this;
        }

        public Builder setQueryData(@NonNull String data) {
            mQueryData = data;
            return this;
        }

        public Builder setQueryDataType(@NonNull String dataType) {
            mQueryDataType = dataType;
            return this;
        }

        public Builder setImageUri(@NonNull String imageUri) {
            mImageUri = imageUri;
            return this;
        }

        /**
         * The setters do not check for null. The constructor calls isEmpty on both names, so a
         * null first or last name makes build() throw NullPointerException.
         */
        public ContactDataItem build() {
            return new ContactDataItem(mId, mFirstName, mLastName, mQueryData, mQueryDataType, mImageUri);
        }

    }
}
