/*
 * Defines the contract that contact screens use to talk to their UI controller. It covers contact
 * lookup by id or number, the displayed list with its filter, sorting and photo loading, RCS
 * capability checks, saving, favourites and deletion. It also holds screen-level state such as the
 * shared contact and the edit screen type. The implementation in ContactsUICtrl forwards most
 * calls to the local contacts controller.
 */
package com.lanvino.voip.uicontroller.contact.local;

import android.database.Cursor;

import com.lanvino.common.controller.contact.local.ContactDataPhoneNumberPair;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public interface IContactsUICtrlEvents extends IUICtrlEvents {

	/**
	 * The states a contacts UI controller can report.
	 */
	public enum EContactsUIState implements IUIStateEnum {
		READY,
		NOT_READY
	}
	
	/**
	 * Sets the contact that several screens share; the getter in ContactsUICtrl creates an empty
	 * one instead of returning null.
	 */
	void setContactForScreens(ContactFullInfo contact);
		
	ContactFullInfo getContactForScreens();

	ContactFullInfo getFullContactData(int contactId);
	
	/**
	 * The implementation passes this argument on as a phone number, despite the parameter's name.
	 */
	ContactData getContactByNumber(String aSipAddress);
	
	ContactData getContactData(int contactId);
	
	ContactData getCachedContactData(int contactId);
	
	PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contact);
	
	Collection<? extends ContactData> getContacts();
	
	Collection<? extends ContactData> getFavorites();
	
	Collection<? extends ContactData> getContactsToDisplay();
	
	void resortList();
	
	boolean areAllContactSentToUi();
	
	void setAllContactSentToUi(boolean b);
	
	void setSearchString(String searchString);
	
	String getSearchString();
	
	void requestContactsUpdate(Cursor nativeCur);
	
	boolean isContactRcsCapable(int contactId);
	
	boolean isContactRcsCapable(int contactId, String aSipAddress);
	
	/**
	 * Checks one capability of a single address; the overload below also takes a sender address.
	 */
	boolean checkRcsCapability(String aSipAddressTo, ERcsCapability aDesiredCap);
	
	boolean checkRcsCapability(String aSipAddressFrom, String aSipAddressTo, ERcsCapability aDesiredCap);
	
	void loadPhotos(int startNumber);
	
	/**
	 * The boolean is passed to the controller as its second argument; ContactsUICtrl calls it
	 * isScrollingQuick.
	 */
	void loadPhotos(int startNumber, boolean skipAll); 
	
	ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int contactId);
	
	ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int contactId);
	
	String getPhoneNumberForDataId(long dataId);

	int[] searchContacts(String filterText);

	boolean isUpdateInProgress();

	boolean isCursorLoaded();

	void setCursorLoaded(boolean isCursorLoaded);
	
	void updateContactsInBackground();

	ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String aPhone, int aNumberMaxMatches);

	void setContactType(ContactEditScreen.ContactEditScreenType type);
	ContactEditScreen.ContactEditScreenType getContactType();
	
	/**
	 * True when getContactIdByNumber would return 0 or more.
	 */
	boolean isNumberExistingInContacts(String number);
	
	int getContactIdByNumber(String number);
	
	int getNumberOfContactsByPhoneNumber(String phoneNumber);
	
	void saveFavorites(HashMap<Integer, Boolean> aFavouritesMap);

	/**
	 * The old data may be null, in which case the new data is saved against an empty contact.
	 */
	boolean saveContactChanges(ContactFullInfo oldContactData, ContactFullInfo contactForScreens);

	void saveFavorite(ContactFullInfo contactForScreens);
	
	/**
	 * <code>getDisplayName</code> method returns the display name for a contact id
	 * 
	 * @param contactId Id of a contact
	 * @return <code>String</code>
	 */
	String getDisplayName(final int contactId);

	/**
	 * Returns true only when the controller reports that more than zero contacts were deleted.
	 */
	boolean deleteContact(int contactId);
	
	/**
	 * <code>getPresence</code>
	 * 
	 * @param aContactId contactId
	 * @return <code>Presence</code> of the SIP buddy linked to the contact, or null
	 */	
	Presence getPresence(int aContactId);
	
	void setGroupsForDisplay(ArrayList<String> notSupportedGroupsIds);
	ArrayList<String> getGroupsForDisplay();

	/**
	 * A plain flag kept for screens; the controller itself does not act on it.
	 */
	void setGoToCallScreenOnBack(boolean b);
	boolean isGoToCallScreenOnBack();


}
