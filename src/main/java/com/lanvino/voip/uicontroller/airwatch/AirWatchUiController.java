/*
 * Adapts the AirWatch controller to the UI layer. Calls from screens are forwarded unchanged to
 * that controller, and its callbacks come back through a private inner observer that rebroadcasts
 * each one to the UI observers through notifyObserver. The constructor attaches that inner
 * observer to the controller's observable, and onUiCtrlShutDown detaches it; until shutdown runs,
 * the AirWatch controller keeps a reference to this object. The numeric authentication type means
 * the same thing in both directions: 1 is username and password, 2 is passcode.
 */
package com.lanvino.voip.uicontroller.airwatch;

import android.app.Activity;
import android.content.Context;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.airwatch.IAirWatchController;
import com.lanvino.common.controller.airwatch.IAirWatchControllerObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.UIController;

public class AirWatchUiController extends SpecUICtrl<IAirWatchUiControllerObserver, IAirWatchUiController, IAirWatchUiController.EAirWatchUIState>
        implements IAirWatchUiController, IUIBaseType.AirWatchInterface {

    private static final String LOG_TAG = AirWatchUiController.class.getSimpleName();

    /**
     * Action side of the AirWatch controller, taken from the top-level controller in the
     * constructor; the query, authentication and SSO calls below all go through it.
     */
    private IAirWatchController mAirWatchController;
    /**
     * The observable and observer are kept as fields so onUiCtrlShutDown can detach the exact
     * instance the constructor attached.
     */
    private IObservable<IAirWatchControllerObserver> mAirWatchControllerObservable;
    private AirWatchControllerObserver mAirWatchControllerObserver;


    /**
     * Fetches the AirWatch sub-controller from ctrl twice, once for its action events and once for
     * its observable, and attaches the observer only after both fields are set.
     */
    public AirWatchUiController(UIController uiController,
                                IRealCtrlBase<IControllerObserver, IController> ctrl) {

        mAirWatchController = ctrl.getEvents().getAirWatchCtrl().getEvents();

        mAirWatchControllerObserver = new AirWatchControllerObserver();
        mAirWatchControllerObservable = ctrl.getEvents().getAirWatchCtrl().getObservable();
        mAirWatchControllerObservable.attachObserver(mAirWatchControllerObserver);
    }

    @Override
    public IAirWatchUiController getUICtrlEvents() {
        return this;
    }

    @Override
    public Object[] getParams() {
        return null;
    }

    @Override
    public void onUiCtrlShutDown() {
        // After this, AirWatch callbacks no longer reach the UI observers, but the forwarding
        // action methods still call mAirWatchController.
        mAirWatchControllerObservable.detachObserver(mAirWatchControllerObserver);
    }

    @Override
    public void queryRootStatus() {
        mAirWatchController.queryRootStatus();
    }

    @Override
    public void queryAuthenticationType(boolean validateSso) {
        mAirWatchController.queryAuthenticationType(validateSso);
    }

    /**
     * Chooses the controller overload by authentication type and reads positional strings from
     * param. Type 2 needs at least one element and type 1 at least two, otherwise indexing throws
     * ArrayIndexOutOfBoundsException. For example, authenticate(1, "user", "pw") calls
     * authenticateUser("user", "pw").
     */
    @Override
    public void authenticate(int authenticationType, String... param) {
        Log.d(LOG_TAG, "authenticate() called. Authentication type: " + authenticationType);
        switch (authenticationType) {
            case 2:
                // param[0] contains just passcode.
                mAirWatchController.authenticateUser(param[0]);
                break;
            case 1:
                // param[0] contains username, param[1] contains password.
                mAirWatchController.authenticateUser(param[0], param[1]);
                break;
            // Any other type is only logged, so no controller call is made and no observer hears a
            // result.
            default:
                Log.e(LOG_TAG, "Wrong authentication type parameter passed.");
        }
    }

    @Override
    public void validateSsoSession(Activity activity) {
        mAirWatchController.validateSsoSession(activity);
    }

    @Override
    public void checkActivityResult(int requestCode, int resultCode) {
        mAirWatchController.checkActivityResult(requestCode, resultCode);
    }

    @Override
    public void validateSsoAuthentication(Context context, int authenticationType) {
        mAirWatchController.validateSsoAuthentication(context, authenticationType);
    }

    /* Controller Observers */
    private class AirWatchControllerObserver implements IAirWatchControllerObserver {

        @Override
        public void onAuthenticationTypeRetrieved(int authenticationType, boolean validateSso) {
            fireOnAuthenticationTypeRetrieved(authenticationType, validateSso);
        }

        /**
         * controlNum is passed through untouched as a progress dialog request for the UI.
         */
        @Override
        public void onExecutionStarted(int controlNum) {
            fireOnProgressDialogRequest(controlNum);
        }

        /**
         * Both result callbacks collapse into one UI event, tagged with the same numbers
         * authenticate accepts: 1 for user and password, 2 for passcode.
         */
        @Override
        public void onAuthenticationUserPass(boolean success) {
            fireOnAuthenticateResult(success, 1);
        }

        @Override
        public void onAuthenticationPasscode(boolean success) {
            fireOnAuthenticateResult(success, 2);
        }

        @Override
        public void onErrorMessage(int messageStringId, String message) {
            fireOnErrorMessage(messageStringId, message);
        }

        @Override
        public void onDeviceNotRooted() {
            fireOnDeviceNotRooted();
        }
    }

    /**
     * Each fire method wraps one observer call in an INotificationAction and hands it to
     * notifyObserver inherited from SpecUICtrl. The parameters are final because the anonymous
     * class captures them.
     */
    private void fireOnAuthenticationTypeRetrieved(final int authenticationType, final boolean validateSso) {
        notifyObserver(new INotificationAction<IAirWatchUiControllerObserver>() {
            @Override
            public void execute(IAirWatchUiControllerObserver aObserver) {
                aObserver.onAuthenticationTypeRetrieved(authenticationType, validateSso);
            }
        });
    }

    /**
     * Unlike the other fire methods this one is protected, so a subclass can raise progress
     * requests directly.
     */
    protected void fireOnProgressDialogRequest(final int controlNum) {
        notifyObserver(new INotificationAction<IAirWatchUiControllerObserver>() {
            @Override
            public void execute(IAirWatchUiControllerObserver aObserver) {
                aObserver.onProgressDialogRequest(controlNum);
            }
        });
    }

    private void fireOnAuthenticateResult(final Boolean success, final int type) {
        notifyObserver(new INotificationAction<IAirWatchUiControllerObserver>() {
            @Override
            public void execute(IAirWatchUiControllerObserver aObserver) {
                aObserver.onAuthenticateResult(success, type);
            }
        });
    }

    private void fireOnErrorMessage(final int messageId, final String errorMessage) {
        notifyObserver(new INotificationAction<IAirWatchUiControllerObserver>() {
            @Override
            public void execute(IAirWatchUiControllerObserver aObserver) {
                aObserver.onErrorMessage(messageId, errorMessage);
            }
        });
    }

    private void fireOnDeviceNotRooted() {
        notifyObserver(new INotificationAction<IAirWatchUiControllerObserver>() {
            @Override
            public void execute(IAirWatchUiControllerObserver aObserver) {
                aObserver.onDeviceNotRooted();
            }
        });
    }
}
