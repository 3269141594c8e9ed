package com.lanvino.common.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Notes an uncaught exception (a crash) so that the next start can tell, then lets the
 * previous handler run.
 */
public class CpcExceptionHandler implements Thread.UncaughtExceptionHandler
{
	private static final String PREFS = "crash_state";
	private static final String KEY_CRASHED = "crashed";

	private final Thread.UncaughtExceptionHandler mPrevious;

	private CpcExceptionHandler(Thread.UncaughtExceptionHandler previous) {
		mPrevious = previous;
	}

	/** Installs the handler once in front of the current default handler. */
	public static synchronized void register() {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (!(current instanceof CpcExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new CpcExceptionHandler(current));
	}

	private static SharedPreferences prefs() {
		Context c = Utils.getContext();
		return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			Log.e("CpcExceptionHandler", "Uncaught exception in " + thread.getName(), ex);
			SharedPreferences p = prefs();
			if (p != null)
				p.edit().putBoolean(KEY_CRASHED, true).commit();
		} finally {
			if (mPrevious != null)
				mPrevious.uncaughtException(thread, ex);
		}
	}

	/** Whether the application crashed since the last call; the mark is cleared. */
	public static boolean checkIfCrashedAndResetStatus() {
		SharedPreferences p = prefs();
		if (p == null)
			return false;
		boolean crashed = p.getBoolean(KEY_CRASHED, false);
		if (crashed)
			p.edit().putBoolean(KEY_CRASHED, false).apply();
		return crashed;
	}
}
