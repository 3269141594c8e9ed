/*
 * Relays search box text to a BuddyListAdapter filter and toggles a clear button to match. Both
 * targets are set after construction and may stay null, in which case that part is skipped.
 */
package com.lanvino.voip.ui.im.misc;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class DialogSearchWatcher implements TextWatcher
{
    
    private BuddyListAdapter dialogAdapter;
    private View clearButton;

    @Override
    public void beforeTextChanged( CharSequence s, int start, int count, int after )
    {
    }

    @Override
    public void onTextChanged( CharSequence aFilterText, int start, int before, int count )
    {
        // Trims the text, so input of only spaces clears the filter and hides the clear button
        // just like empty input.
        String filter = aFilterText == null ? "" : aFilterText.toString().trim();
        if( !filter.isEmpty() )
        {
            if( dialogAdapter != null )
                dialogAdapter.setSearchFilter( filter );
            if( clearButton != null )
                clearButton.setVisibility( View.VISIBLE );
        }
        else
        {
            if( dialogAdapter != null )
                dialogAdapter.setSearchFilter( "" );
            if( clearButton != null )
                clearButton.setVisibility( View.GONE );
        }
    }
    
    @Override
    public void afterTextChanged( Editable s )
    {
    }


    public void setClearButton( View clear )
    {
        clearButton = clear;
        
    }

    public void setAdapter( BuddyListAdapter adapter )
    {
        dialogAdapter = adapter;
        
    }

}
