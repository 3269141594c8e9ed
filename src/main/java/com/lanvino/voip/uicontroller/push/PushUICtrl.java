/*
 * Connects the push controller to the UI layer. On construction it caches the push controller's
 * action interface and registers itself as an observer of that controller. When the UI asks to
 * prepare for shutdown, the request is forwarded to the push controller. When the push side starts
 * a shutdown, this class calls into the VoIP service on the main thread. onUiCtrlShutDown removes
 * the observer registration.
 */
package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.push.IPushCtrlActions;
import com.lanvino.common.controller.push.IPushCtrlObserver;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class PushUICtrl
extends SpecUICtrl<IPushUICtrlObserver, IPushUICtrlActions, IPushUICtrlActions.EPushUIState>
implements IPushUICtrlActions, IPushUICtrlObserver,
IUIBaseType.PushInterface, IPushCtrlObserver{
	
	private static final String LOG_TAG = "PushUICtrl";
	
	private IController mController;
	private IPushCtrlActions mPushCtrl;
	
	public PushUICtrl( IController a_controller, IUIController a_uiCtrl )
	{
		AndroidLog.d(LOG_TAG, "Creating Push UI Controller");
		mController = a_controller;
		mPushCtrl = mController.getPushCtrl().getEvents();
		mController.getPushCtrl().getObservable().attachObserver(this);
	}
	
	@Override
	public void prepareAppShutdown() {
		mPushCtrl.prepareAppShutdown();
	}

	@Override
	public IPushUICtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void onUiCtrlShutDown() {
		// The null check skips detaching when no push controller is present at shutdown.
		if(mController.getPushCtrl() != null){
			mController.getPushCtrl().getObservable().detachObserver(this);
		}
	}

	@Override
	public void onPushInitiatedShutdown() {
		// The service lookup happens when the runnable runs on the main thread, so a service that
		// is gone by then is skipped.
		Threading.executeOnMainThread(new Runnable(){
			@Override
			public void run() {
				if(BriaVoipService.get() != null){
					BriaVoipService.get().manageHighPriority(-1, null, false, true);
				}
			}
		});
	}

}
