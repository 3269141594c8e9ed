/*
 * Keeps the simultaneous-ring numbers in the order they are added and can deep-copy them, so
 * SimultaneousRingPersonal's clone gets a list of its own.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers rung together with the user's phone.
 */
public class SimRingLocations implements Cloneable
{
	private ArrayList<SimRingLocation> mSimRingLocations = new ArrayList<SimRingLocation>();

	public void addSimRingLocation(SimRingLocation location) {
		mSimRingLocations.add(location);
	}

	public List<SimRingLocation> getSimRingLocations() {
		return mSimRingLocations;
	}

	@Override
	public SimRingLocations clone() {
		try {
			SimRingLocations copy = (SimRingLocations) super.clone();
			// A fresh list plus a clone of each element means that changing the copy never touches
			// the original. A null element in the list would throw NullPointerException here.
			copy.mSimRingLocations = new ArrayList<SimRingLocation>();
			for (SimRingLocation l : mSimRingLocations)
				copy.mSimRingLocations.add(l.clone());
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
