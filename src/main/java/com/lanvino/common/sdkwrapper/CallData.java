/*
 * Holds one call's mutable state as plain fields behind getters and setters, with a few derived
 * answers computed each time they are asked for. Remote-party text comes from a chain of static
 * helpers. stripScheme removes a leading "<" and a sip, sips or tel scheme, then userPart and
 * getRemoteDomain cut at the first delimiter, and the result feeds getRemoteUser,
 * getRemoteUserWithDomain, getCallDisplayString and isVoiceMail. Times are wall-clock
 * milliseconds: the constructor fixes the start, setAnswered fixes the answer once, and
 * getCallTimer moves them onto the uptime clock. No method synchronizes, so callers that share an
 * instance must order their own access.
 */
package com.lanvino.common.sdkwrapper;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.analytics.AnalyticsControllerConstants;
import com.lanvino.common.controller.analytics.AnalyticsData;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.observers.ICallStateObserver.ECallStates;
import com.lanvino.common.observers.ICallStateObserver.EMediaStatus;
import com.rendator.sdk.pb.Conversation;

import java.util.List;

/**
 * State of one call: id (the SDK conversation handle), remote party, direction (0 outgoing,
 * 1 incoming), call state, hold, media and encryption status, times, and the flags the phone
 * controller keeps while the call lives.
 */
public class CallData {

	/**
	 * Kind of call; inside this class only Blf and Sca change anything, by making
	 * isSuppressMissedCall true, and every new call starts as Generic.
	 */
	public enum ECallType {
		Generic,
		INTERCOM_1TO1,
		INTERCOM_1TOMANY,
		AutoAnswer,
		PullCall,
		Blf,
		Sca
	}

	/**
	 * Not final because setCallId can move this object onto another SDK handle while all other
	 * state stays.
	 */
	private int mCallId;
	private ECallType mCallType = ECallType.Generic;
	/**
	 * The nickname isVoiceMail uses to find the account whose voicemail number it compares
	 * against.
	 */
	private String mAccountNickname = "";
	/**
	 * Starts at 0, so a call counts as outgoing until setDirection says otherwise.
	 */
	private int mDirection = 0;

	/**
	 * Kept exactly as received, possibly with angle bracket, scheme, domain and parameters; every
	 * user or domain view is parsed from it again on each call, never cached.
	 */
	private String mRemoteUri;
	/**
	 * Both names default to empty rather than null so getCallDisplayString falls through to the
	 * next choice until one is set; a null from a setter is treated the same, since
	 * TextUtils.isEmpty counts null as empty.
	 */
	private String mRemoteDisplayName = "";
	private String mContactDisplayName = "";
	/**
	 * Null means no as-dialled number was kept; the getter then falls back to the parsed remote
	 * user.
	 */
	private String mRemoteUserNoDialPlanApplied;
	private String mContactMethod;
	private String mForwardTo;
	private String mCallInfo;
	private String mAlertInfoHeader;
	private String mCallMonitorBoxId;
	private String mDialogId;
	private String mMediaCodec;
	private List<Conversation.MediaInfo> mRemoteMediaInfo;

	/**
	 * Current and previous state both start at STATE_NULL, and the setters never copy one into the
	 * other, so a caller that wants the old state kept must store it with setPrevCallState before
	 * calling setCallState.
	 */
	private ECallStates mCallState = ECallStates.STATE_NULL;
	private ECallStates mPrevCallState = ECallStates.STATE_NULL;
	private EMediaStatus mAudioMediaStatus = EMediaStatus.NONE;
	private EMediaStatus mVideoMediaStatus = EMediaStatus.NONE;
	private boolean mOnHold;
	private boolean mRemoteHold;
	private boolean mPreConfHold;
	private boolean mInConference;
	private boolean mInServerConference;
	private boolean mIsAudioEncrypted;
	private boolean mIsVideoEncrypted;
	private boolean mSecureMediaAvailable;
	private boolean mVideoLocalInited;

	private int mStatusCode;
	private String mStatusText = "";

	/**
	 * Wall-clock time taken once in the constructor; it is what getCallTimer counts from while the
	 * call is unanswered.
	 */
	private final long mCallStartTimestamp;
	/**
	 * 0 means not answered yet; setAnswered fills it only while it is still 0, and getCallTimer
	 * ignores it until then.
	 */
	private long mCallAnswerTimestamp;
	private long mCallDisconnectTimestamp;
	private boolean mAnswered;

