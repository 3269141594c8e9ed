/*
 * Declares the operations a contacts controller exposes: collecting contacts with phone numbers,
 * turning device Cursor rows into ContactData, ContactDataBase and ContactFullInfo objects,
 * searching by name or number, serving cached contact photos, checking RCS capability, and
 * managing favourites, groups and the list shown in the UI. It holds no state itself, but several
 * get/set and is/set pairs let callers store and read that state through an implementation: the
 * cursor-loaded flag, the contacts cursor, the filter text, the groups for display, the contact
 * about to be viewed and the all-contacts-sent flag.
 */
package com.lanvino.common.controller.contact.local;

import android.database.Cursor;
import android.graphics.Bitmap;

import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactDataBase;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.favorites.FavoritesApi;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.suainterface.TrieWrapperWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface IContactsCtrlEvents
{
	public abstract void collectContactsWithPhone();

	public abstract void stopCollectingContactsThread();

	/**
	 * Returns contacts grouped under int keys, each key mapping to its list of PhoneNumber
	 * entries, while getContactsWithPhoneCount returns only an int count.
	 */
	public abstract Map<Integer, List<PhoneNumber>> getCollectedContactsWithPhone();

	public abstract int getContactsWithPhoneCount();

	public abstract Cursor getCursorBriaContacts(String aQueryString);

	public abstract Cursor getCursorForAddToExistingContact(String contactNumber);

	/**
	 * getRingTone is overloaded: this form takes a number string and the next takes an int contact
	 * id, and both return the ringtone as a String.
	 */
	public abstract String getRingTone(String aNumber);

	public abstract String getRingTone(int aContactId);

	/**
	 * Checks whether SIP number is numeric only
	 * @param aSIPAddress
	 * @return - false if user is using email with '@' or non numeric SIP address
	 */
	public abstract boolean isOnlyNumericSip(String aSIPAddress);

	/**
	 * Converts device DB data to app domain data.
	 * @param aCursor - cursor to perform query to
	 * @return ContactData object
	 */
	public abstract ContactData getSimpleContactDataFromCursor(Cursor aCursor);

	/**
	 * Converts device DB data to app domain data. Sets contact data to the one provided (updates from cursor)
	 * @param aCursor - cursor to perform query to
	 * @return data
	 */
	public abstract ContactData getSimpleContactDataFromCursor(Cursor aCursor, ContactData data);

	public abstract void initDeviceContactOrder(boolean ordering);

	/**
	 * Three ways to obtain a ContactDataBase: from a cursor row, by contact id, or from a cursor
	 * row including the name; getBaseContactDataForNumber and getBaseContactByNumberAndName add
	 * lookups by number.
	 */
	public abstract ContactDataBase getBaseContactDataFromCursor(Cursor aCursor);
	
	public abstract ContactDataBase getBaseContactById(int contactId);

	public abstract ContactDataBase getBaseContactDataWithNameFromCursor(Cursor aCursor);

	/**
	 * A photo can be read for one id here, or the whole CachedMap of Integer ids to Bitmap can be
	 * taken from getCachedMapContacts.
	 */
	public abstract Bitmap getBitmapFromCachedMap(int contactId);
	
	public abstract CachedMap<Integer, Bitmap> getCachedMapContacts();

	public abstract ContactData getCachedContactById(int contactId);

	public abstract ContactData getContactById(int contactId);
	
	public abstract PhoneNumber getDefaultPhoneNumberForContact(ContactFullInfo contactData);

	public abstract ArrayList<String> getContactGroups();

	/**
	 * The search methods differ by result type: searchContacts returns an int array, searchContact
	 * a Cursor, searchContactList a single int and searchContactListForAddToExisting a list of
	 * ContactData.
	 */
	public abstract int[] searchContacts(String aStr);

	public abstract Cursor searchContact(String filter);

	/**
	 * Both this and getPhoneNumbersForContact return ContactDataPhoneNumberPair lists for one
	 * contact id, this one with formatted numbers.
	 */
	public abstract ArrayList<ContactDataPhoneNumberPair> getFormattedPhoneNumbersForContact(int aContactId);

	public abstract ArrayList<ContactDataPhoneNumberPair> getPhoneNumbersForContact(int aContactId);

	public abstract TrieWrapperWrapper getPhoneNumbersTrie();

	/**
	 * Takes the search criteria together with an aMaxMatches limit; the number trie itself is
	 * exposed separately as a TrieWrapperWrapper by getPhoneNumbersTrie.
	 */
	public abstract ArrayList<ContactDataPhoneNumberPair> searchPhoneNumbers(String aCriteria, int aMaxMatches);

	public abstract void requestContactsUpdate();

	/**
	 * Overload of requestContactsUpdate that is handed a Cursor rather than taking no arguments.
	 */
	public abstract void requestContactsUpdate(Cursor aCursor);

	public abstract void updateContacts();

	public abstract void updateContactsInBackground();

	public abstract void requestAllPhonesRcsCapabilities();

	public abstract FavoritesApi getFavoritesApi();
	
	public abstract Collection< ? extends ContactData> getContacts();
	
	public abstract Collection< ? extends ContactData> getFavourites();
	
	public abstract Collection< ? extends ContactData> getContactsToDisplay();
	
	/**
	 * isCursorLoaded/setCursorLoaded and getExistingCursor/setContactsCursor form get/set pairs
	 * over the loaded flag and the contacts Cursor.
	 */
	public abstract boolean isCursorLoaded();

	public abstract void setCursorLoaded(boolean mIsCursorLoaded);

	public abstract Cursor getExistingCursor();

	public abstract void setContactsCursor(Cursor mCursor);
	
	public abstract boolean isUpdateInProgress();

	public abstract int searchContactList(String aStr);

	public abstract boolean areAllContactsSentToUI();

	public abstract void setAllContactsSentToUI(boolean allContactsSentToUi);

	/**
	 * loadPhotos has two overloads: this one takes a first contact index and a direction flag, and
	 * the other takes only a start id.
	 */
	public abstract void loadPhotos(int firstContact, boolean forward);

	/**
	 * Two methods that each read a contact id from a Cursor row and return it as an int.
	 */
	public abstract int getContactIDFromCursorColumnFaster(Cursor cursor);

	public abstract int getContactIDFromCursorColumnSlower(Cursor cursor);

	public abstract boolean isContactRcsCapable(int aContactId);
	
	/**
	 * Overload that checks RCS capability for a contact id together with a specific URI.
	 */
	public abstract boolean isContactRcsCapable(int aContactId, String aUri);

	public abstract boolean checkRcsCapability(final String aFrom, final ERcsCapability aCapability);
	
	/**
	 * Overload of checkRcsCapability that also takes a domain string besides the sender and the
	 * capability.
	 */
	public abstract boolean checkRcsCapability(final String aFrom, final String aDomain, final ERcsCapability aCapability) ;

	public abstract void updateFavourites(int aContactId, boolean favour);

	public abstract ContactDataBase getBaseContactByNumberAndName(String phoneNumber, String contactName);

	public abstract ContactData getContactByNumberAndName(String phoneNumber, String contactName);
	
	public abstract String getPhoneNumberForDataId(long dataId);

	public abstract void setFilterText(String filterText);

	public abstract String getFilterText();

	public abstract ArrayList<ContactIDPhoneNumberPair> getListOfIdsByPhoneNumber(String number);
	
	public abstract ContactData getContactByName(String name);

	public abstract int getNumberOfContacts();

	public abstract void loadPhotos(int aStartId);

	/**
	 * addContact and deleteContactById both return an int.
	 */
	public abstract int addContact(String firstName, String secondName, String number);

	public abstract String getPhoneTypeForNumber(String dataNumber, int interimPhoneType);

	public abstract ContactData getContactByNumber(String number);

	public abstract String getExtensionAndDomainForUser(int aId);

	public abstract int deleteContactById(int id);

	public abstract String getContactNameById(int contactId);

	public abstract void setGroupsForDisplay(ArrayList<String> groupsForDisplay);

	public abstract ArrayList<String> getGroupsForDisplay();

	public abstract boolean isBuggyOs();

	public abstract int getNumberOfContactsByPhoneNumber(String number);

	public abstract int getContactID(String number);

	public abstract String getSortOrderQuery();

	public abstract void setAboutToViewContact(ContactFullInfo aboutToViewContact);

	public abstract ContactFullInfo getAboutToViewContact();

	public abstract void resortList();

	public abstract ContactData getContactFullName(ContactDataBase contactDataBase);

	public abstract int getListSizeByFilter(String string);

	public abstract ContactDataBase getBaseContactDataForNumber(String number);

	public ArrayList<ContactData> searchContactListForAddToExisting(String aStr);
}
