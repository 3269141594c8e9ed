/*
 * Holds BroadWorks Anywhere settings: the click-to-dial alert flag and the Locations container.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * BroadWorks Anywhere settings and its locations.
 */
public class BroadWorksAnywhere implements Cloneable
{
	private boolean mAlertAllLocationsForClickToDialCalls;
	private Locations mLocations;

	public boolean isAlertAllLocationsForClickToDialCalls() {
		return mAlertAllLocationsForClickToDialCalls;
	}

	public void setAlertAllLocationsForClickToDialCalls(boolean alert) {
		mAlertAllLocationsForClickToDialCalls = alert;
	}

	public Locations getLocations() {
		return mLocations;
	}

	public void setLocations(Locations locations) {
		mLocations = locations;
	}

	@Override
	public BroadWorksAnywhere clone() {
		try {
			// super.clone copies the flag; Locations is then copied through its own clone so the
			// two objects do not hold the same container, and a null Locations stays null.
			BroadWorksAnywhere copy = (BroadWorksAnywhere) super.clone();
			if (mLocations != null)
				copy.mLocations = mLocations.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
