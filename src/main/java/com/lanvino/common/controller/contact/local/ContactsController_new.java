/*
 * Keeps an in-memory, sorted copy of the device contacts read through the Android contacts
 * provider, plus two native tries: one over lower-cased name tokens for prefix search, and one
 * over several normalized forms of every phone number and SIP address. A load runs in stages.
 * ContactAsyncTask calls getCursorBriaContacts, which runs the provider queries and then
 * convertCursorToList, the display-name trie build and the id-to-contact map. On the main thread,
 * handleContactsUpdated then starts PhoneNumberAsyncTask, which rebuilds the number trie and its
 * data-id maps. Update requests that arrive during a load only set mContactChanged, and one extra
 * load follows when the current one ends. Lookups by number try the trie first and fall back to
 * phone-lookup queries, while a background thread keeps a 100-entry photo cache around the scroll
 * position. onStartCtrl must run before any other call, because it sets the context, the settings,
 * the locks and the query URI.
 */
package com.lanvino.common.controller.contact.local;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.favorites.FavoritesApi;
import com.lanvino.common.controller.contact.local.favorites.FavoritesApiImpl;
import com.lanvino.common.controller.nabsync.NabSyncAccountUtil;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.suainterface.TrieWrapperWrapper;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.suainterface.jni.c_vector_int;
import com.lanvino.common.suainterface.jni.c_vector_long;
import com.lanvino.common.suainterface.jni.c_vector_pair_long_string;
import com.lanvino.common.suainterface.jni.c_vector_std_string;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.internal.Tracer;
import com.lanvino.common.util.phone.PhoneNumberUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ContactsController_new extends RCtrlBase<IContactsCtrlObserver, IContactsCtrlEvents> implements IContactsCtrlEvents, ContactsObserver.ContactsChangeListener {
    private static final String              LOG_TAG                  = "ContactsController_new";
    /**
     * Static so that getContactAccount can be called without an instance; it stays null unless
     * initContactAccount runs with its feature setting on and finds an account.
     */
    private static NabSyncAccountUtil.ContactAccount mContactAccount = null;

    public static final int        CANCEL_WAIT_TIME                 = 50;
    public static final int        CONTACTS_PER_ITERATION           = 500;

    public static final int        CONTACT_DISPLAY_NAME             = 1;
    public static final int        CONTACT_PARTIAL_DISPLAY_NAME     = 2;

    /**
     * Single-bit flags stored with each entry that addPhoneNumber puts into the number trie; a
     * lookup passes one flag to choose which stored form it matches. The display-name trie reuses
     * PHONENUMBER_LOOKUP_FORMATTED as the flag of every name token.
     */
    public static final int         PHONENUMBER_LOOKUP_ORIGINAL             = 0x01;         /** number as stored */
    public static final int         PHONENUMBER_LOOKUP_FORMATTED            = 0x02;         /** formatted number */
    public static final int         PHONENUMBER_LOOKUP_FULL                 = 0x04;         /** lookup number */
    public static final int         PHONENUMBER_LOOKUP_COUNTRY_CODE         = 0x08;         /** country code, national number and extension */
    public static final int         PHONENUMBER_LOOKUP_AREA_CODE            = 0x10;         /** national number and extension */
    public static final int         PHONENUMBER_LOOKUP_SUBSCRIBER_NUMBER    = 0x20;         /** subscriber number and extension */
    public static final int         PHONENUMBER_LOOKUP_EXTENSION            = 0x40;         /** extension only */

    /**
     * Static photo cache keyed by contact id, read by the static getCachedPhoto; loadPhotos and
     * fillCacheMapForFirstNContacts replace it with a fresh 100-entry map, so entries never
     * outlive a reset.
     */
    private static CachedMap<Integer, Bitmap> mCachedMapOfContactPhotos;
    /**
     * Only assigned on tablets in onStartCtrl; fillCacheMapForFirstNContacts stores it for
     * contacts without a photo, so on phones those entries hold null.
     */
    private static Bitmap mDefaultAvatar;
    /**
     * Serializes the thumbnail queries of the static loadSmallPictureForContactId across the photo
     * thread and any UI caller.
     */
    private static final Object mLockImageLoader = new Object();

    /**
     * Last list position passed to loadPhotos; -2 means no position yet, so the first call after
     * start is treated as scrolling down.
     */
    private int         mLastPos                = -2;
    /**
     * Cursor from the last getCursorBriaContacts_new run; while it is open and non-empty
     * getCursorBriaContacts reuses it instead of querying again, and setting it to null forces a
     * fresh query.
     */
    private Cursor      mContactsCursor;
    /**
     * Chosen in onStartCtrl by API level and used only by the first id query of
     * getCursorBriaContacts_new.
     */
    private Uri         mUri;
    private boolean mReloadPhotos               = false;
    /**
     * Non-null while a number-trie rebuild is running; handleContactsUpdated starts a new one only
     * when this is null, and the task clears it itself in onPostExecute or onCancelled.
     */
    private AsyncTask<Void, Void, Void> mPhoneNumberAsyncTask;
    /**
     * Read and written under the controller monitor; the thread sets it to null itself when its
     * queue runs dry, so the next startThread creates a new one.
     */
    private LoadContactPhotoThread mLoadContactPhotoThread = null;
    private Thread          mCommFindCollectContactsThread;
    /**
     * Column that getSimpleContactDataFromBaseContactData reads as the display name;
     * getCursorBriaContacts_new sets it to DISPLAY_NAME in phonetic mode and otherwise to one of
     * the two sort-key columns.
     */
    private String          mDisplayColumn          = "display_name";
    /**
     * Together with mContactChanged this coalesces reload requests: a request while
     * mUpdateComplete is false only sets mContactChanged, and handleContactsUpdated starts a
     * single follow-up load for all of them.
     */
    private boolean         mUpdateComplete         = true;
    private boolean         mContactChanged         = false;
    /**
     * Current LoadTask; requestContactsUpdate starts one only when none is running, and
     * ContactAsyncTask cancels a running one before it queries the provider again.
     */
    private AsyncTask<Void, Void, List<ContactData>> mTask;

    private ContactsObserver mObserver;

    private Context mContext;
    private IController mController;

    /**
     * Name trie whose entries carry the position of the contact in the list it was built from, not
     * the contact id; mContactIds maps a position back to an id.
     */
    private TrieWrapperWrapper mContactDisplayNames = null;
    /**
     * Parallel to the list passed to createDisplayNameTrie: index i holds the id of the contact at
     * position i, including contacts whose empty name added no trie tokens.
     */
    private int[]    mContactIds = new int[0];
    /**
     * Contact id to ContactData from the latest load; searchContactList, getListSizeByFilter and
     * getCachedContactById read only this map and query nothing.
     */
    private SparseArray<ContactData> mContactIdToContactData = new SparseArray<ContactData>();

    // ******** Phone Number stuff
    private TrieWrapperWrapper mPhoneNumbers = null;
    /**
     * The four data-id maps are built together into temporaries by getPhoneNumbers and swapped in
     * at its end. A data id is a provider Data row id or a softphone data id from ContactsDB.
     */
    private LongSparseArray<Integer> mPhoneDataIDToContactID = new LongSparseArray<Integer>();
    /**
     * Data ids of each contact, in the order the rows were read; getDefaultPhoneNumberForContact
     * uses the first one as a fallback default.
     */
    private SparseArray<ArrayList<Long>> mContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
    /**
     * Subtype of each number, read from column DATA2 for provider rows; readers default to 0 when
     * a data id is absent.
     */
    private LongSparseArray<Integer> mPhoneDataIDToSubtype = new LongSparseArray<Integer>();
    /**
     * Only rows with a non-empty label get an entry here, so a get returns null for the rest.
     */
    private LongSparseArray<String> mPhoneDataIDToLabel = new LongSparseArray<String>();
    /**
     * True once getCursorBriaContacts_new has finished, including when its queries failed or found
     * nothing; updateContactsInBackground clears it while a reload runs.
     */
    private boolean cursorLoaded = false;

    private ISettingsCtrlActions        mSettingsCtrl;
    /**
     * Sorted contact list. getCursorBriaContacts replaces it, and LoadTask refills the same object
     * in place. searchContacts(String, int, int) runs a binary search on it, so it must stay
     * ordered consistently with compareToIgnoreCase on display names.
     */
    private ArrayList<ContactData> mContacts;
    /**
     * Staging list that LoadTask fills in the background and copies into mContacts on the main
     * thread.
     */
    private ArrayList<ContactData> mContactsClone;

    /**
     * Guards mContacts readers, mGroupsFilteredContacts and the row parser; created in
     * onStartCtrl, so no method that locks it may run earlier.
     */
    private Object lock;
    /**
     * Serializes the cursor-to-list conversion and the trie build between getCursorBriaContacts
     * and LoadTask, which both read the same cached cursor.
     */
    private Object mConvertLock;
    /**
     * Filled by the thread started in collectContactsWithPhone; readers may see a partial map
     * while that thread runs.
     */
    private Map<Integer, List<PhoneNumber>> mContactsWithPhone;
    private ArrayList<ContactData>          mSearchContacts;
    private boolean                         mUpdateInProgress = false;

    private boolean mIsBuggyOs;
    private FavoritesApi                mFavoritesApi;

    private ContactFullInfo mAboutToViewContact;
    /**
     * Copied from the UsePhoneticSorting setting at the start of every ContactAsyncTask run; it
     * switches both the queries and the bucketed sort in convertCursorToList.
     */
    private boolean                 mUsePhoneticNames = false;
    /**
     * Rebuilt by updateAllFavourites from the favourite flags of the loaded list; updateFavourites
     * edits it between reloads.
     */
    private ArrayList<ContactData>  mFavourites;
    /**
     * Loaded from ContactsDB at the start of convertCursorToList and read by the row parser for
     * each contact.
     */
    private HashSet<Integer>        mFavouriteIds;
    /**
     * Contact id to ids of its groups; built only when the contact-groups feature is on and the
     * non-phonetic query path runs.
     */
    private HashMap<Integer, List<Integer>> mContactGroupMap;
    private HashMap<Integer, String> mContactGroups; //group Ids to Names
    private ArrayList<Integer>      mGroupsToDisplay;   //Group display preferences by Id. -1 = show all.

    private String mFilterText;

    // Contacts filtered by the groups selected for display
    private ArrayList<ContactData>  mGroupsFilteredContacts;
    /**
     * Reset to false when a LoadTask starts, and set to true once a LoadTask ends with nothing
     * further to load, fails or is cancelled.
     */
    private boolean allContactsSentToUI;

    // Kana sets used to split phonetically sorted contacts
    private final String mHiragana = "\u3040\u3041\u3042\u3043\u3044\u3045\u3046\u3047\u3048\u3049\u304a\u304b\u304c\u304d\u304e\u304f\u3050\u3051\u3052\u3053\u3054\u3055\u3056\u3057\u3058\u3059\u305a\u305b\u305c\u305d\u305e\u305f\u3060\u3061\u3062\u3063\u3064\u3065\u3066\u3067\u3068\u3069\u306a\u306b\u306c\u306d\u306e\u306f\u3070\u3071\u3072\u3073\u3074\u3075\u3076\u3077\u3078\u3079\u307a\u307b\u307c\u307d\u307e\u307f\u3080\u3081\u3082\u3083\u3084\u3085\u3086\u3087\u3088\u3089\u308a\u308b\u308c\u308d\u308e\u308f\u3090\u3091\u3092\u3093\u3094\u3095\u3096\u3097\u3098\u3099\u309a\u309b\u309c\u309d\u309e\u309f";
    private final String mKatakana = "\u30a0\u30a1\u30a2\u30a3\u30a4\u30a5\u30a6\u30a7\u30a8\u30a9\u30aa\u30ab\u30ac\u30ad\u30ae\u30af\u30b0\u30b1\u30b2\u30b3\u30b4\u30b5\u30b6\u30b7\u30b8\u30b9\u30ba\u30bb\u30bc\u30bd\u30be\u30bf\u30c0\u30c1\u30c2\u30c3\u30c4\u30c5\u30c6\u30c7\u30c8\u30c9\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d0\u30d1\u30d2\u30d3\u30d4\u30d5\u30d6\u30d7\u30d8\u30d9\u30da\u30db\u30dc\u30dd\u30de\u30df\u30e0\u30e1\u30e2\u30e3\u30e4\u30e5\u30e6\u30e7\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ee\u30ef\u30f0\u30f1\u30f2\u30f3\u30f4\u30f5\u30f6\u30f7\u30f8\u30f9\u30fa\u30fb\u30fc\u30fd\u30fe\u30ff";
    private final String mHankakuKana = "\uff61\uff62\uff63\uff64\uff65\uff66\uff67\uff68\uff69\uff6a\uff6b\uff6c\uff6d\uff6e\uff6f\uff70\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff94\uff95\uff96\uff97\uff98\uff99\uff9a\uff9b\uff9c\uff9d\uff9e\uff9f";

    /**
     * notifyOnContactsChange posts this one instance each time, so every notification reaches
     * observers as onContactListChanged on the main thread.
     */
    private Runnable mNotifierRunnable = new Runnable() {
        @Override
        public void run() {
            fireOnContactListChanged();
        }
    };

    // Returns the cursor that contains all contacts, for use by the contacts list UI
    private Cursor getCursorBriaContacts_new() {
        Cursor lCursor = null;

        // 1st query retrieves the contact ids of all matching data rows
        Cursor lCursorIds = null;
        // Queries only row and contact ids on mUri with the filter from PhoneNumber, ordered by
        // row id; any exception leaves the cursor null and ends at the next check.
        try {
            String[] lColumns = new String [] {
                    ContactsContract.Data._ID,
                    ContactsContract.Data.CONTACT_ID
            };
            String lsSelection = PhoneNumber.get_WHERE_WITH_NO_FILTER();
            lCursorIds = mContext.getContentResolver().query(mUri, lColumns, lsSelection, null, ContactsContract.Data._ID);
        } catch (Exception ex) {Log.d(LOG_TAG, "query exception - " + ex);}

        // Marks the load as finished even on failure so that isCursorLoaded callers stop waiting,
        // and returns null.
        if (lCursorIds == null) {
            cursorLoaded = true;
            return lCursor;
        }

        // Bail if the result set is empty
        if (!lCursorIds.moveToFirst()) {
            Log.w(LOG_TAG, "No any raw contact found that matches the criterion.");
            lCursorIds.close();
            cursorLoaded = true;
            return lCursor;
        }

        // Build the list of unique contact ids from the previous query
        StringBuilder lRawContactIds = new StringBuilder();
        try {
            // One contact owns many data rows, so the set keeps each contact id once; rows with
            // contact ids 7, 7 and 9 append "7,9," to the builder.
            Set<Long> lBuffer = new HashSet<Long>();
            do {
                long liContactId = lCursorIds.getLong(lCursorIds.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                if (!lBuffer.contains(liContactId)) {
                    lBuffer.add(liContactId);
                    lRawContactIds.append(liContactId).append(",");
                }
            } while (lCursorIds.moveToNext());
        } finally {lCursorIds.close();}
        // Join
        String liRawContactIds = "";
        // Drops the trailing comma, turning "7,9," into "7,9"; the builder is never empty here
        // because the cursor had at least one row.
        if (lRawContactIds.length() > 0) {
            liRawContactIds = lRawContactIds.substring(0, lRawContactIds.length() - 1);
        }
        // Contacts._ID is the contact id on the Contacts table; the numeric ids are concatenated
        // straight into the IN clause, with no query arguments.
        String lsSql = ContactsContract.Data._ID + " in (" + liRawContactIds + ")";

        // Then final query returns contacts for the list of ids from previous step
        if(mUsePhoneticNames) {
            // In phonetic mode the rows come from structured-name data through
            // getCursorWithFirstName, and the groups block below, which sits in the other branch,
            // does not run.
            mDisplayColumn = ContactsContract.Contacts.DISPLAY_NAME;
            lCursor = getCursorWithFirstName(ContactsContract.Data.CONTACT_ID + " in (" + liRawContactIds + ")");
        } else {
            // Display column depends on the contact display order setting
            if(mSettingsCtrl.getInt(ESetting.ContactDisplayOrder) == 1)
                mDisplayColumn = ContactsContract.Contacts.SORT_KEY_PRIMARY;
            else
                mDisplayColumn = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;

            // The display column chosen above is ContactDisplayOrder 1 for SORT_KEY_PRIMARY and
            // any other value for SORT_KEY_ALTERNATIVE, so the display name each ContactData
            // receives is a sort key. This first attempt asks the Contacts URI for Data columns as
            // well; if the provider rejects them, the exception yields null and the next attempt
            // drops a column.
            try {
                String[] lColumns = new String [] {
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.Data.RAW_CONTACT_ID,
                        ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.PHOTO_ID,
                        ContactsContract.Contacts.SORT_KEY_PRIMARY,
                        ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
                        ContactsContract.Contacts.LOOKUP_KEY,
                        ContactsContract.CommonDataKinds.Phone.STARRED
                };
                lCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, lColumns, lsSql, null, null);
            } catch (Exception ex) {
                Log.w(LOG_TAG, "Query failed1 - NOT PRINTING ERROR");
                lCursor = null;
            }

            // Try and fallback on our query
            if(lCursor == null) {
                // Second attempt without CONTACT_ID; the row parser then reads the contact id from
                // _ID.
                try {
                    String[] lColumns = new String [] {
                            ContactsContract.Data.RAW_CONTACT_ID,
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.PHOTO_ID,
                            ContactsContract.Contacts.SORT_KEY_PRIMARY,
                            ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
                            ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.CommonDataKinds.Phone.STARRED
                    };
                    lCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, lColumns, lsSql, null, null);
                } catch (Exception ex) {
                    Log.w(LOG_TAG, "Query failed2 - NOT PRINTING ERROR");
                    lCursor = null;
                }
            }

            // Try again :(
            if(lCursor == null) {
                // Third attempt without RAW_CONTACT_ID either; each contact's raw contact id then
                // stays -1.
                try {
                    String[] lColumns = new String [] {
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.PHOTO_ID,
                            ContactsContract.Contacts.SORT_KEY_PRIMARY,
                            ContactsContract.Contacts.SORT_KEY_ALTERNATIVE,
                            ContactsContract.Contacts.LOOKUP_KEY,
                            ContactsContract.CommonDataKinds.Phone.STARRED
                    };
                    lCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, lColumns, lsSql, null, null);
                } catch (Exception ex) {
                    Log.w(LOG_TAG, "Query failed3 - NOT PRINTING ERROR");
                    lCursor = null;
                }
            }

            // Set before the groups are fetched, so isCursorLoaded turns true while the group map
            // is still being built.
            cursorLoaded = true;

            //Assemble groups list and map them to contacts
            if(mSettingsCtrl.getBool(ESetting.FeatureContactGroups)) {
                // mContactGroups is rebuilt from scratch on every load as group id to title; when
                // an id repeats, the first title read is kept.
                Cursor groupsCursor = null;
                mContactGroups = new HashMap<Integer, String>();

                try {
                    String[] groupColumns = new String [] {
                            ContactsContract.Groups.TITLE,
                            ContactsContract.Groups._ID
                    };
                    groupsCursor = mContext.getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, groupColumns, null, null, null);

                    // A null or empty groups cursor leaves mContactGroups empty, which
                    // setGroupsForDisplay and getContactGroups treat as no groups.
                    if(groupsCursor != null && groupsCursor.getCount() != 0) {
                        int groupIdIndex = 0, groupTitleIndex = 0;
                        int currentId = -1;
                        String currentTitle = "";

                        while(groupsCursor.moveToNext()) {
                            groupIdIndex = groupsCursor.getColumnIndex(ContactsContract.Groups._ID);
                            currentId = groupsCursor.getInt(groupIdIndex);

                            groupTitleIndex = groupsCursor.getColumnIndex(ContactsContract.Groups.TITLE);
                            currentTitle = groupsCursor.getString(groupTitleIndex);
                            if(!mContactGroups.containsKey(currentId))
                                mContactGroups.put(currentId, currentTitle);
                        }
                    }
                } finally {
                    if (groupsCursor != null && !groupsCursor.isClosed())
                        groupsCursor.close();
                }


                // Membership rows are picked by MIMETYPE passed as a query argument, and each row
                // carries one contact id and one group row id.
                String selection = ContactsContract.Data.MIMETYPE + " = ?";
                String[] selectionArgs = { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE };

                mContactGroupMap = new HashMap<Integer,List<Integer>>();
                String[] contactGroupColumns = new String [] {
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID
                };
                Cursor contactGroupCursor = null;
                try {
                    long t1 = System.currentTimeMillis();
                    contactGroupCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, contactGroupColumns, selection, selectionArgs, null);
                    Log.e(LOG_TAG, "contactGroupCursor: " + (contactGroupCursor != null ? contactGroupCursor.getCount() : "is null"));
                    // The membership map is filled only when the contacts query succeeded;
                    // otherwise it stays empty.
                    if(contactGroupCursor != null && contactGroupCursor.getCount() != 0 && lCursor != null) {
                        int columnContactId = contactGroupCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                        int columnGroupId = contactGroupCursor.getColumnIndex(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID);
                        while(contactGroupCursor.moveToNext()) {
                            int id = contactGroupCursor.getInt(columnContactId);
                            int groupId = contactGroupCursor.getInt(columnGroupId);
                            // The first row for a contact creates its list, and later rows append
                            // a group id only when it is not yet in the list; rows (5,1), (5,2)
                            // and (5,1) give 5 mapped to [1, 2].
                            if(!mContactGroupMap.containsKey((Integer) id)) {
                                List<Integer> groups = new ArrayList<Integer>();
                                groups.add(groupId);
                                mContactGroupMap.put(id, groups);
                            } else {
                                List<Integer> groups = mContactGroupMap.remove((Integer) id);
                                if(!groups.contains(groupId)) {
                                    groups.add(groupId);
                                }
                                mContactGroupMap.put((Integer) id, groups);
                            }
                        }
                        long t2 = System.currentTimeMillis();
                        Log.e(LOG_TAG, "time: " + (t2 - t1));
                    }
                } catch(Exception ex) {
                    //Shouldn't crash on an exception here
                    Log.w(LOG_TAG, "Groups fetch failed", ex);
                } finally {
                    if (contactGroupCursor != null && !contactGroupCursor.isClosed())
                        contactGroupCursor.close();
                }
            }
        }

        return lCursor;
    }

    @Override
    public String getFilterText() {
        return mFilterText;
    }

    @Override
    public void setFilterText(String filterText) {
        this.mFilterText = filterText;
    }

    @Override
    public int getContactIDFromCursorColumnFaster(Cursor aoCursor) {
        int liContactIdColumn = aoCursor.getColumnIndex(ContactsContract.Contacts._ID);
        if (liContactIdColumn == -1) {
            if (Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH))
                liContactIdColumn = aoCursor.getColumnIndex(ContactsContract.Contacts._ID);
            else
                liContactIdColumn = aoCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
        }
        int result = -1;
        if (liContactIdColumn != -1) {
            result = aoCursor.getInt(liContactIdColumn);
        }
        return result;
    }

    /**
     * Returns the ids of all contacts that have the given phone number.
     * Falls back to a phone lookup query when the number trie has no match.
     *
     * @param aContactNumber is phone number to look up.
     * @return a list of contact id and number pairs.
     */
    @Override
    public ArrayList<ContactIDPhoneNumberPair>  getListOfIdsByPhoneNumber(String aContactNumber) {
        // The trie exists only after the first PhoneNumberAsyncTask has finished; until then this
        // returns an empty list without trying the provider fallback.
        if (mPhoneNumbers == null) {
            Log.e(LOG_TAG, "mPhoneNumbers is NULL");
            return new ArrayList<ContactIDPhoneNumberPair>();
        }

        ArrayList<ContactIDPhoneNumberPair> retList = new ArrayList<ContactIDPhoneNumberPair>();
        // When the phone controller can parse the number (country code above -1), its lookup form
        // replaces the input so it matches the PHONENUMBER_LOOKUP_FULL entries that addPhoneNumber
        // stored.
        PhoneNumberData tData = mController.getPhoneCtrl().getEvents().getPhoneNumber(aContactNumber);
        if (tData != null) {
            if (tData.getCountryCode() > -1)
                aContactNumber = tData.getLookupNumber();
        }
        // Each hit is a data id. A contact appears once per matching data id, so a contact with
        // the same number stored twice yields two pairs, and each pair carries the normalized
        // number, not the caller's text.
        c_vector_long results = mPhoneNumbers.lookup(aContactNumber, PHONENUMBER_LOOKUP_FULL);

        if (results != null && results.size() > 0L) {
            for (int i = 0; i < results.size(); i++) {
                long did = results.get(i);
                Integer cid = mPhoneDataIDToContactID.get(did);
                if (cid != null) {
                    c_vector_std_string tList = mPhoneNumbers.get(did, PHONENUMBER_LOOKUP_FULL);
                    if (tList != null && tList.size() > 0L)
                        retList.add(new ContactIDPhoneNumberPair(cid, aContactNumber));
                }
            }
        }

        // The provider lookup runs only when the trie found nothing, and it adds at most one pair,
        // taken from the first returned row.
        if (retList.size() == 0) {
            Cursor lCursor = null;
            try {
                lCursor = getCursorByNumber(aContactNumber);

                if (lCursor != null && lCursor.moveToFirst()) {
                    int contactId = getContactIDFromCursorColumnFaster(lCursor);
                    if (contactId != -1)
                        retList.add(new ContactIDPhoneNumberPair(contactId, aContactNumber));
                }
            } finally {
                if (lCursor != null && !lCursor.isClosed())
                    lCursor.close();
            }
        }

        return retList;
    }

    /**
     * Returns the number of contacts that have the same number.
     *
     * @param aContactNumber is the number to retrive
     * @return result
     */
    @Override
    public int getNumberOfContactsByPhoneNumber(String aContactNumber) {
        // With the trie loaded the count is the size of getListOfIdsByPhoneNumber, so duplicates
        // are counted. Without it, the method counts distinct contact ids from the phone lookup,
        // softphones and SIP addresses.
        if (mPhoneNumbers != null) {
            return getListOfIdsByPhoneNumber(aContactNumber).size();
        } else {
            boolean found = false;
            int retval = 0;
            List<Integer> ids = new ArrayList<Integer>();
            Cursor theCursor = getCursorByNumber(aContactNumber);
            if (theCursor != null) {
                int newId;
                // The first row is counted on its own; the loop below walks the remaining rows
                // with isLast and moveToNext.
                if(theCursor.moveToFirst())
                {
                    newId = getContactIDFromCursorColumnFaster(theCursor);
                    if(newId != -1) {
                        retval++;
                        ids.add(newId);
                    }

                    // found is reset after each row; each new id is checked against ids by a
                    // linear scan, so a contact matched by several rows is counted once.
                    while(theCursor.isLast() == false)
                    {
                        theCursor.moveToNext();
                        newId = getContactIDFromCursorColumnFaster(theCursor);
                        if(newId != -1) {
                            for (int i : ids) {
                                if (i == newId) {
                                    found = true;
                                    break;
                                }
                            }
                            if(!found) {
                                retval++;
                                ids.add(newId);
                            }
                        }
                        found = false;
                    }
                    // close cursor
                    theCursor.close();

                    // Softphone and SIP-address contacts with this number are added to the same
                    // count, again skipping ids already counted.
                    ArrayList<Integer> softphoneIds = ContactsDB.get().getUserIdForSoftphone(aContactNumber);
                    // ContactsDB may report the same contact the phone lookup already found; those
                    // ids are skipped, and -1 entries are ignored.
                    if (softphoneIds != null) {
                        for (int i : softphoneIds) {
                            if (i != -1) {
                                for (int x : ids) {
                                    if (x == i) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found == false) {
                                    retval++;
                                    ids.add(i);
                                }
                            }
                            found = false;
                        }
                    }
                    // Lists every SIP-address row on the device, and each entry then costs a full
                    // getContactById query before its address is compared exactly with the number.
                    ArrayList<Integer> sipAddressIds = getSipAddressCursor();
                    for (int i : sipAddressIds) {
                        ContactData sipContact = i != -1 ? getContactById(i) : null;
                        if (sipContact != null && aContactNumber.equals(sipContact.getSipAddress())) {
                            for (int x : ids) {
                                if (x == i) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found == false) {
                                retval++;
                                ids.add(i);
                            }
                        }
                        found = false;
                    }
                }
                else {
                    // A cursor with no rows gives a count of 0.
                    theCursor.close();
                }
            }
            return retval;
        }
    }

    /**
     * Retrive contact using a phone numeber and a name.
     * The method looks up places where name matches the
     * name passed in argument. If a contact
     * with the name is found it compares its phones with
     * phone number passed in argument. If one of its phones
     * matches the method return contact otherwise  null.
     *
     * @param aContactNumber is phone number to be found.
     * @param aName is the display name
     * @return the matching contact data or null
     */
    @Override
    public ContactData getContactByNumberAndName(String aContactNumber, String aName) {
        int spot, location;
        // A null list means no load has finished, so null is returned; a null name falls back to
        // the number-only lookup.
        if(mContacts == null)
            return null;
        if(aName == null)
            return getContactByNumber(aContactNumber);

        // The binary search lands on some index whose name equals aName ignoring case. Equal names
        // may sit on both sides of it, so the code checks that index, then walks forward and then
        // backward while names are exactly equal. For names [Ann, Bob, Bob, Bob] and a hit at
        // index 2, it checks 2, then 3, then 1.
        spot = searchContacts(aName, 0, mContacts.size() - 1);

        if(spot < 0) {
            return null;
        }
        else {
            boolean foundSpot = false;
            location = spot;
            int difference = 1;

            int listLen = mContacts.size();

            // The hit itself is checked first; a match returns a freshly queried ContactData, not
            // the list element.
            if(matchNameAndNumber(aContactNumber, spot))
                return getContactById(mContacts.get(location).getId());

            // The forward walk stops at the end of the list or at the first name that differs,
            // case included.
            while((spot+difference) < listLen &&
                    mContacts.get(spot + difference).getDisplayName().compareTo(aName) == 0) {
                if(matchNameAndNumber(aContactNumber, spot + difference)){
                    location = spot + difference;
                    foundSpot = true;
                    break;
                }
                difference++;
            }

            // The backward walk runs only when the forward walk found no contact that owns the
            // number.
            if(!foundSpot) {
                difference = 1;

                while((spot-difference) >= 0 &&
                        mContacts.get(spot - difference).getDisplayName().compareTo(aName) == 0) {
                    if(matchNameAndNumber(aContactNumber, spot - difference)){
                        location = spot - difference;
                        foundSpot = true;
                        break;
                    }
                    difference++;
                }
            }

            if(foundSpot) {
                return getContactById(mContacts.get(location).getId());
            }
        }

        return null;
    }

    /**
     * Compares the phone passed in argument with
     * the phones of the contact at position 'pos'
     * in sorted list mContacts.
     *
     * @param aContactNumber is phone number in question.
     * @param pos position in list pointing at contact
     * @return whether the number belongs to the contact
     */
    private boolean matchNameAndNumber(String aContactNumber, int pos) {
        // Re-reads the contact from the provider on every call, so this costs several queries for
        // each candidate.
        ContactData loContactData = getContactById(mContacts.get(pos).getId());
        if(loContactData == null)
            return false;

        // Without the trie, numbers are compared as exact strings against the provider phones and
        // the softphones from ContactFullInfo.
        if(mPhoneNumbers == null) {
            ContactFullInfo loFullInfo = new ContactFullInfo(loContactData);
            for(PhoneNumber pn : loContactData.getPhones())
                if(pn.getNumber().equals(aContactNumber))
                    return true;

            List<PhoneNumber> lPhones = loFullInfo.getSoftphones();
            Iterator<PhoneNumber> it = lPhones.iterator();
            while(it.hasNext())
            {
                PhoneNumber lPhoneNumber =it.next();
                if(lPhoneNumber.getNumber().equals(aContactNumber))
                    return true;
            }

            return false;
        }
        else {
            // With the trie, the input is normalized to its lookup form and compared with the
            // PHONENUMBER_LOOKUP_FULL forms of each of the contact's data ids; data ids without
            // such forms are skipped.
            ArrayList<Long> idList = mContactIDToPhoneDataID.get(loContactData.getId());
            if(idList != null)
            {
                for(int idx = 0; idx < idList.size(); idx++)
                {
                    c_vector_std_string tList = mPhoneNumbers.get(idList.get(idx).longValue(), PHONENUMBER_LOOKUP_FULL);
                    if(tList == null)
                        continue;
                    PhoneNumberData tNumber = mController.getPhoneCtrl().getEvents().getPhoneNumber(aContactNumber);
                    if(tNumber.getCountryCode() > -1)
                        aContactNumber = tNumber.getLookupNumber();
                    for(int i = 0; i < (int)tList.size(); i++)
                        if(aContactNumber.equals(tList.get(i))){
                            return true;
                        }
                }
            }
        }
        return false;
    }

    private ContactData getSimpleContactDataFromBaseContactData(Cursor aoCur, ContactData aoContact) {
        // Builds one ContactData from the cursor's current row. The whole body runs under lock,
        // and any Throwable is swallowed, so a failure returns the contact filled up to that
        // point.
        try {
            if(aoContact == null)
                aoContact = new ContactData();

            synchronized (lock) {
                if (aoCur != null && !aoCur.isClosed()) {
                    if (aoCur.getCount() > 0) {
                        // A cursor that has not been moved yet is placed on its first row;
                        // otherwise the current row is read, which convertCursorToList relies on
                        // as it steps through the rows.
                        if (aoCur.getPosition() == -1) aoCur.moveToFirst();
                        int contact_id = -1;
                        int liRawContactId = -1;
                        // When there is no CONTACT_ID column, as with the third Contacts query,
                        // _ID holds the contact id and the raw contact id stays -1.
                        int liContactIdColumn = aoCur.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                        try {
                            if (liContactIdColumn >= 0) {
                                contact_id = aoCur.getInt(liContactIdColumn);
                                liRawContactId = aoCur.getInt(aoCur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                            } else {
                                contact_id = aoCur.getInt(aoCur.getColumnIndex(ContactsContract.Data._ID));
                            }
                        } catch (Exception ex) {
                            Log.d(LOG_TAG, ex.toString());
                        }

                        aoContact.setId(contact_id);
                        aoContact.setRawContactId(liRawContactId);
                        // The name comes from mDisplayColumn, which in non-phonetic mode is a
                        // sort-key column.
                        aoContact.setDisplayName(aoCur.getString(aoCur.getColumnIndex(mDisplayColumn)));

                        // Without a PHOTO_ID column the contact is assumed to have a photo; with
                        // it, only a non-null photo id counts.
                        int liPhotoIdColumn = aoCur.getColumnIndex(ContactsContract.Data.PHOTO_ID);
                        if (liPhotoIdColumn >= 0) {
                            String lsPhotoId = aoCur.getString(aoCur.getColumnIndex(ContactsContract.Data.PHOTO_ID));
                            aoContact.setHasPhoto(lsPhotoId != null);
                        }
                        else
                            aoContact.setHasPhoto(true);

                        if (mContactGroupMap != null && mContactGroupMap.containsKey(contact_id)){
                            aoContact.setGroups(mContactGroupMap.get(contact_id));
                        }
                    } else
                        Log.d(LOG_TAG, "Sent cursor is NULL or Empty");

                    // Phonetic mode picks sort keys in priority order: both phonetic names, one
                    // phonetic name, both regular names, the given name alone, and finally the
                    // family name, which may be null. Phonetic given "A" and family "B" give
                    // primary "A B" and alternative "B, A"; plain "Ann" and "Lee" give "Ann Lee"
                    // and "Lee, Ann".
                    if( mUsePhoneticNames )
                    {
                        if (aoContact != null) {
                            aoContact.setFirstName("");
                            aoContact.setLastName("");
                            try {
                                if (aoCur != null ) {
                                    if (aoCur.getCount() > 0) {
                                        if (aoCur.getPosition() == -1)
                                            aoCur.moveToFirst();

                                        String firstName
                                            = aoCur.getString(aoCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                                        aoContact.setFirstName(firstName);

                                        String lastName
                                            = aoCur.getString(aoCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                                        aoContact.setLastName(lastName);

                                        String phoneticFirstName
                                            = aoCur.getString(aoCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME));
                                        String phoneticLastName
                                            = aoCur.getString(aoCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME));

                                        // Prefer phonetic names if you can get them...
                                        if( phoneticLastName != null && !phoneticLastName.isEmpty() && phoneticFirstName != null && !phoneticFirstName.isEmpty() )
                                        {
                                            aoContact.setSortKeyPrimary(phoneticFirstName + " " + phoneticLastName);
                                            aoContact.setSortKeyAlternative(phoneticLastName + ", " + phoneticFirstName);
                                            aoContact.setHasPhoneticName(true);
                                        }
                                        else if( phoneticFirstName != null && !phoneticFirstName.isEmpty() )
                                        {
                                            aoContact.setSortKeyPrimary(phoneticFirstName);
                                            aoContact.setSortKeyAlternative(phoneticFirstName);
                                            aoContact.setHasPhoneticName(true);
                                        }
                                        else if( phoneticLastName != null && !phoneticLastName.isEmpty() )
                                        {
                                            aoContact.setSortKeyPrimary(phoneticLastName);
                                            aoContact.setSortKeyAlternative(phoneticLastName);
                                            aoContact.setHasPhoneticName(true);
                                        }
                                        // REGULAR NAMES FOLLOW
                                        else if (lastName != null && !lastName.isEmpty() && firstName != null && !firstName.isEmpty())
                                        {
                                            aoContact.setSortKeyPrimary(firstName + " " + lastName);
                                            aoContact.setSortKeyAlternative(lastName + ", " + firstName);
                                        }
                                        else if (firstName != null && !firstName.isEmpty())
                                        {
                                            aoContact.setSortKeyPrimary(firstName);
                                            aoContact.setSortKeyAlternative(firstName);
                                        }
                                        else
                                        {
                                            aoContact.setSortKeyPrimary(lastName);
                                            aoContact.setSortKeyAlternative(lastName);
                                        }
                                    }
                                }
                            }
                            catch (Exception ex) {
                                Log.d(LOG_TAG, "exception: " + ex.toString());
                            }
                        }
                    }
                    else{
                        // Non-phonetic rows from HONEYCOMB on take both sort keys from the
                        // provider and derive the names from the alternative key, the part before
                        // the first comma being the last name.
                        if( Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB) )
                        {
                            if( aoContact != null ) {
                                aoContact.setFirstName("");
                                aoContact.setLastName("");
                                if(aoCur.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY) >= 0)
                                    aoContact.setSortKeyPrimary(aoCur.getString(aoCur.getColumnIndex(ContactsContract.Contacts.SORT_KEY_PRIMARY)));
                                if(aoCur.getColumnIndex(ContactsContract.Contacts.SORT_KEY_ALTERNATIVE) >= 0) {
                                    String lsCompositeName = aoCur.getString(aoCur.getColumnIndex(ContactsContract.Contacts.SORT_KEY_ALTERNATIVE));

                                    if (lsCompositeName == null) {
                                        lsCompositeName = "";
                                    }
                                    aoContact.setSortKeyAlternative(lsCompositeName);

                                    // "Lee, Ann Marie" gives last "Lee" and first "Ann Marie", and
                                    // "Lee, Ann, B" gives first "Ann B". "Cher" gives first "Cher"
                                    // and an empty last name, while "," splits to no pieces and
                                    // leaves both names empty.
                                    String[] lstNamePieces = lsCompositeName.split(",");
                                    if (lstNamePieces.length == 0) {
                                        aoContact.setFirstName("");
                                        aoContact.setLastName("");
                                    }
                                    else if (lstNamePieces.length == 1) {
                                        aoContact.setFirstName(lstNamePieces[0].trim());
                                    }
                                    else {
                                        String firstName = "";
                                        aoContact.setLastName(lstNamePieces[0].trim());

                                        for (int i = 1; i < lstNamePieces.length; i++){
                                            if (i > 1)
                                                firstName += (" ");
                                            firstName += lstNamePieces[i].trim();
                                        }

                                        aoContact.setFirstName(firstName);
                                    }
                                }
                                // Only this branch sets the favourite flag, from mFavouriteIds,
                                // which convertCursorToList loads before reading the rows.
                                aoContact.setFavourite(mFavouriteIds.contains(aoContact.getId()));
                            }
                        }
                        else
                        {
                            // Before HONEYCOMB, names and sort keys come from the structured-name
                            // columns, with the same fallback order as the regular names in
                            // phonetic mode; a missing column ends in the catch, leaving empty
                            // names.
                            if( aoContact != null ) {
                                aoContact.setFirstName("");
                                aoContact.setLastName("");
                                try {
                                    if (aoCur != null ) {
                                        if (aoCur.getCount() > 0) {
                                            if (aoCur.getPosition() == -1)
                                                aoCur.moveToFirst();
                                            String firstName = aoCur.getString(aoCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                                            aoContact.setFirstName(firstName);

                                            String lastName = aoCur.getString(aoCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                                            aoContact.setLastName(lastName);
                                            if (lastName != null && !lastName.isEmpty() && firstName != null && !firstName.isEmpty())
                                            {
                                                aoContact.setSortKeyPrimary(firstName + " " + lastName);
                                                aoContact.setSortKeyAlternative(lastName + ", " + firstName);
                                            }
                                            else if (firstName != null && !firstName.isEmpty())
                                            {
                                                aoContact.setSortKeyPrimary(firstName);
                                                aoContact.setSortKeyAlternative(firstName);
                                            }
                                            else
                                            {
                                                aoContact.setSortKeyPrimary(lastName);
                                                aoContact.setSortKeyAlternative(lastName);
                                            }
                                        }
                                    }
                                }
                                catch (Exception ex) {
                                    Log.d(LOG_TAG, "exception: " + ex.toString());
                                }
                            }
                        }
                    }

                    // The lookup URI combines the contact id with the row's LOOKUP_KEY, which
                    // every contacts projection in this class includes.
                    Uri lookupUri = ContactsContract.Contacts.getLookupUri(aoContact.getId(), aoCur.getString(aoCur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                    aoContact.setLookupUri(lookupUri);
                }
            }
        } catch (Throwable e) {
            // the partially filled contact is returned
        }

        return aoContact;
    }

    /**
     * Makes an instance of ContactData using
     * ContactDataBase.
     *
     * @param aoContactDataBase is the base contact data
     * @return contact data with phones, SIP address, names, company and email
     */
    private ContactData getContactDataFromBaseContactData(ContactDataBase aoContactDataBase) {
        // A null base returns null. Otherwise it runs five more queries (phones, SIP address,
        // structured name, organization, email) to fill the details.
        if (aoContactDataBase == null) { return null; }

        ContactData loContactData = null;
        int contact_id = aoContactDataBase.getId();

        loContactData = new ContactData(aoContactDataBase);

        List<PhoneNumber> lPhones = loContactData.getPhones();

        // A null result means the phone query itself failed; the contact then keeps the phone list
        // it was built with.
        if (getPhoneNumbersForContactID(contact_id, lPhones) == null) {
            Log.w(LOG_TAG, "No phones found for contact ID " + contact_id);
        }

        Cursor lCur = null;
        try {
            // Sip addresses
            lCur = getSipAddressCursorByContactID(contact_id);
            if (lCur != null) {

                final int ADDR_IDX = lCur.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS);

                // Only the first SIP-address row is used, and an empty address leaves the field as
                // the constructor set it.
                if (lCur.moveToFirst()) {
                    String number = lCur.getString(ADDR_IDX);

                    if (!TextUtils.isEmpty(number))
                    {
                        loContactData.setSipAddress(number);
                    }
                }
            }

            // The SIP cursor is closed and cleared before the name query reuses the variable, so
            // the finally block only has to close the last cursor.
            if( lCur != null )
                lCur.close();
            lCur = null;

            // First Name & Last Name
            lCur = getStNameCursorByContactID(contact_id);
            // The structured-name cursor projects DATA2 and DATA3, which the platform defines as
            // GIVEN_NAME and FAMILY_NAME, so looking them up by those names finds the columns.
            // Null or empty names are stored as empty strings.
            if (lCur != null) {
                if (lCur.moveToFirst()) {
                    String firstName
                        = lCur.getString(lCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    if (firstName != null && !firstName.isEmpty()) {
                        loContactData.setFirstName(firstName);
                    }
                    else{
                        loContactData.setFirstName("");
                    }

                    String lastName
                        = lCur.getString(lCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                    if (lastName != null && !lastName.isEmpty()) {
                        loContactData.setLastName(lastName);
                    }
                    else{
                        loContactData.setLastName("");
                    }
                }
            }

            // Company and email fall back to empty strings when the contact has no such row or the
            // query fails.
            String lsCompany = getOrganizationForContactId(contact_id);
            loContactData.setCompany(lsCompany);

            String lsEmail = getEmailForContactId(contact_id);
            loContactData.setEmail(lsEmail);

        } finally {
            if (lCur != null && !lCur.isClosed())
                lCur.close();
        }

        return loContactData;
    }

    /**
     * Makes a contact data with first and last name filled in.
     *
     * @param aoContactDataBase is the base contact data
     * @return contact data with names
     */
    @Override
    public ContactData getContactFullName(ContactDataBase aoContactDataBase) {
        // Unlike getContactDataFromBaseContactData, the names stay null when the contact has no
        // structured-name row or the fields are null.
        ContactData loContactData = new ContactData(aoContactDataBase);
        Cursor lCur = null;
        try {
            lCur = getStNameCursorByContactID(aoContactDataBase.getId());
            if (lCur != null && lCur.moveToFirst()) {
                String name = lCur.getString(lCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                loContactData.setFirstName(name);
                name = lCur.getString(lCur.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                loContactData.setLastName(name);
            }
        } finally {
            if (lCur != null && !lCur.isClosed())
                lCur.close();
        }
        return loContactData;
    }

    /**
     * Finds contact using an id.
     *
     * @param aiContactID is the id for the contact.
     * @return returns the base contact data.
     */
    @Override
    public ContactDataBase getBaseContactById(int aiContactID) {
        // Returns null for a negative id, without contacts permission, or when no data row exists;
        // the favourite flag comes from ContactsDB rather than the provider.
        ContactDataBase loBaseContactData = null;

        Cursor lCursor = null;
        try {
            lCursor = getContactCursorByID(aiContactID);
            if (lCursor != null)
                if (lCursor.moveToFirst()) {
                    loBaseContactData = getBaseContactDataFromCursor(lCursor);

                    boolean favourite = ContactsDB.get().getFavouriteForUser(loBaseContactData.getId());
                    loBaseContactData.setFavourite(favourite);
                }
        } finally {
            if (lCursor != null && !lCursor.isClosed())
                lCursor.close();
        }
        return loBaseContactData;
    }

    @Override
    public ContactDataBase getBaseContactByNumberAndName(String aoContactNumber, String aoName) {
        return null;
    }

    /**
     * Checks whether application has the permission for contacts.
     *
     * @return returns true when permission is granted for reading
     * contacts.
     */
    private boolean hasReadContactPermission() {
        return PermissionHandler.checkPermission(mContext, Manifest.permission.READ_CONTACTS);
    }

    /**
     * Helper method used when a cursor is
     * converted to base contact data
     *
     * @param aoCursor the cursor that is being converted
     * @return returns the base contact data
     */
    @Override
    public ContactDataBase getBaseContactDataFromCursor(Cursor aoCursor) {
        // Reads DISPLAY_NAME directly rather than mDisplayColumn, and leaves hasPhoto at its
        // default when the cursor has no PHOTO_ID column.
        ContactDataBase loContactData = null;

        if ((aoCursor != null) && (aoCursor.getCount() > 0)) {
            if (aoCursor.getPosition() == -1) { aoCursor.moveToFirst(); }

            int contact_id = -1;
            int liRawContactId = -1;

            // The raw contact id is only attempted when CONTACT_ID exists; otherwise _ID is taken
            // as the contact id and the raw id stays -1.
            int liContactIdColumn = aoCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            if (liContactIdColumn >= 0) {
                contact_id = aoCursor.getInt(liContactIdColumn);
                try {
                    liRawContactId = aoCursor.getInt(aoCursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
                }
                catch (Exception e)
                {
                    Log.d(LOG_TAG, e.toString());
                }
            }
            else
                contact_id = aoCursor.getInt(aoCursor.getColumnIndex(ContactsContract.Data._ID));

            loContactData = new ContactDataBase();
            loContactData.setId(contact_id);
            loContactData.setRawContactId(liRawContactId);
            loContactData.setDisplayName(aoCursor.getString(aoCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));

            int liPhotoIdColumn = aoCursor.getColumnIndex(ContactsContract.Data.PHOTO_ID);
            if (liPhotoIdColumn >= 0) {
                String lsPhotoId = aoCursor.getString(aoCursor.getColumnIndex(ContactsContract.Data.PHOTO_ID));
                loContactData.setHasPhoto(lsPhotoId != null);
            }

        } else
            Log.d(LOG_TAG, "Sent cursor is NULL or Empty");

        return loContactData;
    }

    /**
     * Finds contact using an id from map (caching)
     * of ids and contacts.
     *
     * @param aiContactID is the id for the contact.
     * @return returns the cached contact data.
     */
    @Override
    public ContactData getCachedContactById(int aiContactID) {
        // Reads only the map from the latest load, with no provider query, so it returns null
        // before a load or after requestContactsUpdate has cleared the map.
        return mContactIdToContactData.get(aiContactID, null);
    }

    /**
     * Finds contact using an id.
     *
     * @param aiContactID is the id for the contact.
     * @return returns the contact data.
     */
    @Override
    public ContactData getContactById(int aiContactID) {
        // Two steps: a base query for id, name and photo, then the detail queries; an unknown or
        // negative id gives null.
        ContactDataBase loContactDataBase = getBaseContactById(aiContactID);
        return getContactDataFromBaseContactData(loContactDataBase);
    }

    @Override
    public ContactData getContactByName(String displayName) {
        // The binary search needs the loaded list and a name; the match is then re-read from the
        // provider.
        if( displayName == null || mContacts == null )
            return null;

        int spot = searchContacts(displayName, 0, mContacts.size() - 1);

        if( spot < 0 )
            return null;

        return getContactDataFromBaseContactData(getBaseContactById(mContacts.get(spot).getId()));
    }

    // Binary search by display name in the sorted contact list
    private int searchContacts(String val, int min, int max) {
        // Recursive binary search over the inclusive range [min, max]; it returns the index of
        // some element equal to val ignoring case, or -1. A null display name counts as smaller
        // than val. For [Al, Bo, Cy] and "Cy", the middle "Bo" is smaller, so the range becomes
        // [2, 2], which matches and returns 2.
        if(min > max) return -1;

        int middlePoint = (min + max) /2;
        int difference = -1;
        if(mContacts.get(middlePoint).getDisplayName() != null)
            difference = mContacts.get(middlePoint).getDisplayName().compareToIgnoreCase(val);

        if(difference != 0 ){
            if(difference > 0){
                // Searching the left half: the returned index, or -1, is passed up unchanged.
                middlePoint = searchContacts(val, min, middlePoint - 1);
            }
            else {
                middlePoint = searchContacts(val, middlePoint + 1, max);
            }
        }

        return middlePoint;
    }

    /**
     * Finds name of a contact given the contact id.
     *
     * @param aiContactID is the id for the contact.
     * @return returns the display name.
     */
    @Override
    public String getContactNameById(int aiContactID) {
        // Empty when the contact is not found; a row whose DISPLAY_NAME is null returns null.
        String lsContactName = "";

        Cursor lCursor = null;
        try {
            lCursor = getContactCursorByID(aiContactID);
            if (lCursor != null)
                if (lCursor.moveToFirst()) {
                    lsContactName = lCursor.getString(lCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                }
        } finally {
            if (lCursor != null && !lCursor.isClosed())
                lCursor.close();
        }
        return lsContactName;
    }

    /**
     * Returns ring tone given an id.
     *
     * @param aiContactId the id for associated contact.
     * @return returns the ring tone.
     */
    @Override
    public String  getRingTone(int aiContactId) {
        String lsRingTone = null;
        // A negative id, which is what a failed number lookup produces, logs an error and returns
        // null; a contact with no custom ringtone also gives null.
        if (aiContactId < 0) {
            Log.e(LOG_TAG, "getRingTone: Invalid value of contact id " + aiContactId);
        } else {
            Uri lContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aiContactId);
            String [] loColumns = new String[] { ContactsContract.Contacts.CUSTOM_RINGTONE };
            Cursor lCursor = null;
            try {
                lCursor = mContext.getContentResolver().query(lContactUri, loColumns, null, null, null);
                if (lCursor != null && lCursor.moveToFirst()) {
                    lsRingTone = lCursor.getString(lCursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));
                }
            } finally {
                if (lCursor != null && !lCursor.isClosed())
                    lCursor.close();
            }
        }
        return lsRingTone;
    }

    /**
     * Finds ring tone given a number.
     *
     * @param aoContactNumber the number of the associated contact.
     * @return returns the ring tone.
     */
    @Override
    public String  getRingTone(String aoContactNumber) {
        // A number that matches no contact gives -1, which the int overload rejects, returning
        // null.
        int contactId = getContactID(aoContactNumber);
        return getRingTone(contactId);
    }

    /**
     * Finds contact id given the number.
     *
     * @param aoContactNumber the number associated with contact.
     * @return returns the contact id.
     */
    @Override
    public synchronized int getContactID(String aoContactNumber) {
        // Synchronized on the controller, like getPhoneNumbers, so a lookup waits while the number
        // trie is being rebuilt.
        if (aoContactNumber == null)
            return -1;
        boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);
        String askedWithDomain = new String(aoContactNumber.trim());
        String askedWithoutDomain = new String(aoContactNumber.trim());
        // Without the domain, only the part before '@' is kept: "1001@host" becomes "1001".
        if (aoContactNumber != null && aoContactNumber.contains("@")) {
            askedWithoutDomain = Utils.getPartBeforeAtSign(aoContactNumber);
        }

        // sanitizeNumber strips '+', spaces, '-' and parentheses: "+1 (23) 45-6" becomes "123456".
        String sanitizeAskedNumberWithDomain     = sanitizeNumber(askedWithDomain);
        String sanitizeAskedNumberWithoutDomain     = sanitizeNumber(askedWithoutDomain);
        int contact_id = -1;
        if(aoContactNumber != null && aoContactNumber.trim().length() > 0)
            aoContactNumber = aoContactNumber.trim();
        long did;
        Integer cid;
        // The whole lookup, provider fallback included, runs only with the trie loaded; before
        // that the method returns -1.
        if (mPhoneNumbers != null) {
            PhoneNumberData tData = mController.getPhoneCtrl().getEvents().getPhoneNumber(aoContactNumber);
            if (tData != null) {
                if (tData.getCountryCode() > -1)
                    aoContactNumber = tData.getLookupNumber();
            }
            // First pass: the normalized number; the first data id that maps to a contact wins.
            c_vector_long results = mPhoneNumbers.lookup(aoContactNumber, PHONENUMBER_LOOKUP_FULL);
            for (int i = 0; (results != null && results.size() > i); i++) {
                did = results.get(i);
                cid = mPhoneDataIDToContactID.get(did);
                if (cid == null)
                    continue;
                contact_id = cid;
                break;
            }
            // Try again with or without the domain, depending on the setting
            if(!showUriDomain && (-1 == contact_id)) {
                // Second pass when the domain is hidden: the trimmed input with its domain.
                c_vector_long results2 = mPhoneNumbers.lookup(askedWithDomain, PHONENUMBER_LOOKUP_FULL);
                for (int i = 0; (results2 != null && results2.size() > i); i++) {
                    did = results2.get(i);
                    cid = mPhoneDataIDToContactID.get(did);
                    if (cid == null)
                        continue;
                    contact_id = cid;
                    break;
                }
            } else if(showUriDomain && (-1 == contact_id)) {
                // Second pass when the domain is shown: the input cut at '@'.
                c_vector_long results2 = mPhoneNumbers.lookup(askedWithoutDomain, PHONENUMBER_LOOKUP_FULL);
                for (int i = 0; (results2 != null && results2.size() > i); i++) {
                    did = results2.get(i);
                    cid = mPhoneDataIDToContactID.get(did);
                    if (cid == null)
                        continue;
                    contact_id = cid;
                    break;
                }
            }
            // Still nothing? Try one more
            if(-1 == contact_id) {
                // Third pass: the sanitized input with the domain, and then, only while domains
                // are shown, the sanitized input without it.
                results = mPhoneNumbers.lookup(sanitizeAskedNumberWithDomain, PHONENUMBER_LOOKUP_FULL);
                for (int i = 0; (results != null && results.size() > i); i++) {
                    did = results.get(i);
                    cid = mPhoneDataIDToContactID.get(did);
                    if (cid == null)
                        continue;
                    contact_id = cid;
                    break;
                }
                // Try again without the domain, if enabled as a setting
                if(showUriDomain && (-1 == contact_id)) {
                    c_vector_long results2 = mPhoneNumbers.lookup(sanitizeAskedNumberWithoutDomain, PHONENUMBER_LOOKUP_FULL);
                    for (int i = 0; (results2 != null && results2.size() > i); i++) {
                        did = results2.get(i);
                        cid = mPhoneDataIDToContactID.get(did);
                        if (cid == null)
                            continue;
                        contact_id = cid;
                        break;
                    }
                }
            }
            // The last resort is a phone-lookup query with the normalized number; the id of its
            // first row is taken.
            if (contact_id == -1) {
                Cursor lCursor = null;
                try {
                    lCursor = getCursorByNumber(aoContactNumber);
                    if (lCursor != null && lCursor.moveToFirst())
                        contact_id = getContactIDFromCursorColumnFaster(lCursor);
                } finally {
                    if (lCursor != null && !lCursor.isClosed())
                        lCursor.close();
                }
            }
        }
        return contact_id;
    }

    /**
     * Produces one pair for every string the trie stores under aiType for each data id of the
     * contact; without the trie the list is empty. The contact comes from the cache when possible,
     * and otherwise from a provider query, which may give null.
     */
    private ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int aiContactId, int aiType){
        ArrayList<ContactDataPhoneNumberPair> result = new ArrayList<ContactDataPhoneNumberPair>();
        ContactData cd = mContactIdToContactData.get(aiContactId, null);
        if (cd == null)
            cd = getContactById(aiContactId);
        if (mPhoneNumbers != null) {
            ArrayList<Long> idList = mContactIDToPhoneDataID.get(aiContactId);
            if(idList != null)
            {
                for(int idx = 0, idxEnd = idList.size(); idx < idxEnd; idx++)
                {
                    Long dataID = idList.get(idx);
                    c_vector_std_string tList = mPhoneNumbers.get(dataID, aiType);
                    if (tList == null)
                        continue;
                    for(int i = 0, iEnd = (int)tList.size(); i < iEnd; i++)
                    {
                        // Subtype defaults to 0 and the label to null when the data id has no
                        // entry.
                        int subType = mPhoneDataIDToSubtype.get(dataID, 0);
                        PhoneNumber tPhoneNumber = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subType, tList.get(i), false, mPhoneDataIDToLabel.get(dataID), dataID);
                        ContactDataPhoneNumberPair tPair = new ContactDataPhoneNumberPair(cd, tPhoneNumber);
                        result.add(tPair);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns list of phone numbers that belong to the
     * same contact.
     *
     * @param aiContactId is the associated id of the contact containing the phone numbers
     * @return returns the phone numbers
     */
    @Override
    public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int aiContactId){
        return getPhoneNumbersForContact(aiContactId, PHONENUMBER_LOOKUP_FULL);
    }

    @Override
    public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int aiContactId){
        return getPhoneNumbersForContact(aiContactId, PHONENUMBER_LOOKUP_FORMATTED);
    }

    // get phone number for dataID
    @Override
    public String getPhoneNumberForDataId(long dataId) {
        // Returns the number as stored (the first PHONENUMBER_LOOKUP_ORIGINAL string), or null
        // when the trie is not loaded or has no entry.
        String lsPhoneNumber = null;
        if (mPhoneNumbers != null) {
            c_vector_std_string tList = mPhoneNumbers.get(dataId, PHONENUMBER_LOOKUP_ORIGINAL);
            if (tList != null && tList.size() > 0L) {
                lsPhoneNumber = tList.get(0);
            }
        }
        return lsPhoneNumber;
    }

    @Override
    public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String filter, int maxResults) {
        // Two passes share the maxResults budget. First, prefixes of the PHONENUMBER_LOOKUP_FULL
        // forms; with 10 allowed and 4 found, the second query may add 6. A data id found by both
        // passes appears twice.
        ArrayList<ContactDataPhoneNumberPair> tPhoneList = new ArrayList<ContactDataPhoneNumberPair>();
        if (mPhoneNumbers != null) {
            c_vector_pair_long_string tList = mPhoneNumbers.prefixWithValue(filter, PHONENUMBER_LOOKUP_FULL, maxResults);
            for (int i = 0; i < tList.size(); i++)
                tPhoneList.add(createContactDataPhoneNumberPair(Long.valueOf(tList.get(i).getFirst()), PhoneNumber.EPhoneNumberType.ePhoneNumber));
            final int maxResultsLeft = maxResults - tPhoneList.size();
            if (maxResultsLeft >= 1) {
                String tFilter = filter;
                // a filter starting with a digit is treated as keypad input
                if( !tFilter.isEmpty() && Character.isDigit(tFilter.charAt(0))) {
                    tFilter = PhoneNumberUtils.convertKeypadLettersToDigits(tFilter);
                }
                if (!tFilter.isEmpty()) {
                    tList = mPhoneNumbers.prefixWithValue(tFilter, -2, maxResultsLeft);
                    for (int i = 0; i < tList.size(); i++)
                        tPhoneList.add(createContactDataPhoneNumberPair(Long.valueOf(tList.get(i).getFirst()), PhoneNumber.EPhoneNumberType.ePhoneNumber));
                }
            }
        }
        return tPhoneList;
    }

    /**
     * Returns null for a null data id. An unmapped data id gives contact id -1, and the pair then
     * carries whatever getContactById(-1) returns, which is null.
     */
    private ContactDataPhoneNumberPair createContactDataPhoneNumberPair(Long dataId, PhoneNumber.EPhoneNumberType aType) {
        ContactDataPhoneNumberPair tPair = null;
        if (dataId != null) {
            int subType = mPhoneDataIDToSubtype.get(dataId, 0);
            String number = null;
            c_vector_std_string phonenumberList = mPhoneNumbers.get(dataId, PHONENUMBER_LOOKUP_ORIGINAL);
            if (phonenumberList != null && phonenumberList.size() > 0L) {
                number = phonenumberList.get(0);
            }
            String label = mPhoneDataIDToLabel.get(dataId);
            PhoneNumber tPhoneNumber = new PhoneNumber(aType, subType, number, false, label, dataId);
            int contactId = mPhoneDataIDToContactID.get(dataId, -1);
            ContactData tContact = mContactIdToContactData.get(contactId, null);
            if (tContact == null)
                tContact = getContactById(contactId);
            tPair = new ContactDataPhoneNumberPair(tContact, tPhoneNumber);
        }
        return tPair;
    }

    /**
     * Retrieves the phone number for contact set by user as default number.
     *
     * @param aContact is the contact in question.
     * @return is the default number.
     */
    @Override
    public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo aContact) {
        // Three levels. First, the contact's primary number looked up in the trie, accepted only
        // when that data id belongs to this contact. Then the contact's first data id in the trie.
        // Then the first phone carried by aContact.
        PhoneNumber ret = null;
        if (mPhoneNumbers != null && aContact.containsPrimaryNumber()) {
            c_vector_long res = mPhoneNumbers.lookup(aContact.getPrimaryNumber(), -1);
            for (int i = 0; (res != null && res.size() > i); i++) {
                long dataId = res.get(i);
                int contactId = mPhoneDataIDToContactID.get(dataId, -1);
                if (contactId == aContact.getId()) {
                    ret = getPhoneNumberFromDataId(dataId);
                    break;
                }
            }
        }
        ArrayList<Long> phoneIds = mContactIDToPhoneDataID.get(aContact.getId());
        if (ret == null && phoneIds != null && phoneIds.size() > 0) {
            ret = getPhoneNumberFromDataId(phoneIds.get(0));
        }
        if (ret == null) {
            final ArrayList<PhoneNumber> listOfPhones = aContact.getPhones();
            if (listOfPhones != null && !listOfPhones.isEmpty()) {
                ret = listOfPhones.get(0);
            }
        }
        return ret;
    }

    /**
     * Null when the trie stores no PHONENUMBER_LOOKUP_ORIGINAL form for the data id; subtype and
     * label default as in the other builders.
     */
    private PhoneNumber getPhoneNumberFromDataId(long dataId) {
        int subType = mPhoneDataIDToSubtype.get(dataId, 0);
        String number = null;
        c_vector_std_string res = mPhoneNumbers.get(dataId, PHONENUMBER_LOOKUP_ORIGINAL);
        if (res != null && res.size() > 0L)
            number = res.get(0);
        return (number != null) ? new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, subType, number, false, mPhoneDataIDToLabel.get(dataId), dataId) : null;
    }

    /**
     * Retrieves contact based on number
     *
     * @param aoContactNumber is phone number of a contact.
     * @return the base contact data of the contact with phone passed as argument, can be null.
     */
    @Override
    public ContactDataBase getBaseContactDataForNumber(String aoContactNumber) {
        // A number that matches nothing gives -1, which getBaseContactById turns into null.
        int lContactID = getContactID(aoContactNumber);
        ContactDataBase loContactData = getBaseContactById(lContactID);

        return loContactData;
    }

    /**
     * Retrieves contact based on number
     *
     * @param aoContactNumber is phone number of a contact.
     * @return contact data of the contact with phone passed as argument, can be null.
     */
    @Override
    public ContactData getContactByNumber(String aoContactNumber) {
        // On a miss it retries once with the leading '+' toggled: "+123" is retried as "123" and
        // "123" as "+123"; single-character input is not retried.
        int lContactID = getContactID(aoContactNumber);
        if (lContactID == -1) {
            if (aoContactNumber != null && aoContactNumber.length() > 1) {
                if (aoContactNumber.startsWith("+")) {
                    lContactID = getContactID(aoContactNumber.substring(1));
                } else {
                    lContactID = getContactID("+" + aoContactNumber);
                }
            }
        }
        return getContactById(lContactID);
    }

    /**
     * Verifies whether SIP Address is only numeric or
     * if it contains some characters as well.
     *
     * @param asPhone is the SIP Address to verify.
     * @return true if the address equals its acceptable phone number form.
     */
    @Override
    public boolean isOnlyNumericSip(String asPhone) {
        // True only for non-blank input that equals its Validator-accepted phone form ignoring
        // case, so any character that the validator strips makes it false.
        boolean lbReturnValue = false;

        String lsNumericPhone = Validator.getAcceptablePhoneNumber(asPhone);
        if (!(asPhone.trim().equals(""))) {
            if (lsNumericPhone.equalsIgnoreCase(asPhone)) {
                lbReturnValue = true;
            }
        }
        return lbReturnValue;
    }

    /** Deletes contact from the database.
     *
     * @param aiContactID is the id of the contact to be deleted.
     * @return 1 when deleted, 2 when deleted and its extension is shared, 0 otherwise.
     */
    @Override
    public int deleteContactById(int aiContactID) {
        // Order matters: the extension and the softphone owners are read before deleteExtension
        // and deleteAllSoftphonesForUser remove them. More than one owner means the extension is
        // shared, which turns a successful delete into return code 2.
        ContentResolver cr = mContext.getContentResolver();
        Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aiContactID);
        boolean returnValue = true;
        boolean thereIsDuplicate = false;
        int returnCode;
        try {
            String uri = ContactsDB.get().getExtensionForUser(aiContactID);
            ArrayList<Integer> ids = ContactsDB.get().getUserIdForSoftphone(uri);
            if(ids.size() > 1) {
                thereIsDuplicate = true;
            }

            // With RCS on, capability state is dropped before the provider delete runs.
            if(mSettingsCtrl.getBool(ESetting.FeatureRCS)) {
                Controllers.get().rcsCapability.removeContact(aiContactID);
            }

            // A zero delete count yields code 0, but the ContactsDB entries and the in-memory list
            // entries are still removed below.
            final int deletedCount = cr.delete(personUri, null, null);
            if (deletedCount > 0)
                returnCode = 1;
            else{
                returnValue = false;
                returnCode = 0;
            }

            if(returnValue && thereIsDuplicate){
                returnCode = 2;
            }
            ContactsDB.get().deleteAllSoftphonesForUser(aiContactID);
            ContactsDB.get().deleteExtension(aiContactID);

            // The loop stops on the first contact with the id, and iter.remove then removes the
            // element last returned by next, which is that match.
            if(mContacts != null) {
                boolean found = false;
                ListIterator<ContactData> iter = mContacts.listIterator();
                while(iter.hasNext()){
                    ContactData cd = iter.next();
                    if(cd.getId() == aiContactID){
                        found = true;
                        break;
                    }
                }

                if(found){
                    iter.remove();
                }

                Log.e(LOG_TAG, "delete: " + mContacts.size());
            }

            if(mSearchContacts != null){
                boolean found = false;
                ListIterator<ContactData> iter = mSearchContacts.listIterator();
                while(iter.hasNext()){
                    ContactData cd = iter.next();
                    if(cd.getId() == aiContactID){
                        found = true;
                        break;
                    }
                }

                if(found){
                    iter.remove();
                }
            }
            // A background reload follows, or, if a load is already running, it is marked to
            // restart once.
            updateContactsInBackground();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Unable to delete contact, id = " + aiContactID, e);
            returnCode = 0;
        }
        return returnCode;
    }

    /**
     * Retrieves the extension and domain associated with a contact given his id.
     *
     * @param aId is the contact id.
     * @return extension+domain (or null if none) found for contact.
     */
    @Override
    public String getExtensionAndDomainForUser(int aId)
    {
        return ContactsDB.get().getExtensionWithDomainForUser(aId);
    }

    /**
     * Returns the cursor of all contacts, loading the contact list,
     * the display name trie and the id map when no valid cursor is cached.
     *
     * @param asFilterText is not used.
     */
    @Override
    public Cursor getCursorBriaContacts(String asFilterText) {
        // A cached cursor that is closed or empty is discarded, so an empty contact set queries
        // again on every call. The filter argument is ignored.
        Tracer.start("getCursorBriaContacts");
        if (mContactsCursor != null && (mContactsCursor.isClosed() || mContactsCursor.getCount() < 1)) {
            mContactsCursor = null;
        }

        if (mContactsCursor == null){
            mContactsCursor = getCursorBriaContacts_new();
            // Under mConvertLock the list, the display-name trie and the id map are rebuilt
            // together. The trie positions index the shallow clone, so later removals from
            // mContacts do not shift them.
            synchronized (mConvertLock) {
                mContacts = convertCursorToList(mContactsCursor);
                ArrayList<ContactData> cloneCollection = getClonedContacts(mContacts);
                createDisplayNameTrie(cloneCollection);
                mContactIdToContactData.clear();
                for(int i=0; i < cloneCollection.size(); i++){
                    ContactData tData = cloneCollection.get(i);
                    mContactIdToContactData.put(tData.getId(), tData);
                }
            }
        }

        // Runs on every call, cached cursor or not, so a group selection change is applied here
        // even without a reload.
        refreshGroupsFilteredContacts();

        Tracer.stop();
        return mContactsCursor;
    }

    private ArrayList<ContactData> getClonedContacts(ArrayList<ContactData> original){
        // Shallow copy: the list is new, but it holds the same ContactData objects as the
        // original.
        ArrayList<ContactData> cloneList = (ArrayList<ContactData>) original.clone();

        return cloneList;
    }

    /**
     * Creates a trie containing the search keys from
     * collection passed as argument.
     */
    private void createDisplayNameTrie(List<ContactData> aoList)
    {
        // Each name is lower-cased with the default locale and split on runs of spaces, and each
        // token becomes one entry (position, token, formatted flag). At position 3, "Ann Marie
        // Lee" adds (3,"ann"), (3,"marie") and (3,"lee").
        long startTime = new java.util.Date().getTime();
        c_vector_long tIDList = new c_vector_long();
        c_vector_std_string tNameList = new c_vector_std_string();
        c_vector_int tFlagList = new c_vector_int();
        ContactData contact;
        String name;
        String[] array;
        ListIterator<ContactData> listIterator = aoList.listIterator();
        int size = aoList.size();
        mContactIds = new int[size];
        int i, z;
        for(i = 0, z = 0; listIterator.hasNext(); i++, z = 0)
        {
            contact = listIterator.next();
            // Every contact gets a slot in mContactIds, even when an empty name adds no tokens, so
            // trie positions and slots stay aligned.
            mContactIds[i] = contact.getId();
            name = contact.getDisplayName();
            if((name == null) || (TextUtils.isEmpty(name)))
                continue;
            // The limit of -1 keeps empty trailing pieces, and a leading space gives an empty
            // first piece; both are skipped by the emptiness check below.
            array = name.toLowerCase(Locale.getDefault()).split("[ ]+", -1);
            for(z = 0; z < array.length; z++)
            {
                if(TextUtils.isEmpty(array[z]))
                    continue;
                tIDList.add(i);
                tNameList.add(array[z]);
                tFlagList.add(PHONENUMBER_LOOKUP_FORMATTED);
            }
        }

        // Create the trie
        mContactDisplayNames = new TrieWrapperWrapper();
        // A new trie replaces the old one whole, so concurrent searches use either the old or the
        // new index.
        mContactDisplayNames.set(tIDList, tNameList, tFlagList);
        Log.v(LOG_TAG, "Finished loading display names. Took " + (new java.util.Date().getTime() - startTime));
    }

    /**
     * Negative ids and query exceptions give null. Rows are ordered by data id, so duplicate
     * removal in getPhoneNumbersForContactID keeps the earliest row.
     */
    private Cursor getPhoneCursorByContactID(long aiContactID) {
        Cursor loCursor = null;
        if (aiContactID >= 0) {
            String [] loColumns = new String[] { ContactsContract.CommonDataKinds.Phone._ID,
                                                 ContactsContract.CommonDataKinds.Phone.TYPE,
                                                 ContactsContract.CommonDataKinds.Phone.NUMBER,
                                                 ContactsContract.CommonDataKinds.Phone.LABEL
                                            };

            // Get phone cursor for contact
            try {
                loCursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                                               loColumns,
                                                               ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                                                               + "="
                                                               + aiContactID,
                                                               null,
                                                               ContactsContract.CommonDataKinds.Phone._ID);
            } catch (Exception ex) {}
        }

        return loCursor;
    }

    /**
     * Picks the structured-name rows of one contact, with the MIMETYPE literal quoted inside the
     * selection; only given and family names are projected.
     */
    private Cursor getStNameCursorByContactID(long aiContactID) {
        Cursor loCursor = null;
        if (aiContactID >= 0) {
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append(ContactsContract.Data.CONTACT_ID + "=" + aiContactID);
            selectionBuilder.append(" AND " + ContactsContract.Data.MIMETYPE + "='" +  ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'");

            String [] loColumns = new String[] { ContactsContract.Data.DATA2,
                    ContactsContract.Data.DATA3};

            // Get structured name cursor for contact
            try {
                loCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                                               loColumns,
                                                               selectionBuilder.toString(),
                                                               null,
                                                               ContactsContract.Data._ID);
            } catch (Exception ex) {}
        }

        return loCursor;
    }

    /**
     * DATA1 of the first organization row is the company name; with no row or on failure the
     * result is an empty string, and a null field returns null.
     */
    private String getOrganizationForContactId(long aiContactID) {
        String lsReturnValue = "";

        String lsSelection = String.format("(%s = ?) and (%s = ?)", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE);
        String[] loSelectionArgs = new String[] { String.valueOf(aiContactID), ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE };
        String[] columns = new String[] { ContactsContract.Data.DATA1 };

        Cursor lCur = null;
        try {
            lCur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, lsSelection, loSelectionArgs, null);

            if (lCur != null && lCur.moveToFirst()) {
                lsReturnValue = lCur.getString(lCur.getColumnIndex(ContactsContract.Data.DATA1));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        } finally {
            if (lCur != null && !lCur.isClosed()) {
                lCur.close();
            }
        }

        return lsReturnValue;
    }

    /**
     * Rows are ordered by DATA2 (the email type), and the first address is returned; with no row
     * or on failure the result is an empty string.
     */
    private String getEmailForContactId(long aiContactID) {
        String lsReturnValue = "";

        String lsSelection = String.format("(%s = ?) and (%s = ?)", ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE);
        String[] loSelectionArgs = new String[] { String.valueOf(aiContactID), ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };
        String[] columns = new String[] { ContactsContract.CommonDataKinds.Email.DATA };

        Cursor lCur = null;
        try {
            lCur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, columns, lsSelection, loSelectionArgs, ContactsContract.Data.DATA2);

            if (lCur != null && lCur.moveToFirst()) {
                lsReturnValue = lCur.getString(lCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "", e);
        } finally {
            if (lCur != null && !lCur.isClosed()) {
                lCur.close();
            }
        }

        return lsReturnValue;
    }

    /**
     * The MIMETYPE value from PhoneNumber is concatenated without quotes, so getPhoneNumberType
     * must already return a usable SQL literal. The query only runs from GINGERBREAD on.
     */
    private Cursor getSipAddressCursorByContactID(long aiContactID) {
        Cursor loCursor = null;
        if (aiContactID >= 0 && Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append(ContactsContract.Data.CONTACT_ID + "=" + aiContactID);
            selectionBuilder.append(" AND " + ContactsContract.Data.MIMETYPE + " = " +  PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType());

            String [] loColumns = new String[] { ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,
                    ContactsContract.Data.DATA2,
                    ContactsContract.Data.DATA3};

            // Get SIP address cursor for contact
            try {
                loCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                                               loColumns,
                                                               selectionBuilder.toString(),
                                                               null,
                                                               ContactsContract.Data._ID);
            } catch (Exception ex) {}
        }

        return loCursor;
    }

    private Cursor getDataCursorByPhoneNumber(Context aoContext, String aoContactNumber) {
        Cursor loCursor = null;
        // The selection from PhoneNumber is given the number as its only argument, so it must
        // contain exactly one placeholder; invalid numbers skip the query and return null.
        final String WHERE = PhoneNumber.get_FIND_BY_PHONE(aoContactNumber);
        Uri uri_data ;
        uri_data = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "");
        final String[] PROJECTION = new String[] { ContactsContract.Data.CONTACT_ID };

        if (Validator.isValidPhoneNumber(aoContactNumber))
        {
            try {
                loCursor = aoContext.getContentResolver().query(uri_data, PROJECTION, WHERE, new String[] { aoContactNumber}, null);
            } catch (Exception ex)
            {
            }
        }

        return loCursor;
    }

    //do not cache this cursor, the contact could be changed in other view (collection cursor) at the same time
    private synchronized Cursor getContactCursorByID(long aiContactID) {
        // Synchronized so concurrent id lookups do not interleave. Without permission or for a
        // negative id it returns null, and the second attempt asks for all columns when the
        // projection is rejected.
        Cursor loCursor = null;

        if(!hasReadContactPermission()) return null;

        if (aiContactID < 0)
            return loCursor;

        String lsWhere = String.format("%s = ?", ContactsContract.Data.CONTACT_ID);
        String[] lsParams = new String[] { String.valueOf(aiContactID) };
        String [] loColumns = new String[] {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Data.RAW_CONTACT_ID,
                ContactsContract.Data._ID,
                ContactsContract.Data.DISPLAY_NAME,
                ContactsContract.Data.PHOTO_ID
        };

        try {
            // 1st attempt with projection
            loCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, loColumns, lsWhere, lsParams, null);
        } catch (Exception ex) {}

        if (loCursor == null) {
            try {
                // 2nd attempt without projection
                loCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null
                                                               , lsWhere, lsParams, null);
            } catch (Exception ex) {}
        }

        return loCursor;
    }

    private ArrayList<Integer> getSipAddressCursor() {
        // Returns the contact id of every SIP-address row whose display name is set, ordered by
        // contact id, with repeats kept. Without permission the list is empty, and before
        // GINGERBREAD the result is null.
        ArrayList<Integer> ids = new ArrayList<Integer>();

        if(!hasReadContactPermission()) return ids;

        Cursor loCursor = null;
        if (Utils.isCompatible(Build.VERSION_CODES.GINGERBREAD)) {
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append(ContactsContract.Data.MIMETYPE);
            selectionBuilder.append(" = ");
            selectionBuilder.append(PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType());
            selectionBuilder.append(" AND ");
            selectionBuilder.append("(" + ContactsContract.Contacts.DISPLAY_NAME + " IS NOT NULL)");
            selectionBuilder.append(" AND ");
            selectionBuilder.append("(" + ContactsContract.Contacts.DISPLAY_NAME + "<> '')");

            String [] loColumns = new String[] { ContactsContract.Data.DATA1,
                    ContactsContract.Data.CONTACT_ID };

            // Get SIP address cursor for all contacts
            try {
                loCursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                                                               loColumns,
                                                               selectionBuilder.toString(),
                                                               null,
                                                               ContactsContract.Data.CONTACT_ID);
                if (loCursor != null) {
                    if(loCursor.moveToFirst()){
                        ids.add(loCursor.getInt(loCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));

                        while(loCursor.moveToNext())
                        {
                            ids.add(loCursor.getInt(loCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
                        }
                    }
                }
            } finally {
                if (loCursor != null && !loCursor.isClosed())
                    loCursor.close();
            }
        }
        else
        {
            ids = null;
        }

        return ids;
    }

    // Returns the structured name rows (one per contact) that match the selection
    private Cursor getCursorWithFirstName(String rawCols)   {
           // Two queries. The first finds each contact's structured-name rows ordered by contact
           // id and keeps the first row id per contact; the second fetches only those rows. Rows
           // (c4,d10), (c4,d12), (c7,d15) give the ids "10,15".
           Cursor loCursor = null;

           //Get the first structured name data id of each contact
           Cursor idsCursor = mContext.getContentResolver().query(
                   ContactsContract.Data.CONTENT_URI,
                   new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data._ID },
                   rawCols + " AND " + ContactsContract.Data.MIMETYPE + "='" +  ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                   null,
                   ContactsContract.Data.CONTACT_ID + " COLLATE LOCALIZED ASC");

           if(idsCursor != null && idsCursor.moveToFirst()) {
               StringBuilder idsBuilder = new StringBuilder();
               try {
                   long previousId = -1;
                   int contactIdColumnIdx = idsCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                   //need the _id here!
                   int columnIndex = idsCursor.getColumnIndex(ContactsContract.Data._ID);
                   do {
                       long currentId = idsCursor.getLong(contactIdColumnIdx);
                       if(currentId != previousId) {
                           previousId = currentId;
                           long id = idsCursor.getLong(columnIndex);
                           idsBuilder.append(id).append(",");
                       }
                   } while(idsCursor.moveToNext());
               } finally {
                   if(idsCursor != null) idsCursor.close();
               }

               String ids = "";
               if(idsBuilder.length() > 0) {
                   ids = idsBuilder.substring(0, idsBuilder.length() - 1);
               }

               // Both queries repeat the caller's selection and the MIMETYPE filter; the second is
               // unsorted, and convertCursorToList sorts the rows afterwards.
               String idSelec = ContactsContract.Data._ID + " in (" + ids + ")";

               try {
                   String[] mColumns;
                   if( mUsePhoneticNames )
                   {
                       mColumns = new String[] {
                                          ContactsContract.Data._ID,
                                          ContactsContract.Data.CONTACT_ID,
                                          ContactsContract.Data.RAW_CONTACT_ID,
                                          ContactsContract.Data.DISPLAY_NAME,
                                          ContactsContract.Data.PHOTO_ID,
                                          ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                          ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                          ContactsContract.CommonDataKinds.StructuredName.PHONETIC_GIVEN_NAME,
                                          ContactsContract.CommonDataKinds.StructuredName.PHONETIC_FAMILY_NAME,
                                          ContactsContract.Contacts.LOOKUP_KEY
                                    };
                   }
                   else
                   {
                       mColumns = new String[] {
                                          ContactsContract.Data._ID,
                                          ContactsContract.Data.CONTACT_ID,
                                          ContactsContract.Data.RAW_CONTACT_ID,
                                          ContactsContract.Data.DISPLAY_NAME,
                                          ContactsContract.Data.PHOTO_ID,
                                          ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                                          ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                                          ContactsContract.Contacts.LOOKUP_KEY
                                    };
                   }

                   // In phonetic mode the row also carries the phonetic given and family names,
                   // which the row parser prefers for the sort keys.
                   loCursor = mContext.getContentResolver().query
                          (ContactsContract.Data.CONTENT_URI,
                          mColumns,
                          rawCols + " AND " + idSelec + " AND " + ContactsContract.Data.MIMETYPE + "='" +  ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                          null,
                          null);
               } catch(Exception ex) {
                   Log.w(LOG_TAG, "Query failed - " + ex);
               }

           } else {
               Log.w(LOG_TAG, "No any raw contact found that matches the criterion.");
               if(idsCursor != null) idsCursor.close();
           }
           return loCursor;
    }

    /**
     * Finds contact using a number.
     *
     * @param aoContactNumber is phone number of a contact.
     * @return returns the cursor of the contacts containing the number.
     */
    private Cursor getCursorByNumber(String aoContactNumber) {
        Cursor result = null;
        Uri uri;
        ContentResolver cr;

        // Without the domain setting, only the part before '@' is looked up
        boolean showUriDomain = mSettingsCtrl.getBool(ESetting.ShowUriDomain);

        // With domains hidden, the input is cut at the first '@' when it is not the first
        // character: "1001@host" becomes "1001". Blank input returns null.
        if (showUriDomain == false) {
            int liRemoveFrom = aoContactNumber.indexOf("@");
            if (liRemoveFrom > 0) {
                aoContactNumber = (String) aoContactNumber.subSequence(0, liRemoveFrom);
            }
        }
        if(aoContactNumber != null && aoContactNumber.trim().length() > 0)
            aoContactNumber = aoContactNumber.trim();
        else
            return null;

        // The number is appended to the phone-lookup filter URI as a path segment; that provider
        // matches numbers in its own way instead of comparing strings exactly.
        uri = Uri.parse(ContactsContract.PhoneLookup.CONTENT_FILTER_URI
                + "/" + aoContactNumber);
        cr = mContext.getContentResolver();

        String [] loColumns = new String[] { ContactsContract.Data._ID, ContactsContract.Data.DISPLAY_NAME };

        try {
            result = cr.query(uri, loColumns, null, null, null);
        } catch (Exception ex) {}

        // Only a failed or null phone lookup falls back to the data query; an empty result is
        // returned as is.
        if (result == null) {
            result = getDataCursorByPhoneNumber(mContext, aoContactNumber);
        }
        return result;
    }

    /**
     * Fires an event to the observers every time list of contacts changes.
     */
    private void fireOnContactListChanged() {
        // Observers are notified through the base class notifyObserver; the two events below work
        // the same way.
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute(IContactsCtrlObserver aoObserver) {
                aoObserver.onContactListChanged();
            }
        });
    }

    /**
     * Fires an event to the observers every time a set of contacts with phone is found.
     */
    private void fireOnContactsWithPhoneCollected(final int result) {
        // Carries a result code: 2 is sent when collection finishes and 1 when it was interrupted.
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute(IContactsCtrlObserver aoObserver) {
                aoObserver.onContactsWithPhoneCollected(result);
            }
        });
    }

    /**
     * Fires an event to the observers every time phone number list updates
     */
    private void fireOnPhoneNumberListUpdated() {
        notifyObserver(new INotificationAction<IContactsCtrlObserver>() {
            @Override
            public void execute(IContactsCtrlObserver aoObserver) {
                aoObserver.onPhoneNumberListUpdated();
            }
        });
    }

    /**
     * Gets the localizable subtype string of the contact's phone
     * whose sanitized number equals the given number.
     *
     * @param aoContactNumber is phone number.
     * @param id is the contact id.
     * @return the subtype string or an empty string.
     */
    @Override
    public String getPhoneTypeForNumber(String aoContactNumber, int id) {
        // The candidates are the contact's regular phones, its softphones and its SIP address
        // (subtype 0). The first one whose Validator-sanitized form equals aContactNumber exactly
        // supplies the subtype string, so the caller must pass an already sanitized number.
        String osNumberType = "";
        ContactData contactData = getContactById(id);
        ContactFullInfo contact = new ContactFullInfo(contactData);
        PhoneNumber phoneFromLog = null;
        String numberTmp;
        ArrayList<PhoneNumber> phonesList = new ArrayList<PhoneNumber>();
        for (PhoneNumber tPhone : contact.getPhones()) {
            if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
                phonesList.add(tPhone);
        }
        for (PhoneNumber tPhone : contact.getSoftphones())
            phonesList.add(tPhone);

        if (!TextUtils.isEmpty(contact.getSipAddress())) {
            PhoneNumber phone = new PhoneNumber();
            phone.setMainType(PhoneNumber.EPhoneNumberType.eSipAddress);
            phone.setSubType(0);
            phone.setNumber(contact.getSipAddress());
            phonesList.add(phone);
        }

        for (int i = 0; i < phonesList.size(); i++) {
            PhoneNumber phoneTmp = phonesList.get(i);
            if (!TextUtils.isEmpty(phoneTmp.getNumber())) {
                numberTmp = Validator.getSanitizedPhoneNumber(phoneTmp.getNumber());
                if (aoContactNumber.equals(numberTmp)) {
                    phoneFromLog = phonesList.get(i);
                    break;
                }
            }
        }

        if ((phoneFromLog != null)) {
            osNumberType = phoneFromLog.getSubTypeString();
        }

        return osNumberType;
    }

    /**
     * Populates a given list with the phones of a contact.
     *
     * @param aiContactId is the contact id.
     * @param aoList is the  collection of numbers to fill.
     * @return the list of phones for given contact, or null if the query failed.
     */
    private List<PhoneNumber> getPhoneNumbersForContactID(long aiContactId, List<PhoneNumber> aoList) {
        // A failed phone query returns null and leaves aoList untouched; otherwise the caller's
        // list is cleared and refilled in place, which getContactDataFromBaseContactData relies on
        // to fill the contact's own phone list.
        List<PhoneNumber> lPhones = aoList;

        PhoneNumber phone;
        Cursor lCursor = getPhoneCursorByContactID(aiContactId);
        if (lCursor == null) {
            Log.e(LOG_TAG, "Cursor null!");
            return null;
        }

        if (lPhones == null) {
            lPhones = new ArrayList<PhoneNumber>();
        } else {
            lPhones.clear();
        }

        try {
            int DATAID_IDX = lCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
            int TYPE_IDX   = lCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            int ADDR_IDX   = lCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            int LABEL_IDX  = lCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
            // Type and number pairs already added are kept in one delimited string; after rows
            // (2,"123"), (2,"123"), (3,"123") it reads "||2 123||3 123||", and the second row is
            // skipped.
            String lAddedNumbers = "||";
            while (lCursor.moveToNext()) {
                String number = lCursor.getString(ADDR_IDX);
                if (!TextUtils.isEmpty(number)) {
                    int type = lCursor.getInt(TYPE_IDX);
                    long id = lCursor.getLong(DATAID_IDX);
                    String label = null;
                    // Only type 0 (custom) carries a label; other types keep a null label.
                    if (type == 0)
                        label = lCursor.getString(LABEL_IDX); // custom label
                    if (lAddedNumbers.indexOf("||" + type + " " + number + "||") == -1) { // remove duplicates from showing up
                        phone = new PhoneNumber(PhoneNumber.EPhoneNumberType.ePhoneNumber, type, number, false, label, id);
                        lPhones.add(phone);
                        lAddedNumbers += type + " " + number + "||";
                    }
                }
            }
        } finally {
            if (lCursor != null && !lCursor.isClosed())
                lCursor.close();
        }

        return lPhones;
    }

    @Override
    public Map<Integer, List<PhoneNumber>> getCollectedContactsWithPhone(){
        return mContactsWithPhone;
    }

    @Override
    public void collectContactsWithPhone() {
        // The map is cleared on the caller's thread and filled by a new thread, so
        // getCollectedContactsWithPhone can return a partly filled map until the event with code 2
        // arrives.
        if(mContactsWithPhone == null)
            mContactsWithPhone = new HashMap<Integer, List<PhoneNumber>>();

        mContactsWithPhone.clear();

        synchronized (this) {
            Runnable lRunnable = new Runnable() {
                @Override
                public void run() {
                    getContactsWithPhone();

                    // Runs after getContactsWithPhone returns normally, which includes the
                    // interrupted case, so an interrupted run posts code 1 and then code 2.
                    Threading.executeOnMainThread(new Runnable(){
                        @Override
                        public void run(){
                            fireOnContactsWithPhoneCollected(2);
                        }
                    });
                }
            };
            mCommFindCollectContactsThread = new Thread(lRunnable, "CollContactThread");
            mCommFindCollectContactsThread.start();
        }
    }

    @Override
    public void stopCollectingContactsThread() {
        // The field is cleared before the interrupt; the collecting loop checks its interrupt flag
        // after each contact.
        Thread lThread;
        lThread = mCommFindCollectContactsThread;
        mCommFindCollectContactsThread = null;
        if (lThread != null) {
            lThread.interrupt();
        }
    }

    @Override
    public int getContactsWithPhoneCount() {
        return mContactsWithPhone != null ? mContactsWithPhone.size() : 0;
    }

    /*
    *   Collects the phone numbers of all contacts that have a phone number.
    *   Stops when the thread is interrupted.
    */
    private void getContactsWithPhone() {
        // Walks the contacts flagged HAS_PHONE_NUMBER in id order and runs one phone query for
        // each; contacts whose query fails are left out.
        int cid;
        Cursor lContactsCursor = null;
        String [] lContactsColumns = new String[] { ContactsContract.Contacts._ID,
                                                    ContactsContract.Contacts.HAS_PHONE_NUMBER };

        try {
            lContactsCursor = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, lContactsColumns,
                                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null, ContactsContract.Contacts._ID);

            if (lContactsCursor != null && lContactsCursor.moveToFirst()) {
                do {
                    cid = lContactsCursor.getInt(lContactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                    List<PhoneNumber> lPhones = null;
                    lPhones = getPhoneNumbersForContactID(cid, lPhones);
                    if (lPhones != null) {
                        mContactsWithPhone.put(cid, lPhones);
                    }
                    // Interruption is turned into an InterruptedException so it reaches the catch
                    // that reports code 1 and the finally that closes the cursor.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException("Stopped by ifInterruptedStop()");
                    }
                } while (lContactsCursor.moveToNext());
            }
        } catch (InterruptedException e) {
            Threading.executeOnMainThread(new Runnable() {
                @Override
                public void run(){
                    fireOnContactsWithPhoneCollected(1);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (lContactsCursor != null && !lContactsCursor.isClosed()) {
                lContactsCursor.close();
            }
        }

    }

    @Override
    public void resortList(){
        // When idle, the cached cursor is closed and dropped so getCursorBriaContacts queries the
        // provider again. Without permission nothing starts. During a load it only marks a pending
        // change.
        if(mUpdateComplete){
            if(mContactsCursor != null)
                mContactsCursor.close();
            mContactsCursor = null;

            if(hasReadContactPermission()) {
                (new ContactAsyncTask()).execute("");
                mUpdateComplete = false;
            }
        }
        else
            mContactChanged = true;
    }

    @Override
    public void updateContactsInBackground(){
        // Keeps the cached cursor. If that cursor is still open and non-empty,
        // getCursorBriaContacts reuses it, so the run refreshes the group filter and, when idle,
        // rebuilds the number trie without re-reading the contacts.
        if(mUpdateComplete){
            cursorLoaded = false;
            if(hasReadContactPermission()) {
                (new ContactAsyncTask()).execute("");
                mUpdateComplete = false;
            }
        }
        else
            mContactChanged = true;
    }

    @Override
    public void onContactsChange() {
        // Provider change callback. During a load it also cancels the number-trie task, whose
        // onCancelled clears the field, so handleContactsUpdated can start a fresh trie build
        // after the follow-up load.
        if(mUpdateComplete) {
            if(mContactsCursor != null)
                mContactsCursor.close();
            mContactsCursor = null;

            if(hasReadContactPermission()) {
                (new ContactAsyncTask()).execute("");
                mUpdateComplete = false;
            }
        }
        else {
            mContactChanged = true;

            if(mPhoneNumberAsyncTask != null)
                mPhoneNumberAsyncTask.cancel(true);
        }
    }

    @Override
    public void requestContactsUpdate(Cursor c) {
        requestContactsUpdate();
    }

    @Override
    public boolean isContactRcsCapable(int aContactId) {
        // A null SIP account is passed through to the capability controller for the
        // single-argument overloads.
        return Controllers.get().rcsCapability.isContactRcsCapable(aContactId, null);
    }

    @Override
    public boolean isContactRcsCapable(int aContactId, String aSipAccount) {
        return Controllers.get().rcsCapability.isContactRcsCapable(aContactId, aSipAccount);
    }

    @Override
    public boolean checkRcsCapability(String aPhone, ERcsCapability aCapability) {
        return Controllers.get().rcsCapability.checkRcsCapability(aPhone, null, aCapability);
    }

    @Override
    public boolean checkRcsCapability(String aPhone, String aSipAccount, ERcsCapability aCapability) {
        return Controllers.get().rcsCapability.checkRcsCapability(aPhone, aSipAccount, aCapability);
    }

    @Override
    public void requestAllPhonesRcsCapabilities() {
        // Only with RCS on; the map is built on a background thread and handed to the capability
        // controller in onPostExecute, which AsyncTask runs on the main thread.
        if(mSettingsCtrl.getBool(ESetting.FeatureRCS)) {
            RequestAllPhonesRcsCapabilitiesAsyncTask task = new RequestAllPhonesRcsCapabilitiesAsyncTask();
            task.execute();
        }
    }

    // Maps each sanitized phone number to the ids of the contacts that have it
    private HashMap<String, ArrayList<Integer>> getAllPhonesWithContactIds() {
        // Without an RCS account the result is null and is passed to synchronizeAllContacts as
        // such. Otherwise the map goes from each sanitized number to the ids of the contacts
        // holding it: if contacts 3 and 8 both store a number that sanitizes to "12345", the map
        // holds "12345" -> [3, 8].
        if (Controllers.get().rcsCapability.getRcsAccount() == null)
            return null;

        HashMap<String, ArrayList<Integer>> phonesMap = new HashMap<String, ArrayList<Integer>>(); //<phone, <list of contact ids>>

        synchronized(lock) {
            Cursor cursor = null;

            // Provider phone and SIP rows are read only when FeatureCheckAllPhonesForRcsCaps is
            // set; softphones are always added.
            try {
                /// (1) Collect phones from users:
                if (mSettingsCtrl.getBool(ESetting.FeatureCheckAllPhonesForRcsCaps)) {
                    Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
                    String[] projection = new String[] {ContactsContract.Data.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.NUMBER};

                    String selection = ContactsContract.Data.HAS_PHONE_NUMBER + "!=0 AND (" +
                            ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?)";

                    // Up to GINGERBREAD_MR1 the selection drops the HAS_PHONE_NUMBER condition and
                    // keeps only the MIMETYPE test.
                    if(Utils.getApiLevel() <= Build.VERSION_CODES.GINGERBREAD_MR1)
                        selection = ContactsContract.Data.MIMETYPE + "=? OR " + ContactsContract.Data.MIMETYPE + "=?";

                    String[] selectionArgs = new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE};

                    cursor = mContext.getContentResolver().query(uri, projection, selection, selectionArgs, null);
                    if(cursor != null) {
                        int indexId = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                        int indexNumber = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        if(cursor.moveToFirst()) {
                            do {
                                Integer cid = cursor.getInt(indexId);
                                String number = cursor.getString(indexNumber);

                                if (!TextUtils.isEmpty(number)) {
                                    number = Validator.getSanitizedPhoneNumber(number);
                                    if (!TextUtils.isEmpty(number)) {
                                        ArrayList<Integer> cidsInt = phonesMap.get(number);
                                        if (cidsInt == null) {
                                            cidsInt = new ArrayList<Integer>();
                                            phonesMap.put(number, cidsInt);
                                        }
                                        cidsInt.add(cid);
                                    }
                                }
                            } while (cursor.moveToNext());
                        } else {
                            cursor.close();
                        }
                    }
                }

                /// (2) Collect phones from softphones
                String cids = ContactsDB.get().getUserIdsWithSoftphones();
                if(!TextUtils.isEmpty(cids)) {
                    int id;
                    //split into integers
                    String[] cidsArr = cids.split(",");
                    for(int i=0; i < cidsArr.length; i++) {
                        id = Integer.parseInt(cidsArr[i]);
                        ArrayList<ContactDataPhoneNumberPair> contactPairs = ContactsDB.get().getAllSoftphonesForUser(id);
                        ArrayList<String> sPhones = new ArrayList<String>();
                        //we have contact-phone pair -> we have to make ArrayList from phones
                        for(ContactDataPhoneNumberPair pair : contactPairs) {
                            sPhones.add(pair.phoneNumber.getNumber());
                        }
                        for(String phone : sPhones) {
                            phone = Validator.getSanitizedPhoneNumber(phone);
                            if(!TextUtils.isEmpty(phone)) {
                                ArrayList<Integer> ids = phonesMap.get(phone);
                                if(ids == null) {
                                    ids = new ArrayList<Integer>();
                                    phonesMap.put(phone, ids);
                                }
                                ids.add(id);
                            }
                        }
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed())
                    cursor.close();
            }
        }

        return phonesMap;
    }

    /**
     * Runs getAllPhonesWithContactIds off the main thread and delivers its result to the
     * capability controller on completion.
     */
    private class RequestAllPhonesRcsCapabilitiesAsyncTask extends AsyncTask<Void, Void, HashMap<String, ArrayList<Integer>>> {
        @Override
        protected HashMap<String, ArrayList<Integer>> doInBackground(Void... params) {
            return getAllPhonesWithContactIds();
        }

        @Override
        protected void onPostExecute(final HashMap<String, ArrayList<Integer>> result) {
            Controllers.get().rcsCapability.synchronizeAllContacts(result);
        }
    }

    @Override
    public ArrayList<String> getContactGroups() {
        // Distinct titles in HashMap iteration order, which is unspecified; two groups with the
        // same title show up once.
        ArrayList<String> returnList = new ArrayList<String>();
        HashSet<String> uniqueGroupNames = new HashSet<String>();

        if (mContactGroups != null) {
            for (String val : mContactGroups.values()) {
                if (!uniqueGroupNames.contains(val)) {
                    returnList.add(val);
                    uniqueGroupNames.add(val);
                }
            }
        }
        return returnList;
    }

    @Override
    public void setGroupsForDisplay(ArrayList<String> groupNames) {
        // Translates titles to group ids. The localized "all contacts" string becomes -1, and a
        // title that matches several groups ignoring case adds all of them. Unknown titles add
        // nothing, and an empty selection shows all contacts. Any title other than the "all"
        // string needs mContactGroups to be loaded.
        if (mGroupsToDisplay != null) {
            mGroupsToDisplay = null;
        }
        mGroupsToDisplay = new ArrayList<Integer>();
        for (String displayName : groupNames) {
            if (displayName.equalsIgnoreCase(Utils.getResourceString("tAllContactsGroup"))) {
                mGroupsToDisplay.add(-1); // -1 stands for all contacts
                continue;
            }
            for (int i : mContactGroups.keySet()) {
                if (mContactGroups.get(i).equalsIgnoreCase(displayName)) {
                    mGroupsToDisplay.add(i);
                }
            }
        }
        refreshGroupsFilteredContacts();
    }

    @Override
    public ArrayList<String> getGroupsForDisplay(){
        // Reverse mapping for the UI: -1 becomes the "all contacts" string, other ids their
        // titles, each title listed once.
        ArrayList<String> returnList = new ArrayList<String>();
        if(mGroupsToDisplay != null && mContactGroups != null){
            String groupName;
            for(int i : mGroupsToDisplay) {
                if(i == -1){
                    groupName = Utils.getResourceString("tAllContactsGroup");
                }
                else{
                    groupName = mContactGroups.get(i);
                }

                if(!returnList.contains(groupName)) {
                    returnList.add(groupName);
                }
            }
        }

        return returnList;
    }

    @Override
    public boolean isBuggyOs() {
        return mIsBuggyOs;
    }

    @Override
    public void initDeviceContactOrder(boolean force) {
        // Copies the system display and sort order into the app settings and reports a change
        // against the stored values. A missing system key throws, which enables the order buttons
        // and keeps the stored settings, while the log lines below still show the defaults of 1.
        boolean orderChanged = false;
        int  dOrder     = 1;
        int  sOrder     = 1;

        ISettingsCtrlActions settingsCtrl = Controllers.get().settings;
        try {
            dOrder = Settings.System.getInt(mContext.getContentResolver(), "android.contacts.DISPLAY_ORDER");
            sOrder = Settings.System.getInt(mContext.getContentResolver(), "android.contacts.SORT_ORDER");

            int prevDisplayOrder = settingsCtrl.getInt(ESetting.ContactDisplayOrder);
            int prevSortOrder = settingsCtrl.getInt(ESetting.ContactSortOrder);

            if(dOrder != prevDisplayOrder || sOrder != prevSortOrder) {
                orderChanged = true;
            }
            else {
                orderChanged = false;
            }

            settingsCtrl.set(ESetting.ContactDisplayOrder, dOrder);
            settingsCtrl.set(ESetting.ContactSortOrder, sOrder);
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Failed to get contact order setting - " + ex);
            settingsCtrl.set(ESetting.EnableContactOrderButtons, Boolean.valueOf(true));
        }

        Log.d(LOG_TAG, "Contact display order is " + dOrder);
        Log.d(LOG_TAG, "Contact sort order is " + sOrder);
        // Always uses the stored settings, whether they were just updated or kept after a failure.
        Utils.initContactOrder(
                settingsCtrl.getInt(ESetting.ContactDisplayOrder),
                settingsCtrl.getInt(ESetting.ContactSortOrder));

        // The resort goes through the controller registry, so it reaches whichever contacts
        // controller is registered there.
        if(force || orderChanged){
            Controllers.get().contacts.resortList();
        }
    }

    @Override
    public void requestContactsUpdate() {
        // Ignored while a LoadTask runs. Clearing the search results and the id map first means
        // cached lookups return null until the new LoadTask fills the map again.
        if (mTask == null || mTask.getStatus() == AsyncTask.Status.FINISHED) {
            mSearchContacts = null; //searchCollection gets invalid by new collection fetching
            mContactIdToContactData.clear();

            allContactsSentToUI = false;
            mTask = new LoadTask();
            mTask.execute();
        }
    }

    @Override
    public Collection<? extends ContactData> getContacts() {
        // Returns the live list, not a copy, so callers see LoadTask refill it in place.
        synchronized(lock) {
            Log.assertNotNull(mContacts, LOG_TAG, "mContacts is null");
            return mContacts == null ? new ArrayList<ContactData>() : mContacts;
        }
    }

    @Override
    public Collection<? extends ContactData> getContactsToDisplay() {
        synchronized(lock) {
            // Live list that refreshGroupsFilteredContacts clears and refills; null until the
            // first refresh.
            return mGroupsFilteredContacts;
        }
    }

    @Override
    public int getNumberOfContacts() {
        int number = 0;
        synchronized(lock) {
            if (mContacts != null)
                number = mContacts.size();
            return number;
        }
    }

    @Override
    public Collection<? extends ContactData> getFavourites() {
        // Shallow copy of the list; null before the first load has built the favourites.
        return mFavourites != null ? (Collection<? extends ContactData>) mFavourites.clone() : null;
    }

    @Override
    public void updateFavourites(int aiContactId, boolean favourite) {
        // Sets the flag on the cached list element, which updateAllFavourites reads after the next
        // reload, and adds or removes a freshly queried copy in mFavourites. Sort keys are rebuilt
        // from the names so the favourites can be re-sorted.
        if (mFavourites == null) {
            mFavourites = new ArrayList<ContactData>();
        }
        ContactData loContact = getContactById(aiContactId);
        // The listed contact keeps the flag, which the favourites are rebuilt from after a reload.
        ContactData loListed = getCachedContactById(aiContactId);
        if (loListed != null)
            loListed.setFavourite(favourite);
        if (loContact != null) {
            if (favourite && !mFavourites.contains(loContact)){
                mFavourites.add(loContact);
                String firstName = loContact.getFirstName();
                String lastName = loContact.getLastName();

                if (lastName != null && !lastName.isEmpty() && firstName != null && !firstName.isEmpty())
                {
                    loContact.setSortKeyPrimary(firstName + " " + lastName);
                    loContact.setSortKeyAlternative(lastName + ", " + firstName);
                }
                else if (firstName != null && !firstName.isEmpty())
                {
                    loContact.setSortKeyPrimary(firstName);
                    loContact.setSortKeyAlternative(firstName);
                }
                else
                {
                    loContact.setSortKeyPrimary(lastName);
                    loContact.setSortKeyAlternative(lastName);
                }

                // A ContactSortOrder setting of 1 sorts by the primary key, any other value by the
                // alternative key.
                sortContactsList(mFavourites, 0, mFavourites.size() - 1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
            } else {
                Iterator<ContactData> iterator = mFavourites.iterator();
                while(iterator.hasNext()){
                    ContactData data = iterator.next();
                    if(data.getId() == aiContactId){
                        mFavourites.remove(data);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Merge sorts the given range of the list by the primary
     * or the alternative sort key.
     */
    private void sortContactsList(List<ContactData> aoList, int start, int end, boolean last_first) {
        // Top-down merge sort over the inclusive range [start, end]. For [B, A] the halves are [B]
        // and [A], and the merge takes A first, giving [A, B].
        if (start < end) {
            int middleIndex = start  + ((end - start) / 2);
            sortContactsList(aoList, start, middleIndex, last_first);
            sortContactsList(aoList, middleIndex + 1, end, last_first);
            sort(aoList, start, middleIndex, end, last_first);
        }
    }

    private void sort(List<ContactData> data, int start, int middle, int end, boolean last_first)
    {
        int difference = -1;
        List<ContactData> helper = new ArrayList<ContactData> ();
        int i = start;
        int j = middle + 1;
        // On equal keys the right element is taken first, so the sort does not keep the original
        // order of equal entries. A null key on the left sorts first, otherwise a null on the
        // right sorts first.
        while (i <= middle && j <= end) {
            if( last_first )
            {
                if( data.get(i).getSortKeyPrimary() == null )
                    //a null key sorts before the other one
                    difference = -1;
                else if( data.get(j).getSortKeyPrimary() == null )
                    //a null key sorts before the other one
                    difference = 1;
                else
                    difference = data.get(i).getSortKeyPrimary().compareToIgnoreCase(data.get(j).getSortKeyPrimary());
            }
            else
            {
                if( data.get(i).getSortKeyAlternative() == null )
                    //a null key sorts before the other one
                    difference = -1;
                else if( data.get(j).getSortKeyAlternative() == null )
                    //a null key sorts before the other one
                    difference = 1;
                else
                    difference = data.get(i).getSortKeyAlternative().compareToIgnoreCase(data.get(j).getSortKeyAlternative());
            }

            if (difference < 0) {
                helper.add(data.get(i));
                i++;
            }
            else if (difference >= 0) {
                helper.add(data.get(j));
                j++;
            }
        }

        // Only leftovers from the left half are copied; leftovers from the right half already sit
        // at the end of the range, since the helper is written back from start and is shorter by
        // exactly their number.
        while(i <= middle)
            helper.add(data.get(i++));

        for(int x = 0; x < helper.size(); x++)
            data.set(x + start, helper.get(x));
    }

    @Override
    public void setAboutToViewContact(ContactFullInfo aoContact) {
        mAboutToViewContact = aoContact;
    }

    @Override
    public ContactFullInfo getAboutToViewContact() {
        return mAboutToViewContact;
    }

    private void refreshGroupsFilteredContacts() {
        // The filtered list is cleared and refilled in place, so the object returned by
        // getContactsToDisplay stays valid. A null or empty selection, or one containing -1, keeps
        // every contact; otherwise a contact is kept when it is in any selected group, in list
        // order. Each contact's group list must be non-null.
        synchronized (lock) {
            if (mGroupsFilteredContacts != null) {
                mGroupsFilteredContacts.clear();
            } else {
                mGroupsFilteredContacts = new ArrayList<ContactData>();
            }

            if (mGroupsToDisplay == null || mGroupsToDisplay.isEmpty() || mGroupsToDisplay.contains(-1)) {
                if (mContacts != null)
                    mGroupsFilteredContacts.addAll(mContacts);
            } else if (mContacts != null) {
                for (ContactData contactData : mContacts) {
                    for (int group : mGroupsToDisplay) {
                        if (contactData.getGroups().contains(group)) {
                            mGroupsFilteredContacts.add(contactData);
                            break;
                        }
                    }
                }
            }
        }
    }
    //***************************** SCALE AND CONVERT **********************************

    private void cachePhotoForScroll(int aiContactId) {
        // Negative ids are ignored. An existing entry is removed before the reload, and a contact
        // without a photo gets a null entry.
        if (aiContactId >= 0) {
            //remove first
            if (getCachedPhoto(aiContactId) != null)
                removePhotoFromCache(aiContactId);
            //add second
            Bitmap thumb = loadSmallPictureForContactId(aiContactId);
            mCachedMapOfContactPhotos.put(aiContactId, thumb);
        }
    }

    private void removePhotoFromCache(int aiContactId) {
        mCachedMapOfContactPhotos.remove(Integer.valueOf(aiContactId));
    }

    /**
     * Resets thread and load photos
     *
     * @param aiPosition center position of view or -1 => start from 'zero' pos
     * @param abReset boolean
     */
    @Override
    public void loadPhotos(int aiPosition, boolean abReset) {
        // The reset flag is consumed by the next loadPhotos(int) call, which rebuilds the cache
        // and restarts the photo thread.
        mReloadPhotos = abReset;
        loadPhotos(aiPosition);
    }

    /**
     * Load photos
     * @param aiPos center position of view or -1 => start from 'zero' pos
     */
    @Override
    public void loadPhotos(int aiPos) {
        // In reset mode the cache is replaced and up to 100 list positions around aiPos are
        // queued. Below 50 it takes the first positions; near the end the last ones; otherwise
        // aiPos-50 up to aiPos+49. For 300 contacts, aiPos 120 queues 70..169 and aiPos 280 queues
        // 200..299.
        PhotoQueueItem item = null;
        if (mReloadPhotos) {

            mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);
            PhotoQueueItem[] items = new PhotoQueueItem[Math.min(mContacts.size(), 100)];
            int counterItems = 0;

            if(aiPos < 50){
                for(int i=0; i<items.length; i++, counterItems=i){
                    items[counterItems] = new PhotoQueueItem(counterItems, -1);
                }
            }
            else if((aiPos + 50) > mContacts.size()){
                counterItems = mContacts.size() - items.length;
                for(int i=0; i<items.length; i++){
                    items[i] = new PhotoQueueItem(counterItems++, -1);
                }
            }
            else{
                // This branch holds only when aiPos is at least 50 and aiPos+50 is at most the
                // list size, so the list has at least 100 entries and all 100 slots are filled.
                for(int i=0; i<50; i++, counterItems=i){
                    items[counterItems] = new PhotoQueueItem((aiPos - 50) + counterItems, -1);
                    items[counterItems + 50] = new PhotoQueueItem(aiPos + counterItems, -1);
                }
            }

            startThread(items, true);
            mReloadPhotos = false;
        } else {
            // -1 queues the first positions and restarts the thread; it is what ContactAsyncTask
            // uses after every reload.
            if(aiPos == -1) {
                if (mCachedMapOfContactPhotos == null) {
                    mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);
                }
                PhotoQueueItem[] items = new PhotoQueueItem[Math.min(mContacts.size(), 100)];
                for (int i=0; i < items.length; i++) {
                    items[i] = new PhotoQueueItem(i, -1);
                }
                startThread(items, true);
            } else if (mLastPos != -2 && (aiPos <= mLastPos)){ //scrolling up
                mLastPos = aiPos;
                if(aiPos >= 50 && (aiPos + 50 < mContacts.size())) {
                    item = new PhotoQueueItem(aiPos - 50, aiPos + 50);
                }
            } else {
                // Scrolling down mirrors it: aiPos 120 adds position 170 and drops 70.
                mLastPos = aiPos; //scrolling down
                if(aiPos >= 50 && (aiPos + 50 < mContacts.size())) {
                    item = new PhotoQueueItem(aiPos + 50, aiPos - 50);
                }
            }
            if (item != null){
                startThread(item);
            }
        }
    }

    /**
     * With abStop a running thread is told to stop, interrupted and emptied, and a new thread
     * starts with only the new items; without it the items are appended to the running thread.
     */
    private void startThread(PhotoQueueItem[] items, boolean abStop){
        synchronized (this) {
            if (mLoadContactPhotoThread == null) {
                mLoadContactPhotoThread = new LoadContactPhotoThread();
                mLoadContactPhotoThread.addToQueue(items);
                mLoadContactPhotoThread.start();
            } else {
                if (abStop) {
                    mLoadContactPhotoThread.setShouldStopThread(true);
                    mLoadContactPhotoThread.interrupt();
                    mLoadContactPhotoThread.clearQueue();
                    mLoadContactPhotoThread = null;
                    mLoadContactPhotoThread = new LoadContactPhotoThread();
                    mLoadContactPhotoThread.addToQueue(items);
                    mLoadContactPhotoThread.start();
                } else
                    mLoadContactPhotoThread.addToQueue(items);
            }
        }
    }

    /**
     * Appends one scroll step to the running thread, or starts a thread when none runs; the
     * controller monitor keeps this from racing with the thread clearing the field.
     */
    private void startThread(PhotoQueueItem item){
        synchronized (this) {
            if (mLoadContactPhotoThread == null) {
                mLoadContactPhotoThread = new LoadContactPhotoThread();
                mLoadContactPhotoThread.addToQueue(item);
                mLoadContactPhotoThread.start();
            } else
                mLoadContactPhotoThread.addToQueue(item);
        }
    }

    public static Bitmap getCachedPhoto(int aiContactId) {
        // Static so views can read thumbnails directly; ids of 0 or less and a cache not yet
        // created return null.
        if (aiContactId > 0 && mCachedMapOfContactPhotos != null) {
            return mCachedMapOfContactPhotos.get(Integer.valueOf(aiContactId));
        } else {
            return null;
        }
    }

    public void fillCacheMapForFirstNContacts() {
        // Synchronous: it decodes the full photo stream for up to the first 100 list positions on
        // the calling thread. An exception stops the filling, and the entries stored so far are
        // kept.
        mCachedMapOfContactPhotos = new CachedMap<Integer, Bitmap>(100);
        try {
            if (mContacts != null && mContacts.size() > 0) {
                for (int i = 0; i < Math.min(100, mContacts
                        .size()); i++) {
                    int contactID = mContacts.get(i).getId();
                    InputStream imageStream = openPhoto(contactID);
                    Bitmap bitmap;
                    if (imageStream != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inDither = false;
                        options.inPurgeable = true;
                        options.inInputShareable = true;
                        options.inTempStorage = new byte[32 * 1024];
                        options.inPreferQualityOverSpeed = false;
                        bitmap = BitmapFactory.decodeStream(imageStream, null,
                                options);
                    } else {
                        bitmap = mDefaultAvatar;
                    }
                    // push to queue
                    mCachedMapOfContactPhotos.put(contactID, bitmap);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "fillCacheMapForFirstNContacts(): " + e);
        }
    }

    /**
     * Processes its queue first in, first out. When the queue is empty, the thread interrupts
     * itself and clears the controller field inside the same monitor block, so startThread never
     * appends to a thread that is about to end.
     */
    private class LoadContactPhotoThread extends Thread {
        private boolean shouldStopThread;
        private ArrayList<PhotoQueueItem> queue           = new ArrayList<PhotoQueueItem>();

        /**
         * Unsynchronized; the callers in this class hold the controller monitor. Adding items also
         * resets the stop flag.
         */
        public void addToQueue(PhotoQueueItem item) {
            queue.add(item);
            shouldStopThread = false;
        }

        public void addToQueue(PhotoQueueItem[] items) {
            for (int i = 0; i < items.length; i++)
                queue.add(items[i]);
            shouldStopThread = false;
        }
        public void clearQueue() {
            synchronized (ContactsController_new.this) {
                if (!queue.isEmpty()) {
                    queue.clear();
                }
            }
        }
        /**
         * Called only under the controller monitor.
         */
        private PhotoQueueItem getFromQueue(){
            return queue.size() == 0 ? null : queue.remove(0);
        }
        @Override
        public void run() {
            Tracer.start("LoadContactPhotoThread.run");
            try {
                while(!isInterrupted()) {
                    PhotoQueueItem item = null;
                    synchronized (ContactsController_new.this) {
                        item = getFromQueue();
                        // The self-interrupt ends the while loop once this iteration is done.
                        if (item == null) {
                            interrupt();
                            mLoadContactPhotoThread = null;
                        }
                    }

                    // Items are skipped once a stop is requested or the list is empty; the
                    // positions refer to the current mContacts.
                    if (item != null && !shouldStopThread && !mContacts.isEmpty()) {
                        //first remove from map
                        if (item.remove >= 0) {
                            // The dropped position is removed before the new position is added, so
                            // the cache stays near its window size.
                            ContactData contact = mContacts.get(item.remove);
                            if(contact != null)
                                removePhotoFromCache(contact.getId());
                        }
                        //second add to map
                        ContactData contact = mContacts.get(item.add);
                        if(contact != null)
                            cachePhotoForScroll(contact.getId());
                    }
                }
            }
            catch (Exception ex){
                Log.d(LOG_TAG, "Exception during loading photos, clear thread and restart on next refresh");
                interrupt();
                mLoadContactPhotoThread = null;
            }
            Tracer.stop();
        }

        public void setShouldStopThread(boolean shouldStopThread) {
            this.shouldStopThread = shouldStopThread;
        }
    }

    /**
     * List positions rather than contact ids: add is cached and remove is evicted, with -1 for no
     * removal.
     */
    private static class PhotoQueueItem {
        int add;
        int remove;

        public PhotoQueueItem(int add, int remove){
            this.add = add;
            this.remove = remove;
        }

    }

    @Override
    public Bitmap getBitmapFromCachedMap(int aiId) {
        return null;
    }

    /**
     * Converts the contacts cursor to a sorted list, adding contacts
     * that have softphones or SIP addresses.
     *
     * @param aoCursor the contacts cursor
     * @return the sorted list of contacts
     */
    private ArrayList<ContactData> convertCursorToList(Cursor aoCursor) {
        // Favourite ids are loaded first because the row parser reads them. Each row becomes a
        // ContactData. From JELLY_BEAN_MR2 on, contacts that have only softphones or SIP addresses
        // are added as well. In phonetic mode three buckets are sorted separately and joined;
        // otherwise the single list is sorted, and the favourites are rebuilt from the result.
        Tracer.start("convertCursorToList");
        ArrayList<ContactData> lList = new ArrayList<ContactData>();
        ArrayList<ContactData> lPhonetic = new ArrayList<ContactData>();
        ArrayList<ContactData> lAlphaPhonetic = new ArrayList<ContactData>();
        ArrayList<ContactData> lNoPhonetic = new ArrayList<ContactData>();
        ContactData loConData;
        boolean bIterate = false;

        if( mFavouriteIds != null )
            mFavouriteIds.clear();
        mFavouriteIds = new HashSet<Integer>();

        mFavouriteIds.addAll(getAllFavouriteIds());

        if (aoCursor != null && aoCursor.moveToFirst())
        {
            loConData = getSimpleContactDataFromBaseContactData(aoCursor, null);
            if( mUsePhoneticNames )
            {
                if(loConData.getHasPhoneticName())
                {
                    // A phonetic sort key whose first character belongs to one of the kana strings
                    // goes into the kana bucket, any other phonetic key into the alphabetic
                    // phonetic bucket.
                    if(!mHiragana.contains(loConData.getSortKeyPrimary().substring(0, 1))
                            && !mKatakana.contains(loConData.getSortKeyPrimary().substring(0, 1))
                            && !mHankakuKana.contains(loConData.getSortKeyPrimary().substring(0, 1)))
                        lAlphaPhonetic.add(loConData);
                    else
                        lPhonetic.add(loConData);
                }
                else{
                    lNoPhonetic.add(loConData);
                }
            }
            else
            {
                lList.add(loConData);
            }

            // A failing moveToNext ends the loop and keeps the rows read so far.
            try {
                bIterate = aoCursor.moveToNext();
            } catch (Exception ex) {
                Log.w(LOG_TAG, "Loading next failed for", ex);
                bIterate = false;
            }

            while (!aoCursor.isAfterLast() && bIterate) {
                loConData = getSimpleContactDataFromBaseContactData(aoCursor, null);
                if( mUsePhoneticNames )
                {
                    if(loConData.getHasPhoneticName())
                    {
                        if(!mHiragana.contains(loConData.getSortKeyPrimary().substring(0, 1))
                                && !mKatakana.contains(loConData.getSortKeyPrimary().substring(0, 1))
                                && !mHankakuKana.contains(loConData.getSortKeyPrimary().substring(0, 1)))
                            lAlphaPhonetic.add(loConData);
                        else
                            lPhonetic.add(loConData);
                    }
                    else{
                        lNoPhonetic.add(loConData);
                    }
                }
                else
                {
                    lList.add(loConData);
                }
                try {
                    bIterate = aoCursor.moveToNext();
                } catch (Exception ex) {
                    Log.w(LOG_TAG, "Loading next failed for", ex);
                    bIterate = false;
                }
            }
        }

        if (Utils.isCompatible(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            // Softphone owners from ContactsDB, which the provider query may have missed, are each
            // read with getContactById, costing several queries per id.
            int[] ids = loadSoftPhoneNumbers();
            if (ids != null) {
                for (int i = 0; i < ids.length; i++) {
                    ContactData conData = getContactById(ids[i]);
                    boolean alreadyThere = false;
                    if (conData != null) {
                        // The id scans below catch duplicates whatever ContactData.equals
                        // compares, so no contact id is added twice.
                        if (!lList.contains(conData) && !lPhonetic.contains(conData) && !lAlphaPhonetic.contains(conData) && !lNoPhonetic.contains(conData)) {
                            for(ContactData cd : lList)
                                if(cd.getId() == conData.getId())
                                    alreadyThere = true;
                            for(ContactData cd : lPhonetic)
                                if(cd.getId() == conData.getId())
                                    alreadyThere = true;
                            for(ContactData cd : lAlphaPhonetic)
                                if(cd.getId() == conData.getId())
                                    alreadyThere = true;
                            for(ContactData cd : lNoPhonetic)
                                if(cd.getId() == conData.getId())
                                    alreadyThere = true;

                            if( !alreadyThere )
                            {
                                // The primary key is the display name; the alternative key is
                                // "Last, First", or the display name when there is no last name.
                                // "Ann Lee" with last "Lee" and first "Ann" gets "Lee, Ann".
                                conData.setSortKeyPrimary(conData.getDisplayName());
                                if (conData.getLastName() != null && !conData.getLastName().isEmpty())
                                    conData.setSortKeyAlternative(conData.getLastName() + ", " + conData.getFirstName());
                                else
                                    conData.setSortKeyAlternative(conData.getDisplayName());
                                if( mUsePhoneticNames )
                                {
                                    if(conData.getHasPhoneticName())
                                    {
                                        if(!mHiragana.contains(conData.getSortKeyPrimary().substring(0, 1))
                                                && !mKatakana.contains(conData.getSortKeyPrimary().substring(0, 1))
                                                && !mHankakuKana.contains(conData.getSortKeyPrimary().substring(0, 1)))
                                            lAlphaPhonetic.add(conData);
                                        else
                                            lPhonetic.add(conData);
                                    }
                                    else{
                                        lNoPhonetic.add(conData);
                                    }
                                }
                                else
                                {
                                    lList.add(conData);
                                }
                            }
                        }
                    }
                }
            }

            // SIP-address owners are added the same way, but their alternative key is always
            // "Last, First"; with both names empty it becomes ", ".
            ArrayList<Integer> sipAddressIds = getSipAddressCursor();
            if (sipAddressIds != null) {
                for(int i=0; i<sipAddressIds.size(); i++) {
                    ContactData conData = getContactById(sipAddressIds.get(i).intValue());
                    boolean alreadyThere = false;
                    if (conData != null) {
                        if (!lList.contains(conData) && !lPhonetic.contains(conData) && !lAlphaPhonetic.contains(conData) && !lNoPhonetic.contains(conData)) {
                            for(ContactData cd : lList)
                                if(cd.getId() == conData.getId())
                                    alreadyThere = true;
                            for(ContactData cd : lPhonetic)
                                if(cd.getId() == conData.getId())
                                    alreadyThere = true;
                            for(ContactData cd : lAlphaPhonetic)
                                if(cd.getId() == conData.getId())
                                    alreadyThere = true;
                            for(ContactData cd : lNoPhonetic)
                                if(cd.getId() == conData.getId())
                                    alreadyThere = true;

                            if( !alreadyThere )
                            {
                                conData.setSortKeyPrimary(conData.getDisplayName());
                                conData.setSortKeyAlternative(conData.getLastName() + ", " + conData.getFirstName());
                                if( mUsePhoneticNames )
                                {
                                    if(conData.getHasPhoneticName())
                                    {
                                        if(!mHiragana.contains(conData.getSortKeyPrimary().substring(0, 1))
                                                && !mKatakana.contains(conData.getSortKeyPrimary().substring(0, 1))
                                                && !mHankakuKana.contains(conData.getSortKeyPrimary().substring(0, 1)))
                                            lAlphaPhonetic.add(conData);
                                        else
                                            lPhonetic.add(conData);
                                    }
                                    else{
                                        lNoPhonetic.add(conData);
                                    }
                                }
                                else
                                {
                                    lList.add(conData);
                                }
                            }
                        }
                    }
                }
            }
        }


        // Phonetic order: kana-initial phonetic names first, then other phonetic names, then
        // contacts without any phonetic name, each group sorted on its own.
        if( mUsePhoneticNames )
        {
            if (lPhonetic.size() > 1)
                sortContactsList(lPhonetic, 0, lPhonetic.size()-1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
            if (lAlphaPhonetic.size() > 1)
                sortContactsList(lAlphaPhonetic, 0, lAlphaPhonetic.size()-1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
            if (lNoPhonetic.size() > 1)
                sortContactsList(lNoPhonetic, 0, lNoPhonetic.size()-1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
            lList.addAll(lPhonetic);
            lList.addAll(lAlphaPhonetic);
            lList.addAll(lNoPhonetic);
        }
        else{
            if (lList.size() > 1)
                sortContactsList(lList, 0, lList.size()-1, mSettingsCtrl.getInt(ESetting.ContactSortOrder) == 1);
        }

        // Favourites follow the sorted list order.
        mFavourites = updateAllFavourites(lList);
        Tracer.stop();
        return lList;
    }

    @Override
    public Cursor getExistingCursor() {
        return mContactsCursor;
    }

    @Override
    public void setContactsCursor(Cursor contactsCursor) {}

    @Override
    public boolean isCursorLoaded() {
        return cursorLoaded;
    }

    @Override
    public void setAllContactsSentToUI(boolean aAllContactsSentToUI) {
        allContactsSentToUI = aAllContactsSentToUI;
    }

    @Override
    public boolean areAllContactsSentToUI() {
        return allContactsSentToUI;
    }

    @Override
    public void setCursorLoaded(boolean cursorLoaded) {
        this.cursorLoaded = cursorLoaded;
    }

    @Override
    public int searchContactList(String aoFilterText) {
        // Turns the trie hits into ContactData through the id map, drops ids missing from it, and
        // returns how many remain.
        mSearchContacts = new ArrayList<ContactData>();
        ContactData tData;
        int[] tResults = searchContacts(aoFilterText);
        for (int i = 0; i < tResults.length; i++) {
            tData = mContactIdToContactData.get(tResults[i]);
            if (tData != null) {
                mSearchContacts.add(tData);
            }
        }
        return mSearchContacts.size();
    }

    @Override
    public ArrayList<ContactData> searchContactListForAddToExisting(String aoFilterText) {
        ArrayList<ContactData> returnVal;

        // An empty or null filter returns the live mContacts list itself.
        if(aoFilterText == null || aoFilterText.length() == 0)
            returnVal = mContacts;
        else {
            returnVal = new ArrayList<ContactData>();
            ContactData tData;
            int[] tResults = searchContacts(aoFilterText);
            for (int i = 0; i < tResults.length; i++) {
                tData = mContactIdToContactData.get(tResults[i]);
                if (tData != null)
                    returnVal.add(tData);
            }
        }
        return returnVal;
    }

    @Override
    public Cursor getCursorForAddToExistingContact(String asFilterText) {
        return null;
    }

    /**
     * Background stage of a load. It reads the phonetic setting, cancels a running LoadTask and
     * stops the photo thread, whose positions point into the list about to change, and then calls
     * getCursorBriaContacts. The follow-up runs on the main thread.
     */
    private class ContactAsyncTask extends AsyncTask<String, Void, Cursor>{

        @Override
        protected Cursor doInBackground(String... params) {
            Tracer.start("ContactAsyncTask.doInBackground");
            mUpdateInProgress = true;
            mUsePhoneticNames = mSettingsCtrl.getBool(ESetting.UsePhoneticSorting);
            if(mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED)
                mTask.cancel(true);

            synchronized(ContactsController_new.this){
                if (mLoadContactPhotoThread != null) {
                    mLoadContactPhotoThread.setShouldStopThread(true);
                    mLoadContactPhotoThread.interrupt();
                    mLoadContactPhotoThread.clearQueue();
                    mLoadContactPhotoThread = null;
                }
            }

            Cursor result = getCursorBriaContacts(params[0]);
            Tracer.stop();
            return result;
        }

        @Override
        protected void onPostExecute(final Cursor result) {
            // The photo cache is reloaded from the top of the new list before the update is
            // handled.
            Threading.executeOnMainThreadWithRemoveCallbacks(new Runnable() {
                @Override
                public void run() {
                    //update cache
                    loadPhotos(-1);
                    mUpdateInProgress = false;
                    handleContactsUpdated(result);
                }
            });
        }
    }

    /**
     * If changes arrived during the load, the result is discarded and one more load starts.
     * Otherwise the result becomes the cached cursor, the favourites and observers are updated,
     * the load is marked complete, and a number-trie rebuild starts when none is running.
     */
    private void handleContactsUpdated(Cursor result) {

        if(mContactChanged){
            if(mContactsCursor != null)
                mContactsCursor.close();
            mContactsCursor = null;

            if(hasReadContactPermission()) {
                (new ContactAsyncTask()).execute("");

                mUpdateComplete = false;
                mContactChanged = false;
            }
        }
        else{

            mContactsCursor = result;

            // rebuild favourites from the updated list
            mFavourites = updateAllFavourites(mContacts);

            notifyOnContactsChange();

            mUpdateComplete = true;
            cursorLoaded = true;

            if(mPhoneNumberAsyncTask == null) {
                mPhoneNumberAsyncTask = (new PhoneNumberAsyncTask()).execute();
            }
        }
    }

    /**
     * Loads phone and SIP rows in the background and rebuilds the number trie. onPostExecute
     * closes the cursor if it is still open and sends onPhoneNumberListUpdated, while cancellation
     * sends nothing.
     */
    private class PhoneNumberAsyncTask extends AsyncTask<Void, Void, Void>{
        private Cursor lCursor;
        private long startTime;

        @Override
        protected Void doInBackground(Void... params) {
            Tracer.start("PhoneNumberAsyncTask.doInBackground");
            startTime = new java.util.Date().getTime();
            lCursor = loadPhoneNumbers();

            getPhoneNumbers(lCursor);
            Tracer.stop();
            return null;
        }

        @Override
        protected void onCancelled(Void voids) {
            if(lCursor != null && !lCursor.isClosed()) {
                lCursor.close();
                lCursor = null;
            }

            mPhoneNumberAsyncTask = null;
        }

        @Override
        protected void onPostExecute(final Void voids) {
            if(lCursor != null && !lCursor.isClosed()) {
                lCursor.close();
                lCursor = null;
            }

            fireOnPhoneNumberListUpdated();
            mPhoneNumberAsyncTask = null;
        }
    }

    // Queries all phone number and SIP address data rows
    private Cursor loadPhoneNumbers() {
        // Selects phone and SIP-address rows by MIMETYPE literals from PhoneNumber. DATA1 holds
        // the number or address, DATA2 the type and DATA3 the label; query failures return null.
        Cursor lCursor;
        final String WHERE = "(" + ContactsContract.Data.MIMETYPE + " = " + PhoneNumber.EPhoneNumberType.ePhoneNumber.getPhoneNumberType() + ")" + " OR (" + ContactsContract.Data.MIMETYPE + " = " + PhoneNumber.EPhoneNumberType.eSipAddress.getPhoneNumberType() + ")";
        Uri uri_data = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "");
        final String[] PROJECTION = new String[] { ContactsContract.Data._ID,
                                                   ContactsContract.Data.CONTACT_ID,
                                                   ContactsContract.Data.DATA1,
                                                   ContactsContract.Data.DATA2,
                                                   ContactsContract.Data.DATA3,
                                                   ContactsContract.Data.DATA4,
                                                   ContactsContract.Data.MIMETYPE
        };

        lCursor = null;
        try {
            lCursor = mContext.getContentResolver().query(uri_data, PROJECTION, WHERE, null, null);
        } catch (Exception ex)
        {
        }

        return lCursor;
    }

    /**
     * Parses the comma-separated softphone owner ids from ContactsDB, so "4,9" gives [4, 9]; an
     * empty string gives null.
     */
    private int[] loadSoftPhoneNumbers() {
        int[] result = null;
        String    whereCond             = ContactsDB.get().getUserIdsWithSoftphones();

        if(!whereCond.isEmpty()){
            //split into integers
            String[] idsAsStrings = whereCond.split(",");

            result = new int[idsAsStrings.length];
            for(int i=0; i < result.length; i++) {
                result[i] = Integer.parseInt(idsAsStrings[i]);
            }
        }

        return result;
    }

    /**
     * Synchronized with getContactID. Everything is built into temporaries and swapped in only at
     * the end, so lookups never see a half-built trie. A null cursor leaves the old trie and maps
     * in place.
     */
    private synchronized void getPhoneNumbers(Cursor aoCursor) {
        Tracer.start("getPhoneNumbers");

        c_vector_long tIDList = new c_vector_long();
        c_vector_std_string tNumberList = new c_vector_std_string();
        c_vector_int tFlagList = new c_vector_int();

        if (aoCursor != null) {
            final int cdid = aoCursor.getColumnIndex(ContactsContract.Data._ID);
            final int ccid = aoCursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
            final int cdata1 = aoCursor.getColumnIndex(ContactsContract.Data.DATA1);
            final int ctype = aoCursor.getColumnIndex(ContactsContract.Data.DATA2);
            final int clabel = aoCursor.getColumnIndex(ContactsContract.Data.DATA3);
            final int cdata4 = aoCursor.getColumnIndex(ContactsContract.Data.DATA4);
            final int cmimetype = aoCursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            LongSparseArray<Integer> tPhoneDataIDToContactID = new LongSparseArray<Integer>();
            SparseArray<ArrayList<Long>> tContactIDToPhoneDataID = new SparseArray<ArrayList<Long>>();
            LongSparseArray<Integer> tPhoneDataIDToSubtype = new LongSparseArray<Integer>();
            LongSparseArray<String> tPhoneDataIDToLabel = new LongSparseArray<String>();

            try {
                while(aoCursor.moveToNext())
                {
                    final long did = aoCursor.getLong(cdid);
                    final int cid = aoCursor.getInt(ccid);
                    final String data1 = aoCursor.getString(cdata1);
                    final int type = aoCursor.getInt(ctype);
                    final String label = aoCursor.getString(clabel);
                    final String data4 = aoCursor.getString(cdata4);
                    final String mimetype = aoCursor.getString(cmimetype);
                    // A row enters the maps when DATA1 is non-empty, or, for non-phone rows such
                    // as SIP addresses, when DATA4 is non-empty. For those non-phone rows DATA4 is
                    // also indexed under the same data id.
                    if (!TextUtils.isEmpty(data1) || (!TextUtils.isEmpty(data4) && !mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))) {
                        tPhoneDataIDToContactID.put(did, cid);
                        ArrayList<Long> tList = tContactIDToPhoneDataID.get(cid);
                        if (tList == null)
                        {
                            tList = new ArrayList<Long>(1);
                            tContactIDToPhoneDataID.put(cid, tList);
                        }
                        tList.add(did);

                        tPhoneDataIDToSubtype.put(did, type);
                        if (!TextUtils.isEmpty(label))
                            tPhoneDataIDToLabel.put(did, label);
                    }
                    addPhoneNumber(data1, did, tIDList, tNumberList, tFlagList);
                    if (!mimetype.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
                        addPhoneNumber(data4, did, tIDList, tNumberList, tFlagList);
                }
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, e.toString());
            }

            try {
                ArrayList<ContactDataPhoneNumberPair> softphoneList = ContactsDB.get().getAllSoftphones();
                for(int i=0; i < softphoneList.size(); i++)
                {
                    ContactDataPhoneNumberPair tData = softphoneList.get(i);
                    String data1 = tData.phoneNumber.getNumber();
                    final long did = tData.phoneNumber.getDataId();
                    final int cid = tData.contactData.getId();

                    // Softphones whose contact no longer exists are deleted from ContactsDB along
                    // with the extension; each check costs a full getContactById.
                    if (getContactById(cid) == null) {
                        ContactsDB.get().deleteAllSoftphonesForUser(cid);
                        ContactsDB.get().deleteExtension(cid);
                    } else if (!TextUtils.isEmpty(data1)) {
                        tPhoneDataIDToContactID.put(did, cid);
                        ArrayList<Long> tList = tContactIDToPhoneDataID.get(cid);
                        if (tList == null)
                        {
                            tList = new ArrayList<Long>(1);
                            tContactIDToPhoneDataID.put(cid, tList);
                        }
                        tList.add(did);

                        tPhoneDataIDToSubtype.put(did, tData.phoneNumber.getSubType());
                        if (!TextUtils.isEmpty(tData.phoneNumber.getSubtypeLabel()))
                            tPhoneDataIDToLabel.put(did, tData.phoneNumber.getSubtypeLabel());

                        addPhoneNumber(data1, did, tIDList, tNumberList, tFlagList);
                    }
                }
            } finally {
                // The cursor is closed here even on failure; PhoneNumberAsyncTask's own close only
                // acts if it is still open.
                aoCursor.close();
            }

            mPhoneNumbers = new TrieWrapperWrapper();
            mPhoneNumbers.set(tIDList, tNumberList, tFlagList);
            mPhoneDataIDToContactID = tPhoneDataIDToContactID;
            mContactIDToPhoneDataID = tContactIDToPhoneDataID;
            mPhoneDataIDToSubtype = tPhoneDataIDToSubtype;
            mPhoneDataIDToLabel = tPhoneDataIDToLabel;
            Tracer.stop();
        }

    }

    private void addPhoneNumber(String data, long did, c_vector_long tIDList, c_vector_std_string tNumberList, c_vector_int tFlagList) {
        // Empty input adds nothing. Every entry added below uses the same data id, so any stored
        // form leads back to one phone row.
        if (!TextUtils.isEmpty(data)) {
            {
                // Add raw
                tIDList.add(did);
                // The raw text is always stored as PHONENUMBER_LOOKUP_ORIGINAL; the readers that
                // return a number as stored use this form.
                tNumberList.add(data);
                tFlagList.add(PHONENUMBER_LOOKUP_ORIGINAL);

                // Add the parsed forms when the number could be parsed
                PhoneNumberData tData = mController.getPhoneCtrl().getEvents().getPhoneNumber(data);
                // A country code above -1 means the phone controller parsed the number, and the
                // parsed forms below are stored; otherwise only a sanitized copy is.
                if(tData != null && tData.getCountryCode() > -1)
                {
                    // The extension is appended with an "X" prefix to the country, area and
                    // subscriber forms, and is stored by itself as well.
                    String tExt = "";
                    if(!TextUtils.isEmpty(tData.getExtension()))
                        tExt = "X" + tData.getExtension();
                    // Add formatted
                    String formattedNumber = PhoneNumberUtils.getFormattedNumber(tData);
                    tIDList.add(did);
                    tNumberList.add(formattedNumber);
                    tFlagList.add(PHONENUMBER_LOOKUP_FORMATTED);
                    // Add determined
                    String lookupNumber = tData.getLookupNumber();
                    tIDList.add(did);
                    tNumberList.add(lookupNumber);
                    tFlagList.add(PHONENUMBER_LOOKUP_FULL);
                    // Add country code
                    String countryNumber = tData.getCountryCode() + tData.getNationalSignificantNumber() + tExt;
                    // With country code 1, national number "2345678" and extension "12", this
                    // stores "12345678X12", the next form "2345678X12", and the extension form
                    // "12".
                    tIDList.add(did);
                    tNumberList.add(countryNumber);
                    tFlagList.add(PHONENUMBER_LOOKUP_COUNTRY_CODE);
                    // Add area code
                    String areaNumber = tData.getNationalSignificantNumber() + tExt;
                    tIDList.add(did);
                    tNumberList.add(areaNumber);
                    tFlagList.add(PHONENUMBER_LOOKUP_AREA_CODE);
                    // Add subscriber number
                    String subscriberNumber = tData.getSubscriberNumber() + tExt;
                    tIDList.add(did);
                    tNumberList.add(subscriberNumber);
                    tFlagList.add(PHONENUMBER_LOOKUP_SUBSCRIBER_NUMBER);

                    // Add extension
                    if(!TextUtils.isEmpty(tData.getExtension()))
                    {
                        String extNumber = tData.getExtension();
                        tIDList.add(did);
                        tNumberList.add(extNumber);
                        tFlagList.add(PHONENUMBER_LOOKUP_EXTENSION);
                    }
                }
                // Assume input is a full number
                else
                {
                    // Output is the stripped input
                    String strippedNumber = sanitizeNumber(data);
                    // Add determined
                    tIDList.add(did);
                    // Unparsed input is stripped by sanitizeNumber and stored as both the full and
                    // the formatted form: "(12) 3-4" becomes "1234".
                    tNumberList.add(strippedNumber);
                    tFlagList.add(PHONENUMBER_LOOKUP_FULL);
                    // Add formatted
                    tIDList.add(did);
                    tNumberList.add(strippedNumber);
                    tFlagList.add(PHONENUMBER_LOOKUP_FORMATTED);
                }
            }
        }
    }

    // Removes '+', ' ', '-', '(' and ')' from the number
    private String sanitizeNumber(String number) {
        // Strings without any of the five characters are returned unchanged; otherwise each
        // character is copied unless it is '+', a space, '-', '(' or ')'.
        StringBuilder res = new StringBuilder(number.length());
        if (number.indexOf("+") >= 0 || number.indexOf(" ") >= 0 || number.indexOf("-") >= 0 || number.indexOf("(") >= 0 || number.indexOf(")") >= 0) {
            for (int i = 0; i < number.length(); i++) {
                if (number.substring(i, i+1).compareTo("+") != 0 && number.substring(i, i+1).compareTo(" ") != 0 && number.substring(i, i+1).compareTo("-") != 0 && number.substring(i, i+1).compareTo("(") != 0 && number.substring(i, i+1).compareTo(")") != 0) {
                    res.append(number.substring(i, i+1));
                }
            }
            number = res.toString();
        }
        return number;
    }

    @Override
    public int getContactIDFromCursorColumnSlower(Cursor cursor) {
        return 0;
    }

    @Override
    public int getListSizeByFilter(String filterText) {
        // Counts only search hits that are still in the id map, so it matches what
        // searchContactList would collect.
        int size = 0;
        int[] results = searchContacts(filterText);

        for (int i = 0; i < results.length; i++) {
            final ContactData tData = mContactIdToContactData.get(results[i]);
            if (tData != null)
                size++;
        }

        return size;
    }

    @Override
    public int[] searchContacts(String filterText) {
        // A contact matches when every filter token is a prefix of one of its name tokens. With
        // names "ann lee", "ann moss", "bob lee" at positions 0 to 2, the filter "an le" gives
        // {0,1} and {0,2}, which intersect to {0}.
        if (mContactDisplayNames == null)
            return new int[0];
        String[] filter = filterText.trim().toLowerCase(Locale.getDefault()).split("[ ]+");
        int size = mContacts.size();
        boolean[] results = new boolean[size];
        boolean[] tResults = new boolean[size];
        Arrays.fill(results, true);
        int retSize = size;
        int i, z;
        c_vector_long tList;
        int tSize;
        long[] tArray;
        int index;
        for (z = 0; z < filter.length; z++)
        {
            // tResults starts as all false; it is cleared before every token after the first.
            if (z > 0)
                Arrays.fill(tResults, false);
            // Get trie results
            tList = mContactDisplayNames.prefix(filter[z], PHONENUMBER_LOOKUP_FORMATTED, -1);
            // A limit of -1 is passed for the number of prefix results.
            tSize = (int)tList.size();
            tArray = new long[tSize];
            tList.getArray(tArray);
            // Update results
            for (i = 0; i < tSize; i++)
            {
                // Hits at or beyond the current list size are ignored, since the trie can index a
                // list of a different length.
                index = (int)tArray[i];
                if (index < size)
                    tResults[index] = true;
            }
            // Calculate intersection and return size
            for (i = 0; i < size; i++) {
                // retSize drops once for each position that leaves the intersection, so it equals
                // the final number of true entries.
                if ((results[i]) && (!tResults[i]))
                    retSize--;
                results[i] &= tResults[i];
            }
        }

        int[] ret = new int[retSize];
        int counter = 0;
        // Positions are mapped back to contact ids through mContactIds, and the loop stops once
        // retSize ids are found.
        for (i = 0; i < size; i++) {
            if (counter >= retSize)
                break;
            if (results[i])
                ret[counter++] = mContactIds[i];
        }
        return ret;
    }

    @Override
    public ContactDataBase getBaseContactDataWithNameFromCursor(Cursor aoCursor) {
        return null;
    }

    @Override
    public ContactData getSimpleContactDataFromCursor(Cursor aoCursor) {
        return null;
    }

    @Override
    public ContactData getSimpleContactDataFromCursor(Cursor aoCursor, ContactData aoContact) {
        return null;
    }

    @Override
    public Cursor searchContact(String asFilterText) {
        return null;
    }

    @Override
    public int addContact(String aoDisplayName, String aoPhoneNumber, String aoWorkNumber) {
        return 0;
    }

    @Override
    public void updateContacts(){}

    @Override
    public boolean isUpdateInProgress(){
        return mUpdateInProgress;
    }

    @Override
    public CachedMap<Integer, Bitmap> getCachedMapContacts() {
        return null;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public InputStream openPhoto(long contactId) {
        Uri contactUri = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoUri = Uri.withAppendedPath(contactUri,
                ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver()
                    .query(
                            photoUri,
                            new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
                            null,
                            null,
                            null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                byte[] data = cursor.getBlob(0);
                if (data == null) {
                    return null;
                }
                return new ByteArrayInputStream(data);
            }
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return null;
    }

    @Override
    public IContactsCtrlEvents getEvents() {
        return this;
    }

    private void notifyOnContactsChange() {
        // Posts the shared notifier runnable to the main thread.
        Threading.executeOnMainThreadWithRemoveCallbacks(mNotifierRunnable);
    }

    @Override
    public void onStartCtrl(IController aoCtrl, Context aoContext) {
        // Context and settings are set first because initContactAccount reads a setting. Before
        // JELLY_BEAN_MR2 the id query uses the Data URI, later the Contactables URI.
        mContext = aoCtrl.getContext();
        mSettingsCtrl = aoCtrl.getSettingsCtrl().getEvents();
        mController = aoCtrl;
        mContactsCursor = null;
        mFilterText = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mUri = ContactsContract.Data.CONTENT_URI;
        }
        else {
            mUri = ContactsContract.CommonDataKinds.Contactables.CONTENT_URI;
        }

        if (Utils.isTabletApp())
            mDefaultAvatar = Utils.getResourceBitmapDrawable("contact_default_picture").getBitmap();

        initContactAccount();

        mObserver = new ContactsObserver(mContext);
        mObserver.addContactsChangeListener(this);
        mContactsCursor = null;
        lock = new Object();
        mConvertLock = new Object();

        final String deviceVersion = Build.VERSION.RELEASE;
        // mIsBuggyOs is true only when the release string equals one listed entry exactly;
        // isBuggyOs reports it.
        String[] badVersions = new String[] {"4.2.2", "4.4", "4.4.0", "4.4.1", "4.4.2", "4.4.3", "4.4.4", "4.4.5", "6.0", "6.0.1"};
        mIsBuggyOs = Arrays.asList(badVersions).contains(deviceVersion);
        if(ClientConfig.get().isDebugMode())
            Log.d(LOG_TAG, "Build version release code: " + deviceVersion + " [buggy OS: " + mIsBuggyOs + "]");
    }

    /** Create new instance of FavoritesApi and assign it to mFavoritesApi variable */
    @Override
    public void onReadyCtrl() {
        // onDestroyCtrl calls destroy on this object, so it expects onReadyCtrl to have run.
        mFavoritesApi = new FavoritesApiImpl(mContext);
    }

    /** Release FavoritesApi on destroy */
    @Override
    public void onDestroyCtrl() {
        mFavoritesApi.destroy();
        mFavoritesApi = null;
    }

    private void initContactAccount()
    {
        // Looks up the device sync account only when its feature setting is on, falling back to
        // the first account of the Google type; with neither, the field stays null.
        if( mSettingsCtrl.getBool(ESetting.FeatureRogersNabSync) )
        {
            // Find the account used for device-specific contact syncing
            mContactAccount = NabSyncAccountUtil.getContactAccountForDevice(mContext);

            // If no device-specific account was found, fall back to the first Google account
            if( mContactAccount == null )
            {
                Log.e(LOG_TAG, "Could not find a device specific contact account.");
                AccountManager accManager = AccountManager.get(mContext);
                if( accManager != null )
                {
                    Account []accounts = accManager.getAccountsByType("com.google");
                    if( accounts.length == 0 )
                        Log.w(LOG_TAG, "No Google accounts exist!");
                    else
                    {
                        mContactAccount = new NabSyncAccountUtil.ContactAccount();
                        mContactAccount.name = accounts[0].name;
                        mContactAccount.type = "com.google";
                    }
                }
            }

            if( mContactAccount != null )
                Log.i(LOG_TAG, "Found contact account: name: " + mContactAccount.name + ", type: " + mContactAccount.type);
        }
    }

    public static NabSyncAccountUtil.ContactAccount getContactAccount()
    {
        return mContactAccount;
    }

    public static int getContactIdFromRawContactId(Context aContext, Uri aUri) {
        // Reads CONTACT_ID from the first row of aUri through the application context; with no row
        // or on failure the result is -1.
        int liContactId = -1;
        Cursor cursor = null;
        try {
            Context context = Utils.getContext();
            cursor = context.getContentResolver().query(aUri, new String [] { ContactsContract.Data.CONTACT_ID }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int liIndex = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                liContactId = cursor.getInt(liIndex);
            }
        } catch (Exception ex) {
            Log.fail(LOG_TAG, "cursors is not queried as expected", ex);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return liContactId;
    }

    public static int getRawContactIdFromContactId(int aContactId) {
        // Returns the first raw contact of the contact, or -1 without permission, without rows or
        // on failure.
        int liRawContactId = -1;

        if( !PermissionHandler.checkPermission(Utils.getContext(), Manifest.permission.READ_CONTACTS) ) {
            return liRawContactId;
        }

        Cursor cursor = null;
        try {
            Context context = Utils.getContext();
            cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String [] {ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + " = ? ", new String[]{String.valueOf(aContactId)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int liIndex = cursor.getColumnIndex(ContactsContract.RawContacts._ID);
                liRawContactId = cursor.getInt(liIndex);
            }
        } catch (Exception ex) {
            Log.fail(LOG_TAG, "cursors is not queried as expected", ex);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return liRawContactId;
    }

    public static Bitmap loadSmallPictureForContactId(int aContactId) {
        // Returns the contact's thumbnail, or null when it has none; queries are serialized on
        // mLockImageLoader. A SecurityException is logged, and other exceptions propagate to the
        // caller.
        Bitmap result = null;
        Uri loContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aContactId);
        Uri photoUri = Uri.withAppendedPath(loContactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);

        synchronized (mLockImageLoader) {
            Cursor cur = null;
            try {
                Context context = Utils.getContext();
                cur = context.getContentResolver().query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
                if (cur != null) {
                    if (cur.moveToFirst()) {
                        final int photoColumn = cur.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO);
                        final byte[] imageData = cur.getBlob(photoColumn);
                        if (imageData != null) {
                            result = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                        }
                        else
                            result = null;
                    }
                }
            } catch (SecurityException ex) {
                Log.fail(LOG_TAG, "called by provider", ex);
            } finally {
                if (cur != null && !cur.isClosed())
                    cur.close();
            }
        }

        return result;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static Bitmap loadLargePictureForContactId(int aContactId) {
        // Below ICE_CREAM_SANDWICH only the thumbnail exists. Otherwise the full display photo is
        // decoded, and any failure, a missing asset included, falls back to the thumbnail.
        if (Utils.getApiLevel() < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return loadSmallPictureForContactId(aContactId);

        Bitmap photo;
        Uri loContactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, aContactId);
        Uri photoUri = Uri.withAppendedPath(loContactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

        // Falls back to the small picture when the display photo cannot be read
        InputStream inputStream = null;
        try {
            final Context context = Utils.getContext();
            final AssetFileDescriptor asset = context.getContentResolver().openAssetFileDescriptor(photoUri, "r");
            inputStream = asset.createInputStream();
            photo = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            Log.w(LOG_TAG, "#1 trying to recover from next exception (photoUri=" + photoUri + "): " + e.getLocalizedMessage());
            photo = loadSmallPictureForContactId(aContactId);
        } catch(Throwable t) {
            Log.w(LOG_TAG, "#2 trying to recover from next exception (photoUri=" + photoUri + "): " + t.getLocalizedMessage());
            photo = loadSmallPictureForContactId(aContactId);
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "#3 exception during closing InputStream", e);
                }
        }

        return photo;
    }

    public Cursor getCursorPhoneNumbers() {
        return null;
    }

    private ArrayList<Integer> getAllFavouriteIds() {
        // Copies the favourite ids from ContactsDB into a new list.
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.addAll(ContactsDB.get().getAllFavourites());
        return ids;
    }

    private ArrayList<ContactData> updateAllFavourites(ArrayList<ContactData> aoList){
        // Keeps the flagged contacts in list order, so the result is sorted whenever the list is.
        ArrayList<ContactData> tempFavs = new ArrayList<ContactData>();
        for(ContactData c : aoList){
            if(c.getFavourite()){
                tempFavs.add(c);
            }
        }
        return tempFavs;
    }

    @Override
    public TrieWrapperWrapper getPhoneNumbersTrie() {
        return mPhoneNumbers;
    }

    @Override
    public String getSortOrderQuery() {
        // A sort order of 2 selects the alternative key column; any other value selects the
        // primary key.
        String sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY;
        if (Utils.getContactSortOrder() == 2)
            sortOrder = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;

        return sortOrder;
    }

    @Override
    public FavoritesApi getFavoritesApi() {
        return mFavoritesApi;
    }

    /**
     * Reconverts the cached cursor into a fresh list, rebuilds the name trie and refills the id
     * map that requestContactsUpdate cleared. The list is staged in mContactsClone and moved into
     * mContacts in onPostExecute.
     */
    private class LoadTask extends AsyncTask<Void, Void, List<ContactData>> {

        @Override
        protected List<ContactData> doInBackground(Void... params) {
            Tracer.start("LoadTask.doInBackground");
            List<ContactData> theList = null;
            synchronized (mConvertLock) {
                try {
                    // convertCursorToList moves to the first row and reads up to the end, so the
                    // whole cursor is converted and sorted again.
                    theList = convertCursorToList(mContactsCursor);
                } catch (Exception e) {
                    // The empty list assigned here is never used, because null is returned right
                    // after.
                    theList = new ArrayList<ContactData>();
                    Log.w(LOG_TAG, "Converting contacts failed", e);
                    // A failed conversion returns null and skips the trie and map rebuild.
                    // onPostExecute then keeps the current list.
                    return null;
                }
            }
            synchronized (mConvertLock) {
                createDisplayNameTrie(theList);
            }

            ContactData contact;
            for (int i = 0; i < theList.size(); i++) {
                contact = theList.get(i);
                // Written outside lock while readers may query the map on the main thread.
                mContactIdToContactData.put(contact.getId(), contact);
            }

            if (mContactsClone != null) {
                mContactsClone.clear();
            }
            mContactsClone = new ArrayList<ContactData>();
            mContactsClone.addAll(theList);

            Tracer.stop();
            return theList;
        }

        @Override
        protected void onPostExecute(List<ContactData> result) {
            synchronized (lock){
                // A failed conversion keeps the current list and only marks the load as delivered.
                if (result == null) {
                    allContactsSentToUI = true;
                    return;
                }
                if(mContacts != null){
                    mContacts.clear();
                }
                else {
                    mContacts = new ArrayList<ContactData>();
                }
                // mContacts is refilled in place, so holders of the object returned by getContacts
                // see the new content.
                mContacts.addAll(mContactsClone);
                refreshGroupsFilteredContacts();

                if(mContactsClone != null)
                    mContactsClone.clear();

                if(result.isEmpty()){
                    allContactsSentToUI = true;
                }

                // After a full conversion the cursor is past its last row, so this closes it and
                // ends the chain; the next getCursorBriaContacts then queries again. Only a cursor
                // left mid-way starts another LoadTask.
                if (mContactsCursor != null) {
                    if (mContactsCursor.isClosed() || mContactsCursor.isAfterLast()) {
                        if (!mContactsCursor.isClosed()) {
                            mContactsCursor.close();
                        }
                        allContactsSentToUI = true;
                    } else {
                        mTask = new LoadTask();
                        mTask.execute();

                        allContactsSentToUI = false;
                    }
                }
            }
        }

        @Override
        protected void onCancelled(List<ContactData> result){
            synchronized (lock){
                if (mContactsClone != null) {
                    mContactsClone.clear();
                    mContactIdToContactData.clear();
                    if(mContactsCursor != null && !mContactsCursor.isClosed())
                        mContactsCursor.close();
                }
                allContactsSentToUI = true;
            }
        }
    }
}
