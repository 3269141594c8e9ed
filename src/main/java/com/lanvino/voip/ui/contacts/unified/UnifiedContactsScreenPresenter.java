/*
 * Presenter for a contacts screen that shows one contact source at a time: device contacts,
 * buddies or team, Genband friends or directory, LDAP, or Broadworks. setCurrentFilterType picks
 * the data provider for the chosen source, moves observer subscriptions to that source's
 * controllers, stops any device contact load when leaving CONTACTS, and fires FILTER_TYPE_CHANGED.
 * For device contacts, requestCursor restarts two CursorLoaders that run the same query; their
 * results are kept in mCursor and mCursorIndexes and announced as CURSOR_* events, and
 * ContactsDataProvider reads names from the index cursor. Controller callbacks are passed on as
 * presenter events for the view. The constructor attaches the accounts and provisioning observers
 * only when those features are on, and onDestroy detaches all observers.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Filter;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.BuddyController;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.bw.IBWContactCtrlObserver;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.controller.contact.ldap.ILdapContactCtrlObserver;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.provider.ContactListItem;
import com.lanvino.common.controller.contact.local.provider.ContactsQuery;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.sdkwrapper.LdapManager;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * One instance is registered as observer on several controller observables; setupSubscriptions
 * decides which of them it is attached to for the current filter type.
 */
