package com.lanvino.common.uicf;

import com.lanvino.common.util.IObservable;

/**
 * Holds the specific UI controllers, keyed by the class of their actions interface.
 */
public interface IUIControllerBase
{
	ISpecUICtrlBase<? extends IUICtrlObserver, ? extends IUICtrlEvents, ? extends IUIStateEnum>
	getSpecUICtrl(Class<? extends IUICtrlEvents> type);

	/**
	 * Attaches every specific UI controller's lifetime observer to the given observable.
	 */
	void attachRToCobserver(IObservable<IRCLifeTimeObserver> rc);
}
