/*
 * Tints the compound drawables of a TextView and swaps between two tinted sets while it is
 * touched. The constructor builds a resting set tinted with the highlight color and a pressed set
 * recolored with the contrast color of the primary color, then shows the resting set at once.
 * onTouch switches to the pressed set on down, hover-enter or move inside the view. It switches
 * back on release, cancel, hover-exit, outside, or when a drag leaves the view bounds.
 */
package com.lanvino.common.uiframework.branding;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.lanvino.common.uiframework.coloring.Coloring;

public class ColoringTouchListener implements View.OnTouchListener {
    private Drawable[] mOriginal;
    private Drawable[] mColored;
    private TextView mView;
    private boolean mIsDragging;
    
    
    public ColoringTouchListener(TextView view, int highlight, int primary) {
        mView = view;

        // getCompoundDrawables returns four slots (left, top, right, bottom), so the later index
        // accesses 0 to 3 are in range; an empty slot stays null in both arrays.
        Drawable[] img = mView.getCompoundDrawables();
        int length = img.length;
        mOriginal = new Drawable[length];

        Coloring factory = Coloring.get();
        
        for (int i = 0; i < length; ++i) {
            if(img[i] != null){
                mOriginal[i] = factory.colorDrawable(img[i], highlight);
            }else{
                mOriginal[i] = null ;
            }
        }
        
        mColored = new Drawable[mOriginal.length];
        for (int i = 0; i < mOriginal.length; i++) {
            if(mOriginal[i] != null){
                // The pressed copies are made from the already tinted resting drawables, not from
                // the raw ones.
                mColored[i] = factory.colorDrawable(mOriginal[i], factory.getContrastColor(primary));
            }else{
                mColored[i] = mOriginal[i];
            }
        }
        
        mView.setCompoundDrawablesWithIntrinsicBounds(mOriginal[0], mOriginal[1], mOriginal[2], mOriginal[3]);
        mView.invalidate();
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A point counts as outside when it lies left of or above the view, or past its width or
        // height. For a 100-pixel-wide view, x = 100.7 truncates to 100 and stays inside, while x
        // = 101.2 is outside.
        final boolean moveTooBig = event.getX() < 0.0F
                || ((int) event.getX()) > v.getWidth()
                || event.getY() < 0.0F
                || ((int) event.getY()) > v.getHeight();
        
        // Once a drag leaves the bounds, the resting set is restored even for move events. The
        // pressed set comes back only when a move reports a point inside again.
        if((moveTooBig) && mIsDragging && (mOriginal != null) && (mColored != null)){
            mView.setCompoundDrawablesWithIntrinsicBounds(mOriginal[0], mOriginal[1], mOriginal[2], mOriginal[3]);
            
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mIsDragging = false;
            }
        }else{
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_HOVER_ENTER:
                case MotionEvent.ACTION_MOVE:
                    mIsDragging = true;
                    
                    if ((mOriginal != null) && (mColored != null)) {
                        mView.setCompoundDrawablesWithIntrinsicBounds(mColored[0], mColored[1], mColored[2],
                                mColored[3]);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_HOVER_EXIT:
                case MotionEvent.ACTION_OUTSIDE:
                    if ((mOriginal != null) && (mColored != null)) {
                        mView.setCompoundDrawablesWithIntrinsicBounds(mOriginal[0], mOriginal[1], mOriginal[2],
                                mOriginal[3]);
                    }
                    break;
            }
            
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                mIsDragging = false;
            }
        }
        
        // Returning false leaves the event unconsumed, so the view's own touch handling still runs
        // after the recoloring.
        return false;
    }
}
