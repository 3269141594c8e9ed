package com.lanvino.common.controller.settings.branding;

/**
 * What the remote party hears while a native GSM call interrupts a VoIP call.
 */
public enum ENativeCallInterruption {
    Silence,
    Tones,
    Announcement;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static ENativeCallInterruption valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (ENativeCallInterruption value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No ENativeCallInterruption " + name);
    }
}
