/*
 * Holds Call Forwarding Always settings: whether it is active, the forward-to number and whether a
 * ring splash is played.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * Call Forwarding Always: on/off, target number, ring splash.
 */
public class CallForwardingAlways implements Cloneable
{
	private boolean mActive;
	private String mForwardToPhoneNumber;
	private boolean mRingSplash;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getForwardToPhoneNumber() {
		return mForwardToPhoneNumber;
	}

	public void setForwardToPhoneNumber(String forwardToPhoneNumber) {
		mForwardToPhoneNumber = forwardToPhoneNumber;
	}

	public boolean isRingSplash() {
		return mRingSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		mRingSplash = ringSplash;
	}

	@Override
	public CallForwardingAlways clone() {
		try {
			// A shallow copy is enough here: the fields are two booleans and a String, which
			// cannot change, so the copy shares no mutable state with the original.
			CallForwardingAlways copy = (CallForwardingAlways) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
