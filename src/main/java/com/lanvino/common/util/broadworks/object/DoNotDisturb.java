/*
 * Holds the Do Not Disturb setting as two flags, both false until set. XsiSerializer always writes
 * both flags, so a false value is still sent.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * Do Not Disturb: on/off and ring splash.
 */
public class DoNotDisturb implements Cloneable
{
	private boolean mActive;
	private boolean mRingSplash;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public boolean isRingSplash() {
		return mRingSplash;
	}

	public void setRingSplash(boolean ringSplash) {
		mRingSplash = ringSplash;
	}

	@Override
	public DoNotDisturb clone() {
		try {
			// Both fields are primitives, so super.clone gives a fully separate copy.
			DoNotDisturb copy = (DoNotDisturb) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
