/*
 * Declares the calls the UI makes about the user's own presence and about incoming buddy requests.
 * It covers reading, updating and saving presence, and listing, adding, removing and counting
 * requests. Requests can be answered one at a time through a Genband or XMPP response, or all at
 * once.
 */
package com.lanvino.voip.uicontroller.presence;

import com.lanvino.common.controller.contact.buddy.BuddyRequest;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.List;

public interface IPresenceUIActions extends IUICtrlEvents {    
	
	/**
	 * Readiness states of the presence UI controller, used as the state type parameter of its
	 * SpecUICtrl base.
	 */
	public static enum EPresenceUIState implements IUIStateEnum {
		eReady,
		eNotReady,
	}
	
	public Presence getPresence();
	public void updatePresence(Presence aPresence);
	public void savePresenceToSettings(Presence presence);
	public boolean isPresenceChanged();
	public List<BuddyRequest> getBuddyRequestsList();
	public void addNewBuddyRequest(BuddyRequest newRequest);
	public void removeRequestFromList(BuddyRequest request);
	
	public int getBuddyRequestsCount();
	// How many requests did not yet popup as a notification or where not yet accepted/declined by pressing on the button.
	public int getNewRequestsCount();
	
	public void setAllBuddyRequestsSeen();
	
	public void handleGenbandResponse(BuddyRequest aReq, IBuddyRequest.EGenbandResponseType aRes);
	public void handleXmppResponse(BuddyRequest aReq, IBuddyRequest.EXmppResponseType aRes);
	public void acceptAllBuddyRequests();
	public void declineAllBuddyRequests();
}
