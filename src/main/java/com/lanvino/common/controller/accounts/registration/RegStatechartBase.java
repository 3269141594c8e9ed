/*
 * Abstract base for a per-account registration statechart. It holds the owning manager, the
 * account and the observer, and declares the enable, disable and destroy commands that RegManager
 * drives. Subclasses report status through fireStatusChange, which bundles the raw SDK codes into
 * an SdkRegInfo.
 */
package com.lanvino.common.controller.accounts.registration;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;

public abstract class RegStatechartBase 
{
	protected RegManager mRegManager;
	protected Account mAccount;
	protected IRegStatusObserver mObserver;
	
	public RegStatechartBase(RegManager regManager, Account account, IRegStatusObserver observer)
	{
		mRegManager = regManager;
		mAccount = account;
		mObserver = observer;
	}

	public Account getAccount()
	{
		return mAccount;
	}
	
	/** Commands that can be executed on the statechart **/
	
	abstract public void enable();
	abstract public void disable();
	abstract public void destroy();
	
	/**
	 * Nothing is reported when no observer was supplied; the raw SDK values travel unchanged
	 * beside the mapped status.
	 */
	protected void fireStatusChange(EAccountStatus status,
									int sdkStatus,
									int sdkReason,
									String sdkMessage)
	{
		if(mObserver != null)
			mObserver.onRegStatusChanged(mAccount, status, 
					new IRegStatusObserver.SdkRegInfo(sdkStatus, sdkReason, sdkMessage));
	}
}
