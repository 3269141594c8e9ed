/*
 * Builds a holder of address-book observers: each getInstance call returns a new object, and
 * attach and detach simply pass the observer to its own delegate.
 */
package com.lanvino.common.sdkwrapper;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.util.SyncObservableDelegate;

public class SopiAddrBookSubsClient {

	//====================================================================================================
	// Attributes
	//----------------------------------------------------------------------------------------------------
	private SyncObservableDelegate<ISopiAddrBookCtrlObserver> observers
		= new SyncObservableDelegate<ISopiAddrBookCtrlObserver>(); 


	//====================================================================================================
	// Factory methods
	//----------------------------------------------------------------------------------------------------
 	public static SopiAddrBookSubsClient getInstance( IRealCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> accountsCtrl ) {

 		// The accounts controller is only logged, not kept. Because a new instance is returned
 		// every time, observers attached to one instance are not seen by another.
 		SdkLog.logArgs(accountsCtrl);
 		
 		return new SopiAddrBookSubsClient();
 	}
 	
	
	//====================================================================================================
	// Accessors
	//----------------------------------------------------------------------------------------------------
	public void attachObserver( ISopiAddrBookCtrlObserver a_observer ) {

		SdkLog.logArgs(a_observer);

		// The add and remove semantics (duplicates, unknown observers) are those of
		// SyncObservableDelegate.
		observers.attachObserver(a_observer);
	}

	public void detachObserver( ISopiAddrBookCtrlObserver a_observer ) {

		SdkLog.logArgs(a_observer);

		observers.detachObserver(a_observer);
	}

}
