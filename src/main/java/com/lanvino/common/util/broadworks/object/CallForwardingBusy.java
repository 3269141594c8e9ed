/*
 * Holds Call Forwarding Busy settings: whether it is active and the number busy calls go to.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * Call Forwarding Busy: on/off and target number.
 */
public class CallForwardingBusy implements Cloneable
{
	private boolean mActive;
	private String mForwardToPhoneNumber;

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

	@Override
	public CallForwardingBusy clone() {
		try {
			// Only a boolean and a String are copied, so the shallow super.clone copy is
			// independent of the original.
			CallForwardingBusy copy = (CallForwardingBusy) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
