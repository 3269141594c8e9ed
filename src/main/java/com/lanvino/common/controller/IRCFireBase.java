package com.lanvino.common.controller;

import com.lanvino.common.util.IObservable;

/**
 * Fires events K to the observers of type T attached to its observable.
 */
public interface IRCFireBase<K, T>
{
	IObservable<T> getObservable();

	K getEvents();
}
