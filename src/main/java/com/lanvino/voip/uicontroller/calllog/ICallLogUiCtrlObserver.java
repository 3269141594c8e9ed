package com.lanvino.voip.uicontroller.calllog;

import com.lanvino.common.controller.commlog.local.LocalCallLogController.ECallLogFilterType;
import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told of call log changes on the screens' side.
 */
public interface ICallLogUiCtrlObserver extends IUICtrlObserver {

	void onLogListUpdated();

	void onMissedCallListUpdated(int aMissedCallCount);

	void onCallLogCursorRefreshed();

	void onChangeCallLogFilterType(ECallLogFilterType aFilterType);
}
