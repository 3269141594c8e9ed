package com.lanvino.common.util;

import java.util.Observable;

/**
 * Tells its observers (java.util.Observer) that the application is shutting down.
 */
public class AppShutdownSubject extends Observable
{
	public void sendShutdownEvent() {
		setChanged();
		notifyObservers();
	}
}
