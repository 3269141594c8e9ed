package com.lanvino.voip.ui.dialogs;

import android.content.DialogInterface;

/**
 * Told which button of a {@link NotificationDialog} was clicked.
 */
public interface INotificationDialogButtonClick {
       void onNotificationDialogButtonClick(DialogInterface dialog, int which);
}
