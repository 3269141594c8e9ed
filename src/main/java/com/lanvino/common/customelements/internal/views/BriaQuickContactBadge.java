/*
 * Contact badge that, on each click, notifies an optional listener, switches the call intercept
 * setting to Always through a settings controller, and then performs the standard badge click. The
 * intercept value found before the first switch is kept in a static field shared by all badges.
 */
package com.lanvino.common.customelements.internal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.QuickContactBadge;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EInterceptType;
import com.lanvino.common.util.Log;

/**
 * Contact badge that sets the "intercept" setting to "always" when clicked.
 */

public class BriaQuickContactBadge extends QuickContactBadge {

    /*
     * Intercept value saved before it is switched to 'always'.
     */
    public static EInterceptType initialValue = null;

    private final String LOG = BriaQuickContactBadge.class.getSimpleName();

    private ISettingsCtrlActions mSettings;
    private BadgeClickListener mBadgeClickListener;

    public interface BadgeClickListener {
        void onBadgeClick(final View v);
    }

    public BriaQuickContactBadge(Context context) {
        this(context, null);
    }

    public BriaQuickContactBadge(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BriaQuickContactBadge(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSettingsController(ISettingsCtrlActions settings) {
        mSettings = settings;
    }

    public void setBadgeClickListener(BadgeClickListener onClick) {
        mBadgeClickListener = onClick;
    }

    public void turnIntercepting(boolean enable) {
        // Without a controller set through setSettingsController, the click only logs, and nothing
        // is saved or changed.
        if (settingsAreUnavailable()) {
            Log.w(LOG, "Settings is unavailable.");
            return;
        }

        // Saved only while the static field is null, so later clicks do not overwrite the original
        // value with Always; nothing here restores or resets it.
        if (initialValue == null) {
            initialValue = (EInterceptType) mSettings.getEnum(ESetting.CallIntercept, EInterceptType.class);
        }
        mSettings.set(ESetting.CallIntercept, EInterceptType.Always);
    }

    private boolean settingsAreUnavailable() {
        return mSettings == null;
    }

    @Override
    public void onClick(View v) {
        if (mBadgeClickListener != null) {
            mBadgeClickListener.onBadgeClick(v);
        }

        turnIntercepting(true);

        super.onClick(v);
    }
}
