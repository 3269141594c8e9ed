/*
 * Holds one call log row, mostly fixed at construction. Only the number and the account domain can
 * be replaced afterwards, and two more fields are set only through setters. Sorting rows by their
 * natural order puts the latest start time first.
 */
package com.lanvino.common.controller.commlog;

/**
 * One row of a call log as the screens show it. The natural order is newest call first.
 */
public class CallLogDataObject implements Comparable<CallLogDataObject> {

	/**
	 * Row id; getCommLogItemPositionByID maps this id to a position in the filtered list.
	 */
	private final int mId;
	private final String mExternalEntryId;
	private String mNumber;
	private final String mName;
	private final String mRemoteName;
	private final String mRemoteHost;
	private final String mNumberType;
	private final int mContactId;
	private final int mAction;
	/** 0 incoming, 1 outgoing (dialed), 2 missed. */
	private final int mCallStatus;
	private final int mTransfer;
	private final long mTime;
	private final int mDuration;
	private final String mRecordingFile;
	private final String mForwardedTo;
	private String mAccountDomain;
	private final String mAccountUsername;
	private final boolean mAnonymous;
	/**
	 * Not set by the constructor, so it stays null until setAccount is called.
	 */
	private String mAccount;
	/**
	 * Also left out of the constructor, so it stays null until its setter runs.
	 */
	private String mGenbandKey;

	/**
	 * Takes the call status as the int code documented on mCallStatus, not as
	 * ICommLog.ECallStatus, and takes the time in ms since the epoch.
	 */
	public CallLogDataObject(int aId, String aExternalEntryId, String aNumber, String aName, String aRemoteName,
			String aRemoteHost, String aNumberType, int aContactId, int aAction, int aCallStatus, int aTransfer,
			long aTime, int aDuration, String aRecordingFile, String aForwardedTo, String aAccountDomain,
			String aAccountUsername, boolean aAnonymous) {
		mId = aId;
		mExternalEntryId = aExternalEntryId;
		mNumber = aNumber;
		mName = aName;
		mRemoteName = aRemoteName;
		mRemoteHost = aRemoteHost;
		mNumberType = aNumberType;
		mContactId = aContactId;
		mAction = aAction;
		mCallStatus = aCallStatus;
		mTransfer = aTransfer;
		mTime = aTime;
		mDuration = aDuration;
		mRecordingFile = aRecordingFile;
		mForwardedTo = aForwardedTo;
		mAccountDomain = aAccountDomain;
		mAccountUsername = aAccountUsername;
		mAnonymous = aAnonymous;
	}

	public int getId() {
		return mId;
	}

	/** The id the call log server gave the entry (BroadWorks). */
	public String getExternalEntryId() {
		return mExternalEntryId;
	}

	public String getNumber() {
		return mNumber;
	}

	/**
	 * The number and the account domain are the only constructor values that can be replaced
	 * later.
	 */
	public void setNumber(String aNumber) {
		mNumber = aNumber;
	}

	public String getName() {
		return mName;
	}

	public String getRemoteName() {
		return mRemoteName;
	}

	public String getRemoteHost() {
		return mRemoteHost;
	}

	public String getNumberType() {
		return mNumberType;
	}

	public int getContactId() {
		return mContactId;
	}

	public int getAction() {
		return mAction;
	}

	public int getCallStatus() {
		return mCallStatus;
	}

	public int getTransfer() {
		return mTransfer;
	}

	/** When the call started, in ms since the epoch. */
	public long getTime() {
		return mTime;
	}

	/** In seconds. */
	public int getDuration() {
		return mDuration;
	}

	public String getRecordingFile() {
		return mRecordingFile;
	}

	public String getForwardedTo() {
		return mForwardedTo;
	}

	public String getAccountDomain() {
		return mAccountDomain;
	}

	public void setAccountDomain(String aAccountDomain) {
		mAccountDomain = aAccountDomain;
	}

	public String getAccountUsername() {
		return mAccountUsername;
	}

	public boolean isAnonymous() {
		return mAnonymous;
	}

	/** The nickname of the account the call was on. */
	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String aAccount) {
		mAccount = aAccount;
	}

	public String getGenbandKey() {
		return mGenbandKey;
	}

	public void setGenbandKey(String aGenbandKey) {
		mGenbandKey = aGenbandKey;
	}

	@Override
	public int compareTo(CallLogDataObject aOther) {
		// Compares the values instead of subtracting them, because the long difference can't be
		// returned as an int directly. For example, times 2000 and 1000 give -1, so 2000 sorts
		// first. Equal times give 0, and a stable sort then keeps their earlier order.
		return mTime > aOther.mTime ? -1 : (mTime < aOther.mTime ? 1 : 0);
	}

	@Override
	public String toString() {
		return "CallLogDataObject{" + mId + ", " + mNumber + ", status " + mCallStatus + ", " + mTime + "}";
	}
}
