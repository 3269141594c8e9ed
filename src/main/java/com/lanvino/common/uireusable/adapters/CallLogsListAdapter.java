/*
 * Binds call-log entries into RecyclerView rows: names, number, number type, date, a status icon,
 * status-dependent text colors, and call and transfer buttons. Per-status icons and color lists
 * are loaded once in the constructor into enum maps, and each bind looks them up by the item's
 * CallStatus. Button taps are forwarded to an optional OnItemButtonsClickListener with the row's
 * current adapter position. Each bind ends by applying setting-based coloring to the two buttons
 * through ColoringHelper.
 */
package com.lanvino.common.uireusable.adapters;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringData;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uireusable.datatypes.CallLogListItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

public class CallLogsListAdapter extends AbstractRecyclerAdapter<CallLogListItem, CallLogsListAdapter.ViewHolder> {
    /**
     * Keyed by CallStatus; a status with no entry gives null, which clears the icon at bind time.
     */
    private Map<CallLogListItem.CallStatus, Drawable> mTypeIconDrawables;
    private Map<CallLogListItem.CallStatus, ColorStateList> mTextColorStates;
    /**
     * Call button icon for items that aren't RCS-capable; mCallButtonIconRsc is used instead for
     * items that are.
     */
    private Drawable mCallButtonIcon;
    private Drawable mCallButtonIconRsc;
    private Drawable mTransferButtonIcon;
    /**
     * Null until setOnItemButtonsClickListener is called; taps are ignored while it is null.
     */
    private OnItemButtonsClickListener mItemButtonsClickListener;

    public CallLogsListAdapter(RecyclerView recyclerView) {
        super(recyclerView, R.layout.calllog_list_item);

        mTypeIconDrawables = new EnumMap<>(CallLogListItem.CallStatus.class);
        mTextColorStates = new EnumMap<>(CallLogListItem.CallStatus.class);

        Resources res = mContext.get().getResources();

        mTypeIconDrawables.put(CallLogListItem.CallStatus.INCOMING, res.getDrawable(R.drawable.call_log_incoming));
        mTypeIconDrawables.put(CallLogListItem.CallStatus.OUTGOING, res.getDrawable(R.drawable.call_log_outgoing));
        mTypeIconDrawables.put(CallLogListItem.CallStatus.MISSED, res.getDrawable(R.drawable.call_log_missed));

        mTextColorStates.put(CallLogListItem.CallStatus.INCOMING, res.getColorStateList(R.color.list_item_text_states));
        // Outgoing calls reuse the incoming color list object, so only missed calls get a distinct
        // text color.
        mTextColorStates.put(CallLogListItem.CallStatus.OUTGOING, mTextColorStates.get(CallLogListItem.CallStatus.INCOMING));
        mTextColorStates.put(CallLogListItem.CallStatus.MISSED, res.getColorStateList(R.color.list_item_text_missed_call_states));

        mCallButtonIcon = res.getDrawable(R.drawable.btn_call_small);
        mCallButtonIconRsc = res.getDrawable(R.drawable.rcs_cap_general);
        mTransferButtonIcon = res.getDrawable(R.drawable.btn_transfer_small);
    }

    @Override
    protected ViewHolder provideNewViewHolder(View inflatedView, int viewType) {
        return new ViewHolder(inflatedView);
    }

    @Override
    protected void onNewViewHolderReady(ViewHolder viewHolder, int viewType) {

    }