	private boolean mCallRejected;
	private boolean mCallCancelled;
	private boolean mCallRedirected;
	private boolean mCallDispositionVM;
	private boolean mCallForwarded;
	private boolean mCallBeingReplaced;
	private boolean mBlindTransferInited;
	private int mTransferStatus;
	private boolean mCallRecorded;
	private boolean mAutoRecordStarted;
	private boolean mCallStartedEventSent;
	private boolean mDuplicate;
	private boolean mEnterpriseCall;
	/**
	 * Defaults to true, so every call is logged unless a caller turns this off.
	 */
	private boolean mToWriteLog = true;
	private boolean mSuppressLog;

	private boolean mForcedHoldByNativeCall;
	private boolean mForcedHoldByVOIPCall;
	/**
	 * -1 while no VOIP call has forced this one on hold.
	 */
	private int mForcedHoldByVOIPCallId = -1;
	private boolean mSpeakerphoneMode;
	private boolean mVideoForcingSpeakerphone;

	private Bitmap mPhoto;
	private Bitmap mRemotePhoto;
	private String mRemotePhotoId;
	private Presence mPreCallPresence;
	/**
	 * One analytics record per call, created for the call-end event and never replaced, so callers
	 * fill it in place through the getter.
	 */
	private final AnalyticsData mAnalyticsData = new AnalyticsData(AnalyticsControllerConstants.EAnalyticsEvents.EAnalyticsEvent_CallEnd);

	/**
	 * Stamps the start time with System.currentTimeMillis, so the object should be created when
	 * the call begins; a null remoteUri is allowed, because stripScheme turns it into an empty
	 * string.
	 */
	public CallData(int callId, String remoteUri) {
		mCallId = callId;
		mRemoteUri = remoteUri;
		mCallStartTimestamp = System.currentTimeMillis();
	}

	/**
	 * Chains to the two-argument constructor first, so the start time is stamped the same way
	 * before the display name is stored.
	 */
	public CallData(int callId, String remoteUri, String remoteDisplayName) {
		this(callId, remoteUri);
		mRemoteDisplayName = remoteDisplayName;
	}

	// ---------------------------------------------------------------- identity

	public int getCallId() { return mCallId; }
	public void setCallId(int callId) { mCallId = callId; }

	public ECallType getCallType() { return mCallType; }
	public void setCallType(ECallType callType) { mCallType = callType; }

	public String getAccountNickname() { return mAccountNickname; }
	public void setAccountNickname(String nickname) { mAccountNickname = nickname; }

	public int getDirection() { return mDirection; }
	public void setDirection(int direction) { mDirection = direction; }

	// ---------------------------------------------------------------- remote party

	public String getRemoteUri() { return mRemoteUri; }
	public void setRemoteUri(String remoteUri) { mRemoteUri = remoteUri; }

	/**
	 * The user part of the remote URI: scheme, domain and parameters removed.
	 */
	public String getRemoteUser() {
		return userPart(mRemoteUri);
	}

	/**
	 * The domain part of the remote URI, "" when it has none.
	 */
	public String getRemoteDomain() {
		String uri = stripScheme(mRemoteUri);
		int at = uri.indexOf('@');
		// No '@' means the URI names only a user or number, such as "tel:100".
		if (at < 0) {
			return "";
		}
		String domain = uri.substring(at + 1);
		// Cuts at the first parameter, header or closing-bracket delimiter; a domain without one
		// is returned whole.
		int end = indexOfAny(domain, ";>?");
		return end < 0 ? domain : domain.substring(0, end);
	}

	public String getRemoteUserWithDomain() {
		String domain = getRemoteDomain();
		// Without a domain the result is just the user, so callers never get a trailing '@'.
		return TextUtils.isEmpty(domain) ? getRemoteUser() : getRemoteUser() + "@" + domain;
	}

	/**
	 * Null gives an empty string, so every parser after this can index the result without null
	 * checks. Only a leading '<' is removed; a trailing '>' is left for userPart and
	 * getRemoteDomain to cut at.
	 */
	private static String stripScheme(String uri) {
		if (uri == null) {
			return "";
		}
		String result = uri.trim();
		if (result.startsWith("<")) {
			result = result.substring(1);
		}
		// colon > 0 skips a ':' in the first position, and the scheme test ignores case but
		// accepts only sip, sips and tel, so "http:x" comes back whole.
		int colon = result.indexOf(':');
		if (colon > 0) {
			String scheme = result.substring(0, colon).toLowerCase();
			if (scheme.equals("sip") || scheme.equals("sips") || scheme.equals("tel")) {
				result = result.substring(colon + 1);
			}
		}
		return result;
	}

