/*
 * Lists the SIP transport choices and resolves a name to a constant ignoring case, throwing
 * IllegalArgumentException for null or unmatched text.
 */
package com.lanvino.common.controller.settings.branding;

public enum ESipTransportType {
	UDP,
	TCP,
	TLS,
	AUTO;
	
	public static ESipTransportType valueOfIgnoreCase(String val) {
		if (null == val)
			throw new IllegalArgumentException();
		for (ESipTransportType value : ESipTransportType.values()) {
			if (value.name().equalsIgnoreCase(val))
				return value;
		}
		throw new IllegalArgumentException();
	}
}
