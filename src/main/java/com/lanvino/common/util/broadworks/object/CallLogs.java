/*
 * Holds one result of the basic call logs as three separate lists of entries, one each for placed,
 * received and missed calls. The lists are only stored and handed back, so each one stays null
 * until its setter is given a list.
 */
package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;

/**
 * Basic call logs: placed, received and missed entries.
 */
public class CallLogs
{
	private ArrayList<CallLogsEntry> mPlaced;
	private ArrayList<CallLogsEntry> mReceived;
	private ArrayList<CallLogsEntry> mMissed;

	public ArrayList<CallLogsEntry> getPlaced() {
		return mPlaced;
	}

	public void setPlaced(ArrayList<CallLogsEntry> placed) {
		mPlaced = placed;
	}

	public ArrayList<CallLogsEntry> getReceived() {
		return mReceived;
	}

	public void setReceived(ArrayList<CallLogsEntry> received) {
		mReceived = received;
	}

	public ArrayList<CallLogsEntry> getMissed() {
		return mMissed;
	}

	public void setMissed(ArrayList<CallLogsEntry> missed) {
		mMissed = missed;
	}
}
