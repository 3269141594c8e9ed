/*
 * Holds one page of enhanced call logs: a start index and a record count that describe the page,
 * and three lists of entries for placed, received and missed calls.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;

/**
 * One page of enhanced call logs: paging values and placed, received and missed entries.
 */
public class EnhancedCallLogs
{
	/**
	 * The paging values are plain ints that default to 0 and are not checked against the sizes of
	 * the lists.
	 */
	private int mStartIndex;
	private int mNumberOfRecords;
	/**
	 * Each list is null until it is set, and the getters return the stored list itself, so changes
	 * made through a getter show up in this object.
	 */
	private ArrayList<EnhancedCallLogsEntry> mPlaced;
	private ArrayList<EnhancedCallLogsEntry> mReceived;
	private ArrayList<EnhancedCallLogsEntry> mMissed;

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

	public ArrayList<EnhancedCallLogsEntry> getPlaced() {
		return mPlaced;
	}

	public void setPlaced(ArrayList<EnhancedCallLogsEntry> placed) {
		mPlaced = placed;
	}

	public ArrayList<EnhancedCallLogsEntry> getReceived() {
		return mReceived;
	}

	public void setReceived(ArrayList<EnhancedCallLogsEntry> received) {
		mReceived = received;
	}

	public ArrayList<EnhancedCallLogsEntry> getMissed() {
		return mMissed;
	}

	public void setMissed(ArrayList<EnhancedCallLogsEntry> missed) {
		mMissed = missed;
	}
}
