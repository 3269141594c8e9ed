/*
 * Holds the views of one status row for ImPresenceStatusAdapter. Each getter looks its view up on
 * first use and caches it. A recycled row then reuses the found views through its tag instead of
 * searching the row again on every bind.
 */
package com.lanvino.voip.ui.im.presence;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

class PresenceStatusItemWrapper 
{
    /**
     * The inflated row that every lookup searches.
     */
    private View mBaseView;
    private ImageView mPresenceStatusImage;
    private TextView mPresenceStatusText;
    private ImageView mPresenceStatusSelected;
    
    public PresenceStatusItemWrapper(View aBaseView)
    {
        mBaseView = aBaseView;
    }
    
    /**
     * The getters each follow the same pattern: look up once, then return the cached view.
     */
    public ImageView getPresenceImage()
    {
        if (mPresenceStatusImage == null)
        {
            mPresenceStatusImage = (ImageView)mBaseView.findViewById(R.id.im_personal_status_item_ivStatus);
        }
        return mPresenceStatusImage;
    }
    
    public TextView getPresenceText()
    {
        if (mPresenceStatusText == null)
        {
            mPresenceStatusText = (TextView)mBaseView.findViewById(R.id.im_personal_status_item_tvStatusName);
        }
        return mPresenceStatusText;
    }
    
    public ImageView getSelectedImage()
    {
        if (mPresenceStatusSelected == null)
        {
            mPresenceStatusSelected = (ImageView)mBaseView.findViewById(R.id.im_personal_status_item_ivSelected);
        }
        return mPresenceStatusSelected;
    }
}
