/*
 * Adapts the call-head controller for the UI layer. The constructor caches the controller's action
 * interface and registers this object as its observer. Head-created and head-clicked callbacks are
 * then relayed to this UI controller's own observers through notifyObserver. Lookups and show/hide
 * requests from the UI go straight to the cached actions. onUiCtrlShutDown removes the
 * registration, so the constructor and shutdown mark the span in which callbacks arrive.
 */
package com.lanvino.voip.uicontroller.callhead;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.callhead.CallHeadData;
import com.lanvino.common.controller.callhead.ICallHeadCtrlActions;
import com.lanvino.common.controller.callhead.ICallHeadCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class CallHeadUiCtrl 
			extends SpecUICtrl<ICallHeadUiCtrlObserver,ICallHeadUiCtrlEvents, ICallHeadUiCtrlEvents.ECallHeadUiState>
			implements 	ICallHeadUiCtrlEvents, 
						IUIBaseType.CallHead,
						ICallHeadCtrlObserver{
	
	private static final String TAG = CallHeadUiCtrl.class.getSimpleName();
	
	private IUIController mUiController;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	private ICallHeadCtrlActions mCallHeadController;
	
	public CallHeadUiCtrl(IUIController uiController, IRealCtrlBase<IControllerObserver, IController> realController){
		mUiController = uiController;
		mController = realController;
		
		// Fetched once here; getHead, showCallHeads and hideCallHeads all use this cached
		// reference rather than asking mController again.
		mCallHeadController = mController.getEvents().getCallHeadCtrl().getEvents();
		mController.getEvents().getCallHeadCtrl().getObservable().attachObserver(this);
	}

	@Override
	public ICallHeadUiCtrlEvents getUICtrlEvents(){
		return this;
	}

	@Override
	public void onUiCtrlShutDown()
	{
		// Undoes the attachObserver from the constructor; without it the call-head controller
		// would keep calling this instance after shutdown.
		mController.getEvents().getCallHeadCtrl().getObservable().detachObserver(this);
	}
	
	@Override
	public Object[] getParams(){
		// Returns null because this UI controller passes no parameters.
		return null;
	}

	@Override
	public void onHeadCreated(final CallHeadData head) {
		// head is final so the anonymous action can capture it; notifyObserver hands the action to
		// this controller's observers, which receive the same CallHeadData instance.
		notifyObserver(new INotificationAction<ICallHeadUiCtrlObserver>() {
			public void execute(ICallHeadUiCtrlObserver a_observer) {
				a_observer.onHeadCreated(head);
			}
		});
	}
	
	@Override
	public void onHeadClicked(final CallHeadData head) {
		notifyObserver(new INotificationAction<ICallHeadUiCtrlObserver>() {
			public void execute(ICallHeadUiCtrlObserver a_observer) {
				a_observer.onHeadClicked(head);
			}
		});
	}

	@Override
	public CallHeadData getHead(int callId) {
		// Whatever getHeadData returns for the id, including for an unknown one, reaches the
		// caller unchanged.
		return mCallHeadController.getHeadData(callId);
	}

	@Override
	public void showCallHeads() {
		mCallHeadController.showCallHeads();
	}

	@Override
	public void hideCallHeads() {
		mCallHeadController.hideCallHeads();
	}

}
