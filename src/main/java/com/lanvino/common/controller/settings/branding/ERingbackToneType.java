package com.lanvino.common.controller.settings.branding;

/**
 * Ringback tone played while an outgoing call rings: North American, UK or European cadence.
 */
public enum ERingbackToneType {
    US,
    UK,
    EU;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static ERingbackToneType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (ERingbackToneType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No ERingbackToneType " + name);
    }
}
