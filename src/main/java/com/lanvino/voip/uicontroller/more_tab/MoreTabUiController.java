/*
 * Keeps one in-memory flag that tells the More tab whether to skip the add-account template
 * screen. The controller is also its own events interface, so callers read and set the flag
 * through getUICtrlEvents.
 */
package com.lanvino.voip.uicontroller.more_tab;

import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.voip.uicontroller.IUIBaseType;

public class MoreTabUiController extends SpecUICtrl<IMoreTabUiCtrlObserver, IMoreTabUiCtrlEvents, IMoreTabUiCtrlEvents.EMoreTabUiCtrlState>
										implements IMoreTabUiCtrlEvents, IUIBaseType.MoreTab {

/**
 * Starts false by Java default and is only changed by setSkipAccTemplateScreen.
 */
private boolean mSkip;

	@Override
	public Object[] getParams() {
		return null;
	}

	@Override
	public IMoreTabUiCtrlEvents getUICtrlEvents() {
		return this;
	}

	@Override
	public void onUiCtrlShutDown() {

	}

	@Override
	public void setSkipAccTemplateScreen(boolean skip) {
		mSkip = skip;
	}

	@Override
	public boolean getSkipAccTemplateScreen() {
		return mSkip;
	}
}
