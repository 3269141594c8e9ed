/*
 * Declares what UI code can ask of the Genband contact UI controller. That covers contact lookups
 * by nickname, address or number, and friend and directory lists with their search strings and
 * filter. It also covers address-book edits that may throw GenbandException, answers to friend
 * requests, and the community-find steps with their status. EGenbandContactUIState lists the
 * screen states the controller can be in, and eDefault is set at construction. isOngoingSearch and
 * getAndEraseErrorMessage let the UI poll search progress and error text.
 */
package com.lanvino.voip.uicontroller.contact.genband;

import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.genband.GenbandException;

import java.util.List;

public interface IGenbandContactUICtrlEvents extends IUICtrlEvents {

	public enum EGenbandContactUIState implements IUIStateEnum {
		eDefault,
		eMainScreen,
		eDetailedScreen
	};
	
	public GenbandContactDataObject getContactByNickname(String key, String value);

    public List<GenbandContactDataObject> getContactByAddress(final String name, final String account);

    /**
     * The implementation answers this with the controller's address-and-phone lookup.
     */
    public List<GenbandContactDataObject> getContactByNumber(final String number, final String account);

	public List<GenbandContactDataObject> getFriendsList();
	
    public List<GenbandContactDataObject> getFriendsOnlineList();

	public List<GenbandContactDataObject> getFriendsIgnoreSearchList();
	
    public List<GenbandContactDataObject> getDirectorySearchList();

	public String getFriendsSearchString();

    public void setFriendsSearchString(String str);

    public void setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType filterType);

    public void subscribeAll();

	public void reloadBuddyList();

    public void setDirectorySearchString(String str);

    public void addAddressBookEntry(GenbandContactDataObject ctc) throws GenbandException;
    
    public void deleteAddressBookEntryService(GenbandContactDataObject ctc) throws GenbandException;
    
    public void modifyAddressBookEntryService(String cid, GenbandContactDataObject ctc) throws GenbandException;
    
    public void deleteNonPabContact(final int contactId, String accId) throws GenbandException;
    
    public boolean isOngoingSearch();

    public String getAndEraseErrorMessage();
    
    public boolean isFirstLoadingFriends();
    
    public boolean areFriendsLoaded();
    
    public boolean isFriendContact(String number, String accId);
    
    public void findCommunities();
        
	/**
	 * True only for a contact whose entry from findCommunities has a number flagged true.
	 */
	public boolean isCommunityContact(int cid);
	
	/**
	 * Returns false when the contacts controller events are unavailable. Its counterpart
	 * stopCommunityFind returns true when nothing was started.
	 */
	public boolean startCommunityFind();
	
	public boolean stopCommunityFind();
	
	public IGenbandContactUICtrlObserver.ECommunityFindStatus getCommunityFindStatus();

	public String getPhoneTypeForGenbandFriend(String number, GenbandContactDataObject ctc);

	public void acceptFriend(String watcheruri, String uri);

	public void rejectFriend(String uri);
	
}
