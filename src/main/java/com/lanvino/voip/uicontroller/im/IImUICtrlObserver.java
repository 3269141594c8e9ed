/*
 * Declares the callbacks an IM UI controller delivers to its observers. They cover MUC room
 * activation, typing, and queued, received or failed messages. Others cover account and
 * session-list changes, errors with a type, an error object and an extra object, shutdown,
 * finished sync loading, added messages, and the new unread count.
 */
package com.lanvino.voip.uicontroller.im;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.common.util.BriaError;

public interface IImUICtrlObserver extends IUICtrlObserver
{
	void onMUCRoomActivated(ImSession aSession);

	void onUserTyping(ImSession aSession);

	void onMessageQueued(InstantMessage aMessage);

	void onMessageReceived(InstantMessage aMessage);

	void onAccountChangedDeletedOrAdded();

	void onMessageDeliveryFailed(InstantMessage aMessage);

	void onImSessionListChanged();

	void onError(ImpsUtils.EImErrorType aErrorType, BriaError aError, Object aBlob);

	void onImUIShutdown();

	void onImSyncLoadingComplete();

	void onMessagesAddedToSession();

	void onUnreadMessageNumberUpdated(int aUnreadMessagesCount);
}
