/*
 * A checkbox preference whose icon serves as a drag handle: on bind it keeps the view holder and
 * passes a touch-down on the icon frame to the start-drag listener that the fragment installs.
 * setDragBackground and restoreOriginalBackground bracket a drag, so they must be called in that
 * order. The first saves the row's current background before painting it, and the second puts that
 * saved background back.
 */
package com.lanvino.voip.ui.v2.settings.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvino.common.util.Threading;
import com.lanvino.voip.R;

public class CpcDraggableCheckBoxPreference extends CpcCheckBoxPreference {

    /**
     * Set by CpcPreferenceFragment.getPrefInfo; while it is null, touching the icon starts no
     * drag.
     */
    private CpcPreferenceFragment.IOnStartDragListener mStartDragListener;
    /**
     * Most recently bound holder; both background methods do nothing until the first bind.
     */
    private PreferenceViewHolder mHolder;
    /**
     * Background captured by setDragBackground and reapplied by restoreOriginalBackground.
     */
    private Drawable mOriginalBackground;

    public CpcDraggableCheckBoxPreference(Context context) {
        super(context);
        // The reorder icon fills the icon slot, and onBindViewHolder turns that slot into the drag
        // handle.
        this.setIcon(R.drawable.ic_action_reorder);
    }

    public CpcDraggableCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setIcon(R.drawable.ic_action_reorder);
    }

    @Override
    protected void performClick(View view) {
        super.performClick(view);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        mHolder = holder;
        View imageFrame = holder.findViewById(R.id.icon_frame);
        imageFrame.setClickable(true);
        imageFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the initial touch-down starts a drag; returning false leaves the event to
                // the view's normal touch handling.
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN &&
                        mStartDragListener != null) {
                    mStartDragListener.onStartDrag(mHolder);
                }
                return false;
            }
        });
    }

    public void setOnStartDragListener(CpcPreferenceFragment.IOnStartDragListener listener) {
        mStartDragListener = listener;
    }

    public void setDragBackground() {
        if (mHolder != null) {
            // Saved before the row is recolored so the end of the drag can put it back.
            mOriginalBackground = mHolder.itemView.getBackground();

            // From API 21 the row is lifted with translationZ over a white background; older
            // versions have no elevation, so a light grey fill marks the row instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mHolder.itemView.setBackgroundColor(Color.WHITE);
                mHolder.itemView.animate().translationZ(getContext().getResources().getDimensionPixelSize(R.dimen.spacing_micro));
            } else {
                mHolder.itemView.setBackgroundColor(0xFFDDDDDD);
            }
        }
    }

    public void restoreOriginalBackground() {
        if (mHolder != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The background comes back after 200 ms, matching the 200 ms animation that
                // lowers translationZ to 0, so the row stays white while it settles.
                Threading.executeOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHolder.itemView.setBackground(mOriginalBackground);
                    }
                }, 200);
                mHolder.itemView.animate().setDuration(200).translationZ(0);
            } else {
                // Setting the background resets the padding, so keep it
                int paddingLeft = mHolder.itemView.getPaddingLeft();
                int paddingRight = mHolder.itemView.getPaddingRight();
                int paddingTop = mHolder.itemView.getPaddingTop();
                int paddingBottom = mHolder.itemView.getPaddingBottom();
                mHolder.itemView.setBackground(mOriginalBackground);
                mHolder.itemView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
        }
    }
}
