/*
 * Holds a boolean setting; getValue unboxes the stored value and throws if it is null.
 */
package com.lanvino.common.controller.settings.types;

/**
 * Boolean setting value.
 */
public class SettingBoolean extends SimpleSettingValue {

    public SettingBoolean() {
        super(SettingType.Boolean());
    }

    public boolean getValue() {
        return (Boolean) mValue;
    }
}
