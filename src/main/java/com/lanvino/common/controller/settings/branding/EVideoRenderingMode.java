package com.lanvino.common.controller.settings.branding;

/**
 * How video is fitted into its surface; ordinals are passed to the renderer.
 */
public enum EVideoRenderingMode {
    CenterCrop,
    CenterInside,
    Custom;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EVideoRenderingMode valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EVideoRenderingMode value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EVideoRenderingMode " + name);
    }
}
