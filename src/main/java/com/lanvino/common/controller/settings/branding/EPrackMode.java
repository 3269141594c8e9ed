package com.lanvino.common.controller.settings.branding;

/**
 * Reliable provisional responses (RFC 3262) use.
 */
public enum EPrackMode {
    Disabled,
    Supported,
    Required;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EPrackMode valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EPrackMode value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EPrackMode " + name);
    }
}
