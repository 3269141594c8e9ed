/*
 * Enumerates the call states a call monitor box can show, each with a vertical bar color, an icon
 * background color and an icon drawable name. The color strings are parsed once, when the enum
 * constants are first initialized. The hover color is the bar color lightened through the shared
 * Coloring instance, or the bar color itself when Coloring cannot be obtained yet.
 * getIconBackground combines the icon back color with that hover color, and getIcon resolves the
 * drawable by name on each call.
 */
package com.lanvino.common.controller.callmonitor.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.Utils;

public enum EPhoneBoxCallState {
    /**
     * The arguments are the bar color, the icon background color and the icon drawable name. A
     * malformed color string would make Color.parseColor throw and fail class initialization.
     */
    ACTIVE_LOCAL("#D32F2F", "#D32F2F", "ic_call_red"),
    ACTIVE_REMOTE("#252525", "#252525", "ic_bargein"),
    ACTIVE_REMOTE_NO_ACTION("#252525", "#F0F0F0", "transparent"),
    PARKED("#00BDF4", "#00BDF4", "ic_pickup_parked"),
    PARKED_NO_ACTION("#00BDF4", "#F0F0F0", "transparent"),
    INCOMING("#8BD85B", "#8BD85B", "ic_call_green"),
    EXCLUSIVE("#F0F0F0", "#F0F0F0", "transparent"),
    BAR_ONLY_GREEN("#8BD85B", "#F0F0F0", "transparent"),
    LOCAL_HOLD("#FFA500", "#F0F0F0", "transparent"),
    REMOTE_HOLD("#AEAEAE", "#F0F0F0", "transparent"),
    UNAVAILABLE("#EEEEEE", "#EEEEEE", "transparent");

    private String mBarColorCode;
    private String mIconResourceId;
    private int mVerticalBarColor;
    private int mIconBackColor;
    private int mHoverColor;
    private Coloring mColoring;


    private EPhoneBoxCallState(String barColorCode, String iconColorCode, String iconResourceId) {
        mBarColorCode = barColorCode;
        mIconResourceId = iconResourceId;
        mVerticalBarColor = Color.parseColor(mBarColorCode);
        mIconBackColor = Color.parseColor(iconColorCode);
        try {
            mColoring = Coloring.get();
            // This runs only once, during enum initialization, so the hover color reflects
            // whatever Coloring is active at first use of the enum and is never recomputed.
            mHoverColor = mColoring.lightenColor(getBarColor());
        } catch (IllegalStateException e) {
            // With this fallback, hovering shows no visible color change.
            mHoverColor = mVerticalBarColor;
            // Coloring is not available yet; mColoring stays null, so
            // getIconBackground() will fail with a null pointer exception
        }
    }

    public int getBarColor() {
        return mVerticalBarColor;
    }

    public int getIconBackColor() {
        return mIconBackColor;
    }

    public int getHoverColor() {
        return mHoverColor;
    }

    public Drawable getIconBackground() {
        return mColoring.createBackgroundDrawable(getIconBackColor(),
                mHoverColor, getIconBackColor(), true);
    }

    public Drawable getIcon() {
        return Utils.getResourceDrawable(mIconResourceId);
    }

    @Override
    public String toString() {
        // For example, PARKED prints as "PARKED #00BDF4".
        return name() + " " + mBarColorCode;
    }
}
