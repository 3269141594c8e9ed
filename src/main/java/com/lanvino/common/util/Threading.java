package com.lanvino.common.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main (UI) thread through one Handler on the main looper.
 */
public class Threading
{
	private static volatile Handler sMainHandler;

	/**
	 * Sets up the main thread handler; called once by the service at start.
	 */
	public static synchronized void Initialize(Context context) {
		if (sMainHandler == null)
			sMainHandler = new Handler(Looper.getMainLooper());
	}

	public static boolean isInitialized() {
		return sMainHandler != null;
	}

	private static Handler handler() {
		Handler h = sMainHandler;
		if (h == null) {
			synchronized (Threading.class) {
				if (sMainHandler == null)
					sMainHandler = new Handler(Looper.getMainLooper());
				h = sMainHandler;
			}
		}
		return h;
	}

	public static boolean isOnMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** Queues the runnable on the main thread. */
	public static void executeOnMainThread(Runnable r) {
		handler().post(r);
	}

	/** Queues the runnable ahead of everything already waiting on the main thread. */
	public static void executeOnMainThreadFront(Runnable r) {
		handler().postAtFrontOfQueue(r);
	}

	public static void executeOnMainThreadDelayed(Runnable r, long delayMillis) {
		handler().postDelayed(r, delayMillis);
	}

	/** Drops earlier queued runs of the same runnable, then queues it once. */
	public static void executeOnMainThreadWithRemoveCallbacks(Runnable r) {
		Handler h = handler();
		h.removeCallbacks(r);
		h.post(r);
	}

	public static void executeOnMainThreadDelayedWithRemoveCallbacks(Runnable r, long delayMillis) {
		Handler h = handler();
		h.removeCallbacks(r);
		h.postDelayed(r, delayMillis);
	}

	public static void removeCallbacks(Runnable r) {
		handler().removeCallbacks(r);
	}
}
