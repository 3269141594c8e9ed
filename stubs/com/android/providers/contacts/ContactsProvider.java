// Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts), which Robolectric
// does not have. Raw contacts, their data rows and the contacts made of them are kept in an in-memory SQLite
// database; each raw contact makes one contact (the app inserts with aggregation disabled), whose name, sort keys,
// photo and phone flag follow its data rows. Register it with
// Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY).
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider extends ContentProvider {

    private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_PHOTO = 3, CONTACTS_FILTER = 4, RAW_CONTACTS = 5,
            RAW_CONTACTS_ID = 6, DATA = 7, DATA_ID = 8, PHONES = 9, PHONES_ID = 10, EMAILS = 11, CONTACTABLES = 12,
            PHONE_LOOKUP = 13, GROUPS = 14, GROUPS_SUMMARY = 15;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        sMatcher.addURI(a, "contacts", CONTACTS);
        sMatcher.addURI(a, "contacts/#", CONTACTS_ID);
        sMatcher.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
        sMatcher.addURI(a, "contacts/filter", CONTACTS_FILTER);
        sMatcher.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
        sMatcher.addURI(a, "data", DATA);
        sMatcher.addURI(a, "data/#", DATA_ID);
        sMatcher.addURI(a, "data/phones", PHONES);
        sMatcher.addURI(a, "data/phones/#", PHONES_ID);
        sMatcher.addURI(a, "data/emails", EMAILS);
        sMatcher.addURI(a, "data/contactables", CONTACTABLES);
        sMatcher.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        sMatcher.addURI(a, "groups", GROUPS);
        sMatcher.addURI(a, "groups_summary", GROUPS_SUMMARY);
    }

    private static final String CONTACT_COLUMNS = "display_name TEXT, display_name_alt TEXT, sort_key TEXT, "
            + "sort_key_alt TEXT, phonetic_name TEXT, photo_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT, lookup TEXT, "
            + "starred INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1, "
            + "custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, "
            + "last_time_contacted INTEGER, contact_last_updated_timestamp INTEGER";
    private static final String CONTACT_VIEW_COLUMNS = "c.display_name, c.display_name_alt, c.sort_key, c.sort_key_alt, "
            + "c.phonetic_name, c.photo_id, c.photo_uri, c.photo_thumb_uri, c.lookup, c.starred, c.has_phone_number, "
            + "c.in_visible_group, c.custom_ringtone, c.send_to_voicemail, c.times_contacted, c.last_time_contacted, "
            + "c.contact_last_updated_timestamp";
    /** Strips the characters a dialled number may carry, for comparing numbers. */
    private static final String DIGITS = "REPLACE(REPLACE(REPLACE(REPLACE(REPLACE(%s,' ',''),'-',''),'(',''),')',''),'+','')";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 14; i++)
            data.append("data").append(i).append(" TEXT, ");
        mDb.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, "
                + "account_name TEXT, account_type TEXT, aggregation_mode INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, "
                + "starred INTEGER DEFAULT 0, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, sourceid TEXT, "
                + "version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 1)");
        mDb.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER, "
                + CONTACT_COLUMNS + ")");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
                + "mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, "
                + "data_version INTEGER DEFAULT 0, " + data + "data15 BLOB)");
        mDb.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT, "
                + "account_type TEXT, group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0)");
        mDb.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, r.account_name, r.account_type, "
                + CONTACT_VIEW_COLUMNS + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id "
                + "JOIN contacts c ON r.contact_id = c._id");
        mDb.execSQL("CREATE VIEW view_raw_contacts AS SELECT r.*, c.display_name, c.display_name_alt, c.sort_key, "
                + "c.sort_key_alt FROM raw_contacts r LEFT JOIN contacts c ON r.contact_id = c._id");
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets null as its MIME type in this stub, unlike the real provider, which
        // answers with a content type such as the contact directory or item type.
        return null;
    }

    private static String and(String selection, String condition) {
        return TextUtils.isEmpty(selection) ? condition : "(" + selection + ") AND " + condition;
    }

    private static String mime(String mimetype) {
        return "mimetype = '" + mimetype + "'";
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        List<String> args = new ArrayList<String>();
        if (selectionArgs != null)
            for (String arg : selectionArgs)
                args.add(arg);
        switch (sMatcher.match(uri)) {
            case CONTACTS:
                table = "contacts";
                break;
            case CONTACTS_ID:
                table = "contacts";
                selection = and(selection, "_id = " + ContentUris.parseId(uri));
                break;
            case CONTACTS_PHOTO:
                table = "view_data";
                selection = and(selection, "contact_id = " + uri.getPathSegments().get(1) + " AND " + mime(Photo.CONTENT_ITEM_TYPE));
                break;
            case CONTACTS_FILTER: {
                table = "contacts";
                String filter = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
                selection = and(selection, "(display_name LIKE ? OR display_name LIKE ?)");
                args.add(filter + "%");
                args.add("% " + filter + "%");
                break;
            }
            case RAW_CONTACTS:
                table = "view_raw_contacts";
                break;
            case RAW_CONTACTS_ID:
                table = "view_raw_contacts";
                selection = and(selection, "_id = " + ContentUris.parseId(uri));
                break;
            case DATA:
                table = "view_data";
                break;
            case DATA_ID:
                table = "view_data";
                selection = and(selection, "_id = " + ContentUris.parseId(uri));
                break;
            case PHONES:
                table = "view_data";
                selection = and(selection, mime(Phone.CONTENT_ITEM_TYPE));
                break;
            case PHONES_ID:
                table = "view_data";
                selection = and(selection, mime(Phone.CONTENT_ITEM_TYPE) + " AND _id = " + ContentUris.parseId(uri));
                break;
            case EMAILS:
                table = "view_data";
                selection = and(selection, mime(Email.CONTENT_ITEM_TYPE));
                break;
            case CONTACTABLES:
                table = "view_data";
                selection = and(selection, "(" + mime(Phone.CONTENT_ITEM_TYPE) + " OR " + mime(Email.CONTENT_ITEM_TYPE) + ")");
                break;
            case PHONE_LOOKUP:
                // one row per matching phone number, keyed by its contact
                table = "(SELECT contact_id AS _id, contact_id, data1 AS number, data2 AS type, data3 AS label, "
                        + "data4 AS normalized_number, " + CONTACT_VIEW_COLUMNS.replace("c.", "")
                        + " FROM view_data WHERE " + mime(Phone.CONTENT_ITEM_TYPE) + " AND "
                        + String.format(DIGITS, "data1") + " = " + String.format(DIGITS, "?") + ")";
                args.add(0, uri.getLastPathSegment());
                break;
            case GROUPS:
            // The summary uri gives the plain groups table in this stub, without the member count
            // columns that the real provider's groups summary adds.
            case GROUPS_SUMMARY:
                table = "groups";
                break;
            default:
                throw new IllegalArgumentException("Unknown contacts uri: " + uri);
        }
        Cursor cursor = mDb.query(table, projection, selection, args.toArray(new String[args.size()]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        switch (sMatcher.match(uri)) {
            case RAW_CONTACTS: {
                // Each new raw contact gets a contact of its own here, whatever its
                // aggregation_mode says; the real provider, with aggregation enabled, may join it
                // to an existing contact.
                long rawId = mDb.insertOrThrow("raw_contacts", null, values);
                ContentValues contact = new ContentValues();
                contact.put("name_raw_contact_id", rawId);
                contact.put("lookup", String.valueOf(rawId));
                ContentValues link = new ContentValues();
                link.put("contact_id", mDb.insertOrThrow("contacts", null, contact));
                mDb.update("raw_contacts", link, "_id = " + rawId, null);
                changed();
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
            }
            case DATA:
            case PHONES:
            case EMAILS: {
                long dataId = mDb.insertOrThrow("data", null, values);
                aggregate(values.getAsLong("raw_contact_id"));
                changed();
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
            }
            case GROUPS: {
                long groupId = mDb.insertOrThrow("groups", null, values);
                changed();
                return ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, groupId);
            }
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (sMatcher.match(uri)) {
            case DATA:
            case DATA_ID: {
                if (sMatcher.match(uri) == DATA_ID)
                    selection = and(selection, "_id = " + ContentUris.parseId(uri));
                List<Long> ids = ids("view_data", selection, selectionArgs);
                List<Long> raws = rawIdsOfData(ids);
                count = mDb.update("data", values, "_id IN (" + TextUtils.join(",", ids) + ")", null);
                for (Long raw : raws)
                    aggregate(raw);
                break;
            }
            case CONTACTS:
            case CONTACTS_ID: {
                if (sMatcher.match(uri) == CONTACTS_ID)
                    selection = and(selection, "_id = " + ContentUris.parseId(uri));
                List<Long> ids = ids("contacts", selection, selectionArgs);
                count = mDb.update("contacts", values, "_id IN (" + TextUtils.join(",", ids) + ")", null);
                ContentValues raw = new ContentValues();
                for (String key : new String[]{"starred", "custom_ringtone", "send_to_voicemail"})
                    if (values.containsKey(key))
                        raw.put(key, values.getAsString(key));
                if (raw.size() > 0)
                    mDb.update("raw_contacts", raw, "contact_id IN (" + TextUtils.join(",", ids) + ")", null);
                break;
            }
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID: {
                if (sMatcher.match(uri) == RAW_CONTACTS_ID)
                    selection = and(selection, "_id = " + ContentUris.parseId(uri));
                // The version and dirty columns are written only if the caller puts them in
                // values; the real provider increases version and, for a caller that is not a sync
                // adapter, sets dirty on each change.
                count = mDb.update("raw_contacts", values, selection, selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (count > 0)
            changed();
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        switch (sMatcher.match(uri)) {
            case CONTACTS:
            case CONTACTS_ID: {
                if (sMatcher.match(uri) == CONTACTS_ID)
                    selection = and(selection, "_id = " + ContentUris.parseId(uri));
                String contacts = TextUtils.join(",", ids("contacts", selection, selectionArgs));
                // The rows go at once in this stub; the real provider, called by an app rather
                // than a sync adapter, marks raw contacts that belong to an account as deleted and
                // keeps them until their sync adapter removes them.
                mDb.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN (" + contacts + "))", null);
                mDb.delete("raw_contacts", "contact_id IN (" + contacts + ")", null);
                count = mDb.delete("contacts", "_id IN (" + contacts + ")", null);
                break;
            }
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID: {
                if (sMatcher.match(uri) == RAW_CONTACTS_ID)
                    selection = and(selection, "_id = " + ContentUris.parseId(uri));
                String raws = TextUtils.join(",", ids("raw_contacts", selection, selectionArgs));
                // Data rows, the raw contact and the contact named after it are all removed here,
                // with no deleted flag set first as the real provider does for raw contacts of an
                // account.
                mDb.delete("data", "raw_contact_id IN (" + raws + ")", null);
                mDb.delete("contacts", "name_raw_contact_id IN (" + raws + ")", null);
                count = mDb.delete("raw_contacts", "_id IN (" + raws + ")", null);
                break;
            }
            case DATA:
            case DATA_ID: {
                if (sMatcher.match(uri) == DATA_ID)
                    selection = and(selection, "_id = " + ContentUris.parseId(uri));
                List<Long> ids = ids("view_data", selection, selectionArgs);
                List<Long> raws = rawIdsOfData(ids);
                count = mDb.delete("data", "_id IN (" + TextUtils.join(",", ids) + ")", null);
                for (Long raw : raws)
                    aggregate(raw);
                break;
            }
            case GROUPS:
                count = mDb.delete("groups", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Cannot delete from " + uri);
        }
        if (count > 0)
            changed();
        return count;
    }

    private List<Long> ids(String table, String selection, String[] selectionArgs) {
        List<Long> ids = new ArrayList<Long>();
        Cursor c = mDb.query(table, new String[]{"_id"}, selection, selectionArgs, null, null, null);
        try {
            while (c.moveToNext())
                ids.add(c.getLong(0));
        } finally {
            c.close();
        }
        return ids;
    }

    private List<Long> rawIdsOfData(List<Long> dataIds) {
        List<Long> raws = new ArrayList<Long>();
        Cursor c = mDb.rawQuery("SELECT DISTINCT raw_contact_id FROM data WHERE _id IN (" + TextUtils.join(",", dataIds) + ")", null);
        try {
            while (c.moveToNext())
                raws.add(c.getLong(0));
        } finally {
            c.close();
        }
        return raws;
    }

    private String first(long rawId, String column, String mimetype) {
        Cursor c = mDb.rawQuery("SELECT " + column + " FROM data WHERE raw_contact_id = ? AND mimetype = ? AND "
                + column + " IS NOT NULL ORDER BY is_super_primary DESC, _id LIMIT 1",
                new String[]{String.valueOf(rawId), mimetype});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** Brings the contact of a raw contact in line with its data rows. */
    private void aggregate(Long rawId) {
        if (rawId == null)
            return;
        String given = first(rawId, StructuredName.GIVEN_NAME, StructuredName.CONTENT_ITEM_TYPE);
        String family = first(rawId, StructuredName.FAMILY_NAME, StructuredName.CONTENT_ITEM_TYPE);
        String name = first(rawId, StructuredName.DISPLAY_NAME, StructuredName.CONTENT_ITEM_TYPE);
        if (TextUtils.isEmpty(name))
            name = ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
        String phone = first(rawId, Phone.NUMBER, Phone.CONTENT_ITEM_TYPE);
        if (TextUtils.isEmpty(name))
            name = phone != null ? phone : first(rawId, Email.ADDRESS, Email.CONTENT_ITEM_TYPE);
        String alt = !TextUtils.isEmpty(given) && !TextUtils.isEmpty(family) ? family + ", " + given : name;
        String photo = first(rawId, "_id", Photo.CONTENT_ITEM_TYPE);
        ContentValues contact = new ContentValues();
        contact.put("display_name", TextUtils.isEmpty(name) ? null : name);
        contact.put("display_name_alt", TextUtils.isEmpty(alt) ? null : alt);
        contact.put("sort_key", TextUtils.isEmpty(name) ? null : name);
        contact.put("sort_key_alt", TextUtils.isEmpty(alt) ? null : alt);
        contact.put("has_phone_number", phone != null ? 1 : 0);
        contact.put("photo_id", photo);
        contact.put("contact_last_updated_timestamp", System.currentTimeMillis());
        mDb.update("contacts", contact, "name_raw_contact_id = " + rawId, null);
    }

    private void changed() {
        getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    }
}
