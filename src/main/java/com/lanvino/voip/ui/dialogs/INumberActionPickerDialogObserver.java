/*
 * Callbacks that a number-action picker uses to report the tapped action; each one receives the
 * dialog that raised it, so the receiver can dismiss or query it.
 */
package com.lanvino.voip.ui.dialogs;

import android.app.Dialog;

public interface INumberActionPickerDialogObserver
{
    public void onPrefixCallClicked(Dialog numberActionPickerDialog);
    public void onCallClicked(Dialog Dialog);
    public void onVideoCallClicked(Dialog Dialog);
    public void onTransferCallClicked(Dialog Dialog);
    public void onSelectAccountClicked(Dialog dialogbox);
    public void onSendSMSClicked(Dialog Dialog);
}
