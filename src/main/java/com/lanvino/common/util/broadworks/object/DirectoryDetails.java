/*
 * Holds one enterprise directory record as six strings; EnterpriseDirectory collects these objects
 * for one directory page.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One enterprise directory entry.
 */
public class DirectoryDetails implements Cloneable
{
	/**
	 * All six values are stored as given, with no trimming or checks, and each stays null until it
	 * is set. The number and the extension are separate fields, so neither is derived from the
	 * other.
	 */
	private String mUserId;
	private String mFirstName;
	private String mLastName;
	private String mGroupId;
	private String mNumber;
	private String mExtension;

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getGroupId() {
		return mGroupId;
	}

	public void setGroupId(String groupId) {
		mGroupId = groupId;
	}

	public String getNumber() {
		return mNumber;
	}

	public void setNumber(String number) {
		mNumber = number;
	}

	public String getExtension() {
		return mExtension;
	}

	public void setExtension(String extension) {
		mExtension = extension;
	}

	@Override
	public DirectoryDetails clone() {
		try {
			// A shallow copy is enough here because every field is an immutable String, so the
			// copy can be changed without affecting the original.
			DirectoryDetails copy = (DirectoryDetails) super.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
