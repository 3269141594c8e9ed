/*
 * Runs two license checks: a market license check through a helper, and SDK license validation
 * whose failures are reported to observers. onStartCtrl fetches the settings, accounts and billing
 * controllers, registers as the SDK licensing handler and as a network, accounts and provisioning
 * observer, and creates the market helper only for the eAndroidMarket base type; onDestroyCtrl
 * undoes this. SDK validation runs when storage is switched or an account becomes registered, and
 * its results come back through the CpLicensingHandler callbacks. mSdkLicenseChecked and mConnType
 * are shared by these callbacks and decide whether a validation attempt is skipped.
 */
package com.lanvino.common.controller.license;

import android.content.Context;
import android.support.v4.os.BuildCompat;
import android.support.v4.os.UserManagerCompat;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.license.aml.AmlLicenseContoller;
import com.lanvino.common.controller.license.aml.IAmlLicenceObserver;
import com.lanvino.common.controller.network.INetworkCtrlEvents;
import com.lanvino.common.controller.network.INetworkCtrlObserver;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.controller.provisioning.IProvisioningCtrlObserver;
import com.lanvino.common.controller.provisioning.ProvisioningError;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.CpLicensing;
import com.rendator.sdk.CpLicensingApi;
import com.rendator.sdk.handler.CpLicensingHandler;
import com.rendator.sdk.pb.Licensing;

import java.io.File;
import java.util.Locale;

