/*
 * Breaks up a local conference: every call in it loses its conference flag, and all but one are
 * put on hold. Among the calls in conference, the last one in callMgr.getCalls() order stays
 * active and is the call reported on success. execute registers one handler per call it will hold,
 * stored in mHandlers by conversation, and then sends the holds. Each media change or end for a
 * pending call goes through done, which removes that call's handler and fires success once
 * mPending is empty. A confirmed local hold also starts hold playback and fires progress.
 */
package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.filter.ConversationHandleFilter;
import com.lanvino.common.sdkwrapper.telephony.listener.SipCallListener;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipConversation;
import com.rendator.sdk.pb.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Splits a local conference: every call leaves the conference, and all but the last one are put on
 * hold. Each hold is reported as progress; success when the last hold is confirmed.
 */
public class SplitFeature extends BaseTelephonyFeature {

	private static final String LOG_TAG = SplitFeature.class.getSimpleName();

	private final List<SipConversation> mPending = new ArrayList<SipConversation>();
	private final Map<SipConversation, CallConversationHandler> mHandlers = new HashMap<SipConversation, CallConversationHandler>();
	private CallData mLastCall;

	public SplitFeature(CallManager callMgr) {
		super(callMgr, -1);
	}

	/**
	 * The list is rebuilt on every call, so execute counts again and throws if fewer than two
	 * calls are left.
	 */
	private List<CallData> conferenceCalls() {
		List<CallData> result = new ArrayList<CallData>();
		for (CallData call : callMgr.getCalls()) {
			if (call.getInConference()) {
				result.add(call);
			}
		}
		return result;
	}

	@Override
	public boolean canExecute() {
		return conferenceCalls().size() >= 2;
	}

	@Override
	public void execute() throws Exception {
		List<CallData> calls = conferenceCalls();
		if (calls.size() < 2) {
			throw new Exception("Not enough calls in conference to split");
		}
		mLastCall = calls.get(calls.size() - 1);
		for (CallData call : calls) {
			call.setInConference(false);
			SipConversation conv = callMgr.getConversation(call.getCallId());
			// Calls that are already held, or that have no conversation, are neither held again
			// nor waited for, but they still lose the conference flag.
			if (call != mLastCall && conv != null && !call.getOnHold()) {
				mPending.add(conv);
				CallConversationHandler handler = new CallConversationHandler();
				mHandlers.put(conv, handler);
				callMgr.addConversationListener(conv.getApi().getAccount(), handler, new ConversationHandleFilter(conv.handle()));
			}
		}
		// Example: three conference calls, the first two already held. Nothing is pending, so
		// success fires at once with the third call.
		if (mPending.isEmpty()) {
			responseReceived = true;
			fireSuccessEvent(mLastCall);
			return;
		}
		// The holds are sent only after every handler is registered. The loop walks a copy because
		// done removes entries from mPending.
		for (SipConversation conv : new ArrayList<SipConversation>(mPending)) {
			Log.d(LOG_TAG, "holding " + conv.handle());
			conv.hold();
		}
	}

	@Override
	void clean() {
		for (Map.Entry<SipConversation, CallConversationHandler> entry : mHandlers.entrySet()) {
			callMgr.removeConversationListener(entry.getKey().getApi().getAccount(), entry.getValue());
		}
		mHandlers.clear();
	}

	private void done(SipConversation conv) {
		mPending.remove(conv);
		CallConversationHandler handler = mHandlers.remove(conv);
		if (handler != null) {
			callMgr.removeConversationListener(conv.getApi().getAccount(), handler);
		}
		// Success carries mLastCall, the call that stays active, not the call whose hold was just
		// confirmed.
		if (mPending.isEmpty()) {
			fireSuccessEvent(mLastCall);
		}
	}

	private class CallConversationHandler extends SipCallListener {

		@Override
		public void onConversationMediaChangedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationMediaChangedEvent event) {
			responseReceived = true;
			CallData call = callMgr.getCall(conv.handle());
			if (call != null) {
				HoldFeature.applyMediaChange(call, event);
				if (event.getLocalHold()) {
					callMgr.advisePlayerOnHoldStart(conv);
				}
				fireProgressEvent(call, CallManager.STATUS_CODE_OK);
			}
			done(conv);
		}

		@Override
		public void onConversationEndedEvent(SipConversation conv, Conversation.ConversationEvents.ConversationEndedEvent event) {
			responseReceived = true;
			// An ended call counts like a confirmed hold: it leaves the pending list without a
			// progress event, so the split can still succeed.
			done(conv);
		}
	}
}
