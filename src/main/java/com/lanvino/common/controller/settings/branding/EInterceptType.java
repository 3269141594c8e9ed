package com.lanvino.common.controller.settings.branding;

/**
 * Whether calls dialled from the native dialer are taken over always, after asking, or never.
 */
public enum EInterceptType {
    Never,
    Ask,
    Always;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EInterceptType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EInterceptType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EInterceptType " + name);
    }
}
