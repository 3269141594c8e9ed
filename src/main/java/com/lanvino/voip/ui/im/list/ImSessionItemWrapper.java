/*
 * Lazily looks up and caches the child views of one IM session list row, so a list adapter can
 * keep one wrapper per row view and avoid repeated findViewById searches. Each getter searches the
 * base view only while its cached field is still null, and keeps whatever it finds. That includes
 * null when the layout lacks that id, and a null result is looked up again on the next call.
 */
package com.lanvino.voip.ui.im.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

public class ImSessionItemWrapper
{
    /**
     * Row view whose subtree every getter searches; all cached views belong to it.
     */
    private View mBaseView;
    private ImageView mContactPresence;
    private ImageView mJoynIcon;
    private TextView mUnreadMessages;
    private TextView mContactFirstName;
    private TextView mContactLastName;
    private TextView mContactStatus;
    private TextView mLastMessage;

    public ImSessionItemWrapper( View aBaseView )
    {
        mBaseView = aBaseView;
    }

    public ImageView getContactPresence()
    {
        if( mContactPresence == null )
        {
            mContactPresence = (ImageView)mBaseView
                .findViewById( R.id.im_session_item_ivContactPresence );
        }
        return mContactPresence;
    }

    public ImageView getJoynIcon()
    {
        if( mJoynIcon == null )
        {
            mJoynIcon = (ImageView)mBaseView.findViewById( R.id.im_session_item_ivRcs );
        }
        return mJoynIcon;
    }

    public TextView getUnreadMessages()
    {
        if( mUnreadMessages == null )
            mUnreadMessages = (TextView)mBaseView
                .findViewById( R.id.im_session_item_tvUnreadMessages );
        return mUnreadMessages;
    }

    public TextView getContactFirstName()
    {
        if( mContactFirstName == null )
            mContactFirstName = (TextView)mBaseView.findViewById( R.id.im_session_item_first_name );
        return mContactFirstName;
    }

    public TextView getContactLastName()
    {
        if( mContactLastName == null )
            mContactLastName = (TextView)mBaseView.findViewById( R.id.im_session_item_last_name );
        return mContactLastName;
    }

    /**
     * Caches the last-message text view in the mContactStatus field, while getLastMessageDate
     * below uses mLastMessage, so the two getters never share a field.
     */
    public TextView getLastMessageText()
    {
        if( mContactStatus == null )
            mContactStatus = (TextView)mBaseView
                .findViewById( R.id.im_session_item_tvLastMessageText );
        return mContactStatus;
    }

    public TextView getLastMessageDate()
    {
        if( mLastMessage == null )
            mLastMessage = (TextView)mBaseView.findViewById( R.id.im_session_item_tvLastMessageDate );
        return mLastMessage;
    }

}