	private static String userPart(String uri) {
		String user = stripScheme(uri);
		int end = indexOfAny(user, "@;>?");
		return end < 0 ? user : user.substring(0, end);
	}

	/**
	 * Linear scan that returns the first position holding any character of chars, or -1 when there
	 * is none; s must not be null, which stripScheme guarantees for every caller here.
	 */
	private static int indexOfAny(String s, String chars) {
		for (int i = 0; i < s.length(); i++) {
			if (chars.indexOf(s.charAt(i)) >= 0) {
				return i;
			}
		}
		return -1;
	}

	public String getRemoteDisplayName() { return mRemoteDisplayName; }
	public void setRemoteDisplayName(String name) { mRemoteDisplayName = name; }

	/**
	 * The display name the remote side sent.
	 */
	public String getRemoteSipDisplayName() { return mRemoteDisplayName; }

	public String getContactDisplayName() { return mContactDisplayName; }
	public void setContactDisplayName(String name) { mContactDisplayName = name; }

	/**
	 * The number as dialled, before the dial plan rewrote it; the remote user when none was kept.
	 */
	public String getRemoteUserNoDialPlanApplied() {
		// Only null triggers the fallback, so a kept empty string is returned as it is.
		return mRemoteUserNoDialPlanApplied != null ? mRemoteUserNoDialPlanApplied : getRemoteUser();
	}

	public void setRemoteUserNoDialPlanApplied(String number) { mRemoteUserNoDialPlanApplied = number; }

	/**
	 * After a redirect the forward target is what was "dialled".
	 */
	public void setRemoteUserNoDialPlanAppliedForForward(String forwardUri) {
		// Stores only the user part of the forward target, parsed the same way as the remote URI.
		mRemoteUserNoDialPlanApplied = userPart(forwardUri);
	}

	/**
	 * Contact name, else the SIP display name, else the remote user (with its domain when asked).
	 */
	public String getCallDisplayString(boolean showUriDomain) {
		if (!TextUtils.isEmpty(mContactDisplayName)) {
			return mContactDisplayName;
		}
		if (!TextUtils.isEmpty(mRemoteDisplayName)) {
			return mRemoteDisplayName;
		}
		return showUriDomain ? getRemoteUserWithDomain() : getRemoteUser();
	}

	public String getContactMethod() { return mContactMethod; }
	public void setContactMethod(String contactMethod) { mContactMethod = contactMethod; }

	public String getForwardTo() { return mForwardTo; }
	public void setForwardTo(String forwardTo) { mForwardTo = forwardTo; }

	public String getCallInfo() { return mCallInfo; }
	public void setCallInfo(String callInfo) { mCallInfo = callInfo; }

	public void setAlertInfoHeader(String header) { mAlertInfoHeader = header; }
	public String getCallMonitorBoxId() { return mCallMonitorBoxId; }
	public void setCallMonitorBoxId(String boxId) { mCallMonitorBoxId = boxId; }
	public void setDialogId(String dialogId) { mDialogId = dialogId; }
	public void setMediaCodec(String codec) { mMediaCodec = codec; }

	public List<Conversation.MediaInfo> getRemoteMediaInfo() { return mRemoteMediaInfo; }
	public void setRemoteMediaInfo(List<Conversation.MediaInfo> info) { mRemoteMediaInfo = info; }

	/**
	 * True when the remote user is the voicemail number of the call's account.
	 */
	public boolean isVoiceMail() {
		// Looks the account up through the global controllers on every call, so the answer follows
		// later changes to the account's voicemail setting; an unknown nickname gives false.
		Account account = Controllers.get().accounts.getAccount(mAccountNickname);
		if (account == null) {
			return false;
		}
		String vmNumber = account.getStr(EAccSetting.VMNumber);
		// An empty voicemail number never matches. A match on either the user after the dial plan
		// or the number as dialled is enough, and both comparisons are exact and case-sensitive.
		return !TextUtils.isEmpty(vmNumber) && (vmNumber.equals(getRemoteUser()) || vmNumber.equals(getRemoteUserNoDialPlanApplied()));
	}

	// ---------------------------------------------------------------- state

	public ECallStates getCallState() { return mCallState; }
	public void setCallState(ECallStates state) { mCallState = state; }

	public ECallStates getPrevCallState() { return mPrevCallState; }
	public void setPrevCallState(ECallStates state) { mPrevCallState = state; }

