/*
 * Exposes dialog hide, dismiss and show requests to the UI layer by forwarding each one unchanged
 * to a dialog controller's events interface. That target is found once in the constructor. The
 * object returns itself from getUICtrlEvents, so callers reach the forwarding methods through it.
 */
package com.lanvino.voip.uicontroller.dialog;

import android.app.Dialog;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.dialog.IDialogCtrlActions;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class DialogUiCtrl extends SpecUICtrl<IDialogUiCtrlObserver, IDialogUiCtrlActions, IDialogUiCtrlActions.EDialogUiState>
implements IUIBaseType.DialogInterface, IDialogUiCtrlActions
{
	private IDialogCtrlActions mDialogCtrl;
	/**
	 * Walks from the given controller's events to its dialog controller and keeps that
	 * controller's events interface, so every later call goes to the same target.
	 */
	public DialogUiCtrl( UIController uiController, IRealCtrlBase<IControllerObserver, IController> dialogUiCtrl)
	{
		super();
		mDialogCtrl = dialogUiCtrl.getEvents().getDialogCtrl().getEvents();
	}

	@Override
	public IDialogUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {
	}

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public void hide(final Dialog aDialog) {
		mDialogCtrl.hide( aDialog );
	}

	@Override
	public void dismiss(final Dialog aDialog) {
		mDialogCtrl.dismiss( aDialog );
	}

	@Override
	public void show(final Dialog aDialog) {
		mDialogCtrl.show( aDialog );
	}

	/**
	 * The tag and the dismiss-after-return flag pass through as given; no defaults are filled in
	 * here.
	 */
	@Override
	public void show(final Dialog aDialog, final String aTag) {
		mDialogCtrl.show( aDialog, aTag );
	}

	@Override
	public void show(final Dialog aDialog, final boolean aDismissAfterReturn) {
		mDialogCtrl.show( aDialog, aDismissAfterReturn );
	}

	@Override
	public void show(final Dialog aDialog, final String aTag, final boolean aDismissAfterReturn) {
		mDialogCtrl.show( aDialog, aTag, aDismissAfterReturn );
	}
}
