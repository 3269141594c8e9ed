/*
 * Shows account templates as a list that mixes header rows and template rows, using the layout ids
 * given to the constructor. getItemViewType maps each item's type to 1 for static or dynamic
 * headers and to 0 otherwise. provideNewViewHolder turns those numbers into header or template
 * holders. onUpdateNeeded fills a header's title, or a template's name and its icon through the
 * image loader.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.AccountTemplateListItemData;
import com.lanvino.common.util.Log;

public class AccountTemplateListAdapter extends AbstractRecyclerAdapter<AccountTemplateListItemData, AbstractRecyclerAdapter.AbstractViewHolder> {

    private static final String TAG = AccountTemplateListAdapter.class.getSimpleName();
    private AbstractImageLoader mImageLoader;

    public AccountTemplateListAdapter(@NonNull RecyclerView recyclerView, @NonNull int[] viewResIds, @NonNull AbstractImageLoader imageLoader) {
        super(recyclerView, viewResIds);

        mImageLoader = imageLoader;
    }

    @Override
    protected AbstractViewHolder provideNewViewHolder(View inflatedView, int viewType) {

        // The numbers must match getItemViewType: 0 gives a template holder, 1 gives a header
        // holder, and any other value throws.
        switch (viewType) {
            case 0:
                return new TemplateViewHolder(inflatedView);

            case 1:
                return new HeaderViewHolder(inflatedView);

            default:
                throw new RuntimeException("Unknown viewType " + viewType);
        }
    }

    /**
     * No per-holder setup is needed, since all content is set in onUpdateNeeded.
     */
    @Override
    protected void onNewViewHolderReady(AbstractViewHolder viewHolder, int viewType) {

    }

    @Override
    protected void onUpdateNeeded(AbstractViewHolder viewHolder, int position) {

        if (getDataProvider() == null) {
            Log.e(TAG, "Data provider is null!");
            return;
        }

        final AccountTemplateListItemData item = getDataProvider().getItemAt(position);

        if (viewHolder instanceof TemplateViewHolder) {
            TemplateViewHolder holder = (TemplateViewHolder) viewHolder;
            // The URI's hashCode is passed along with it, so a null iconUri throws
            // NullPointerException here.
            mImageLoader.loadImage(item.iconUri, item.iconUri.hashCode(), holder.icon);
            holder.name.setText(item.name);
        } else if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            holder.title.setText(item.name);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = 0;

        // With no data provider the error is logged and 0 is returned, so the row is built as a
        // template holder.
        if (getDataProvider() == null) {
            Log.e(TAG, "Data provider is null!");
        } else {
            // static and dynamic header items are shown as headers
            switch (getDataProvider().getItemAt(position).type) {
                case AccountTemplateListItemData.TYPE_STATIC_HEADER:
                case AccountTemplateListItemData.TYPE_DYNAMIC_HEADER:
                    type = 1;
                    break;
                default:
                    break;
            }
        }

        return type;
    }

    /**
     * Header rows take no clicks or long clicks and draw no divider.
     */
    static protected class HeaderViewHolder extends AbstractViewHolder {
        public TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.account_template_header_title);
        }

        @Override
        public boolean isClickable() {
            return false;
        }

        @Override
        public boolean isLongClickable() {
            return false;
        }

        @Override
        public boolean hasDivider() {
            return false;
        }
    }

    /**
     * Template rows keep the default click and divider behavior from AbstractViewHolder.
     */
    static protected class TemplateViewHolder extends AbstractViewHolder {
        public ImageView icon;
        public TextView name;

        TemplateViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.account_template_item_icon);
            name = (TextView) itemView.findViewById(R.id.account_template_item_name);
        }
    }
}
