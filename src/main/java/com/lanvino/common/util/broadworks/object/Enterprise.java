/*
 * Describes one page of the enterprise directory: the start index, the number of records on the
 * page, the total available, and the EnterpriseDirectory that holds the page's entries.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One page of the enterprise directory.
 */
public class Enterprise
{
	/**
	 * The three counts default to 0 and are kept exactly as set; nothing checks that the start
	 * index plus the record count stays within the total.
	 */
	private int mStartIndex;
	private int mNumberOfRecords;
	private int mTotalAvailableRecords;
	/**
	 * Null until setEnterpriseDirectory is called.
	 */
	private EnterpriseDirectory mEnterpriseDirectory;

	public int getStartIndex() {
		return mStartIndex;
	}

	public void setStartIndex(int startIndex) {
		mStartIndex = startIndex;
	}

	public int getNumberOfRecords() {
		return mNumberOfRecords;
	}

	public void setNumberOfRecords(int numberOfRecords) {
		mNumberOfRecords = numberOfRecords;
	}

	public int getTotalAvailableRecords() {
		return mTotalAvailableRecords;
	}

	public void setTotalAvailableRecords(int totalAvailableRecords) {
		mTotalAvailableRecords = totalAvailableRecords;
	}

	public EnterpriseDirectory getEnterpriseDirectory() {
		return mEnterpriseDirectory;
	}

	public void setEnterpriseDirectory(EnterpriseDirectory enterpriseDirectory) {
		mEnterpriseDirectory = enterpriseDirectory;
	}
}