public class LicenseController extends
		RCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> implements
		ILicenseCtrlActions, CpLicensingHandler, INetworkCtrlObserver, IAccountsCtrlObserver, IProvisioningCtrlObserver, IAmlLicenceObserver {

	private Context mContext;
	private IController mCtrl;

	private ISettingsCtrlActions mSettingsCtrl;
	/**
	 * Created only when the base license type is eAndroidMarket; each method that uses it first
	 * checks that type or null.
	 */
	private AmlLicenseContoller amlLicenseContoller = null;
	private IBillingCtrlActions mBillingControler;
	private IAccountsCtrlActions mAccountsCtrl;
	
	private CpLicensingApi mLicensingApi;
    /**
     * Set by both the success and the failure callback, so validateSdkLicense then returns early;
     * cleared when a different provisioning user logs in.
     */
    private boolean mSdkLicenseChecked;
    /**
     * Last known connection type, read at start and updated by the network callbacks; None makes
     * validateSdkLicense skip the request and lets onDataConnected detect a reconnect.
     */
    private EConnType mConnType;

	private final static String LOG_TAG = LicenseController.class.getSimpleName(); 
	/**
	 * Last provisioning username seen at login, starting as null, used to detect a change of user.
	 */
	private String mUser;

	@Override
	public void onStartCtrl(IController aController, Context aContext) {
		mContext = aContext;
		mCtrl = aController;

		mSettingsCtrl = mCtrl.getSettingsCtrl().getEvents();
		mAccountsCtrl = mCtrl.getAccountsCtrl().getEvents();
		mBillingControler = mCtrl.getBillingCtrl().getEvents();
		
		// Registers this controller for the SDK validation callbacks; onDestroyCtrl removes it
		// again.
		mLicensingApi = CpLicensingApi.get(PhoneHolder.get());
		mLicensingApi.addHandler(this);
		
		if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket)
			amlLicenseContoller = new AmlLicenseContoller(mContext, this, mSettingsCtrl);
		
		
		mCtrl.getNetworkCtrl().getObservable().attachObserver(this);
		mCtrl.getAccountsCtrl().getObservable().attachObserver(this);
		mCtrl.getProvisioningCtrl().getObservable().attachObserver(this);
		
		// Seeds the connection state so a validation attempt made before any network callback sees
		// the current status.
		mConnType = mCtrl.getNetworkCtrl().getEvents()
				.getConnectionStatus();
	}

	@Override
	public void onReadyCtrl() {
	}

	@Override
	public void onDestroyCtrl() {
		if (amlLicenseContoller != null)
			amlLicenseContoller.shutDown();
		
		mCtrl.getNetworkCtrl().getObservable().detachObserver(this);
		mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
		mCtrl.getProvisioningCtrl().getObservable().detachObserver(this);
		
	    mLicensingApi.removeHandler(this);
	}
	
	@Override
	public void switchStorage(boolean isProtectedDataStorage) {
		super.switchStorage(isProtectedDataStorage);
		// Storage changed, so SDK validation is retried; it returns at once if a result was
		// already received.
		validateSdkLicense();
	}

	@Override
	public boolean isLicensed() {
		// eFree and eTrial keep this default of true, only the market type asks the helper, and
		// any other type yields false.
		boolean isLicensed = true;
		EBaseLicenseType blt = LicenseUtil.getAppBaseLicenseType();
		switch (blt) {
		case eFree:
		case eTrial:
			break;
		case eAndroidMarket:
			Log.d(blt.getLicenseTypeString()
					+ " version, licensed = " + amlLicenseContoller.isLicensed());
			isLicensed = amlLicenseContoller.isLicensed();
			break;
		default:
			isLicensed = false;
			Log.e("Invalid base license type!");
			break;
		}
		return isLicensed;
	}

	@Override
	public ILicenseCtrlActions getEvents() {
		return this;
	}

	void fireOnRequestedLicenseNotAllowed() {
		notifyObserver(new INotificationAction<ILicenseCtrlObserver>() {
			@Override
			public void execute(ILicenseCtrlObserver a_observer) {
				a_observer.onLicenseNotAllowed();
			}
		});
	}
	
	private void fireOnSdkLicenseValidateFailure(final String aTitleTxt, final String aErrorTxt) {
		notifyObserver(new INotificationAction<ILicenseCtrlObserver>() {
			@Override
			public void execute(ILicenseCtrlObserver a_observer) {
				a_observer.onSdkLicenseValidateFailure(aTitleTxt, aErrorTxt);
			}
		});
	}

	@Override
	public void onAllow() {
	}

	@Override
	public void onDontAllow() {
		fireOnRequestedLicenseNotAllowed();
	}

	// refresh the market license check when the network comes back and the app is not licensed yet
	@Override
	public void onDataConnected(EConnType conType) {
		// The refresh fires only on a transition: with mConnType None and conType not None,
		// Refresh runs, while a second connect event after mConnType is already set does not.
		if (LicenseUtil.getAppBaseLicenseType() == EBaseLicenseType.eAndroidMarket
		    && mConnType == EConnType.None 
			&& conType != EConnType.None 
			&& !amlLicenseContoller.isLicensed()) {
			amlLicenseContoller.Refresh();
		} 
		
		mConnType = conType;
	}

	@Override
	public void onDataDisconnected() {
		mConnType = EConnType.None;
	}

	@Override
	public void onConnectionLost(String connType) {}

	@Override
	public void onAccountStatusChanged(Account aAccount) {
		// Validation needs a registered account; once a result has arrived, further status changes
		// are ignored until a different user logs in.
		if (!mSdkLicenseChecked && aAccount.getAccountStatus().isRegistered())
			validateSdkLicense(); 
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aChanges) {
	}

	@Override
	public void onPrimaryAccountChanged(Account aPrimaryAccount) {
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail aVm) {
	}

	@Override
	public void onVpnConnectionFailed(int aError, String aMsg) {
	}

	@Override
	public void onProvisioningLoginStateChanged(
			EProvisioningLoginState aLoginState) {
		
		if (aLoginState == EProvisioningLoginState.LoggedIn) {
			String user = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			// TextUtils.equals treats two nulls as equal, so only a real change of username forces
			// the next validation to run again.
			if (!TextUtils.equals(user, mUser)) {
				mUser = user;
				mSdkLicenseChecked = false;
			}
		}
	}

	@Override
	public void onProvisioningError(ProvisioningError aError) {
	}

	@Override
	public void onValidateLicensesSuccess(CpLicensing company, Licensing.LicensingEvents.ValidateLicensesSuccessEvent succesEvt) {
		Log.d(LOG_TAG, "Validate SDK Licenses - onValidateLicensesSuccess");
		mSdkLicenseChecked = true;
	}

	@Override
	public void onValidateLicensesFailure(CpLicensing company, Licensing.LicensingEvents.ValidateLicensesFailureEvent failureEvt) {
		// Error codes of -1 or below are shown as "no error code"; for example code 7 becomes "7".
		String s = (failureEvt.getErrorCode() > -1) ? "" + failureEvt.getErrorCode() : "no error code";
		Log.d(LOG_TAG, "Validate SDK Licenses - onValidateLicensesFailure " + s);
		mSdkLicenseChecked = true;
		
		int status = failureEvt.getStatus();
		// Only status values 0 to 5 and 12 notify observers; for example status 3 or 12 raises the
		// notice, while -1, 6 or 7 are only logged.
		if (status > -1 && (status < 6 || status == 12)) {
			
			String title = Utils.getResourceString("tLicenseErrorTitle");
			// The message is the no-longer-valid text, the error code string from above, then the
			// contact text on a new line.
			String msg = Utils.getResourceString("tLicenseNoLongerValid") +
					": " + s + "\n" + Utils.getResourceString("tContactServiceProvider");
			fireOnSdkLicenseValidateFailure(title, msg);
		}
	}

	@Override
	public void onError(CpLicensing company, Licensing.LicensingEvents.ErrorEvent errorEvt) {
		// Only logged; the checked flag stays unchanged, so a later trigger can validate again.
		String s = (errorEvt.getErrorText() != null) ? errorEvt.getErrorText() : "no error text";
		Log.d(LOG_TAG, "Validate SDK Licenses - onError: " + s);
	}
	
	private void validateSdkLicense() {
		// Skips once a success or failure callback has set the flag.
		if (mSdkLicenseChecked)
			return;
		
		Log.d(LOG_TAG, "validateSdkLicense");
		
		// Without a connection nothing is sent; a later registered-account event or storage switch
		// calls this again.
		if (mConnType == EConnType.None) {
			Log.d(LOG_TAG, "validateSdkLicense - no internet connection, app will try again later");
		} else {
			// Each attempt creates a new licensing instance from the SDK API and applies a fresh
			// settings object to it.
			CpLicensing licensing = mLicensingApi.CreateLicensing();
		
			Licensing.LicensingApi.LicensingClientSettings lcSettings = new Licensing.LicensingApi.LicensingClientSettings();
			lcSettings.setClientVersion(Utils.getFullVersion());
			lcSettings.setLicenseUrl(mSettingsCtrl.getStr(ESetting.CpLicenseServerUrl));
			lcSettings.addLicenseKeys(mSettingsCtrl.getStr(ESetting.LtsProductionKey));
			
			for (Account acc : mAccountsCtrl.getAccounts()) {
				Licensing.LicensingApi.AccountInfo accInfo = new Licensing.LicensingApi.AccountInfo();
				accInfo.setDefaultAccount(mAccountsCtrl.isPrimaryAccount(acc));
				accInfo.setEnabled(acc.isEnabled());
				// A fixed locale keeps the upper-cased type independent of the device's default
				// locale.
				accInfo.setType(acc.getType().toString().toUpperCase(Locale.CANADA));
				// The user is formed as sip:<UserName>@<Domain> from the account's own settings.
				accInfo.setUser("sip:" + acc.getStr(EAccSetting.UserName) + "@" + acc.getStr(EAccSetting.Domain));
				lcSettings.addAccounts(accInfo);
			}
			
			File file = null;
			// On Android N or later, before the user unlocks the device, credential-protected
			// storage is unavailable, so the cache directory goes under device-protected storage
			// instead.
			if (BuildCompat.isAtLeastN() && !UserManagerCompat.isUserUnlocked(mContext)) {
				Context deviceContext = mCtrl.getContext().createDeviceProtectedStorageContext();
				file = Factories.getIOFactory().newFile(deviceContext.getFilesDir(), "LtsCache");
			} else {
				file = Factories.getIOFactory().newFile(mCtrl.getContext().getFilesDir(), "LtsCache");
			}
			// A failed mkdirs is only logged; the path is still passed to the SDK.
			if (!file.exists() && !file.mkdirs())
				Log.e(LOG_TAG, "Unable to create directory: " + file.getAbsolutePath());
			
			lcSettings.setLicenseDocumentLocation(file.getAbsolutePath());
			lcSettings.setBrand(mSettingsCtrl.getStr(ESetting.BaseLicenseBrand));
			String user = mSettingsCtrl.getStr(ESetting.ProvisioningUsername);
			// isEmpty is also true for null, so a missing username is sent as an empty string.
			if (TextUtils.isEmpty(user)) {
				user = "";
			}
			lcSettings.setUser(user);
			lcSettings.setOsVersion("Android " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")");
			
			licensing.ApplySettings(lcSettings);
			// The outcome is delivered to this object's handler callbacks:
			// onValidateLicensesSuccess, onValidateLicensesFailure or onError.
			licensing.ValidateLicenses();
		}
	}

}
