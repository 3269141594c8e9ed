package com.lanvino.common.controller.quicksettings;

import com.lanvino.common.controller.presence.Presence;

/**
 * Actions of the quick settings tiles controller (presence and DND tiles).
 */
public interface IQuickSettingsTileCtrlActions {

	/** Whether the tiles may change the presence status now. */
	boolean isStatusChangeEnabled();

	boolean isCustomPresenceAllowed();

	/** The presence to go back to when DND is switched off. */
	Presence getStateBeforeDND();

	void dismissQSPresenceDialog();
}
