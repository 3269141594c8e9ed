package com.lanvino.common.util;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The application's event bus (Otto): subscribers receive posted events on the main thread.
 */
public class EventBus
{
	private static final EventBus sInstance = new EventBus();

	private final Bus mBus = new Bus(ThreadEnforcer.ANY);

	public static EventBus get() {
		return sInstance;
	}

	public void register(Object subscriber) {
		mBus.register(subscriber);
	}

	public void unregister(Object subscriber) {
		mBus.unregister(subscriber);
	}

	/** Delivers the event at once on the main thread, or queues it there from other threads. */
	public void post(final Object event) {
		if (Threading.isOnMainThread()) {
			mBus.post(event);
		} else {
			Threading.executeOnMainThread(new Runnable() {
				@Override
				public void run() {
					mBus.post(event);
				}
			});
		}
	}
}
