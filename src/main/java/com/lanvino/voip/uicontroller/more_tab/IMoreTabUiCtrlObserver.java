package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IUICtrlObserver;
import com.lanvino.voip.ui.base.EScreen;

/**
 * IMoreTabUiCtrlObserver defines observer methods for
 * notification with MoreTab sub-screens.
 */

public interface IMoreTabUiCtrlObserver extends IUICtrlObserver {
	/**
	 * Called to open a new MoreTab sub-screen.
	 *
	 * @param aNewScreenType Identifier of the new sub-screen
	 *                       to open.
	 */
	void onShowMoreScreen ( EScreen aNewScreenType );
}
