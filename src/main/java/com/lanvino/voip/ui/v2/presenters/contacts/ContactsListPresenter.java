/*
 * Drives a contacts list screen that can show one of several sources: device contacts, IM buddies,
 * buddy requests, an LDAP directory or the BROADWORKS directory. The active filter type is the
 * shared state that everything keys on. It decides which observables are attached, which data
 * provider feeds the list and the alphabetic indexer, how searches run, and which events go to the
 * view. Device contacts come from two cursor loaders, one for the rows and one for the indexer,
 * both rebuilt from the current search query. Dialog flows (account chooser, permission check,
 * delete prompt, item options) are tracked in EPresenterState so reloadScreen can replay a pending
 * chooser or permission check and screenAction can route the user's answer.
 */
package com.lanvino.voip.ui.v2.presenters.contacts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.bw.BWContactDataConversion;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.provider.ContactListItem;
import com.lanvino.common.controller.contact.local.provider.ContactsQuery;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.presenters.PresenterManager;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * One instance observes the buddy, contacts, presence, LDAP, BROADWORKS and settings controllers.
 * setupSubscriptions switches which of them are attached as the filter changes, so most callbacks
 * also check the active filter before firing events.
 */
public class ContactsListPresenter extends AbstractPresenter
        implements LoaderManager.LoaderCallbacks<Cursor>,
        IBuddyCtrlObserver,
        IContactsCtrlObserver,
        IPresenceCtrlObserver,
        IAccountsCtrlObserver,
        ILdapContactCtrlObserver,
        IBWContactCtrlObserver,
        ISettingsObserver {
    private static final String TAG = ContactsListPresenter.class.getSimpleName();

    /**
     * Only CONTACTS, BUDDIES, LDAP and BROADWORKS have their own branches in this class. UNKNOWN
     * is what getFilterForTab returns for a tab it cannot map, including a directory tab with
     * neither directory configured.
     */
    public enum EContactsFilterType {TEAM, CONTACTS, BUDDIES, FRIENDS, DIRECTORY, LDAP, BROADWORKS, UNKNOWN}

    /**
     * These sub-filter codes map one-to-one onto EBuddyFilterType ALL, ONLINE and REQUESTS through
     * setSubFilterType and getActiveFilterSubtype, and only mean something while BUDDIES is the
     * active filter.
     */
    public final int SUBTYPE_ALL = 0;
    public final int SUBTYPE_ONLINE = 1;
    public final int SUBTYPE_REQUESTS = 2;
    /**
     * Sentinel for "no item picked". getActiveFilterSubtype also returns it as "no sub-filter"
     * when BUDDIES is not shown.
     */
    private final int ITEM_NOT_SELECTED_ID = -1;

    public enum ETabs {TEAM_TAB, CONTACTS_TAB, BUDDIES_TAB, DIRECTORY_TAB}

    ;

    /**
     * Filter type under which the active item was picked. getActiveItemPosition compares it with
     * the current filter so a position picked on one tab is never applied to another tab's list.
     */
    protected EContactsFilterType mActiveItemFilterType = EContactsFilterType.CONTACTS;

    public enum EScreenActions {VIEW, EDIT, DELETE_PROMPT, DELETE_PROMPT_ACCEPTED, WRITE_CONTACTS_PERMISSION_GRANTED, WRITE_CONTACTS_PERMISSION_DENIED, READ_CONTACTS_PERMISSION_GRANTED, READ_CONTACTS_PERMISSION_DENIED, SEND_SMS, OPTIONS_PROMPT_DISMISSED, DELETE_PROMPT_DISMISSED, SEND_IM;}

    /**
     * The pending flow is kept here rather than in the view, so reloadScreen can show the account
     * chooser or permission check again after the view is rebuilt.
     */
    private enum EPresenterState {STATE_ROOT, STATE_NEW_BUDDY_ACCOUNTS, STATE_NEW_SIP_BUDDY_PERMISSION, STATE_NEW_CONTACT_PERMISSION, STATE_DELETE_PROMPT, STATE_DELETE_PROMPT_UNDO, STATE_ITEM_OPTIONS}

    /**
     * Each event is passed to the view through firePresenterEvent, some with a payload: an options
     * map, a Bundle, a message string or an item position.
     */
    public enum Events implements IPresenterEventTypeEnum {
        PRESENCE_CHANGED,
        FILTER_TYPE_CHANGED,
        SUBFILTER_TYPE_CHANGED,
        LOADING_STATE,
        LIST_LOADED,
        LIST_UPDATED,
        NO_CONTACTS_STATE,
        INDEXES_READY,
        INDEXES_RESET,
        SHOW_INFO,
        FRIENDS_LIST_PRESENCE_CHANGED,
        SHOW_CONTACT_DETAILS_SCREEN, // open contact details screen
        SHOW_ACCOUNTS_CHOOSER,
        SHOW_ADD_XMPP_BUDDY_SCREEN,
        SHOW_ITEM_OPTIONS,
        SHOW_CONTACT_EDIT_SCREEN,
        NEW_SIP_BUDDY_SCREEN,
        SHOW_DELETE_SURE_PROMPT,
        CHECK_WRITE_CONTACTS_PERMISSION,
        SHOW_BUDDY_DETAILS_SCREEN,
        ACTIVE_ITEM_DELETED,
        SHOW_REQUEST_PROMPT,
        ;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    private Context mContext;
    private AbstractImageLoader mImageLoader;
    /**
     * Changed by the flow methods and reset to STATE_ROOT by screenAction when a dialog is
     * answered or dismissed.
     */
    private EPresenterState mPresenterState = EPresenterState.STATE_ROOT;

    /**
     * Delivered by loader 1 and backing the CONTACTS list; isLoading treats null as still loading.
     */
    private Cursor mContactsCursor;

    private EContactsFilterType mCurrentFilterType = EContactsFilterType.CONTACTS;

    private Account mActiveAccount;

    /**
     * Row index of the item the last click or long press targeted, or -1 after
     * clearActiveItemPosition.
     */
    private int mActiveItemPosition = -1;

    /**
     * Which filter types the view may offer; filled with defaults in onCreate and recomputed from
     * settings by updateFilterVisibilities.
     */
    protected HashMap<EContactsFilterType, Boolean> mFilterVisibilityMap;

    /**
     * Raw query kept when a CONTACTS search starts before the first cursor has arrived;
     * onLoadFinished replays it once.
     */
    private String mContactDelayedSearch;

    /**
     * Set together with mContactDelayedSearch and cleared by onLoadFinished before the search is
     * replayed, so the replay happens once per delayed request.
     */
    private boolean initiateContactsSearchUponReceivingCursor;

    /**
     * Whether the view shows the buddy sub-filter spinner for each type; only BUDDIES starts as
     * true.
     */
    protected HashMap<EContactsFilterType, Boolean> mSpinnerVisibilityMap;

    /**
     * Loading flags for the two directories, read by isLoading; mBwLoading is cleared in
     * onContactListUpdated and mLdapLoading follows initSearch and onDirectoryContactListUpdated.
     */
    private boolean mBwLoading;
    private boolean mLdapLoading;

    /**
     * Null means no filter. onCreateLoader reads it when a loader is built, so it must be set
     * before requestCursor. CONTACTS, BUDDIES and BROADWORKS turn an empty query into null, and
     * LDAP keeps it as given.
     */
    private String mSearchQuery;

    /**
     * Backs the alphabetic indexer; updateIndexerFilterType swaps it whenever the active filter
     * changes.
     */
    protected IFilterableSimpleDataProvider<? extends IndexedItem> mIndexedItemsDataProvider;

    /**
     * Delivered by loader 2; ContactsDataProvider reads display names from it by position.
     */
    private Cursor mIndexesCursor;

    @Override
    public void onCreate() {
        // The visibility maps are filled before updateIndexerFilterType and before any view query.
        // Observers other than settings are not attached here; setupSubscriptions attaches them
        // once setActiveFilterType runs.
        super.onCreate();

        mContext = getContext();
        initFilterVisibilityMap();
        initSpinnerVisibilityMap();
        mLoaderManager = PresenterManager.get().getLoaderManager();

        // The list item size is used as both target width and height when thumbnails are decoded.
        int photoSize = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_size);

        updateIndexerFilterType();
        // The image loader hands each request's data to processBitmap on its own terms. The data
        // is turned into a content URI string and decoded at the loader's image size by
        // loadContactThumbnail.
        mImageLoader = new AbstractImageLoader(mContext, photoSize) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactThumbnail(String.valueOf(data), getImageSize());
            }
        };
        mImageLoader.setImageFadeIn(true);
        mImageLoader.setLoadingImage(R.drawable.default_avatar);

        Observables.get().settings.attachObserver(this);
    }

    public IFilterableSimpleDataProvider<? extends IndexedItem> getIndexerDataProvider() {
        return mIndexedItemsDataProvider;
    }

    /**
     * Builds the long-press menu for the active item. The presenter stays in STATE_ITEM_OPTIONS
     * until screenAction receives an answer or OPTIONS_PROMPT_DISMISSED.
     */
    private void showItemOptionsDialog() {
        setPresenterState(EPresenterState.STATE_ITEM_OPTIONS);

        // A LinkedHashMap keeps insertion order, so the menu lists View, Edit and Delete, then SMS
        // and IM when available. Keys are the display strings, so two options with the same text
        // would collapse into one.
        LinkedHashMap<String, EScreenActions> optionsMap = new LinkedHashMap<String, EScreenActions>() {};

        // Only CONTACTS items get entries; for any other type the event still fires, carrying an
        // empty map.
        Bundle bundle = getActiveItemData();

        if (bundle.containsKey("CONTACT_TYPE") && bundle.getSerializable("CONTACT_TYPE") != null) {
            switch ((EContactsFilterType) bundle.getSerializable("CONTACT_TYPE")) {
                case CONTACTS:
                    // When the row has vanished, getActiveItemData stores INVALID_CONTACT_ID here,
                    // and the two availability checks below look that id up in the contacts
                    // controller.
                    Long contactId = bundle.getLong("CONTACT_ID");
                    String viewString = getString(R.string.cl_context_view);
                    String editString = getString(R.string.cl_context_edit);
                    String deleteString = getString(R.string.cl_context_delete);
                    String smsString = getString(R.string.cl_context_send_sms);
                    String imString = getString(R.string.tBuddySendIM);

                    optionsMap.put(viewString, EScreenActions.VIEW);
                    optionsMap.put(editString, EScreenActions.EDIT);
                    optionsMap.put(deleteString, EScreenActions.DELETE_PROMPT);
                    if (sendSMSAvailableForContact(contactId)) {
                        optionsMap.put(smsString, EScreenActions.SEND_SMS);
                    }
                    if (sendIMAvailableForContact(contactId)) {
                        optionsMap.put(imString, EScreenActions.SEND_IM);
                    }

                    break;
                default:
                    break;
            }
        }

        firePresenterEvent(Events.SHOW_ITEM_OPTIONS, optionsMap);
    }

    /**
     * Position and filter type are stored first because getActiveItemData, called while the menu
     * is built, reads both.
     */
    public void itemOptionsEvent(int position) {
        setActiveItemPosition(position);
        setActiveItemFilterType(getActiveFilterType());
        showItemOptionsDialog();
    }

    @Override
    public void onSettingsChanged(Set<ESetting> settings) {

    }

    /**
     * TEAM_TAB has no label of its own and falls through to the contacts label.
     */
    public String getTabName(ETabs tab) {
        return new String((tab.equals(ETabs.CONTACTS_TAB))
                ? getString(R.string.tSwitchToContacts)
                : (tab.equals(ETabs.BUDDIES_TAB))
                ? getString(R.string.tSwitchToBuddies)
                : (tab.equals(ETabs.DIRECTORY_TAB))
                ? getString(R.string.tDirectory)
                : getString(R.string.tSwitchToContacts));
    }

    public void selectTab(ETabs tab) {
        setActiveFilterType(getFilterForTab(tab));
    }


    /**
     * The directory tab prefers BROADWORKS over LDAP. With both enabled it maps to BROADWORKS,
     * with only LDAP on (both LDAP settings true) to LDAP, and otherwise to UNKNOWN. TEAM_TAB
     * always maps to UNKNOWN.
     */
    public EContactsFilterType getFilterForTab(ETabs tab) {
        return (tab.equals(ETabs.CONTACTS_TAB))
                ? EContactsFilterType.CONTACTS
                : (tab.equals(ETabs.BUDDIES_TAB))
                ? EContactsFilterType.BUDDIES
                : (tab.equals(ETabs.DIRECTORY_TAB))
                ? ((isBroadworks())
                ? EContactsFilterType.BROADWORKS
                : ((isLdapOn()) ? EContactsFilterType.LDAP : EContactsFilterType.UNKNOWN))
                : EContactsFilterType.UNKNOWN;
    }

    /**
     * Only CONTACTS is offered until updateFilterVisibilities evaluates the IM, LDAP and
     * BROADWORKS settings.
     */
    protected void initFilterVisibilityMap() {
        mFilterVisibilityMap = new HashMap<EContactsFilterType, Boolean>();
        mFilterVisibilityMap.put(EContactsFilterType.CONTACTS, true);
        mFilterVisibilityMap.put(EContactsFilterType.BUDDIES, false);
        mFilterVisibilityMap.put(EContactsFilterType.LDAP, false);
        mFilterVisibilityMap.put(EContactsFilterType.BROADWORKS, false);
        mFilterVisibilityMap.put(EContactsFilterType.UNKNOWN, false);
    }

    protected void initSpinnerVisibilityMap() {
        mSpinnerVisibilityMap = new HashMap<EContactsFilterType, Boolean>();

        mSpinnerVisibilityMap.put(EContactsFilterType.CONTACTS, false);
        mSpinnerVisibilityMap.put(EContactsFilterType.BUDDIES, true);
        mSpinnerVisibilityMap.put(EContactsFilterType.LDAP, false);
        mSpinnerVisibilityMap.put(EContactsFilterType.BROADWORKS, false);
        mSpinnerVisibilityMap.put(EContactsFilterType.UNKNOWN, false);
    }

    /**
     * An already running contacts load is not restarted, but the device contact order is always
     * reinitialised.
     */
    public void reloadContacts() {
        if (!isLoadingCursor())
            requestCursor();

        initContacts();
    }

    public void initContacts() {
        Controllers.get().contacts.initDeviceContactOrder(true);
    }

    /**
     * Called when the screen is shown again. Pending buddy requests are checked first so the tab
     * can switch to BUDDIES before the list-loaded decision below. The switch at the end replays
     * only the chooser and permission flows; a pending delete prompt or item options menu is not
     * shown again.
     */
    public void reloadScreen() {
        checkForRequests();

        if (getActiveFilterType() == EContactsFilterType.CONTACTS) {
            reloadContacts();
        } else {
            firePresenterEvent(Events.LIST_LOADED);
        }

        switch (getPresenterState()) {
            case STATE_NEW_BUDDY_ACCOUNTS:
                firePresenterEvent(Events.SHOW_ACCOUNTS_CHOOSER);
                break;
            case STATE_NEW_SIP_BUDDY_PERMISSION:
                firePresenterEvent(Events.CHECK_WRITE_CONTACTS_PERMISSION);
                break;
            case STATE_NEW_CONTACT_PERMISSION:
                firePresenterEvent(Events.CHECK_WRITE_CONTACTS_PERMISSION);
                break;
        }
    }

    /**
     * New, unseen requests pull the screen to the BUDDIES tab. setSubFilterType changes the
     * sub-filter only when BUDDIES is already active at the moment it is called.
     */
    private void checkForRequests() {
        if (isNewBuddyRequestsAvailable()) {
            setSubFilterType(SUBTYPE_REQUESTS);
            setActiveFilterType(EContactsFilterType.BUDDIES);
            firePresenterEvent(Events.FILTER_TYPE_CHANGED);
        }
    }

    /**
     * Detaches every observable that setupSubscriptions or onCreate may have attached, whichever
     * filter was last active.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Observables.get().buddy.detachObserver(this);
        Observables.get().contacts.detachObserver(this);
        Observables.get().presence.detachObserver(this);
        Observables.get().ldapContact.detachObserver(this);
        Observables.get().bwContact.detachObserver(this);
        Observables.get().settings.detachObserver(this);
    }

    public AbstractImageLoader getImageLoader() {
        return mImageLoader;
    }

    public String getSearchQuery() {
        return mSearchQuery;
    }

    public void setSearchQuery(String mSearchQuery) {
        this.mSearchQuery = mSearchQuery;
    }

    /**
     * A search query outranks the filter type. For example, query "ab" on BUDDIES gives
     * tNoResults, an empty query on BUDDIES gives tBuddiesEmpty, and every other case gives
     * tContactsEmpty.
     */
    public int getNoDataString() {
        int noDataString = R.string.tContactsEmpty;
        if (getSearchQuery() != null && !getSearchQuery().isEmpty()) {
            noDataString = R.string.tNoResults;
        } else {
            switch (getActiveFilterType()) {
                case BUDDIES:
                    noDataString = R.string.tBuddiesEmpty;
                    break;
                default:
                    break;
            }
        }

        return noDataString;
    }

    /**
     * Only BUDDIES has its own loading text; every other filter type shows the contacts text.
     */
    public int getLoadingString() {
        int loadingString = R.string.tContactsLoading;

        switch (getActiveFilterType()) {
            case BUDDIES:
                loadingString = R.string.tBuddiesLoading;
                break;
            default:
                break;
        }

        return loadingString;
    }

    public Cursor getCursor() {
        return mContactsCursor;
    }

    // loader 1: contacts list cursor
    private boolean isLoadingCursor() {
        // True when loader 1 exists and the manager has any running loader, so a running loader 2
        // alone can also make it true.
        return (mLoaderManager != null && mLoaderManager.hasRunningLoaders() && mLoaderManager.getLoader(1) != null);
    }

    // loader 2: indexer cursor
    private boolean isLoadingIndexCursor() {
        return (mLoaderManager != null && mLoaderManager.hasRunningLoaders() && mLoaderManager.getLoader(2) != null);
    }

    /**
     * Without READ_CONTACTS nothing is requested and the CONTACTS list keeps reporting loading.
     * Both loaders are rebuilt together so the indexer cursor always comes from the same query,
     * URI and sort as the list cursor.
     */
    private void requestCursor() {
        if (PermissionHandler.checkPermission(mContext, "android.permission.READ_CONTACTS")) {
            // Loader 1 is destroyed before restartLoader so an in-flight load with an older query
            // cannot deliver its cursor after the new one.
            cancelLoadingCursor();
            if (mLoaderManager != null) {
                mLoaderManager.restartLoader(1, null, this);
            }
            if (isLoadingIndexCursor()) {
                mLoaderManager.destroyLoader(2);
            }
            mLoaderManager.restartLoader(2, null, this);
        }
    }

    private void cancelLoadingCursor() {
        if (isLoadingCursor()) {
            mLoaderManager.destroyLoader(1);
        }
    }

    /**
     * Returns the decoded photo for a contact URI, or null when the photo is missing or cannot be
     * opened. On OS builds flagged by isBuggyOs the photo is read as a plain stream and decoded at
     * full size. Otherwise an asset descriptor is opened and decoded, sampled toward imageSize by
     * imageSize.
     */
    private Bitmap loadContactThumbnail(String contactUri, int imageSize) {
        AssetFileDescriptor afd = null;
        Bitmap bitmap = null;
        InputStream input = null;

        try {

            // The string comes from the image loader's request data, which processBitmap turns
            // into text with String.valueOf.
            Uri contactId = Uri.parse(contactUri);
            FileDescriptor fd = null;

            if (Controllers.get().contacts.isBuggyOs()) {
                input = mContext.getContentResolver().openInputStream(contactId);
            } else {
                afd = mContext.getContentResolver().openAssetFileDescriptor(contactId, "r");
            }

            // Each decode branch below only uses what its own open path produced, so the other
            // handle stays null and is skipped in the finally block.
            if (!Controllers.get().contacts.isBuggyOs() && (afd != null)) {
                fd = afd.getFileDescriptor();
            }

            if (Controllers.get().contacts.isBuggyOs() && (input != null)) {
                bitmap = BitmapFactory.decodeStream(input);
            } else if (fd != null) {
                bitmap = AbstractImageLoader.decodeSampledBitmapFromDescriptor(fd, imageSize, imageSize);
            }
        } catch (FileNotFoundException fnfe) {
            // Swallow this, return null if file not found
            if (ClientConfig.get().isDebugMode()) {
                Log.d(TAG, "Contact photo thumbnail not found for contact " + contactUri + ": " + fnfe.toString());
            }
        } finally {
            // The asset descriptor and input stream are closed on every exit path. A failure while
            // closing is ignored because the bitmap is already decoded or null.
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }

        return bitmap;
    }

    //	Loader implementation	//
    @Override
    public Loader<Cursor> onCreateLoader(int id, android.os.Bundle args) {
        // Both loaders build the same URI, selection and sort order. That keeps the index cursor's
        // rows aligned by position with the list cursor's rows, which ContactsDataProvider relies
        // on.
        if (id == 1) { // init main contacts cursor
            // Pick the content URI for the loader
            final Uri contentUri;
            // A null query selects the full contacts URI; initSearch turns an empty query into
            // null, so clearing the search box lands here.
            if (getSearchQuery() == null) {
                // If there's no query filter, then contentUri points to all contacts
                contentUri = ContactsQuery.CONTENT_URI;
            } else {
                // If there is a query filter, build a custom URI with that filter.
                contentUri = Uri.withAppendedPath(ContactsQuery.OLD_FILTER_URI, Uri.encode(getSearchQuery()));
            }

            // Rows without a display name are always excluded. When ShowAllContacts is off, the
            // selection also requires IN_VISIBLE_GROUP = 1, so contacts outside visible groups are
            // dropped as well.
            String selection = "";
            if (Controllers.get().settings.getBool(ESetting.ShowAllContacts)) {
                selection = Contacts.DISPLAY_NAME + " <> ''";
            } else {
                selection = Contacts.DISPLAY_NAME + " <> ''"
                        + " AND "
                        + Contacts.IN_VISIBLE_GROUP + " = 1"
                ;
            }

            String sort_order;
            sort_order = Controllers.get().contacts.getSortOrderQuery();

            return new CursorLoader(mContext, contentUri, ContactsQuery.PROJECTION, selection, null, sort_order);
        } else if (id == 2) { // init indexer cursor
            // Pick the content URI for the loader

            final Uri contentUri;
            if (getSearchQuery() == null) {
                // If there's no query filter, then contentUri points to all contacts
                contentUri = ContactsQuery.CONTENT_URI;
            } else {
                // If there is a query filter, build a custom URI with that filter.
                contentUri = Uri.withAppendedPath(ContactsQuery.OLD_FILTER_URI, Uri.encode(getSearchQuery()));
            }

            String selection = "";
            if (Controllers.get().settings.getBool(ESetting.ShowAllContacts)) {
                selection = Contacts.DISPLAY_NAME + " <> ''";
            } else {
                selection = Contacts.DISPLAY_NAME + " <> ''"
                        + " AND "
                        + Contacts.IN_VISIBLE_GROUP + " = 1"
                ;
            }

            String sort_order;
            sort_order = Controllers.get().contacts.getSortOrderQuery();

            return new CursorLoader(getContext(), contentUri, ContactsQuery.PROJECTION, selection, null, sort_order);
        }

        // Any id other than 1 or 2 is logged and gets no loader.
        Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The list cursor is kept even when another tab is shown, so switching back to CONTACTS
        // needs no new query. A delayed search is replayed instead of LIST_LOADED: initSearch now
        // sees a cursor, stores the query and restarts both loaders, and the filtered cursor fires
        // LIST_LOADED on its own arrival.
        if (loader.getId() == 1) {
            mContactsCursor = data;
            if (getActiveFilterType() == EContactsFilterType.CONTACTS) {
                if (initiateContactsSearchUponReceivingCursor) {
                    initiateContactsSearchUponReceivingCursor = false;
                    initSearch(mContactDelayedSearch);
                } else {
                    firePresenterEvent(Events.LIST_LOADED);
                }
            }
        } else if (loader.getId() == 2) {
            // The index cursor is announced on every tab; the view decides whether the indexer
            // uses it.
            mIndexesCursor = data;
            firePresenterEvent(Events.INDEXES_READY);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mContactsCursor = null;
        // On CONTACTS the view is told the filter changed so it rebinds to the now missing cursor
        // and shows its loading state.
        if (loader.getId() == 1) {
            if (getActiveFilterType() == EContactsFilterType.CONTACTS) {
                firePresenterEvent(Events.FILTER_TYPE_CHANGED);
            }
        } else if (loader.getId() == 2) {
            mIndexesCursor = null;
            firePresenterEvent(Events.INDEXES_RESET);
        }
    }

    /**
     * Types with no entry in the map, such as TEAM or FRIENDS, count as hidden.
     */
    public boolean getFilterVisibility(EContactsFilterType filter) {
        return (mFilterVisibilityMap.containsKey(filter)) ? mFilterVisibilityMap.get(filter) : false;
    }

    /**
     * Indexer data for device contacts, read straight from the outer mIndexesCursor field, so a
     * newly delivered cursor is used without creating a new provider. It has no Filter because
     * contact searches rebuild the cursors through a filter URI instead.
     */
    class ContactsDataProvider implements IFilterableSimpleDataProvider<ContactListItem> {

        @Override
        public Filter getFilter() {
            return null;
        }

        @Override
        public int getItemsCount() {
            // Zero items while no index cursor has arrived or after a loader reset.
            return (mIndexesCursor != null) ? mIndexesCursor.getCount() : 0;
        }

        @Override
        public ContactListItem getItemAt(int position) {
            ContactListItem item = null;
            // An out-of-range position makes moveToPosition fail and returns null. Cursor errors
            // are logged and also return null instead of propagating to the indexer view.
            try {
                if (mIndexesCursor != null && !mIndexesCursor.isClosed()) {
                    if (mIndexesCursor.moveToPosition(position)) {
                        // column 2 holds the display name
                        String name = mIndexesCursor.getString(2);
                        return new ContactListItem(name);
                    }
                }

            } catch (Exception ex) {
                Log.e(TAG, "getItemAt: " + position + " throws Exception " + ex.getMessage());
            }
            return item;
        }

        @Override
        public void clean() {
        }
    }

    /**
     * Filter types without a branch keep the previous provider. For example, switching from
     * CONTACTS to UNKNOWN leaves the contacts indexer in place.
     */
    protected void updateIndexerFilterType() {
        switch (getActiveFilterType()) {
            case CONTACTS:
                mIndexedItemsDataProvider = new ContactsDataProvider();
                break;
            case BUDDIES:
                // The cast gives access to the buddy controller's indexed provider, which is
                // declared on the concrete class.
                BuddyController buddyCtrl = (BuddyController) Controllers.get().buddy;
                mIndexedItemsDataProvider = buddyCtrl.getDataProvider();
                break;
            case LDAP:
                mIndexedItemsDataProvider = Controllers.get().ldapContact.getDataProvider();
                break;
            case BROADWORKS:
                mIndexedItemsDataProvider = Controllers.get().bwContact.getDataProvider();
                break;
            default:
                break;
        }
    }

    public EContactsFilterType getActiveFilterType() {
        return mCurrentFilterType;
    }

    /**
     * The new type is stored first; the indexer provider, subscriptions and loader cancelling
     * then follow it. CONTACTS requests a cursor only if none has
     * arrived yet. BUDDIES switches the buddy controller to the non-team group. LDAP fires no
     * LIST_LOADED here and waits for onDirectoryContactListUpdated. Every other type, BUDDIES
     * included, is reported as loaded at once.
     */
    public void setActiveFilterType(EContactsFilterType filterType) {
        mCurrentFilterType = filterType;
        updateIndexerFilterType();
        setupSubscriptions();
        // Runs after the new type is stored, so leaving CONTACTS destroys a running contacts list
        // load.
        cancelWorkingOperations();
        firePresenterEvent(Events.FILTER_TYPE_CHANGED);

        if (getActiveFilterType() == EContactsFilterType.CONTACTS && getCursor() == null) {
            requestCursor();
        } else if (getActiveFilterType() == EContactsFilterType.BUDDIES) {
            Controllers.get().buddy.setBuddyGroupType(IBuddyCtrlEvents.EBuddyGroupType.NON_TEAM);
            firePresenterEvent(Events.LIST_LOADED);
        } else if (getActiveFilterType() != EContactsFilterType.LDAP) {
            firePresenterEvent(Events.LIST_LOADED);
        }
    }

    public EBuddyFilterType getBuddyFilterType() {
        return mControllers.buddy.getBuddyFilterType();
    }

    /**
     * Nothing happens when the controller already has this sub-filter, so repeated calls fire no
     * duplicate events. The controller is updated on every tab, but the view is only told while
     * BUDDIES is shown.
     */
    public void setBuddyFilterType(EBuddyFilterType buddyFilterType) {
        if (mControllers.buddy.getBuddyFilterType() != buddyFilterType) {
            mControllers.buddy.setBuddyFilterType(buddyFilterType);

            if (getActiveFilterType() == EContactsFilterType.BUDDIES) {
                firePresenterEvent(Events.SUBFILTER_TYPE_CHANGED);
                firePresenterEvent(Events.LIST_LOADED);
            }
        }
    }

    /**
     * Only the contacts list loader is cancelled; the indexer loader is left alone.
     */
    private void cancelWorkingOperations() {
        if (getActiveFilterType() != EContactsFilterType.CONTACTS) {
            cancelLoadingCursor();
        }
    }

    /**
     * CONTACTS counts as loading until its first cursor arrives, and each directory follows its
     * own flag. BUDDIES and the remaining types never report loading.
     */
    public boolean isLoading() {
        boolean isLoading = false;

        switch (mCurrentFilterType) {
            case CONTACTS:
                isLoading = getCursor() == null;
                break;
            case LDAP:
                isLoading = mLdapLoading;
                break;
            case BROADWORKS:
                isLoading = mBwLoading;
                break;
            default:
                break;
        }

        return isLoading;
    }

    public boolean isSpinnerVisible() {
        // The boolean from the map is unboxed, so the result follows the entry for the active
        // type.
        return mSpinnerVisibilityMap.get(getActiveFilterType());
    }

    private void setLdapLoading(boolean isLoading) {
        this.mLdapLoading = isLoading;
    }

    // observables //
    protected void setupSubscriptions() {
        switch (getActiveFilterType()) {
            case CONTACTS:
                Observables.get().contacts.attachObserver(this);
                Observables.get().presence.attachObserver(this);
                Observables.get().buddy.detachObserver(this);
                Observables.get().bwContact.detachObserver(this);
                break;
            case BUDDIES:
                Observables.get().buddy.attachObserver(this);
                Observables.get().presence.attachObserver(this);
                Observables.get().contacts.detachObserver(this);
                Observables.get().bwContact.detachObserver(this);
                break;
            case LDAP:
                Observables.get().ldapContact.attachObserver(this);
                Observables.get().presence.attachObserver(this);
                Observables.get().buddy.detachObserver(this);
                Observables.get().contacts.detachObserver(this);
                break;
            case BROADWORKS:
                Observables.get().bwContact.attachObserver(this);
                Observables.get().presence.detachObserver(this);
                Observables.get().buddy.detachObserver(this);
                Observables.get().contacts.detachObserver(this);
                break;
            default:
                break;
        }
    }

    /**
     * Both the user setting and the feature switch must be on; getFilterForTab uses this to decide
     * whether the directory tab maps to LDAP.
     */
    private boolean isLdapOn() {
        boolean isLdapEnabled = Controllers.get().settings.getBool(ESetting.LdapEnabled);
        boolean isLdapFeatureOn = Controllers.get().settings.getBool(ESetting.FeatureLdap);

        return isLdapEnabled && isLdapFeatureOn;
    }

    private boolean isBroadworks() {
        return Controllers.get().settings.isBroadworksEnabled();
    }

    // handle item click events
    public void clearActiveItemPosition() {
        mActiveItemPosition = ITEM_NOT_SELECTED_ID;
    }

    public EContactsFilterType getActiveItemFilterType() {
        return mActiveItemFilterType;
    }

    public void setActiveItemFilterType(EContactsFilterType filterType) {
        mActiveItemFilterType = filterType;
    }

    /**
     * For example, after picking row 3 on CONTACTS and switching to BUDDIES this returns -1 until
     * an item is picked again.
     */
    public int getActiveItemPosition() {
        return (getActiveFilterType() == getActiveItemFilterType()) ? mActiveItemPosition : ITEM_NOT_SELECTED_ID;
    }

    public void setActiveItemPosition(int position) {
        mActiveItemPosition = position;
    }

    /**
     * CONTACTS counts rows of the list cursor, not the index cursor. Other types ask
     * getDataProvider, which is null and gives 0 for filter types it does not serve, such as
     * UNKNOWN.
     */
    public int getItemsCount() {
        int count = 0;
        switch (getActiveFilterType()) {
            case CONTACTS:
                if (getCursor() != null && !getCursor().isClosed()) {
                    count = getCursor().getCount();
                }
                break;
            default:
                if (getDataProvider() != null) {
                    count = getDataProvider().getItemsCount();
                }
                break;
        }
        return count;
    }

    /**
     * CONTACT_TYPE is always present. CONTACTS adds the cursor's id, or INVALID_CONTACT_ID if the
     * row is gone. XMPP buddies add a buddy key and SIP buddies a contact id. LDAP and BroadWorks
     * add the touched entry as CONTACT_FULL_INFO (the list may change before the details read it).
     * Other buddy kinds, requests (the requests list holds no buddies) and filter types carry only
     * CONTACT_TYPE.
     */
    public Bundle getActiveItemData() {
        Bundle itemData = new Bundle();
        itemData.putSerializable("CONTACT_TYPE", mActiveItemFilterType);

        switch (mActiveItemFilterType) {
            case CONTACTS:
                if (getCursor() != null && !getCursor().isClosed()) {
                    // mActiveItemPosition is used directly rather than getActiveItemPosition, so
                    // the data follows the type the item was picked under even after a tab change.
                    if (getCursor().moveToPosition(mActiveItemPosition)) {
                        // column 0 holds the contact id
                        long contactId = getCursor().getLong(0);
                        itemData.putLong("CONTACT_ID", contactId);
                        return itemData;
                    }
                }
                Log.d(TAG, "Contact is null, likely deleted and list has not updated yet");
                itemData.putLong("CONTACT_ID", ContactDisplayPresenter.INVALID_CONTACT_ID.intValue());
                break;
            case BUDDIES:
                // On the requests list the switch exits here, leaving only CONTACT_TYPE in the
                // bundle.
                if (!isBuddyAdapter()) break;
                IBuddyListItem item = ((IBuddyListItem) getDataProvider().getItemAt(mActiveItemPosition));
                Buddy buddy = item.getBuddy();
                if (buddy instanceof XmppBuddy) {
                    itemData.putString("CONTACT_SUB_TYPE", "XMPPBuddy");
                    itemData.putString("KEY_BUDDY_ID", ImpsUtils.getBuddyKey(buddy));
                } else if (buddy instanceof SipBuddy) {
                    itemData.putString("CONTACT_SUB_TYPE", "SIPBuddy");
                    itemData.putLong("CONTACT_ID", ((SipBuddy) buddy).getContactId());
                }

                break;
            case LDAP:
                itemData.putNonParcelable("CONTACT_FULL_INFO", LdapContactDataConversion.getDirectoryContactFullInfo((LdapContactDataObject) getDataProvider().getItemAt(mActiveItemPosition)));
                break;
            case BROADWORKS:
                itemData.putNonParcelable("CONTACT_FULL_INFO", BWContactDataConversion.getContactFullInfo((BWContactDataObject) getDataProvider().getItemAt(mActiveItemPosition)));
                break;
        }

        return itemData;
    }

    /**
     * CONTACTS has no provider here because its list is served by the cursor. On BUDDIES the
     * sub-filter picks the buddy provider for ALL and ONLINE, or the presence provider's request
     * list for REQUESTS.
     */
    public ISimpleDataProvider getDataProvider() {
        ISimpleDataProvider dataProvider = null;
        switch (getActiveFilterType()) {
            case BUDDIES:
                if (isBuddyAdapter()) {
                    dataProvider = Controllers.get().buddy.getDataProvider();
                } else if (isRequestsAdapter()) {
                    dataProvider = Controllers.get().presence.getDataProvider();
                }
                break;
            case LDAP:
                dataProvider = Controllers.get().ldapContact.getDataProvider();
                break;
            case BROADWORKS:
                dataProvider = Controllers.get().broadworksContacts.getDataProvider();
                break;
            default:
                break;
        }

        return dataProvider;
    }

    /**
     * Only acts while BUDDIES is the active filter; any value other than the three SUBTYPE codes
     * is ignored.
     */
    public void setSubFilterType(int type) {
        if (getActiveFilterType() == EContactsFilterType.BUDDIES) {
            switch (type) {
                case SUBTYPE_ALL:
                    setBuddyFilterType(EBuddyFilterType.ALL);
                    break;
                case SUBTYPE_ONLINE:
                    setBuddyFilterType(EBuddyFilterType.ONLINE);
                    break;
                case SUBTYPE_REQUESTS:
                    setBuddyFilterType(EBuddyFilterType.REQUESTS);
                    break;
            }
        }
    }

    /**
     * For example, BUDDIES with the ONLINE filter gives 1, and any other tab gives -1.
     */
    public int getActiveFilterSubtype() {
        int subType = ITEM_NOT_SELECTED_ID;

        if (getActiveFilterType() == EContactsFilterType.BUDDIES) {
            EBuddyFilterType filter = Controllers.get().buddy.getBuddyFilterType();
            switch (filter) {
                case ALL:
                    subType = SUBTYPE_ALL;
                    break;
                case ONLINE:
                    subType = SUBTYPE_ONLINE;
                    break;
                case REQUESTS:
                    subType = SUBTYPE_REQUESTS;
                    break;
            }
        }

        return subType;
    }

    /**
     * The query must not be null, since it is tested with isEmpty. Filter types without a branch
     * do nothing.
     */
    public void initSearch(String query) {
        String searchString = null;

        switch (getActiveFilterType()) {
            case CONTACTS:
                if (getCursor() != null) {
                    // An empty query becomes null so onCreateLoader goes back to the unfiltered
                    // contacts URI.
                    searchString = query.isEmpty() ? null : query;
                    setSearchQuery(searchString);
                    requestCursor();
                } else { // view not filled yet, delay the search
                    // The raw query is stored and replayed by onLoadFinished, which calls this
                    // method again once the cursor exists. A load is started only if none is
                    // running, so the pending one can deliver that cursor.
                    initiateContactsSearchUponReceivingCursor = true;
                    mContactDelayedSearch = query;

                    if (!isLoadingCursor())
                        requestCursor();
                }
                break;
            case BUDDIES:
            case BROADWORKS:
                // Filtering is handed to the provider's Filter with the raw query. Its results
                // come back through onBuddyListUpdated or onContactListUpdated, which refresh the
                // list and the index.
                searchString = query.isEmpty() ? null : query;
                setSearchQuery(searchString);
                ((IFilterableSimpleDataProvider) getDataProvider()).getFilter().filter(query);
                break;
            case LDAP:
                // LDAP keeps the query as given, even when empty. It raises the loading flag first
                // (an empty query's update comes at once), so isLoading reports true for the LDAP
                // tab until onDirectoryContactListUpdated.
                setLdapLoading(true);
                Controllers.get().ldapContact.setDirectorySearchString(query);
                setSearchQuery(query);
                break;
        }
    }

    /**
     * With IM off the user only gets a message. With several active IM accounts the chooser is
     * shown and the state is saved so reloadScreen can show it again. With one account the chooser
     * is skipped, and with none a message explains the missing accounts.
     */
    public void addNewBuddy() {
        boolean isImEnabled = Controllers.get().settings.getBool(ESetting.ImPresence);
        if (!isImEnabled) {
            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tIMDisabled));
        } else {
            List<Account> imAccounts = getAllImAccounts();
            if (imAccounts.size() > 1) {
                setPresenterState(EPresenterState.STATE_NEW_BUDDY_ACCOUNTS);
                firePresenterEvent(Events.SHOW_ACCOUNTS_CHOOSER);
            } else if (imAccounts.size() == 1) {
                Account selectedAccount = imAccounts.get(0);
                selectedAccount(selectedAccount);
            } else {
                firePresenterEvent(Events.SHOW_INFO, getString(R.string.tMissingXmppAndSipAccounts));
            }
        }
    }

    /**
     * The state tells screenAction, once write permission is granted, to open an empty contact
     * editor.
     */
    public void addNewContact() {
        setPresenterState(EPresenterState.STATE_NEW_CONTACT_PERMISSION);
        firePresenterEvent(Events.CHECK_WRITE_CONTACTS_PERMISSION);
    }

    /**
     * A null account means the chooser was cancelled. A SIP account needs contacts write
     * permission first, so it is kept until screenAction receives the grant. An XMPP account needs
     * no permission and goes straight to the add screen with its nickname. Any other account type
     * leaves the state unchanged.
     */
    public void selectedAccount(Account selectedAccount) {
        if (selectedAccount == null) {
            setPresenterState(EPresenterState.STATE_ROOT);
        } else if (selectedAccount.getType() == EAccountType.Sip) {
            setPresenterState(EPresenterState.STATE_NEW_SIP_BUDDY_PERMISSION);
            mActiveAccount = selectedAccount;
            firePresenterEvent(Events.CHECK_WRITE_CONTACTS_PERMISSION);
        } else if (selectedAccount.getType() == EAccountType.Xmpp) {
            Bundle bundle = new Bundle();
            bundle.putString("ACCOUNT_NICKNAME_KEY", selectedAccount.getStr(EAccSetting.Nickname));
            setPresenterState(EPresenterState.STATE_ROOT);
            firePresenterEvent(Events.SHOW_ADD_XMPP_BUDDY_SCREEN, bundle);
        }
    }

    private List<Account> getAllImAccounts() {
        return Controllers.get().accounts.getAccountsProvider().getAccounts(IAccountsFilter.ACTIVE_IM);
    }

    /**
     * SMS is offered only when the IMPS feature is available, SMS is switched on, at least one
     * active account has SMS enabled, and the contact id resolves to contact data.
     */
    private boolean sendSMSAvailableForContact(Long contactId) {
        ContactData contactData = Controllers.get().contacts.getContactById(contactId.intValue());
        return Controllers.get().settings.isFeatureAvailable(ESetting.FeatureImps)
                && Controllers.get().settings.getBool(ESetting.Sms)
                && !(Controllers.get().accounts.getActiveAccountsWithEnabledSMS().isEmpty())
                && contactData != null;
    }

    /**
     * IM is offered only when the IMPS feature is available, IM presence is on and the contact has
     * a non-empty extension.
     */
    private boolean sendIMAvailableForContact(Long contactId) {
        ContactData contactData = Controllers.get().contacts.getContactById(contactId.intValue());
        ContactFullInfo contactFullInfo = new ContactFullInfo(contactData);

        return Controllers.get().settings.isFeatureAvailable(ESetting.FeatureImps)
                && Controllers.get().settings.getBool(ESetting.ImPresence)
                && !(TextUtils.isEmpty(contactFullInfo.getExtension()))
                && contactData != null;
    }

    /**
     * CONTACTS is never recomputed here and stays visible. LDAP needs both the feature switch and
     * the enabled setting, and BUDDIES needs IMPS enabled both as a setting and as a feature.
     */
    public void updateFilterVisibilities() {
        mFilterVisibilityMap.put(EContactsFilterType.BUDDIES, ImpsUtils.isImpsEnabled() && ImpsUtils.isImpsFeatureEnabled());
        mFilterVisibilityMap.put(EContactsFilterType.LDAP, Controllers.get().settings.getBool(ESetting.FeatureLdap) && Controllers.get().settings.ldapEnabled());
        mFilterVisibilityMap.put(EContactsFilterType.BROADWORKS, isBroadworks());
    }

    // accounts //
    public IAccountsProvider getAccountsProvider() {
        return mControllers.accounts.getAccountsProvider();
    }

    public Account getPrimaryAccount() {
        return mControllers.accounts.getPrimaryAccount();
    }

    // prompts //
    public void screenAction(EScreenActions returnEvent) {
        Log.d(TAG, "screenAction: " + returnEvent);

        switch (returnEvent) {
            case VIEW:
                if (!isRequestsAdapter()) {
                    showDetailsScreen();
                } else {
                    // On the requests list a tap shows the accept or decline prompt for that
                    // request item instead of a details screen.
                    firePresenterEvent(ContactsListPresenter.Events.SHOW_REQUEST_PROMPT, getDataProvider().getItemAt(mActiveItemPosition));
                }
                break;
            case EDIT:
                firePresenterEvent(ContactsListPresenter.Events.SHOW_CONTACT_EDIT_SCREEN, getActiveItemData());
                break;
            case DELETE_PROMPT:
                fireDeleteSurePrompt();
                break;
            case DELETE_PROMPT_ACCEPTED:
                // The item is deleted before the state returns to root; deleteActiveItem decides
                // by the type the item was picked under.
                deleteActiveItem();
                setPresenterState(ContactsListPresenter.EPresenterState.STATE_ROOT);
                break;
            case WRITE_CONTACTS_PERMISSION_GRANTED:
                // Which editor opens depends on the flow that asked for permission. The SIP
                // account chosen earlier is cleared after use, so a later grant in another flow
                // cannot reuse it.
                if (getPresenterState() == ContactsListPresenter.EPresenterState.STATE_NEW_SIP_BUDDY_PERMISSION) {

                    Bundle bundle = new Bundle();
                    bundle.putString("SCREEN_ACTION", "ADD_SIP_BUDDY");
                    if (mActiveAccount != null) {
                        bundle.putString("ACCOUNT_NICKNAME", mActiveAccount.getStr(EAccSetting.Nickname));
                        firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, bundle);
                    }
                    mActiveAccount = null;
                } else if (getPresenterState() == EPresenterState.STATE_NEW_CONTACT_PERMISSION) {
                    Bundle bundle = new Bundle();
                    bundle.putString("SCREEN_ACTION", "ADD_CONTACT");
                    firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, bundle);
                }
                setPresenterState(EPresenterState.STATE_ROOT);
                break;
            case WRITE_CONTACTS_PERMISSION_DENIED:
                setPresenterState(ContactsListPresenter.EPresenterState.STATE_ROOT);
                break;
            case OPTIONS_PROMPT_DISMISSED:
                setPresenterState(EPresenterState.STATE_ROOT);
                break;
            case DELETE_PROMPT_DISMISSED:
                setPresenterState(EPresenterState.STATE_ROOT);
                break;
        }

    }

    /**
     * getActiveItemPosition returns -1 if the tab changed since the item was picked. For CONTACTS,
     * moveToPosition(-1) then fails and nothing is deleted. A result of 1 means exactly one
     * contact row was removed, and only then does the view get the deleted position.
     */
    private void deleteActiveItem() {
        switch (getActiveItemFilterType()) {
            case CONTACTS:
                if (getCursor() != null && !getCursor().isClosed()) {
                    if (getCursor().moveToPosition(getActiveItemPosition())) {
                        // column 0 holds the contact id
                        long contactId = getCursor().getLong(0);
                        int result = Controllers.get().contacts.deleteContactById((int) contactId);
                        if (result == 1) {
                            if (getActiveItemFilterType() == getActiveFilterType()) {
                                firePresenterEvent(ContactsListPresenter.Events.ACTIVE_ITEM_DELETED, getActiveItemPosition());
                            }
                            Log.d(TAG, "deleteActiveItem: SUCCESSFULLY; itemPosition" + getActiveItemPosition());
                        } else {
                            Log.d(TAG, "deleteActiveItem: NOT DELETED; itemPosition" + getActiveItemPosition());
                        }
                    }
                }
                break;
            case BUDDIES:
                // Buddies are removed by IM address taken from the buddy provider. An item without
                // a buddy or with an empty address is skipped.
                String id = null;
                IBuddyListItem item = Controllers.get().buddy.getDataProvider().getItemAt(getActiveItemPosition());

                if (item != null && item.getBuddy() != null) {
                    Buddy buddy = item.getBuddy();
                    id = buddy.getImAddress();
                }
                if (!TextUtils.isEmpty(id)) {
                    Controllers.get().buddy.removeBuddy(null, id, true);
                }
                break;
        }
    }

    private void fireDeleteSurePrompt() {
        Log.d(TAG, "fireDeleteSurePrompt: ");
        setPresenterState(EPresenterState.STATE_DELETE_PROMPT);
        firePresenterEvent(ContactsListPresenter.Events.SHOW_DELETE_SURE_PROMPT);
    }

    public String getDeletePromptMessageText() {
        String messageText = getString(R.string.tAreYouSureDialog);

        return messageText;
    }

    /**
     * Only XMPP buddies open the buddy details screen. SIP buddies, device contacts and directory
     * entries open the contact details screen, and getActiveItemData decides what the bundle
     * carries for each.
     */
    protected void showDetailsScreen() {
        boolean isBuddyDetails = false;

        if (getActiveFilterType() == EContactsFilterType.BUDDIES) {
            IBuddyListItem item = ((IBuddyListItem) getDataProvider().getItemAt(mActiveItemPosition));
            Buddy buddy = item.getBuddy();
            isBuddyDetails = (buddy instanceof XmppBuddy) ? true : false;
        }

        if (isBuddyDetails) {
            firePresenterEvent(ContactsListPresenter.Events.SHOW_BUDDY_DETAILS_SCREEN, getActiveItemData());
        } else {
            firePresenterEvent(ContactsListPresenter.Events.SHOW_CONTACT_DETAILS_SCREEN, getActiveItemData());
        }

    }

    public EPresenterState getPresenterState() {
        return mPresenterState;
    }

    public void setPresenterState(EPresenterState state) {
        mPresenterState = state;
    }


    ///// observables /////
    @Override
    public void onBuddyListUpdated() {
        // The requests list is served by the presence provider, so buddy list changes are not
        // pushed while REQUESTS is shown. A buddy search's results come here too (the provider has
        // no listener), so the index letters follow the rows now shown.
        if (getActiveFilterType() == EContactsFilterType.BUDDIES && getCurrentBuddyFilterType() != EBuddyFilterType.REQUESTS) {
            firePresenterEvent(Events.LIST_UPDATED);
            firePresenterEvent(Events.INDEXES_READY);
        }
    }

    /**
     * A buddy's presence change refreshes the visible rows but not the index letters, since the
     * list order and names are unchanged.
     */
    @Override
    public void onBuddyPresenceChanged(Presence aPresence) {
        if (getActiveFilterType() == EContactsFilterType.BUDDIES) {
            firePresenterEvent(Events.LIST_UPDATED);
        }
    }

    @Override
    public void onBuddyFilterChanged(EBuddyFilterType aBuddyFilterType) {
        // Keeps the spinner in step when the sub-filter is changed somewhere other than this
        // presenter.
        if (getActiveFilterType() == EContactsFilterType.BUDDIES) {
            firePresenterEvent(Events.SUBFILTER_TYPE_CHANGED);
        }
    }

    /**
     * Restarts both loaders with the current search query, so an active contacts search survives
     * changes to the address book.
     */
    @Override
    public void onContactListChanged() {
        requestCursor();
    }

    @Override
    public void onContactsWithPhoneCollected(int count) {

    }

    @Override
    public void onPhoneNumberListUpdated() {
    }

    @Override
    public void onContactDeleted() {
        // Only the visible rows are refreshed here; the cursors are reloaded through
        // onContactListChanged.
        if (getActiveFilterType() == EContactsFilterType.CONTACTS) {
            firePresenterEvent(Events.LIST_UPDATED);
        }
    }

    @Override
    public void onDirectoryContactListUpdated() {
        // The flag is cleared first, even when LDAP is not shown, so isLoading is correct when the
        // user returns to that tab.
        setLdapLoading(false);
        if (getActiveFilterType() == EContactsFilterType.LDAP) {
            firePresenterEvent(Events.LIST_LOADED);
        }
    }

    @Override
    public void onSaveLdapContactData() {
    }


    @Override
    public void onRemoteEndPresenceChanged(String accId, String remoteAddr,
                                           EPresenceStatus status, String statusMessage) {
        // Remote presence matters to both contact and buddy rows; directory lists are not
        // refreshed.
        if (getActiveFilterType() == EContactsFilterType.CONTACTS || getActiveFilterType() == EContactsFilterType.BUDDIES) {
            firePresenterEvent(Events.LIST_UPDATED);
        }
    }

    @Override
    public void onPresenceUpdate(Presence presence) {
    }

    @Override
    public void onSubscriptionRequest() {
    }

    @Override
    public void onBuddyRequestNumberChanged(int newRequestsCount, int requestsCount) {
        // New requests pull the screen to BUDDIES with the REQUESTS sub-filter. The sub-filter is
        // set first, so the list loaded by setActiveFilterType is already the requests list. When
        // the last request is handled while the requests list is shown, the sub-filter falls back
        // to ALL.
        if (newRequestsCount > 0) {
            setBuddyFilterType(EBuddyFilterType.REQUESTS);
            setActiveFilterType(EContactsFilterType.BUDDIES);
        } else if (requestsCount == 0 && isRequestsAdapter()) {
            setBuddyFilterType(EBuddyFilterType.ALL);
            if (getActiveFilterType() == EContactsFilterType.BUDDIES) {
                firePresenterEvent(Events.LIST_UPDATED);
            }
        }
    }

    @Override
    public void onAccountStatusChanged(Account acc) {
        //not used
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccId) {
        //not used
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo accountsChangeInfo) {
        //not used
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVoicemail) {
    }

    @Override
    public void onVpnConnectionFailed(int aCode, String aPhoneNubmer) {
        //not used
    }

    public boolean isRequestAvailable() {
        return (mControllers.presence.getBuddyRequestsCount() > 0);
    }

    public boolean isNewBuddyRequestsAvailable() {
        return (mControllers.presence.getNewRequestsCount() > 0);
    }

    /**
     * The accept-all and decline-all buttons need more than one request. For example, a single
     * request gives false, and only that request's own prompt remains.
     */
    public boolean areRequestsButtonsVisible() {
        return isRequestsAdapter() && getItemsCount() > 1;
    }

    private EBuddyFilterType getCurrentBuddyFilterType() {
        return Controllers.get().buddy.getBuddyFilterType();
    }

    /**
     * True on every tab other than BUDDIES. Callers that need the buddy list itself must also
     * check that BUDDIES is active.
     */
    public boolean isBuddyAdapter() {
        return getActiveFilterType() != EContactsFilterType.BUDDIES
                || getCurrentBuddyFilterType() == EBuddyFilterType.ONLINE
                || getCurrentBuddyFilterType() == EBuddyFilterType.ALL;
    }

    public boolean isRequestsAdapter() {
        return getActiveFilterType() == EContactsFilterType.BUDDIES && getCurrentBuddyFilterType() == EBuddyFilterType.REQUESTS;
    }

    public void markRequestsSeen() {
        Controllers.get().presence.setAllBuddyRequestsSeen();
    }

    /**
     * The BroadWorks loading flag is cleared even when another tab is shown. A BroadWorks search's
     * results come here too (after the provider holds them), so the index letters follow the rows
     * now shown.
     */
    @Override
    public void onContactListUpdated() {
        mBwLoading = false;
        if (getActiveFilterType() == EContactsFilterType.BROADWORKS) {
            firePresenterEvent(Events.LIST_UPDATED);
            firePresenterEvent(Events.INDEXES_READY);
        }
    }

    @Override
    public void onExplanationDialogResult(int requestCode, boolean doShow) {
        super.onExplanationDialogResult(requestCode, doShow);
    }

    public void acceptAllBuddyRequests() {
        Controllers.get().presence.acceptAllBuddyRequests();
    }

    public void declineAllBuddyRequests() {
        Controllers.get().presence.declineAllBuddyRequests();
    }

    public void handleRequestResponse(BuddyRequest request, IBuddyRequest.EXmppResponseType response) {
        Controllers.get().presence.handleXmppResponse(request, response);
    }
}
