package com.lanvino.common.controller.settings.branding;

/**
 * Which presence subscription requests are accepted without asking.
 */
public enum EAutoAcceptRequestType {
    NEVER,
    SAME_DOMAIN,
    ALWAYS;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EAutoAcceptRequestType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EAutoAcceptRequestType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EAutoAcceptRequestType " + name);
    }
}
