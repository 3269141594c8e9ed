/*
 * Binds IconizedListItem values into RecyclerView rows that show a left icon, a text, an optional
 * right icon and an optional badge with text, an icon or both. The four setters only store display
 * options, and the two hooks read them. onNewViewHolderReady applies icon visibility, padding and
 * the badge tint to each new holder. onUpdateNeeded fills a holder from the item at a position.
 * Because holders are reused, onUpdateNeeded resets the icon and badge state on every bind rather
 * than relying on what an earlier item left.
 */
package com.lanvino.common.uiframework.lists.iconized;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;

/** Generic list adapter that shows an icon at the beginning followed by a text. Optionally a badge
 * may be shown which can contain an icon or some text or both. */
public class IconizedListAdapter extends AbstractRecyclerAdapter<IconizedListItem, IconizedListAdapter.ViewHolder> {

    /**
     * When false, new holders get their icon container and right icon hidden, and they get no
     * padding or badge tint.
     */
    private boolean mShowIcons;
    private boolean mUseColoredIcons;
    /**
     * Read on every bind, but only while mUseColoredIcons is true.
     */
    private int mIconColor;
    /**
     * Pixel padding applied equally to all four sides of both icon views in onNewViewHolderReady.
     */
    private int mIconPadding;

    public IconizedListAdapter(RecyclerView recyclerView) {
        super(recyclerView, R.layout.iconized_list_item);
    }

    public void setUseColoredIcons(boolean enabled){
        mUseColoredIcons = enabled;
    }

    public void setIconColor(int color){
        mIconColor = color;
    }

    public void setIconPadding(int paddingPixels) {
        mIconPadding = paddingPixels;
    }

    public void setShowIcons(boolean enabled) {
        mShowIcons = enabled;
    }

    @Override
    protected ViewHolder provideNewViewHolder(View inflatedView, int viewType) {
        return new ViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
        if(mShowIcons){
            holder.itemIconContainer.setVisibility(View.VISIBLE);
            holder.itemIcon.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
            holder.itemIconRight.setPadding(mIconPadding, mIconPadding, mIconPadding, mIconPadding);
            // SRC_ATOP paints red only where the badge background is already drawn, so its shape
            // stays and only its color changes.
            holder.itemBadge.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        } else {
            holder.itemIconContainer.setVisibility(View.GONE);
            // onUpdateNeeded still sets the right icon's visibility for each item from
            // iconRightId, so this only holds for items without a right icon.
            holder.itemIconRight.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        final IconizedListItem item = mDataProvider.getItemAt(position);
        holder.itemText.setText(item.name);

        // An iconId of 0 means no icon. INVISIBLE keeps the icon's space in the layout, while the
        // right icon below uses GONE and frees its space.
        if(item.iconId == 0)
            holder.itemIcon.setVisibility(View.INVISIBLE);
        else {
            holder.itemIcon.setVisibility(View.VISIBLE);
            holder.itemIcon.setImageResource(item.iconId);
        }

        if(item.iconRightId == 0)
            holder.itemIconRight.setVisibility(View.GONE);
        else {
            holder.itemIconRight.setVisibility(View.VISIBLE);
            holder.itemIconRight.setImageResource(item.iconRightId);
        }

        if(mUseColoredIcons){

            // Wrapping through DrawableCompat lets the tint and its SRC_ATOP mode apply on older
            // platform versions too, filling the icon's shape with mIconColor.
            Drawable itemIcon = holder.itemIcon.getDrawable();

            if(itemIcon != null) {
                Drawable icon = DrawableCompat.wrap(itemIcon);
                DrawableCompat.setTint(icon, mIconColor);
                DrawableCompat.setTintMode(icon, PorterDuff.Mode.SRC_ATOP);
                holder.itemIcon.setImageDrawable(icon);
            }
        }

        // Text, drawable and visibility are cleared first so a reused holder never shows the badge
        // of an item bound to it earlier.
        holder.itemBadge.setText("");
        holder.itemBadge.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.itemBadge.setVisibility(View.GONE);

        if(item.badge != null) {
            holder.itemBadge.setVisibility(View.VISIBLE);
            // A badge with null or empty text shows only its icon.
            if(!TextUtils.isEmpty(item.badge.text)) {
                holder.itemBadge.setText(item.badge.text);
            }
            // Only positive resource ids are loaded. setCompoundDrawables uses the drawable's own
            // bounds, so it is sized to a square of the badgeSize dimension and placed right of
            // the text.
            if(item.badge.iconId > 0) {
                Drawable badgeDrawable = mContext.get().getResources().getDrawable(item.badge.iconId);

                int iconSize = mContext.get().getResources().getDimensionPixelSize(R.dimen.badgeSize);
                if( badgeDrawable != null )
                    badgeDrawable.setBounds( 0, 0, iconSize, iconSize );
                holder.itemBadge.setCompoundDrawables(null,null,badgeDrawable,null);
            }
        }
    }

    /**
     * Looks up the row's child views once per holder so each bind reuses the references instead of
     * searching the view tree again.
     */
    protected static class ViewHolder extends AbstractViewHolder {
        public TextView itemText;
        public FrameLayout itemIconContainer;
        public ImageView itemIcon;
        public ImageView itemIconRight;
        public TextView itemBadge;

        public ViewHolder(View itemView) {
            super(itemView);
            itemText = (TextView) itemView.findViewById(R.id.iconized_list_text);
            itemIconContainer = (FrameLayout) itemView.findViewById(R.id.iconized_list_icon_container);
            itemIcon = (ImageView) itemView.findViewById(R.id.iconized_list_icon);
            itemBadge = (TextView) itemView.findViewById(R.id.iconized_list_icon_badge);
            itemIconRight = (ImageView) itemView.findViewById(R.id.iconized_list_icon_right);
        }
    }
}
