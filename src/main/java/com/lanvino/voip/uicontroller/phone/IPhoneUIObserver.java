/*
 * Declares the callbacks the phone UI controller sends to screens. They include UI state changes
 * with parameter arrays and per-call data updates. They also include call-quality, packet-loss and
 * poor-network reports, data connection, service, headset and Bluetooth changes, new comm-log
 * entries, missed calls, and a shutdown notice.
 */
package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IUICtrlObserver;

public interface IPhoneUIObserver extends IUICtrlObserver {
	/**
	 * Called to notify UI that some event has occurred.
	 *
	 * @param aEventType
	 */
	public void onUIEventCallback( int aEventType, Object[] aParams );

	/**
	 * aParams is an untyped Object array. An observer must know what the sender puts in it for
	 * each aStatusType before casting its elements.
	 */
	public void onPhoneStatusChanged( final IPhoneUIEvents.EPhoneUIState aStatusType, final Object[] aParams );

	public void OnCallDataUpdated( final CallData aCallData );

	public void onCallQualityChanged(int aQuality);

	public void onPoorNetworkQuality(boolean b);

	public void onPktLossInfo(final int packetLoss);

	public void onGoodQualityProven();

	public void onNoAudioFix(final CallData aCallData, final INetworkCtrlObserver.EConnType aConnType);

	public void onForceCallUi();

	public void onNewCommLog(ICommLog aLog);

	public void onMissedCall();

	public void onDataConnectionStatusChanged( final INetworkCtrlObserver.EConnType  aDataConnStatus );

	void onNativeCallTerminated();

	public void onWiredHeadsetStateChanged( final boolean b );

	public void onBlueToothStateChanged(boolean isConnected);

	public void onServiceStatusChanged(IConnectivityCtrlObserver.EServiceState aState);

	public void onMicrophoneMuteStateChanged();

	public void onPhoneUIShutdown();

}
