/*
 * Mirrors the device's native phone call state and reports its changes to attached
 * ITAPISessionObserver instances. The constructor registers the session with the TAPI singleton
 * and seeds the status from TelephonyManager. TAPI then calls onCallStateChanged, which maps each
 * platform state to ECallStatus and compares it with the stored previous status. From that old/new
 * pair it updates the remote party details and fires notifications through a
 * SyncObservableDelegate. The registration lasts until unsubscribe is called. ForceIncoming and
 * ForceTapiEvent fire events after a delay on background threads, without going through the
 * transition logic.
 */
package com.lanvino.common.tapi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;

import java.util.Date;

/** Tracks the native phone call state and notifies session observers of its changes,
 * e.g. so that a SIP call can be held because of a native call.
 */
public class TAPICallSession
	implements ITAPICallSession, IObservable<ITAPISessionObserver>, ITAPIObserver, ITAPISimulate
{
	private static final String LOG_TAG = "TAPICallSession";
	private String		_mRemotePartyNumber;
	private	String		_mRemotePartyDisplayName;
	private Date		_mCallStartDate;
	
	/**
	 * Last known status; onCallStateChanged compares each new state against it to detect
	 * transitions.
	 */
	private ECallStatus	_mStatus;
	private Context 	_mContext;
	/**
	 * Chooses when OnNativeIncomingCall fires: when true, on a Ringing to OffHook step; when
	 * false, on entering Ringing.
	 */
	private boolean     _mHoldSIPCallOnlyWhenNativeConnected = true;
	
	private SyncObservableDelegate<ITAPISessionObserver> m_observableAdapter = new SyncObservableDelegate<ITAPISessionObserver>();
	
	public TAPICallSession(Context context, boolean holdSIPCallOnlyWhenNativeConnected)
	{
		// The registration made here stays until unsubscribe detaches it, using the same context.
		TAPI tapi = TAPI.instance(context);
		tapi.attachObserver(this);
		
		_mContext = context;
		
		// Seeded from the live phone state, so a session created during a call starts at OffHook
		// and reports no Idle to OffHook step for that call.
		_mStatus = GetTelephonyManagerCallState();
		_mHoldSIPCallOnlyWhenNativeConnected = holdSIPCallOnlyWhenNativeConnected;
	}

	public void	unsubscribe()
	{
		TAPI tapi = TAPI.instance(_mContext);
		tapi.detachObserver(this);
	}
	
	@Override
	public IObservable<ITAPISessionObserver> getObservable()
	{
		return this;
	}

	/**
	 * Any platform value other than ringing or offhook is treated as idle.
	 */
	private ECallStatus GetTelephonyManagerCallState()
	{
		TelephonyManager tm = (TelephonyManager) _mContext.getSystemService(Context.TELEPHONY_SERVICE);
	    
	    ECallStatus newStatus;
		
	    switch(tm.getCallState()) {

	    case TelephonyManager.CALL_STATE_RINGING:
	        newStatus = ECallStatus.EStatusRinging;
	        break;

	    case TelephonyManager.CALL_STATE_OFFHOOK:
	        newStatus = ECallStatus.EStatusOffHook;
	        break;
	        
        default:
        	newStatus = ECallStatus.EStatusIdle;
	    }
		return newStatus;
	}
	

	public String  GetRemotePartyAddress() {
		return _mRemotePartyNumber;
	}
	
	public String  GetRemotePartyDisplayName() {
		return _mRemotePartyDisplayName;
	}
	
	public void SetRemotePartyAddress(String address) {
		_mRemotePartyNumber = address;
	}
	
	public void SetRemotePartyName(String name) {
		_mRemotePartyDisplayName = name;
	}

	public Date	GetCallStartTime() {
		return _mCallStartDate;
	}

	public void DialCall(String serviceNumber)
	{
		// ACTION_CALL places the call directly; FLAG_ACTIVITY_NEW_TASK is required because
		// _mContext need not be an Activity.
		Uri uri = Uri.fromParts("tel", serviceNumber,  null);
		Intent intent = new Intent(Intent.ACTION_CALL, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_mContext.startActivity(intent);	
	}

	public void	HangUp()
	{
		
	}
	
	public ECallStatus	GetCallStatus()
	{
		return _mStatus;
	}
	
	/**
	 * Treats the number as an answered call by feeding OFFHOOK into the normal transition logic,
	 * so from Idle it also fires OnExternallyDialedNumber.
	 */
	public void OnIncomingState(String Number)
	{
		onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, Number);
	}

	@Override
	public void onCallStateChanged(int state, String number)
	{
		ECallStatus newStatus;
		// Captured before the overwrite below, because every notification depends on the old/new
		// pair.
		ECallStatus oldStatus = _mStatus;
		
	    switch(state) {

	    case TelephonyManager.CALL_STATE_RINGING:
	        newStatus = ECallStatus.EStatusRinging;
	        break;

	    case TelephonyManager.CALL_STATE_OFFHOOK:
	        newStatus = ECallStatus.EStatusOffHook;
	        break;
	        
	    case TelephonyManager.CALL_STATE_IDLE:
        default:
        	newStatus = ECallStatus.EStatusIdle;
	    }
		
		_mStatus = newStatus;
		
		// dont propagate same states to SIP side
		if( oldStatus == newStatus ) 
			return;
		
		// Leaving Idle, whether to Ringing or OffHook, records the number and start time once. A
		// later Ringing to OffHook step keeps the details recorded at ringing.
		if( oldStatus == ECallStatus.EStatusIdle && newStatus != ECallStatus.EStatusIdle )
		{
			callStarted(number);
		}
	
		fireOnTAPICallStatusChanged(this);
		
		// Example of an answered incoming call, Idle to Ringing to OffHook: with the flag true the
		// event fires on the second step, with it false on the first. Under true, a ring that
		// returns to Idle never fires it.
		if( _mHoldSIPCallOnlyWhenNativeConnected ) {
			if( oldStatus == ECallStatus.EStatusRinging && newStatus == ECallStatus.EStatusOffHook )
			{
				fireOnNativeIncomingCall(this);
			}			
		} else {
			if( newStatus == ECallStatus.EStatusRinging )
			{
				fireOnNativeIncomingCall(this);
			}						
		}
		
		// Going straight from Idle to OffHook means a call was placed outside this session.
		if( oldStatus == ECallStatus.EStatusIdle && newStatus == ECallStatus.EStatusOffHook )
		{
			fireOnExternallyDialedNumber(number);
		}
		
		// Only OffHook to Idle clears the details and reports termination. Ringing to Idle keeps
		// the number and start date, though it still fires OnPhoneReady below.
		if( oldStatus == ECallStatus.EStatusOffHook && newStatus == ECallStatus.EStatusIdle )
		{
			callTerminated();
			fireOnNativeCallTerminated(this);
		}
		
		if( oldStatus != ECallStatus.EStatusIdle && newStatus == ECallStatus.EStatusIdle )
		{
			fireOnPhoneReady();
		}
	}

	private void callTerminated()
	{
		_mRemotePartyNumber = null;
		_mRemotePartyDisplayName = null;
		_mCallStartDate = null;
	}

	/**
	 * The display name starts as the number until SetRemotePartyName replaces it.
	 */
	private void callStarted(String remotePartyNumber)
	{
		_mRemotePartyNumber = remotePartyNumber;
		_mRemotePartyDisplayName = remotePartyNumber;
		_mCallStartDate =  new Date();
	}

	/**
	 * Attaches given observer.
	 * 
	 * @param a_observer An observer to attach.
	 */
    public void attachObserver(ITAPISessionObserver a_observer)
    {
    	m_observableAdapter.attachObserver(a_observer);
    }




	/**
	 * Detaches given observer.
	 * 
	 * @param a_observer An observer to detach.
	 */
    public void detachObserver(ITAPISessionObserver a_observer)
    {
    	m_observableAdapter.detachObserver(a_observer);
    }




	/**
	 * Calls execute with a_action as parameter on all attached observers.
	 * 
	 * @param a_action An action object representing an action to execute on all observers.
	 */
	public void notifyObserver(INotificationAction<ITAPISessionObserver> a_action)
	{
    	m_observableAdapter.notifyObserver(a_action);
    }


	/**
	 * Each fire helper wraps one observer callback in an INotificationAction that the delegate
	 * runs for its attached observers.
	 */
	void fireOnTAPICallStatusChanged(final ITAPICallSession aCall) {
		
		notifyObserver(new INotificationAction<ITAPISessionObserver>() {
			@Override
			public void execute(ITAPISessionObserver a_observer)
			{
				a_observer.OnTAPICallStatusChanged(aCall);
			}
		});
	}
	void fireOnNativeIncomingCall(final ITAPICallSession aIncomingCall) {

		notifyObserver(new INotificationAction<ITAPISessionObserver>() {
			@Override
			public void execute(ITAPISessionObserver a_observer)
			{
				a_observer.OnNativeIncomingCall(aIncomingCall);
			}
		});
	}
	void fireOnExternallyDialedNumber(final String targetAddress) {

		notifyObserver(new INotificationAction<ITAPISessionObserver>() {
			@Override
			public void execute(ITAPISessionObserver a_observer)
			{
				a_observer.OnExternallyDialedNumber(targetAddress);
			}
		});
	}
	void fireOnPhoneReady() {
		notifyObserver(new INotificationAction<ITAPISessionObserver>() {
			@Override
			public void execute(ITAPISessionObserver a_observer)
			{
				a_observer.OnPhoneReady();
			}
		});
	}
	void fireOnNativeCallTerminated(final ITAPICallSession call) {
		notifyObserver(new INotificationAction<ITAPISessionObserver>() {
			@Override
			public void execute(ITAPISessionObserver a_observer)
			{
				a_observer.OnNativeCallTerminated(call);
			}
		});
	}

	@Override
	public void ForceIncoming()
	{
		final ITAPICallSession session = this;
		// Fires OnNativeIncomingCall after 3 seconds without changing the status. Observers are
		// called on this background thread.
		Thread th = new Thread("ForceIncomingThread"){
			@Override
			public void run()
			{
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					Log.e(LOG_TAG, "Exception", e);
				}
				fireOnNativeIncomingCall(session);
			}
		};
		th.start();
	}
	@Override
	public void ForceTapiEvent(ESimulState state, String phoneNumber)
	{
		// Sets the status directly and bypasses onCallStateChanged, so OnTAPICallStatusChanged is
		// the only event. It fires after 2 seconds on a separate thread. A null number keeps the
		// previous one.
		switch (state)
		{
		case idle:
			_mStatus = ECallStatus.EStatusIdle;
			break;
		case offhook:
			_mStatus = ECallStatus.EStatusOffHook;
			break;
		case ringing:
			_mStatus = ECallStatus.EStatusRinging;
			break;
		}
		
		if(phoneNumber != null)
		{
			_mRemotePartyNumber = phoneNumber;
		}
		
		final ITAPICallSession session = this;
		Thread th = new Thread("ForceTapEventThread"){
			@Override
			public void run()
			{
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Log.e(LOG_TAG, "Exception", e);
				}
				fireOnTAPICallStatusChanged(session);
			}
		};
		th.start();
	}
}
