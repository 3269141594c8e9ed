package com.lanvino.common.controller.callmonitor.sca;

import com.lanvino.common.controller.callmonitor.ActiveRichConversation;

import java.util.List;

/**
 * Controller Actions of the shared call appearance: the monitored shared lines and the conversations
 * seen on each.
 */
public interface ISharedCallAppearanceCtrlActions {

	List<String> getMonitoredLines();

	List<ActiveRichConversation> getAppearances(String line);
}
