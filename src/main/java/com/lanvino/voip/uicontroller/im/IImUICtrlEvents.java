/*
 * Declares the instant-messaging operations the UI calls on its IM controller. They cover sending,
 * resending and deleting messages; creating, listing and deleting sessions; unread counts;
 * group-chat rooms and invites; file transfers; and typing notifications. Set/get pairs carry UI
 * state: the session type, the SMS-screen restore flag, the last session, and voice-input results.
 * The UI state enum has two values, eReady and eNotReady.
 */
package com.lanvino.voip.uicontroller.im;

import android.net.Uri;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.Collection;
import java.util.List;

public interface IImUICtrlEvents extends IUICtrlEvents
{
	enum EImUIState implements IUIStateEnum
	{
		eReady,
		eNotReady
	}

	boolean resendFailedMessage(InstantMessage aInstantMessage);

	boolean notifyMessageDisplayed(InstantMessage aInstantMessage);

	boolean sendMessage(InstantMessage aInstantMessage);

	Collection<ImSession> getAllActiveSessions();

	boolean createMUCRoom(ImSession aImSessionBean);

	boolean deleteImSession(ImSession aImSessionBean);

	boolean deleteInstantMessage(InstantMessage aInstantMessage);

	InstantMessage getInstantMessageByID(long anID);

	List<InstantMessage> getMessages4Session(ImSession aImSessionBean);

	String getLastUnreadMessageBodyText(ImSession.ESessionType aImSessionType);

	String getLastUnreadMessageDisplayName(ImSession.ESessionType aImSessionType);

	Collection<ImSession> getAllSessions();

	boolean sendGcInvite(ImSession aImSessionBean, String aJid);

	boolean sendTypingNotification(boolean anIsTyping);

	/**
	 * There are two unread-message counts: one filtered by session type and one with no filter.
	 */
	int getNoOfUnreadMsgs(ImSession.ESessionType aSessionType);

	int getNoOfUnreadMsgs();

	void markImSessionAsRead(ImSession aImSessionBean);

	ImSession startGroupChatSession(String aRoomJID, String aChatroomName, String aParticipants, ImSession.ESessionType aSessionType);

	ImSession startImSession(String aRemoteUri, String aRemoteName, ImSession.ESessionType aSessionType);

	boolean sessionExists(String aRemoteUri, String aUsername, ImSession.ESessionType aImSessionType, String aRemoteName);

	void sendFile(Uri aImageToSend);

	void test(ImSession aImSessionBean);

	int getNoOfUnreadSessions(ImSession.ESessionType aIsSms);

	void acceptFileTransfer(InstantMessage aImMessage);

	void cancelFileTransfer(InstantMessage aImMessage);

	void setSessionType(ImSession.ESessionType eSessionType);

	ImSession.ESessionType getSessionType();

	void setRestoreSmsScreen(boolean aShouldRestoreSmsScreen);

	boolean isRestoreSmsScreen();

	ImSession getLastIMSession();

	void setLastIMSession(ImSession aImSession);

	void playNotificationSound();

	/**
	 * The setter takes the full list of recognition results, while the getter returns a single
	 * string and takes a flag named for clearing them.
	 */
	void setVoiceInputResult(List<String> aRecoResult);

	String getVoiceInputResult(boolean aClearVoiceInputResults);

	ImSession getLastUnreadMessageSession(ImSession.ESessionType aChatRooms);
}
