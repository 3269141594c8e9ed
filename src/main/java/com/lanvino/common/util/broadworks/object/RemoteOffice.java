/*
 * Holds the Remote Office setting as an active flag and a number. XsiSerializer always writes the
 * flag but writes the number only when it is not null.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * Remote Office: on/off and the number calls go to.
 */
public class RemoteOffice implements Cloneable
{
	private boolean mActive;
	private String mRemoteOfficeNumber;

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getRemoteOfficeNumber() {
		return mRemoteOfficeNumber;
	}

	public void setRemoteOfficeNumber(String remoteOfficeNumber) {
		mRemoteOfficeNumber = remoteOfficeNumber;
	}

	@Override
	public RemoteOffice clone() {
		try {
			// The copy shares only the number String, which cannot change.
			RemoteOffice copy = (RemoteOffice) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
