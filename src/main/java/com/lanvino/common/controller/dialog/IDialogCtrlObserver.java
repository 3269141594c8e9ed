package com.lanvino.common.controller.dialog;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer type of the dialog controller, which sends no events.
 */
public interface IDialogCtrlObserver extends IRealCtrlObserver {
}
