/*
 * Backs the premium-features ListView: synchronizeViewWithData rebuilds mItems from the feature
 * types that the owning screen reports as available, and each row shows an icon, a name and a
 * purchased marker. Taps and context-menu entries both look up the row's type by position in
 * mItems and hand it to the screen's purchase method, after checking isPurchased. Since positions
 * index straight into mItems, a rebuild must be followed by notifyDataSetChanged before the list
 * uses the new positions.
 */
package com.lanvino.voip.ui.settings.other;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.custom.CustomToast;

import java.util.ArrayList;

class InAppBillingPremiumFeaturesMoreScreenListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

    private MainActivity                                mMainActivity;
    /**
     * Holds the available feature types in enum declaration order; a row's position is its index
     * here.
     */
    private ArrayList<EInAppBillingPremiumFeaturesMoreScreenItemType> mItems = new ArrayList<EInAppBillingPremiumFeaturesMoreScreenItemType>();
    private InAppBillingPremiumFeaturesMoreScreen       mMoreScreen;

    public InAppBillingPremiumFeaturesMoreScreenListAdapter(MainActivity moreMainActivity,
                                              InAppBillingPremiumFeaturesMoreScreen moreScreen) {
        mMainActivity = moreMainActivity;
        mMoreScreen = moreScreen;
    }

    /**
     * Clears and refills mItems without notifying the list, so callers must call
     * notifyDataSetChanged afterwards, as the screen's onCreate does.
     */
    public void synchronizeViewWithData() {
        mItems.clear();

        for(EInAppBillingPremiumFeaturesMoreScreenItemType item : EInAppBillingPremiumFeaturesMoreScreenItemType.values())
        {
            if(mMoreScreen.isAvailableForPurchase(item))
            {
                mItems.add(item);
            }
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself as a boxed Integer, not the feature type.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewGroup layout;
        // A new row is inflated on every call; the recycled view argument is not reused.
        layout = (ViewGroup) View.inflate(mMainActivity, R.layout.more_main_screen_inapp_premium_list_item, null);

        EInAppBillingPremiumFeaturesMoreScreenItemType item = mItems.get(i);

        ImageView ivIconId = (ImageView) layout.findViewById(R.id.settings_list_item_icon);
        // This second image marks purchased rows; unpurchased ones hide it as INVISIBLE, which
        // keeps its space so names stay aligned.
        ImageView ivIndex = (ImageView) layout.findViewById(R.id.iv_MainMoreScreenItem2);
        ivIconId.setImageResource(item.getImageResId());
        TextView textView = (TextView) layout.findViewById(R.id.settings_list_item_name);
        textView.setSingleLine(false);
        textView.setText(item.getString());
        if(mMoreScreen.isPurchased(item)){
            textView.setTextColor(mMainActivity.getResources().getColor(R.color.primary_dark));
        }else{
            ivIndex.setVisibility(View.INVISIBLE);
        }


        return layout;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A purchased feature only gets a toast; any other is passed to the screen's purchase
        // method.
        EInAppBillingPremiumFeaturesMoreScreenItemType clickedItem = mItems.get(position);
        if(mMoreScreen.isPurchased(clickedItem))
        {
            CustomToast.makeCustText( mMainActivity,  R.string.tPremiumFeatureAlreadyPurchased, Toast.LENGTH_LONG ).show();
        }else {
            mMoreScreen.purchase(clickedItem);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Relies on the ListView supplying AdapterContextMenuInfo, whose position indexes mItems.
        AdapterView.AdapterContextMenuInfo adaptContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        EInAppBillingPremiumFeaturesMoreScreenItemType item = mItems.get(adaptContextMenuInfo.position);

        // Purchased features get no context menu entry; each unpurchased type gets one purchase
        // item using its own label.
        if(!mMoreScreen.isPurchased(item))
        {
            switch (item) {
                case eG729Codec:
                    menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseG729).setOnMenuItemClickListener(this);
                    break;

                case eAMRWB:
                    menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseAMRWB).setOnMenuItemClickListener(this);
                    break;

                case eIMPS:
                    menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseIMPS).setOnMenuItemClickListener(this);
                    break;

                case eBW:
                    menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseBWFeature).setOnMenuItemClickListener(this);
                    break;

                case eVideo:
                    menu.add(0, R.id.miPremiumPurchase, 0, R.string.tPurchaseVideoFeature).setOnMenuItemClickListener(this);
                    break;
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // The row is found again from the menu item's info, since the menu is created separately
        // from this click.
        EInAppBillingPremiumFeaturesMoreScreenItemType premiumItem = mItems.get(adapterContextMenuInfo.position);

        if (menuItem.getItemId() == R.id.miPremiumPurchase) {
            mMoreScreen.purchase(premiumItem);
        }
        // Reports the click as handled even when the item id is not the purchase entry.
        return true;
    }
}
