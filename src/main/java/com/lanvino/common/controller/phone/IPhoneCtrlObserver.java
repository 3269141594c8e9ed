/*
 * Callback interface for phone controller events such as keyguard, headset and Bluetooth changes,
 * call quality and packet loss reports, call data updates, missed calls and new communication log
 * entries. It extends IRealCtrlObserver, so an implementer must also provide that interface's
 * methods.
 */
package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.commlog.ICommLog;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IRealCtrlObserver;

public interface IPhoneCtrlObserver extends IRealCtrlObserver {

    void OnKeyguardEnable();

    void OnKeyguardDisable();

    void OnWiredHeadsetStateChanged(final boolean isPlugged);

    void OnManualHandoff(final boolean isHandOff);

    void onIncomingCallUiNeeded();

    void OnUIEventCallback(int category, Object[] parameters);

    void onPoorNetworkQuality(boolean isPoorQuality);

    /**
     * Receives the same IPhoneCtrlEvents.EPhoneState values that the controller returns from
     * getPhoneState.
     */
    void onPhoneStateChanged(IPhoneCtrlEvents.EPhoneState dialerstate);

    void onCallQualityChanged(int quality);

    void OnPktLossInfo(int pktLossValSentToSDK);

    /**
     * The alert state and layer arrive as raw ints, with measuredVal and describedVal carrying the
     * reading as a number and as text.
     */
    void OnVQmonAlert(int enumAlertState, int Layer, int measuredVal, String describedVal);

    void OnCallDataUpdated(CallData data);

    void OnBluetoothStateChanged(final boolean isConnected);

    void OnGoodQualityProven();

    void OnVQmonServerPostFinished(boolean status, Exception e);

    void onForceCallUi();

    /**
     * Shares its name and signature with IPhoneCtrlEvents.onMicrophoneMuteChanged, so one class
     * implementing both interfaces satisfies both with a single method.
     */
    void onMicrophoneMuteChanged();

    void onNoAudioFix(CallData call, INetworkCtrlObserver.EConnType newNetwork);

    void OnDisplayMessage(String message);

    void OnMissedCall();

    void OnNewCommLog(ICommLog commLog);

    void onRecordFileDeleted();

    void OnPowerManagerActivate();

    void OnPowerManagerDeactivate();

    void OnNativeCallTerminated();

}
