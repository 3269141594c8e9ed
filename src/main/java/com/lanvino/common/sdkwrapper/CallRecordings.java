package com.lanvino.common.sdkwrapper;

import java.util.ArrayList;

/**
 * The call recordings that exist, looked up by the calls they record.
 */
public class CallRecordings {

	private final ArrayList<CallRecordingDescr> mRecordings = new ArrayList<CallRecordingDescr>();

	public synchronized void put(int[] callIds, int callRecordingHandle) {
		mRecordings.add(new CallRecordingDescr(callIds, callRecordingHandle));
	}

	public synchronized void remove(CallRecordingDescr descr) {
		mRecordings.remove(descr);
	}

	public synchronized void removeAllCallRecDescr() {
		mRecordings.clear();
	}

	public synchronized int size() {
		return mRecordings.size();
	}

	public synchronized CallRecordingDescr getAtIndex(int index) {
		return mRecordings.get(index);
	}

	/**
	 * The recording of exactly these calls, or null.
	 */
	public synchronized CallRecordingDescr getCallRecDescr(int[] callIds) {
		for (CallRecordingDescr descr : mRecordings) {
			if (descr.matches(callIds)) {
				return descr;
			}
		}
		return null;
	}

	/**
	 * The recording with two audio streams that includes this call, or null.
	 */
	public synchronized CallRecordingDescr getCallRecDescrWithTwoAudioStreams(int callId) {
		for (CallRecordingDescr descr : mRecordings) {
			if (descr.getCallId2() != -1 && descr.contains(callId)) {
				return descr;
			}
		}
		return null;
	}

	/**
	 * Whether a recording of this call exists, running or paused.
	 */
	public synchronized boolean isPartOfActiveCallRecording(int callId) {
		for (CallRecordingDescr descr : mRecordings) {
			if (descr.contains(callId)) {
				return true;
			}
		}
		return false;
	}

	public synchronized boolean isCallRecordingActive(int[] callIds) {
		return getCallRecDescr(callIds) != null;
	}

	public synchronized boolean isCallRecordingPaused(int[] callIds) {
		CallRecordingDescr descr = getCallRecDescr(callIds);
		return descr != null && descr.isCallRecordingPaused();
	}
}
