/*
 * Keeps a contact's softphone numbers, its extension with domain and account, and its favourite
 * flag in a local SQLite database of three tables keyed by contact id. get() hands out one shared
 * helper; before doing so it moves the database file out of device-protected storage on Android N
 * and later, then builds the helper from the base controller's context. Most read methods copy
 * cursor rows into lists, maps or strings, close the cursor in a finally block, and log database
 * errors instead of throwing, so callers get an empty list, null, -1 or false. Write methods go
 * straight to the writable database and report success from affected row counts or new row ids.
 * The two migration methods dump all three tables into a parcel and merge such a parcel back in,
 * skipping rows that are already stored.
 */
package com.lanvino.common.controller.contact.local.data;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.os.BuildCompat;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * As a SQLiteOpenHelper, the database file is opened lazily by the first getReadableDatabase or
 * getWritableDatabase call, and onCreate or onUpgrade run at that moment, not when the constructor
 * runs.
 */
public class ContactsDB extends SQLiteOpenHelper {
    
    private static final String LOG_TAG = "ContactsDB";

    /**
     * The same file name is looked up in device-protected storage by upgrade(), so both uses must
     * stay in step or the move of an existing file is skipped.
     */
    private static final String CONTACTS_DATABASE_NAME = "Contacts.db";
    
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
     * time it is opened; a fresh install goes through onCreate instead.
     */
    private static final int CONTACTS_DATABASE_VERSION = 2;

    private static final String TABLE_NAME_SOFTPHONES = "Softphones";

    private static final String TABLE_NAME_EXTENSIONS = "Extensions";
    
    private static final String TABLE_NAME_FAVOURITES = "Favourites";
    
    private static final String DB_SOFTPHONES_KEY_ROWID = "_id";
    private static final String DB_SOFTPHONES_CONTACT_ID = "contact_id";
    private static final String DB_SOFTPHONES_NUMBER = "softphone_number";
    /**
     * contact_id is required but not unique, so one contact may own any number of softphone rows,
     * and the same number may appear under several contacts.
     */
    private static final String CONTACTS_SOFTPHONES_CREATE =
        "create table " + TABLE_NAME_SOFTPHONES + " (" +
        DB_SOFTPHONES_KEY_ROWID + " integer primary key autoincrement," +
        DB_SOFTPHONES_CONTACT_ID + " integer not null," + 
        DB_SOFTPHONES_NUMBER + " text" +
        ");";
    
    private static final String DB_EXTENSIONS_KEY_ROWID = "_id";
    private static final String DB_EXTENSIONS_CONTACT_ID = "contact_id";
    private static final String DB_EXTENSIONS_NUMBER = "extension_number";
    private static final String DB_EXTENSIONS_DOMAIN = "extension_domain";
    private static final String DB_EXTENSIONS_ACCOUNT = "account_id";
    /**
     * Nothing in the schema limits a contact to one extension row; insertExtension updates an
     * existing contact's row instead of adding another one.
     */
    private static final String CONTACTS_EXTENSIONS_CREATE =
        "create table " + TABLE_NAME_EXTENSIONS + " (" +
        DB_EXTENSIONS_KEY_ROWID + " integer primary key autoincrement," +
        DB_EXTENSIONS_CONTACT_ID + " integer not null," + 
        DB_EXTENSIONS_NUMBER + " text," +
        DB_EXTENSIONS_DOMAIN + " text," +
        DB_EXTENSIONS_ACCOUNT + " text" +
        ");";
    
    private static final String DB_FAVOURITES_KEY_ROWID = "_id";
    private static final String DB_FAVOURITES_CONTACT_ID = "contact_id";
    private static final String DB_FAVOURITES_FAVOURITE = "favourite";
    /**
     * insertFavourite stores 1 or 0 in the favourite column, and getAllFavourites selects only
     * rows holding 1.
     */
    private static final String CONTACTS_FAVOURITES_CREATE =
        "create table " + TABLE_NAME_FAVOURITES + " (" +
        DB_FAVOURITES_KEY_ROWID + " integer primary key autoincrement," +
        DB_FAVOURITES_CONTACT_ID + " integer not null," +
        DB_FAVOURITES_FAVOURITE + " integer" +
        ");";
        
    /**
     * Shared helper created by get(); it lives for the rest of the process and is never closed
     * here.
     */
    private static ContactsDB sInstance;
    /**
     * Guards only the creation of sInstance in get(), not the database calls themselves.
     */
    private static final Object mLock = new Object();
    
    /**
     * Private so that instances are obtained only through get(), which shares one helper and one
     * connection pool per process.
     */
    private ContactsDB(Context context) {
        super(context, CONTACTS_DATABASE_NAME, null, CONTACTS_DATABASE_VERSION);
    }

    /**
     * Returns the shared helper, creating it on first use from the base controller's context.
     */
    public static ContactsDB get() {
        IController controller = Controllers.get().base;
        // Runs on every call, even after sInstance exists, so a database file that reappears in
        // device-protected storage is moved again before the helper is returned.
        upgrade(controller);
        if (sInstance == null) {
            synchronized (mLock) {
                // Checked a second time inside the lock because another thread may have created
                // the instance while this one was waiting.
                if (sInstance == null) {
                    sInstance = new ContactsDB(controller.getContext());
                }
            }
        }
        return sInstance;

    }

