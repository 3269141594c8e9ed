/*
 * Declares the push UI controller's actions: a shutdown-preparation call and an empty UI state
 * enum.
 */
package com.lanvino.voip.uicontroller.push;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IPushUICtrlActions extends IUICtrlEvents {

	public enum EPushUIState implements IUIStateEnum{
	}
	
	public void prepareAppShutdown();
	
	
}
