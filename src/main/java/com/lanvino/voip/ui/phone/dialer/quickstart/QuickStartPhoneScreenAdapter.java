/*
 * Adapts the screen's QSItem list to ListView rows, each inflated from the given layout and filled
 * with the item's label and icon. It shares the list object it is given, so changes that the
 * screen makes in place show up after notifyDataSetChanged.
 */
package com.lanvino.voip.ui.phone.dialer.quickstart;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.List;

class QuickStartPhoneScreenAdapter extends BaseAdapter
{
    private Context mCtx;
    private List<QSItem> mItems;
    private int mItemLayout;
    
    public QuickStartPhoneScreenAdapter( Context ctx, int rsc_item, List<QSItem> items )
    {
        mItemLayout = rsc_item;
        mCtx = ctx;
        mItems = items;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        // convertView is ignored, so every call inflates a new row and applies the fonts and the
        // icon tint again.
        ViewGroup layout = (ViewGroup) View.inflate( mCtx, mItemLayout, null );
        TextView tv = (TextView)layout.findViewById( R.id.quickstart_item_text );
        ImageView iv = (ImageView)layout.findViewById( R.id.quickstart_item_icon );
        QSItem item = mItems.get( position );
        // mName is a string resource id, so setText(int) looks up the text from resources.
        tv.setText(item.mName);
        iv.setImageResource( item.mImageID);
        
        Utils.applyFontsToAllChildViews( layout, false );
        
    	List<ColoringData> mapping = new ArrayList<ColoringData>();
        mapping.add(new ColoringData(R.id.quickstart_item_icon, ESetting.ColorBrandTint, null, ColoringHelper.EColoringMode.Simple, false));
        ColoringHelper.colorViews(layout, mapping);
        
        return layout;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem( int position ) {
        return mItems.get( position );
    }

    @Override
    public long getItemId( int position ) {
        // The position doubles as the id, so ids change when the list is rebuilt.
        return position;
    }
    
    public void updateItems( List<QSItem> items ){
        mItems = items;
    }
}
