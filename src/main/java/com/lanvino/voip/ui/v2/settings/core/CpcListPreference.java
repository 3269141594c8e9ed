package com.lanvino.voip.ui.v2.settings.core;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

/**
 * List preference of the v2 settings screens: the summary shows the chosen entry. Its value lives
 * in the app settings, which the screens read and write through the preference's key.
 */
public class CpcListPreference extends ListPreference {

    public CpcListPreference(Context context) {
        super(context);
    }

    public CpcListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CpcListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        CharSequence entry = getEntry();
        setSummary(entry != null ? entry.toString().replace("%", "%%") : null);
    }

    @Override
    protected boolean shouldPersist() {
        return false;
    }
}
