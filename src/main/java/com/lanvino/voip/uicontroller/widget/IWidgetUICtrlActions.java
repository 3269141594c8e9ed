package com.lanvino.voip.uicontroller.widget;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

/**
 * UI controller of the home screen widget; it keeps the widget up to date by itself.
 */
public interface IWidgetUICtrlActions extends IUICtrlEvents {

	public enum EWidgetUICtrlState implements IUIStateEnum {
	}
}
