/*
 * Connects the SMS sync controller to UI observers and decides when sync starts or pauses. The
 * constructor registers with both the sync controller and the accounts UI controller, and
 * onUiCtrlShutDown detaches from both. UI start and pause calls notify UI observers first and then
 * tell the sync controller. Controller callbacks for pause, resume, success and failure are
 * re-fired as UI notifications, with resume shown as a start. Sync restarts automatically on main
 * activity start while logged in, after some failures, and on account registration.
 */
package com.lanvino.voip.uicontroller.im.rogers;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlActions;
import com.lanvino.common.controller.im.rogers.ISmsSyncCtrlObserver;
import com.lanvino.common.controller.im.rogers.SmsSyncController;
import com.lanvino.common.controller.im.rogers.xml.SmsMessagesParsedResult;
import com.lanvino.common.controller.im.rogers.xml.SmsThreadsParsedResult;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.voip.uicontroller.EActivityState;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;

import java.util.Date;

public class SmsSyncUICtrl
extends SpecUICtrl<ISmsSyncUICtrlObserver, ISmsSyncUICtrlEvents, ISmsSyncUICtrlEvents.ESmsSyncUIState>
implements ISmsSyncCtrlObserver, ISmsSyncUICtrlEvents, IUIBaseType.SmsSyncInterface, IAccountsUiCtrlObserver
{
	@SuppressWarnings( "unused" )
	private static final String LOG_TAG = SmsSyncUICtrl.class.getSimpleName();

	private IUIController mUICtrl;
	private IController mCtrl;
	private ISmsSyncCtrlActions mSmsSyncCtrlActions;
	/**
	 * Holds the time the first Disabled or RegistrationFailed status was seen, or null when no
	 * outage is pending. Repeated failure statuses keep the earliest time. A resync or a
	 * Deregistered status clears it.
	 */
	private Date mDeregistrationTime;


	public SmsSyncUICtrl( IUIController aUIController, IController aIController )
	{
		super();
		mUICtrl = aUIController;
		mCtrl = aIController;

		mSmsSyncCtrlActions = mCtrl.getSmsSyncCtrl().getEvents();
		mCtrl.getSmsSyncCtrl().getObservable().attachObserver(this);

		mUICtrl.getAccountsUICBase().getObservable().attachObserver(this);
	}

	@Override
	public ISmsSyncUICtrlEvents getUICtrlEvents()
	{
		return this;
	}

	@Override
	public Object[] getParams()
	{
		return null;
	}

	@Override
	public void onUiCtrlShutDown()
	{
		mCtrl.getSmsSyncCtrl().getObservable().detachObserver(this);
		mUICtrl.getAccountsUICBase().getObservable().detachObserver(this);
	}

	/**
	 * Fires the UI start notification before delegating. onMainActStarted, onSmsSyncFailed and
	 * onAccountStatusChanged all restart sync through this method, so each restart notifies
	 * observers too.
	 */
	@Override
	public void startSmsSync() {
		fireOnSmsSyncStarted();
		mSmsSyncCtrlActions.startSmsSync();
	}

	@Override
	public void pauseSmsSync() {
		fireOnSmsSyncPaused();
		mSmsSyncCtrlActions.pauseSmsSync();
	}

	@Override
	public void requestOlderMessagesForImSession(ImSession aImSession, int aMessageLimit) {
		mSmsSyncCtrlActions.requestSmsMessagesOlderOrEqual(aImSession, 0, aMessageLimit);
	}

	@Override
	public Date getLastSuccessfulSyncTime() {
		return mSmsSyncCtrlActions.getLastSuccessfulSyncTime();
	}

	@Override
	public boolean isSmsSyncScheduled()
	{
		return mSmsSyncCtrlActions.getIsSmsSyncScheduled();
	}

	@Override
	public boolean canRequestMoreMessages()
	{
		return mSmsSyncCtrlActions.canRequestMoreMessages();
	}

	/**
	 * Retrieval results and retrieval failures from the controller are received here but not
	 * relayed to UI observers.
	 */
	@Override
	public void onSmsThreadsRetrieved(SmsThreadsParsedResult aSmsThreadsParsedResult) {
	}

	@Override
	public void onSmsMessagesOlderOrEqualRetrieved(SmsMessagesParsedResult aSmsMessagesParsedResult, String aThreadId)
	{
	}

	@Override
	public void onFailedToRetrieveSmsMessagesOlderOrEqual(String aThreadId)
	{
	}

	@Override
	public void onMainActStarted()
	{
		// Sync starts only when provisioning reports LoggedIn, whereas stopping the activity
		// pauses regardless of login state.
		if(mUICtrl.getProvisioningUICBase().getUICtrlEvents().getLoginState() == EProvisioningLoginState.LoggedIn)
		{
			startSmsSync();
		}
	}

	@Override
	public void onMainActStopped()
	{
		pauseSmsSync();
	}

	@Override
	public void onSmsSyncFailed(SmsSyncController.ESmsSyncFailureReason aSmsSyncFailureReason)
	{
		// Observers hear of every failure first. A retry follows only when the cause is not lack
		// of internet, the main activity is Running, Started or Restarted, and the controller
		// still allows more message requests. A NoInternet failure is therefore reported but never
		// retried here.
		fireOnSmsSyncFailed();

		if(aSmsSyncFailureReason != SmsSyncController.ESmsSyncFailureReason.eSmsSyncFailureReason_NoInternet
			&& (mUICtrl.getMainActivityState() == EActivityState.Running
				|| mUICtrl.getMainActivityState() == EActivityState.Started
				|| mUICtrl.getMainActivityState() == EActivityState.Restarted)
			&& mSmsSyncCtrlActions.canRequestMoreMessages())
		{
			startSmsSync();
		}
	}

	@Override
	public void onSmsSyncPaused()
	{
		fireOnSmsSyncPaused();
	}

	@Override
	public void onSmsSyncResumed()
	{
		fireOnSmsSyncStarted();
	}

	@Override
	public void onSmsSyncSucceeded()
	{
		fireOnSmsSyncSucceeded();
	}

	@Override
	public void onAccountStatusChanged(Account aAccount) {
		// Disabled and RegistrationFailed count as an outage. Statuses other than these,
		// Registered and Deregistered change nothing.
		if( aAccount.getAccountStatus() != EAccountStatus.Disabled
				&& aAccount.getAccountStatus() != EAccountStatus.RegistrationFailed )
		{
			if( aAccount.getAccountStatus() == EAccountStatus.Registered )
			{
				// For example, Disabled at 0 ms records 0. Registered at 3000 ms gives 3000 <
				// 5000, so there is no sync and the time stays. A later Registered at 6000 ms
				// gives 6000 >= 5000, so sync starts and the time is cleared.
				if( mDeregistrationTime != null )
				{
					// Resync only if the account was down for at least 5 seconds
					Date currentTime = new Date();
					if( currentTime.getTime() - mDeregistrationTime.getTime() >= 5000 )
					{
						this.startSmsSync();

						mDeregistrationTime = null;
					}
				}
				else
				{
					this.startSmsSync();
				}
			}
			else if( aAccount.getAccountStatus() == EAccountStatus.Deregistered )
			{
				// A plain deregistration drops any pending outage time without syncing, so the
				// next Registered status syncs at once.
				mDeregistrationTime = null;
			}
		}
		else
		{
			if( mDeregistrationTime == null )
			{
				mDeregistrationTime = new Date();
			}
		}
	}

	@Override
	public void onPrimaryAccountChanged(Account aPrimary)
	{
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo aChanges)
	{
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vmAccount)
	{
	}




	/**
	 * Each fire helper wraps one observer callback in an action object and hands it to the base
	 * class's notifyObserver.
	 */
	private void fireOnSmsSyncStarted()
	{
		notifyObserver( new INotificationAction<ISmsSyncUICtrlObserver>() {
			public void execute( ISmsSyncUICtrlObserver aObserver ) {
				aObserver.onSmsSyncStarted();
			}
		} );
	}

	private void fireOnSmsSyncPaused()
	{
		notifyObserver( new INotificationAction<ISmsSyncUICtrlObserver>() {
			public void execute( ISmsSyncUICtrlObserver aObserver ) {
				aObserver.onSmsSyncPaused();
			}
		} );
	}

	private void fireOnSmsSyncFailed()
	{
		notifyObserver( new INotificationAction<ISmsSyncUICtrlObserver>() {
			public void execute( ISmsSyncUICtrlObserver aObserver ) {
				aObserver.onSmsSyncFailed();
			}
		} );
	}

	private void fireOnSmsSyncSucceeded()
	{
		notifyObserver( new INotificationAction<ISmsSyncUICtrlObserver>() {
			public void execute( ISmsSyncUICtrlObserver aObserver ) {
				aObserver.onSmsSyncSucceeded();
			}
		} );
	}
}
