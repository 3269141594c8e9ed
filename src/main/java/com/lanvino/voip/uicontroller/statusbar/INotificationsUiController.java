/*
 * Declares the actions of the status bar UI controller. Messages for the user are posted as a
 * ready StatusMessage or built from text and category, in error, status and urgent kinds, with or
 * without a title. The status bar is updated for a context with free parameters, and the unread
 * message, remote debug and buddy request notifications are kept up to date. It also holds the
 * send log helper and handles notification actions. Its state enum has no constants.
 */
package com.lanvino.voip.uicontroller.statusbar;

import android.content.Intent;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.voip.util.BriaSendLog;

import java.util.HashMap;
import java.util.List;

/**
 * Status bar notifications and in-app status messages.
 */
public interface INotificationsUiController extends IUICtrlEvents {

	public enum EStBarUIState implements IUIStateEnum {
	}

	void sendNewMsg(StatusMessage msg);

	/**
	 * The two-argument forms carry no title; the matching three-argument forms take the title
	 * first and then the text.
	 */
	void sendNewErrorMsg(String msg, StatusMessage.EStatusMsgCategory cat);

	void sendNewStatusMsg(String msg, StatusMessage.EStatusMsgCategory cat);

	void sendNewUrgentMsg(String msg, StatusMessage.EStatusMsgCategory cat);

	void sendNewErrorMsg(String title, String msg, StatusMessage.EStatusMsgCategory cat);

	void sendNewStatusMsg(String title, String msg, StatusMessage.EStatusMsgCategory cat);

	void sendNewUrgentMsg(String title, String msg, StatusMessage.EStatusMsgCategory cat);

	void updateStatusBar(EStatusBarContext statusBarContext, Object[] params);

	void cancelUnreadMessages(List<InstantMessage> listOfUnread);

	/**
	 * The map keys each IM session to the list of its unread messages.
	 */
	void updateUnreadMessagesNotification(HashMap<ImSession, List<InstantMessage>> map, boolean soundVibration);

	void updateRemoteDebugNotification(boolean show);

	void updateBuddySubscReqNotification(boolean showNotification);

	/**
	 * Pairs with getBriaSendLog, which reads back the helper set here.
	 */
	void setBriaSendLog(BriaSendLog bsl);

	BriaSendLog getBriaSendLog();

	void onLocaleChanged();

	/** Builds the reply of a notification's direct reply action. */
	void buildReply();

	void snooze(int notificationID, String sessionKey);

	/** Handles an action intent of a notification. */
	void handleActions(Intent intent);
}
