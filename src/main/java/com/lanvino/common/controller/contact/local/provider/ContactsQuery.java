/*
 * Collects the fixed URIs, projections, selections and column indexes for reading the Android
 * contacts provider. Each set of int constants is a position in the projection array it sits
 * beside, so reordering an array means renumbering its indexes. The nested types cover separate
 * kinds of query: contacts, structured-name rows in the data table, a search across several data
 * kinds, and a result row.
 */
package com.lanvino.common.controller.contact.local.provider;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

/**
 * Definition of a contract for calls to contacts provider.
 */
public interface ContactsQuery {
    @SuppressWarnings("deprecation")
    public static final Uri CONTENT_URI = Contacts.CONTENT_URI;

    @SuppressWarnings("deprecation")
    public static final Uri OLD_FILTER_URI = Contacts.CONTENT_FILTER_URI;

    /**
     * Indexes ID through PHOTO_ID (0 to 4) follow this array's order.
     */
    @SuppressLint("InlinedApi")
    public static final String[] PROJECTION = {
        Contacts._ID,
        Contacts.LOOKUP_KEY,
        Contacts.DISPLAY_NAME,
        Contacts.PHOTO_THUMBNAIL_URI,
        Contacts.PHOTO_ID
    };

    public static final int ID = 0;
    public static final int LOOKUP_KEY = 1;
    public static final int DISPLAY_NAME = 2;
    public static final int PHOTO_THUMBNAIL_DATA = 3;
    public static final int PHOTO_ID = 4;
    /**
     * MIMETYPE and DATA (5 and 6) point past this five-column PROJECTION; they line up with
     * positions 5 and 6 of Names.FILTER_PROJECTION.
     */
    public static final int MIMETYPE = 5;
    public static final int DATA = 6;

    /**
     * Skips contacts whose display name is empty and keeps only contacts in visible groups;
     * SELECTION_NO_GROUP below drops the group condition.
     */
    @SuppressLint("InlinedApi")
    public static final String SELECTION = Contacts.DISPLAY_NAME + " <> ''" + " AND " + Contacts.IN_VISIBLE_GROUP + " = 1";

    public static final String SELECTION_NO_GROUP = Contacts.DISPLAY_NAME + " <> ''";

    public static final int QUERY_ID = 1;
    public static final int QUERY_ID_INDEXES = 2;


    public interface Names {
        public static final Uri FILTER_URI = Data.CONTENT_URI;

        /**
         * Matches only structured-name rows in visible groups, and the single ? takes the LIKE
         * pattern passed as the selection argument.
         */
        public static final String FILTER_SELECTION_NAMES =
            "in_visible_group = 1 AND mimetype = 'vnd.android.cursor.item/name' AND data1 LIKE ? ";

        public static final String[] FILTER_PROJECTION = {
            "contact_id", // column 0
            "lookup", // column 1
            "display_name", // column 2
            "photo_thumb_uri", // column 3
            "photo_id", // column 4
            "mimetype", // column 5
            "data1" // column 6
        };

    }

    public interface Filter {
        public static final Uri URI = Data.CONTENT_URI;

        public static final String[] PROJECTION = {
            "contact_id", // column 0
            "display_name", // column 1
            "photo_thumb_uri", // column 2
            "mimetype",
            "data1"
        };

        /**
         * Searches the name, phone, email and SIP address rows whose data1 is non-null and matches
         * the one LIKE argument. Several rows of one contact can match, so a contact may appear
         * more than once.
         */
        public static final String SELECTION = "in_visible_group = 1 AND ((mimetype = 'vnd.android.cursor.item/name' OR mimetype = 'vnd.android.cursor.item/phone_v2' OR mimetype = 'vnd.android.cursor.item/email_v2' OR mimetype = 'vnd.android.cursor.item/sip_address') AND data1 NOT NULL AND data1 LIKE ?)";

        public static final String SELECTION_NO_GROUP = "((mimetype = 'vnd.android.cursor.item/name' OR mimetype = 'vnd.android.cursor.item/phone_v2' OR mimetype = 'vnd.android.cursor.item/email_v2' OR mimetype = 'vnd.android.cursor.item/sip_address') AND data1 NOT NULL AND data1 LIKE ?)";

        /**
         * Indexes 0 to 4 follow the five entries of Filter.PROJECTION in order.
         */
        public static final int ID = 0;
        public static final int DISPLAY_NAME = 1;
        public static final int PHOTO_URI = 2;
        public static final int MIMETYPE = 3;
        public static final int DATA = 4;

    }

    public interface Result {
        /**
         * For structured-name rows, data2 and data3 hold the given and family name, which
         * FIRST_NAME and LAST_NAME read.
         */
        public static final String[] PROJECTION = {
            "contact_id", // column 0
            "data2",
            "data3",
            "data1",
            "mimetype",
            "photo_thumb_uri"
        };
        public static final int ID = 0;
        public static final int FIRST_NAME = 1;
        public static final int LAST_NAME = 2;
        public static final int QUERY_DATA = 3;
        public static final int QUERY_DATA_TYPE = 4;
        public static final int PHOTO_URI = 5;

    }

}
