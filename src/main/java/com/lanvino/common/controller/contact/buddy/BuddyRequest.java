/*
 * Holds one incoming subscription request: a fixed URI, display name, account nickname and type,
 * plus a new-request flag. That flag is the only state that changes after construction.
 */
package com.lanvino.common.controller.contact.buddy;

/**
 * A subscription request, kept until the user answers it.
 */
public class BuddyRequest implements IBuddyRequest {

	private final String mUri;
	private final String mDisplayName;
	private final String mAccountNickname;
	private final EBuddyRequestType mType;
	/**
	 * Not final, since setIsNewRequest changes it after the request is created.
	 */
	private boolean mIsNewRequest;

	public BuddyRequest(String aUri, String aDisplayName, String aAccountNickname, EBuddyRequestType aType, boolean aIsNewRequest) {
		mUri = aUri;
		mDisplayName = aDisplayName;
		mAccountNickname = aAccountNickname;
		mType = aType;
		mIsNewRequest = aIsNewRequest;
	}

	@Override
	public String getUri() {
		return mUri;
	}

	@Override
	public String getDisplayName() {
		return mDisplayName;
	}

	@Override
	public String getAccountNickname() {
		return mAccountNickname;
	}

	@Override
	public EBuddyRequestType getType() {
		return mType;
	}

	/** True until the user has seen the request. */
	public boolean isNewRequest() {
		return mIsNewRequest;
	}

	public void setIsNewRequest(boolean aIsNewRequest) {
		mIsNewRequest = aIsNewRequest;
	}

	@Override
	public String toString() {
		// Type, account nickname and URI, separated by spaces.
		return mType + " " + mAccountNickname + " " + mUri;
	}
}
