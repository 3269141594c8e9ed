package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Told how the SMS sync goes, on the screens' side.
 */
public interface ISmsSyncUICtrlObserver extends IUICtrlObserver {

	void onSmsSyncStarted();

	void onSmsSyncSucceeded();

	void onSmsSyncFailed();

	void onSmsSyncPaused();
}
