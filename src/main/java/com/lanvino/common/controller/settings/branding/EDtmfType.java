package com.lanvino.common.controller.settings.branding;

/**
 * How DTMF digits are sent: RFC 2833 events, in-band audio or SIP INFO.
 */
public enum EDtmfType {
    RFC,
    INBAND,
    SIP;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EDtmfType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EDtmfType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EDtmfType " + name);
    }
}
