package com.lanvino.common.controller.settings.branding;

/**
 * IP version used for SIP signalling.
 */
public enum EIpVersionType {
    IPv4,
    IPv6,
    AutoPreferV4,
    AutoPreferV6;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EIpVersionType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EIpVersionType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EIpVersionType " + name);
    }
}
