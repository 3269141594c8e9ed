/*
 * Takes one call off hold, after checking that no other call outside a conference is active. If
 * another such call is active, execute fires failure with STATUS_OTHER_CALL_ACTIVE and that other
 * call, without calling the SDK. Otherwise it registers a handler filtered to this call, stops
 * hold playback and asks the conversation to unhold. The handler applies the media change through
 * HoldFeature.applyMediaChange. It reports success when the local hold is gone, and failure when
 * the hold remains or the call ends.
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
 * Takes one call off hold and succeeds when the SDK reports the hold released. While another call
 * is active it fails with 599 and names that call, so the caller can hold it and run this feature
 * again.
 */
public class ResumeFeature extends BaseTelephonyFeature {

	private static final String LOG_TAG = ResumeFeature.class.getSimpleName();

	/** Failure code: another call is active and has to be held first. */
	static final int STATUS_OTHER_CALL_ACTIVE = 599;

	private final SipConversation mConversation;
	private CallConversationHandler mHandler;

	public ResumeFeature(CallManager callMgr, SipConversation conversation) {
		super(callMgr, conversation.handle());
		mConversation = conversation;
	}

	@Override
	public boolean canExecute() {
		CallData call = callMgr.getCall(callId);
		// Unlike HoldFeature, the hold flag is not checked; only a missing or disconnected call is
		// refused.
		return call != null && call.getCallState() != ICallStateObserver.ECallStates.STATE_DISCONNECTED;
	}

	@Override
	public void execute() throws Exception {
		Log.d(LOG_TAG, "execute(), resuming " + callId);
		CallData active = callMgr.getActiveCall();
		// Neither an active call in a conference nor this call being the active one blocks the
		// resume. Example: call 3 is active and not in a conference, and call 5 is being resumed:
		// the result is failure 599 carrying call 3.
		if (active != null && active.getCallId() != callId && !active.getInConference()) {
			// The outcome is already known and reported, so responseReceived() must not read as an
			// unanswered request.
			responseReceived = true;
			fireFailureEvent(active, STATUS_OTHER_CALL_ACTIVE);
			return;
		}
		responseReceived = false;
		mHandler = new CallConversationHandler();
		callMgr.addConversationListener(mConversation.getApi().getAccount(), mHandler, new ConversationHandleFilter(callId));
		// Hold playback stops before the unhold is sent. It is not restarted here if the unhold
		// then fails.
		callMgr.advisePlayerOnHoldStop(mConversation);
		mConversation.unhold();
	}

	@Override
	void clean() {
		if (mHandler != null) {
			callMgr.removeConversationListener(mConversation.getApi().getAccount(), mHandler);
		}
	}

	private class CallConversationHandler extends SipCallListener {

		@Override
		public void onConversationMediaChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
			responseReceived = true;
			CallData call = callMgr.getCall(conv.handle());
			clean();
			if (call == null) {
				fireFailureEvent(null, 481);
				return;
			}
			HoldFeature.applyMediaChange(call, event);
			// Success needs only the local hold to be gone. A remote hold that remains still
			// counts as resumed, with media set INACTIVE by applyMediaChange.
			if (!event.getLocalHold()) {
				fireSuccessEvent(call);
			} else {
				fireFailureEvent(call, CallManager.STATUS_CODE_BAD_REQUEST);
			}
		}

		@Override
		public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
			responseReceived = true;
			clean();
			CallData call = callMgr.getCall(conv.handle());
			if (call != null) {
				call.setCallState(ICallStateObserver.ECallStates.STATE_DISCONNECTED);
				call.setStatusCode(event.getSipResponseCode());
				call.setStatusText(event.getSignallingEndReason());
			}
			fireFailureEvent(call, event.getSipResponseCode());
		}
	}
}
