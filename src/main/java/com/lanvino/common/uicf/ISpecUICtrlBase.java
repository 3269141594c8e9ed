package com.lanvino.common.uicf;

import com.lanvino.common.util.IObservable;

/**
 * A specific UI controller: observers of type T, actions K, UI state S.
 */
public interface ISpecUICtrlBase<T extends IUICtrlObserver, K extends IUICtrlEvents, S extends IUIStateEnum>
{
	IObservable<T> getObservable();

	K getUICtrlEvents();

	S getState();

	Object[] getParams();

	void onUiCtrlShutDown();

	/**
	 * Classes of the UI controllers this one needs; null when it needs none.
	 */
	Class<? extends IObservable<? extends IUICtrlObserver>>[] getDependentUICs();

	/**
	 * Called with the observable of each needed UI controller once that one exists.
	 */
	void onDependentUICsCreated(IObservable<? extends IUICtrlObserver> observable);

	IRCLifeTimeObserver getRCLTObserver();
}
