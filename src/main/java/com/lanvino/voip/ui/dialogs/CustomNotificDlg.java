/*
 * Hosts a dialog with its own fixed frame: no window title, a title text view, an OK button that
 * dismisses it, and a container for the caller's content. The setContentView overrides replace
 * only that container's children. The setTitle overrides write into the frame's title view.
 * Callers can use the usual Dialog methods and the frame stays in place.
 */
package com.lanvino.voip.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.lanvino.voip.R;

public class CustomNotificDlg extends Dialog
{
    public CustomNotificDlg(Context context)
    {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // This calls the superclass version on purpose, because the overrides below look up the
        // content container, which only exists once this frame layout is in place.
        super.setContentView(R.layout.custom_notific_dlg);
        findViewById(R.id.btnOk_customNotifDlg).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                CustomNotificDlg.this.dismiss();
            }
        }
        );
    }

    @Override
    public void setContentView(int layoutResId)
    {
        ViewGroup dlgContentParent = (ViewGroup)findViewById(R.id.flDlgContent_customNotifDlg);
        // Old children are cleared first, so each call replaces the content instead of stacking
        // it.
        dlgContentParent.removeAllViews();
        View.inflate(getContext(), layoutResId, dlgContentParent);
        _updateDlgSize();
    }

    @Override
    public void setContentView(View v)
    {
        ViewGroup dlgContentParent = (ViewGroup)findViewById(R.id.flDlgContent_customNotifDlg);
        dlgContentParent.removeAllViews();
        dlgContentParent.addView(v);
        _updateDlgSize();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        ViewGroup dlgContentParent = (ViewGroup)findViewById(R.id.flDlgContent_customNotifDlg);
        dlgContentParent.removeAllViews();
        dlgContentParent.addView(view, params);
        _updateDlgSize();
    }

    @Override
    public void setTitle(CharSequence titleText)
    {
        // The window has no title feature, so the title goes into the frame's own text view.
        TextView tvTitle = (TextView)findViewById(R.id.tvTitleText_customNotifDlg);
        tvTitle.setText(titleText);
    }

    @Override
    public void setTitle(int strResId)
    {
        TextView tvTitle = (TextView)findViewById(R.id.tvTitleText_customNotifDlg);
        tvTitle.setText(strResId);
    }

    private void _updateDlgSize()
    {
    }
}
