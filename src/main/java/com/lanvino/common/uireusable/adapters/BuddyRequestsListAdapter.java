/*
 * Binds buddy requests into RecyclerView rows, using the same views differently by request type.
 * Genband requests are matched against known Genband contacts by URI and account nickname to get
 * an avatar and presence icon, and their account name is hidden. Other requests show the owning
 * account's user name and a SIP or XMPP type icon, with no presence.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.IBuddyRequest;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;

import java.util.List;

public class BuddyRequestsListAdapter extends  AbstractRecyclerAdapter<IBuddyRequest, BuddyRequestsListAdapter.BuddyRequestViewHolder> {
    private int mHalfOfPresenceWidth;

    public BuddyRequestsListAdapter(RecyclerView recyclerView, int itemLayout) {
        super(recyclerView, itemLayout);
        mHalfOfPresenceWidth = mContext.get().getResources().getDimensionPixelSize(R.dimen.buddy_list_presence_width) / 2;
    }

    @Override
    protected BuddyRequestViewHolder provideNewViewHolder(View inflatedView, int viewType) {
        return new BuddyRequestViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(BuddyRequestViewHolder viewHolder, int viewType) {

    }

    @Override
    protected void onUpdateNeeded(BuddyRequestViewHolder viewHolder, int position) {
        IBuddyRequest loBuddyRequest = mDataProvider.getItemAt(position);
        // Looked up for every row but only read in the non-Genband branch, which needs an account
        // to exist for the request's nickname.
        Account lAccount = Controllers.get().accounts.getAccount(loBuddyRequest.getAccountNickname());

        // Recycled holders may carry state from a previous row, so these views are reset before the
        // type branch.
        viewHolder.type.setVisibility(View.VISIBLE);
        viewHolder.presence.setVisibility(View.GONE);
        viewHolder.accountName.setVisibility(View.VISIBLE);
        viewHolder.avatar.setImageResource(R.drawable.default_avatar);

        if (loBuddyRequest.getType() == IBuddyRequest.EBuddyRequestType.Genband) {
            List<GenbandContactDataObject> gdos = Controllers.get().genbandContact.getContactByAddress(
                    loBuddyRequest.getUri(), loBuddyRequest.getAccountNickname());

            // Only the first matching contact is used when several match; with no match the row
            // keeps the default avatar and shows the pending-authorization presence icon.
            if(!gdos.isEmpty()) {
                GenbandContactDataObject gdo = gdos.get(0);
                // Loads the matched contact's avatar into the row's image view, with the default
                // avatar resource given as fallback.
                gdo.setAvatarToImageView(this, position, viewHolder.avatar, R.drawable.default_avatar);

                Presence.EPresenceStatus status;
                // A contact without presence gets its icon cleared rather than keeping one from a
                // recycled row.
                if(gdo.getPresence() != null) {
                    status = gdo.getPresence().getStatus();
                    viewHolder.presence.setImageResource(status.getIconResourceId());
                } else {
                    viewHolder.presence.setImageDrawable(null);
                }
                // The account-type badge is hidden only when a contact matched; an unmatched
                // Genband request keeps it visible from the reset above.
                viewHolder.type.setVisibility(View.GONE);
            }
            else {
                viewHolder.presence.setImageResource(Presence.EPresenceStatus.ePendingAuthorization.getIconResourceId());
            }

            // Presence is shown for every Genband request, matched or not, and the account name is
            // hidden after the reset made it visible.
            viewHolder.presence.setVisibility(View.VISIBLE);
            viewHolder.accountName.setVisibility(View.GONE);
            viewHolder.displayName.setText(loBuddyRequest.getDisplayName());
            viewHolder.uri.setText(loBuddyRequest.getUri());
        }
        else {
            // Non-Genband requests show the user name of the account the request arrived on.
            String lAccName = lAccount.getStr(EAccSetting.UserName);
            viewHolder.accountName.setText(lAccName);
            viewHolder.displayName.setText(loBuddyRequest.getDisplayName());
            // SIP requests get the generic badge; any other non-Genband type gets the XMPP badge.
            if (loBuddyRequest.getType() == IBuddyRequest.EBuddyRequestType.Sip) {
                viewHolder.type.setImageResource(R.drawable.account_template_generic);
            } else {
                viewHolder.type.setImageResource(R.drawable.account_template_generic_xmpp);
            }
            viewHolder.uri.setText(loBuddyRequest.getUri());
        }
    }

    public class BuddyRequestViewHolder extends AbstractViewHolder {
        RelativeLayout avatarContainer;
        ImageView type;
        ImageView avatar;
        TextView displayName;
        TextView uri;
        TextView accountName;
        ImageView presence;

        protected BuddyRequestViewHolder(View itemView) {
            super(itemView);

            avatarContainer = (RelativeLayout)  itemView.findViewById(R.id.buddy_request_item_image_container);
            type = (ImageView)  itemView.findViewById(R.id.buddy_request_item_image_account_type);
            avatar = (ImageView)  itemView.findViewById(R.id.buddy_request_item_image);
            displayName = (TextView)  itemView.findViewById(R.id.buddy_request_item_display_name);
            uri = (TextView)  itemView.findViewById(R.id.buddy_request_item_uri);
            accountName = (TextView)  itemView.findViewById(R.id.buddy_request_item_account_name);
            presence = (ImageView) itemView.findViewById(R.id.buddy_request_item_presence);
        }

        @Override
        public boolean hasDivider() {
            // Request rows never draw a divider.
            return false;
        }
    }
}
