/*
 * Declares what a contact controller offers for friends, directory search and the personal address
 * book. It covers authorizing, accepting, rejecting and blocking users by jid, and looking up
 * contacts by account, address or phone number. It also covers filtering and searching the friends
 * list, editing address book entries, and subscribing or unsubscribing friend lists and native
 * numbers, with every contact handed out as a GenbandContactDataObject.
 */
package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.uireusable.dataprovider.IFilterableSimpleDataProvider;
import com.lanvino.common.util.genband.GenbandException;
import com.rendator.sdk.SipAccount;

import java.util.List;
import java.util.Map;

public interface IGenbandContactCtrlEvents {

	public boolean areFriendsLoaded();
	public int addAuthorizedUser(String jid);
	public void removeAuthorizedUser(String jid);
	public void acceptFriend(String jid, String displayName);
	public void rejectFriend(String jid);
	public void addBannedUser(String jid);
	public void addPoliteBlockedUser(String jid);
	public GenbandContactDataObject getContactByNickname(String from, String accountId);	
	public String getPhoneTypeForGenbandFriend(String accountId, GenbandContactDataObject aGenbandContactDataObject);
	public void fireOnFriendsContactListUpdated(boolean listChanged);
	public List<GenbandContactDataObject> getContactByAddressAndPhone(String uniqueId, String aPhoneNumber);
	public List<GenbandContactDataObject> getContactByAddress(String accountId, String authorizingUser);
	public List<GenbandContactDataObject> getDirectorySearchList();
	public boolean isDirectorySearchInProgress();
	public boolean isFirstLoadingFriends();
	public boolean isCommunityNumber(int number);
	public void setFriendsSearchString(String searchText);

	/**
	 * The filter choices for the friends list, stored and read through setFriendFilterType and
	 * getFriendFilterType.
	 */
	public enum EFriendFilterType {
		ALL,
		ONLINE,
		REQUESTS
	}

	public void setFriendFilterType(EFriendFilterType aType);

	public EFriendFilterType getFriendFilterType();
	/**
	 * Friends and directory results each have their own filterable provider, apart from the plain
	 * list getters below.
	 */
	public IFilterableSimpleDataProvider<GenbandContactDataObject> getFriendsDataProvider();
	public IFilterableSimpleDataProvider<GenbandContactDataObject> getDirectoryDataProvider();

	public String getFriendsSearchString();
	public List<GenbandContactDataObject> getFriendsIgnoreSearchList();
	public List<GenbandContactDataObject> getFriendsOnlineList();
	public List<GenbandContactDataObject> getFriendsList();
	
	public String getAndEraseErrorMessage();
	
	public void setDirectorySearchString(String filter);
	
	public void addAddressBookEntry(GenbandContactDataObject pabEntry);
	public void modifyAddressBookEntryService(String abObjectId, GenbandContactDataObject pabEntry);
	public void deleteAddressBookEntryService(GenbandContactDataObject pabEntry);
	public void reloadBuddyList();

	/**
	 * The only method here that declares the checked GenbandException, so callers must catch or
	 * declare it; numbers are grouped in lists under int keys.
	 */
	public boolean subscribeNativeNumbers(Map<Integer, List<PhoneNumber>> numbers) throws GenbandException;

	public boolean getAllFriendsUnsubscribedInBackground();

	public void setGenbandSubscription(SipAccount aSipAcct, Account aGNBandAcct);

	public void subscribeFriendList();

	public void unsubscribeFriendList(boolean onlyUnsubscribe);

}