	public EMediaStatus getAudioMediaStatus() { return mAudioMediaStatus; }
	public void setAudioMediaStatus(EMediaStatus status) { mAudioMediaStatus = status; }

	public EMediaStatus getVideoMediaStatus() { return mVideoMediaStatus; }
	public void setVideoMediaStatus(EMediaStatus status) { mVideoMediaStatus = status; }

	public boolean getOnHold() { return mOnHold; }
	public void setOnHold(boolean onHold) { mOnHold = onHold; }

	public boolean getRemoteHold() { return mRemoteHold; }
	public void setRemoteHold(boolean remoteHold) { mRemoteHold = remoteHold; }

	public void setPreConfHold(boolean preConfHold) { mPreConfHold = preConfHold; }

	/**
	 * A hold is pending: the call was put on hold (or forced on hold by another call) but its media
	 * is not held yet.
	 */
	public boolean isAboutToBeHeld() {
		// Turns false as soon as mOnHold is set; until then a STATE_ON_HOLD state or either
		// forced-hold flag is enough to make it true.
		return !mOnHold && (mCallState == ECallStates.STATE_ON_HOLD || mForcedHoldByVOIPCall || mForcedHoldByNativeCall);
	}

	public boolean getInConference() { return mInConference; }
	public void setInConference(boolean inConference) { mInConference = inConference; }

	public boolean getInServerConference() { return mInServerConference; }
	public void setInServerConference(boolean inServerConference) { mInServerConference = inServerConference; }

	public boolean getIsAudioEncrypted() { return mIsAudioEncrypted; }
	public void setIsAudioEncrypted(boolean encrypted) { mIsAudioEncrypted = encrypted; }

	public boolean getIsVideoEncrypted() { return mIsVideoEncrypted; }
	public void setIsVideoEncrypted(boolean encrypted) { mIsVideoEncrypted = encrypted; }

	public void setSecureMediaAvailable(boolean available) { mSecureMediaAvailable = available; }

	public boolean isVideoLocalInited() { return mVideoLocalInited; }
	public void setVideoLocalInited(boolean inited) { mVideoLocalInited = inited; }

	public int getStatusCode() { return mStatusCode; }
	public void setStatusCode(int statusCode) { mStatusCode = statusCode; }

	public String getStatusText() { return mStatusText; }
	public void setStatusText(String statusText) { mStatusText = statusText; }

	/**
	 * A connected call (active or held) outside a conference can be transferred.
	 */
	public boolean isTransferPossible() {
		// A held call qualifies even when its state is not STATE_CONFIRMED, and membership in
		// either a local or a server conference rules the call out.
		return (mCallState == ECallStates.STATE_CONFIRMED || mOnHold) && !mInConference && !mInServerConference;
	}

	// ---------------------------------------------------------------- times

	public long getCallStartTimestamp() { return mCallStartTimestamp; }

	public long getCallAnswerTimestamp() { return mCallAnswerTimestamp; }
	public void setCallAnswerTimestamp(long timestamp) { mCallAnswerTimestamp = timestamp; }

	public long getCallDisconnectTimestamp() { return mCallDisconnectTimestamp; }
	public void setCallDisconnectTimestamp(long timestamp) { mCallDisconnectTimestamp = timestamp; }

	/**
	 * The time the call's duration counts from: the answer time, or the start while unanswered, on the
	 * uptime clock (SystemClock.uptimeMillis), as its callers count the duration.
	 */
	public long getCallTimer() {
		// Moves the wall-clock start onto the uptime clock. For example, if the call was answered
		// 5000 ms ago and uptime is 90000, this returns 85000, so SystemClock.uptimeMillis() minus
		// the result is the duration.
		long since = mCallAnswerTimestamp > 0 ? mCallAnswerTimestamp : mCallStartTimestamp;
		return SystemClock.uptimeMillis() - (System.currentTimeMillis() - since);
	}

	public boolean getAnswered() { return mAnswered; }

	public void setAnswered() {
		mAnswered = true;
		// An answer time already given through setCallAnswerTimestamp is kept, and a second call
		// does not move it.
		if (mCallAnswerTimestamp == 0) {
			mCallAnswerTimestamp = System.currentTimeMillis();
		}
	}

	// ---------------------------------------------------------------- flags

	public boolean getCallRejected() { return mCallRejected; }
	public void setCallRejected(boolean rejected) { mCallRejected = rejected; }

	public boolean getCallCancelled() { return mCallCancelled; }
	public void setCallCancelled(boolean cancelled) { mCallCancelled = cancelled; }