public class UnifiedContactsScreenPresenter extends AbstractPresenter implements
	LoaderManager.LoaderCallbacks<Cursor>,
	IBuddyCtrlObserver,
	IContactsCtrlObserver,
	IGenbandContactCtrlObserver,
	IPresenceCtrlObserver,
    IAccountsCtrlObserver,
	ILdapContactCtrlObserver,
	IBWContactCtrlObserver {

	private final static String TAG = UnifiedContactsScreenPresenter.class.getSimpleName();
	/**
	 * Set to true only by the provisioning observer on logout; read by isClearStateOnStart, and
	 * cleared only through resetClearStateOnStart.
	 */
	private boolean mClearStateOnStart;

	public boolean isClearStateOnStart() {
		return mClearStateOnStart;
	}

	public void resetClearStateOnStart() {
		mClearStateOnStart = false;
	}

	/**
	 * Event types sent through firePresenterEvent; some carry a payload, such as the buddy filter
	 * type, the new request count or the account.
	 */
	public enum Events implements IPresenterEventTypeEnum{
		FILTER_TYPE_CHANGED,
		
		// cursor fetch and fill
		CURSOR_LOADED,
		CURSOR_INDEXES_LOADED,
		CURSOR_RESET,
		CURSOR_INDEX_RESET,
		
		// Buddy
		BUDDY_LIST_UPDATED,
		BUDDY_FILTER_UPDATED,

		// Contacts
		CONTACT_DELETED,

		// Friends
		FRIENDS_LIST_PRESENCE_CHANGED,
		FRIENDS_LIST_UPDATED,
		DIRECTORY_LIST_UPDATED,
		LDAP_LIST_UPDATED,
		BUDDY_REQUESTS_CHANGE,
		ACC_STATUS_CHANGED,
		NEW_SIP_BUDDY_PRESENCE,
		
		// Broadworks
		BROADWORKS_LIST_UPDATED;

		@Override
		public IPresenterEventTypeEnum getType()
		{
			return this;
		}
	}

	/**
	 * UNKNOWN is the starting value; passing it to setCurrentFilterType keeps the previous data
	 * provider, because its switch has no UNKNOWN case, and setupSubscriptions changes nothing for
	 * it.
	 */
	public enum EContactsFilterType {
		TEAM, CONTACTS, BUDDIES, FRIENDS, DIRECTORY, LDAP, BROADWORKS, UNKNOWN
	}

	/**
	 * Null until setCurrentFilterType is called with a known type; every such call replaces it.
	 */
	private IFilterableSimpleDataProvider<? extends IndexedItem> mIndexedItemsDataProvider;
	
	public IFilterableSimpleDataProvider<? extends IndexedItem> getIndexerDataProvider(){
		return this.mIndexedItemsDataProvider;
	}

	/**
	 * Result of LOADER_CONTACTS, set in onLoadFinished and set to null in onLoaderReset; the
	 * loader that delivered it still owns it.
	 */
	private Cursor mCursor;
	/**
	 * Result of LOADER_CONTACTS_INDEXES; ContactsDataProvider reads it at call time.
	 */
	private Cursor mCursorIndexes;
	private String mSearchQuery;
	private EContactsFilterType mCurrentFilterType = EContactsFilterType.UNKNOWN;
    /**
     * Only the contacts loader writes this; checkContactVisibilitySetting compares it with the
     * current setting to decide whether to reload.
     */
    private boolean mLastLoadedAll; // Setting "ShowAllContacts" value at the time contact list has been loaded.
    /**
     * Set from outside through setLdapLoading and cleared in onDirectoryContactListUpdated when
     * not connected to Genband.
     */
    private boolean ldapLoading;
    private AbstractImageLoader mImageLoader;
    private LoaderManager mLoaderManager;
    private final Context mContext;
    private final boolean mFeatureProvisioning;
	
	/**
	 * On logout this switches to CONTACTS first and then sets the query to an empty string. A type
	 * change inside setCurrentFilterType would set the query to null, so this order leaves it
	 * empty, not null. FILTER_TYPE_CHANGED fires before the query is reset. Both values make
	 * onCreateLoader query the whole contacts table.
	 */
	IProvisioningCtrlObserver mProvObserver = new IProvisioningCtrlObserver()
	{
		@Override
		public void onProvisioningLoginStateChanged(EProvisioningLoginState aState)
		{
			if(aState == EProvisioningLoginState.LoggedOut)
			{
				mClearStateOnStart = true;
				setCurrentFilterType(EContactsFilterType.CONTACTS);
				setSearchQuery("");
			}
		}

		@Override
		public void onProvisioningError(ProvisioningError aError)
		{
		}
	};

    private AppCompatActivity mAppCompatActivity;
	private boolean mIsGenband;

	/**
	 * The activity supplies the loader manager, resources and content resolver used later. The
	 * filter type stays UNKNOWN until setCurrentFilterType is called, so no contact source is
	 * subscribed here.
	 */
	public UnifiedContactsScreenPresenter(AppCompatActivity activity) {
        mAppCompatActivity = activity;
        mContext = Utils.getContext();

        mLoaderManager     = activity.getSupportLoaderManager();

        // Pixel size of a list item; the image loader hands it back through getImageSize as both
        // target width and height for thumbnails.
        final int photoSize = mAppCompatActivity.getResources().getDimensionPixelSize(R.dimen.list_item_size);

        // Set up the image loader
        mImageLoader = new AbstractImageLoader(mAppCompatActivity, photoSize) {
            @Override
            protected Bitmap processBitmap(Object data) {
                // The image data is turned into a URI string; a null value becomes the text
                // "null", which then fails to open.
                return loadContactThumbnail(String.valueOf(data), getImageSize());
            }
        };
		mImageLoader.setImageFadeIn(true);
		mImageLoader.setLoadingImage(R.drawable.default_avatar);

		// check if connected to GENBAND and attach to AccounsCtrl to follow auto profiling events
		mIsGenband = Controllers.get().settings.genbandEnabled();
		mFeatureProvisioning = Controllers.get().settings.getBool(ESetting.FeatureProvisioning);

		if (mIsGenband) {
			Observables.get().accounts.attachObserver(this);
		}

		if(mFeatureProvisioning)
		{
			Observables.get().provisioning.attachObserver(mProvObserver);
		}
	}
	
	
	/**
	 * Detaches from the buddy, contacts, presence, LDAP and Broadworks observables whether or not
	 * setupSubscriptions attached them. Genband and accounts are detached only when mIsGenband is
	 * set. The provisioning observer is dropped after it is detached.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mSearchQuery = null;
		
		Observables.get().buddy.detachObserver(this);
		Observables.get().contacts.detachObserver(this);
		Observables.get().presence.detachObserver(this);
		Observables.get().ldapContact.detachObserver(this);
		Observables.get().bwContact.detachObserver(this);

		if (mIsGenband) {
			Observables.get().genbandContact.detachObserver(this);
			Observables.get().accounts.detachObserver(this);
		}

		if(mFeatureProvisioning)
		{
			Observables.get().provisioning.detachObserver(mProvObserver);
			mProvObserver = null;
		}
	}

	/**
	 * @return the mImageLoader
	 */
	public AbstractImageLoader getImageLoader() {
		return mImageLoader;
	}
	
	public void setSearchQuery(String searchQuery){
		this.mSearchQuery = searchQuery;
	}
	
	public String getSearchQuery(){
		return mSearchQuery;
	}
	
	/**
	 * Returns a string resource id. For example, on the LDAP filter with LDAP_CONNECTION_PROBLEMS
	 * it returns tLdapConnectionError. On any other filter it returns tNoResults without asking
	 * the LDAP controller.
	 */
	public int getError() {
        int errorResId = R.string.tNoResults;
        if (getCurrentFilterType() == EContactsFilterType.LDAP) {
            int err = Controllers.get().ldapContact.getError();
            switch (err) {
                case LdapManager.LDAP_SEARCH_ERROR:
                    errorResId = R.string.tLdapSearchError;
                    break;
                case LdapManager.LDAP_CONNECTION_PROBLEMS:
                    errorResId = R.string.tLdapConnectionError;
                    break;
                default:
                    break;
            }
        }
        return errorResId;
    }
	
	public Cursor getCursor(){
		return this.mCursor;
	}
	
	public boolean isDirectoryTabActive(){
		return getCurrentFilterType() == EContactsFilterType.LDAP || getCurrentFilterType() == EContactsFilterType.DIRECTORY;
	}
	
	/**
	 * hasRunningLoaders covers the whole manager, so this is true whenever any loader is running
	 * and a contacts loader exists, including when only the index loader is busy.
	 */
	public boolean isLoadingCursor(){
		return this.mLoaderManager.hasRunningLoaders() && this.mLoaderManager.< Cursor >getLoader(LOADER_CONTACTS) != null;
	}
	
	public boolean isLoadingindexCursor(){
		return this.mLoaderManager.hasRunningLoaders() && this.mLoaderManager.< Cursor >getLoader(LOADER_CONTACTS_INDEXES) != null;
	}
	
	/**
	 * With READ_CONTACTS granted, any running contacts load is dropped and a new loader is built
	 * through onCreateLoader, so it uses the current search text and visibility setting. Without
	 * the permission nothing is loaded. The index cursor is requested in both cases and checks the
	 * permission itself.
	 */
	public void requestCursor(){
		if(PermissionHandler.checkPermission(mContext, "android.permission.READ_CONTACTS")){
			cancelLoadingCursor();
			this.mLoaderManager.restartLoader(LOADER_CONTACTS, null, this);
		}
		
		requestIndexCursor();
	}

	/**
	 * Same steps as requestCursor, but only for the index loader; callers that need only the index
	 * list can use it on its own.
	 */
	public void requestIndexCursor(){
		if (PermissionHandler.checkPermission(mContext, "android.permission.READ_CONTACTS")){
			cancelLoadingIndexCursor();
			this.mLoaderManager.restartLoader(LOADER_CONTACTS_INDEXES, null, this);
		}
	}
	
	public void cancelLoadingCursor(){
		if(isLoadingCursor()){
			this.mLoaderManager.destroyLoader(LOADER_CONTACTS);
		}
	}
	
	public void cancelLoadingIndexCursor(){
		if(isLoadingindexCursor()){
			this.mLoaderManager.destroyLoader(LOADER_CONTACTS_INDEXES);
		}
	}
	
	/**
	 * Uses the same permission string as the loader requests, so the view can tell in advance
	 * whether a load would be skipped.
	 */
	public boolean checkPermission(){
		return PermissionHandler.checkPermission(mContext, "android.permission.READ_CONTACTS");
	}

	/**
	 * Decodes the contact photo thumbnail found at the given URI.
	 */
	private Bitmap loadContactThumbnail(String photoData, int imageSize) {
		AssetFileDescriptor afd = null;
		InputStream openPhotoInputStream = null;
		try {
			Uri thumbUri;
			thumbUri = Uri.parse(photoData);
			
			if (Controllers.get().contacts.isBuggyOs())
			{
				openPhotoInputStream = mAppCompatActivity.getContentResolver().openInputStream(thumbUri);
			}
			else
			{
				afd = mAppCompatActivity.getContentResolver().openAssetFileDescriptor(thumbUri, "r");
			}
			FileDescriptor fd = null;
			// The flag is read again here, so only the branch that opened a resource can pass its
			// check below.
			if (!Controllers.get().contacts.isBuggyOs() && afd != null) {
				fd = afd.getFileDescriptor();
			}
			if (Controllers.get().contacts.isBuggyOs() && openPhotoInputStream != null) {
				return BitmapFactory.decodeStream(openPhotoInputStream);
			}
			if (fd != null) {
				// Same size for both sides, for example a 96 pixel list item dimension asks for a
				// bitmap sampled near 96x96.
				return AbstractImageLoader.decodeSampledBitmapFromDescriptor(fd, imageSize, imageSize);
			}
		} catch (FileNotFoundException e) {
			if (ClientConfig.get().isDebugMode()) {
				Log.d(TAG, "Contact photo thumbnail not found for contact " + photoData + ": "
						+ e.toString());
			}
		} finally {
			if (openPhotoInputStream != null) {
				try {
					openPhotoInputStream.close();
				} catch (IOException e) {
					// Ignore
				}
			}
			if (afd != null) {
				try {
					afd.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		return null;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// LoaderCallbacks

	private static final int LOADER_CONTACTS = 1;
	private static final int LOADER_CONTACTS_INDEXES = 2;
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader< Cursor > loader = null;
		if(id == LOADER_CONTACTS){
			Uri baseUri;
		      // A null or empty query searches the whole table. Otherwise the query is encoded and
		      // added as a path segment to the filter URI; for example "ann lee" becomes
		      // "ann%20lee".
		      if (TextUtils.isEmpty(getSearchQuery())) {
		          // Since there's no search string, use the content URI that searches the entire
		          // Contacts table
			        baseUri = ContactsQuery.CONTENT_URI;
			      } else {
		          // Since there's a search string, use the special content Uri that searches the
		          // Contacts table. The URI consists of a base URI and the search string.
			        baseUri = Uri.withAppendedPath(ContactsQuery.OLD_FILTER_URI, Uri.encode(getSearchQuery()));
			      }

			// Create the selection based on visibility setting
			String selection;
            // Rows with an empty display name are always excluded; when ShowAllContacts is off,
            // rows must also be in a visible group.
            boolean showAll = Controllers.get().settings.getBool( ESetting.ShowAllContacts );
			if (showAll) {
				selection = "display_name <> ''";
			} else {
				selection = "display_name <> '' AND in_visible_group = 1";
			}
            mLastLoadedAll = showAll;
			
			String sortOrder = Controllers.get().contacts.getSortOrderQuery();
			
			loader = new CursorLoader(
					mAppCompatActivity,                                 // Context
					baseUri,                          // URI
					ContactsQuery.PROJECTION,         // Projection
					selection,        // Selection
					null,                    // Selection args
					sortOrder);     // Sort order
		}else if(id == LOADER_CONTACTS_INDEXES){
			Uri baseUri;
		      if (TextUtils.isEmpty(getSearchQuery())) {
		          // Since there's no search string, use the content URI that searches the entire
		          // Contacts table
			        baseUri = ContactsQuery.CONTENT_URI;
			      } else {
		          // Since there's a search string, use the special content Uri that searches the
		          // Contacts table. The URI consists of a base URI and the search string.
			        baseUri = Uri.withAppendedPath(ContactsQuery.OLD_FILTER_URI, Uri.encode(getSearchQuery()));
			      }

			// Create the selection based on visibility setting
			String selection;
            // The setting is read directly here and mLastLoadedAll is left alone, so only the
            // contacts loader affects checkContactVisibilitySetting.
            if (Controllers.get().settings.getBool(ESetting.ShowAllContacts)) {
				selection = "display_name <> ''";
			} else {
				selection = "display_name <> '' AND in_visible_group = 1";
			}
			
			String sortOrder = Controllers.get().contacts.getSortOrderQuery();
			
			loader = new CursorLoader(
					mAppCompatActivity,                                 // Context
                    baseUri,                          // URI
                    ContactsQuery.PROJECTION,         // Projection
                    selection,        // Selection
                    null,                    // Selection args
                    sortOrder);     // Sort order
		
		}else{
			Log.e(TAG, "onCreateLoader - incorrect ID provided (" + id + ")");
		}
		return loader;
	}

	/**
	 * Stores the cursor for its loader id and fires the matching event; cursors from other ids are
	 * ignored.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if( loader.getId() == LOADER_CONTACTS )
		{
			this.mCursor = data;
			firePresenterEvent( UnifiedContactsScreenPresenter.Events.CURSOR_LOADED );
		}
		else if(loader.getId() == LOADER_CONTACTS_INDEXES)
		{
			this.mCursorIndexes = data;
			firePresenterEvent( UnifiedContactsScreenPresenter.Events.CURSOR_INDEXES_LOADED );
		}
	}

	/**
	 * Setting the field to null makes ContactsDataProvider report zero items and null entries
	 * until the next load finishes.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if(loader.getId() == LOADER_CONTACTS){
			this.mCursor = null;
			firePresenterEvent( UnifiedContactsScreenPresenter.Events.CURSOR_RESET );
		}else if(loader.getId() == LOADER_CONTACTS_INDEXES){
			this.mCursorIndexes = null;
			firePresenterEvent( UnifiedContactsScreenPresenter.Events.CURSOR_INDEX_RESET );
		}
	}
	
	
	/**
	 * Reads the outer presenter's current mCursorIndexes on each call, so a newly loaded index
	 * cursor shows up without replacing this provider. getFilter returns null and clean does
	 * nothing.
	 */
	class ContactsDataProvider implements IFilterableSimpleDataProvider<ContactListItem>{

		@Override
		public Filter getFilter() {
			return null;
		}

		@Override
		public int getItemsCount() {
			return mCursorIndexes != null ? mCursorIndexes.getCount() : 0;
		}

		@Override
		public ContactListItem getItemAt(int position) {
			try{
				// Returns null when there is no cursor, it is closed, or the position is outside
				// the rows; for example, -1 or a position equal to the count makes moveToPosition
				// return false.
				if (mCursorIndexes == null || mCursorIndexes.isClosed() || !mCursorIndexes.moveToPosition(position)) {
					return null;
				}
				// column 2 holds the display name
				String name = mCursorIndexes.getString(2);
				return new ContactListItem(name);
			}catch (Exception ex) {
				Log.e(TAG, "getItemAt: " + position + " throws Exception " + ex.getMessage());
				return null;
			}
		}
		
		@Override
		public void clean(){
		}
	}

	/**
	 * Choosing a different type sets the search query to null; choosing the same type keeps it.
	 * CONTACTS always gets a new ContactsDataProvider, while the other types get providers from
	 * their controllers.
	 */
	public void setCurrentFilterType(EContactsFilterType aContactsFilterType) {
		if( aContactsFilterType != mCurrentFilterType )
			setSearchQuery( null );
		
		this.mCurrentFilterType = aContactsFilterType;
		
		switch(this.mCurrentFilterType){
			case CONTACTS:
				this.mIndexedItemsDataProvider = new ContactsDataProvider();
				break;
			case LDAP:
				this.mIndexedItemsDataProvider = Controllers.get().ldapContact.getDataProvider();
				break;
			case BUDDIES:
			case TEAM:
				// The buddy controller is cast to BuddyController to reach getDataProvider;
				// another implementation would throw ClassCastException here.
				BuddyController lBuddyController = (BuddyController) Controllers.get().buddy;
				this.mIndexedItemsDataProvider = lBuddyController.getDataProvider();
				break;
			case FRIENDS:
				this.mIndexedItemsDataProvider = Controllers.get().genbandContact.getFriendsDataProvider();
				break; 
			case DIRECTORY:
				this.mIndexedItemsDataProvider = Controllers.get().genbandContact.getDirectoryDataProvider(); 
				break;
			case BROADWORKS:
				this.mIndexedItemsDataProvider = Controllers.get().bwContact.getDataProvider();
				break;
		}

		// Subscriptions and load cancellation come before the event, so listeners see the new
		// provider with its observers already in place.
		setupSubscriptions();
		cancelWorkingOperations();
		firePresenterEvent(Events.FILTER_TYPE_CHANGED);
	}

	public EContactsFilterType getCurrentFilterType() {
		return this.mCurrentFilterType;
	}
	
	/**
	 * Only the contacts loader is cancelled; the index loader keeps running.
	 */
	private void cancelWorkingOperations(){
		if(getCurrentFilterType() != EContactsFilterType.CONTACTS)
			cancelLoadingCursor();
	}
	

	
	public boolean isLdapLoading() {
		return this.ldapLoading;
	}
	
	public void setLdapLoading(boolean aLdapLoading) {
		this.ldapLoading = aLdapLoading;
	}

    /**
     * Reloads only on the CONTACTS filter and only when the setting differs from the last contacts
     * load. For example, a list loaded with ShowAllContacts off and the setting now on calls
     * requestCursor, which reloads both cursors.
     */
    void checkContactVisibilitySetting() {
        if (mCurrentFilterType == EContactsFilterType.CONTACTS) {
            boolean showAll = Controllers.get().settings.getBool(ESetting.ShowAllContacts);
            if (showAll != this.mLastLoadedAll) {
                requestCursor();
            }
        }
    }

	/**
	 * Presence is attached for every known type except BROADWORKS, which detaches it. ldapContact
	 * is attached only in the LDAP case and no case detaches it, and the LDAP case leaves the
	 * Genband and Broadworks subscriptions as they were.
	 */
	private void setupSubscriptions() {
		// Set up subscriptions according to the current filter type
		switch (getCurrentFilterType()) {
			case CONTACTS:
				Observables.get().contacts.attachObserver(this);
				Observables.get().presence.attachObserver(this);
				Observables.get().buddy.detachObserver(this);
				Observables.get().genbandContact.detachObserver(this);
				Observables.get().bwContact.detachObserver(this);
				break;
			case BUDDIES:
			case TEAM:
				Observables.get().buddy.attachObserver(this);
				Observables.get().presence.attachObserver(this);
				Observables.get().contacts.detachObserver(this);
				Observables.get().genbandContact.detachObserver(this);
				Observables.get().bwContact.detachObserver(this);
				break;
			case LDAP:
				Observables.get().ldapContact.attachObserver(this);
				Observables.get().presence.attachObserver(this);
				Observables.get().buddy.detachObserver(this);
				Observables.get().contacts.detachObserver(this);
				break;
			case FRIENDS:
			case DIRECTORY:
				Observables.get().genbandContact.attachObserver(this);
				Observables.get().presence.attachObserver(this);
				Observables.get().buddy.detachObserver(this);
				Observables.get().contacts.detachObserver(this);
				Observables.get().bwContact.detachObserver(this);
				break;
            case BROADWORKS:
            	Observables.get().bwContact.attachObserver(this);
				Observables.get().genbandContact.detachObserver(this);
				Observables.get().presence.detachObserver(this);
				Observables.get().buddy.detachObserver(this);
				Observables.get().contacts.detachObserver(this);
                break;
            case UNKNOWN:
                break;
            default:
                Log.w(TAG, "Unknown filter. Not doing anything.");
                break;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// IBuddyCtrlObserver

    @Override
    public void onBuddyListUpdated() {
        firePresenterEvent( UnifiedContactsScreenPresenter.Events.BUDDY_LIST_UPDATED );
    }

    @Override
	public void onBuddyPresenceChanged( Presence presence ) {
		//nothing at the moment
	}

	@Override
	public void onBuddyFilterChanged( IBuddyCtrlEvents.EBuddyFilterType buddyFilterType ) {
		// The new buddy filter type travels as the event payload.
		firePresenterEvent( UnifiedContactsScreenPresenter.Events.BUDDY_FILTER_UPDATED, buddyFilterType );
	}

	// IContactsCtrlObserver
	@Override
	public void onContactListChanged() {
		// The list is reloaded instead of sending an event; the view learns of the change from
		// CURSOR_LOADED and CURSOR_INDEXES_LOADED.
		requestCursor();
	}

	@Override
	public void onContactsWithPhoneCollected(int aContactsDone) {
		// whatever. for this activity it doesn't matter
	}

	@Override
	public void onPhoneNumberListUpdated() {
		//nothing at the moment		
	}

	@Override
	public void onContactDeleted() {
		// Only announced; no reload starts here, which is different from onContactListChanged.
		firePresenterEvent( UnifiedContactsScreenPresenter.Events.CONTACT_DELETED);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// IGenbandContactCtrlObserver

	@Override
	public void onFriendsContactListUpdated() {
		firePresenterEvent( UnifiedContactsScreenPresenter.Events.FRIENDS_LIST_UPDATED );
	}

	@Override
	public void onFriendsContactListPresenceChanged() {
		firePresenterEvent(UnifiedContactsScreenPresenter.Events.FRIENDS_LIST_PRESENCE_CHANGED);
	}
	
	/**
	 * The same callback serves two sources. With Genband it means the directory changed; otherwise
	 * it is taken as an LDAP result, so the loading flag is cleared before LDAP_LIST_UPDATED is
	 * fired.
	 */
	@Override
	public void onDirectoryContactListUpdated() {
		if (mIsGenband) {
			firePresenterEvent(UnifiedContactsScreenPresenter.Events.DIRECTORY_LIST_UPDATED);
		} else {
			ldapLoading = false;
			firePresenterEvent( UnifiedContactsScreenPresenter.Events.LDAP_LIST_UPDATED );
		}
	}
	
	@Override
	public void onSaveLdapContactData(){
		//not used
	}
	
	@Override
	public void onCommunityFind( List< Integer > communities ) {
		//not used here
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// IPresenceCtrlObserver
	
	@Override
	public void onDisplayMessage(String aTitle, String aMessage) {
		//not used here
	}
	
	/**
	 * Every remote presence change fires the same event, and the account, URI and status are not
	 * passed on.
	 */
	@Override
	public void onRemoteEndPresenceChanged(String aAccountID, String aDestUri,
			Presence.EPresenceStatus aEPresenceStatus, String aCustomDescr) {
		// update list according to changes
		firePresenterEvent( UnifiedContactsScreenPresenter.Events.NEW_SIP_BUDDY_PRESENCE);
	}
	
	@Override
	public void onPresenceUpdate(Presence aPresence) {
		//not used
	}
	
	@Override
	public void onSubscriptionRequest() {
		//not used
	}
	
	@Override
	public void onBuddyRequestNumberChanged(int aNewRequestsNumber, int aAllRequestsNumber) {
		// Only the count of new requests is sent as payload; the total count is dropped.
		firePresenterEvent(UnifiedContactsScreenPresenter.Events.BUDDY_REQUESTS_CHANGE, aNewRequestsNumber);
	}
	
	// auto profile observable callback
	@Override
	public void onAccountStatusChanged(Account aAccount) {
		if(aAccount.getType() == EAccountType.Sip){
			firePresenterEvent(UnifiedContactsScreenPresenter.Events.ACC_STATUS_CHANGED, aAccount);
		}
	}
	
	@Override
	public void onPrimaryAccountChanged(Account aPrimaryAccount) {
		//not used
	}
	
	@Override
	public void onAccountsChanged(AccountsChangeInfo aChanges) {
		//not used
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
		//not used
	}

	@Override
	public void onVpnConnectionFailed(int aConType, String aError) {
		//not used
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////////
	// Buddy methods
	
	/**
	 * @return true if there are any presence requests including 'seen'
	 */
	public boolean isBuddyRequestAvailable() {
		// Counts every item in the presence data provider, including requests already seen;
		// mControllers comes from AbstractPresenter.
		return this.mControllers.presence.getDataProvider().getItemsCount() > 0;
	}

	/**
	 * @return true if there are any new presence requests
	 */
	public boolean isNewBuddyRequestsAvailable() {
		return this.mControllers.presence.getNewRequestsCount() > 0;
	}

	public IBuddyCtrlEvents.EBuddyFilterType getCurrentBuddyFilterType() {
		return Controllers.get().buddy.getBuddyFilterType();
	}
	
	/**
	 * True for every filter type except BUDDIES and FRIENDS, which need an ONLINE or ALL
	 * sub-filter. For example, BUDDIES with REQUESTS gives false.
	 */
	public boolean useBuddyAdapter() {
		boolean result = false;

		if (getCurrentFilterType() == EContactsFilterType.BUDDIES) {
			if (getCurrentBuddyFilterType() == IBuddyCtrlEvents.EBuddyFilterType.ONLINE
					|| getCurrentBuddyFilterType() == IBuddyCtrlEvents.EBuddyFilterType.ALL) {
				result = true; 
			}
		} else if (getCurrentFilterType() == EContactsFilterType.FRIENDS) {
			if (Controllers.get().genbandContact.getFriendFilterType() == IGenbandContactCtrlEvents.EFriendFilterType.ONLINE 
					|| Controllers.get().genbandContact.getFriendFilterType() == IGenbandContactCtrlEvents.EFriendFilterType.ALL) {
				result = true;
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * True for every filter type except BUDDIES and FRIENDS, which need the REQUESTS sub-filter.
	 * BUDDIES with REQUESTS gives true here and false in useBuddyAdapter, while CONTACTS gives
	 * true in both.
	 */
	public boolean useRequestsAdapter() {
		boolean result = true;
		
		if (getCurrentFilterType() == EContactsFilterType.BUDDIES) {
			if (getCurrentBuddyFilterType() != IBuddyCtrlEvents.EBuddyFilterType.REQUESTS) {
				result = false;
			}
		} else if (getCurrentFilterType() == EContactsFilterType.FRIENDS) {
			if (Controllers.get().genbandContact.getFriendFilterType() != IGenbandContactCtrlEvents.EFriendFilterType.REQUESTS) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Marks all buddy requests as seen; isNewBuddyRequestsAvailable depends on the controller's
	 * new-request count, which this is expected to change.
	 */
	public void markRequestsSeen() {
		Controllers.get().presence.setAllBuddyRequestsSeen();
	}

	// ///////////////////////////////////////////////////////////////////////////////////////
	// Broadworks

    @Override
    public void onContactListUpdated() {
        // Broadworks list changes reach the view only while the BROADWORKS filter, or the LDAP
        // filter, which does not detach it, keeps this observer attached.
        firePresenterEvent( UnifiedContactsScreenPresenter.Events.BROADWORKS_LIST_UPDATED );
    }
}
