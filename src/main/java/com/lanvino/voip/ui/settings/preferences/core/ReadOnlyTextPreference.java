/*
 * Shows one inflated TextView in place of the normal preference row and stores nothing. The view
 * is inflated once in the constructor and returned from every onCreateView, so setText changes the
 * same view the list displays.
 */
package com.lanvino.voip.ui.settings.preferences.core;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvino.voip.R;

public class ReadOnlyTextPreference extends Preference {
    
    private TextView mTextView;

    public ReadOnlyTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        // Inflated with no parent, so the list attaches it when onCreateView hands it back.
        mTextView = (TextView)View.inflate(context, R.layout.read_only_text_pref, null);
    }
    
    @Override
    protected View onCreateView(ViewGroup parent) {

        return mTextView;
    }
    
    public void setText( String s){
        mTextView.setText(s);        
    }

    @Override
    protected boolean shouldPersist() {
        return false;
    }

}
