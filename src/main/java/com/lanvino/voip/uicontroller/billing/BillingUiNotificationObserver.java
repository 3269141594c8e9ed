/*
 * Shows pending billing notifications one at a time in a non-cancelable dialog built once in the
 * constructor. When the billing UI controller reports a pending notification, a show is posted to
 * the main thread. showNotification then pulls the next pending notification, fills the title and
 * the two message views, and shows the dialog. Pressing close can suppress that notification type,
 * then dismisses the dialog and calls showNotification again to work through the remaining
 * notifications. destroy cancels a posted show and closes the dialog.
 */
package com.lanvino.voip.uicontroller.billing;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.controller.billing.BillingNotification;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.R;

public class BillingUiNotificationObserver implements IBillingUiCtrlObserver {

    private final static String LOG_TAG = "BillingUiNotificationObserver";
    private IBillingUiCtrlActions mBillingController;
    private BillingNotification mNotification;
    private Context mActivityContext;
    private Dialog mNotificationDialog;

    /**
     * The guard stops a second pending callback from refilling the dialog while one is on screen;
     * the close button of the open dialog fetches the next notification anyway.
     */
    private Runnable mShowNotificationRunnable = new Runnable() {

        @Override
        public void run() {
            if (!mNotificationDialog.isShowing()) {
                showNotification();
            }
        }
    };

    public BillingUiNotificationObserver(IBillingUiCtrlActions billingController, Context activityContext) {
        mBillingController = billingController;
        mActivityContext = activityContext;

        mNotificationDialog = new Dialog(mActivityContext);
        mNotificationDialog.setContentView(R.layout.billing_ui_notification);
        // The dialog is not cancelable, so the back key and outside taps cannot close it, and the
        // close button handler decides what happens next.
        mNotificationDialog.setCancelable(false);
        Button closeButton = (Button) mNotificationDialog.findViewById(R.id.btnInAppBillingNotificationClose);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Both references are needed to know which type to suppress; without them the
                // dialog is only dismissed and no further notification is fetched.
                if (mBillingController != null && mNotification != null) {

                    CheckBox suppressWarningsCheckBox = (CheckBox) mNotificationDialog.findViewById(R.id.cbBillingNotificationSuppressWarnings);
                    if (suppressWarningsCheckBox.isChecked()) {
                        mBillingController.supressNotifications(mNotification.getNotificationType(), true);
                    }


                    // The dialog is dismissed first so the same instance can be refilled and shown
                    // again; if nothing is pending, showNotification leaves it closed.
                    mNotificationDialog.dismiss();
                    // There could exist several notifications waiting.
                    // We need to show them all.
                    showNotification();
                } else {
                    Log.e(LOG_TAG, "onClick - invalid state!");
                    mNotificationDialog.dismiss();
                }
            }
        });
    }

    public void showNotification() {
        // mNotification is overwritten on every call, so the close handler suppresses the type of
        // the notification currently displayed; a null result leaves the dialog untouched.
        mNotification = mBillingController.getPendingNotification();
        if (mNotification != null) {
            mNotificationDialog.setTitle(getTitleResId(mNotification));

            TextView tvDefaultMessage = (TextView) mNotificationDialog.findViewById(R.id.tvBillingNotificationDefaultMessage);
            String defaultMessage = getDefaultMessage(mNotification);
            // Each text view is hidden when its text is empty, so a notification with only one
            // kind of message shows no blank line. For example, GoogleBillingNotSupported with no
            // custom message shows only the default text.
            if (TextUtils.isEmpty(defaultMessage)) {
                tvDefaultMessage.setVisibility(View.GONE);
            } else {
                tvDefaultMessage.setVisibility(View.VISIBLE);
                tvDefaultMessage.setText(defaultMessage);
            }

            TextView tvCustomMessage = (TextView) mNotificationDialog.findViewById(R.id.tvBillingNotificationCustomMessage);
            String customMessage = mNotification.getMessage();
            if (TextUtils.isEmpty(customMessage)) {
                tvCustomMessage.setVisibility(View.GONE);
            } else {
                tvCustomMessage.setVisibility(View.VISIBLE);
                tvCustomMessage.setText(customMessage);
            }

            // show() can throw when the activity's window is no longer valid; the failure is only
            // logged.
            try {
                mNotificationDialog.show();
            }
            catch(Exception ex){
                Log.e(LOG_TAG, "Could not show dialog: " + ex);
            }
        }

    }

    public void destroy() {
        // Removes a show posted by onBillingNotificationPending that has not yet run, so it cannot
        // open the dialog later.
        Threading.removeCallbacks(mShowNotificationRunnable);
        if (mNotificationDialog.isShowing()) {
            mNotificationDialog.dismiss();
        }
    }

    /**
     * This observer ignores purchase state changes.
     */
    @Override
    public void onItemPurchasedStateChange(EBillingItem item, boolean purchased) {
    }

    @Override
    public void onBillingNotificationPending() {
        // We need to execute it in main thread.
        Threading.executeOnMainThread(mShowNotificationRunnable);
    }

    /**
     * Maps the severity of the notification type to a title string. res stays -1 for any severity
     * not listed, and that value goes straight to setTitle.
     */
    private int getTitleResId(BillingNotification notification) {
        int res = -1;
        switch (notification.getNotificationType().getSeverity()) {
            case Info:
                res = R.string.tBillingInfoTitle;
                break;
            case Warning:
                res = R.string.tBillingWarningTitle;
                break;
            case Error:
                res = R.string.tBillingErrorTitle;
                break;
        }
        return res;
    }

    /**
     * Only the two listed types have a built-in message. Every other type returns an empty string,
     * which showNotification treats as no default message, so it hides that view.
     */
    private String getDefaultMessage(BillingNotification notification) {
        String res = "";
        switch (notification.getNotificationType()) {
            case GoogleBillingNotSupported:
                res = mActivityContext.getResources().getString(R.string.tGoogleBillingNotificationBillingNotSupportedMessage);
                break;
            case GoogleCouldNotRestoreTransactions:
                res = mActivityContext.getResources().getString(R.string.tGoogleBillingNotificationCouldNotRestoreTransactionsMessage);
                break;
        }
        return res;
    }
}
