/*
 * Supplies smart-dial (T9) search results for contacts with phone numbers, as a cursor of
 * T9ListItem rows. The full data set is always empty, so rows appear only once a query is
 * filtered. provideFilteredDataSet scans every phone data row sorted by lowercase name and
 * classifies each one as a match by name through SmartDialNameMatcher, by softphone from
 * ContactsDB, or by the digits of its number; it stops after 40 matches. The matcher built for the
 * latest query is kept, so callers can read its stored match positions through
 * getSmartDialNameMatcher until clean() clears it.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.util.t9.SmartDialNameMatcher;
import com.lanvino.common.util.t9.T9ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class T9DataProvider extends AbstractFilterableCursorDataProvider<T9ListItem> {
    /**
     * Maximum number of matching rows put into one filtered result.
     */
    private static final int RESULT_LIMIT = 40;
    private SmartDialNameMatcher mSmartDialNameMatcher;

    public T9DataProvider(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @NonNull
    @Override
    protected T9ListItem constructDataObject(@NonNull Cursor data, int position) {
        final T9ListItem.Builder builder = T9ListItem.createBuilder();
        data.moveToPosition(position);
        builder
                .setId(data.getInt(T9Query.CONTACT_ID))
                .setDisplayName(data.getString(T9Query.DISPLAY_NAME))
                .setImageUri(data.getString(T9Query.PHOTO_URI))
                .setMatchType(data.getInt(T9Query.RESULT_MATCH_TYPE))
                .setNumber(data.getString(T9Query.PHONE_NUMBER));

        return builder.build();
    }

    @NonNull
    @Override
    protected Cursor provideFullDataSet(@NonNull ContentResolver contentResolver) {
        // Without a query, nothing is listed.
        return new MatrixCursor(T9Query.RESULT_PROJECTION);
    }

    @NonNull
    @Override
    protected Cursor provideFilteredDataSet(@NonNull ContentResolver contentResolver, @NonNull String query) {
        final MatrixCursor result = new MatrixCursor(T9Query.RESULT_PROJECTION);

        // Fetches every phone data row, with no selection; all matching is done in the loop below.
        // The phone URI returns one row per number, so a contact can appear once for each matching
        // number.
        final Cursor cursor = mContentResolver.query(T9Query.URI, T9Query.PROJECTION, null, null, T9Query.SORT_ORDER);

        final Map<Integer, List<String>> allSoftphones = ContactsDB.get().getIdSoftphonePair(query);

        if (cursor != null) {
            int results = 0;
            // A new matcher is built for each query and replaces the one kept from the previous
            // search.
            mSmartDialNameMatcher = new SmartDialNameMatcher(query);

            while (cursor.moveToNext() && results < RESULT_LIMIT) {
                final int id = cursor.getInt(T9Query.CONTACT_ID);
                final List<String> softphones = allSoftphones.get(id);
                final String displayName = cursor.getString(T9Query.DISPLAY_NAME);
                String phoneNumber = cursor.getString(T9Query.PHONE_NUMBER);
                final String photoUri = cursor.getString(T9Query.PHOTO_URI);
                final boolean matchesDisplayName = mSmartDialNameMatcher.matchesName(displayName);
                // Non-digits are stripped first, so "+1 (555) 123" is compared as "1555123". The
                // query itself is compared as given.
                final boolean matchesPhoneNumber = sanitizeNumber(phoneNumber).startsWith(query);
                // Any contact present in the softphone map counts as a softphone match.
                final boolean matchesSoftphone = softphones != null;
                int matchType = -1;

                // Name matches take priority, then softphone, then number; a row matching both by
                // name and by number is tagged as a name match.
                if (matchesDisplayName) {
                    matchType = T9Query.MATCH_TYPE_BY_NAME;
                    // Match positions are stored by contact id, so a later row for the same
                    // contact overwrites the earlier entry.
                    mSmartDialNameMatcher.getSmartDialMatchPositions().put(id, mSmartDialNameMatcher.getMatchPositions());
                } else if (matchesSoftphone) {
                    matchType = T9Query.MATCH_TYPE_BY_SOFTPHONE;
                    // The contact's first softphone is shown in place of the phone number from the
                    // cursor.
                    phoneNumber = softphones.get(0);
                } else if (matchesPhoneNumber) {
                    matchType = T9Query.MATCH_TYPE_BY_NUMBER;
                }

                // Rows still at -1 matched nothing and are skipped; only added rows count toward
                // RESULT_LIMIT.
                if (matchType != -1) {
                    // only call if matches
                    results++;

                    result
                            .newRow()
                            .add(id) // contact id
                            .add(displayName) // display name
                            .add(phoneNumber) // phone number
                            .add(photoUri) // photo uri
                            .add(matchType); // match type
                }
            }
            cursor.close();
        }

        return result;
    }

    @Nullable
    public SmartDialNameMatcher getSmartDialNameMatcher() {
        return mSmartDialNameMatcher;
    }

    @Override
    public void clean() {
        // Clears the stored match positions and drops the matcher, so getSmartDialNameMatcher
        // returns null until the next search.
        super.clean();
        if (mSmartDialNameMatcher != null) {
            mSmartDialNameMatcher.getSmartDialMatchPositions().clear();
            mSmartDialNameMatcher = null;
        }
    }

    /**
     * Collects XMPP buddies that have a non-empty display name and at least one vCard phone
     * number. Each buddy is cast to XmppBuddy.
     */
    private List<XmppBuddy> getListOfBuddiesWithNumbers() {
        final List<XmppBuddy> ret = new ArrayList<XmppBuddy>();
        final List<Buddy> list = Controllers.get().buddy.getListOfBuddies(Buddy.EBuddyType.XMPP);

        if (list != null) {
            for (Buddy buddyToCheck : list) {
                XmppBuddy buddy = (XmppBuddy) buddyToCheck;
                boolean hasName = !TextUtils.isEmpty(buddy.getDisplayName());
                boolean hasNumber = buddy.getVCard() != null && buddy.getVCard().getPhoneList() != null && !buddy.getVCard().getPhoneList().isEmpty();
                if (hasName && hasNumber) {
                    ret.add(buddy);
                }
            }
        }
        return ret;
    }


    /**
     * Returns the index of the first vCard phone number that starts with the query, or -1 when the
     * buddy is null or no number matches.
     */
    private int matchesBuddy(XmppBuddy buddy, String query) {
        if (buddy != null) {
            ArrayList<VCard.PhoneNumberType> phones = buddy.getVCard().getPhoneList();
            for (int i = 0; i < phones.size(); i++) {
                VCard.PhoneNumberType phone = phones.get(i);
                if (phone.number != null) {
                    if (phone.number.startsWith(query)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Keeps only ASCII digits; a null number becomes an empty string, which only an empty query
     * can match.
     */
    private String sanitizeNumber(@Nullable String rawNumber) {
        if (rawNumber == null) {
            return "";
        }
        final StringBuilder sanitizedNumber = new StringBuilder(rawNumber.length());

        for (int ii = 0, length = rawNumber.length(); ii < length; ++ii) {
            final char c = rawNumber.charAt(ii);
            if (c >= '0' && c <= '9') {
                sanitizedNumber.append(c);
            }
        }
        return sanitizedNumber.toString();
    }
}
