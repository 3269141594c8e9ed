package com.lanvino.voip.uicontroller.dialog;

import com.lanvino.common.uicf.IUICtrlObserver;

/**
 * Observer type of the dialog UI controller, which sends no events.
 */
public interface IDialogUiCtrlObserver extends IUICtrlObserver {
}
