/*
 * Base recycler adapter for contact rows in the person_list_item_relative layout: it creates one
 * ViewHolder type for every view type and leaves binding to subclasses. It also prepares a
 * brand-tint highlight color and span, text prefixes and a reusable SpannableStringBuilder, and
 * ties the image loader to scrolling so that loading pauses while the list settles after a fling.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;

public abstract class AbstractContactAdapter<DataType> extends AbstractRecyclerAdapter<DataType, AbstractContactAdapter<DataType>.ViewHolder> {

    /**
     * A single builder is held by the adapter, so any subclass code that uses it shares one
     * instance across all rows.
     */
    protected SpannableStringBuilder mSpannableStringBuilderBuffer = new SpannableStringBuilder();
    /**
     * Field initializers run after the superclass constructor returns, so mContext is read here
     * only after super(...) has run.
     */
    protected final String mPrefixSoftphone =  mContext.get().getString(R.string.tPhoneTypeSoftphone);
    protected final String mPrefixEmail = "Email";
    protected final String mPrefixPhone = "Phone";
    protected final String mPrefixSipAddress = "Sip address";
    protected final AbstractImageLoader mImageLoader;
    final protected int mHighlightColor;
    protected ForegroundColorSpan mForegroundColorSpan;

    public AbstractContactAdapter(RecyclerView recyclerView, AbstractImageLoader imageLoader) {
        super(recyclerView, R.layout.person_list_item_relative);

        mImageLoader = imageLoader;
        // The brand-tint color string is decoded once per adapter, and because the field is final,
        // rows bound later keep this value even if the setting changes.
        mHighlightColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandTint));
        mForegroundColorSpan = new ForegroundColorSpan(mHighlightColor);

        // Image work resumes while the user drags or the list is idle, and pauses in any other
        // state, which for RecyclerView is settling after a fling.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mImageLoader.setPauseWork(false);
                } else {
                    mImageLoader.setPauseWork(true);
                }
            }
        });
    }

    class ViewHolder extends AbstractRecyclerAdapter.AbstractViewHolder {
        public View content;

        public ImageView itemAdditionalIcon;
        public ImageView itemPhoto;
        public TextView itemName1;
        public TextView itemName2;
        public TextView itemAdditionalNote;

        ViewHolder(View itemView) {
            super(itemView);
            itemAdditionalIcon = (ImageView) itemView.findViewById(R.id.person_list_item_relative_presence);
            itemPhoto = (ImageView) itemView.findViewById(R.id.person_list_item_relative_avatar);
            itemName1 = (TextView) itemView.findViewById(R.id.person_list_item_relative_first_name);
            itemName2 = (TextView) itemView.findViewById(R.id.person_list_item_relative_last_name);
            itemAdditionalNote = (TextView) itemView.findViewById(R.id.person_list_item_relative_last_presence_note);
            // The layout's root must be a ViewGroup or this cast throws; content is its first
            // child.
            content = ((ViewGroup)itemView).getChildAt(0);
        }

        @Override
        public boolean hasDivider() {
            return false;
        }
    }

    @Override
    protected ViewHolder provideNewViewHolder(View inflatedView, int viewType) {
        return new ViewHolder(inflatedView);
    }
}
