/*
 * Connects the core provisioning controller to UI observers. Login, logout and the getters pass
 * straight to IProvisioningCtrlActions, while login state changes and errors come back through
 * IProvisioningCtrlObserver. State changes are copied into the base class state before observers
 * are told. Errors get a localized message before they are forwarded, except WipeData, which
 * clears app data and ends the process. The constructor also builds a ProvisioningUiCcsMap from
 * the settings GUI key map and hands its key map and visibilities to the core.
 */
package com.lanvino.voip.uicontroller.provisioning;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.provisioning.EProvisioningError;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlActions;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningCtrl;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.provisioning.ProvisioningMap;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.license.ILicenseUiCtrlActions;
import com.lanvino.voip.uicontroller.provisioning.ccs.ProvisioningUiCcsMap;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

public class ProvisioningUiCtrl  extends  SpecUICtrl<IProvisioningUiCtrlObserver, IProvisioningUiCtrlActions, IProvisioningUiCtrlActions.EProvisioningUiState> 
								 implements IProvisioningUiCtrlActions, IUIBaseType.Provisioning, IProvisioningCtrlObserver {
	private static final String LOG_TAG = ProvisioningUiCtrl.class.getSimpleName();
	
	/**
	 * Core provisioning controller that the actions delegate to; it is not cleared on shutdown.
	 */
	private IProvisioningCtrlActions mProvCtrl;
	private IUIController mUiController;
	private IRealCtrlBase<IControllerObserver, IController> mController;
	
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	/**
	 * Supplies the text for license verification errors in onProvisioningError.
	 */
	private ILicenseUiCtrlActions mLicenseUiCtrl;
	private ProvisioningUiMap mProvUiMap;
	
	public ProvisioningUiCtrl(IUIController aUICtrl, IRealCtrlBase<IControllerObserver, IController> aCtrl) {
		mController = aCtrl;
		mUiController = aUICtrl;
		mProvCtrl = aCtrl.getEvents().getProvisioningCtrl().getEvents();
		// mSettingsUiCtrl must be set before the ProvisioningUiCcsMap is built from its GUI key
		// map. The map must exist before its key map and user profile visibilities are passed to
		// the core.
		mSettingsUiCtrl = aUICtrl.getSettingsUICBase().getUICtrlEvents();
		mLicenseUiCtrl = aUICtrl.getLicenseUICBase().getUICtrlEvents();
		aCtrl.getEvents().getProvisioningCtrl().getObservable().attachObserver(this);
		mProvUiMap = new ProvisioningUiCcsMap(mSettingsUiCtrl.getGuiKeyMap());
		mProvCtrl.initializeGuiKeyMap(mProvUiMap.getMap());
		mProvCtrl.initializeUserProfileVisibilities(mProvUiMap.getUserProfileVisibilities());
	}
	
	@Override
	public IProvisioningUiCtrlActions getUICtrlEvents() {
		return this;
	}

	@Override
	public Object[] getParams() {
		return null;
	}
	
	@Override
	public void onUiCtrlShutDown() {
		// Detaches the observer attached in the constructor; only mUiController is cleared, so
		// mController and mProvCtrl stay set.
		mController.getEvents().getProvisioningCtrl().getObservable().detachObserver(this);
		mUiController = null;
	}
	
	@Override
	public void logIn(String loginUser, String loginPassword,
			String loginServer, boolean storeOnSuccess) {
		mProvCtrl.logIn(loginUser, loginPassword, loginServer, storeOnSuccess);
	}

	@Override
	public void logOut() {
		mProvCtrl.logOut();
	}

	@Override
	public EProvisioningLoginState getLoginState() {
		return mProvCtrl.getLoginState();
	}
	
	@Override
	public void logLastProvisioningResponse() {
		mProvCtrl.logLastProvisioningResponse();
	}
	
	@Override
	public void onProvisioningLoginStateChanged(EProvisioningLoginState loginState) {
		// Maps each core login state to the matching UI state, and a value not listed leaves
		// mState as it was. Observers are called after mState changes and receive the core state,
		// not the UI state.
		switch (loginState) {
		case LoggedOut:
			mState = EProvisioningUiState.eLoggedOut;
			break;
		case TryingToLogin:
			mState = EProvisioningUiState.eTryingToLogin;
			break;
		case LoggedIn:
			mState = EProvisioningUiState.eLoggedIn;
			break;
		}
		fireOnProvisioningLoginStateChanged(loginState);
	}

	@Override
	public void onProvisioningError(ProvisioningError provError) {
		// WipeData clears app data, calls setAlarmToRestartApp(3000) on the service, then ends the
		// process with System.exit(0), so fireOnProvisioningError is never reached for it.
		if(provError.getError() == EProvisioningError.WipeData){
			Utils.clearAppData();
			BriaVoipService.get().setAlarmToRestartApp(3000);
			System.exit(0);	
		}else{
			// Sets the localized text on the same ProvisioningError object that observers then
			// receive; errors that fall to default keep whatever message they already had.
			switch(provError.getError()){
				case ErrorContactingProvServer:
					provError.setErrorMsg(LocalString.getStr(R.string.tErrorContactingProvServer));
					break;
				case UnableToRetreiveProvData:
					provError.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
					break;
				case ErrorParsingProvResponse:
					// treat error same as UnableToRetreiveProvData
					provError.setErrorMsg(LocalString.getStr(R.string.tUnableToRetreiveData));
					break;
				case Unauthorized:
					provError.setErrorMsg(LocalString.getStr(R.string.tProvVerifyUserOrPassword));
					break;
				case LicenseVerificationError:
					// For this error, getMoreDetails must hold an ELicenseVerificationError, or
					// the cast throws ClassCastException.
					ELicenseVerificationError licError = (ELicenseVerificationError)provError.getMoreDetails();
					provError.setErrorMsg(mLicenseUiCtrl.getLicenseVerificationErrorMessage(licError));
					break;
				case RequiredFieldMissing:
					provError.setErrorMsg(LocalString.getStr(R.string.tProvRequiredFieldMissing));
					break;
				case NoNetworkConnectivity:
					provError.setErrorMsg(LocalString.getStr(R.string.tErrorContactingProvServerNoNetwork));
					break;
				default:
					//this is fine, we don't generate message for other errors	
			}
			fireOnProvisioningError(provError);
		}
	}

	private void fireOnProvisioningLoginStateChanged(final EProvisioningLoginState loginState){
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {			
			@Override
			public void execute(IProvisioningUiCtrlObserver a_observer) {
				a_observer.onProvisioningLoginStateChanged(loginState);				
			}
		});
	}
	
	private void fireOnProvisioningError(final ProvisioningError error){
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {			
			@Override
			public void execute(IProvisioningUiCtrlObserver a_observer) {
				a_observer.onProvisioningError(error);
			}
		});
	}
	
	//ccs -> app
	public void showRegeventDialog() {
		// Logs, then passes a showRegEventDialog call to notifyObserver; this public method is not
		// part of IProvisioningUiCtrlActions.
		Log.d(LOG_TAG, "called ProvisioningUiCtrl::showRegeventDialog()");
		fireOnshowRegeventDialog();
	}
	
	//ccs -> app (ui stuff)
	private void fireOnshowRegeventDialog(){
		notifyObserver(new INotificationAction<IProvisioningUiCtrlObserver>() {
			@Override
			public void execute(IProvisioningUiCtrlObserver a_observer) {
				Log.d(LOG_TAG, "fire an event: ProvisioningUiCtrl::fireOnshowRegeventDialog()::showRegeventDialog()");
				a_observer.showRegEventDialog();
			}
		});
	}
	
	@Override
	public ProvisioningCtrl.ProvRequest getLastLoginProvRequest() {
		return mProvCtrl.getLastLoginProvRequest();
	}

	@Override
	public ProvisioningCtrl.ProvRequest getLastFinishedProvRequest() {
		return mProvCtrl.getLastFinishedProvRequest();
	}

	@Override
	public ProvisioningMap getProvMap() {
		return mProvCtrl.getProvMap();
	}

	@Override
	public void setSkippedLogin(boolean aSkipped){
		// The flag is kept in the core controller, and this class holds no copy of it.
		mProvCtrl.setSkippedLogin(aSkipped);
	}
	@Override
	public boolean getSkippedLogin() {
		return mProvCtrl.getSkippedLogin();
	}
	
}
