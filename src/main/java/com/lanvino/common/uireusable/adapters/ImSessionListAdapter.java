package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.ImSessionListItemData;
import com.lanvino.common.util.Utils;

/**
 * Conversation list. A single contact shows name, avatar and presence, and a group chat shows its
 * room name with the group avatar.
 */
public class ImSessionListAdapter extends AbstractRecyclerAdapter<ImSessionListItemData, ImSessionListAdapter.ImSessionViewHolder> {
    private final Bitmap mDefaultAvatar;
    private final Bitmap mGcAvatar;

    public ImSessionListAdapter(final RecyclerView recyclerView, final int layoutId) {
        super(recyclerView, layoutId);
        // Both fallback avatars are decoded once here and shared by every row.
        mDefaultAvatar = BitmapFactory.decodeResource(mContext.get().getResources(), R.drawable.default_avatar);
        mGcAvatar = BitmapFactory.decodeResource(mContext.get().getResources(), R.drawable.groupchat_avatar);
    }

    @Override
    protected ImSessionViewHolder provideNewViewHolder(final View inflatedView, final int viewType) {
        return new ImSessionViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(final ImSessionViewHolder viewHolder, final int viewType) {

    }

    @Override
    protected void onUpdateNeeded(final ImSessionViewHolder viewHolder, final int position) {
        final ImSessionListItemData item = mDataProvider.getItemAt(position);
        if (!item.isMultiUserChat) {
            // Display order 2 puts the last name in the first text view and the first name in the
            // second. The name bolded is always the sort key: sort order 1 bolds the first name,
            // any other value bolds the last name.
            if (Utils.getContactDisplayOrder() == 2) {
                // With no last name, only the first name is shown, in normal weight.
                if (TextUtils.isEmpty(item.lastName)) {
                    viewHolder.firstName.setText(item.firstName);
                    viewHolder.lastName.setText(null);
                    viewHolder.firstName.setTypeface(Typeface.create(viewHolder.firstName.getTypeface(), Typeface.NORMAL));
                }
                else {
                    viewHolder.firstName.setText(item.lastName);
                    viewHolder.lastName.setText(item.firstName);
                    if (Utils.getContactSortOrder() == 1) {
                        viewHolder.lastName.setTypeface(viewHolder.lastName.getTypeface(), Typeface.BOLD);
                    }
                    else {
                        viewHolder.firstName.setTypeface(viewHolder.firstName.getTypeface(), Typeface.BOLD);
                    }
                }
            }
            else {
                viewHolder.firstName.setText(item.firstName);
                viewHolder.lastName.setText(item.lastName);
                if (Utils.getContactSortOrder() == 1) {
                    viewHolder.firstName.setTypeface(viewHolder.firstName.getTypeface(), Typeface.BOLD);
                    // A first name alone is not bolded, even when sorting by first name.
                    if (TextUtils.isEmpty(item.lastName)) {
                        viewHolder.firstName.setTypeface(Typeface.create(viewHolder.firstName.getTypeface(), Typeface.NORMAL));
                    }
                }
                else {
                    viewHolder.lastName.setTypeface(viewHolder.lastName.getTypeface(), Typeface.BOLD);
                }
            }
        }
        else {
            // Group chats show only the room name, in normal weight, and blank the second view.
            viewHolder.firstName.setTypeface(Typeface.create(viewHolder.firstName.getTypeface(), Typeface.NORMAL));
            viewHolder.lastName.setTypeface(Typeface.create(viewHolder.firstName.getTypeface(), Typeface.NORMAL));
            viewHolder.firstName.setText(item.mucName);
            viewHolder.lastName.setText("");
        }
        viewHolder.noOfUnreadMsgs.setText(String.valueOf(item.noOfUnreadMsgs));
        // The badge is hidden at zero or below, so only a positive count is seen.
        viewHolder.noOfUnreadMsgs.setVisibility(item.noOfUnreadMsgs <= 0 ? View.GONE : View.VISIBLE);
        viewHolder.lastMessage.setText(item.lastMessageText);
        viewHolder.lastMessageDate.setText(item.lastMessageDate);
        if (!item.isMultiUserChat) {
            viewHolder.avatar.setImageBitmap(item.avatar != null ? item.avatar : mDefaultAvatar);
        }
        else {
            // Group chats always use the group avatar and ignore item.avatar.
            viewHolder.avatar.setImageBitmap(mGcAvatar);
        }

        viewHolder.presence.setImageResource(item.statusResId);
    }

    class ImSessionViewHolder extends AbstractViewHolder {
        protected TextView firstName;
        protected TextView lastName;
        protected TextView noOfUnreadMsgs;
        protected TextView lastMessage;
        protected TextView lastMessageDate;
        protected ImageView avatar;
        protected ImageView presence;

        protected ImSessionViewHolder(final View itemView) {
            super(itemView);
            itemView.findViewById(R.id.im_personal_status_title);
            firstName = (TextView) itemView.findViewById(R.id.v2_im_session_item_first_name);
            lastName = (TextView) itemView.findViewById(R.id.v2_im_session_item_last_name);
            noOfUnreadMsgs = (TextView) itemView.findViewById(R.id.v2_im_session_item_unread_messages);
            lastMessage = (TextView) itemView.findViewById(R.id.v2_im_session_item_last_message);
            lastMessageDate = (TextView) itemView.findViewById(R.id.v2_im_session_item_last_message_date);
            avatar = (ImageView) itemView.findViewById(R.id.v2_im_session_item_avatar);
            presence = (ImageView) itemView.findViewById(R.id.v2_im_session_item_presence);
        }
    }
}
