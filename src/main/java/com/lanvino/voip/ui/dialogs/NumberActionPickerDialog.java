/*
 * Shows a list of actions for a number (account choice, call, prefix call, video call, transfer,
 * SMS) and reports the tapped one to an observer. A Bundle of boolean flags decides which rows are
 * shown, each divider follows its row, and a string entry supplies the account name. Every row's
 * click is routed to one onClick, which maps the view id to the matching observer callback.
 */
package com.lanvino.voip.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.view.View;

import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.contacts.wrappers.NumberActionsItemWrapper;

@Deprecated
public class NumberActionPickerDialog extends Dialog implements View.OnClickListener
{
    protected INumberActionPickerDialogObserver                         mObserver;
    private NumberActionsItemWrapper mActionsItemWrapper;

    public NumberActionPickerDialog(Context context, INumberActionPickerDialogObserver observer,
                                    Bundle visibilitySettings, int style)
    {
        super(context,style);

        // The wrapper below is built on this dialog after the layout is set, and from then on its
        // getters supply the row views.
        setContentView(R.layout.buddy_vcard_actions);
        // Replaces the theme's window background with a white rectangle; SRC_ATOP tints only the
        // shape's own pixels.
        Drawable back = new ShapeDrawable(new RectShape());
        back.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        getWindow().setBackgroundDrawable(back);
        mActionsItemWrapper = new NumberActionsItemWrapper(this);
        refreshUI(visibilitySettings);

        mActionsItemWrapper.getAccountChooser().setOnClickListener(this);
        mActionsItemWrapper.getCaller().setOnClickListener(this);
        mActionsItemWrapper.getPrefixCaller().setOnClickListener(this);
        mActionsItemWrapper.getVideoCaller().setOnClickListener(this);
        mActionsItemWrapper.getTransfer().setOnClickListener(this);
        mActionsItemWrapper.getSmsSender().setOnClickListener(this);

        // The observer is assigned last; onClick checks it for null, so clicks are ignored while
        // no observer is set.
        mObserver = observer;
    }

    /**
     * Each flag is read with a default of false, so a missing key hides the rows that map false to
     * GONE. For example, a Bundle holding only PrefixCall=true shows the prefix-call row and hides
     * the account chooser and transfer rows.
     */
    private void refreshUI(Bundle visibilitySettings)
    {
          mActionsItemWrapper.getAccountChooser().setVisibility( visibilitySettings.getBoolean("AccountPicker", false)?
                                      View.VISIBLE : View.GONE);
        mActionsItemWrapper.getAccountChooserIcon().setVisibility( visibilitySettings.getBoolean("AccountPicker", false)?
                                        View.VISIBLE : View.GONE);

        mActionsItemWrapper.getAccountChooser().setOnClickListener( visibilitySettings.getBoolean("AccountPicker", false)?
                                        this : null);

        mActionsItemWrapper.getCaller().setVisibility( visibilitySettings.getBoolean("CallNumber", false)?
                                           View.VISIBLE : View.VISIBLE);

        mActionsItemWrapper.getPrefixCaller().setVisibility( visibilitySettings.getBoolean("PrefixCall", false)?
                                              View.VISIBLE : View.GONE);

        mActionsItemWrapper.getVideoCaller().setVisibility(visibilitySettings.getBoolean("VideoCall", false)?
                                         View.VISIBLE : View.VISIBLE);

        mActionsItemWrapper.getTransfer().setVisibility(visibilitySettings.getBoolean("TransferCall", false)?
                                    View.VISIBLE : View.GONE);

        mActionsItemWrapper.getSmsSender().setVisibility(visibilitySettings.getBoolean("SmsSend", false)?
                                     View.VISIBLE : View.VISIBLE);

        // Without an AccountName entry, the row shows the no-active-account text.
        mActionsItemWrapper.getAccount().setText(visibilitySettings.getString("AccountName",
                                         getContext().getString( R.string.tNoActiveAccount)));

        Utils.applyFontsToAllChildViews( mActionsItemWrapper.getAccountChooser(), false);
        Utils.applyFontToTextView( mActionsItemWrapper.getAccount(), true);

        // This runs last so that the dividers copy the final row visibilities.
        updateDividerVisibilities();
    }

    /**
     * Each divider copies its row's visibility, so a hidden row takes its divider with it and no
     * stray lines remain.
     */
    private void updateDividerVisibilities()
    {
        mActionsItemWrapper.getDividerCall().setVisibility( mActionsItemWrapper.getCaller().getVisibility());
        mActionsItemWrapper.getDividerPrefixCall().setVisibility(mActionsItemWrapper.getPrefixCaller().getVisibility());
        mActionsItemWrapper.getDividerVideo().setVisibility(mActionsItemWrapper.getVideoCaller().getVisibility());
        mActionsItemWrapper.getDividerSms().setVisibility(mActionsItemWrapper.getSmsSender().getVisibility());
        mActionsItemWrapper.getDividerTransfer().setVisibility(mActionsItemWrapper.getTransfer().getVisibility());
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    /**
     * Replaces the receiver; passing null turns click handling off.
     */
    public void setObserver( INumberActionPickerDialogObserver observer )
    {
        mObserver = observer;
    }

    /**
     * Dispatches by view id; ids not listed fall to the empty default and do nothing.
     */
    public void onClick(View v)
    {
        if( null != mObserver )
        {
            switch( v.getId() )
            {
                case R.id.buddy_vcard_accounts_rlAccounts:
                    // Every callback gets this dialog, and onClick never dismisses it, so
                    // dismissal is left to the observer.
                    mObserver.onSelectAccountClicked(this);
                    break;

                case R.id.buddy_vcard_accounts_llCall:
                    mObserver.onCallClicked(this);
                    break;

                case R.id.buddy_vcard_accounts_llPrefixCall:
                    mObserver.onPrefixCallClicked(this);
                    break;

                case R.id.buddy_vcard_accounts_llVideoCall:
                    mObserver.onVideoCallClicked(this);
                    break;

                case R.id.buddy_vcard_accounts_llSms:
                    mObserver.onSendSMSClicked(this);
                    break;

                case R.id.buddy_vcard_accounts_llTransfer:
                    mObserver.onTransferCallClicked(this);
                    break;

                default:

            }
        }

    }
}
