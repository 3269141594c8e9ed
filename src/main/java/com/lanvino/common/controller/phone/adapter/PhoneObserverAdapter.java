/*
 * Gives an empty body to each phone-controller callback declared here, so a subclass overrides
 * only the events it cares about and ignores the rest. Every method takes its arguments, does
 * nothing with them and returns nothing, so the adapter itself keeps no state and needs no
 * particular call order.
 */
package com.lanvino.common.controller.phone.adapter;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.phone.IPhoneCtrlObserver;
import com.lanvino.common.sdkwrapper.CallData;

/**
 * Not abstract, so it can be used directly as the base of an anonymous subclass, as CallsApiImpl
 * does to react only to phone state changes and call data updates.
 */
public class PhoneObserverAdapter implements IPhoneCtrlObserver
{
    @Override
    public void OnDisplayMessage(String buffMessage) {}

	@Override
    public void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState newPhoneState) {}
    
	@Override
	public void OnUIEventCallback(int aEvent, Object[] aParameters) {}
	
	@Override
	public void OnPktLossInfo(int aValue) {}

	@Override
	public void OnNewCommLog(ICommLog aCommLog) {}

	@Override
	public void OnMissedCall() {}

	@Override
	public void OnGoodQualityProven() {}

	@Override
	public void onNoAudioFix(CallData aCallData, INetworkCtrlObserver.EConnType aValue) {}

	@Override
	public void OnPowerManagerActivate() {}

	@Override
	public void OnPowerManagerDeactivate() {}

	@Override
	public void OnKeyguardEnable() {}

	@Override
	public void OnKeyguardDisable() {}

	@Override
	public void onIncomingCallUiNeeded() {}

	@Override
	public void OnManualHandoff(boolean iCellMode) {}

	@Override
	public void OnWiredHeadsetStateChanged(boolean bInserted) {}

	@Override
	public void OnBluetoothStateChanged(boolean bConnected) {}

	@Override
	public void onPoorNetworkQuality(boolean bPoor) {}

	@Override
	public void onCallQualityChanged(int nQuality) {}

	@Override
	public void OnCallDataUpdated(CallData callData) {}

	@Override
	public void OnNativeCallTerminated() {}

	@Override
	public void OnVQmonAlert(int callId, int alertType, int value, String report) {}

	@Override
	public void OnVQmonServerPostFinished(boolean success, Exception e) {}

	@Override
	public void onMicrophoneMuteChanged() {}

	@Override
	public void onForceCallUi() {}

	@Override
	public void onRecordFileDeleted() {}
}
