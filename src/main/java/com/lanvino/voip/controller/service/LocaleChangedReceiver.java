/*
 * Passes a locale-change broadcast to onLocaleChanged of the running service's notifications UI
 * controller. It does nothing when the service, its UI controller or that notifications controller
 * is null.
 */
package com.lanvino.voip.controller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.statusbar.INotificationsUiController;

public class LocaleChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		BriaVoipService service = BriaVoipService.get();
		if (service != null) {
			IUIController uiController = service.getUiController();
			if (uiController != null) {
				INotificationsUiController notificationsUiController = uiController.getStatusBarUICBase().getUICtrlEvents();
				if (notificationsUiController != null) {
					notificationsUiController.onLocaleChanged();
				}
			}
		}

	}

}
