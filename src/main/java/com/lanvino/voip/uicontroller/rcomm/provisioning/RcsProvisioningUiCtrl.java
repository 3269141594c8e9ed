/*
 * Relays provisioning user messages between the provisioning controller and UI observers. The
 * constructor caches the controller's action interface and attaches as its observer. Each incoming
 * message is re-broadcast to this UI controller's observers with the same handle, title, text and
 * button flags. The UI's accept or reject answer goes back to the controller through
 * respondToConditions, together with a handle.
 */
package com.lanvino.voip.uicontroller.rcomm.provisioning;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlActions;
import com.lanvino.common.controller.rcomm.provisioning.IRcsProvisioningCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class RcsProvisioningUiCtrl 
extends SpecUICtrl<IRcsProvisioningUICtrlObserver, IRcsProvisioningUICtrlActions, IRcsProvisioningUICtrlActions.ERcsProvisionUIState>
implements IUIBaseType.RcsProvisionInterface, IRcsProvisioningUICtrlActions, IRcsProvisioningCtrlObserver {

	private static final String LOG_TAG = "RcsProvisioningUiCtrl";
	
	private IController mCtrl;
	private IRcsProvisioningCtrlActions mProvisioningCtrl;



	public RcsProvisioningUiCtrl( IController a_ctrl, UIController a_uiCtrl )
	{
		mCtrl = a_ctrl;
		mProvisioningCtrl = mCtrl.getRcsProvisioningCtrl().getEvents();
		mCtrl.getRcsProvisioningCtrl().getObservable().attachObserver( this );
	}
	
	@Override
	public IRcsProvisioningUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
		// Detaches from the same observable the constructor attached to, so no further
		// provisioning callbacks reach this instance.
		mCtrl.getRcsProvisioningCtrl().getObservable().detachObserver( this );

	}

	@Override
	public void respondToConditions(boolean accept, int handle) {
		// Pass back the handle delivered with the message in onUserMessageReceived, so the answer
		// is tied to that message.
		mProvisioningCtrl.respondToConditions(accept, handle);
		
	}

	@Override
	public void onUserMessageReceived(final int handle, final String title, final String message,
			final boolean showAcceptBtn, final boolean showRejectBtn) {
		fireOnUserMessageReceived(handle, title, message, showAcceptBtn, showRejectBtn);
	}

	private void fireOnUserMessageReceived(final int handle, final String title, final String message,
			final boolean showAcceptBtn, final boolean showRejectBtn) {
		// The arguments are captured as finals by the anonymous action, which notifyObserver
		// applies to observers with exactly the values received.
		notifyObserver( new INotificationAction<IRcsProvisioningUICtrlObserver>()
		{
			@Override
			public void execute( IRcsProvisioningUICtrlObserver a_observer )
			{
				a_observer.onUserMessageReceived(handle, title, message, showAcceptBtn, showRejectBtn);
			}
		});
	}
}
