package com.lanvino.common.util;

/**
 * Something observers of type T can attach to and be notified through.
 */
public interface IObservable<T>
{
	void attachObserver(T a_observer);

	void detachObserver(T a_observer);

	void notifyObserver(INotificationAction<T> a_action);
}
