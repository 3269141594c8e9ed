/*
 * Custom alert with a title, icon, message and one button, inflated from a layout and sized once
 * shown. The title, message and icon setters write straight into the inflated views. The button or
 * Back closes it; when built for a background alert on a MainActivity, the button also finishes
 * that activity.
 */
package com.lanvino.voip.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;

public class BriaAlertDialog extends Dialog implements android.view.View.OnClickListener {
    private final Context mContext;
    private TextView mTitle;
    private ImageView mIcon;
    private TextView mMessage;
    // for indicating that Dialog is triggered out of Background
    private boolean mForBGAlert = false;

    public BriaAlertDialog(Context context, boolean forBGAlert) {
        super(context, R.style.ThemeDialogCustom);

        mContext = context;
        mForBGAlert = forBGAlert;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before setContentView, which runs at the end of the
        // constructor.
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        ViewGroup layout = (ViewGroup) View.inflate(mContext, R.layout.bria_alert_dialog, null);

        mTitle = (TextView) layout.findViewById(R.id.alert_dialog_header_text);
        mIcon = (ImageView) layout.findViewById(R.id.alert_dialog_icon);
        mMessage = (TextView) layout.findViewById(R.id.alert_dialog_message_text);

        View button = layout.findViewById(R.id.alert_dialog_button);
        button.setOnClickListener(this);

        setContentView(layout);
    }

    @Override
    public void show() {
        // The size is set after super.show() so it applies to the window now displayed; width and
        // height come from dimension resources, and a null window is skipped.
        super.show();

        Window w = getWindow();
        if (w != null) {
            final int width = mContext.getResources().getDimensionPixelSize(R.dimen.callControlAndHangupWidth);
            final int height = mContext.getResources().getDimensionPixelSize(R.dimen.briaDialogHeight);
            w.setLayout(width, height);
        }
    }

    /**
     * The platform title bar is removed, so both setTitle overloads write into the layout's header
     * text instead.
     */
    @Override
    public void setTitle(int textResId) {
        mTitle.setText(textResId);
    }

    @Override
    public void setTitle(CharSequence text) {
        mTitle.setText(text);
    }

    public void setMessage(int textResId) {
        mMessage.setText(textResId);
    }

    public void setMessage(CharSequence text) {
        mMessage.setText(text);
    }

    public void setIcon(int drawableResId) {
        mIcon.setImageResource(drawableResId);
    }

    public void setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
    }

    @Override
    public void onClick(android.view.View v) {
        dismiss();

        // The activity is finished only for a background alert whose context is a MainActivity; in
        // every other case the button just dismisses.
        if(mForBGAlert && mContext instanceof MainActivity)
        {
            ((MainActivity)mContext).finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back dismisses and reports the key as handled; every other key returns false without
        // reaching super.onKeyDown.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            dismiss();

            handled = true;
        }

        return handled;
    }
}
