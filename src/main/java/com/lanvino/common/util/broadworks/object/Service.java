/*
 * Holds one service entry as a name and a uri, with clone to make an independent copy and reset to
 * clear both fields.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * An XSI service the user has: name and uri.
 */
public class Service implements Cloneable
{
	private String mName;
	private String mUri;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getUri() {
		return mUri;
	}

	public void setUri(String uri) {
		mUri = uri;
	}

	@Override
	public Service clone() {
		try {
			Service copy = (Service) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	/** Clears every field. */
	public void reset() {
		// A clone made before reset keeps its values, because reset only reassigns this object's
		// own fields.
		mName = null;
		mUri = null;
	}
}
