/*
 * Runs AirWatch SDK requests on background AsyncTasks and hands each outcome to observers through
 * postToObservers. Each public request wraps its SDK work in an SdkCall and passes it to run with
 * a control number. A number of 0 or more is announced with onExecutionStarted and lets failures
 * reach observers as onErrorMessage, while -1 keeps the request silent. Each task builds its
 * SDKManager from the Context stored by onStartCtrl, so requests depend on onStartCtrl having run.
 * The most recently constructed controller is reachable through a static instance until it is
 * destroyed.
 */
package com.lanvino.common.controller.airwatch;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.airwatch.sdk.AirWatchSDKException;
import com.airwatch.sdk.SDKManager;
import com.lanvino.common.controller.IController;
import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;

/**
 * Talks to the AirWatch SDK: root check, authentication type, user authentication, SSO session
 * and the restrictions of the application profile. SDK calls run off the main thread; every
 * result goes to the observers.
 */
public class AirWatchController extends RCtrlBase<IAirWatchControllerObserver, IAirWatchController> implements IAirWatchController {

	private static final String LOG_TAG = AirWatchController.class.getSimpleName();

	/**
	 * Codes given to onErrorMessage: ERROR_NOT_ENROLLED when SDKManager.init throws,
	 * ERROR_DEVICE_ROOTED and ERROR_SSO_FAILED from direct checks, and the rest as the errorCode
	 * of an SdkCall whose request throws.
	 */
	public static final int ERROR_GENERAL = 500;
	public static final int ERROR_AUTHENTICATION_TYPE = 501;
	public static final int ERROR_AUTHENTICATION_FAILED = 502;
	public static final int ERROR_DEVICE_ROOTED = 505;
	public static final int ERROR_SSO_FAILED = 506;
	public static final int ERROR_NOT_ENROLLED = 507;

	/**
	 * Numbers sent with onExecutionStarted; both authenticateUser overloads share
	 * CONTROL_AUTHENTICATION and both SSO requests share CONTROL_SSO, so the number alone does not
	 * tell them apart.
	 */
	private static final int CONTROL_ROOT_STATUS = 0;
	private static final int CONTROL_AUTHENTICATION_TYPE = 1;
	private static final int CONTROL_AUTHENTICATION = 2;
	private static final int CONTROL_SSO = 3;

	/**
	 * Overwritten by each constructor call, so getInstance returns the latest controller, or null
	 * before any is built or after it is destroyed.
	 */
	private static AirWatchController sInstance;

	private Context mContext;

	public AirWatchController() {
		sInstance = this;
	}

