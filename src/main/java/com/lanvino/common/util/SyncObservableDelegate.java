package com.lanvino.common.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-safe list of observers. Notifications run synchronously on the calling thread, for the
 * observers attached when the notification starts, in the order they were attached.
 */
public class SyncObservableDelegate<T> implements IObservable<T>
{
	private final CopyOnWriteArrayList<T> mObservers = new CopyOnWriteArrayList<T>();

	@Override
	public void attachObserver(T a_observer) {
		if (a_observer != null) {
			mObservers.addIfAbsent(a_observer);
		}
	}

	@Override
	public void detachObserver(T a_observer) {
		mObservers.remove(a_observer);
	}

	@Override
	public void notifyObserver(INotificationAction<T> a_action) {
		for (T observer : mObservers) {
			a_action.execute(observer);
		}
	}

	/**
	 * Notifies at most one observer per class: the one of that class attached last.
	 */
	public void notifyObserverUniqueClass(INotificationAction<T> a_action) {
		List<T> snapshot = new ArrayList<T>(mObservers);
		Set<Class<?>> done = new HashSet<Class<?>>();
		for (int i = snapshot.size() - 1; i >= 0; i--) {
			T observer = snapshot.get(i);
			if (done.add(observer.getClass())) {
				a_action.execute(observer);
			}
		}
	}
}
