/*
 * Collects the DirectoryDetails of one directory page in the order they are added.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of an enterprise directory page.
 */
public class EnterpriseDirectory
{
	/**
	 * Final and created up front, so the list is never null. The getter returns this live list, so
	 * callers can change its contents.
	 */
	private final List<DirectoryDetails> mDirectoryDetails = new ArrayList<DirectoryDetails>();

	public void addDirectoryDetails(DirectoryDetails details) {
		mDirectoryDetails.add(details);
	}

	public List<DirectoryDetails> getDirectoryDetails() {
		return mDirectoryDetails;
	}
}
