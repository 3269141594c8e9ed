package com.lanvino.common.controller.im;

import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.im.ImSession.ESessionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public interface IImCtrlEvents {
	/**Sets session type
	 * @param aSessionType - session type */
	void setSessionType(ESessionType aSessionType);

	/**
	 * @return session type
	 */
	ESessionType getSessionType();

	/**
	 * Loads from DB all sessions relevant to specified session type
	 */
	void loadAllSessions();
	
	/**
	 * Method to search for "existence" of any type of session with given address. address & domain 
	 * are used alone for single user chats. aSubscriptionKey param is used alone for MUC and collab.
	 * address, domain & aSubscriptionKey all 3 are used for IM and contact status based MUC.
	 * */
	boolean sessionExists(String aAddress, String aDomain, ESessionType aSessionType, String aSubscriptionKey);
	
	/** Returns the singleton session for learn conference 
	 * @hide 
	 **/
	ImSession getCollabConference();

	/**Start ImSession */
	ImSession startImSession(String aTargetUsername, String aTargetDomain, ImSession.ESessionType aSessionType);
	
	/**Start collaboration conference */
	void createCollabConference(Account aAccount, String aPerm, String aConfPassword);

	/**Stop collaboration conference */
	void leaveCollabConference();
	
	/**Sends an invite to the GC error dialog to add the participant to the Group-Chat, gets called from error dialog action */
	boolean sendGcInvite(ImSession aSession, String aMemberId);	
	
	/**Updates read and deleted state and the revision id of the session
	 * @hide*/
	boolean updateImSessionData(ImSession aSession, boolean aIsRead, boolean aIsDeleted, long aRevisionId);
	
	int updateMessageData(String aMessageUri, boolean aIsRead, boolean aIsDelivered, long aRevisionId);
	
	/** Resets own revisionId and deletes the server ID related data */
	int updateMsgServerAndRevIds(String aMessageUri, long aServerId, long revisionID);
	
	/** @hide */
	ReentrantLock getImUpdateLock();
	
	/** Get session by its key (e.g. by the ServerMessageId) */
	ImSession getImSessionByKey(String aKey);
	
	/** Marks the passed in session as read */
	void markImSessionAsRead(ImSession aImSession);
	
	/** Delete session from DB and remove all the messages for that session */
	boolean deleteImSession(ImSession aImSession);

	/** Notification for updating im session status
	 * @hide */
	void updateImSessionsData(ArrayList<InstantMessage> aIms, ArrayList<Integer> aImSesions, boolean aIsMarkedAsRead);

	/** Updates messages data
	 * @hide */
	void updateMessagesData(ArrayList<InstantMessage> aUri);

	/** Updates messages data
	 * @hide */
	void updateMessageData(InstantMessage aInstantMessage);

	/** Sends an user is typing notification to the list of ims contacts in the session
	 * @hide */
	boolean sendTypingNotification(ImSession aReceivingSession, boolean aIsGroupChat);

	/** @hide */
	void test(ImSession aImSession);
	
	/** Notify the server that this message is displayed (shown) to the user 
	 * @param aIm - Instant Message*/
	boolean notifyMessageDisplayed(InstantMessage aIm);
	
	/**
	 * @param aAccountId - Account Id
	 * @param aContactAddress - Contact Address
	 * @param aParticipant - Participant List
	 * @param aSubsKey - Subscription key for MUC
	 * @param aSessionType - session type
	 * @param aIsGroupChat - is current session a group chat
	 * @param aIsSessionPersistent - is current session persistent
	 * @param aFrom - from field of the message
	 * @return ImSession - Current Instant message session for given address
	 */
	ImSession getOrCreateImSesion(String aAccountId, String aContactAddress, String aParticipant, String aSubsKey, String aFrom, ESessionType aSessionType, boolean aIsGroupChat, boolean aIsSessionPersistent, String aTxtMsg);
	
	/** Returns source/target username and domain for a given address (Address
	 * can or can't contain domain and should still return both username and domain) */
	public class SplittedAddress {

		public String Address = null;
		public String Domain = null;

		public SplittedAddress(String aCompleteAddress){
			
			if(!TextUtils.isEmpty(aCompleteAddress) && aCompleteAddress.contains("@")){
				
				String[] aSplittedString = aCompleteAddress.split("@");
				
				if(aSplittedString.length>1){
					
					Address = aSplittedString[0];
					Domain = aSplittedString[1];
				}
				else
					Address = aCompleteAddress.substring(0, aCompleteAddress.indexOf("@"));
			}
			else
				Address = aCompleteAddress;
		}

		public boolean hasDomain(){
			return !TextUtils.isEmpty(Domain);
		}
	}
	
	/**
	 * Returns all ImSessions and their messages for which there are unread messages. 
	 * @return HashMap - key is imsession and value is list of unread messages
	 */
	HashMap<ImSession, List<InstantMessage>> getUnreadMessagesPerSession();
	
	/**
	 * @return no of messages unread
	 * @hide */
	int getNoOfUnreadMsgs();

	 /**
	 * Returns preview of the last unread message body text
	 * @param aChatsTab - ESessionType of Chat Tab
	 * @return String
	 */
	String getLastUnreadMessageBodyText(ESessionType aChatsTab);
	
	 /**
	 * Returns display name of the last unread message
	 * @param aChatsTab - ESessionType of Chat Tab
	 * @return String
	 */
	String getLastUnreadMessageDisplayName(ESessionType aChatsTab);
	
	/**
	 * @param aType - ESessionType of Chat Tab
	 * @return no of messages unread
	 * @hide */
	int getNoOfUnreadMsgs(ESessionType aType);

	/**
	 * @param aChatsTab - ESessionType of Chat Tab
	 * @return ImSession with last unread message from the specific chats tab
	 */
	ImSession getLastUnreadMessageSession(ESessionType aChatsTab);

	
	/**
	 * Starts group chat with given session type e.g. IM GC, Collab, MUC or Status MUC
	 * @param aAccountNameOfTheUser: User name of the account user is currently using
	 * @param aAccountName: Name of the account
	 * @param aGcAndSubsKey: Group chat address, subscription key of thre room, is null
	 * in case IM or contact status based MUC
	 * @param aSessionType: Explains the type of group chat
	 * @return Imsession if new session was started otherwise null
	 */
	ImSession startGroupChatSession(String aAccountNameOfTheUser,String aAccountName, String aGcAndSubsKey, 
			ESessionType aSessionType);
	
	/**
	 * Creates MUC room when the room is accepted by the user. Please note that you need to call startGroupChatSession first
	 * @param aSession: imsession returned by the startGroupChatSession
	 */
	public boolean createMUCRoom(ImSession aSession);
	
	/**
	 * @param aRoomId: id of the room
	 * @param aCount: 1 if its the first time join request was sent, 2 for second and 0 for all the subsequent messages
	 * Activates MUC room when we successfully join a room 
	 */
	String learningRoomStatus(String aRoomId,int aCount);
	
	/**
	 * Use this method to delete the sending message. Method returns true on successful deletion of the message otherwise method returns false if message is not found on disk
	 * @param aImId: id of the instant message
	 */
	boolean deleteMessage(long aImId);
	
	/**
	 * Method to resend failed message 
	 */
	boolean resendFailedMessage(InstantMessage aInstantMessage);
	
	/**
	 * Method to delete InstantMessage
	 */
	boolean deleteMessage(InstantMessage aInstantMessage);
	
	/**
	 * Gets messages for particular session
	 * @param aSession Session for which messages should be extracted
	 * @return List with all messages from given Session
	 */
	public List<InstantMessage> getMessages4Session(ImSession aSession);
	
	InstantMessage getInstantMessageByID(long aInstantMessageId);
	
	void markInstantMessageAsRead(InstantMessage aIm);
	
	void markInstantMessageAsUnread(InstantMessage aIm);

	boolean sendMessage(InstantMessage aInstantMessage);
	
	void setGroupChatSessionsInactive(String aAccountId);
	
	void markImSessionAsRead(ImSession aSession, boolean aMarkEveryThing);
	
	Collection<ImSession> getAllActiveSessions();
	
	Collection<ImSession> getAllSessions();
	
	int getNoOfGroupChatSessions();
	
	public int getNoOfUnreadSessions(ESessionType aType);

	void buddiesUpdated(List<Buddy> aToAdd, List<Buddy> aToDelete, List<Buddy> aToModify);

	void disconnectedFromAccount(Account aCurrentCtrlAccount);

	void vCardUpdated(VCard aVCard);
}