	public static AirWatchController getInstance() {
		return sInstance;
	}

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mContext = aContext;
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		// Clearing only when the static still points here means destroying an older controller
		// does not drop a newer one.
		if (sInstance == this) {
			sInstance = null;
		}
	}

	@Override
	public IAirWatchController getEvents() {
		return this;
	}

	/** Applies the clipboard restriction of the current AirWatch profile. */
	public void applyRestrictions() {
		// With -1, run posts no start notice and no error, so a failing clipboard query is only
		// logged.
		run(-1, new SdkCall() {
			@Override
			public void call(SDKManager sdk) throws AirWatchSDKException {
				boolean restricted = !sdk.allowCopyPaste();
				Log.d(LOG_TAG, "applyRestrictions - clipboard restricted: " + restricted);
				MdmUtils.setAirWatchRestrictedClipboard(restricted);
			}
		});
	}

	@Override
	public void queryRootStatus() {
		run(CONTROL_ROOT_STATUS, new SdkCall() {
			@Override
			public void call(SDKManager sdk) throws AirWatchSDKException {
				// Root status keeps the default errorCode, so an SDK exception here reaches
				// observers as ERROR_GENERAL (500).
				if (sdk.isCompromised()) {
					fireOnErrorMessage(ERROR_DEVICE_ROOTED, null);
				} else {
					fireOnDeviceNotRooted();
				}
			}
		});
	}

	@Override
	public void queryAuthenticationType(final boolean validateSso) {
		run(CONTROL_AUTHENTICATION_TYPE, new SdkCall() {
			@Override
			public void call(SDKManager sdk) throws AirWatchSDKException {
				// SSO is reported as true only when the caller asked for validation and the SDK
				// has SSO on.
				fireOnAuthenticationTypeRetrieved(sdk.getAuthenticationType(), validateSso && sdk.isSSOEnabled());
			}

			@Override
			public int errorCode() {
				return ERROR_AUTHENTICATION_TYPE;
			}
		});
	}

	@Override
	public void authenticateUser(final String passcode) {
		run(CONTROL_AUTHENTICATION, new SdkCall() {
			@Override
			public void call(SDKManager sdk) throws AirWatchSDKException {
				fireOnAuthenticationPasscode(sdk.validatePasscode(passcode));
			}

			@Override
			public int errorCode() {
				return ERROR_AUTHENTICATION_FAILED;
			}
		});
	}

	@Override
	public void authenticateUser(final String userName, final String password) {
		run(CONTROL_AUTHENTICATION, new SdkCall() {
			@Override
			public void call(SDKManager sdk) throws AirWatchSDKException {
				fireOnAuthenticationUserPass(sdk.validateUserCredentials(userName, password));
			}

			@Override
			public int errorCode() {
				return ERROR_AUTHENTICATION_FAILED;
			}
		});
	}

	/** With SSO on and no valid SSO session, the user has to authenticate again. */
	@Override
	public void validateSsoSession(Activity activity) {
		run(CONTROL_SSO, new SdkCall() {
			@Override
			public void call(SDKManager sdk) throws AirWatchSDKException {
				// If SSO is off or its session is still valid, nothing is posted after
				// onExecutionStarted.
				if (sdk.isSSOEnabled() && !sdk.isSSOSessionValid()) {
					fireOnAuthenticationTypeRetrieved(sdk.getAuthenticationType(), true);
				}
			}
		});
	}

	@Override
	public void checkActivityResult(int requestCode, int resultCode) {
		Log.d(LOG_TAG, "checkActivityResult - request: " + requestCode + ", result: " + resultCode);
		// Any result other than RESULT_OK, RESULT_CANCELED included, becomes ERROR_SSO_FAILED; the
		// request code is only logged.
		if (resultCode != Activity.RESULT_OK) {
			fireOnErrorMessage(ERROR_SSO_FAILED, null);
		}
	}

	/** A valid SSO session passes the authentication; otherwise the credentials form is asked for. */
	@Override
	public void validateSsoAuthentication(Context context, final int authenticationType) {
		run(CONTROL_SSO, new SdkCall() {
			@Override
			public void call(SDKManager sdk) throws AirWatchSDKException {
				if (sdk.isSSOSessionValid()) {
					// 2 is the passcode type in the observer's table, so a valid session answers
					// onAuthenticationPasscode(true); every other type, 0 included, answers
					// onAuthenticationUserPass(true).
					if (authenticationType == 2) {
						fireOnAuthenticationPasscode(true);
					} else {
						fireOnAuthenticationUserPass(true);
					}
				} else {
					// The type is sent back with validateSso false, where validateSsoSession sends
					// true.
					fireOnAuthenticationTypeRetrieved(authenticationType, false);
				}
			}

			@Override
			public int errorCode() {
				return ERROR_SSO_FAILED;
			}
		});
	}

	/**
	 * call holds the SDK work; errorCode is overridden only to choose the code reported when call
	 * throws.
	 */
	private abstract class SdkCall {
		abstract void call(SDKManager sdk) throws AirWatchSDKException;

		int errorCode() {
			return ERROR_GENERAL;
		}
	}

	/**
	 * Runs one SDK request in the background. A controlNum of 0 or more is announced to the
	 * observers first. An SDK that cannot be set up means the device is not enrolled.
	 */
	private void run(final int controlNum, final SdkCall sdkCall) {
		// The start notice is posted before the task is created, ahead of anything the background
		// work posts.
		if (controlNum >= 0) {
			fireOnExecutionStarted(controlNum);
		}
		// Each request gets a new AsyncTask; execute() uses AsyncTask's serial executor, so
		// requests run one after another in the order they were made.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				SDKManager sdk;
				try {
					// The SDK is set up again for every request rather than kept between requests.
					sdk = SDKManager.init(mContext);
				} catch (AirWatchSDKException e) {
					Log.e(LOG_TAG, "AirWatch SDK init failed: " + e.getMessage());
					if (controlNum >= 0) {
						fireOnErrorMessage(ERROR_NOT_ENROLLED, null);
					}
					return null;
				}
				try {
					sdkCall.call(sdk);
				} catch (AirWatchSDKException e) {
					Log.e(LOG_TAG, "AirWatch SDK request failed: " + e.getMessage());
					// The SdkCall picks the code; for example, a throwing validatePasscode gives
					// ERROR_AUTHENTICATION_FAILED (502).
					if (controlNum >= 0) {
						fireOnErrorMessage(sdkCall.errorCode(), null);
					}
				}
				return null;
			}
		}.execute();
	}

	/** Tells the observers on the main thread. */
	private void postToObservers(final INotificationAction<IAirWatchControllerObserver> action) {
		// The fire methods run on the AsyncTask thread, so notifications go through Post instead
		// of calling notifyObserver there.
		Post(new Runnable() {
			@Override
			public void run() {
				notifyObserver(action);
			}
		});
	}

	private void fireOnExecutionStarted(final int controlNum) {
		postToObservers(new INotificationAction<IAirWatchControllerObserver>() {
			@Override
			public void execute(IAirWatchControllerObserver aObserver) {
				aObserver.onExecutionStarted(controlNum);
			}
		});
	}

	private void fireOnAuthenticationTypeRetrieved(final int authenticationType, final boolean validateSso) {
		postToObservers(new INotificationAction<IAirWatchControllerObserver>() {
			@Override
			public void execute(IAirWatchControllerObserver aObserver) {
				aObserver.onAuthenticationTypeRetrieved(authenticationType, validateSso);
			}
		});
	}

	private void fireOnAuthenticationUserPass(final boolean success) {
		postToObservers(new INotificationAction<IAirWatchControllerObserver>() {
			@Override
			public void execute(IAirWatchControllerObserver aObserver) {
				aObserver.onAuthenticationUserPass(success);
			}
		});
	}

	private void fireOnAuthenticationPasscode(final boolean success) {
		postToObservers(new INotificationAction<IAirWatchControllerObserver>() {
			@Override
			public void execute(IAirWatchControllerObserver aObserver) {
				aObserver.onAuthenticationPasscode(success);
			}
		});
	}

	private void fireOnErrorMessage(final int messageStringId, final String message) {
		postToObservers(new INotificationAction<IAirWatchControllerObserver>() {
			@Override
			public void execute(IAirWatchControllerObserver aObserver) {
				aObserver.onErrorMessage(messageStringId, message);
			}
		});
	}

	private void fireOnDeviceNotRooted() {
		postToObservers(new INotificationAction<IAirWatchControllerObserver>() {
			@Override
			public void execute(IAirWatchControllerObserver aObserver) {
				aObserver.onDeviceNotRooted();
			}
		});
	}
}
