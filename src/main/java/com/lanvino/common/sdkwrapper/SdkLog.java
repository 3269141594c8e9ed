/*
 * Builds a debug line such as "CallManager.hold(3, true)" by finding the caller's frame in the
 * current stack trace and then appending each argument through StringBuilder.append.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.util.Log;

/**
 * Traces calls into the SDK wrapper: logs the calling class and method with the arguments it got.
 */
public class SdkLog {

	private static final String LOG_TAG = "SdkLog";

	public static void logArgs(Object... args) {
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		String caller = "?";
		for (int i = 0; i < stack.length; i++) {
			// The frame right after the first SdkLog frame is taken as the caller; if no such
			// frame exists, the name stays "?".
			if (stack[i].getClassName().equals(SdkLog.class.getName()) && i + 1 < stack.length) {
				StackTraceElement element = stack[i + 1];
				String className = element.getClassName();
				caller = className.substring(className.lastIndexOf('.') + 1) + "." + element.getMethodName();
				break;
			}
		}
		StringBuilder sb = new StringBuilder(caller).append('(');
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				sb.append(args[i]);
			}
		}
		Log.d(LOG_TAG, sb.append(')').toString());
	}
}
