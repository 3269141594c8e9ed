/*
 * Listens to the AirWatch UI controller and turns its callbacks into dialogs on the MainActivity.
 * It shows a progress dialog while the console is contacted and a login dialog once the
 * authentication type is known, unless SSO validation is requested. It shows a login dialog with
 * an invalid-credentials message after a failed login, and an error dialog for error codes. The
 * lifecycle methods must be called in order: onStart sets the activity and attaches the observer,
 * onPause dismisses the tracked dialogs, and onDestroy detaches the observer and clears the
 * activity. Each callback catches the NullPointerException that getMainActivity throws when no
 * activity is set, and logs it.
 */
package com.lanvino.voip.mdm;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiController;
import com.lanvino.voip.uicontroller.airwatch.IAirWatchUiControllerObserver;
import com.lanvino.voip.uicontroller.dialog.IDialogUiCtrlActions;

public class AirWatchUiFlowHelper implements IAirWatchUiControllerObserver {

    private final static String LOG_TAG = AirWatchUiFlowHelper.class.getSimpleName();

    private MainActivity mMainActivity;
    /**
     * Each dialog field holds the newest dialog of its kind and is replaced whenever a callback
     * builds another. onPause dismisses only these.
     */
    private ProgressDialog mProgressDialog;
    private IDialogUiCtrlActions mDialogController;
    private IAirWatchUiController mAirWatchUiController;
    private AirWatchErrorDialog mAirWatchErrorDialog;
    private AirWatchAuthenticationDialog mAirWatchAuthenticationDialog;
    private final IObservable<IAirWatchUiControllerObserver> mAirWatchUiControllerObservable;

    public AirWatchUiFlowHelper(MainActivity activity, IUIController mainCtrl) {
        mMainActivity = activity;
        mDialogController = mainCtrl.getDialogUICBase().getUICtrlEvents();
        mAirWatchUiController = mainCtrl.getAirWatchUICBase().getUICtrlEvents();
        // The controller and its observable are fetched once and kept for the helper's lifetime,
        // while the activity can change through setMainActivity.
        mAirWatchUiControllerObservable = mainCtrl.getAirWatchUICBase().getObservable();

    }

    /**
     * The throw lets every callback leave through one catch when no activity is set, for example
     * once onDestroy has cleared it.
     */
    public MainActivity getMainActivity() throws NullPointerException {
        if (mMainActivity == null) {
            throw new NullPointerException("Cannot use the AirWatch UI Flow Helper without a valid MainActivity! Investigate.");
        } else {
            return mMainActivity;
        }
    }

    public void setMainActivity(MainActivity mainActivity) {
        mMainActivity = mainActivity;
    }

    /**
     * Sets the main activity and attaches the observer.
     * @param mainActivity
     */
    public void onStart(MainActivity mainActivity) {
        setMainActivity(mainActivity);
        attachObserver();
    }

    /**
     * The observer stays attached until onDestroy, so callbacks that arrive after a pause can
     * still build and show dialogs.
     */
    public void onPause() {
        dismissDialog(mProgressDialog);
        dismissDialog(mAirWatchAuthenticationDialog);
        dismissDialog(mAirWatchErrorDialog);
    }

    public void onDestroy() {
        detachObserver();
        setMainActivity(null);
    }

    public void onActivityResult(int requestCode, int resultCode) {
        mAirWatchUiController.checkActivityResult(requestCode, resultCode);
    }

    private void dismissDialog(Dialog dialog) {
        // The null check is needed because each dialog field stays null until its callback first
        // runs.
        if (dialog != null) mDialogController.dismiss(dialog);
    }

    /**
     * Attach the observer so the {@link AirWatchUiFlowHelper} can get status messages from the AirWatch UI controller.
     */
    private void attachObserver() {
        mAirWatchUiControllerObservable.attachObserver(this);
    }

    /**
     * Detach the observer from the {@link AirWatchUiFlowHelper}.
     */
    private void detachObserver() {
        mAirWatchUiControllerObservable.detachObserver(this);
    }

    @Override
    public void onProgressDialogRequest(int controlNum) {
        try {
            // A new dialog is built on each request. If the activity is null, the first
            // getMainActivity call throws and skips the rest of the block.
            mProgressDialog = new ProgressDialog(getMainActivity());
            mProgressDialog.setIndeterminate(true);

            String contactingConsole = getMainActivity().getResources().getString(R.string.tAirWatchContactingConsole);
            mProgressDialog.setMessage(contactingConsole);
            mProgressDialog.setCancelable(false);
            if (!getMainActivity().isFinishing())
                mDialogController.show(mProgressDialog);
        } catch (NullPointerException e) {
            Log.d(LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onAuthenticationTypeRetrieved(int authenticationType, boolean validateSso) {
        Log.d(LOG_TAG, "onAuthenticationTypeRetrieved() called. Authentication type: " + authenticationType);

        // Every result callback dismisses the progress dialog first, so it does not stay behind
        // the next dialog.
        dismissDialog(mProgressDialog);

        try {
            // With validateSso the controller takes over and no dialog is shown here. Otherwise a
            // login dialog of the retrieved type is shown.
            if (validateSso) {
                mAirWatchUiController.validateSsoAuthentication(getMainActivity(), authenticationType);
            } else {
                mAirWatchAuthenticationDialog = new AirWatchAuthenticationDialog(getMainActivity(), mAirWatchUiController, authenticationType);
                if (!getMainActivity().isFinishing())
                    mDialogController.show(mAirWatchAuthenticationDialog);
            }
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onAuthenticateResult(boolean result, int controlNum) {
        dismissDialog(mProgressDialog);

        // On success nothing more is shown. controlNum is passed on as the authentication type, so
        // 1 gives username and password fields and 2 gives a passcode field.
        if (!result) {
            try {
                // Unlike the other callbacks, this one checks isFinishing before building the
                // dialog, so no dialog is built for a finishing activity.
                if (!getMainActivity().isFinishing()) {
                    String invalidCredentials = getMainActivity().getResources().getString(R.string.tAirWatchInvalidCredentials);
                    mAirWatchAuthenticationDialog = new AirWatchAuthenticationDialog(getMainActivity(), mAirWatchUiController, controlNum, invalidCredentials);
                    mDialogController.show(mAirWatchAuthenticationDialog);
                }
            } catch (NullPointerException e) {
                Log.d(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onErrorMessage(int errorMessageCode, String errorMessage) {
        dismissDialog(mProgressDialog);

        try {
            // The dialog is built even when the activity is finishing, but it is only shown when
            // the activity is not.
            mAirWatchErrorDialog = new AirWatchErrorDialog(getMainActivity(), errorMessageCode, errorMessage);
            if (!getMainActivity().isFinishing())
                mDialogController.show(mAirWatchErrorDialog);
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onDeviceNotRooted() {
        dismissDialog(mProgressDialog);

        try {
            // Once the device passes the root check, the controller is asked to validate the SSO
            // session for this activity.
            mAirWatchUiController.validateSsoSession(getMainActivity());
        } catch (NullPointerException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }
}
