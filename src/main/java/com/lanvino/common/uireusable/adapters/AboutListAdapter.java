/*
 * Binds AboutText items from the adapter's data provider to text views, coloring both text and
 * links with the color given at construction. Only items that carry spanned text get a link
 * movement method, so only those lines react to taps on links.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.AboutText;

/**
 * Lines of the about screen in the about text color; lines with links can be followed.
 */
public class AboutListAdapter extends AbstractRecyclerAdapter<AboutText, AboutListAdapter.ViewHolder> {
    private final int mTextColor;

    public AboutListAdapter(RecyclerView recyclerView, @LayoutRes int layoutId, int textColor) {
        super(recyclerView, layoutId);
        mTextColor = textColor;
    }

    @Override
    protected ViewHolder provideNewViewHolder(View inflatedView, int viewType) {
        return new ViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder holder, int viewType) {
    }

    @Override
    protected void onUpdateNeeded(ViewHolder holder, int position) {
        AboutText item = mDataProvider.getItemAt(position);
        // Skips binding when the layout has no text view or the provider returns null for the
        // position.
        if (holder.text == null || item == null) {
            return;
        }
        holder.text.setText(item.getText());
        holder.text.setTextColor(mTextColor);
        holder.text.setLinkTextColor(mTextColor);
        // Set to null for plain lines because holders are reused; otherwise a holder that last
        // showed a linked line would keep its movement method.
        holder.text.setMovementMethod(item.getSpanned() != null ? LinkMovementMethod.getInstance() : null);
    }

    public static class ViewHolder extends AbstractViewHolder {
        public TextView text;

        public ViewHolder(View itemView) {
            super(itemView);
            // The inflated layout may itself be the TextView, or it may contain one with the about
            // text id.
            text = itemView instanceof TextView ? (TextView) itemView
                    : (TextView) itemView.findViewById(R.id.about_text_item_text);
        }
    }
}
