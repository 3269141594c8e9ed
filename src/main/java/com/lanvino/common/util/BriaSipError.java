package com.lanvino.common.util;

import java.util.Locale;

/**
 * A SIP error response (status code and reason phrase) turned into text for the user.
 */
public class BriaSipError
{
	private static final String KEY_PREFIX = "tSipErr_";

	private final int mCode;
	private final String mReason;

	public BriaSipError(int code, String reason) {
		mCode = code;
		mReason = reason == null ? "" : reason;
	}

	/**
	 * With branding, the branded text for the code (string "tSipErr_&lt;code&gt;"), else the one
	 * for the reason ("tSipErr_&lt;REASON&gt;"); when the build has neither, the key of the code
	 * is returned. Without branding, the reason phrase as received.
	 */
	public String getUserMsg(boolean branded) {
		if (!branded)
			return mReason;
		String codeKey = KEY_PREFIX + mCode;
		if (Utils.getResourceStringId(codeKey) != 0)
			return Utils.getResourceString(codeKey);
		if (mReason.length() > 0) {
			String reasonKey = KEY_PREFIX + mReason.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9]+", "_");
			if (Utils.getResourceStringId(reasonKey) != 0)
				return Utils.getResourceString(reasonKey);
		}
		return codeKey;
	}
}
