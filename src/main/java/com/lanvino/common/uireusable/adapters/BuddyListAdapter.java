/*
 * Binds buddies from a filterable data provider into RecyclerView rows, with multi-select from the
 * base adapter. On each bind the row gets an avatar: a tinted check mark when the row is selected,
 * otherwise the item's icon or a default bitmap. The bind then orders and bolds the first and last
 * name by the contact display and sort settings, and shows the team icon, presence and note. It
 * finishes by coloring a search-query prefix in the name. The check mark, default avatar and
 * highlight color are built once in the constructor and shared by every row.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.util.Utils;

public class BuddyListAdapter extends AbstractMultiSelectRecyclerAdapter<Buddy, BuddyListAdapter.BuddyViewHolder> {
    /**
     * One builder reused across binds; colorContactNameForQuery clears it before appending each
     * matching name.
     */
    private SpannableStringBuilder mSpannableStringBuilderBuffer = new SpannableStringBuilder();
    private boolean mHasDividers = true;
    private final int mHalfOfPresenceWidth;
    private final int mListItemSize;
    private final Bitmap mDefaultAvatar;
    private final Bitmap mCheckMark;
    private final int mHighlightColor;
    /**
     * A single span instance that colorContactNameForQuery applies to whichever name view matches
     * the query.
     */
    private ForegroundColorSpan mForegroundColorSpan;

    public BuddyListAdapter(RecyclerView recyclerView, int itemLayout) {
        super(recyclerView, itemLayout);
        mHalfOfPresenceWidth = mContext.get().getResources().getDimensionPixelSize(R.dimen.buddy_list_presence_width) / 2;
        // Must be read before createDefaultAvatar and createCheckMark run below, since both size
        // their bitmaps from it.
        mListItemSize = mContext.get().getResources().getDimensionPixelSize(R.dimen.list_item_size);
        mDefaultAvatar = createDefaultAvatar();
        mCheckMark = createCheckMark();
        // Decoded from the same brand tint setting that createCheckMark uses, so the query
        // highlight and the selection check mark share one color.
        mHighlightColor =  Coloring.get().decodeColor(
                Controllers.get().settings.getStr(ESetting.ColorBrandTint));
        mForegroundColorSpan = new ForegroundColorSpan(mHighlightColor);
    }

    @Override
    protected BuddyViewHolder provideNewViewHolder(View inflatedView, int viewType) {
        return new BuddyViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(BuddyViewHolder viewHolder, int viewType) {

    }

    @Override
    protected void onUpdateNeeded(BuddyViewHolder viewHolder, int position) {
        IBuddyListItem loIItem = mDataProvider.getItemAt(position);
        if(loIItem != null) {
            // A null avatar icon from the item falls back to mDefaultAvatar inside setAvatar.
            if (isSelected(position)) {
                viewHolder.setAvatar(mCheckMark);
            } else {
                viewHolder.setAvatar(loIItem.getAvatarIcon());
            }

            // With display order 2 the last name goes into the firstName view and the first name
            // into secondName; a contact with no last name shows only its first name there, in
            // normal weight.
            if(Utils.getContactDisplayOrder() == 2) {
                if(TextUtils.isEmpty(loIItem.getLastName())){
                    viewHolder.firstName.setText(loIItem.getFirstName());
                    viewHolder.secondName.setText(null);
                    viewHolder.firstName.setTypeface(Typeface.create(viewHolder.firstName.getTypeface(), Typeface.NORMAL));
                } else {
                    viewHolder.firstName.setText(loIItem.getLastName());
                    viewHolder.secondName.setText(loIItem.getFirstName());

                    // Sort order 1 bolds the view holding the first name, and any other value
                    // bolds the view holding the last name; the else branch below follows the same
                    // rule.
                    if (Utils.getContactSortOrder() == 1) {
                        viewHolder.secondName.setTypeface(viewHolder.secondName.getTypeface(), Typeface.BOLD);
                    } else {
                        viewHolder.firstName.setTypeface(viewHolder.firstName.getTypeface(), Typeface.BOLD);
                    }
                }
            }
            else {
                viewHolder.firstName.setText(loIItem.getFirstName());
                viewHolder.secondName.setText(loIItem.getLastName());
                if (Utils.getContactSortOrder() == 1) {
                    viewHolder.firstName.setTypeface(viewHolder.firstName.getTypeface(), Typeface.BOLD);
                    // A contact without a last name is set back to normal weight even though sort
                    // order 1 just bolded its first name.
                    if(TextUtils.isEmpty(loIItem.getLastName())) {
                        viewHolder.firstName.setTypeface(Typeface.create(viewHolder.firstName.getTypeface(), Typeface.NORMAL));
                    }
                } else {
                    viewHolder.secondName.setTypeface(viewHolder.secondName.getTypeface(), Typeface.BOLD);
                }
            }
            // The cast relies on the provider handing back Buddy objects, as the adapter's type
            // parameter declares.
            Buddy buddy = (Buddy) loIItem;
            boolean isFromTeam = buddy.isTeamBuddy();
            if (isFromTeam) {
                viewHolder.communityIcon.setVisibility(View.VISIBLE);
            } else {
                viewHolder.communityIcon.setVisibility(View.GONE);
            }
            viewHolder.presence.setImageDrawable(loIItem.getPresenceIcon());
            viewHolder.note.setText(loIItem.getNote());

            // Highlighting runs last so it wraps the name texts just set; with no filterable
            // provider or an empty query the plain texts stay.
            IFilterableDataProvider<Buddy> buddyListDataProvider = getAdvancedDataProvider();
            if (buddyListDataProvider != null && !buddyListDataProvider.getSearchQuery().isEmpty()) {
                colorContactNameForQuery(buddyListDataProvider.getSearchQuery(), viewHolder.firstName, viewHolder.secondName);
            }
        }
    }

    /**
     * Returns the adapter so the call can be chained after construction.
     */
    public BuddyListAdapter setHasDividers(boolean hasDividers) {
        mHasDividers = hasDividers;
        return this;
    }

    /**
     * Colors the query only when a name starts with it, ignoring case; for example query "an" on
     * "Anna" gives index 0 and colors characters 0 to 2. Views are checked in order and the method
     * returns after the first match, so at most one name view per row is colored.
     */
    private void colorContactNameForQuery(String searchQuery, TextView ... nameViews) {
        for (TextView nameView : nameViews) {
            String name = nameView.getText().toString();
            int index = name.toLowerCase().indexOf(searchQuery.toLowerCase());
            if (index == 0) {
                mSpannableStringBuilderBuffer.clear();
                mSpannableStringBuilderBuffer.append(name);
                mSpannableStringBuilderBuffer.setSpan(mForegroundColorSpan, index, index + searchQuery.length(), 0);
                nameView.setText(mSpannableStringBuilderBuffer);
                return;
            }
        }
    }

    /**
     * Decodes the default avatar drawable; setAvatar falls back to this bitmap whenever it
     * receives null.
     */
    private Bitmap createDefaultAvatar() {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.outHeight = mListItemSize;
        options.outWidth = mListItemSize;

        return BitmapFactory.decodeResource(mContext.get().getResources(), R.drawable.default_avatar, options);
    }

    /**
     * Renders the check-mark drawable, tinted with the brand color, into a bitmap mListItemSize
     * pixels on each side.
     */
    private Bitmap createCheckMark() {
        int brandTintColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint));
        Drawable coloredDrawable = ContextCompat.getDrawable(mContext.get(), R.drawable.ic_checkmark);
        coloredDrawable = Coloring.get().colorDrawable(coloredDrawable, brandTintColor);
        return Utils.drawableToBitmap(coloredDrawable, mListItemSize, mListItemSize);
    }

    /**
     * Caches the row's child views by id so binds don't search the layout again; as an inner class
     * it reads the adapter's default avatar and divider flag.
     */
    public class BuddyViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        ImageView presence;
        ImageView avatar;
        ImageView communityIcon;
        TextView firstName;
        TextView secondName;
        TextView note;

        protected BuddyViewHolder(View itemView) {
            super(itemView);

            presence = (ImageView) itemView.findViewById(R.id.buddy_list_item_presence1);
            avatar = (ImageView) itemView.findViewById(R.id.buddy_list_item_avatar1);
            communityIcon = (ImageView) itemView.findViewById(R.id.buddy_list_item_community_icon);
            firstName = (TextView) itemView.findViewById(R.id.buddy_list_item_first_name1);
            secondName = (TextView) itemView.findViewById(R.id.buddy_list_item_last_name1);
            note = (TextView) itemView.findViewById(R.id.buddy_list_item_last_presence_note1);
        }

        public void setAvatar(Bitmap bitmap) {
            if (bitmap == null) {
                bitmap = mDefaultAvatar;
            }
            avatar.setImageBitmap(bitmap);
        }

        /**
         * Returns the adapter-wide flag set by setHasDividers rather than a per-row value.
         */
        @Override
        public boolean hasDivider() {
            return mHasDividers;
        }
    }
}
