package com.lanvino.common.controller.settings.branding;

/**
 * When the battery saver (no background registration keep-alive) applies.
 */
public enum EBatterySaverMode {
    Never,
    MobileNetwork,
    Always;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EBatterySaverMode valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EBatterySaverMode value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EBatterySaverMode " + name);
    }
}
