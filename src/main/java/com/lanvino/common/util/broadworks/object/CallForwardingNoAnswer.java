/*
 * Holds Call Forwarding No Answer settings: whether it is active, the forward-to number and the
 * number of rings before forwarding.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * Call Forwarding No Answer: on/off, target number, rings before forwarding.
 */
public class CallForwardingNoAnswer implements Cloneable
{
	private boolean mActive;
	private String mForwardToPhoneNumber;
	/**
	 * The ring count is kept as text exactly as set; nothing here parses it or checks its range.
	 */
	private String mNumberOfRings;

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

	public String getNumberOfRings() {
		return mNumberOfRings;
	}

	public void setNumberOfRings(String numberOfRings) {
		mNumberOfRings = numberOfRings;
	}

	@Override
	public CallForwardingNoAnswer clone() {
		try {
			// All three fields are a boolean or an unchangeable String, so the shallow super.clone
			// copy is fully independent of the original.
			CallForwardingNoAnswer copy = (CallForwardingNoAnswer) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
