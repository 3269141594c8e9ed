/*
 * Mutable call log entry filled through setters and passed on as an ICommLog. Where it matters,
 * fields start with defaults rather than null: the origin call id and the contact id are -1, the
 * account domain, username, forward target and recording file are empty, and the filter type is
 * ALL. validateCallLog decides whether the entry holds enough to be logged. The status code and
 * the filter type have setters but no getters here, and appear only in toString.
 */
package com.lanvino.common.controller.commlog;

import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;

import java.util.Date;

/**
 * A call log entry built by the phone controller when a call ends.
 */
public class CommLog implements ICommLog {

	private int mId;
	/**
	 * Stays -1 until setOrigCallId runs, meaning no phone controller call is linked.
	 */
	private int mOrigCallId = -1;
	private String mAccountNickname;
	/**
	 * Empty strings rather than null, so readers get "" when no account data was set.
	 */
	private String mAccountDomain = "";
	private String mAccountUsername = "";
	private int mDirection;
	private int mStatus;
	private ECallStatus mCallStatus;
	/**
	 * Stays ALL unless setCallFilterType is called.
	 */
	private ECallLogFilterType mCallFilterType = ECallLogFilterType.ALL;
	private long mCallDuration;
	/**
	 * Stays -1 until setContactID stores a contact id.
	 */
	private long mContactID = -1;
	private String mDisplayName;
	private String mRemoteName;
	private String mRemoteExtension;
	private String mRemoteDomain;
	private String mForwardTo = "";
	private Date mTime;
	private String mRecordingFile = "";
	/**
	 * False unless setEnterpriseCall(true) is called.
	 */
	private boolean mEnterpriseCall;

	@Override
	public int getId() {
		return mId;
	}

	@Override
	public void setId(int aId) {
		mId = aId;
	}

	@Override
	public int getOrigCallId() {
		return mOrigCallId;
	}

	public void setOrigCallId(int aOrigCallId) {
		mOrigCallId = aOrigCallId;
	}

	@Override
	public String getAccountNickname() {
		return mAccountNickname;
	}

	public void setAccountNickname(String aAccountNickname) {
		mAccountNickname = aAccountNickname;
	}

	@Override
	public String getAccountDomain() {
		return mAccountDomain;
	}

	public void setAccountDomain(String aAccountDomain) {
		mAccountDomain = aAccountDomain;
	}

	@Override
	public String getAccountUsername() {
		return mAccountUsername;
	}

	public void setAccountUsername(String aAccountUsername) {
		mAccountUsername = aAccountUsername;
	}

	@Override
	public int getDirection() {
		return mDirection;
	}

	public void setDirection(int aDirection) {
		mDirection = aDirection;
	}

	/** A status code the phone controller keeps with the entry. */
	public void setStatus(int aStatus) {
		mStatus = aStatus;
	}

	@Override
	public ECallStatus getCallStatus() {
		return mCallStatus;
	}

	public void setCallStatus(ECallStatus aCallStatus) {
		mCallStatus = aCallStatus;
	}

	/** The call log list the entry belongs to. */
	public void setCallFilterType(ECallLogFilterType aCallFilterType) {
		mCallFilterType = aCallFilterType;
	}

	@Override
	public long getCallDuration() {
		return mCallDuration;
	}

	public void setCallDuration(long aCallDuration) {
		mCallDuration = aCallDuration;
	}

	@Override
	public long getContactID() {
		return mContactID;
	}

	public void setContactID(long aContactID) {
		mContactID = aContactID;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	public void setDisplayName(String aDisplayName) {
		mDisplayName = aDisplayName;
	}

	@Override
	public String getRemoteName() {
		return mRemoteName;
	}

	public void setRemoteName(String aRemoteName) {
		mRemoteName = aRemoteName;
	}

	@Override
	public String getRemoteExtension() {
		return mRemoteExtension;
	}

	public void setRemoteExtension(String aRemoteExtension) {
		mRemoteExtension = aRemoteExtension;
	}

	@Override
	public String getRemoteDomain() {
		return mRemoteDomain;
	}

	public void setRemoteDomain(String aRemoteDomain) {
		mRemoteDomain = aRemoteDomain;
	}

	@Override
	public String getForwardTo() {
		return mForwardTo;
	}

	public void setForwardTo(String aForwardTo) {
		mForwardTo = aForwardTo;
	}

	@Override
	public Date getTime() {
		return mTime;
	}

	public void setTime(Date aTime) {
		mTime = aTime;
	}

	@Override
	public String getRecordingFile() {
		return mRecordingFile;
	}

	@Override
	public void setRecordingFile(String aRecordingFile) {
		mRecordingFile = aRecordingFile;
	}

	@Override
	public boolean isEnterpriseCall() {
		return mEnterpriseCall;
	}

	public void setEnterpriseCall(boolean aEnterpriseCall) {
		mEnterpriseCall = aEnterpriseCall;
	}

	@Override
	public boolean validateCallLog() {
		// Checks only for null, so an empty remote extension still passes, while an entry with a
		// time and a status but no remote extension fails. Direction, duration and the account
		// fields are not checked.
		return mTime != null && mCallStatus != null && mRemoteExtension != null;
	}

	@Override
	public String toString() {
		// Includes mStatus and mCallFilterType, which this class exposes nowhere else.
		return "CommLog{" + mId + ", " + mRemoteExtension + ", " + mCallStatus + ", dir " + mDirection + ", status " + mStatus
				+ ", " + mCallFilterType + "}";
	}
}
