package com.lanvino.common.controller.settings.branding;

/**
 * TLS/SSL protocol version used for SIP over TLS.
 */
public enum ESslTransportType {
    SslNone,
    SslV2,
    SslV3,
    SslV1_0,
    TlsV1_1,
    TlsV1_2,
    SslHighest;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static ESslTransportType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (ESslTransportType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No ESslTransportType " + name);
    }
}