	/**
	 * The local side ended the call: it was cancelled, or the request was terminated (487).
	 */
	public boolean isHangupRequested() {
		// Reads the last code stored with setStatusCode, so setStatusCode must run before this
		// gives a meaningful answer.
		return mCallCancelled || mStatusCode == CallManager.STATUS_CODE_REQUEST_TERMINATED;
	}

	public boolean getCallRedirected() { return mCallRedirected; }
	public void setCallRedirected(boolean redirected) { mCallRedirected = redirected; }

	public boolean isCallDispositionVM() { return mCallDispositionVM; }
	public void setCallDispositionVM(boolean toVoiceMail) { mCallDispositionVM = toVoiceMail; }

	public boolean isCallForwarded() { return mCallForwarded; }
	public void setCallForwarded(boolean forwarded) { mCallForwarded = forwarded; }

	public boolean isCallBeingReplaced() { return mCallBeingReplaced; }
	public void setCallBeingReplaced(boolean replaced) { mCallBeingReplaced = replaced; }

	public boolean isBlindTransferInited() { return mBlindTransferInited; }
	public void setBlindTransferInited(boolean inited) { mBlindTransferInited = inited; }

	public int getTransferStatus() { return mTransferStatus; }
	public void setTransferStatus(int status) { mTransferStatus = status; }

	public boolean isCallRecorded() { return mCallRecorded; }
	public void setCallRecorded(boolean recorded) { mCallRecorded = recorded; }

	public boolean isAutoRecordStarted() { return mAutoRecordStarted; }
	public void setAutoRecordStarted(boolean started) { mAutoRecordStarted = started; }

	public boolean isCallStartedEventSent() { return mCallStartedEventSent; }
	public void setCallStartedEventSent(boolean sent) { mCallStartedEventSent = sent; }

	public boolean getDuplicate() { return mDuplicate; }
	public void setDuplicate(boolean duplicate) { mDuplicate = duplicate; }

	public boolean isEnterpriseCall() { return mEnterpriseCall; }
	public void setEnterpriseCall(boolean enterprise) { mEnterpriseCall = enterprise; }

	public boolean getToWriteLog() { return mToWriteLog; }
	public void setToWriteLog(boolean toWriteLog) { mToWriteLog = toWriteLog; }

	public boolean isSuppressLog() { return mSuppressLog; }
	public void setSuppressLog(boolean suppress) { mSuppressLog = suppress; }

	/**
	 * Calls of monitored lines (BLF, shared appearance) never count as missed.
	 */
	public boolean isSuppressMissedCall() {
		// Depends only on the call type, so setCallType must run before any missed-call decision
		// asks this.
		return mCallType == ECallType.Blf || mCallType == ECallType.Sca;
	}

	public boolean getForcedHoldByNativeCall() { return mForcedHoldByNativeCall; }
	public void setForcedHoldByNativeCall(boolean forced) { mForcedHoldByNativeCall = forced; }

	public boolean getForcedHoldByVOIPCall() { return mForcedHoldByVOIPCall; }
	public void setForcedHoldByVOIPCall(boolean forced) { mForcedHoldByVOIPCall = forced; }

	public int getForcedHoldByVOIPCallId() { return mForcedHoldByVOIPCallId; }
	public void setForcedHoldByVOIPCallId(int callId) { mForcedHoldByVOIPCallId = callId; }

	public boolean getSpeakerphoneMode() { return mSpeakerphoneMode; }
	public void setSpeakerphoneMode(boolean on) { mSpeakerphoneMode = on; }

	public boolean getVideoForcingSpeakerphone() { return mVideoForcingSpeakerphone; }
	public void setVideoForcingSpeakerphone(boolean forcing) { mVideoForcingSpeakerphone = forcing; }

	// ---------------------------------------------------------------- pictures, presence, analytics

	public Bitmap getPhoto() { return mPhoto; }
	public void setPhoto(Bitmap photo) { mPhoto = photo; }

	public Bitmap getRemotePhoto() { return mRemotePhoto; }
	public void setRemotePhoto(Bitmap photo) { mRemotePhoto = photo; }

	public String getRemotePhotoId() { return mRemotePhotoId; }
	public void setRemotePhotoId(String photoId) { mRemotePhotoId = photoId; }

	public Presence getPreCallPresence() { return mPreCallPresence; }
	public void setPreCallPresence(Presence presence) { mPreCallPresence = presence; }

	public AnalyticsData getAnalyticsData() { return mAnalyticsData; }
}
