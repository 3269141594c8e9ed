/*
 * Saved view state that carries the button's active flag alongside the superclass state. The flag
 * is written as one byte after the parent's data, and the parcel constructor, reached through
 * CREATOR, reads it back in the same order.
 */
package com.lanvino.common.customelements.internal.views.buttons;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class TwoStateButtonState extends View.BaseSavedState {

    private boolean mIsActive;

    public TwoStateButtonState(Parcelable superState) {
        super(superState);
    }

    private TwoStateButtonState(Parcel in) {
        super(in);
        // Any byte other than 1 restores as inactive.
        mIsActive = in.readByte() == 1;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public void setIsActive(boolean active) {
        mIsActive = active;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte((byte) (mIsActive ? 1 : 0));
    }

    /**
     * Required by Parcelable to rebuild instances and arrays from a parcel.
     */
    public static final Creator<TwoStateButtonState> CREATOR = new Creator<TwoStateButtonState>() {
        @Override
        public TwoStateButtonState createFromParcel(Parcel in) {
            return new TwoStateButtonState(in);
        }

        @Override
        public TwoStateButtonState[] newArray(int size) {
            return new TwoStateButtonState[size];
        }
    };
}
