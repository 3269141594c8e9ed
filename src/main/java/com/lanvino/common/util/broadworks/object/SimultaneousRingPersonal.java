/*
 * Holds the Simultaneous Ring Personal setting: the active flag, the incoming-calls value and the
 * list of numbers to ring. clone copies that list deeply, so the copy can be edited without
 * affecting the original.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * Simultaneous Ring Personal: on/off, which incoming calls ring the other numbers, and those
 * numbers.
 */
public class SimultaneousRingPersonal implements Cloneable
{
	private boolean mActive;
	private String mIncomingCalls;
	/**
	 * May be null. In that case XsiSerializer leaves out the simRingLocations element, and clone
	 * keeps it null.
	 */
	private SimRingLocations mSimRingLocations;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getIncomingCalls() {
		return mIncomingCalls;
	}

	public void setIncomingCalls(String incomingCalls) {
		mIncomingCalls = incomingCalls;
	}

	public SimRingLocations getSimRingLocations() {
		return mSimRingLocations;
	}

	public void setSimRingLocations(SimRingLocations simRingLocations) {
		mSimRingLocations = simRingLocations;
	}

	@Override
	public SimultaneousRingPersonal clone() {
		try {
			SimultaneousRingPersonal copy = (SimultaneousRingPersonal) super.clone();
			// Skipped when null so that clone does not throw; otherwise the copy gets its own list
			// from SimRingLocations.clone.
			if (mSimRingLocations != null)
				copy.mSimRingLocations = mSimRingLocations.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
