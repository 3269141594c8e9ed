/*
 * Extends the IM message list so outgoing message bubbles can use one of two background drawables.
 * The base class binds each row first, then the outgoing bubble's background is replaced according
 * to a color choice set through either setter.
 */
package com.lanvino.common.uireusable.adapters;

import android.support.annotation.IntDef;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;

import com.lanvino.common.R;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ImListItemData;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class ColorableImMessageListAdapter extends ImMessageListAdapter {
    public static final int BUBBLE_COLOR_BLUE = 0;
    public static final int BUBBLE_COLOR_GRAY = 1;
    /**
     * Source retention means only tooling checks that callers pass one of the two constants;
     * nothing is checked at run time.
     */
    @IntDef({BUBBLE_COLOR_BLUE,BUBBLE_COLOR_GRAY})
    @Retention(RetentionPolicy.SOURCE)
    @interface OutgoingBubbleColor {}

    /**
     * Starts at 0, which is BUBBLE_COLOR_BLUE, until a setter is called; the setters don't refresh
     * the list, so a change shows on the next bind.
     */
    private @OutgoingBubbleColor int mOutgoingBubbleColor;

    public ColorableImMessageListAdapter(RecyclerView recyclerView, AbstractImageLoader avatarImageLoader, ParticipantMatcher messageMatcher, ISimpleDataProvider<ImListItemData> contactsProvider) {
        super(recyclerView, avatarImageLoader, messageMatcher, contactsProvider);
    }

    @Override
    protected void onUpdateNeeded(ImMessageViewHolder viewHolder, int position) {
        super.onUpdateNeeded(viewHolder, position);
        ImListItemData imData = mDataProvider.getItemAt(position);
        // Incoming messages and rows without a bubble view keep whatever background the base class
        // set.
        if (imData.msgType == InstantMessage.EInstantMessageType.Outgoing && viewHolder.bubble != null) {
            if (mOutgoingBubbleColor == BUBBLE_COLOR_GRAY) {
                viewHolder.bubble.setBackground(ContextCompat.getDrawable(mContext.get(), R.drawable.im_panel_right_briax_bkg));
            } else {
                viewHolder.bubble.setBackground(ContextCompat.getDrawable(mContext.get(), R.drawable.im_panel_right_bkg));
            }
        }
    }

    public void setOutgoingBubbleColor(@OutgoingBubbleColor int type) {
        mOutgoingBubbleColor = type;
    }

    /**
     * A hardwired XMPP account gets the blue bubble; any other account gets gray.
     */
    public void setOutgoingBubbleColor(boolean isHardwiredXmppAccount) {
        setOutgoingBubbleColor(isHardwiredXmppAccount ? BUBBLE_COLOR_BLUE : BUBBLE_COLOR_GRAY);
    }
}
