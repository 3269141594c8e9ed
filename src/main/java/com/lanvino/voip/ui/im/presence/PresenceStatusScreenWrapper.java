/*
 * Gives ImStatusChangeScreen lazy, cached access to the views of its layout: the action bar, the
 * note caption, the note container, the note field and the delete-note button. Each getter
 * searches the base view only on its first call and keeps the result. Later calls from the
 * constructor, onCreate, the text watcher and publishing then share one view instance.
 */
package com.lanvino.voip.ui.im.presence;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

class PresenceStatusScreenWrapper 
{
    /**
     * The screen's root layout; all lookups search within it.
     */
    private View mBaseView;
    private View mFakeActionBar;
    private TextView mPresenceStatusCaption;
    private EditText mPresenceStatusText;
    private FrameLayout mCustomNoteContainer;
    private ImageView mDeleteCustomNoteBtn;

    
    public PresenceStatusScreenWrapper(View aBaseView)
    {
        mBaseView = aBaseView;
    }
    
    public View getFakeActionBar()
    {
        if (mFakeActionBar == null)
        {
            mFakeActionBar = mBaseView.findViewById(R.id.im_personal_status_topActionBar);
        }
        return mFakeActionBar;
    }
    
    /**
     * The caption and the container below are hidden or shown together in onCreate, depending on
     * whether notes are available.
     */
    public TextView getPresenceStatusCaption()
    {
        if (mPresenceStatusCaption == null)
        {
        	mPresenceStatusCaption = (TextView)mBaseView.findViewById(R.id.im_personal_status_tvPresenceNote);
        }
        return mPresenceStatusCaption;
    }
    
    public FrameLayout getCustomNoteContainer() {
        if(mCustomNoteContainer == null){
            mCustomNoteContainer = (FrameLayout) mBaseView.findViewById(R.id.im_personal_status_flCustNoteContainer);
        }
        return mCustomNoteContainer;
    }
    
    /**
     * The same EditText carries the listeners, the length check and the text that is published.
     */
    public EditText getPresenceStatusText()
    {
        if (mPresenceStatusText== null)
        {
        	mPresenceStatusText = (EditText)mBaseView.findViewById(R.id.im_personal_status_etStatusMessage);
        }
        return mPresenceStatusText;
    }
    
    /**
     * Its id is also what the screen's onClick compares against to recognize a tap on this button.
     */
    public ImageView getDeleteCustomNoteButton()
    {
        if (mDeleteCustomNoteBtn == null)
        {
            mDeleteCustomNoteBtn = (ImageView)mBaseView.findViewById(R.id.im_personal_status_ivDelCustNote);
        }
        return mDeleteCustomNoteBtn;
    }
}
