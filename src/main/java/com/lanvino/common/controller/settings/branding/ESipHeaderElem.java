package com.lanvino.common.controller.settings.branding;

/**
 * Fields of a custom SIP header entry.
 */
public enum ESipHeaderElem {
    Name,
    Value,
    Methods,
    Headers,
    Action;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static ESipHeaderElem valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (ESipHeaderElem value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No ESipHeaderElem " + name);
    }
}