    @TargetApi(Build.VERSION_CODES.N)
    private static void upgrade(final IController ctrl) {
        if (BuildCompat.isAtLeastN()) {
            Context deviceContext = ctrl.getContext().createDeviceProtectedStorageContext();
            File path = deviceContext.getDatabasePath(CONTACTS_DATABASE_NAME);
            // Skips the move when no file exists in device-protected storage, which is the usual
            // case once one move has succeeded.
            if (path != null && path.exists()) {
                // moveDatabaseFrom returns false on failure; the failure is only logged, and the
                // helper then opens or creates whatever file exists in the normal location.
                if (!ctrl.getContext().moveDatabaseFrom(deviceContext, CONTACTS_DATABASE_NAME)) {
                    Log.w(LOG_TAG, "Failed to migrate database: " + CONTACTS_DATABASE_NAME);
                }
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase) {
        Log.d(LOG_TAG, "Creating database " + sqliteDatabase.getPath());
        sqliteDatabase.execSQL(CONTACTS_SOFTPHONES_CREATE);
        sqliteDatabase.execSQL(CONTACTS_EXTENSIONS_CREATE);
        sqliteDatabase.execSQL(CONTACTS_FAVOURITES_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, int aOldVersion, int aNewVersion) {

        Log.d(LOG_TAG, "Upgrading database " + sqliteDatabase.getPath() + " from version:" + aOldVersion + " to version:" + aNewVersion);
        // Whatever the old and new versions are, this step only creates the favourites table; the
        // softphone and extension tables are left as they are.
        sqliteDatabase.execSQL(CONTACTS_FAVOURITES_CREATE);
    }

    /**
     * Adds a row even when the same contact and number are already stored; returns the new row id
     * narrowed to int, or -1 when SQLite rejects the insert.
     */
    public int insertSoftphone(int aUserId, String aSoftphone) {
        
        ContentValues cv = new ContentValues();
        cv.put(DB_SOFTPHONES_CONTACT_ID, aUserId);
        cv.put(DB_SOFTPHONES_NUMBER, aSoftphone);
        SQLiteDatabase db = getWritableDatabase();
        return (int)db.insert(TABLE_NAME_SOFTPHONES, null, cv );
    }

    /**
     * Returns the ids of every contact owning this exact softphone number, sorted by contact id;
     * duplicates are kept, so a contact stored twice with the number shows up twice, for example
     * [4, 4, 9].
     */
    public ArrayList<Integer> getUserIdForSoftphone(String aSoftphone) {
        
        String[] columns = { DB_SOFTPHONES_CONTACT_ID};
        String whereClause = String.format("%s = ?", DB_SOFTPHONES_NUMBER);
        // String.valueOf on a null argument yields the text "null", so a null softphone searches
        // for that literal value and usually matches nothing.
        String[] whereArgs = { String.valueOf(aSoftphone) };
        
        ArrayList<Integer> returnList = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(TABLE_NAME_SOFTPHONES, columns, whereClause, whereArgs, null, null, DB_SOFTPHONES_CONTACT_ID);
            // moveToFirst reads the first row and the while loop continues from there, so every
            // matching row is added exactly once; an empty result leaves the list empty.
            if (cursor != null && cursor.moveToFirst()) {
                int cididx = cursor.getColumnIndex(DB_SOFTPHONES_CONTACT_ID);
                int userId = cursor.getInt(cididx);
                returnList.add(userId);
                while (cursor.moveToNext()) {
                    userId = cursor.getInt(cididx);
                    returnList.add(userId);
                }
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return returnList;    
    }

    /**
     * Finds softphone numbers starting with the given text, sorted by number, and wraps each row
     * as a contact/number pair whose number carries the negated row id.
     */
    public ArrayList<ContactDataPhoneNumberPair> prefixSoftphone(String aPrefixSoftphone, int aLimit) {
        
        String[] columns = { DB_SOFTPHONES_KEY_ROWID, DB_SOFTPHONES_CONTACT_ID, DB_SOFTPHONES_NUMBER };
        String whereClause = String.format("%s LIKE ?", DB_SOFTPHONES_NUMBER);
        String limit = null;

        // A prefix of "12" becomes the pattern "12%"; any % or _ inside the prefix also acts as a
        // LIKE wildcard, and SQLite's LIKE ignores ASCII letter case by default.
        String[] whereArgs = { aPrefixSoftphone + "%" };
        // A limit of zero or below leaves the limit null, which returns all matching rows.
        if (aLimit > 0) {
            limit = String.valueOf(aLimit);
        }
        
        ArrayList<ContactDataPhoneNumberPair> returnList = new ArrayList<ContactDataPhoneNumberPair>();
        Cursor cursor = null;
        
        try {
            cursor = getReadableDatabase().query(TABLE_NAME_SOFTPHONES, columns, whereClause, whereArgs, null, null, DB_SOFTPHONES_NUMBER, limit);
            if (cursor != null) {
                int ridColIdx = cursor.getColumnIndex(DB_SOFTPHONES_KEY_ROWID);
                int cidColIdx = cursor.getColumnIndex(DB_SOFTPHONES_CONTACT_ID);
                int numberColIndex = cursor.getColumnIndex(DB_SOFTPHONES_NUMBER);

                while (cursor.moveToNext()) {
                    ContactData cd = new ContactData(cursor.getInt(cidColIdx), -1, null);
                    // the row id is passed on negated
                    PhoneNumber phoneNumber = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, PhoneNumber.SOFTPHONE_CODE, cursor.getString(numberColIndex), false, null, 0l - cursor.getLong(ridColIdx));
                    returnList.add(new ContactDataPhoneNumberPair(cd, phoneNumber));
                }
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnList;
    }

    /**
     * Returns every softphone row as a contact/number pair, in whatever order SQLite returns them,
     * with no sorting or duplicate removal.
     */
    public ArrayList<ContactDataPhoneNumberPair> getAllSoftphones() {
        
        String[] columns = { DB_SOFTPHONES_KEY_ROWID, DB_SOFTPHONES_CONTACT_ID, DB_SOFTPHONES_NUMBER };

        ArrayList<ContactDataPhoneNumberPair> returnList = new ArrayList<ContactDataPhoneNumberPair>();
        Cursor cursor = null;
        
        try {
            cursor = getReadableDatabase().query(TABLE_NAME_SOFTPHONES, columns, null, null, null, null, null);
            if (cursor != null) {
                int ridColIdx = cursor.getColumnIndex(DB_SOFTPHONES_KEY_ROWID);
                int cidColIdx = cursor.getColumnIndex(DB_SOFTPHONES_CONTACT_ID);
                int numberColIndex = cursor.getColumnIndex(DB_SOFTPHONES_NUMBER);

                while (cursor.moveToNext()) {
                    ContactData cd = new ContactData(cursor.getInt(cidColIdx), -1, null);
                    // the row id is passed on negated
                    PhoneNumber phoneNumber = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, PhoneNumber.SOFTPHONE_CODE, cursor.getString(numberColIndex), false, null, 0l - cursor.getLong(ridColIdx));
                    returnList.add(new ContactDataPhoneNumberPair(cd, phoneNumber));
                }
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnList;
    }
    
    /**
     * Returns the softphones of one contact sorted by number, with rows that repeat a number
     * dropped and null numbers skipped.
     */
    public ArrayList<ContactDataPhoneNumberPair> getAllSoftphonesForUser(int aContactId) {
        ArrayList<ContactDataPhoneNumberPair> returnValue = new ArrayList<ContactDataPhoneNumberPair>();
        String[] columns = {DB_SOFTPHONES_KEY_ROWID, DB_SOFTPHONES_CONTACT_ID, DB_SOFTPHONES_NUMBER};
        String whereClause = String.format("%s = ?", DB_SOFTPHONES_CONTACT_ID);
        String[] whereArgs = { String.valueOf(aContactId) };

        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(TABLE_NAME_SOFTPHONES, columns, whereClause, whereArgs, null, null, DB_SOFTPHONES_NUMBER);
            if (cursor != null) {
                int ridColIdx = cursor.getColumnIndex(DB_SOFTPHONES_KEY_ROWID);
                int cidColIdx = cursor.getColumnIndex(DB_SOFTPHONES_CONTACT_ID);
                int numberColIndex = cursor.getColumnIndex(DB_SOFTPHONES_NUMBER);

                // Starting from "" lets the first non-null number always pass the comparison
                // below; an empty stored number is skipped too, because it equals prevNum.
                String prevNum = "";
                while (cursor.moveToNext()) {
                    String number = cursor.getString(numberColIndex);
                    // Because the query sorts by number, duplicates are adjacent, so comparing
                    // only with the previous kept number is enough: "100", "100", "200" yields
                    // "100" and "200", keeping the first row id of each.
                    if(number != null && !number.equals(prevNum)) {
                        prevNum = number;
                        ContactData cd = new ContactData(cursor.getInt(cidColIdx), -1, null);
                        // the row id is passed on negated
                        PhoneNumber phoneNumber = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, PhoneNumber.SOFTPHONE_CODE, number, false, null, 0l - cursor.getLong(ridColIdx));
                        returnValue.add(new ContactDataPhoneNumberPair(cd, phoneNumber));
                    }
                }
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }
    
    /**
     * Removes all softphone rows of the contact and reports whether at least one row was deleted,
     * so false can mean the contact simply had none.
     */
    public boolean deleteAllSoftphonesForUser(int aUserId) {

        String whereClause = String.format("%s = ?", DB_SOFTPHONES_CONTACT_ID);
        String[] whereArgs = { String.valueOf(aUserId) };
        int returnRows = getWritableDatabase().delete(TABLE_NAME_SOFTPHONES, whereClause, whereArgs);
        return (returnRows > 0);
    }

    /**
     * Builds a comma-separated list of contact ids that have a softphone or an extension,
     * softphone owners first, each id appearing once; returns "" when both tables are empty.
     */
    public String getUserIdsWithSoftphones() {
        
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<Integer> cids = new ArrayList<Integer>();
        StringBuilder returnValueBuilder = new StringBuilder();
        // preCid keeps its value from the softphone loop into the extension loop; this only skips
        // an id already in cids, so the result is the same.
        int preCid = -1;
        String[] columns = {DB_SOFTPHONES_CONTACT_ID};
        Cursor cursor = null;

        try {
            
            // Sorting by contact id puts repeated ids next to each other, which is what the preCid
            // comparison depends on.
            cursor = db.query(TABLE_NAME_SOFTPHONES, columns, null, null, null, null, DB_SOFTPHONES_CONTACT_ID);
            if (cursor != null) {
                int cidColIdx = cursor.getColumnIndex(DB_SOFTPHONES_CONTACT_ID);
                int contactId;
                while (cursor.moveToNext()) {
                    contactId = cursor.getInt(cidColIdx);
                    if(preCid != contactId) {
                        preCid = contactId;
                        // Each id is followed by a comma; the last comma is removed after both
                        // loops.
                        returnValueBuilder.append(contactId).append(",");
                        cids.add(contactId);
                    }
                }
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        // The same cursor variable is reused; the first cursor was already closed in the finally
        // block above.
        columns = new String[] {DB_EXTENSIONS_CONTACT_ID};
        try {

            cursor = db.query(TABLE_NAME_EXTENSIONS, columns, null, null, null, null, DB_EXTENSIONS_CONTACT_ID);
            if (cursor != null) {
                int cidColIdx = cursor.getColumnIndex(DB_EXTENSIONS_CONTACT_ID);
                int contactId;
                while (cursor.moveToNext()) {
                    contactId = cursor.getInt(cidColIdx);
                    if(preCid != contactId) {
                        preCid = contactId;
                        // Extension owners already listed from the softphone table are left out.
                        // Example: softphone ids 3, 3, 7 and extension ids 5, 7, 9 give
                        // "3,7,5,9,".
                        if(!cids.contains(contactId)) {
                            returnValueBuilder.append(contactId).append(",");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        String returnValue = "";
        if(returnValueBuilder.length() > 0) {
            // Drops the trailing comma, so "3,7,5,9," is returned as "3,7,5,9".
            returnValue = returnValueBuilder.substring(0, returnValueBuilder.length()-1);
        }
        return returnValue;
    }

    /**
     * Lists the extensions stored for one account and domain as "number@domain" strings; number
     * 201 with domain D gives "201@D", in the order SQLite returns the rows.
     */
    public synchronized ArrayList<String> getExtensions(@NonNull String accId, @NonNull String domain) {

        ArrayList<String> retList = new ArrayList<String>();
        String[] columns = { DB_EXTENSIONS_NUMBER };
        Cursor cursor = null;

        try {
            // Both values are bound as arguments rather than pasted into the SQL text; the column
            // names are written out here and must match the DB_EXTENSIONS constants.
            String selection = "account_id = ? AND extension_domain = ?";
            String[] selArgs = { accId, domain };
            cursor = getReadableDatabase().query(TABLE_NAME_EXTENSIONS, columns, selection, selArgs, null, null, null);
            if (cursor != null) {
                int colIndex = cursor.getColumnIndex(DB_EXTENSIONS_NUMBER);
                while (cursor.moveToNext()) {
                    // A null stored number would produce the text "null@" followed by the domain,
                    // because string concatenation turns null into "null".
                    retList.add(cursor.getString(colIndex) + "@" + domain);
                }
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retList;
    }

    /**
     * Inner, non-static class, so every instance is tied to a ContactsDB instance; id holds the
     * extensions row id that updateExtension uses to find the row.
     */
    public class Extension {

        public int id;
        public int contactId;
        public String accId;
        public String number;
        public String domain;

        /**
         * Package-private constructor, so Extension objects are created only within this package,
         * here in getAllExtensionsData.
         */
        Extension(int id, int contactId, String accId, String number, String domain) {
            this.id = id;
            this.contactId = contactId;
            this.accId = accId;
            this.number = number;
            this.domain = domain;
        }

        /**
         * Treats a row id or contact id of zero or below, or a null or empty account, number or
         * domain, as missing; updateExtension refuses to write such an object.
         */
        boolean hasEmptyField() {
            return id <= 0 || contactId <= 0 || TextUtils.isEmpty(accId)
                    || TextUtils.isEmpty(number) || TextUtils.isEmpty(domain);
        }

        @Override
        public String toString() {
            return "cid: " + contactId + " accId:" + accId + " number:" + number + " domain:" + domain;
        }
    }

    /**
     * Reads every extensions row with all columns, since a null projection selects them all, and
     * wraps each row in an Extension; the list is empty after an error.
     */
    public synchronized ArrayList<Extension> getAllExtensionsData() {

        ArrayList<Extension> retList = new ArrayList<Extension>();
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(TABLE_NAME_EXTENSIONS, null, null, null, null, null, null);
            if (cursor != null) {

                int ridColIdx = cursor.getColumnIndex(DB_EXTENSIONS_KEY_ROWID);
                int cidColIdx = cursor.getColumnIndex(DB_EXTENSIONS_CONTACT_ID);
                int accColIdx = cursor.getColumnIndex(DB_EXTENSIONS_ACCOUNT);
                int numberColIndex = cursor.getColumnIndex(DB_EXTENSIONS_NUMBER);
                int domainColIndex = cursor.getColumnIndex(DB_EXTENSIONS_DOMAIN);

                while (cursor.moveToNext()) {
                    retList.add(new Extension(cursor.getInt(ridColIdx), cursor.getInt(cidColIdx), cursor.getString(accColIdx), cursor.getString(numberColIndex), cursor.getString(domainColIndex)));
                }
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retList;
    }

    @NonNull
    public Map<Integer, List<String>> getIdSoftphonePair(@NonNull String startsWith) {
        Map<Integer, List<String>> result = new HashMap<>();
        final String[] projection = new String[]{
                DB_SOFTPHONES_CONTACT_ID,
                DB_SOFTPHONES_NUMBER
        };
        String[] selectionArgs = new String[]{
                startsWith + "%",
        };
        // There is no try/finally here, so a query failure goes to the caller instead of being
        // logged, and the cursor is not closed if reading a row throws.
        Cursor cursor = getReadableDatabase().query(TABLE_NAME_SOFTPHONES, projection, DB_SOFTPHONES_NUMBER + " LIKE ?", selectionArgs, null, null, null);
        if (cursor != null) {
            while(cursor.moveToNext()) {
                // Column 0 and 1 follow the projection order above, contact id then number, so
                // that array must not be reordered.
                int id = cursor.getInt(0);
                String softphone = cursor.getString(1);
                // The first number of a contact creates its list; later numbers of the same
                // contact are appended to it, in cursor order.
                List<String> softphones = result.get(id);
                if (softphones == null) {
                    softphones = new ArrayList<>();
                    softphones.add(softphone);
                    result.put(id, softphones);
                } else {
                    softphones.add(softphone);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Returns each contact id that owns at least one extension row, once each and in ascending
     * order.
     */
    public synchronized ArrayList<Integer> getAllContactsWithExtensions() {

        ArrayList<Integer> returnValue = new ArrayList<Integer>();
        String[] columns = {DB_EXTENSIONS_CONTACT_ID};
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(TABLE_NAME_EXTENSIONS, columns, null, null, null, null, DB_EXTENSIONS_CONTACT_ID);
            if (cursor != null) {
                int cidColIdx = cursor.getColumnIndex(DB_EXTENSIONS_CONTACT_ID);
                int preCid = -1;
                while (cursor.moveToNext()) {
                    int contactId = cursor.getInt(cidColIdx);
                    // Works because the query sorts by contact id, so repeats are adjacent; ids 2,
                    // 2, 5 give [2, 5].
                    if(preCid != contactId) {
                        preCid = contactId;
                        returnValue.add(contactId);
                    }
                }
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    /**
     * Moves every extension row from one account id to another and returns the number of rows
     * changed; if either id is null or empty nothing is written and 0 is returned.
     */
    public int replaceExtensionsAccId(String aCurrAccId, String aNewAccId) {
        int rows = 0;
        if (!TextUtils.isEmpty(aCurrAccId) && !TextUtils.isEmpty(aNewAccId)) {
            ContentValues cv = new ContentValues();
            cv.put(DB_EXTENSIONS_ACCOUNT, aNewAccId);
            String whereClause = DB_EXTENSIONS_ACCOUNT + " = ?";
            String[] whereArgs = { aCurrAccId };
            SQLiteDatabase db = getWritableDatabase();
            rows = db.update(TABLE_NAME_EXTENSIONS, cv, whereClause, whereArgs);
        }
        return rows;
    }

    /**
     * Rewrites the extension row whose row id matches extension.id with the object's contact,
     * account, number and domain; returns true only if a row was changed.
     */
    public boolean updateExtension(@NonNull Extension extension) {

        boolean returnValue = false;

        // An object with any missing field is rejected without touching the database, so an id of
        // 0 or an empty domain returns false.
        if (!extension.hasEmptyField()) {

            ContentValues cv = new ContentValues();
            cv.put(DB_EXTENSIONS_CONTACT_ID, extension.contactId);
            cv.put(DB_EXTENSIONS_ACCOUNT, extension.accId);
            cv.put(DB_EXTENSIONS_NUMBER, extension.number);
            cv.put(DB_EXTENSIONS_DOMAIN, extension.domain);

            String whereClause = DB_EXTENSIONS_KEY_ROWID + " = ?";
            String[] whereArgs = {
                    String.valueOf(extension.id)
            };

            returnValue = getWritableDatabase().update(TABLE_NAME_EXTENSIONS, cv, whereClause, whereArgs) > 0;
        }

        return returnValue;
    }

    /**
     * Counts extensions of the given domain whose account is stored as the literal "unknownAcc"
     * and reports whether any exist; errors are logged and give false.
     */
    public boolean hasExtensionsWithUnknownAcc(@NonNull String domain) {

        boolean returnValue = false;
        Cursor cursor = null;

        try {

            String[] selectionArgs = {
                    "unknownAcc",
                    domain
            };

            cursor = getReadableDatabase().rawQuery(
                    "SELECT COUNT(*) FROM " + TABLE_NAME_EXTENSIONS
                            + " WHERE " + DB_EXTENSIONS_ACCOUNT + " = ?"
                            + " AND " + DB_EXTENSIONS_DOMAIN + " = ?",
                    selectionArgs);

            // COUNT(*) always yields one row, so moveToFirst fails only if the query produced no
            // cursor row at all.
            if (cursor != null && cursor.moveToFirst()) {

                int count = cursor.getInt(0);

                returnValue = count > 0;
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);

        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    /**
     * Adds the contact's extension or, if the contact already has one, overwrites it; returns true
     * when a row was inserted or at least one row was updated.
     */
    public boolean insertExtension(int aContactId, String aExt, String aDomain, String aAccountId) {
        
        boolean ret = false;
        String whereClause;
        String[] whereArgs;
        
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DB_EXTENSIONS_CONTACT_ID, aContactId);
        cv.put(DB_EXTENSIONS_NUMBER, aExt);
        cv.put(DB_EXTENSIONS_DOMAIN, aDomain);
        cv.put(DB_EXTENSIONS_ACCOUNT, aAccountId);
        
        // The insert-or-update choice rests on the stored extension number: a null or empty stored
        // number counts as "none", so a new row is inserted next to it.
        String ext = getExtensionForUser(aContactId);
        int tmp = -1;
        if(TextUtils.isEmpty(ext)) {
            tmp = (int)db.insert(TABLE_NAME_EXTENSIONS, null, cv );
        } else {
            whereClause = String.format("%s = ?", DB_EXTENSIONS_CONTACT_ID);
            whereArgs = new String[] { String.valueOf(aContactId) };
            // The update matches on contact id alone, so every extension row of that contact
            // receives the same number, domain and account.
            tmp = db.update(TABLE_NAME_EXTENSIONS, cv, whereClause, whereArgs);
        }
        
        // insert returns the new row id (1 or more) or -1 on failure, and update returns the
        // number of changed rows, so a value above zero means success in both branches.
        if(tmp > 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Returns the extension number from the first extension row of the contact, or null when the
     * contact has none or the query fails.
     */
    public String getExtensionForUser(int aContactId) {
        
        String returnValue = null;

        String[] columns = { DB_EXTENSIONS_NUMBER};
        String whereClause = String.format("%s = ?", DB_EXTENSIONS_CONTACT_ID);
        String[] whereArgs = { String.valueOf(aContactId) };
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(TABLE_NAME_EXTENSIONS, columns, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DB_EXTENSIONS_NUMBER);
                returnValue = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    /**
     * Same lookup as getExtensionForUser but returns the domain column; null when the contact has
     * no extension row.
     */
    public String getDomainForUser(int aContactId) {
        
        String returnValue = null;

        String[] columns = { DB_EXTENSIONS_DOMAIN};
        String whereClause = String.format("%s = ?", DB_EXTENSIONS_CONTACT_ID);
        String[] whereArgs = { String.valueOf(aContactId) };
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(TABLE_NAME_EXTENSIONS, columns, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DB_EXTENSIONS_DOMAIN);
                returnValue = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return returnValue;
    }
    
    /**
     * Returns "number@domain" for the contact's first extension row, for example "201@D", or null
     * when there is none.
     */
    public String getExtensionWithDomainForUser(int aContactId) {
        
        String returnValue = null;

        String[] columns = { DB_EXTENSIONS_NUMBER, DB_EXTENSIONS_DOMAIN};
        String whereClause = String.format("%s = ?", DB_EXTENSIONS_CONTACT_ID);
        String[] whereArgs = { String.valueOf(aContactId) };
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(TABLE_NAME_EXTENSIONS, columns, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndexExtension = cursor.getColumnIndex(DB_EXTENSIONS_NUMBER);
                int columnIndexDomain = cursor.getColumnIndex(DB_EXTENSIONS_DOMAIN);
                String extension = cursor.getString(columnIndexExtension);
                String lsDomain = cursor.getString(columnIndexDomain);
                // String.format writes a null column as "null", so a row without a domain gives
                // "201@null" rather than null.
                returnValue = String.format("%s@%s", extension, lsDomain);
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return returnValue;
    }
    
    /**
     * Returns the account id stored on the contact's first extension row, or null when there is
     * none or the query fails.
     */
    public String getAccountForUser(int aContactId) {
        
        String returnValue = null;

        String[] columns = {DB_EXTENSIONS_ACCOUNT};
        String whereClause = String.format("%s = ?", DB_EXTENSIONS_CONTACT_ID);
        String[] whereArgs = { String.valueOf(aContactId) };
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(TABLE_NAME_EXTENSIONS, columns, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DB_EXTENSIONS_ACCOUNT);
                returnValue = cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return returnValue;
    }
    
    /**
     * Finds the contact owning an exact number and domain pair; returns the first match's contact
     * id, or -1 when nothing matches or the query fails.
     */
    public int getUserForExtension(String aExtension, String aDomain) {

        int returnValue = -1;

        String[] columns = { DB_EXTENSIONS_CONTACT_ID};
        String whereClause = String.format("(%s = ?) and (%s = ?)", DB_EXTENSIONS_NUMBER, DB_EXTENSIONS_DOMAIN);
        String[] whereArgs = { aExtension, aDomain };
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(TABLE_NAME_EXTENSIONS, columns, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DB_EXTENSIONS_CONTACT_ID);
                returnValue = cursor.getInt(columnIndex);
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        
        return returnValue;
    }

    /**
     * Deletes every extension row of the contact; false means no row was deleted, including when
     * the contact had none.
     */
    public boolean deleteExtension(int aContactId) {

        String whereClause = String.format("%s = ?", DB_EXTENSIONS_CONTACT_ID);
        String[] whereArgs = { String.valueOf(aContactId) };
        int returnRows = getWritableDatabase().delete(TABLE_NAME_EXTENSIONS, whereClause, whereArgs);
        return (returnRows > 0);
    }

    /**
     * Returns each contact marked as favourite (value 1) once, in ascending id order; contacts
     * stored only with 0 are left out.
     */
    public synchronized ArrayList<Integer> getAllFavourites() {
        ArrayList<Integer> returnValue = new ArrayList<Integer>();
        String[] columns = {DB_FAVOURITES_CONTACT_ID};
        String whereClause = String.format("%s = ?", DB_FAVOURITES_FAVOURITE);
        // The flag is bound as the string "1"; SQLite's type affinity on the integer column still
        // lets it match rows holding 1.
        String[] whereArgs = {String.valueOf(1)};

        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().query(TABLE_NAME_FAVOURITES, columns, whereClause, whereArgs, null, null, DB_FAVOURITES_CONTACT_ID);
            if (cursor != null) {
                int cidColIdx = cursor.getColumnIndex(DB_FAVOURITES_CONTACT_ID);
                int preCid = -1;
                while (cursor.moveToNext()) {
                    int contactId = cursor.getInt(cidColIdx);
                    // Contacts can own several favourite rows, since insertFavourite always
                    // appends; the ordered query lets this check keep one entry per id.
                    if (preCid != contactId) {
                        preCid = contactId;
                        returnValue.add(contactId);
                    }
                }
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    /**
     * Always appends a new row, even if the contact already has one; true means SQLite returned a
     * row id above zero, false covers the -1 failure value.
     */
    public boolean insertFavourite(int aContactId, boolean aFavourite) {
        boolean returnValue = false;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(DB_FAVOURITES_CONTACT_ID, aContactId);
        cv.put(DB_FAVOURITES_FAVOURITE, aFavourite ? 1 : 0);

        int tmp = (int)db.insert(TABLE_NAME_FAVOURITES, null, cv);
        returnValue = tmp > 0;

        return returnValue ;
    }

    /**
     * Reads the flag from the first favourite row of the contact; false when there is no row, when
     * that row holds 0, or when the query fails.
     */
    public boolean getFavouriteForUser(int aContactId) {
        boolean returnValue = false;
        String[] columns = {DB_FAVOURITES_FAVOURITE};
        String whereClause = String.format("%s = ?", DB_FAVOURITES_CONTACT_ID);
        String[] whereArgs = {String.valueOf(aContactId)};
        Cursor cursor = null;

        try {
            cursor = getReadableDatabase().query(TABLE_NAME_FAVOURITES, columns, whereClause, whereArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(DB_FAVOURITES_FAVOURITE);
                // Only the exact value 1 counts as favourite; any other stored number reads as
                // false.
                returnValue = cursor.getInt(columnIndex) == 1 ? true : false;
            }
        } catch (Exception e) {
            Log.fail(LOG_TAG, "DB exception", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return returnValue;
    }

    /**
     * Deletes all favourite rows of the contact, so after this getFavouriteForUser returns false;
     * false here means no row existed.
     */
    public boolean deleteFavouriteForUser(int aContactId) {

        String whereClause = String.format("%s = ?", DB_FAVOURITES_CONTACT_ID);
        String[] whereArgs = {String.valueOf(aContactId)};
        int returnRows = getWritableDatabase().delete(TABLE_NAME_FAVOURITES, whereClause, whereArgs);
        return (returnRows > 0);
    }

    /**
     * Copies every row of the three tables into a fresh parcel, in table order, without row ids;
     * errors are not caught here and go to the caller.
     */
    ContactDbMigrationHelper.ContactDbParcel migrationReadContacts() {
        Log.d(LOG_TAG, "migrationReadContacts - start!");
        long start = System.currentTimeMillis();
        SQLiteDatabase db = getReadableDatabase();
        ContactDbMigrationHelper.ContactDbParcel dbParcel = new ContactDbMigrationHelper.ContactDbParcel();
        Cursor cur = db.query(TABLE_NAME_SOFTPHONES, null, null, null, null, null, null);
        // moveToFirst guards the do-while, so an empty table adds nothing and the loop body never
        // reads a missing row.
        if(cur != null && cur.moveToFirst()) {
            do {
                ContactDbMigrationHelper.SoftphoneParcel softphoneParcel = new ContactDbMigrationHelper.SoftphoneParcel();
                dbParcel.softphoneParcels.add(softphoneParcel);
                softphoneParcel.contactId = cur.getInt(cur.getColumnIndex(DB_SOFTPHONES_CONTACT_ID));
                softphoneParcel.softphone = cur.getString(cur.getColumnIndex(DB_SOFTPHONES_NUMBER));
            } while (cur.moveToNext());
        }
        // Each cursor is closed before the variable is reused for the next table.
        if(cur != null && !cur.isClosed()) {
            cur.close();
        }
        cur = db.query(TABLE_NAME_EXTENSIONS, null, null, null, null, null, null);
        if(cur != null && cur.moveToFirst()) {
            do {
                ContactDbMigrationHelper.ExtensionParcel extensionParcel = new ContactDbMigrationHelper.ExtensionParcel();
                dbParcel.extensionParcels.add(extensionParcel);
                extensionParcel.contactId = cur.getInt(cur.getColumnIndex(DB_EXTENSIONS_CONTACT_ID));
                extensionParcel.extensionNumber = cur.getString(cur.getColumnIndex(DB_EXTENSIONS_NUMBER));
                extensionParcel.extensionDomain = cur.getString(cur.getColumnIndex(DB_EXTENSIONS_DOMAIN));
                extensionParcel.accountId = cur.getString(cur.getColumnIndex(DB_EXTENSIONS_ACCOUNT));
            } while (cur.moveToNext());
        }
        if(cur != null && !cur.isClosed()) {
            cur.close();
        }
        cur = db.query(TABLE_NAME_FAVOURITES, null, null, null, null, null, null);
        if(cur != null && cur.moveToFirst()) {
            do {
                ContactDbMigrationHelper.FavouritesParcel favouritesParcel = new ContactDbMigrationHelper.FavouritesParcel();
                dbParcel.favouritesParcels.add(favouritesParcel);
                favouritesParcel.contactId = cur.getInt(cur.getColumnIndex(DB_FAVOURITES_CONTACT_ID));
                favouritesParcel.favourite = cur.getInt(cur.getColumnIndex(DB_FAVOURITES_FAVOURITE));
            } while (cur.moveToNext());
        }
        if(cur != null && !cur.isClosed()) {
            cur.close();
        }

        Log.d(LOG_TAG, "migrationReadContacts - end! time(ms): " + (System.currentTimeMillis()-start));
        return dbParcel;
    }

    void migrationWriteContacts(ContactDbMigrationHelper.ContactDbParcel dbParcels) {
        // Each of the three parcel lists must be present; if any is null the whole merge is
        // skipped, so no table is half written.
        if(dbParcels == null || dbParcels.softphoneParcels == null || dbParcels.extensionParcels == null || dbParcels.favouritesParcels == null) {
            Log.w(LOG_TAG, "migrationWriteContacts - invalid params, abort migration");
            return;
        }

        Log.d(LOG_TAG, "migrationWriteContacts - start! softphones:" + dbParcels.softphoneParcels.size() + " extensions:" + dbParcels.extensionParcels.size());
        long start = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();

        //write all softphones that aren't already stored
        ArrayList<ContactDataPhoneNumberPair> softphones = getAllSoftphones();
        // A parcel softphone counts as already stored only when both contact id and number match a
        // current row; the list is read once before the loop, so duplicates inside the parcel
        // itself are all inserted.
        for(ContactDbMigrationHelper.SoftphoneParcel softphoneParcel : dbParcels.softphoneParcels) {
            boolean alreadyExists = false;
            for(ContactDataPhoneNumberPair softphone : softphones) {
                if(softphone.contactData.getId() ==  softphoneParcel.contactId && TextUtils.equals(softphone.phoneNumber.getNumber(), softphoneParcel.softphone)) {
                    alreadyExists = true;
                    break;
                }
            }
            if(!alreadyExists) {
                ContentValues values = new ContentValues();
                values.put(DB_SOFTPHONES_CONTACT_ID, softphoneParcel.contactId);
                values.put(DB_SOFTPHONES_NUMBER, softphoneParcel.softphone);
                db.insert(TABLE_NAME_SOFTPHONES, null, values);
            } else {
                Log.d(LOG_TAG, "migrationWriteContacts - softphone "+ softphoneParcel.softphone + " already exists");
            }
        }

        //write all extensions that aren't already stored
        ArrayList<Extension> extensions = getAllExtensionsData();
        // A parcel extension is skipped only if contact id, number, domain and account all match
        // one stored row; a change in any field, such as a new account id, adds a further row.
        for(ContactDbMigrationHelper.ExtensionParcel extensionParcel : dbParcels.extensionParcels) {
            boolean alreadyExists = false;
            for(Extension extension : extensions) {
                if(extension.contactId == extensionParcel.contactId && TextUtils.equals(extension.number, extensionParcel.extensionNumber)
                        && TextUtils.equals(extension.domain , extensionParcel.extensionDomain) && TextUtils.equals(extension.accId, extensionParcel.accountId)) {
                    alreadyExists = true;
                    break;
                }
            }
            if(!alreadyExists) {
                ContentValues values = new ContentValues();
                values.put(DB_EXTENSIONS_CONTACT_ID, extensionParcel.contactId);
                values.put(DB_EXTENSIONS_NUMBER, extensionParcel.extensionNumber);
                values.put(DB_EXTENSIONS_DOMAIN, extensionParcel.extensionDomain);
                values.put(DB_EXTENSIONS_ACCOUNT, extensionParcel.accountId);
                db.insert(TABLE_NAME_EXTENSIONS, null, values);
            } else {
                Log.d(LOG_TAG, "migrationWriteContacts - extension "+ extensionParcel.extensionNumber + "@" + extensionParcel.extensionDomain + " already exists");
            }
        }

        //write all favourites that aren't already stored
        ArrayList<Integer> favourites = getAllFavourites();
        // Maps each contact with a favourite value of 1 to getFavouriteForUser's reading of its
        // first row, 1 or 0; contacts with only 0 rows are not in the map.
        HashMap<Integer, Integer> favMap = new HashMap<>();
        for(Integer fcId : favourites) {
            favMap.put(fcId, getFavouriteForUser(fcId)?1:0);
        }
        for(ContactDbMigrationHelper.FavouritesParcel favouritesParcel : dbParcels.favouritesParcels) {
            Integer storedFavourite = favMap.get(favouritesParcel.contactId);
            // A parcel row is inserted when its contact is missing from the map or its value
            // differs. Example: stored {4: 1} with parcel rows (4, 1) and (6, 0) skips contact 4
            // and inserts (6, 0).
            if(storedFavourite == null || storedFavourite.intValue() != favouritesParcel.favourite) {
                ContentValues values = new ContentValues();
                values.put(DB_FAVOURITES_CONTACT_ID, favouritesParcel.contactId);
                values.put(DB_FAVOURITES_FAVOURITE, favouritesParcel.favourite);
                db.insert(TABLE_NAME_FAVOURITES, null, values);
            } else {
                Log.d(LOG_TAG, "migrationWriteContacts - favourite "+ favouritesParcel.contactId + " is already a favourite");
            }
        }

        Log.d(LOG_TAG, "migrationWriteContacts - end! time(ms)"+(System.currentTimeMillis()-start));
    }
}
