package com.lanvino.common.util;

/**
 * One notification, run once for each observer.
 */
public interface INotificationAction<T>
{
	void execute(T a_observer);
}
