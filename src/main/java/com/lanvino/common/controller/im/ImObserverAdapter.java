package com.lanvino.common.controller.im;

import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.im.ImpsUtils.EImErrorType;
import com.lanvino.common.util.BriaError;

import java.util.HashMap;
import java.util.List;

public class ImObserverAdapter implements IImCtrlObserver{

	@Override public void onMessageQueued(InstantMessage aInstantMessage) { }

	@Override public void onMessageDeliveryFailed(InstantMessage aMessage) { }

	@Override public void onUserTyping(ImSession aImSession) { }

	@Override public void onMUCRoomActivated(ImSession aImSession) { }

	@Override public void onMessageReceived(InstantMessage aMessage) { }

	@Override public void onImSessionListChanged() { }

	@Override public void onUnreadMessageNumberUpdated(int noOfUnreadMessages, int noOfUnreadSessions, ESessionType aChatTab, boolean isIncoming) { }
	
	@Override public void onError(EImErrorType aError, BriaError aErrorDesc, Object aErrObject) { }

	@Override public void onMessagesAddedToSession() {}

	@Override public void onMessageSend(InstantMessage aMessage) {}

	@Override public void onMessageRead(InstantMessage aMessage) {}

	@Override public void onMessageDeleted(InstantMessage aMessage) {}

	@Override public void onImSessionRead(ImSession aImSession, int aNoOfMsgs) {}

	@Override public void onImSessionDeleted(ImSession aImSession) {}

	@Override public void OnMessageDelivered(InstantMessage aMessage) {}

	@Override public void OnRemoteMessageDisplayed(InstantMessage aMessage) {}

	@Override public void onImSyncLoadingComplete() {}

	@Override public void onUnreadMessages(HashMap<ImSession, List<InstantMessage>> aListOfUnreadMsgs, boolean isIncoming) {}

	@Override public void onCancelUnreadMessages(List<InstantMessage> aListOfUnread) {}

}
