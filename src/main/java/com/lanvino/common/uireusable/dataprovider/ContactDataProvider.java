/*
 * Supplies contact rows from the Android contacts provider for a filterable list, copying each
 * query result into a MatrixCursor laid out as ContactsQuery.Result.PROJECTION: contact id, first
 * name, last name, query data, query data type and photo URI. With no search text,
 * provideFullDataSet lists contacts with a non-empty display name, limited to visible groups
 * unless the ShowAllContacts setting is on. A search runs provideFilteredDataSet over name, phone,
 * email and SIP data rows whose value contains the query, and merges in softphone entries from
 * ContactsDB. constructDataObject reads rows of either cursor by column position, so both builders
 * must keep that same column order.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.provider.ContactsQuery;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.t9.ContactDataItem;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ContactDataProvider extends AbstractFilterableCursorDataProvider<ContactDataItem> {
    /**
     * Data type tag for the softphone rows built from ContactsDB; convertMimetypeForUi turns it
     * into the label "Softphone".
     */
    private static final String SOFTPHONE_MIMETYPE = "";

    public ContactDataProvider(ContentResolver contentResolver) {
        super(contentResolver);
    }

    @NonNull
    @Override
    protected ContactDataItem constructDataObject(@NonNull Cursor data, int position) {
        // Columns 0 to 5 are read by position in Result.PROJECTION order, which both
        // provideFullDataSet and fillRow follow.
        final ContactDataItem.Builder builder = ContactDataItem.createBuilder();
        // Moves the shared cursor, so any caller that depends on the cursor's current position
        // will see it changed after each call.
        data.moveToPosition(position);
        builder
                .setId(data.getInt(0))
                .setFirstName(data.getString(1))
                .setLastName(data.getString(2))
                .setQueryData(data.getString(3))
                .setQueryDataType(data.getString(4))
                .setImageUri(data.getString(5));

        return builder.build();
    }

    /**
     * The source cursor is closed once its rows are copied; only the MatrixCursor copy is handed
     * back to the caller.
     */
    @SuppressLint("Recycle")
    @NonNull
    @Override
    protected Cursor provideFullDataSet(@NonNull ContentResolver contentResolver) {
        final String[] projection = ContactsQuery.PROJECTION;

        String contactsSelection;
        // With ShowAllContacts off, only contacts in a visible group are listed; either way, rows
        // with an empty display name are left out.
        if (Controllers.get().settings.getBool(ESetting.ShowAllContacts)) {
            // load all contacts
            contactsSelection = ContactsContract.Contacts.DISPLAY_NAME + " <> ''";
        } else {
            // load only contacts that are in the visible group
            contactsSelection = ContactsContract.Contacts.DISPLAY_NAME + " <> '' " + "AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1";
        }

        final String sortOrder = Controllers.get().contacts.getSortOrderQuery();
        // Columns read below by position: 0 is the contact id, 2 the display name and 3 the photo
        // URI.
        final Cursor cursor = contentResolver.query(ContactsQuery.CONTENT_URI, projection, contactsSelection, null, sortOrder);

        final MatrixCursor result;
        // A null cursor yields an empty MatrixCursor, so the caller always gets a usable cursor
        // and never null.
        if (cursor == null) {
            result = new MatrixCursor(ContactsQuery.Result.PROJECTION);
        } else {
            result = new MatrixCursor(ContactsQuery.Result.PROJECTION, cursor.getCount());

            while (cursor.moveToNext()) {
                // The display name is split into first and last name at its first space; see
                // getNames.
                final String[] firstLastName = getNames(cursor.getString(2));
                result
                        .newRow()
                        .add(cursor.getInt(0)) // contact id
                        .add(firstLastName[0]) // first name
                        .add(firstLastName[1]) // last name
                        .add("") // query data
                        .add("") // query data type
                        .add(cursor.getString(3)); // photo uri
            }
            cursor.close();
        }
        return result;
    }

    @NonNull
    @Override
    protected Cursor provideFilteredDataSet(@NonNull ContentResolver contentResolver, @NonNull String query) {
        // The search text is bound through the single ? parameter instead of being joined into the
        // SQL. The two branches differ only in the extra IN_VISIBLE_GROUP = 1 clause, which is
        // used when ShowAllContacts is off.
        final String selection = Controllers.get().settings.getBool(ESetting.ShowAllContacts)
                ? "((mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' "
                + "OR mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' "
                + "OR mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' "
                + "OR mimetype = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "')"
                + " AND " + "data1 NOT NULL " + "AND data1 LIKE ?)"
                : ContactsContract.Contacts.IN_VISIBLE_GROUP + " = 1 AND "
                + "((mimetype = '" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' "
                + "OR mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' "
                + "OR mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "' "
                + "OR mimetype = '" + ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE + "')"
                + " AND " + "data1 NOT NULL " + "AND data1 LIKE ?)";

        // Wrapping the query in % wildcards makes it match anywhere in data1; for example, "ann"
        // matches "Joanna" as well as "Annie".
        final String[] selectionArgs = new String[]{
                '%' + query + '%' // match anywhere
        };

        final Cursor cursor;
        final String sortOrder = Controllers.get().contacts.getSortOrderQuery();
        // Columns read from this cursor by position: 0 is the contact id, 1 the display name, 2
        // the photo URI, 3 the data type and 4 the data value.
        cursor = contentResolver.query(ContactsQuery.Filter.URI, ContactsQuery.Filter.PROJECTION, selection, selectionArgs, sortOrder);

        final MatrixCursor result;
        if (cursor == null) {
            result = new MatrixCursor(ContactsQuery.Result.PROJECTION);
        } else {
            result = new MatrixCursor(ContactsQuery.Result.PROJECTION, cursor.getCount());
            // Softphone entries whose text matches the query, keyed by contact id. They are only
            // shown for contacts that also appear in this cursor.
            final Map<Integer, List<String>> idSoftphonePair = ContactsDB.get().getIdSoftphonePair(query);
            // Contact ids that already have a row in the result; a later name row for the same
            // contact is then dropped.
            final Set<Integer> contactIdsUsed = new HashSet<>();
            // Ensures each contact's softphones are added only once, on the first cursor row seen
            // for that contact.
            final Set<Integer> contactIdsWithSoftphones = new HashSet<>();

            // There may be multiple rows for the same contact ID, each row having a different data item.
            // This means that if the user was to search "Numb" we will show a row for "Phone" that has a term we match,
            // a row for "Email" that has a term we match, and a row for the "Name" that has a term we match that is not
            // necessarily the "Phone" or "Email" we matched.

            // We MUST not display the same person's name again.

            while (cursor.moveToNext()) {
                final int id = cursor.getInt(0);
                final String mimeType = cursor.getString(3);
                String data;
                // Only name rows are dropped as duplicates; phone, email and SIP rows are always
                // kept. For example, if contact 7 gives a Phone row and then a Name row, the Name
                // row is skipped; if the Name row comes first, both rows are shown.
                if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) && contactIdsUsed.contains(id)) {
                    data = null; // We have a duplicate name. Skip it
                } else {
                    contactIdsUsed.add(id);
                    data = cursor.getString(4);
                }

                final List<String> softphones = idSoftphonePair.get(id);
                // Softphone rows are written before the current row's own data and mark the
                // contact as used. As a result, a name row arriving later for that contact is also
                // suppressed.
                if (softphones != null && !contactIdsWithSoftphones.contains(id)) {
                    final int size = softphones.size();
                    for (int i = 0; i < size; i++) {
                        final String softphone = softphones.get(i);
                        contactIdsUsed.add(id);
                        contactIdsWithSoftphones.add(id);
                        // Each softphone row takes its display name and photo from whichever
                        // cursor row is current.
                        fillRow(cursor, result, id, SOFTPHONE_MIMETYPE, softphone);
                    }
                }

                if (data != null) {
                    fillRow(cursor, result, id, mimeType, data);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Builds one result row from the given id, data and type, but takes the display name (column
     * 1) and photo URI (column 2) from the cursor's current row.
     */
    private void fillRow(Cursor cursor, MatrixCursor result, int id, String mimeType, String data) {
        final String displayName = cursor.getString(1);
        final String[] firstLastName = getNames(displayName);
        result
                .newRow()
                .add(id) // contact id
                .add(firstLastName[0]) // first name
                .add(firstLastName[1]) // last name
                .add(data) // query data
                .add(convertMimetypeForUi(mimeType)) // query data type
                .add(cursor.getString(2)); // photo uri
    }

    @NonNull
    private @Size(2) String[] getNames(String displayName) {
        displayName = displayName.trim();
        int separator = displayName.indexOf(" ");

        String firstName = displayName;
        String lastName = "";

        if (separator > 0) {
            firstName = displayName.substring(0, separator);
            lastName = displayName.substring(separator + 1);
        }
        return new String[]{firstName, lastName};
    }

    /**
     * Maps a raw data type to the label shown in the list, with no label text for name rows. In
     * debug mode an unknown type throws; otherwise it is labelled "Unknown".
     */
    private String convertMimetypeForUi(String rawMimetype) {
        final String mimetypeForUi;
        switch (rawMimetype) {
            case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE: {
                mimetypeForUi = "";
                break;
            }
            case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE: {
                mimetypeForUi = "Phone";
                break;
            }
            case SOFTPHONE_MIMETYPE: {
                mimetypeForUi = "Softphone";
                break;
            }
            case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE: {
                mimetypeForUi = "Email";
                break;
            }
            case ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE: {
                mimetypeForUi = "Sip Address";
                break;
            }
            default: {
                if (ClientConfig.get().isDebugMode()) {
                    throw new RuntimeException("Unknown mimetype: " + rawMimetype);
                }
                mimetypeForUi = "Unknown";
                break;
            }
        }
        return mimetypeForUi;
    }
}
