/*
 * Holds one number to ring along with the user's phone and whether answer confirmation is
 * required. XsiSerializer writes each one as an address and a flag, and leaves out the address
 * when it is null.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * A number rung together with the user's phone.
 */
public class SimRingLocation implements Cloneable
{
	private String mAddress;
	/**
	 * False until setAnswerConfirmationRequired is called.
	 */
	private boolean mAnswerConfirmationRequired;

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		mAddress = address;
	}

	public boolean isAnswerConfirmationRequired() {
		return mAnswerConfirmationRequired;
	}

	public void setAnswerConfirmationRequired(boolean answerConfirmationRequired) {
		mAnswerConfirmationRequired = answerConfirmationRequired;
	}

	@Override
	public SimRingLocation clone() {
		try {
			SimRingLocation copy = (SimRingLocation) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
