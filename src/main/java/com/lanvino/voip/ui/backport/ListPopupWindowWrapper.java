/*
 * Chooses at construction between the platform ListPopupWindow and ListPopupWindowBackport,
 * depending on the running API level, and passes every popup call on to whichever one was created.
 * Each method tests both fields and calls the one that is not null. Callers can therefore set the
 * adapter, anchor, width, offset and listeners and then call show the same way on any device,
 * without checking the version themselves.
 */
package com.lanvino.voip.ui.backport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.android.ex.chips.RecipientEditTextView;

public class ListPopupWindowWrapper
{
    /**
     * Set only when the SDK level is above 10 and left null otherwise; every forwarding method
     * relies on that null test to fall through to the backport.
     */
    ListPopupWindow mDelegate;
    ListPopupWindowBackport mDelegateBackport;

    /**
     * NewApi lint is suppressed because the platform popup is only created behind the SDK check.
     * For example, API level 10 gets the backport and API level 11 gets the platform
     * ListPopupWindow, so exactly one delegate exists after construction.
     */
    @SuppressLint("NewApi")
    public ListPopupWindowWrapper(Context aContext)
    {
        super();
        // the platform ListPopupWindow is used above API level 10
        if (10 < Build.VERSION.SDK_INT)
            mDelegate = new ListPopupWindow(aContext);
        else
            mDelegateBackport = new ListPopupWindowBackport(aContext);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener aListener)
    {
        // Both tests run separately, but because the constructor sets only one field, just one
        // delegate receives the listener.
        if (mDelegate != null)
            mDelegate.setOnItemClickListener(aListener);
        if (mDelegateBackport != null)
            mDelegateBackport.setOnItemClickListener(aListener);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener aOnDismissListener)
    {
        if (mDelegate != null)
            mDelegate.setOnDismissListener(aOnDismissListener);
        if (mDelegateBackport != null)
            mDelegateBackport.setOnDismissListener(aOnDismissListener);
    }

    public boolean isShowing()
    {
        // Queries return a fallback instead of throwing when neither delegate exists: false here
        // and null in getListView.
        if (mDelegate != null)
            return mDelegate.isShowing();
        else if (mDelegateBackport != null)
            return mDelegateBackport.isShowing();
        else
            return false;
    }

    public void dismiss()
    {
        if (mDelegate != null)
            mDelegate.dismiss();
        if (mDelegateBackport != null)
            mDelegateBackport.dismiss();
    }

    public void setWidth(int width)
    {
        if (mDelegate != null)
            mDelegate.setWidth(width);
        if (mDelegateBackport != null)
            mDelegateBackport.setWidth(width);
    }

    /**
     * The lint suppression covers the platform call, which can only run when mDelegate was created
     * above API level 10.
     */
    @SuppressLint("NewApi")
    public void setAnchorView(RecipientEditTextView aRecipientEditTextView)
    {
        if (mDelegate != null)
            mDelegate.setAnchorView(aRecipientEditTextView);
        if (mDelegateBackport != null)
            mDelegateBackport.setAnchorView(aRecipientEditTextView);
    }

    public void setVerticalOffset(int bottom)
    {
        if (mDelegate != null)
            mDelegate.setVerticalOffset(bottom);
        if (mDelegateBackport != null)
            mDelegateBackport.setVerticalOffset(bottom);
    }

    public void setAdapter(ListAdapter aListAdapter)
    {
        if (mDelegate != null)
            mDelegate.setAdapter(aListAdapter);
        if (mDelegateBackport != null)
            mDelegateBackport.setAdapter(aListAdapter);
    }

    public void show()
    {
        if (mDelegate != null)
            mDelegate.show();
        if (mDelegateBackport != null)
            mDelegateBackport.show();
    }

    public ListView getListView()
    {
        if (mDelegate != null)
            return mDelegate.getListView();
        else if (mDelegateBackport != null)
            return mDelegateBackport.getListView();
        else
            return null;
    }
}
