package com.lanvino.common.controller.settings.branding;

/**
 * SRTP use for calls.
 */
public enum EEncryptAudio {
    Never,
    Optionally,
    BestEffort,
    Always;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EEncryptAudio valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EEncryptAudio value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EEncryptAudio " + name);
    }
}
