/*
 * Binds AccountListItemData rows to an account list, where each row shows a name, three icons, an
 * optional info line, a primary marker, an optional on/off switch and a registration error.
 * Holders are created from the single layout given to the constructor and receive a green circle
 * drawable once. Each holder is then refreshed per position from the data provider. Switch toggles
 * go to an optional listener with the account id and the new state.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.AccountListItemData;

public class AccountListAdapter extends AbstractRecyclerAdapter<AccountListItemData, AccountListAdapter.ViewHolder> {
    /**
     * The red circle drawable is tinted with the opaque ARGB color 0xFF39B24A, and this one
     * Drawable instance is set on every holder's primary indicator.
     */
    private final Drawable mGreenCircle = Coloring.get().colorDrawable(R.drawable.ic_circle_red, 0xFF39B24A);

    /**
     * May be null, in which case switch changes are ignored.
     */
    private OnAccountSwitchClickedListener mSwitchListener;

    public AccountListAdapter(RecyclerView recyclerView, int viewResId) {
        this(recyclerView, viewResId, null);
    }

    public AccountListAdapter(RecyclerView recyclerView, int viewResId, @Nullable OnAccountSwitchClickedListener switchListener) {
        super(recyclerView, viewResId);

        mSwitchListener = switchListener;
    }

    @Override
    protected ViewHolder provideNewViewHolder(View inflatedView, int viewType) {
        return new ViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder viewHolder, int viewType) {
        viewHolder.primaryIndicator.setImageDrawable(mGreenCircle);
    }

    @Override
    protected void onUpdateNeeded(final ViewHolder viewHolder, int position) {
        // Without a data provider the holder keeps whatever it showed before.
        if (getDataProvider() == null) {
            return;
        }

        final AccountListItemData item = getDataProvider().getItemAt(position);

        viewHolder.accountName.setText(item.name);
        viewHolder.mainIcon.setImageResource(item.mainIcon);
        viewHolder.gcmIcon.setImageResource(item.gcmIcon);
        viewHolder.syncIcon.setImageResource(item.syncIcon);
        // INVISIBLE instead of GONE keeps the marker's space, so non-primary rows stay aligned
        // with primary ones.
        viewHolder.primaryIndicator.setVisibility(item.isPrimary ? View.VISIBLE : View.INVISIBLE);
        if(item.info == null) {
            // A null info hides the line, while an empty string still shows an empty line.
            viewHolder.accountInfo.setVisibility(View.GONE);
        }
        else {
            viewHolder.accountInfo.setText(item.info);
            viewHolder.accountInfo.setVisibility(View.VISIBLE);

            // The note text is selectable only when the item has no switch
            viewHolder.accountInfo.setTextIsSelectable(!item.isSwitchable);
        }

        if (item.isSwitchable) {
            viewHolder.switchView.setVisibility(View.VISIBLE);
            // The old listener is removed before setChecked because a recycled holder still
            // carries its previous item's listener, and setChecked would report that item's id
            // with a change the user never made.
            viewHolder.switchView.setOnCheckedChangeListener(null);
            viewHolder.switchView.setChecked(item.isSwitchedOn);
            viewHolder.switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isSwitchedOn) {
                    if (mSwitchListener != null) {
                        mSwitchListener.onAccountSwitchClicked(item.id, isSwitchedOn);
                    }
                }
            });
        }
        else {
            viewHolder.switchView.setVisibility(View.GONE);
            // Clearing the listener here stops a hidden switch from keeping one bound to an
            // earlier item.
            viewHolder.switchView.setOnCheckedChangeListener(null);
        }

        // Errors are shown in red unless they are empty or contain "801"; for example, a null
        // error or one with "801" anywhere in it leaves the line hidden.
        if (!TextUtils.isEmpty(item.error) && !item.error.contains("801")) {
            viewHolder.registrationError.setVisibility(View.VISIBLE);
            viewHolder.registrationError.setText(item.error);
            viewHolder.registrationError.setTextColor(Color.RED);
        } else {
            viewHolder.registrationError.setVisibility(View.GONE);
        }
    }

    protected static class ViewHolder extends AbstractViewHolder {
        public TextView accountName;
        public TextView accountInfo;
        public TextView registrationError;
        public ImageView mainIcon;
        public ImageView gcmIcon;
        public ImageView syncIcon;
        public SwitchCompat switchView;
        public ImageView primaryIndicator;

        protected ViewHolder(View itemView) {
            super(itemView);

            accountName = (TextView) itemView.findViewById(R.id.account_item_name);
            accountInfo = (TextView) itemView.findViewById(R.id.account_item_info);
            registrationError = (TextView) itemView.findViewById(R.id.account_item_error);
            mainIcon = (ImageView) itemView.findViewById(R.id.account_list_item_main_icon);
            gcmIcon = (ImageView) itemView.findViewById(R.id.account_list_item_gcm_icon);
            syncIcon = (ImageView) itemView.findViewById(R.id.account_list_item_sync_icon);
            switchView = (SwitchCompat) itemView.findViewById(R.id.account_item_switch);
            primaryIndicator = (ImageView) itemView.findViewById(R.id.account_list_primary_indicator);
        }
    }

    /**
     * Called from the row switch with the item's id and the switch's new checked state.
     */
    public interface OnAccountSwitchClickedListener {
        void onAccountSwitchClicked(int accountId, boolean newState);
    }
}
