package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsUtils.EImErrorType;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.lanvino.common.util.BriaError;

import java.util.HashMap;
import java.util.List;

public interface IImCtrlObserver extends IRealCtrlObserver{
	
	/**
	 * Method fired when a new message is queued
	 * @Async: on UI thread
	 * @param aInstantMessage: Instance of INstant Message which got queued
	 */
	 void onMessageQueued(InstantMessage aInstantMessage);
	
	/**
	 * Method fired when a message is sent
	 * @Async: on UI thread
	 * @param aInstantMessage: Sent Message
	 */
	 void onMessageSend(InstantMessage aInstantMessage);
	 
	 
	 /**Method fired when MUC room is activated by the server. UI is supposed to invite participants and then activate it. 
	 * @Async: on UI thread
	  * @param aSession: MUC ImSession 
	  * */
	 void onMUCRoomActivated(ImSession aSession);
	 
	/**
	 * Method fired when a message is received
	 * @Async: on UI thread
	 * @param aMessage: Received Message
	 */
	 void onMessageReceived(InstantMessage aMessage);

	/**
	 * Method fired when a message is marked as read
	 * */
	 void onMessageRead(InstantMessage aMessage);

	/**
	 * Method fired when message sending fails
	 * @Async: on UI thread
	 */
	 void onMessageDeliveryFailed(InstantMessage aMessage);
	 
	 /**
	  *method fired when user typing is received from server
	  * @Async: on UI thread
	  */
	 void onUserTyping(ImSession aSession);

	/**
	 * Method fired when a message is delivered, don't use this callback for UI updates, 
	 * instead implement callback from Common/UiCF
	 * @Async: on UI thread
	 * */
	 void OnMessageDelivered(InstantMessage aMessage);

	/**
	 * Method to notify Cp that remote message is displayed on the other user's device
	 * @param aMessage
	 */
	void OnRemoteMessageDisplayed(InstantMessage aMessage);

	/**
	 * Method fired when messages are added to a session
	 */
	void onMessagesAddedToSession();
	
	void onImSessionRead(ImSession aImSession, int aNoOfMsgs);
	
	void onImSessionDeleted(ImSession aImSession);
	

	 /**
	  * Method fired when the message is deleted
	  * Not async...
	  * @param aMessage
	  */
	 void onMessageDeleted(InstantMessage aMessage);
	 
	/**
	 * Method fired when the sessionlist data changes
	 * Async: on UI thread
	 */
	void onImSessionListChanged();
	
	/**
	 * Method fired when the session need to notify about number of unread messages to update UI
	 * Only UI related callback not async...
	 * @param aTotalUnreadMessage
	 * @param isIncoming
	 */	
	void onUnreadMessageNumberUpdated(int aTotalUnreadMessage, int aTotalUnreadSessions, ESessionType aChatTab, boolean isIncoming);
	
	/**
	 * @Async: on UI thread
	 * onError will be called in case of session startup failure
	 * */
	 void onError(EImErrorType aError,BriaError aErrorDesc, Object aErrObject);
	 
	 /** onImSyncLoadingComplete is called when all IM sessions have been loaded from the database */
	 void onImSyncLoadingComplete();
	 
	 /**
	 * Method fired when user receives the message. 
	 * */
	void onUnreadMessages(HashMap<ImSession, List<InstantMessage>> aListOfUnreadMsgs, boolean isIncoming);
	
	/**
	 * To be called when all unread messages for the session were read on the server and on each client.
	 * All unread messages which have session id same as aListOfUnread, for same account which are present on GUI need to be deleted as they were read on other clients.
	 * */
	void onCancelUnreadMessages(List<InstantMessage> aListOfUnread);
}
