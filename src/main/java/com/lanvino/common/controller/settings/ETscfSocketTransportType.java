package com.lanvino.common.controller.settings;

/**
 * Transport of tunnelled media; ordinals follow the SDK numbering.
 */
public enum ETscfSocketTransportType {
    UDP,
    TCP,
    TLS,
    DTLS;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static ETscfSocketTransportType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (ETscfSocketTransportType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No ETscfSocketTransportType " + name);
    }
}
