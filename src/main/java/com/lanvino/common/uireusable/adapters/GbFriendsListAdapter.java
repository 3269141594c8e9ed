/*
 * Binds directory friends into rows with an avatar, presence icon, two name views and a presence
 * note. Names are laid out as in the directory list: styles reset to normal, a full-name fallback
 * in bold, then order and bolding by the display and sort order settings. The presence icon and
 * note are shown only for buddies that carry presence data. The item itself fills the avatar,
 * given a default drawable. Each new holder's avatar gets a left margin of half the presence
 * width, computed once in the constructor.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Utils;

public class GbFriendsListAdapter extends AbstractRecyclerAdapter<GenbandContactDataObject, GbFriendsListAdapter.GbFriendViewHolder> {

    private AbstractImageLoader mImageLoader;
    /**
     * This is half of buddy_list_presence_width in pixels. Integer division rounds down, so 25 px
     * gives 12.
     */
    private int mHalfOfPresenceWidth;

    public GbFriendsListAdapter(RecyclerView rv, final AbstractImageLoader imageLoader) {
        super(rv, R.layout.buddy_list_item_new);

        mImageLoader = imageLoader;
        mHalfOfPresenceWidth = mContext.get().getResources().getDimensionPixelSize(R.dimen.buddy_list_presence_width) / 2;
    }

    @Override
    protected GbFriendViewHolder provideNewViewHolder(View inflatedView, int viewType) {
        return new GbFriendViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(GbFriendViewHolder holder, int viewType) {
        // This runs once per created holder, not on every bind. Only the left margin changes; top,
        // right and bottom are kept.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams();
        lp.setMargins(mHalfOfPresenceWidth, lp.topMargin, lp.rightMargin, lp.bottomMargin);
    }

    @Override
    protected void onUpdateNeeded(GbFriendViewHolder holder, int pos) {
        GenbandContactDataObject item = mDataProvider.getItemAt(pos);

        // Both names are reset to normal so bold from a recycled holder's previous item does not
        // carry over.
        holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
        holder.lastName.setTypeface(Typeface.create(holder.lastName.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);

        // With neither a first nor a last name, the full name fills the top view in bold.
        if ((TextUtils.isEmpty(item.getFirstName())) && (TextUtils.isEmpty(item.getLastName()))) {
            holder.firstName.setText(item.getName());
            holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
            holder.lastName.setText("");
        } else if (Utils.getContactDisplayOrder() == 2) {
            if (TextUtils.isEmpty(item.getLastName())) {
                holder.firstName.setText(item.getFirstName());
                holder.lastName.setText(null);
                holder.firstName.setTypeface(
                        Typeface.create(
                                holder.firstName.getTypeface(), Typeface.NORMAL));
            } else {
                holder.firstName.setText(item.getLastName());
                holder.lastName.setText(item.getFirstName());
                if (Utils.getContactSortOrder() == 1) {
                    holder.lastName.setTypeface(holder.lastName.getTypeface(), Typeface.BOLD);
                } else {
                    holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
                }
            }
        } else {
            holder.firstName.setText(item.getFirstName());
            holder.lastName.setText(item.getLastName());

            // Sort order 1 bolds the first name unless there is no last name; other sort orders
            // bold the last name.
            if (Utils.getContactSortOrder() == 1) {
                holder.firstName.setTypeface(holder.firstName.getTypeface(), Typeface.BOLD);
                if (TextUtils.isEmpty(item.getLastName())) {
                    holder.firstName.setTypeface(Typeface.create(holder.firstName.getTypeface(), Typeface.NORMAL));
                }
            } else {
                holder.lastName.setTypeface(holder.lastName.getTypeface(), Typeface.BOLD);
            }
        }

        // The icon comes from the presence status, and the note gets a trailing space appended.
        if (item.isBuddy() && item.getPresence() != null) {
            holder.presenceStatus.setVisibility(View.VISIBLE);
            holder.presenceNote.setVisibility(View.VISIBLE);
            holder.presenceStatus.setImageResource(item.getPresence().getStatus().getIconResourceId());
            holder.presenceNote.setText(item.getPresence().getPresenceNote() + " ");
        } else {
            // INVISIBLE keeps the status icon's space in the layout, while GONE removes the note
            // entirely.
            holder.presenceStatus.setVisibility(View.INVISIBLE);
            holder.presenceNote.setVisibility(View.GONE);
        }

        // The item receives the adapter and position along with the avatar view, with
        // default_avatar passed as the default image resource.
        item.setAvatarToImageView(this, pos, holder.avatar, R.drawable.default_avatar);
    }

    public static class GbFriendViewHolder extends AbstractViewHolder {
        public ImageView avatar;
        public ImageView presenceStatus;
        public TextView firstName;
        public TextView lastName;
        public TextView presenceNote;

        public GbFriendViewHolder(View itemView) {
            super(itemView);

            avatar = (ImageView) itemView.findViewById(R.id.buddy_list_item_avatar1);
            presenceStatus = (ImageView) itemView.findViewById(R.id.buddy_list_item_presence1);
            firstName = (TextView) itemView.findViewById(R.id.buddy_list_item_first_name1);
            lastName = (TextView) itemView.findViewById(R.id.buddy_list_item_last_name1);
            presenceNote = (TextView) itemView.findViewById(R.id.buddy_list_item_last_presence_note1);
        }
    }
}
