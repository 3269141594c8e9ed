package com.lanvino.common.controller;

import com.lanvino.common.uicf.IRCLifeTimeObserver;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Lifetime observable of the real controllers; the UI controllers attach their lifetime
 * observers here (BriaVoipService, UIControllerBase.attachRToCobserver).
 */
public class RealCtrlCtor implements IRCFireBase<IRealCtrlCtorEvents, IRCLifeTimeObserver>, IRealCtrlCtorEvents
{
	private final SyncObservableDelegate<IRCLifeTimeObserver> mObservers = new SyncObservableDelegate<IRCLifeTimeObserver>();

	@Override
	public IObservable<IRCLifeTimeObserver> getObservable() {
		return mObservers;
	}

	@Override
	public IRealCtrlCtorEvents getEvents() {
		return this;
	}
}
