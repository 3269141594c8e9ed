/*
 * Builds the undo bar in code: a message on the left that takes all free width and a button on the
 * right. The same init runs for each constructor, so the bar looks the same whether made in code
 * or inflated. It starts gone; the handler shows, recolors and relabels it through the two
 * getters.
 */
package com.lanvino.common.customelements.internal.views.undo;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Bar at the bottom of an activity that tells of an action just done and offers to undo it:
 * a message and an undo button. {@link UndoActionHandler} drives it.
 */
public class UndoActionView extends LinearLayout {

    /**
     * Told when the user pressed undo, or when the bar went away without undo.
     */
    public interface UndoActionListener {
        void onUndoClicked();

        void onUndoHidden();
    }

    private TextView mMessage;
    private TextView mButton;

    public UndoActionView(Context context) {
        super(context);
        init(context);
    }

    public UndoActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UndoActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Converts 12 dp to pixels, for example 24 px on a screen with density 2. The same value
        // pads the bar and separates the button from the message.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setBackgroundColor(0xff323232);
        // Clickable, so touches on the bar are consumed and do not fall through to views behind
        // it.
        setClickable(true);

        mMessage = new TextView(context);
        mMessage.setTextColor(Color.WHITE);
        mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // Width 0 with weight 1 gives the message all width the button leaves over, and long text
        // wraps rather than pushing the button off the bar.
        addView(mMessage, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        mButton = new TextView(context);
        mButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mButton.setAllCaps(true);
        mButton.setGravity(Gravity.CENTER);
        mButton.setPadding(padding, 0, 0, 0);
        // Default label until the handler's setButtonText replaces it.
        mButton.setText(android.R.string.cancel);
        mButton.setTextColor(Color.WHITE);
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Gone, so the bar takes no space until show makes it visible.
        setVisibility(View.GONE);
    }

    public TextView getMessageView() {
        return mMessage;
    }

    public TextView getButtonView() {
        return mButton;
    }
}
