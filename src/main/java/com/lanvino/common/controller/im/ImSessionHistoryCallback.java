package com.lanvino.common.controller.im;

/**
 * Told by the history file load task how far loading has got.
 */
public interface ImSessionHistoryCallback {

	/** Some sessions were read from the file. */
	void loadedSomeSessionsFromFile();

	/** The load ended without counting unread messages (interrupted, or no session list). */
	void finishedLoadSessionsFromFileTask();

	/** The load ended; the unread message counts of the IM and SMS sessions. */
	void finishedLoadSessionsFromFileTask(int aNumberOfUnreadIM, int aNumberOfUnreadSMS);
}
