package com.lanvino.common.controller.settings.branding;

/**
 * Flipping applied to a rendered video surface; ordinals are passed to the renderer.
 */
public enum EVideoFlippingMode {
    None,
    Horizontal,
    Vertical;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EVideoFlippingMode valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EVideoFlippingMode value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EVideoFlippingMode " + name);
    }
}
