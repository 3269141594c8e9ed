/*
 * Holds one BroadWorks Anywhere location as shown in a listing, with a uri, a number, a
 * description and an active flag, and can copy itself. Locations keeps a list of these and clones
 * each one.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * A BroadWorks Anywhere location as listed: uri, number, active flag, description.
 */
public class Location implements Cloneable
{
	private String mLocationUri;
	private String mPhoneNumber;
	/**
	 * False until setActive is called.
	 */
	private boolean mActive;
	private String mDescription;

	public String getLocationUri() {
		return mLocationUri;
	}

	public void setLocationUri(String locationUri) {
		mLocationUri = locationUri;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	@Override
	public Location clone() {
		try {
			// Every field is a String or a boolean, so the shallow copy is complete.
			Location copy = (Location) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
