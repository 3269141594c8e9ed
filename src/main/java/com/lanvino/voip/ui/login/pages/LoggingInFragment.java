/*
 * Shows an indeterminate progress bar while the provisioning login runs, and reacts to the outcome
 * as a provisioning observer. A LoggedIn result leads to the import page or into MainActivity, and
 * a LoggedOut result returns to the login page. An error becomes a localized message that is
 * stored in UiStorage before the flow returns to the login page. Observer and EventBus
 * registration follow onStart and onStop, so callbacks are handled only while the page is started.
 */
package com.lanvino.voip.ui.login.pages;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.EventBus;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;

@Layout(R.layout.fragment_logging_in)
public class LoggingInFragment extends PageFragmentFeatureX implements IProvisioningCtrlObserver
{
	private static final String TAG = LoggingInFragment.class.getSimpleName();

	/**
	 * UiStorage key under which the last provisioning error message is saved.
	 */
	public static final String ERROR_MESSAGE = "errorMessage";


	//========================================================================
	// GUI
	//========================================================================

	@Inject(R.id.fragment_progress_login_progress_bar)
	private ProgressBar mProgressBar;
	
	@Inject(fore = ESetting.ColorAboutText, id = R.id.fragmet_login_in_tv_waitServerResp)
	private TextView mWaitingMessage;
		
	//========================================================================
	// Constructor
	//========================================================================
	
	public LoggingInFragment()
	{
		super();
		// Default constructor for system to use when restoring after 'this' is destroyed
	}
	
	@SuppressLint("ValidFragment")
	public LoggingInFragment(@NonNull Context context, @NonNull ILoginFlow loginFlow)
	{
		super(context, loginFlow);
	}
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
	}
	
	//========================================================================
	// Lifecycle
	//========================================================================
	
	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(TAG, "onStart()");

		EventBus.get().register(this);
		Observables.get().provisioning.attachObserver(this);
		
		// The brand colour setting is decoded and applied to the spinner with SRC_IN, so the
		// drawable takes that colour wherever it is opaque.
		int accentColor = Coloring.get().decodeColor(Controllers.get().settings.getStr(ESetting.ColorBrandDefault));
		mProgressBar.setIndeterminate(true);
		mProgressBar.getIndeterminateDrawable().setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	
	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
		EventBus.get().unregister(this);
		// Detaching is skipped when Observables has already been destroyed.
		if (!Observables.isDestroyed()) 
		{
			Observables.get().provisioning.detachObserver(this);
		}
	}
	
	
	public void goToMainActivity() {
		if (getActivity() != null) {
			// Prefers the intent that carries the launch's widget action, falling back to a plain
			// MainActivity intent on a null result.
			Intent mainActivityIntent = propagateIntentToMainActivity();
			if (mainActivityIntent != null) {
				getActivity().startActivity(mainActivityIntent);
			} 
			else {
				getActivity().startActivity(new Intent(getActivity(), MainActivity.class));
			}
			
			getActivity().finish();
		}
	}
	
	
	/**
	 * Copies the launching intent's action onto the MainActivity intent only when it is one of the
	 * five widget actions, and drops any other action; returns null only when detached.
	 */
	private Intent propagateIntentToMainActivity() {
		Intent mainActivityIntent = null;
		if (getActivity() != null) {
			String action = getActivity().getIntent().getAction();
			mainActivityIntent = new Intent(getActivity(), MainActivity.class);
			if ("ACTION_WIDGET_SMP_PHONE".equals(action)) {
				mainActivityIntent.setAction("ACTION_WIDGET_SMP_PHONE");
			}
			else if ("ACTION_WIDGET_SMP_CONTACTS".equals(action)) {
				mainActivityIntent.setAction("ACTION_WIDGET_SMP_CONTACTS");
			}
			else if ("ACTION_WIDGET_SMP_CALL_LOG".equals(action)) {
				mainActivityIntent.setAction("ACTION_WIDGET_SMP_CALL_LOG");
			}
			else if ("ACTION_WIDGET_SMP_IM".equals(action)) {
				mainActivityIntent.setAction("ACTION_WIDGET_SMP_IM");
			}
			else if ("ACTION_WIDGET_SMP_SETTINGS".equals(action)) {
				mainActivityIntent.setAction("ACTION_WIDGET_SMP_SETTINGS");
			}
		}
		return mainActivityIntent;
	}
	
	
	//========================================================================
	// Impl. IProvisioningCtrlObserver
	//========================================================================
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState)
	{
		// Import eligibility picks the next step: state 4 (ImportFragment) without a back-stack
		// entry, or otherwise MainActivity. In both cases all of UiStorage is cleared afterwards,
		// including the saved page stack and any earlier error message.
		if (loginState == EProvisioningLoginState.LoggedIn)
		{
			if (Controllers.get().migrate.isImportEligible()){
				getLoginFlow().changeState(4, false);
			} else {
				goToMainActivity();
			}
			UiStorage.get().clearAll();

		}
		else if(loginState == EProvisioningLoginState.LoggedOut)
		{
			// Falling back to logged out returns to the login page, state 0.
			getLoginFlow().changeState(0, false);
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError error)
	{
		Log.d(TAG, "onProvisioningError: " + error.getError());
		EProvisioningError err = error.getError();
		// Sets a localized message for known error codes; for any other code, whatever message the
		// error already carries is saved unchanged.
		switch (err)
		{
			case ErrorContactingProvServer:
				error.setErrorMsg(LocalString.getStr(R.string.tErrorContactingProvServer));
				break;
			case UnableToRetreiveProvData:
				error.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
				break;
			// A parse failure shares the retrieval-failure text.
			case ErrorParsingProvResponse:
				error.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
				break;
			case Unauthorized:
				error.setErrorMsg(LocalString.getStr(R.string.tProvVerifyUserOrPassword));
				break;
			case RequiredFieldMissing:
				error.setErrorMsg(LocalString.getStr(R.string.tProvRequiredFieldMissing));
				break;
			case NoNetworkConnectivity:
				error.setErrorMsg(LocalString.getStr(R.string.tErrorContactingProvServerNoNetwork));
				break;
			default:
				break;
		}
		// Stored before changeState, which swaps pages synchronously, so the message is already in
		// place when the login page appears.
		UiStorage.get().save(ERROR_MESSAGE, error.getErrorMsg());
		getLoginFlow().changeState(0, false);
	}
}
