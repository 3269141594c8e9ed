/*
 * Declares the SMS sync controls the UI can call. They start and pause sync, page in older
 * messages for a session, query the last successful sync time, and check scheduling and paging
 * availability. Two calls report main activity start and stop.
 */
package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

import java.util.Date;

public interface ISmsSyncUICtrlEvents extends IUICtrlEvents
{
	public enum ESmsSyncUIState implements IUIStateEnum{
		eReady,
		eNotReady
	}

	void startSmsSync();

	void requestOlderMessagesForImSession(ImSession aImSession, int aMessageLimit);

	Date getLastSuccessfulSyncTime();

	void pauseSmsSync();

	boolean canRequestMoreMessages();

	boolean isSmsSyncScheduled();

	void onMainActStarted();

	void onMainActStopped();

}
