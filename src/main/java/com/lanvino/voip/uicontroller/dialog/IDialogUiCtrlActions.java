/*
 * Declares the dialog operations a UI controller offers: hide, dismiss, and show overloads that
 * may add a tag and a dismiss-after-return flag. Its UI state enum has no constants.
 */
package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;

public interface IDialogUiCtrlActions extends IUICtrlEvents
{
	public enum EDialogUiState implements IUIStateEnum {}

	void hide(Dialog aDialog);
	void dismiss(Dialog aDialog);
	void show(Dialog aDialog);
	void show(Dialog aDialog, String aTag);
	void show(Dialog aDialog, boolean aDismissAfterReturn);
	void show(Dialog aDialog, String aTag, boolean aDismissAfterReturn);

}
