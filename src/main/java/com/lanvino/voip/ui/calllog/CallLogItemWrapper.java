/*
 * Caches the child views of one call-log row. It keeps the row's root view, and each getter looks
 * its child up by id on first use, then stores it in a field so later calls skip findViewById.
 */
package com.lanvino.voip.ui.calllog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;

/**
 * A class representing the list item layout view of a single Call entry in the call logs. Mainly used to avoid
 * calling findViewById() every time.
 */
class CallLogItemWrapper {
    /**
     * Root of the inflated row; every getter searches beneath it.
     */
    View mBaseView;
    /**
     * Each view field stays null until its getter first runs; if the layout lacks that id, the
     * lookup repeats on every call and keeps returning null.
     */
    TextView mLastName;
    TextView mFirstName;
    TextView mNumber;
    TextView mDate;
    TextView mLabel;
    ImageView mCallIcon;
    ImageView mTransferIcon;
    ImageView mCallTypeIcon;
    ImageView mCallRecordedIndicator;

    /**
     * The view passed in must be the inflated call-log row, since every lookup uses that layout's
     * ids.
     */
    public CallLogItemWrapper(View aBaseView) {
        this.mBaseView = aBaseView;
    }

    public ImageView getCallTypeIcon() {
        if (mCallTypeIcon == null) {
            mCallTypeIcon = (ImageView) mBaseView.findViewById(R.id.call_log_item_icon);
        }
        return mCallTypeIcon;
    }

    public ImageView getCallIcon() {
        if (mCallIcon == null) {
            mCallIcon = (ImageView) mBaseView.findViewById(R.id.call_log_item_call);
        }
        return mCallIcon;
    }

    public ImageView getTransferIcon() {
        if (mTransferIcon == null) {
            mTransferIcon = (ImageView) mBaseView.findViewById(R.id.call_log_item_transfer);
        }
        return mTransferIcon;
    }

    public TextView getLastName() {
        if (mLastName == null) {
            mLastName = (TextView) mBaseView.findViewById(R.id.call_log_item_lastname);
        }
        return mLastName;
    }

    public TextView getFirstName() {
        if (mFirstName == null) {
            mFirstName = (TextView) mBaseView.findViewById(R.id.call_log_item_name);
        }
        return mFirstName;
    }

    public TextView getNumber() {
        if (mNumber == null) {
            mNumber = (TextView) mBaseView.findViewById(R.id.call_log_item_number);
        }
        return mNumber;
    }

    /**
     * Returns the call_log_item_time view, which is cached in mDate.
     */
    public TextView getDuration() {
        if (mDate == null) {
            mDate = (TextView) mBaseView.findViewById(R.id.call_log_item_time);
        }
        return mDate;
    }

    public TextView getLabel() {
        if (mLabel == null) {
            mLabel = (TextView) mBaseView.findViewById(R.id.call_log_item_type);
        }
        return mLabel;
    }

    public ImageView getCallRecordedIndicator() {
        if (mCallRecordedIndicator == null) {
            mCallRecordedIndicator = (ImageView) mBaseView.findViewById(R.id.call_log_item_recording);
        }
        return mCallRecordedIndicator;
    }
}
