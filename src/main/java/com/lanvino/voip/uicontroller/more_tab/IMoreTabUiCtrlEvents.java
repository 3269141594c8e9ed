package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IMoreTabUiCtrlEvents extends IUICtrlEvents {

	/**
	 * Declares a single state, eDefault; the controller's behaviour does not vary by UI state.
	 */
	enum EMoreTabUiCtrlState implements IUIStateEnum {
		eDefault
	}

	/**
	 * Sets whether the 'Add Account Wizard' screen should be skipped.
	 */
	public void setSkipAccTemplateScreen(boolean skip);

	/**
	 * Returns true if the 'Add Account Wizard' screen should be skipped.
	 */
	public boolean getSkipAccTemplateScreen();
}
