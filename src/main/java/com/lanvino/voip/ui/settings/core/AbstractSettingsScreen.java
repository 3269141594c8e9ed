/*
 * Base for settings screens that fetches the settings and accounts UI controller event interfaces
 * once, in the constructor, and exposes them through getters. It also returns false from
 * onPrepareOptionsMenu by default.
 */
package com.lanvino.voip.ui.settings.core;

import android.view.Menu;

import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public abstract class AbstractSettingsScreen extends BaseScreen {
	
	private ISettingsUiCtrlActions mSettingsUICtrl;
	private IAccountsUiCtrlActions mAccountsUICtrl;
	
	public AbstractSettingsScreen(MainActivity mainActivity) {
		super(mainActivity);
		mSettingsUICtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mAccountsUICtrl = mainActivity.getUIController().getAccountsUICBase().getUICtrlEvents();
	}

	@Override
	protected boolean onPrepareOptionsMenu(Menu menu) {
		// Subclasses that need menu items must override this.
		return false;
	}

	public ISettingsUiCtrlActions getSettingsUICtrl() {
		return mSettingsUICtrl;
	}
	
	public IAccountsUiCtrlActions getAccountsUICtrl() {
		return mAccountsUICtrl;
	}
}
