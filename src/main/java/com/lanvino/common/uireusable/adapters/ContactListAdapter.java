/*
 * Binds rows of a contacts cursor into recycled list items. Each bind reads the photo, display
 * name and contact id columns, splits the name at its first space, and lays the two parts out
 * according to the contact display and sort order settings. It also starts an asynchronous photo
 * load. When the IM presence feature is both available and switched on, the constructor creates
 * one presence loader, and each bind hands it the row's contact id plus a bundle of the holder's
 * name, icon and note views. The view holder caches those views so that binding does no lookups.
 */
package com.lanvino.common.uireusable.adapters;

import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.contact.local.provider.ContactListItem;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.anyncbitmap.PresenceLoader;
import com.lanvino.common.uiframework.lists.recycler.AbstractCursorRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.util.Utils;

public class ContactListAdapter extends AbstractCursorRecyclerAdapter<ContactListItem, ContactListAdapter.ViewHolder> {

    private final int mHalfOfPresenceWidth;

    private AbstractImageLoader mImageLoader;
    private PresenceLoader mPresenceLoader;

    @SuppressWarnings("ConstantConditions")
    public ContactListAdapter(final RecyclerView rv, AbstractImageLoader imageLoader) {
        super(rv, R.layout.person_list_item_relative);

        mImageLoader = imageLoader;

        // Both checks must pass. Otherwise mPresenceLoader stays null and onUpdateNeeded skips
        // presence loading entirely.
        if (ImpsUtils.isImpsFeatureEnabled() && ImpsUtils.isImpsEnabled()) {
            mPresenceLoader = new PresenceLoader(mContext.get());
        }

        mHalfOfPresenceWidth = mContext.get().getResources().getDimensionPixelSize(R.dimen.buddy_list_presence_width) / 2;
    }

    @Override
    protected ContactListAdapter.ViewHolder provideNewViewHolder(View inflatedView, int viewType) {
        return new ViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(ContactListAdapter.ViewHolder holder, int viewType) {}

    @Override
    protected void onUpdateNeeded(ContactListAdapter.ViewHolder holder, Cursor data) {

        // Cursor columns: 0 = contact id, 2 = display name, 3 = photo uri, 4 = photo id
        String photoUri = data.getString(3);
        String photoId = String.valueOf(data.getInt(4));
        String displayName = String.valueOf(data.getString(2)).trim();
        String name1;
        String name2;
        // The name is split at the first space only. "Ada King Lovelace" gives name1 "Ada" and
        // name2 " King Lovelace", with the leading space kept; the branch for other display orders
        // trims it away. A name with no space goes wholly into name2, leaving name1 empty.
        int spaceIndex = displayName.indexOf(' ');

        if (spaceIndex == -1) {
            name1 = "";
            name2 = displayName;
        } else {
            name1 = displayName.substring(0, spaceIndex);
            name2 = displayName.substring(spaceIndex);
        }

        mImageLoader.loadImage(photoUri, photoId, holder.itemPhoto);

        // With display order 2 the part after the first space is shown on top. A one-word name
        // still lands in itemName1 because name2 holds it. Sort order 1 decides which of the two
        // views is bolded.
        if (Utils.getContactDisplayOrder() == 2) {
            if (name2.trim().isEmpty()) {
                holder.itemName1.setText(name1);
                holder.itemName2.setText("");
                holder.itemName1.setTypeface(Typeface.create(holder.itemName1.getTypeface(), Typeface.NORMAL));
            } else {
                holder.itemName1.setText(name2);
                holder.itemName2.setText(name1);
                if (Utils.getContactSortOrder() == 1) {
                    holder.itemName2.setTypeface(holder.itemName2.getTypeface(), Typeface.BOLD);
                } else {
                    holder.itemName1.setTypeface(holder.itemName1.getTypeface(), Typeface.BOLD);
                }
            }
        } else {
            // A name without a space has an empty name1, so name2 alone fills itemName1 and
            // itemName2 is cleared.
            if (name1.trim().isEmpty()) {
                holder.itemName1.setText(name2.trim());
                holder.itemName2.setText("");
            } else {
                holder.itemName1.setText(name1.trim());
                holder.itemName2.setText(name2.trim());
            }

            // Sort order 1 bolds the upper view. An empty name2, which only an empty display name
            // produces, resets it to normal.
            if (Utils.getContactSortOrder() == 1) {
                holder.itemName1.setTypeface(holder.itemName1.getTypeface(), Typeface.BOLD);
                if (TextUtils.isEmpty(name2)) {
                    holder.itemName1.setTypeface(Typeface.create(holder.itemName1.getTypeface(), Typeface.NORMAL));
                }
            } else {
                holder.itemName2.setTypeface(holder.itemName2.getTypeface(), Typeface.BOLD);
            }
        }

        // Gravity and the hidden note are applied on every bind, so a recycled holder starts from
        // the same state. The note view is passed to the presence loader in the bundle below.
        holder.itemName1.setGravity(Gravity.CENTER);
        holder.itemName2.setGravity(Gravity.CENTER);
        holder.itemAdditionalNote.setVisibility(View.GONE);

        // The cursor's long contact id is narrowed to int for the presence loader.
        int id = (int) data.getLong(0);
        PresenceLoader.PresenceLoaderLayoutBundle layoutBundle =
                new PresenceLoader.PresenceLoaderLayoutBundle(holder.itemName1, holder.itemName2, holder.itemAdditionalIcon, holder.itemAdditionalNote);

        if (mPresenceLoader != null) {
            mPresenceLoader.loadData(id, layoutBundle);
        }
    }

    @Override
    protected void onContentChanged() {}

    /**
     * Caches the row's avatar, presence icon, two name views and presence note from
     * person_list_item_relative. It reports that these rows have no divider.
     */
    public static class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {

        ImageView itemAdditionalIcon;
        ImageView itemPhoto;
        TextView itemName2;
        TextView itemName1;
        TextView itemAdditionalNote;

        public ViewHolder(final View itemView) {
            super(itemView);

            itemAdditionalIcon = (ImageView) itemView.findViewById(R.id.person_list_item_relative_presence);
            itemPhoto = (ImageView) itemView.findViewById(R.id.person_list_item_relative_avatar);
            itemName1 = (TextView) itemView.findViewById(R.id.person_list_item_relative_first_name);
            itemName2 = (TextView) itemView.findViewById(R.id.person_list_item_relative_last_name);
            itemAdditionalNote = (TextView) itemView.findViewById(R.id.person_list_item_relative_last_presence_note);
        }

        @Override
        public boolean hasDivider() {
            return false;
        }
    }
}
