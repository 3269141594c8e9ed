/*
 * Provides a base dialog that inflates a shared layout with a title, a content area and two text
 * buttons, and routes clicks on those buttons to two hooks that each subclass implements. The
 * constructor inflates and installs the layout, and the getters find each child view in it on
 * first use and then cache it. onClick compares the clicked view's id with each button's id, so a
 * subclass that registers this dialog as the buttons' click listener gets onFirstButtonClick or
 * onSecondButtonClick.
 */
package com.lanvino.voip.ui.base.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.voip.R;

public abstract class AbstractBasicDialog extends Dialog implements OnClickListener{
	@SuppressWarnings("unused")
	private static final String LOG_TAG = AbstractBasicDialog.class.getSimpleName();
	
	protected abstract void onFirstButtonClick();
	protected abstract void onSecondButtonClick();
	
	private ViewGroup mLayout;
	private TextView mFirstButton;
	private TextView mSecondButton;
	private TextView mTitle;
	private LinearLayout mContent;
	
	public AbstractBasicDialog( Context context ) {
		super(context, R.style.ThemeDialogCustom);
		
		// Window features must be requested before setContentView below, because the platform
		// rejects a feature request once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		
		mLayout = (ViewGroup)View.inflate( context, R.layout.bria_base_dialog, null );
		setContentView( mLayout );
	}

	@Override
	public void onClick(View v) {
		// The ids are compared through the getters, so the button views are looked up here if
		// nothing has fetched them yet; a click on any other view matches neither branch and is
		// ignored.
		if (v.getId() == getFirstButton().getId()) {
			onFirstButtonClick();
		} else if (v.getId() == getSecondButton().getId()) {
			onSecondButtonClick();
		}
	}
	
	
	public ViewGroup getLayout() {
        if( mLayout == null )
            mLayout = (ViewGroup)View.inflate( getContext(), R.layout.bria_base_dialog, null );
        return mLayout;
    }
    public TextView getFirstButton() {
        if( mFirstButton == null )
            mFirstButton = (TextView)getLayout().findViewById( R.id.bria_base_dialog_button_first );
        
        return mFirstButton;
    }
    
    public TextView getSecondButton() {
        if( mSecondButton == null )
            mSecondButton = (TextView)getLayout().findViewById( R.id.bria_base_dialog_button_second );
        return mSecondButton;
    }
    
    public LinearLayout getContent(){
        if( mContent == null )
            mContent = (LinearLayout)getLayout().findViewById( R.id.bria_base_dialog_content );
        return mContent;
    }
    
    public TextView getTitle(){
        if( mTitle == null )
            mTitle = (TextView)getLayout().findViewById( R.id.bria_base_dialog_header_text );
        return mTitle;
    }
}
