package com.lanvino.voip.ui.v2.settings.core;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.util.AttributeSet;

/**
 * Check box preference of the v2 settings screens. Its value lives in the app settings, which the
 * screens read and write through the preference's key, so nothing is persisted here.
 */
public class CpcCheckBoxPreference extends CheckBoxPreference {

    public CpcCheckBoxPreference(Context context) {
        super(context);
    }

    public CpcCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CpcCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean shouldPersist() {
        return false;
    }
}
