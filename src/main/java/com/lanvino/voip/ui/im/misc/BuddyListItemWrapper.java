/*
 * Lazily looks up and caches the presence icon, the first and last name views and the RCS icon of
 * one buddy list row; BuddyListAdapter keeps it as the row's tag. Each getter searches the base
 * view only while its field is null, so a view missing from the layout is searched again on each
 * call.
 */
package com.lanvino.voip.ui.im.misc;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

public class BuddyListItemWrapper
{
    private View mBaseView;
    private ImageView mPresenceImage;
    private TextView mBuddyFirstName;
    private TextView mBuddyLastName;
    private ImageView mRcsIcon;

    public BuddyListItemWrapper( View aBaseView )
    {
        mBaseView = aBaseView;
    }

    public ImageView getPresenceImage()
    {
        if( mPresenceImage == null )
        {
            mPresenceImage = (ImageView)mBaseView.findViewById( R.id.iv_presence_status );
        }
        return mPresenceImage;
    }

    public TextView getBuddyFirstName()
    {
        if( mBuddyFirstName == null )
            mBuddyFirstName = (TextView)mBaseView.findViewById( R.id.tv_buddy_first_name );
        return mBuddyFirstName;
    }

    public TextView getBuddyLastName()
    {
        if( mBuddyLastName == null )
            mBuddyLastName = (TextView)mBaseView.findViewById( R.id.tv_buddy_last_name );
        return mBuddyLastName;
    }

    public ImageView getRcsImage()
    {
        if( mRcsIcon == null )
        {
            mRcsIcon = (ImageView)mBaseView.findViewById( R.id.iv_rcs_status );
        }
        return mRcsIcon;
    }

}
