package com.lanvino.voip.uicontroller.statusbar;

import com.lanvino.common.uicf.IUICtrlObserver;

public interface INotificationsUiControllerObserver extends IUICtrlObserver {

	void onNewStatusMessage(StatusMessage msg);
}
