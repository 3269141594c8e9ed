package com.lanvino.common.controller.settings.branding;

/**
 * Transport of the tunnel (TSM) connection; ordinals follow the SDK numbering, TCP first.
 */
public enum ETsmTransportType {
    TCP,
    UDP,
    TLS,
    DTLS;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static ETsmTransportType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (ETsmTransportType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No ETsmTransportType " + name);
    }
}
