package com.lanvino.common.controller.settings.branding;

import android.view.View;

/**
 * Visibility of a branded GUI element: shown and editable, shown read-only, or hidden.
 */
public enum EGuiVisibility {
    Enabled(false, false),
    Readonly(false, true),
    Hidden(true, false);

    private final boolean mHidden;
    private final boolean mReadonly;

    EGuiVisibility(boolean hidden, boolean readonly) {
        mHidden = hidden;
        mReadonly = readonly;
    }

    public boolean getHidden() {
        return mHidden;
    }

    public boolean getReadonly() {
        return mReadonly;
    }

    /**
     * Hidden wins over read-only.
     */
    public static EGuiVisibility get(boolean hidden, boolean readonly) {
        if (hidden)
            return Hidden;
        return readonly ? Readonly : Enabled;
    }

    /**
     * Applies the visibility to a view: Hidden makes it GONE, Readonly shows it disabled,
     * Enabled shows it enabled. A null view or visibility leaves the view unchanged.
     */
    public static void assignVisibility(View view, EGuiVisibility visibility) {
        if (view == null || visibility == null)
            return;
        if (visibility == Hidden) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setEnabled(visibility == Enabled);
        }
    }

    public static EGuiVisibility valueOfIgnoreCase(String name) {
        if (name == null)
            throw new IllegalArgumentException();
        for (EGuiVisibility value : values()) {
            if (value.name().equalsIgnoreCase(name.trim()))
                return value;
        }
        throw new IllegalArgumentException("No EGuiVisibility " + name);
    }
}
