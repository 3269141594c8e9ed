/*
 * Pairs a criteria name and uri with an on/off flag and can copy itself. When XsiSerializer writes
 * a BroadWorks Anywhere location, only the name and the flag go into the output.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * Whether one criteria of a location is active.
 */
public class CriteriaActivation implements Cloneable
{
	private String mCriteriaName;
	/**
	 * False until setActive is called.
	 */
	private boolean mActive;
	private String mUri;

	public String getCriteriaName() {
		return mCriteriaName;
	}

	public void setCriteriaName(String criteriaName) {
		mCriteriaName = criteriaName;
	}

	public boolean isActive() {
		return mActive;
	}

	public void setActive(boolean active) {
		mActive = active;
	}

	public String getUri() {
		return mUri;
	}

	public void setUri(String uri) {
		mUri = uri;
	}

	@Override
	public CriteriaActivation clone() {
		try {
			CriteriaActivation copy = (CriteriaActivation) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
