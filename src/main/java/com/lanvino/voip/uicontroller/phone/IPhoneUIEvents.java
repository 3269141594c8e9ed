/*
 * Declares the operations the phone UI can call on its controller. They cover placing calls by
 * several routes, accepting or declining incoming calls, and managing live calls through hold,
 * swap, conference, transfer and DTMF. They also cover audio routing and levels, call list queries
 * and handling of network or audio quality. EPhoneUIState refines the controller's phone state
 * into screens the UI needs, and each UI state maps back to one controller state through
 * getPhoneState.
 */
package com.lanvino.voip.uicontroller.phone;

import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.BriaError;

import java.util.ArrayList;
import java.util.List;

public interface IPhoneUIEvents extends IUICtrlEvents {
	/**
	 * Several UI states share one controller state. eInCall, eInCallKeypad, eInCallAdd,
	 * eInCallVideo and eQuickStartInCall all report EPhoneState.eInCall, and both eIdle and
	 * eQuickStart report eIdle. Code that checks the controller state cannot tell these screens
	 * apart.
	 */
	public static enum EPhoneUIState implements IUIStateEnum {
		eIdle(IPhoneCtrlEvents.EPhoneState.eIdle),
		eInCall(IPhoneCtrlEvents.EPhoneState.eInCall),
		eInCallKeypad(IPhoneCtrlEvents.EPhoneState.eInCall),
		eInCallAdd(IPhoneCtrlEvents.EPhoneState.eInCall),
		@Deprecated eInCallVideo(IPhoneCtrlEvents.EPhoneState.eInCall),
		eIncomingVoipCall(IPhoneCtrlEvents.EPhoneState.eIncomingVoipCall),
		eRinging(IPhoneCtrlEvents.EPhoneState.eRinging),
		eCallEnded(IPhoneCtrlEvents.EPhoneState.eCallEnded),
		eQuickStart(IPhoneCtrlEvents.EPhoneState.eIdle),
		eQuickStartInCall(IPhoneCtrlEvents.EPhoneState.eInCall),;

		private IPhoneCtrlEvents.EPhoneState mPhoneState;

		EPhoneUIState(IPhoneCtrlEvents.EPhoneState aPhoneState) {
			mPhoneState = aPhoneState;
		}

		public IPhoneCtrlEvents.EPhoneState getPhoneState() {
            return mPhoneState;
        }

		/**
		 * Returns the constant name, so logging eInCallKeypad prints eInCallKeypad.
		 */
		@Override
		public String toString() {
			return name();
		}
	}

	boolean isVoIPOutgoingCallAvailable();

	boolean isAnyOutgoingCallPermitted();

	boolean isHeadsetPlugged();
	boolean isBluetoothConnected();
	boolean isWiredHeadsetOn();

	boolean isCellServiceAvailable();

	/**
	 * These overloads add a display name, a forced segment or video to a basic call. Each returns
	 * a boolean result to the caller.
	 */
	boolean call(String aPhoneNumber, String aForceSegment);
	boolean call(String aPhoneNumber, String aName, String aForceSegment);
	boolean callVideo(String aPhoneNumber, String aName);
	boolean callVideo(String aPhoneNumber, String aName, String aForceSegment);

	/**
	 * The full form states CEC, CCN, SRTP and a calling mode as explicit arguments rather than
	 * leaving them to the implementation.
	 */
	boolean callWithCallingMode(String aPhoneNumber, String aCallName, String aForceSegment, boolean useCEC, boolean useCCN, boolean useSrtp, int aCallingMode);

