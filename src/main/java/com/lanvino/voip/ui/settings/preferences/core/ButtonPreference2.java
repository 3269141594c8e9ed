/*
 * A preference displayed as a single button whose layout is inflated once in the constructor and
 * reused by onCreateView. A click first notifies the standard OnPreferenceClickListener, then the
 * optional IButtonPreferenceListener with the preference key. No value is ever persisted.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lanvino.common.util.Log;
import com.lanvino.voip.R;

public class ButtonPreference2 extends Preference implements View.OnClickListener {

    // ==================
    // Local Data Members
    // ==================
    private final static String LOG_TAG = "ButtonPreference2";
    private Button mButton;
    private ViewGroup mInflatedLayout;
    /**
     * This listener is set through setOnPreferenceButtonClick. While it is null, only the standard
     * preference click listener hears clicks.
     */
    IButtonPreferenceListener mListener = null;

    // ================
    // Public Interface
    // ================
    public ButtonPreference2(Context aoContext, AttributeSet aoAttrs) {
        super(aoContext, aoAttrs);
        // The view is inflated with no parent, so it takes layout params only when the preference
        // list adds it.
        mInflatedLayout = (ViewGroup) View.inflate(aoContext, R.layout.button_pref, null);
        mButton = (Button) mInflatedLayout.findViewById(R.id.btnPreference);
        mButton.setOnClickListener(this);
        // The button first shows the preference title from the XML attributes; setText can replace
        // it later.
        mButton.setText(getTitle());
    }

    @Override
    protected View onCreateView(ViewGroup aoParent) {
        // The same inflated view is returned on every call, so the button and its click wiring are
        // shared across binds.
        return mInflatedLayout;
    }

    public void setText(String aoText) {
        mButton.setText(aoText);
    }

    public void onClick(View v) {
        // Either listener may be absent, and each is called only when it is set. The standard
        // listener runs before the key-based one.
        final OnPreferenceClickListener loOnClickListener = getOnPreferenceClickListener();

        if (loOnClickListener != null)
            loOnClickListener.onPreferenceClick(this);

        if (mListener != null)
            mListener.onButtonPreferenceClick(getKey());

        Log.d(LOG_TAG, "ButtonPreference2 clicked");
    }

    public void setOnPreferenceButtonClick(IButtonPreferenceListener aoListener) {
        mListener = aoListener;
    }
    @Override
    protected boolean shouldPersist() {
        // Returning false means clicks never write anything to SharedPreferences.
        return false;
    }
}
