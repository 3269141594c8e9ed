/*
 * Ends one call through the SDK and reports the outcome to the feature's listeners. execute
 * registers a handler filtered to this call's handle before it asks the conversation to end, so
 * the ended event reaches the handler. The handler then unregisters itself through clean, marks
 * the CallData disconnected and fires success. When the call manager no longer holds the call, it
 * fires failure with 481 and a null call instead.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.observers.ICallStateObserver;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.ConversationHandleFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

/**
 * Ends one call and succeeds when the SDK reports the conversation ended.
 */
public class CancelFeature extends BaseTelephonyFeature {

	private static final String LOG_TAG = CancelFeature.class.getSimpleName();

	private final SipConversation mConversation;
	private CallConversationHandler mHandler;

	public CancelFeature(CallManager callMgr, SipConversation conversation) {
		super(callMgr, conversation.handle());
		mConversation = conversation;
	}

	@Override
	public boolean canExecute() {
		// Returns false once the call manager holds no call for this handle.
		return callMgr.getCall(callId) != null;
	}

	@Override
	public void execute() throws Exception {
		Log.d(LOG_TAG, "execute(), ending " + callId);
		mHandler = new CallConversationHandler();
		callMgr.addConversationListener(mConversation.getApi().getAccount(), mHandler, new ConversationHandleFilter(callId));
		mConversation.end();
	}

	@Override
	void clean() {
		// mHandler stays null until execute runs, so clean called before execute, through cancel
		// or terminate, removes nothing.
		if (mHandler != null) {
			callMgr.removeConversationListener(mConversation.getApi().getAccount(), mHandler);
		}
	}

	private class CallConversationHandler extends SipCallListener {

		@Override
		public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
			responseReceived = true;
			clean();
			CallData call = callMgr.getCall(conv.handle());
			if (call == null) {
				fireFailureEvent(null, 481);
				return;
			}
			// The previous state is saved before the overwrite, so the call keeps the state it
			// left, for example STATE_CONFIRMED followed by STATE_DISCONNECTED.
			call.setPrevCallState(call.getCallState());
			call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
			call.setStatusCode(event.getSipResponseCode());
			call.setStatusText(event.getSignallingEndReason());
			// A disconnect time that is already set is kept; only a zero value is replaced with
			// the current time.
			if (call.getCallDisconnectTimestamp() == 0) {
				call.setCallDisconnectTimestamp(System.currentTimeMillis());
			}
			fireSuccessEvent(call);
		}
	}
}
