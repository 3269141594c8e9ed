/*
 * Holds one personal directory entry, a name and a number, which Personal gathers for each page.
 * clone gives an independent copy because both fields are immutable Strings.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One personal directory entry.
 */
public class Entry implements Cloneable
{
	private String mName;
	private String mNumber;

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	@Override
	public Entry clone() {
		try {
			Entry copy = (Entry) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
