package com.lanvino.common.controller.callmonitor.blf;

import java.util.List;

/**
 * Controller Actions of the busy lamp field: the monitored lines and whether each is busy.
 */
public interface IBusyLampFieldCtrlActions {

	List<String> getMonitoredLines();

	boolean isLineBusy(String line);
}
