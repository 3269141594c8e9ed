package com.lanvino.common.controller.settings.branding;

/**
 * Media kind of a codec.
 */
public enum EMediaType {
    Audio,
    Video;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EMediaType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EMediaType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EMediaType " + name);
    }
}
