/*
 * Transfers one call, either to an address (blind) or to the party of another call, and turns the
 * SDK's transfer progress into listener events. execute registers a handler filtered to the
 * transferred call, records on its CallData whether the transfer is blind, and starts the SDK
 * transfer. Codes below 200 are stored as the call's transfer status and fired as progress. The
 * first final code, the call ending, or cancel goes through finish, which records the status and
 * fires a single success or failure.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.ConversationHandleFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Transfers a call, either blind to an address or attended to the party of a second call
 * (replacing it). The transfer's SIP responses are reported as progress; a final 2xx, or the call
 * ending after the transfer was accepted, is success; a final error response is failure.
 */
public class TransferFeature extends BaseTelephonyFeature {

	private static final String LOG_TAG = TransferFeature.class.getSimpleName();

	private final SipConversation mConversation;
	private final SipConversation mTargetConversation;
	private final String mTargetAddress;
	private CallConversationHandler mHandler;
	/**
	 * Set only by a 2xx transfer response; read when the call ends.
	 */
	private boolean mAccepted = false;
	/**
	 * cancel, a final response and the end event can all reach finish; this flag lets only the
	 * first one report.
	 */
	private boolean mFinished = false;

	public TransferFeature(CallManager callMgr, SipConversation conversation, String targetAddress) {
		super(callMgr, conversation.handle());
		mConversation = conversation;
		mTargetAddress = targetAddress;
		mTargetConversation = null;
	}

	public TransferFeature(CallManager callMgr, SipConversation conversation, SipConversation targetConversation) {
		super(callMgr, conversation.handle());
		mConversation = conversation;
		mTargetConversation = targetConversation;
		mTargetAddress = null;
	}

	@Override
	public boolean canExecute() {
		// An attended transfer needs the target call to be known to the call manager; a blind
		// transfer needs a non-empty address.
		return callMgr.getCall(callId) != null
				&& (mTargetConversation != null ? callMgr.getCall(mTargetConversation.handle()) != null : mTargetAddress != null && mTargetAddress.length() > 0);
	}

	@Override
	public void execute() throws Exception {
		Log.d(LOG_TAG, "execute(), transferring " + callId);
		mHandler = new CallConversationHandler();
		callMgr.addConversationListener(mConversation.getApi().getAccount(), mHandler, new ConversationHandleFilter(callId));
		CallData call = callMgr.getCall(callId);
		if (call != null) {
			// Blind exactly when no target conversation was given.
			call.setBlindTransferInited(mTargetConversation == null);
		}
		if (mTargetConversation != null) {
			mConversation.transfer(mTargetConversation);
		} else {
			mConversation.transfer(mTargetAddress);
		}
	}

	@Override
	public void cancel() throws Exception {
		clean();
		finish(false, CallManager.STATUS_CODE_REQUEST_TERMINATED);
	}

	@Override
	void clean() {
		if (mHandler != null) {
			callMgr.removeConversationListener(mConversation.getApi().getAccount(), mHandler);
		}
	}

	private void finish(boolean success, int statusCode) {
		if (mFinished) {
			return;
		}
		mFinished = true;
		// The call is looked up again here. A call that has been removed gets no transfer status,
		// and the event carries null.
		CallData call = callMgr.getCall(callId);
		if (call != null) {
			call.setTransferStatus(statusCode);
		}
		if (success) {
			fireSuccessEvent(call);
		} else {
			fireFailureEvent(call, statusCode);
		}
	}

	private class CallConversationHandler extends SipCallListener {

		@Override
		public void onTransferProgressEvent(SipConversation conv, Conversation.ConversationEvents.TransferProgressEvent event) {
			responseReceived = true;
			int code = event.getSipResponseCode();
			CallData call = callMgr.getCall(conv.handle());
			// Example: 100 is stored and fired as progress, 202 is success with 202 as the
			// transfer status, and 486 is failure with 486.
			if (code >= 200 && code < 300) {
				mAccepted = true;
				clean();
				finish(true, code);
			} else if (code >= 300) {
				clean();
				finish(false, code);
			} else {
				if (call != null) {
					call.setTransferStatus(code);
				}
				fireProgressEvent(call, code);
			}
		}

		@Override
		public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
			responseReceived = true;
			clean();
			// An end counts as success, with STATUS_CODE_OK, only after a 2xx was seen; otherwise
			// it is failure with the end event's SIP code.
			finish(mAccepted, mAccepted ? CallManager.STATUS_CODE_OK : event.getSipResponseCode());
		}
	}
}
