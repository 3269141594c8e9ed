package com.lanvino.voip.ui.backport;

import android.content.Context;
import android.widget.ListPopupWindow;

/**
 * List popup for systems before API level 11. On every system this app runs on the platform
 * popup exists, so the backport is the platform ListPopupWindow itself.
 */
public class ListPopupWindowBackport extends ListPopupWindow
{
    public ListPopupWindowBackport(Context aContext)
    {
        super(aContext);
    }
}
