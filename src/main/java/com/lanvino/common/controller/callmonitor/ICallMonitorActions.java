package com.lanvino.common.controller.callmonitor;

import java.util.List;

/**
 * Controller Actions of the call monitor: the shared (SCA) line calls are made on and the calls
 * seen on the monitored lines.
 */
public interface ICallMonitorActions {

	/**
	 * The monitored shared line outgoing calls use, null when none.
	 */
	String getSelectedScaMonitoredLine();

	void setSelectedScaMonitoredLine(String line);

	/**
	 * The last number dialled through makeCall, null before any.
	 */
	String getLastDialedNumber();

	/**
	 * Calls the number on the given monitored shared line.
	 */
	boolean makeCall(String monitoredLine, String number);

	List<ActiveRichConversation> getActiveRichConversations();
}
