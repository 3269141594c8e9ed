package com.lanvino.common.controller.settings.branding;

/**
 * Fields of one dial plan rule.
 */
public enum EDialPlanElem {
    Match,
    NumberToTest,
    Remove,
    Add;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EDialPlanElem valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EDialPlanElem value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EDialPlanElem " + name);
    }
}
