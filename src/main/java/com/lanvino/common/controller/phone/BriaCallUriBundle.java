/*
 * Parses a call intent's data URI once, in the constructor, into the number plus account, display
 * name, dial and video values that the getters only read back. A missing data URI or
 * scheme-specific part throws, so no half-filled object is built. The query is split off the
 * number first, then the number is cleaned and the parameters decoded; last, the intent's action
 * may force dialing.
 */
package com.lanvino.common.controller.phone;

import android.content.Intent;
import android.net.Uri;

import java.net.URLDecoder;

/**
 * The call an intent asks for, read from its URI ("scheme:number?param&param=value", for example
 * "cpctel:5551234?dial"): the number, and the optional parameters account, displayname, dial and
 * video. A call action (ACTION_CALL and the like) always dials. Throws when the intent has no URI.
 */
public class BriaCallUriBundle {

	private final String mCleanNumber;
	private String mAccount;
	private String mDisplayName;
	private boolean mDial;
	private boolean mVideo;

	public BriaCallUriBundle(Intent intent) throws Exception {
		Uri uri = intent.getData();
		if (uri == null) {
			throw new Exception("Intent has no call URI");
		}
		String part = uri.getSchemeSpecificPart();
		if (part == null) {
			throw new Exception("Call URI has no number");
		}
		String query = null;
		// For an opaque URI such as "cpctel:555?dial" the query stays inside the scheme-specific
		// part, so it is cut at the first '?'; the encoded query is only a fallback.
		int q = part.indexOf('?');
		if (q >= 0) {
			query = part.substring(q + 1);
			part = part.substring(0, q);
		} else if (uri.getEncodedQuery() != null) {
			query = uri.getEncodedQuery();
		}
		while (part.startsWith("/")) {
			part = part.substring(1);
		}
		String number = part;
		// Addresses containing '@' are kept as written; other numbers lose spaces, dashes,
		// parentheses and dots, so "(555) 123-4567" becomes "5551234567".
		if (!number.contains("@")) {
			number = number.replaceAll("[\\s\\-().]", "");
		}
		mCleanNumber = number;

		if (query != null) {
			for (String param : query.split("&")) {
				int eq = param.indexOf('=');
				String name = (eq < 0 ? param : param.substring(0, eq)).trim().toLowerCase();
				String value = eq < 0 ? null : URLDecoder.decode(param.substring(eq + 1), "UTF-8");
				if (name.equals("dial")) {
					// A bare "dial", "true" in any case, or "1" sets the flag; "yes" or "0" clear
					// it, and a later repeat of the name wins.
					mDial = value == null || Boolean.parseBoolean(value) || value.equals("1");
				} else if (name.equals("video")) {
					mVideo = value == null || Boolean.parseBoolean(value) || value.equals("1");
				} else if (name.equals("account")) {
					mAccount = value;
				} else if (name.equals("displayname") || name.equals("name")) {
					mDisplayName = value;
				}
			}
		}
		String action = intent.getAction();
		if (action != null && (action.equals(Intent.ACTION_CALL) || action.equals("android.intent.action.CALL_PRIVILEGED")
				|| action.endsWith(".action.CALL") || action.endsWith(".action.CALL_NATIVE_PROMPT"))) {
			mDial = true;
		}
	}

	public String getCleanNumber() {
		return mCleanNumber;
	}

	public String getAccount() {
		return mAccount;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public boolean getDial() {
		return mDial;
	}

	public boolean getVideo() {
		return mVideo;
	}
}
