/*
 * Shows a login dialog for AirWatch and sends what the user typed to the AirWatch UI controller.
 * Authentication type 1 asks for username and password; type 2 hides the username field and reads
 * a passcode from the password field. Accept sends the input and then dismisses the dialog through
 * the dialog UI controller. Deny shuts down the whole activity and its service. The four-argument
 * constructor builds the same dialog and also shows an error line, as AirWatchUiFlowHelper does
 * after a failed login.
 */
package com.lanvino.voip.mdm;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiController;

public class AirWatchAuthenticationDialog extends Dialog implements View.OnClickListener {

    private final static String LOG_TAG = AirWatchAuthenticationDialog.class.getSimpleName();

    /**
     * Kept as a field so the error-message constructor can still find views after the base
     * constructor has built and set the layout.
     */
    private final ViewGroup mLayout;
    private EditText mUsername;
    private EditText mPassword;
    private int mAuthenticationType;
    private MainActivity mMainActivity;
    private IAirWatchUiController mAirWatchUiController;

    public AirWatchAuthenticationDialog(MainActivity activity, IAirWatchUiController airwatchUiController, int authenticationType) {
        super(activity, R.style.ThemeDialogCustom);
        // With cancel off, back press cannot close the dialog, so the accept and deny buttons are
        // the only ways out.
        setCancelable(false);

        mMainActivity = activity;
        mAuthenticationType = authenticationType;
        mAirWatchUiController = airwatchUiController;
        // Android requires window features to be requested before setContentView, so both calls
        // must stay ahead of the setContentView at the end.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);

        mLayout = (ViewGroup)View.inflate(mMainActivity, R.layout.airwatch_authentication_dialog, null);
        mUsername = (EditText)mLayout.findViewById(R.id.airwatch_authentication_dialog_username);
        mPassword = (EditText)mLayout.findViewById(R.id.airwatch_authentication_dialog_password);

        ((TextView) mLayout.findViewById(R.id.airwatch_authentication_dialog_header_text)).setText(R.string.tAirWatchLoginTitle);

        // Must run after mUsername and mPassword are looked up, because it changes their
        // visibility and hint.
        initAppropriateVersion();

        mLayout.findViewById(R.id.airwatch_authentication_dialog_button_accept).setOnClickListener(this);
        mLayout.findViewById(R.id.airwatch_authentication_dialog_button_deny).setOnClickListener(this);

        setContentView(mLayout);
    }

    public AirWatchAuthenticationDialog(MainActivity activity, IAirWatchUiController airwatchUiController, int authenticationType, String errorMessage) {
        this(activity, airwatchUiController, authenticationType);

        // Only this constructor fills in the error view and makes it visible.
        TextView errorMessageView = (TextView) mLayout.findViewById(R.id.airwatch_authentication_dialog_error_message);
        errorMessageView.setText(errorMessage);
        errorMessageView.setVisibility(View.VISIBLE);

        setContentView(mLayout);
    }

    // Passcode authentication (type 2) needs no username field
    private void initAppropriateVersion() {
        if (mAuthenticationType == 2) {
            mUsername.setVisibility(View.GONE);
            mPassword.setHint(R.string.tPasscode);
        }
    }

    
    @Override
    public void onClick(View v) {
        // Any view id other than the two buttons is ignored.
        switch (v.getId()) {
        case R.id.airwatch_authentication_dialog_button_accept:
            authenticate();
            break;
        case R.id.airwatch_authentication_dialog_button_deny:
            closeApplication();
            break;
        default:
            break;
        }
    }

    private void authenticate() {
        String username, password, passcode;

        // The type picks the controller overload: type 1 sends both fields, and type 2 sends only
        // the password field's text as the passcode. Any other value is logged and nothing is
        // sent.
        switch (mAuthenticationType) {
        case 1:
            username = mUsername.getText().toString();
            password = mPassword.getText().toString();
            Log.d(LOG_TAG, "Username and password authentication triggered. Username: %s" + username);
            mAirWatchUiController.authenticate(mAuthenticationType, username, password);
            break;
        case 2:
            passcode = mPassword.getText().toString();
            Log.d(LOG_TAG, "Passcode authentication triggered.");
            mAirWatchUiController.authenticate(mAuthenticationType, passcode);
            break;
        default:
            Log.e(LOG_TAG, "Wrong authentication type supplied");
            break;
        }

        // The dismiss runs for every type, including the unknown one, so the dialog always closes
        // after accept. A failed login makes the flow helper build a new dialog rather than reuse
        // this one.
        mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(this);
    }

    private void closeApplication() {
        mMainActivity.killActivityAndService();
    }

}
