package com.lanvino.common.controller.callmonitor.db;

import java.util.HashMap;

/**
 * Store of the favourite monitored remote lines and their display positions.
 */
public interface ICallMonitorFavoritesDBHelper {

	int getRemoteLinesCount();

	void addRemoteLine(String remoteLineHandle);

	int deleteRemoteLine(String remoteLineHandle);

	HashMap<String, Integer> getAllRemoteLines();

	int getPosition(String remoteLineHandle);

	int updateRemoteLine(String remoteLineHandle, int position);
}
