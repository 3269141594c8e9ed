/*
 * Supplies the presence statuses the user can pick from and draws each as a row with an icon, a
 * label and a check mark on the selected row. The constructor fixes the status array once, from
 * settings flags and whether any IM account is active. The selected index mSelectedItem is shared
 * between getView, which draws the check mark, and getSelectedItem, which the screen reads when
 * publishing. Both setters call notifyDataSetChanged so the list redraws the check mark.
 */
package com.lanvino.voip.ui.im.presence;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

class ImPresenceStatusAdapter extends BaseAdapter
{
    /**
     * Chosen once in the constructor and never replaced, so later settings changes don't alter the
     * list for this adapter.
     */
    private Presence.EPresenceStatus[] mData;
    private MainActivity mMainActivity;
    /**
     * Index into mData of the checked row. It starts at 0, the first status of whichever list was
     * built.
     */
    private int mSelectedItem = 0;

    public ImPresenceStatusAdapter(MainActivity aMainActivity)
    {
        mMainActivity = aMainActivity;
        
        // All three flags are read only here, when the adapter is built.
        boolean genbandEnabled = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().genbandEnabled();
        boolean passivePresence = mMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents().getBool(ESetting.FeaturePassivePresence);
        boolean noImpsAccs = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getActiveImAccounts().isEmpty();
        
        // The order of the checks decides which list wins. The first flag overrides passive
        // presence, and passive presence overrides the no-IM-account case. For example, with
        // passive presence on and no active IM account, the five-entry list is used, not the
        // two-entry one.
        if (genbandEnabled)
        {
            mData = new Presence.EPresenceStatus[] {
                EPresenceStatus.eConnected,
                EPresenceStatus.eAway,
                EPresenceStatus.eOutToLunch,
                EPresenceStatus.eBusy,
                EPresenceStatus.eOnVacation,
                EPresenceStatus.eDoNotDisturb,
                EPresenceStatus.eAppearOffline,
            };
        }
        else if (passivePresence)
        {
            mData = new Presence.EPresenceStatus[] {
                EPresenceStatus.eAvailable,
                EPresenceStatus.eAway,
                EPresenceStatus.eBusy,
                EPresenceStatus.eDoNotDisturb,
                EPresenceStatus.eAppearOffline
            };
        }
        else if (noImpsAccs)
        {
        	// Without an active IM account only two choices are offered.
        	mData = new Presence.EPresenceStatus[] {
        		EPresenceStatus.eOffline,
        		EPresenceStatus.eDoNotDisturb,
        	};
        }
        else
        {
            mData = new Presence.EPresenceStatus[] {
                EPresenceStatus.eAvailable,
                EPresenceStatus.eAway,
                EPresenceStatus.eBusy,
                EPresenceStatus.eDoNotDisturb,
                EPresenceStatus.eOnThePhone,
                EPresenceStatus.eAppearOffline,
            };
        }

        
        
    }
    
    @Override
    public int getCount() 
    {
        return mData.length;
    }

    @Override
    public Object getItem(int aPosition) 
    {
        return mData[aPosition];
    }

    @Override
    public long getItemId(int aPosition) 
    {
        // The position doubles as the row id.
        return aPosition;
    }

    /**
     * Returns the status whose row shows the check mark, which is what the screen publishes.
     */
    public EPresenceStatus getSelectedItem()
    {
        return mData[mSelectedItem];
    }
    
    public void setSelectedItem(EPresenceStatus aPresenceStatus)
    {
        // Falls back to the first entry when the status is not in this list. For example,
        // eOnThePhone against the passive-presence list selects index 0, eAvailable. A null status
        // matches no entry and gives 0 too.
        mSelectedItem = 0;
        for (int i = 0; i < mData.length; i++)
        {
            if (mData[i].equals(aPresenceStatus))
            {
                mSelectedItem = i;
                break;
            }
        }
        notifyDataSetChanged();
    }
    
    public void setSelectedItem(int aSelectedItem)
    {
        // Positions at or past the end fall back to 0. For example, 7 on a six-entry list selects
        // the first row.
        mSelectedItem = 0;
        if (aSelectedItem < mData.length)
        {
            mSelectedItem = aSelectedItem;
        }
        notifyDataSetChanged();
    }
    
    @SuppressLint("InflateParams")
	@Override
    public View getView(int aPosition, View aView, ViewGroup aParent) 
    {
        View lRow = aView;
        PresenceStatusItemWrapper lItem;

        // Reuses a recycled row and its cached holder from the tag, and inflates only when there
        // is none. The SuppressLint covers inflating with a null parent.
        if (lRow == null)
        {
            LayoutInflater lInflater = (LayoutInflater)mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            lRow = lInflater.inflate(R.layout.im_personal_status_item, null);
            lItem = new PresenceStatusItemWrapper(lRow);
            lRow.setTag(lItem);
        }
        else
        {
            lItem = (PresenceStatusItemWrapper)lRow.getTag();
        }
        
        EPresenceStatus status = mData[aPosition];
        Drawable lDrawable = status.getIcon();
        lItem.getPresenceImage().setImageDrawable(lDrawable);
        lItem.getPresenceText().setText(status.getString());
        
        // The else branch is needed because a recycled row may still show the check mark from the
        // position it held before.
        if (aPosition == mSelectedItem)
        {
            lItem.getSelectedImage().setVisibility(View.VISIBLE);
        }
        else
        {
            lItem.getSelectedImage().setVisibility(View.GONE);
        }
        
        Utils.applyFontsToAllChildViews((ViewGroup) lRow, true);
        return lRow;
    }
}
