package com.lanvino.common.uicf;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Base of the specific UI controllers: keeps the observers, the current UI state (mState) and
 * the lifetime observer that UIControllerBase attaches to the real controllers.
 */
public abstract class SpecUICtrl<T extends IUICtrlObserver, K extends IUICtrlEvents, S extends IUIStateEnum>
		implements ISpecUICtrlBase<T, K, S>, IObservable<T>
{
	protected SyncObservableDelegate<T> m_observableAdapter = new SyncObservableDelegate<T>();

	/** Current UI state; set by the subclass. */
	protected S mState;

	/** Classes of the UI controllers this one needs; set by the subclass, null for none. */
	protected Class<?>[] mDependentUics;

	private final IRCLifeTimeObserver mRCLTObserver = new IRCLifeTimeObserver() {};

	@Override
	public IObservable<T> getObservable() {
		return this;
	}

	@Override
	public S getState() {
		return mState;
	}

	@Override
	public void attachObserver(T a_observer) {
		m_observableAdapter.attachObserver(a_observer);
	}

	@Override
	public void detachObserver(T a_observer) {
		m_observableAdapter.detachObserver(a_observer);
	}

	@Override
	public void notifyObserver(INotificationAction<T> a_action) {
		m_observableAdapter.notifyObserver(a_action);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends IObservable<? extends IUICtrlObserver>>[] getDependentUICs() {
		return (Class<? extends IObservable<? extends IUICtrlObserver>>[]) mDependentUics;
	}

	/**
	 * Hands in the observable of a needed UI controller once it exists; this controller observes it
	 * (it implements the observer interface of each controller it names in mDependentUics).
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onDependentUICsCreated(IObservable<? extends IUICtrlObserver> observable) {
		((IObservable<Object>) (IObservable<?>) observable).attachObserver(this);
	}

	@Override
	public IRCLifeTimeObserver getRCLTObserver() {
		return mRCLTObserver;
	}
}
