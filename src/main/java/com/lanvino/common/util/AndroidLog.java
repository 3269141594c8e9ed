/*
 * Routes app logging to android.util.Log behind one process-wide switch. Each level method funnels
 * into println with the matching Android priority, so the switch, null handling and stack trace
 * appending apply the same way at every level.
 */
package com.lanvino.common.util;

/**
 * Thin wrapper over android.util.Log that can be switched off as a whole (see Log.setLoggingEnabled).
 */
public class AndroidLog
{
	/**
	 * volatile, so a change made on one thread is seen by logging calls on other threads.
	 */
	private static volatile boolean sEnabled = true;

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static boolean isLoggingEnabled() {
		return sEnabled;
	}

	/**
	 * Writes a record with the given priority; a throwable's stack trace is appended to the message.
	 */
	public static int println(int priority, String tag, String msg, Throwable tr) {
		if (!sEnabled) {
			// Returns 0 when disabled, because nothing is written.
			return 0;
		}
		// A null message or tag becomes an empty string before reaching android.util.Log.
		String text = msg == null ? "" : msg;
		if (tr != null) {
			// The trace goes on its own line after the message: msg "x" with an exception logs
			// "x", a newline, then the stack trace.
			text = text + '\n' + android.util.Log.getStackTraceString(tr);
		}
		return android.util.Log.println(priority, tag == null ? "" : tag, text);
	}

	public static int v(String tag, String msg) {
		return println(android.util.Log.VERBOSE, tag, msg, null);
	}

	public static int d(String tag, String msg) {
		return println(android.util.Log.DEBUG, tag, msg, null);
	}

	public static int d(String tag, String msg, Throwable tr) {
		return println(android.util.Log.DEBUG, tag, msg, tr);
	}

	public static int i(String tag, String msg) {
		return println(android.util.Log.INFO, tag, msg, null);
	}

	public static int w(String tag, String msg) {
		return println(android.util.Log.WARN, tag, msg, null);
	}

	public static int w(String tag, String msg, Throwable tr) {
		return println(android.util.Log.WARN, tag, msg, tr);
	}

	public static int e(String tag, String msg) {
		return println(android.util.Log.ERROR, tag, msg, null);
	}

	public static int e(String tag, String msg, Throwable tr) {
		return println(android.util.Log.ERROR, tag, msg, tr);
	}
}
