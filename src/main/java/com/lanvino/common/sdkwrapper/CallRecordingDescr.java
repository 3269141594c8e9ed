package com.lanvino.common.sdkwrapper;

/**
 * One call recording: the SDK recorder handle and the one or two calls (audio streams) recorded in
 * it; an unused second slot is -1. A paused recording may be marked as resumable automatically.
 */
public class CallRecordingDescr {

	private final int mCallRecordingHandle;
	private int mCallId1;
	private int mCallId2;
	private boolean mPaused = false;
	private boolean mAutomaticResumePossible = false;

	public CallRecordingDescr(int[] callIds, int callRecordingHandle) {
		mCallRecordingHandle = callRecordingHandle;
		mCallId1 = callIds[0];
		mCallId2 = callIds.length > 1 ? callIds[1] : -1;
	}

	public int getCallRecordingHandle() {
		return mCallRecordingHandle;
	}

	public int getCallId1() {
		return mCallId1;
	}

	public int getCallId2() {
		return mCallId2;
	}

	public void setCallId2(int callId) {
		mCallId2 = callId;
	}

	public boolean isCallRecordingPaused() {
		return mPaused;
	}

	public boolean isAutomaticResumePossible() {
		return mAutomaticResumePossible;
	}

	public void setCallRecordingPaused(boolean paused, boolean automaticResumePossible) {
		mPaused = paused;
		mAutomaticResumePossible = paused && automaticResumePossible;
	}

	boolean contains(int callId) {
		return callId != -1 && (mCallId1 == callId || mCallId2 == callId);
	}

	/**
	 * True when this recording holds exactly the given calls (order ignored; -1 is an empty slot).
	 */
	boolean matches(int[] callIds) {
		int a = callIds.length > 0 ? callIds[0] : -1;
		int b = callIds.length > 1 ? callIds[1] : -1;
		return (mCallId1 == a && mCallId2 == b) || (mCallId1 == b && mCallId2 == a);
	}

	public String dumpCallIds() {
		return "[" + mCallId1 + ", " + mCallId2 + "]";
	}
}
