/*
 * Builds a non-cancelable AirWatch error dialog on top of AbstractBasicDialog. The message is the
 * text that was passed in, or else a resource string chosen by error code. The code also decides
 * which buttons appear. The first button, which only authentication-type, authentication-failed
 * and SSO-failed codes get, dismisses the dialog and asks the AirWatch controller to query the
 * authentication type again. The second button dismisses the dialog and kills the activity and its
 * service. The context must be a MainActivity, which both handlers use.
 */
package com.lanvino.voip.mdm;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvino.common.controller.airwatch.AirWatchController;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.dialogs.AbstractBasicDialog;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;

public class AirWatchErrorDialog extends AbstractBasicDialog {

    private final static String LOG_TAG = AirWatchErrorDialog.class.getSimpleName();

    private int mErrorMessageCode;
    private MainActivity mMainActivity;
    private IDialogUiCtrlActions mDialogUiController;

    public AirWatchErrorDialog(Context context, int errorMessageCode, String errorMessage) {
        super(context);

        // The cast gives access to MainActivity's UI controller and its kill method. If the cast
        // fails, the constructor logs and returns, and title, buttons, message and content view
        // are never set.
        try {
            mMainActivity = (MainActivity) context;
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "You must supply MainActivity as a context for this dialog.");
            return;
        }

        mErrorMessageCode = errorMessageCode;
        // Stored once so both button handlers can dismiss this dialog through the same dialog UI
        // controller.
        mDialogUiController = mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents();

        setCancelable(false);

        String titleError = mMainActivity.getResources().getString(R.string.tAirWatchErrorTitle);
        getTitle().setText(titleError);
        getTitle().setSingleLine(false);
        adaptButtonsToErrorMessage();
        adaptErrorMessageView(parseErrorMessage(errorMessage));

        setContentView(getLayout());
    }

    private String parseErrorMessage(String receivedErrorMessage) {
        String errorMessage;

        // A given message always wins, and the code only chooses the default text when the message
        // is null. For example, ERROR_DEVICE_ROOTED with null shows tAirWatchDeviceIsRootedError,
        // while the same code with "Timeout" shows "Timeout".
        if (receivedErrorMessage == null) {
            switch (mErrorMessageCode) {
                case AirWatchController.ERROR_GENERAL:
                    errorMessage = mMainActivity.getResources().getString(R.string.tAirWatchErrorMessage);
                    break;
                case AirWatchController.ERROR_AUTHENTICATION_TYPE:
                    errorMessage = mMainActivity.getResources().getString(R.string.tAirWatchAuthenticationRetrievalError);
                    break;
                case AirWatchController.ERROR_AUTHENTICATION_FAILED:
                    errorMessage = mMainActivity.getResources().getString(R.string.tAirWatchAuthenticationFailedError);
                    break;
                case AirWatchController.ERROR_DEVICE_ROOTED:
                    errorMessage = mMainActivity.getResources().getString(R.string.tAirWatchDeviceIsRootedError);
                    break;
                case AirWatchController.ERROR_NOT_ENROLLED:
                    errorMessage = mMainActivity.getResources().getString(R.string.tAirWatchBrokerAppNotEnrolled);
                    break;
                // ERROR_SSO_FAILED has no case above, so a null message with that code lands here,
                // logs a warning and shows the unknown-error text.
                default:
                    Log.w(LOG_TAG, "Wrong error code sent to this constructor. Investigate! Error code: " + mErrorMessageCode);
                    errorMessage = mMainActivity.getResources().getString(R.string.tUnknownError);
                    break;
            }
        } else {
            errorMessage = receivedErrorMessage;
        }

        return errorMessage;
    }

    private void adaptButtonsToErrorMessage() {
        // Codes in neither group keep the base dialog's button setup, and only get the second
        // button's listener below.
        switch (mErrorMessageCode) {
            case AirWatchController.ERROR_GENERAL:
            case AirWatchController.ERROR_DEVICE_ROOTED:
            case AirWatchController.ERROR_NOT_ENROLLED:
                //only OK button will be visible
                getSecondButton().setText(getContext().getResources().getString(R.string.tOk));
                getFirstButton().setVisibility(View.GONE);
                break;
            case AirWatchController.ERROR_AUTHENTICATION_TYPE:
            case AirWatchController.ERROR_AUTHENTICATION_FAILED:
            case AirWatchController.ERROR_SSO_FAILED:
                //both buttons visible, setting text and set click listeners
                getFirstButton().setOnClickListener(this);
                getFirstButton().setText(getProperFirstButtonString(mErrorMessageCode));
                getSecondButton().setText(getContext().getResources().getString(R.string.tExitMenuItem));
                break;
        }

        // Set for every code, so the exit path is always reachable.
        getSecondButton().setOnClickListener(this);
    }

    private void adaptErrorMessageView(CharSequence errorMessage) {
        // Built in code, not inflated. It fills the content area, is centered, and cuts long text
        // with an ellipsis at the end.
        TextView errorMessageView = new TextView(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        errorMessageView.setLayoutParams(layoutParams);
        errorMessageView.setEllipsize(TextUtils.TruncateAt.END);
        errorMessageView.setGravity(Gravity.CENTER);
        errorMessageView.setText(errorMessage);
        errorMessageView.setTextColor(getContext().getResources().getColor(R.color.primary_dark));

        getContent().addView(errorMessageView);
    }

    private String getProperFirstButtonString(int errorMessageCode) {
        String buttonText;

        // An SSO failure offers a retry without SSO, while the two authentication errors offer a
        // plain retry.
        if (errorMessageCode == AirWatchController.ERROR_SSO_FAILED) {
            buttonText = getContext().getResources().getString(R.string.tAirWatchTryWithoutSso);
        } else {
            buttonText = getContext().getResources().getString(R.string.tTryAgain);
        }

        return buttonText;
    }

    @Override
    protected void onFirstButtonClick() {
        // Dismissed before the new query, so this dialog is gone before any dialog the query leads
        // to.
        mDialogUiController.dismiss(this);

        switch (mErrorMessageCode) {
            case AirWatchController.ERROR_AUTHENTICATION_TYPE:
            case AirWatchController.ERROR_AUTHENTICATION_FAILED:
            case AirWatchController.ERROR_SSO_FAILED:
                mMainActivity.getUIController().getAirWatchUICBase().getUICtrlEvents().queryAuthenticationType(false);
                break;
        }
    }

    @Override
    protected void onSecondButtonClick() {
        // Runs for every code, including the single OK button, so any second-button press ends the
        // activity and its service.
        mDialogUiController.dismiss(this);
        mMainActivity.killActivityAndService();
    }
}
