package com.lanvino.common.controller.settings.branding;

/**
 * Origin of an account template: the generic ones, brand-specific ones from the branding file, provisioned ones and ones fetched from the ITSP server.
 */
public enum EAccTemplateType {
    Generic,
    Branded,
    Provisioned,
    Itsp,
    /** A list heading among the templates, not a template of its own. */
    SectionHeader;

    /**
     * Case-insensitive lookup by constant name; null or no match throws IllegalArgumentException.
     */
    public static EAccTemplateType valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EAccTemplateType value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EAccTemplateType " + name);
    }
}
