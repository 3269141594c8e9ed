/*
 * Declares what a phone controller offers to the rest of the app: placing and ending calls, call
 * control such as hold, transfer, swap and conference, audio routing and microphone and speaker
 * levels, recording, and queries over current calls and phone state. Methods that act on one call
 * take an int id (callId or sipId), while the push, pull and pushToVoip methods take String ids.
 * Nullability annotations split the call queries into those that may return no call and those
 * declared never to return null.
 */
package com.lanvino.common.controller.phone;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.suainterface.jni.PhoneNumberData;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;
import java.util.List;

public interface IPhoneCtrlEvents {

    /**
     * Nested in this interface so that the controller and its observers share one set of values;
     * IPhoneCtrlObserver.onPhoneStateChanged receives one of them.
     */
    enum EPhoneState {
        eIdle, eInCall, eIncomingVoipCall, eRinging, eCallEnded;
    }

    /**
     * Returns a boolean rather than a call id, so a caller that needs the new call must look it up
     * afterwards through the call queries below.
     */
    boolean call(String number, String fromDescription, String accountId, CallData.ECallType callType);

    void callBack(final String number);

    boolean callIntercom(String number, String accountId, CallData.ECallType callType);

    boolean callVideo(String number, String fromDescription);

    boolean callVideo(String number, String fromDescription, String accountId);

    /**
     * The one-argument and two-argument hangup overloads are separate abstract methods, so an
     * implementer must provide both.
     */
    boolean hangup(final int callId);

    boolean hangup(int callId, boolean isManualHangup);

    boolean hangupAll();

    boolean grabCall(String from, String accountId);

    boolean pullCall(String sipIs);

    /**
     * The third parameter tells a remote disposition apart from a local one;
     * dispositionPushToMobile and dispositionSendToVoicemail take only the call id.
     */
    boolean disposeIncomingCall(int callId, ECallDispositionMode disposition, boolean RemoteDisposition);

    void dispositionPushToMobile(int callId);

    void dispositionSendToVoicemail(int callId);

    boolean isAnyOutgoingCallPermitted();

    boolean prefixCall(String number, String displayName, String accountId);

    /**
     * Despite its name this method takes seven parameters, and its last one is an int where the
     * others are Strings and booleans.
     */
    boolean call7Params(String urlDest, String fromDescription, String accountId, boolean withVideo, boolean isMusicRecording, boolean isCallReturn, int timeToRingOnBothOutgoingAndIncomingSipIdsFor180);

    String getVoiceMailNumber(String accountId);

    String callVoiceMail(String accountId);

    String getFormattedNumber(String number, boolean isVoicemail);

    void doNotFixAudio(INetworkCtrlObserver.EConnType connType, String stackId);

    boolean tryToFixAudio(CallData failedCall, INetworkCtrlObserver.EConnType newConn);

    void revertFixAudio();

    boolean isBluetoothConnected();

    void setBluetoothConnected(boolean bluetoothConnected);
    
    boolean getWiredHeadsetIsPlugged();

    boolean isWiredHeadsetOn();
    
    void setWiredHeadsetConnected(boolean bWiredHeadsetIsPlugged);

    /**
     * Attempts to grab a call.
     *
     * @return String holding error details if unsuccessful, null if successful.
     */
    String callGrabber(String to, boolean isAuto);

    boolean isCallGrabberEnabled(String accountId);

    void idle(int sipId);

    boolean isDataConnectionAvailable();

    boolean hold(final int sipId);

    boolean resume(int sipId);

    void transfer(int sipId1, String number, String fromDescription, boolean userPressed);

    void conference();

    String meetMeConference(String accountId);

    void serverConference(int sipId1, int sipId2);

    void splitConference();

    void transferReplace(int sipId1, int sipId2);

    void swap();

    boolean isSwapInProgress();

    boolean isConferenceCall();

    void sendDtmf(int sipId, String key);

    void playDtmf(int key);

    /**
     * The three isAboutTo getters are paired with the setters below, so a flag holds whatever
     * value was last set until a later setter call changes it.
     */
    public boolean isAboutToCallPark();

    public boolean isAboutToTransfer();

    public boolean isAboutToAddCall();

    public void setAboutToCallPark(boolean boolAboutToPark);

    public void setAboutToTransfer(boolean boolAboutToFix);

    public void setAboutToAddCall(boolean boolAboutToAddCall);

    void incomingVoipCallAccepted(int sipId);

    /**
     * Overload of incomingVoipCallAccepted that also takes an initialMinute; implementers provide
     * both forms.
     */
    void incomingVoipCallAccepted(int sipId, int initialMinute);

    void incomingVoipCallDeclined(int sipId);

    boolean pushToCell(String callId);

    boolean pushToCellHandOff(String callId);

    void microphonePermissionResult(boolean approved);

    /**
     * Takes a String callId, unlike the int ids used by hold, resume and hangup.
     */
    String pushToVoIP(String callId);

