/*
 * Constants for the T9 search: the query sent to the phone data rows (URI, PROJECTION,
 * SORT_ORDER), and the result cursor layout, which adds a match_type column.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.net.Uri;
import android.provider.ContactsContract;

public interface T9Query {

    String SORT_ORDER = "LOWER(display_name) ASC";

    Uri URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

    String MATCH_TYPE = "match_type";

    String[] PROJECTION = {
            "contact_id",
            "display_name",
            "data1",
            "photo_uri"
    };

    // positions
    int CONTACT_ID = 0;
    /**
     * These positions are valid for both projections, because RESULT_PROJECTION repeats PROJECTION
     * and appends the match type at index 4.
     */
    int DISPLAY_NAME = 1;
    int PHONE_NUMBER = 2;
    int PHOTO_URI = 3;
    int RESULT_MATCH_TYPE = 4;

    String[] RESULT_PROJECTION = {
            "contact_id",
            "display_name",
            "data1",
            "photo_uri",
            MATCH_TYPE
    };

    /**
     * Values stored in the match type column; T9DataProvider uses -1 internally for rows that
     * match nothing and never writes them.
     */
    int MATCH_TYPE_BY_NAME = 0;
    int MATCH_TYPE_BY_NUMBER = 1;
    int MATCH_TYPE_BY_SOFTPHONE = 2;
}
