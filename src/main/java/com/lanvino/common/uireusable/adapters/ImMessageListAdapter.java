/*
 * Binds chat messages from a data provider into RecyclerView rows, using the message type's
 * ordinal as the view type. Consecutive incoming messages from the same sender are grouped: later
 * rows hide the name and avatar and use a smaller top margin. The sender's name and photo come
 * from the participant matcher. When no match is cached yet, the row shows the item's own data and
 * asks the matcher to load it, and the matcher's callback then rebinds every row. Selected rows
 * are kept as a set of positions, mirrored into each item's selected flag and shown with an
 * overlay view.
 */
package com.lanvino.common.uireusable.adapters;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey;
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch;
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uiframework.anyncbitmap.AbstractImageLoader;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.ImListItemData;
import com.lanvino.common.util.LinkifyUtils;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImMessageListAdapter extends AbstractRecyclerAdapter<ImListItemData, ImMessageListAdapter.ImMessageViewHolder>
        implements OnParticipantMatchedListener {
    private static final String TAG = ImMessageListAdapter.class.getSimpleName();
    protected ParticipantMatcher mMatcher;
    protected AbstractImageLoader mImageLoader;

    private Bitmap mDefaultAvatar;

    private Set<Integer> selectedItems = new HashSet<>();

    public ImMessageListAdapter(
            @NonNull final RecyclerView recyclerView,
            @NonNull final AbstractImageLoader imageLoader,
            @NonNull ParticipantMatcher matcher,
            @Nullable ISimpleDataProvider<ImListItemData> provider) {
        // The view type comes from getItemViewType, which returns the message type's ordinal, so
        // this list of four layouts has to line up with that enum's order; the last two entries
        // share the local layout.
        super(
                recyclerView,
                new int[]{
                        R.layout.im_message_item_left_group,
                        R.layout.im_message_item_right_group,
                        R.layout.im_message_item_local,
                        R.layout.im_message_item_local
                }
        );
        mMatcher = matcher;
        // The adapter registers itself as the matcher's listener, so participant lookups that
        // finish later trigger onParticipantMatched and a rebind.
        mMatcher.setListener(this);
        mImageLoader = imageLoader;
        setDataProvider(provider);
    }

    @Override
    protected ImMessageViewHolder provideNewViewHolder(final View inflatedView, final int viewType) {
        return new ImMessageViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(final ImMessageViewHolder viewHolder, final int viewType) {

    }

    @Override
    protected void onUpdateNeeded(final ImMessageViewHolder viewHolder, final int position) {
        // With no provider the holder is left untouched, so a recycled holder keeps whatever the
        // previous row put in it.
        if (mDataProvider == null) {
            Log.w(TAG, "Cannot update the im list, provider is null");
        } else {
            final ImListItemData item = mDataProvider.getItemAt(position);
            viewHolder.message.setText(item.message);
            if (item.msgType == InstantMessage.EInstantMessageType.Incoming) {
                final ImListItemData previousImData;

                // The first row has no predecessor, so it always starts a new sender group.
                if (position > 0) {
                    previousImData = mDataProvider.getItemAt(position - 1);
                } else {
                    previousImData = null;
                }

                // A row joins the group above only if both are incoming and have the same jid
                // (TextUtils.equals also counts two nulls as equal). For example, rows 4 and 5
                // from the same jid: row 5 hides the name and makes the avatar invisible but keeps
                // its width, so the text stays aligned while the height collapses to 1 pixel.
                if (previousImData != null && previousImData.msgType == InstantMessage.EInstantMessageType.Incoming && TextUtils.equals(item.jid, previousImData.jid)) {
                    viewHolder.participantName.setVisibility(View.GONE);
                    viewHolder.avatar.setVisibility(View.INVISIBLE);
                    viewHolder.avatar.getLayoutParams().height = 1;
                    viewHolder.setSmallerTopMargin(true);
                } else {
                    viewHolder.participantName.setVisibility(View.VISIBLE);
                    viewHolder.avatar.setVisibility(View.VISIBLE);
                    // The square size is restored explicitly because a recycled holder may still
                    // carry the 1-pixel height from a grouped row.
                    viewHolder.avatar.getLayoutParams().height = viewHolder.avatar.getLayoutParams().width;
                    viewHolder.setSmallerTopMargin(false);

                    MatcherKey key = new MatcherKey();
                    key.xmppJid = item.jid;
                    // SIP senders are also keyed by their number with the domain removed, so the
                    // matcher can find them by either identifier.
                    if (item.isSip) {
                        key.sipNumber = ImpsUtils.removeDomainFromAddress(item.jid);
                    }

                    final ParticipantMatch details = mMatcher.getMatchedInfo(key);
                    String name;
                    if (details != null) {
                        name = details.displayName;

                        // If the matcher knows no name better than the raw jid, the display name
                        // carried by the message is shown instead, when it is non-empty.
                        if(name.equals(item.jid) && !TextUtils.isEmpty(item.displayName)){
                            name = item.displayName;
                        }

                        viewHolder.setAvatar(details.photo);
                    } else {
                        // This is a fallback to the item's own name and avatar while the lookup
                        // runs. The result arrives through onParticipantMatched, and the rebind
                        // then reaches the branch above.
                        name = item.participantName;
                        viewHolder.setAvatar(item.avatar);
                        mMatcher.loadParticipantInfo(key, item.jid);
                    }
                    // The domain is stripped from whichever name was chosen, including a name
                    // taken from the matcher.
                    String str = ImpsUtils.removeDomainFromAddress(name);
                    viewHolder.participantName.setText(str);
                }
            } else if (item.msgType == InstantMessage.EInstantMessageType.Outgoing) {
                final ImListItemData previousImData;

                if (position > 0) {
                    previousImData = mDataProvider.getItemAt(position - 1);
                } else {
                    previousImData = null;
                }

                // Outgoing rows are grouped by type alone, with no sender check, since they all
                // come from the local user.
                if (previousImData != null && previousImData.msgType == InstantMessage.EInstantMessageType.Outgoing) {
                    viewHolder.setSmallerTopMargin(true);
                } else {
                    viewHolder.setSmallerTopMargin(false);
                }

                final int colorResId;

                // Failed outgoing messages show their text and links in red. The incoming branch
                // sets no colours, so incoming rows keep the layout's colours.
                if (item.error) {
                    colorResId = R.color.red;
                } else {
                    colorResId = R.color.white;
                }

                viewHolder.message.setTextColor(mContext.get().getResources().getColor(colorResId));
                viewHolder.message.setLinkTextColor(mContext.get().getResources().getColor(colorResId));
            }

            if (item.containsArticle()) {
                viewHolder.articleContainer.setVisibility(View.VISIBLE);
                viewHolder.articleTitle.setText(item.articleTitle);
                viewHolder.articleDetails.setText(item.articleDetails);
                // Both branches set the text container's margins explicitly because holders are
                // recycled. Without a photo the margins are zeroed; with one, outgoing rows
                // reserve a right/end margin equal to the thumbnail width so the text does not sit
                // under the photo.
                if (item.articlePhotoUrl == null) {
                    viewHolder.articlePhoto.setVisibility(View.GONE);
                    if (item.msgType == InstantMessage.EInstantMessageType.Outgoing) {
                        final RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) viewHolder.articleTextContainer.getLayoutParams());
                        params.setMargins(0, 0, 0, 0);
                        // setMarginEnd only exists from API 17, so older devices get just the
                        // left/top/right margins.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            params.setMarginEnd(0);
                        }
                    }
                } else {
                    viewHolder.articlePhoto.setVisibility(View.VISIBLE);
                    // The URL's hashCode is passed to the loader as the id that goes with the URL.
                    mImageLoader.loadImage(item.articlePhotoUrl, item.articlePhotoUrl.hashCode(), viewHolder.articlePhoto);
                    viewHolder.articlePhoto.invalidate();
                    if (item.msgType == InstantMessage.EInstantMessageType.Outgoing) {
                        final int photoWidth = mContext.get().getResources().getDimensionPixelSize(R.dimen.article_thumbnail_width);
                        final RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) viewHolder.articleTextContainer.getLayoutParams());
                        params.setMargins(0, 0, photoWidth, 0);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            params.setMarginEnd(photoWidth);
                        }
                    }
                }
            } else {
                // Layouts that lack the article container leave this field null, hence the guard.
                if (viewHolder.articleContainer != null) {
                    viewHolder.articleContainer.setVisibility(View.GONE);
                }
            }

            // The overlay mirrors item.selected, which toggleSelection and clearSelections keep in
            // step with the selected position set.
            if (viewHolder.overlay != null) {
                viewHolder.overlay.setVisibility(item.selected ? View.VISIBLE : View.GONE);
            }

            // Links are added after the text is set, and only for message types that LinkifyUtils
            // supports.
            linkify(item.msgType, viewHolder.message);
        }
    }

    private void linkify(@NonNull final InstantMessage.EInstantMessageType messageType, @NonNull final TextView target) {
        if (LinkifyUtils.isLinksSupportedFor(messageType)) {
            LinkifyUtils.addLinks(target);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return mDataProvider.getItemAt(position).msgType.ordinal();
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * The circle-cropped default avatar is built on first use and then reused for every row with
     * no photo.
     */
    private Bitmap getCircleDefaultAvatar() {
        if (mDefaultAvatar == null) {
            final BitmapDrawable drawable = Utils.getResourceBitmapDrawable("default_avatar");
            mDefaultAvatar = Controllers.get().image.cropToCircle(drawable.getBitmap());
        }
        return mDefaultAvatar;
    }

    @Override
    public void onParticipantMatched(@NonNull final ParticipantMatch matched) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(TAG, "Matched: " + matched);
        }

        if (mDataProvider != null) {
            notifyDataSetChanged();
        }
    }

    /**
     * Flips the position's membership in the set, copies the new state into the item, and redraws
     * only that row so its overlay updates. Set.remove takes an Object, so pos is boxed and
     * removed by value. Calling toggleSelection(3) twice returns true, then false.
     */
    public boolean toggleSelection(final int pos) {
        final boolean isSelected;

        if (selectedItems.contains(pos)) {
            selectedItems.remove(pos);
            isSelected = false;
        } else {
            selectedItems.add(pos);
            isSelected = true;
        }

        final ImListItemData item = getDataProvider().getItemAt(pos);
        item.selected = isSelected;
        notifyItemChanged(pos);

        return isSelected;
    }

    /**
     * Every item's flag is cleared as well as the set, because rows read item.selected rather than
     * the set; a full rebind then hides all overlays.
     */
    public void clearSelections() {
        for (int i = 0; i < getDataProvider().getItemsCount(); i++) {
            final ImListItemData item = getDataProvider().getItemAt(i);
            item.selected = false;
        }
        selectedItems.clear();
        notifyDataSetChanged();
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Returns a sorted copy, so callers can change it without affecting the adapter; a selection
     * of {7, 2, 5} comes back as [2, 5, 7].
     */
    public List<Integer> getSelectedItems() {
        final List<Integer> items = new ArrayList<>(selectedItems.size());
        items.addAll(selectedItems);
        Collections.sort(items);
        return items;
    }

    /**
     * Views are looked up by id once per holder, and any that the inflated layout lacks stay null.
     */
    class ImMessageViewHolder extends AbstractViewHolder {
        protected TextView message;
        @Nullable
        protected TextView participantName;
        @Nullable
        protected ImageView avatar;

        /**
         * Both margin sizes are read from resources once per holder, so setSmallerTopMargin only
         * picks between them.
         */
        private int normalMargin = mContext.get().getResources().getDimensionPixelSize(R.dimen.spacing_small);
        private int smallMargin = mContext.get().getResources().getDimensionPixelSize(R.dimen.spacing_micro);

        protected ViewGroup articleContainer;
        protected ViewGroup articleTextContainer;
        protected TextView articleTitle;
        protected TextView articleDetails;
        protected ImageView articlePhoto;
        protected ViewGroup bubble;
        protected View overlay;

        protected ImMessageViewHolder(final View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.im_message_item_message_text);
            participantName = (TextView) itemView.findViewById(R.id.im_message_item_participant_name);
            avatar = (ImageView) itemView.findViewById(R.id.im_message_item_avatar);
            articleContainer = (ViewGroup) itemView.findViewById(R.id.message_article_container);
            articleTextContainer = (ViewGroup) itemView.findViewById(R.id.message_article_text_container);
            articleTitle = (TextView) itemView.findViewById(R.id.message_article_title);
            articleDetails = (TextView) itemView.findViewById(R.id.message_article_details);
            articlePhoto = (ImageView) itemView.findViewById(R.id.message_article_photo);
            bubble = (ViewGroup) itemView.findViewById(R.id.im_message_item_bubble);
            // The message long-click is wired only when the layout has a bubble. The holder itself
            // serves as the listener.
            if (bubble != null) {
                message.setOnLongClickListener(this);
            }
            overlay = itemView.findViewById(R.id.im_message_item_overlay);
        }

        @Override
        public boolean hasDivider() {
            return false;
        }

        @Override
        public boolean hasBackground() {
            return false;
        }

        /**
         * Null falls back to the shared circle default, so the avatar view is never left showing a
         * previous row's image.
         */
        protected void setAvatar(@Nullable final Bitmap newAvatar) {
            Bitmap bitmap;
            if (newAvatar == null) {
                bitmap = getCircleDefaultAvatar();
            } else {
                bitmap = newAvatar;
            }
            avatar.setImageBitmap(bitmap);
        }

        /**
         * Changes only the top margin and keeps the other three. If the item view's params are not
         * RecyclerView.LayoutParams, nothing changes.
         */
        protected void setSmallerTopMargin(boolean smaller) {
            if (itemView.getLayoutParams() instanceof RecyclerView.LayoutParams) {
                RecyclerView.LayoutParams params = ((RecyclerView.LayoutParams) itemView.getLayoutParams());
                params.setMargins(params.leftMargin, smaller ? smallMargin : normalMargin, params.rightMargin, params.bottomMargin);
            }
        }
    }


}
