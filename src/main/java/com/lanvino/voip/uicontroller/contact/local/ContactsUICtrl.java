/*
 * Gives contact screens one object to work with, mostly by forwarding to the local contacts
 * controller. The constructor caches the contacts and buddy events interfaces and subscribes to
 * the contacts controller. It also subscribes to the RCS capability controller, but only when the
 * FeatureRCS setting is on. Contact-list-changed and contact-deleted callbacks are re-broadcast to
 * UI observers through notifyObserver. Apart from forwarding, it keeps some state shared between
 * screens: the current contact, the edit screen type and a back-navigation flag.
 * saveContactChanges also copies a saved contact's name and photo to the matching SIP buddy.
 */
package com.lanvino.voip.uicontroller.contact.local;

import android.database.Cursor;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ContactsUICtrl extends 
		SpecUICtrl<IContactsUICtrlObserver, IContactsUICtrlEvents, IContactsUICtrlEvents.EContactsUIState> 
		implements IContactsUICtrlEvents, IContactsCtrlObserver, IUIBaseType.Contacts, IRcsCapabilityCtrlObserver {

	private static final String LOG_TAG = "ContactsUICtrl";
	
	private IController mController;
	
	private IBuddyCtrlEvents mBuddyCtrl;
	private IContactsCtrlEvents mContactsCtrl;
	
	/**
	 * The contact passed between screens. It stays null until setContactForScreens is called, or
	 * until getContactForScreens or saveFavorites creates an empty one.
	 */
	private ContactFullInfo mContact;
	
	/**
	 * The edit screen type starts as NORMAL; this class only stores it and returns it.
	 */
	private ContactEditScreen.ContactEditScreenType mContactType = ContactEditScreen.ContactEditScreenType.NORMAL; 
	private boolean mGoToCallScreenOnBack = false;
	
	/**
	 * Init constructor.
	 * @param aController
	 * @param num - extension
	 */
	public ContactsUICtrl(IController aController, String num) {
		mController = aController;
		mContactsCtrl = mController.getContactsCtrl().getEvents();
		mBuddyCtrl = mController.getBuddyCtrl().getEvents();
		
		// Detached again in onUiCtrlShutDown; until then contact-list and deletion callbacks reach
		// this object.
		mController.getContactsCtrl().getObservable().attachObserver(this);
		
		ISettingsCtrlActions s = mController.getSettingsCtrl().getEvents();
		// The RCS observer is attached only while the feature setting is on; onUiCtrlShutDown uses
		// the same test for detaching.
		if (s.getBool(ESetting.FeatureRCS)) {
			mController.getRcsCapabilityCtrl().getObservable().attachObserver(this);
		}
	}

	@Override
	public IContactsUICtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}
	
	@Override
	public void onUiCtrlShutDown() {
		mController.getContactsCtrl().getObservable().detachObserver(this);
		
		ISettingsCtrlActions s = mController.getSettingsCtrl().getEvents();
		// The setting is read again here rather than remembering whether the attach happened, so
		// both checks depend on its value at the time of each call.
		if (s.getBool(ESetting.FeatureRCS)) {
			mController.getRcsCapabilityCtrl().getObservable().detachObserver(this);
		}
	}

	@Override
	public void setContactForScreens(ContactFullInfo contact) {
		mContact =  contact;
	}

	@Override
	public ContactFullInfo getContactForScreens() {
		// Never returns null: an empty ContactFullInfo is created and kept, so later calls return
		// that same instance until it is replaced.
		if(mContact == null)
		{
			mContact = new ContactFullInfo();
		}
		
		return mContact;
	}

	@Override
	public void onContactListChanged() {
		// Relays the controller-level change to every UI observer.
		fireOnContactListChanged();
	}

	@Override
	public void onPhoneNumberListUpdated() {
		
	}

	@Override
	public Collection<? extends ContactData> getContacts(){
		return mContactsCtrl.getContacts();
	}

	@Override
	public Collection<? extends ContactData> getContactsToDisplay() {
		return mContactsCtrl.getContactsToDisplay();
	}	
	
	@Override
	public Collection<? extends ContactData> getFavorites() {
		return mContactsCtrl.getFavourites();
	}

	@Override
	public void requestContactsUpdate(Cursor nativeCur) {
		mContactsCtrl.requestContactsUpdate(nativeCur);		
	}

	@Override
	public boolean areAllContactSentToUi() {
		return mContactsCtrl.areAllContactsSentToUI();
	}

	@Override
	public void setSearchString(String aSearchString) {
		mContactsCtrl.setFilterText(aSearchString);	
	}

	@Override
	public void setAllContactSentToUi(boolean b) {
		mContactsCtrl.setAllContactsSentToUI(b);		
	}

	@Override
	public String getSearchString() {
		return mContactsCtrl.getFilterText();
	}
	
	@Override
	public boolean isContactRcsCapable(int aContactId){
		return mContactsCtrl.isContactRcsCapable(aContactId);
	}
	@Override
	public boolean isContactRcsCapable(int aContactId, String aSipAddress){
		return mContactsCtrl.isContactRcsCapable(aContactId, aSipAddress);
	}
		
	@Override
	public boolean checkRcsCapability(String aSipAddress, ERcsCapability aDesiredCap) {
		return mContactsCtrl.checkRcsCapability(aSipAddress, aDesiredCap);
	}
	@Override
	public boolean checkRcsCapability(String aSipAddressFrom, String aSipAddressTo, ERcsCapability aDesiredCap) {
		return mContactsCtrl.checkRcsCapability(aSipAddressFrom, aSipAddressTo, aDesiredCap);
	}
	
	@Override
	public void resortList() {
		mContactsCtrl.resortList();
	}

	@Override
	public void loadPhotos(int aStart) {
		mContactsCtrl.loadPhotos( aStart);		
	}

	@Override
	public void loadPhotos(int aStart, boolean isScrollingQuick) {
		mContactsCtrl.loadPhotos(aStart, isScrollingQuick);
	}

	@Override
	public ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactId) {
		return mContactsCtrl.getPhoneNumbersForContact(contactId);
	}
	
	@Override
	public ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int contactId) {
		return mContactsCtrl.getFormattedPhoneNumbersForContact(contactId);
	}
	
	@Override
	public String getPhoneNumberForDataId(long dataId) {
		return mContactsCtrl.getPhoneNumberForDataId(dataId);
	}

	@Override
	public ContactData getContactData(int contactId) {
		return mContactsCtrl.getContactById(contactId);
	}
	
	@Override
	public ContactData getCachedContactData(int contactId) {
		return mContactsCtrl.getCachedContactById(contactId);
	}	
	
	@Override
	public boolean saveContactChanges(ContactFullInfo aOldContactData, ContactFullInfo aNewContactData) {
		
		// Old contact data can be null; save against an empty contact then.
		if(aOldContactData == null) {
			aOldContactData = new ContactFullInfo();
		}
		
		// The old object performs the save, given the new data; the buddy sync and list refresh
		// below run only when this reports success.
		boolean saveContactResult = aOldContactData.saveContactData(aNewContactData);
		
		if(saveContactResult)
		{
			// The buddy is synced only for contacts that have an extension, since the buddy is
			// looked up by extension with domain and account id.
			if (aNewContactData.containsExtension())
			{	//Synchronize Contact Name and Photo to corresponding Buddy
				// A null result means no buddy exists for this extension and account, so nothing
				// is synced.
				Buddy contactBuddy = mBuddyCtrl.getBuddy(aNewContactData.getExtensionWithDomain(), aNewContactData.getAccountId());
				if (contactBuddy != null) {
					// equals is called on the new display name, so it must be non-null here; the
					// buddy is updated only when the names differ.
					if (!aNewContactData.getDisplayName().equals(contactBuddy.getDisplayName())) {
						contactBuddy.setDisplayName(aNewContactData.getDisplayName());
						
						// The presence nickname is kept equal to the buddy display name.
						contactBuddy.getPresence().setNickname(aNewContactData.getDisplayName());
					}
					if (aNewContactData.isPhotoChanged()) {
						contactBuddy.getPresence().setImage(aNewContactData.getPhoto());
					}
				}
			}
			
			// The contact list is refreshed in the background only after a successful save.
			mContactsCtrl.updateContactsInBackground();
		}		
		
		return saveContactResult;
	}

	@Override
	public PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact) {
		return mContactsCtrl.getDefaultPhoneNumberForContact(contact);
	}

	@Override
	public int[] searchContacts(String filterTextLowerCase) {
		return mContactsCtrl.searchContacts(filterTextLowerCase);
	}

	@Override
	public boolean isUpdateInProgress() {
		return mContactsCtrl.isUpdateInProgress();
	}

    /**
     * Each fire method wraps one observer callback in an INotificationAction for SpecUICtrl's
     * notifyObserver.
     */
    private void fireOnContactListChanged(){
        notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {
            @Override
            public void execute(IContactsUICtrlObserver aObserver) {
                	aObserver.onContactListChanged();
            }
        });
    }
    
    private void fireOnContactDeleted(){
        notifyObserver(new INotificationAction<IContactsUICtrlObserver>() {
            @Override
            public void execute(IContactsUICtrlObserver aObserver) {
                    aObserver.onContactDeleted();
            }
        });
    }

	@Override
	public void onContactsWithPhoneCollected(int numberOfChangedUsers) {
		
	}

	@Override
	public ContactData getContactByNumber(String number) {
		return mContactsCtrl.getContactByNumber(number);
	}

	@Override
	public boolean isNumberExistingInContacts(String number) {
		// Any id of 0 or above counts as found; -1 or lower means the number is in no contact.
		return (mContactsCtrl.getContactID(number) > -1);
	}

	@Override
	public int getContactIdByNumber(String number) {
		return mContactsCtrl.getContactID(number);
	}

	@Override
	public String getDisplayName(int contactId) {
		return mContactsCtrl.getContactNameById(contactId);
	}

	@Override
	public boolean deleteContact(int contactId) {
		// Success means the controller reported a count above zero; 0 or a negative count is
		// reported as false.
		return (mContactsCtrl.deleteContactById(contactId) > 0);
	}

	@Override
	public ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String aWord,
			int aNumberMaxMatches) {
		return mContactsCtrl.searchPhoneNumbers(aWord, aNumberMaxMatches);
	}

	@Override
	public void onContactDeleted() {
		fireOnContactDeleted();
	}
	
	@Override
	public boolean isCursorLoaded() {
		return mContactsCtrl.isCursorLoaded();
	}

	@Override
	public void setCursorLoaded(boolean isCursorLoaded) {
		mContactsCtrl.setCursorLoaded(isCursorLoaded);
	}

	@Override
	public int getNumberOfContactsByPhoneNumber(String phoneNumber) {
		return mContactsCtrl.getNumberOfContactsByPhoneNumber(phoneNumber);
	}

	@Override
	public void saveFavorite(ContactFullInfo contact) {
		// The contact saves its own favourite flag, then the controller's favourites are updated
		// with its id and that flag.
		contact.saveFavorite(contact);
		mContactsCtrl.updateFavourites(contact.getId(), contact.getFavourite());
	}

	@Override
	public void saveFavorites(HashMap<Integer, Boolean> aFavouritesMap) {
		// An empty contact is created when none exists, so saveFavourites has an object to run on;
		// it then remains the screen contact.
		if(mContact == null)
		{
			mContact = new ContactFullInfo();
		}
		
		mContact.saveFavourites(aFavouritesMap);
			
		// Each entry is pushed to the controller separately; an empty map results in no updates.
		for(int contactId : aFavouritesMap.keySet()) {
			mContactsCtrl.updateFavourites(contactId, aFavouritesMap.get(contactId));
		}		
	}

	@Override
	public ContactFullInfo getFullContactData(int contactId) {
		// Returns null when the id is unknown; otherwise the cached data is wrapped in a new
		// ContactFullInfo on each call.
		ContactData contactInfo = mContactsCtrl.getContactById(contactId);
		ContactFullInfo contactFull = null;
		if (contactInfo != null) {
			contactFull = new ContactFullInfo(contactInfo);
		}
		return contactFull;
	}	
	
	@Override
	public Presence getPresence(int aContactId)
	{
	
		// A contact with no extension has no presence, so null is returned.
		String lsExtension = mContactsCtrl.getExtensionAndDomainForUser(aContactId);
		
		if (lsExtension != null)
		{
			// The buddy is looked up without an account; only a SipBuddy yields a presence, and
			// any other buddy type gives null.
			Buddy buddy = mController.getBuddyCtrl().getEvents().getBuddy(lsExtension, null);
			if (buddy != null && buddy instanceof SipBuddy)
			{
				return buddy.getPresence();
			}
		}
		
		return null;
	}
	@Override
	public void updateContactsInBackground() {
		mContactsCtrl.updateContactsInBackground();		
	}
	
	@Override
	public void setContactType(ContactEditScreen.ContactEditScreenType type){
		mContactType = type;
	}
	
	@Override
	public ContactEditScreen.ContactEditScreenType getContactType(){
		return mContactType;
	}

	@Override
	public void onRcsCapabilitiesChanged() {
		
	}

	@Override
	public void onRcsAccountChanged(Account aNewRcsAccount) {
		
	}

	@Override
	public void setGroupsForDisplay(ArrayList<String> groupNames) {
		mContactsCtrl.setGroupsForDisplay(groupNames);
	}

	@Override
	public ArrayList<String> getGroupsForDisplay() {
		return mContactsCtrl.getGroupsForDisplay();
	}

	@Override
	public void setGoToCallScreenOnBack(boolean goToCallScreenOnBack) {
		// Only stored here, for screens to read later through isGoToCallScreenOnBack.
		mGoToCallScreenOnBack = goToCallScreenOnBack;
	}

	@Override
	public boolean isGoToCallScreenOnBack() {
		return mGoToCallScreenOnBack;
	}
}
