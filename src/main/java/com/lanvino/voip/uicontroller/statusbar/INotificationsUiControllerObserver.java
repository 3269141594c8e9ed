/*
 * Receives status bar UI events: a new StatusMessage, and changes to the bar's message text, icon
 * id and presence text.
 */
package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface INotificationsUiControllerObserver extends IUICtrlObserver {

	void onNewStatusMessage(StatusMessage msg);

	void onBarStatusMessageChanged(String msg);

	void onBarStatusIconChanged(int iconId);

	void onBarStatusPresenceChanged(String presence);
}
