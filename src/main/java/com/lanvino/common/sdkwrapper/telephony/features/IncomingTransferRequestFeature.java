/*
 * Completes a transfer the remote party asked for: it starts the SDK conversation that leads to
 * the transfer target and tracks it until that conversation connects or ends. The feature's call
 * id is the new conversation's handle. mCallBeingReplacedId is only logged and returned by its
 * getter. execute marks the supplied CallData as STATE_CALLING, sets up audio only with the
 * account's encryption, starts the conversation and reports progress 100. The handler then moves
 * the CallData to STATE_EARLY, STATE_CONFIRMED or STATE_DISCONNECTED.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.ConversationHandleFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Carries out a transfer the remote side asked for: the SDK's new conversation to the transfer
 * target is set up like an outgoing call and started; success when it connects, failure when it
 * ends first. The call being replaced is the one the request came on.
 */
public class IncomingTransferRequestFeature extends BaseTelephonyFeature {

	private static final String LOG_TAG = IncomingTransferRequestFeature.class.getSimpleName();

	private final int mCallBeingReplacedId;
	private final SipConversation mConversation;
	private final EEncryptAudio mEncryptAudio;
	private final CallData mCallData;
	/**
	 * Read only by the log line in execute.
	 */
	private boolean mBlindTransfer = false;
	private CallConversationHandler mHandler;

	public IncomingTransferRequestFeature(CallManager callMgr, int callBeingReplacedId, SipConversation transferConversation,
			EEncryptAudio encryptAudio, CallData callData) {
		super(callMgr, transferConversation.handle());
		mCallBeingReplacedId = callBeingReplacedId;
		mConversation = transferConversation;
		mEncryptAudio = encryptAudio;
		mCallData = callData;
	}

	public void setBlindTransfer(boolean blindTransfer) {
		mBlindTransfer = blindTransfer;
	}

	public int getCallBeingReplacedId() {
		return mCallBeingReplacedId;
	}

	@Override
	public boolean canExecute() {
		// Checks only the conversation and the CallData that were passed in; it does not check
		// whether the call being replaced still exists.
		return mConversation != null && mCallData != null;
	}

	@Override
	public void execute() throws Exception {
		Log.d(LOG_TAG, "execute(), call " + callId + " replaces " + mCallBeingReplacedId + (mBlindTransfer ? " (blind)" : ""));
		mHandler = new CallConversationHandler();
		// Registered before start, so state events raised once the conversation starts reach the
		// handler.
		callMgr.addConversationListener(mConversation.getApi().getAccount(), mHandler, new ConversationHandleFilter(callId));

		mCallData.setDirection(0);
		mCallData.setPrevCallState(mCallData.getCallState());
		mCallData.setCallState(ICallStateObserver.ECallStates.STATE_CALLING);

		// Audio only: one media entry with direction 1 and type 1 goes through the account's
		// encryption mode. Best-effort encryption follows mEncryptAudio, and media 2 is disabled
		// before start.
		Conversation.MediaInfo audio = new Conversation.MediaInfo();
		audio.setMediaDirection(1);
		audio.setMediaType(1);
		callMgr.applyEncryptionMode(mConversation.getApi().getAccount(), audio);
		mConversation.setBestEffortMediaEncryption(mEncryptAudio == EEncryptAudio.BestEffort);
		mConversation.configureMedia(audio);
		mConversation.setMediaEnabled(2, false);
		mConversation.start();
		// Progress 100 is fired right after start, before any SDK event arrives.
		fireProgressEvent(mCallData, 100);
	}

	@Override
	public void cancel() throws Exception {
		// Unlike the base cancel, this also ends the new conversation and fires
		// STATUS_CODE_REQUEST_TERMINATED itself. The ended event can no longer reach the removed
		// handler, so without this report listeners would hear nothing.
		clean();
		mConversation.end();
		fireFailureEvent(mCallData, CallManager.STATUS_CODE_REQUEST_TERMINATED);
	}

	@Override
	void clean() {
		if (mHandler != null) {
			callMgr.removeConversationListener(mConversation.getApi().getAccount(), mHandler);
		}
	}

	private class CallConversationHandler extends SipCallListener {

		@Override
		public void onConversationStateChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationStateChangedEvent event) {
			responseReceived = true;
			// 1040: connected; 1020 / 1050: early
			if (event.getConversationState() == 1040) {
				mCallData.setPrevCallState(mCallData.getCallState());
				mCallData.setCallState(ICallStateObserver.ECallStates.STATE_CONFIRMED);
				mCallData.setAnswered();
				// The handler is removed only on connect. The early states keep it registered, so
				// a later connect or end is still seen.
				clean();
				fireSuccessEvent(mCallData);
			} else if (event.getConversationState() == 1020 || event.getConversationState() == 1050) {
				mCallData.setPrevCallState(mCallData.getCallState());
				mCallData.setCallState(ICallStateObserver.ECallStates.STATE_EARLY);
				fireProgressEvent(mCallData, CallManager.STATUS_CODE_RINGING);
			}
		}

		@Override
		public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
			responseReceived = true;
			clean();
			// Once the call has connected, the handler is already unregistered, so this path runs
			// only for a transfer that ended before it connected.
			mCallData.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
			mCallData.setStatusCode(event.getSipResponseCode());
			mCallData.setStatusText(event.getSignallingEndReason());
			fireFailureEvent(mCallData, event.getSipResponseCode());
		}
	}
}
