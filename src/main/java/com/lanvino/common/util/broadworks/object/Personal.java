/*
 * Describes one page of the personal directory: the start index, the record count and the total
 * available, plus the page's entries in the order they are added.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the personal directory.
 */
public class Personal
{
	/**
	 * The counts default to 0 and are not derived from the entry list. For a page of 10 entries
	 * starting at 20, setStartIndex(20) and setNumberOfRecords(10) must both be called, apart from
	 * adding the entries.
	 */
	private int mStartIndex;
	private int mNumberOfRecords;
	private int mTotalAvailableRecords;
	/**
	 * Never null; getEntries returns this live list.
	 */
	private final List<Entry> mEntries = new ArrayList<Entry>();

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

	public void addEntry(Entry entry) {
		mEntries.add(entry);
	}

	public List<Entry> getEntries() {
		return mEntries;
	}
}
