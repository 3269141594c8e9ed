package com.lanvino.common.controller.settings.branding;

/**
 * What happens to an incoming call that is disposed of; ordinals are passed to the call manager.
 */
public enum ECallDispositionMode {
    sendVM,
    callForward,
    pushCell;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static ECallDispositionMode valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (ECallDispositionMode value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No ECallDispositionMode " + name);
    }
}
