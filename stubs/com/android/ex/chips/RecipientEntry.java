// Stand-in for the recipient chips library (com.android.ex.chips), which is not served on Maven
// Central: one recipient (a contact's destination) that a chip or a dropdown row stands for.
package com.android.ex.chips;

import java.io.Serializable;

public class RecipientEntry implements Serializable {
    private final boolean mIsFirstLevel;
    private final String mDisplayName;
    private final int mDisplayNameSource;
    private final String mDestination;
    private final int mDestinationType;
    private final String mDestinationLabel;
    private final long mContactId;
    private final long mDataId;
    private final String mThumbnailUri;
    private final boolean mIsValid;
    private final boolean mIsGalContact;

    private RecipientEntry(boolean isFirstLevel, String displayName, int displayNameSource, String destination,
            int destinationType, String destinationLabel, long contactId, long dataId, String thumbnailUri,
            boolean isValid, boolean isGalContact) {
        mIsFirstLevel = isFirstLevel;
        mDisplayName = displayName;
        mDisplayNameSource = displayNameSource;
        mDestination = destination;
        mDestinationType = destinationType;
        mDestinationLabel = destinationLabel;
        mContactId = contactId;
        mDataId = dataId;
        mThumbnailUri = thumbnailUri;
        mIsValid = isValid;
        mIsGalContact = isGalContact;
    }

    /** The first (or only) destination of a contact: the dropdown shows its name and photo. */
    public static RecipientEntry constructTopLevelEntry(String displayName, int displayNameSource, String destination,
            int destinationType, String destinationLabel, long contactId, long dataId, String thumbnailUriAsString,
            boolean isValid, boolean isGalContact) {
        return new RecipientEntry(true, displayName, displayNameSource, destination, destinationType,
                destinationLabel, contactId, dataId, thumbnailUriAsString, isValid, isGalContact);
    }

    /** A further destination of the same contact. */
    public static RecipientEntry constructSecondLevelEntry(String displayName, int displayNameSource, String destination,
            int destinationType, String destinationLabel, long contactId, long dataId, String thumbnailUriAsString,
            boolean isValid, boolean isGalContact) {
        return new RecipientEntry(false, displayName, displayNameSource, destination, destinationType,
                destinationLabel, contactId, dataId, thumbnailUriAsString, isValid, isGalContact);
    }

    /** An entry for a destination typed by the user, not known as a contact. */
    public static RecipientEntry constructFakeEntry(String destination) {
        // Every typed destination is marked valid here and also serves as the display name
        // unchanged, unlike the library, whose fake entries take the validity as an argument and
        // reduce the typed text to its RFC 822 address.
        return new RecipientEntry(true, destination, 0, destination, 0, null, -1, 0, null, true, false);
    }

    public boolean isFirstLevel() {
        return mIsFirstLevel;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public int getDisplayNameSource() {
        return mDisplayNameSource;
    }

    public String getDestination() {
        return mDestination;
    }

    public int getDestinationType() {
        return mDestinationType;
    }

    public String getDestinationLabel() {
        return mDestinationLabel;
    }

    public long getContactId() {
        return mContactId;
    }

    public long getDataId() {
        return mDataId;
    }

    public String getPhotoThumbnailUri() {
        return mThumbnailUri;
    }

    public boolean isValid() {
        return mIsValid;
    }

    public boolean isGalContact() {
        return mIsGalContact;
    }

    @Override
    public String toString() {
        return mDisplayName == null || mDisplayName.isEmpty() ? String.valueOf(mDestination)
                : mDisplayName + " <" + mDestination + ">";
    }
}