    void onNativeDialedNumber(String number);

    void dialNative(String number, boolean needErrDialog);

    void dialNative();

    public void onMicrophoneMuteChanged();

    public void onAudioStreamChanged(int streamType);

    void setAutoRefreshCallStatistics(int sipId, boolean autoRefreshCallStatistics);

    boolean isAutoRefreshCallStatistics(int sipId);

    /**
     * Returns call data copy list.
     */
    @NonNull
    ArrayList<CallData> getCallListCopy();

    /**
     * Returns call data for the given call ID.
     */
    CallData getCall(int callId);

    /**
     * Takes the same int callId as getCall.
     */
    void cleanupQuietly(int callId);
    
    PhoneNumberData getPhoneNumber(String number);

    /**
     * Returns calls for the given account.
     */
    ArrayList<CallData> getCallsForAccount(String accountId);

    /**
     * Callers must null-check the result, because the annotation allows an implementation to
     * return no incoming call.
     */
    @Nullable
    CallData getIncomingCall();

    /**
     * checks for incoming calls that are still not dismissed
     */
    boolean isIncomingCallInProgress();

    /**
     * May return null when there is no outgoing call, so callers must check before use.
     */
    @Nullable
    public CallData getOutgoingCall();

    boolean hasActiveCall();

    /**
     * Nullable like getIncomingCall; hasActiveCall offers the same check as a boolean.
     */
    @Nullable
    CallData getActiveCall();

    /**
     * Declared non-null, so with no conference an implementation is expected to return an empty
     * list rather than null.
     */
    @NonNull
    List<CallData> getCallsInConference();

    /**
     * Non-null like getCallsInConference; callers can iterate the result without a null check.
     */
    @NonNull
    List<CallData> getHeldCalls();

    int getCallQuality();

    CallData getLastCall();

    String getLastCalled();

    /**
     * The value returned here is of the same enum that observers receive through
     * onPhoneStateChanged.
     */
    EPhoneState getPhoneState();

    /**
     * Takes the state to reset to as its argument, so a caller can set any EPhoneState value, not
     * only eIdle.
     */
    void resetPhoneState(EPhoneState ephonestate);

    String getSavedDialerNumber();

    void setSavedDialerNumber(String number);

    /**
     * Differs from pushToVoIP above only in letter case; Java treats the two as separate methods,
     * so both must be implemented.
     */
    String pushToVoip(String controlCallId);

    int getRequestedCallId();

    void setRequestedCallId(int callId);

    void turnOffCallRecording();

    void turnOnCallRecording(int sipid);

    public int getMaxMicrophoneLevelDb();

    public int getCurrentMicrophoneLevelDb();

    public boolean isMicrophoneMuted();

    public void setMicrophoneMute(boolean mute);

    int getMaxSpeakerLevelDb();

    public int getCurrentSpeakerLevelDb();

    public boolean isSpeakerphoneOn();

    public void muteRingtone();

    public void startTimerForPriDialer();

    public boolean isVibrating();

    boolean isCellServiceAvailable();

    /**
     * The getter is paired with two setters, setPhoneAudioOutput and setPhoneAudioOutputVariable,
     * which take the same EPhoneAudioOutput type.
     */
    EPhoneAudioOutput getPhoneAudioOutput();

    public void setPhoneAudioOutput(EPhoneAudioOutput output);

    public void setPhoneAudioOutputVariable(EPhoneAudioOutput output);

    boolean toggleSpeakerphone();

    void setConferenceSpeakerState(boolean enabled);

    boolean getInConferenceSpeakerState();

    boolean isCallModeAvailable();

    boolean getPoorNetworkIndicatorFlag();

    boolean hasEarpiece();

    /**
     * Checks if "Turn Off Recording" functionality should be available for these calls
     */
    boolean isTurnOffRecordingPossible(int[] sipids);

    /**
     * With isTurnOffRecordingPossible(int[]) above, this gives two turn-off checks: the array form
     * asks about specific sip ids and the no-argument form does not.
     */
    boolean isTurnOnRecordingPossible();

    boolean isTurnOffRecordingPossible();

    boolean isPushedToCell();
    
    void removeAudioFixForAccount(Account account);

    boolean genbandQSfeature(String remoteAddress);

    int getGenbandSpecificCallCode();

    int getCallCount();

    /**
     * Check if incoming VoIP call is available for specified account.
     */
    boolean isIncomingVoIPAvailable(String accountId);

    /**
     * Check if outgoing VoIP call is available.
     */
    boolean isVoIPOutgoingCallAvailable();

    /**
     * Checks if native call is in progress
     */
    public boolean isNativeCallInProgress();

    public boolean isNativeCallRinging();

    /**
     * Returns the library's BriaError type and takes no call id, so it reports one error for the
     * whole controller rather than one per call.
     */
    public BriaError getLastError();

}