    @Override
    protected void onUpdateNeeded(final ViewHolder viewHolder, int position) {
        CallLogListItem ldCalllogItem = mDataProvider.getItemAt(position);

        viewHolder.firstName.setText(ldCalllogItem.getFirstName());
        viewHolder.firstName.setVisibility(ldCalllogItem.isFirstNameVisible() ? View.VISIBLE : View.GONE);

        viewHolder.lastName.setText(ldCalllogItem.getLastName());
        viewHolder.lastName.setVisibility(ldCalllogItem.isLastNameVisible() ? View.VISIBLE : View.GONE);

        viewHolder.number.setText(ldCalllogItem.getNumber());
        viewHolder.number.setVisibility(ldCalllogItem.isNumberVisible() ? View.VISIBLE : View.GONE);

        viewHolder.numberType.setText(ldCalllogItem.getNumberType());
        viewHolder.numberType.setVisibility(ldCalllogItem.isNumberTypeVisible() ? View.VISIBLE : View.GONE);

        // The date is always shown, unlike the other texts, which each have their own visibility
        // flag.
        viewHolder.date.setText(ldCalllogItem.getDate());

        viewHolder.typeIcon.setImageDrawable(mTypeIconDrawables.get(ldCalllogItem.getCallStatus()));
        // INVISIBLE rather than GONE keeps the icon's space, so the row layout doesn't shift when
        // it is hidden.
        viewHolder.typeIcon.setVisibility(ldCalllogItem.isTypeIconVisible() ? View.VISIBLE : View.INVISIBLE);
        viewHolder.callRecIndicator.setVisibility(ldCalllogItem.isCallRecordIndicatorVisible() ? View.VISIBLE : View.GONE);

        // Only the name and number texts take the status color; number type and date keep their
        // layout colors.
        ColorStateList textColorState = mTextColorStates.get(ldCalllogItem.getCallStatus());
        viewHolder.firstName.setTextColor(textColorState);
        viewHolder.lastName.setTextColor(textColorState);
        viewHolder.number.setTextColor(textColorState);

        // The icon is set on every bind because a recycled holder may still show the other
        // variant.
        viewHolder.btnCall.setImageDrawable(ldCalllogItem.isRscCapable() ? mCallButtonIconRsc : mCallButtonIcon);
        viewHolder.btnCall.setVisibility(ldCalllogItem.isCallButtonVisible() ? View.VISIBLE : View.GONE);
        viewHolder.btnTransfer.setImageDrawable(mTransferButtonIcon);
        viewHolder.btnTransfer.setVisibility(ldCalllogItem.isTransferButtonVisible() ? View.VISIBLE : View.GONE);

        // New listeners are set on each bind, but the position is read at click time through
        // getAdapterPosition, so it follows the row if items move; RecyclerView returns
        // NO_POSITION (-1) when the holder is no longer bound to an item.
        viewHolder.btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemButtonsClickListener != null) {
                    mItemButtonsClickListener.onCallButtonClicked(v, viewHolder.getAdapterPosition());
                }
            }
        });

        viewHolder.btnTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemButtonsClickListener != null) {
                    mItemButtonsClickListener.onTransferButtonClicked(v, viewHolder.getAdapterPosition());
                }
            }
        });

        // Rebuilt on every bind because the call button's entry depends on the item: RCS-capable
        // items pass null where others pass ESetting.ColorPhoneCall, with all other arguments
        // equal.
        Collection<ColoringData> mapping = new ArrayList<>();
        if (!ldCalllogItem.isRscCapable()) {
            mapping.add(
            new ColoringData(
                R.id.call_log_list_item_btn_call,
                ESetting.ColorPhoneCall,
                ESetting.ColorBrandDefault,
                ColoringHelper.EColoringMode.Simple,
                true
            )
            );
        }
        else {
            mapping.add(
            new ColoringData(
                R.id.call_log_list_item_btn_call,
                null,
                ESetting.ColorBrandDefault,
                ColoringHelper.EColoringMode.Simple,
                true
            )
            );
        }
        mapping.add(
        new ColoringData(
            R.id.call_log_list_item_btn_transfer,
            ESetting.ColorPhoneCall,
            ESetting.ColorBrandDefault,
            ColoringHelper.EColoringMode.Simple,
            true
        )
        );
        // Casts the row root to ViewGroup, so the item layout's root view must be a ViewGroup.
        ColoringHelper.colorViews((ViewGroup)viewHolder.itemView, mapping);
    }

    /**
     * The click handlers read the field when tapped, so a listener set later also applies to rows
     * already bound.
     */
    public void setOnItemButtonsClickListener(OnItemButtonsClickListener listener) {
        mItemButtonsClickListener = listener;
    }

    /**
     * Receives taps on a row's buttons with the tapped view and the row's adapter position at tap
     * time.
     */
    public interface OnItemButtonsClickListener {
        void onCallButtonClicked(View buttonView, int position);
        void onTransferButtonClicked(View buttonView, int position);
    }

    /**
     * Static, so it holds only view references and never reaches adapter state; the views are
     * looked up once per inflated row.
     */
    static class ViewHolder extends AbstractViewHolder {
        public ImageView typeIcon;
        public ImageView callRecIndicator;
        public TextView firstName;
        public TextView lastName;
        public TextView number;
        public TextView numberType;
        public TextView date;
        public ImageView btnCall;
        public ImageView btnTransfer;

        protected ViewHolder(View itemView) {
            super(itemView);

            typeIcon = (ImageView) itemView.findViewById(R.id.call_log_list_item_type_icon);
            callRecIndicator = (ImageView) itemView.findViewById(R.id.call_log_list_item_call_rec_indicator);
            firstName = (TextView) itemView.findViewById(R.id.call_log_list_item_first_name);
            lastName = (TextView) itemView.findViewById(R.id.call_log_list_item_last_name);
            number = (TextView) itemView.findViewById(R.id.call_log_list_item_number);
            numberType = (TextView) itemView.findViewById(R.id.call_log_list_item_number_type);
            date = (TextView) itemView.findViewById(R.id.call_log_list_item_date);
            btnCall = (ImageView) itemView.findViewById(R.id.call_log_list_item_btn_call);
            btnTransfer = (ImageView) itemView.findViewById(R.id.call_log_list_item_btn_transfer);
        }
    }
}
