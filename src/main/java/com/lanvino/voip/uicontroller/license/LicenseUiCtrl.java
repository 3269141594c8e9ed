/*
 * Connects the lower license controller to the UI. The constructor takes the license controller's
 * actions and registers as its observer. isLicensed is read through those actions, validation
 * failures are re-sent to this class's observers, and a license that is not allowed unregisters
 * every account through the accounts UI controller. getLicenseVerificationErrorMessage turns a
 * verification error into text from app resources. onUiCtrlShutDown detaches the observer and
 * clears both controller references, so isLicensed must not be called after it.
 */
package com.lanvino.voip.uicontroller.license;

import android.content.res.Resources;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.license.ELicenseVerificationError;
import com.lanvino.common.controller.license.ILicenseCtrlActions;
import com.lanvino.common.controller.license.ILicenseCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.R;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

public class LicenseUiCtrl extends SpecUICtrl<ILicenseUiCtrlObserver, ILicenseUiCtrlActions, ILicenseUiCtrlActions.ELicenseUiCtrlState> implements 
ILicenseUiCtrlActions, IUIBaseType.License, ILicenseCtrlObserver {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "LicenseUiCtrl";
	/**
	 * Root controller, used to reach the license controller at construction and again to detach at
	 * shutdown.
	 */
	private IRealCtrlBase<IControllerObserver, IController> mCtrl;
	/**
	 * UI controller, used for resources and for reaching the accounts UI controller.
	 */
	private IUIController mUiCtrl;
	private ILicenseCtrlActions mLicenseController;
	
	public LicenseUiCtrl(IUIController a_uiCtrl, IRealCtrlBase<IControllerObserver, IController> a_controller)
	{
		// eIdle is the only state, and nothing else in this class changes it.
		this.mState = ELicenseUiCtrlState.eIdle;
		this.mCtrl = a_controller;
		this.mUiCtrl = a_uiCtrl;
		
		IRealCtrlBase<ILicenseCtrlObserver, ILicenseCtrlActions> licenseCtrl = this.mCtrl.getEvents().getLicenseCtrl();
		
		this.mLicenseController = licenseCtrl.getEvents();
		
		// From here on, license callbacks arrive in the methods below until shutdown detaches this
		// object.
		licenseCtrl.getObservable().attachObserver(this);
	}
	
	@Override
	public Object[] getParams() 
	{
		return null;
	}

	@Override
	public ILicenseUiCtrlActions getUICtrlEvents() 
	{
		return this;
	}
	
	@Override
	public void onUiCtrlShutDown() {
		// Detaching goes through mCtrl, so it must run before mCtrl is cleared; this method must
		// be called only once.
		mCtrl.getEvents().getLicenseCtrl().getObservable().detachObserver(this);
		mCtrl = null;
		mLicenseController = null;
	}

	@Override
	public boolean isLicensed() {
		return this.mLicenseController.isLicensed();
	}

	private void fireOnSdkLicenseValidateFailure(final String title, final String message)
	{
		notifyObserver(new INotificationAction<ILicenseUiCtrlObserver>()
		{
			@Override
			public void execute(ILicenseUiCtrlObserver a_observer) 
			{
				a_observer.onSdkLicenseValidateFailure(title, message);
			}
		});
	}

	/**
	 * Acts on the accounts UI controller reached through mUiCtrl, not on the lower controller.
	 */
	@Override
	public void onLicenseNotAllowed() 
	{
		//License not allowed: unregister all accounts
		this.mUiCtrl.getAccountsUICBase().getUICtrlEvents().unregisterAllAccounts();
	}

	@Override
	public void onSdkLicenseValidateFailure(String title, String message) 
	{
		this.fireOnSdkLicenseValidateFailure(title, message);
	}

	/**
	 * Maps each verification error to its string resource through an equality chain; for example,
	 * eTimedout yields the text of tLicErr_Timedout. A null or unlisted value matches no branch
	 * and returns null, so callers must handle null.
	 */
	@Override
	public String getLicenseVerificationErrorMessage(ELicenseVerificationError a_error) 
	{
		// Resources are fetched from the UI controller's context on every call, so strings follow
		// the current configuration.
		Resources r = mUiCtrl.getContext().getResources();
		
		if (a_error == ELicenseVerificationError.eNone) 
		{
			// eNone still maps to a message rather than to null.
			return r.getString(R.string.tLicErr_None);
		}
		else if (a_error == ELicenseVerificationError.eTimedout)
		{
			return r.getString(R.string.tLicErr_Timedout);
		}
		else if (a_error == ELicenseVerificationError.eEmptyResponse)
		{
			return r.getString(R.string.tLicErr_EmptyResponse);
		}
		else if (a_error == ELicenseVerificationError.eInvalidSigner)
		{
			return r.getString(R.string.tLicErr_InvalidSigner);
		}
		else if (a_error == ELicenseVerificationError.eCannotLoadUrl)
		{
			return r.getString(R.string.tLicErr_CannotLoadUrl);
		}
		else if (a_error == ELicenseVerificationError.eBadServerCertificate)
		{
			return r.getString(R.string.tLicErr_BadServerCertificate);
		}
		else if (a_error == ELicenseVerificationError.eInternalError)
		{
			return r.getString(R.string.tLicErr_InternalError);
		}
		else if (a_error == ELicenseVerificationError.eResponseException)
		{
			return r.getString(R.string.tLicErr_ResponseException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseRequestException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseRequestException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseBrandNotFoundException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseBrandNotFoundException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseNotFountException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseNotFountException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseNoneForBrandException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseNoneForBrandException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseNoneAvailableException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseNoneAvailableException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseRevokedException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseRevokedException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseCertificateException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseCertificateException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseConstraintException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseConstraintException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseIpBlacklistException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseIpBlacklistException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseExpiredException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseExpiredException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicenseTemporaryBlacklistException)
		{
			return r.getString(R.string.tLicErr_ResponseLicenseTemporaryBlacklistException);
		}
		else if (a_error == ELicenseVerificationError.eResponseLicensePermanentBlacklistException)
		{
			return r.getString(R.string.tLicErr_ResponseLicensePermanentBlacklistException);
		}
		else if (a_error == ELicenseVerificationError.eUnknownError)
		{
			return r.getString(R.string.tLicErr_UnknownError);
		}
		else
		{
			// Reached for null and for any value not listed above.
			return null;
		}
	}
	
}
