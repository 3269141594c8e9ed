package com.lanvino.common.util;

import java.util.regex.Pattern;

/**
 * Decides which native (SIP stack) log messages also go to the simplified log: those carrying
 * a SIP request line or status line.
 */
public class SimplifiedLogFilter
{
	private static final Pattern SIP_START_LINE = Pattern.compile(
			"(^|\\n)\\s*(SIP/2\\.0 \\d{3}|[A-Z]+ sips?:\\S+ SIP/2\\.0)");

	public static boolean filterPasses(String msg) {
		return msg != null && SIP_START_LINE.matcher(msg).find();
	}
}
