/*
 * Keeps the BroadWorks Anywhere locations in the order they are added and can make a deep copy of
 * them.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The BroadWorks Anywhere locations.
 */
public class Locations implements Cloneable
{
	private ArrayList<Location> mLocations = new ArrayList<Location>();

	public void addLocation(Location location) {
		mLocations.add(location);
	}

	public List<Location> getLocations() {
		return mLocations;
	}

	@Override
	public Locations clone() {
		try {
			Locations copy = (Locations) super.clone();
			// Without a new list, the copy would share mLocations with the original, so adding to
			// one would add to both. Each element is cloned as well; a null element would throw
			// NullPointerException here.
			copy.mLocations = new ArrayList<Location>();
			for (Location l : mLocations)
				copy.mLocations.add(l.clone());
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