    boolean callFromDialer(String aPhoneNumber, String aForceSegment);
	String getFormattedNumber(String aPhoneNumber, boolean isSdkReady);
    String getLastCalled();
    void callBack(String number);
    String callVoiceMail(String number);
    String callGrabber(String number, boolean blind);
    String getVoiceMailNumber(String forConstructedNumberFromDeviceName);
    String meetMeConference(String number);
    String pushToVoIP(String number);
    boolean prefixCall(String ussdCode, String prefix, String putInDialerForCallNumber);
    boolean pullCall(String number);
	boolean pushToCell(String number);
	boolean pushToCellHandOff(String number);
    /**
     * Moves the UI to the given EPhoneUIState. Its getPhoneState gives the matching controller
     * state.
     */
    void switchToState(EPhoneUIState aNewState);
	EPhoneAudioOutput getPhoneAudioOutput();
	boolean isPushedToCell();

	boolean isVibrating();
	/**
	 * The accept and decline methods declare Throwable, so callers must catch or propagate any
	 * failure when acting on aCallID.
	 */
	void incomingVoipCallAccepted(int aCallID) throws Throwable;
	void incomingVoipCallAccepted(int aCallId, int aCallCapabilities) throws Throwable;
	void incomingVoipCallDeclined(int aCallID) throws Throwable;

	boolean hangup ( int aCallId );
	boolean hangupAll();
	boolean hold ( int aCallId );
	boolean resume ( int aCallId );
	void swap();
	void idle( int aCallId );
	void conference();
	boolean isInConference();
	boolean toggleSpeakerphone();
	boolean isSpeakerphoneOn();
	void transfer( int aCallbackId, String aNumber, String aName, boolean isColdTransfer );
	void transferReplace (int aDestCallId, int aSrcCallId);
	void sendDtmf ( int aCallId, String aDtmf );

	void setAutoRefreshCallStatistics ( int aCallId, boolean aAutoRefresh );
	boolean isAutoRefreshCallStatistics ( int aCallId );

	boolean isMicrophoneMuted();
	void setScreenToBright(boolean b);
	int getCurrentMicrophoneLevelDb();
	/**
	 * The maximum levels are typed Object while the current levels are int, so callers must cast a
	 * maximum before comparing it with a current level.
	 */
	Object getMaxMicrophoneLevelDb();
	void setMicrophoneMute ( boolean aIsMuted );
	int getCurrentSpeakerLevelDb();
	Object getMaxSpeakerLevelDb();
	boolean getInConferenceSpeakerState();
	void setConferenceSpeakerState(boolean aSpeakerIsOn);

	/**
	 * Only getCallListCopy declares the concrete ArrayList type. The other list accessors return
	 * List.
	 */
	ArrayList<CallData> getCallListCopy();
	List<CallData> getHeldCalls();
	CallData getActiveCall();
	CallData getLastCall();
	CallData getIncomingCall();
	List<CallData> getCallsInConference();

	int getCallCount();

	void dispositionSendToVoicemail(int callId);
	void dispositionPushToMobile(int callId);

	// Stores the id of a call requested from the PRI dialer.
	void setRequestedCallId( int aCallId );

	// Returns the id of a call requested from the PRI dialer.
	int getRequestedCallId();

	void setPhoneAudioOutput(EPhoneAudioOutput aAudioOutput);

	/**
	 * Returns the current UI state. Use getPhoneState on the result when the controller-level
	 * state is needed.
	 */
	EPhoneUIState getPhoneUIState();

	BriaError getLastError();

	void onNativeDialedNumber(final String phoneNumber);

	boolean isNativeCallInProgress();

	void revertFixAudio();
	void doNotFixAudio(INetworkCtrlObserver.EConnType aConnType, String aPhoneNumber);
	void muteRingtone();
	/**
	 * Returns a boolean for the given call and connection type. doNotFixAudio and revertFixAudio
	 * are the related calls declared beside it.
	 */
	boolean tryToFixAudio(CallData aCallData, INetworkCtrlObserver.EConnType aConnType);
	boolean getPoorNetworkIndicatorFlag();
	int getCallQuality();
	boolean isIncomingVoIPAvailable(String aPhoneNumber);

	@Deprecated
	void regEventLogout();

	void serverConference(int aCallId1, int aCallId2);

	void splitConference();

	int getGenbandSpecificCallCode();

	void startTimerForPriDialer();

}
