package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.telephony.event.TelephonyFeatureEvent;
import com.lanvino.common.sdkwrapper.telephony.listener.TelephonyFeatureListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Common part of the telephony features: the call manager, the call id the feature works on, whether
 * the SDK answered, and the listeners told of progress, success and failure.
 */
public abstract class BaseTelephonyFeature implements TelephonyFeature {

	/** Status reported when a feature is given up for want of an answer. */
	static final int STATUS_TIMEOUT = 408;

	protected final CallManager callMgr;
	protected int callId;
	protected boolean responseReceived = false;

	private final List<TelephonyFeatureListener> mListeners = new CopyOnWriteArrayList<TelephonyFeatureListener>();

	public BaseTelephonyFeature(CallManager callMgr, int callId) {
		this.callMgr = callMgr;
		this.callId = callId;
	}

	/**
	 * Removes whatever the feature registered with the SDK.
	 */
	abstract void clean();

	@Override
	public void addListener(TelephonyFeatureListener l) {
		mListeners.add(l);
	}

	@Override
	public int getCallId() {
		return callId;
	}

	@Override
	public boolean responseReceived() {
		return responseReceived;
	}

	/**
	 * Stops listening for the feature's events.
	 */
	@Override
	public void cancel() throws Exception {
		clean();
	}

	@Override
	public void terminate() {
		clean();
		fireFailureEvent(callMgr.getCall(getCallId()), STATUS_TIMEOUT);
	}

	protected void fireSuccessEvent(CallData call) {
		TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, CallManager.STATUS_CODE_OK);
		for (TelephonyFeatureListener l : mListeners) {
			l.executionSuccess(event);
		}
	}

	protected void fireFailureEvent(CallData call, int statusCode) {
		TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, statusCode);
		for (TelephonyFeatureListener l : mListeners) {
			l.executionFailure(event);
		}
	}

	protected void fireProgressEvent(CallData call, int statusCode) {
		TelephonyFeatureEvent event = new TelephonyFeatureEvent(this, call, statusCode);
		for (TelephonyFeatureListener l : mListeners) {
			l.executionProgress(event);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[callId=" + getCallId() + "]";
	}
}
