/*
 * Tracks the device's data connection and turns events from a ConnectivityController into
 * EConnType notifications for INetworkCtrlObserver listeners, while also reacting to settings
 * changes. onStartCtrl must run before the other methods, since it wires the settings and accounts
 * controllers, creates and starts the connectivity controller, and takes the first
 * network-interface snapshot; onDestroyCtrl detaches the observers and restores the Wi-Fi sleep
 * policy. mCurrConnType is the shared state: the connectivity callbacks write it, and
 * getConnectionStatus and onSettingsChanged read it. On API levels up to Jelly Bean, the Wi-Fi
 * lock works by saving the system Wi-Fi sleep policy, forcing it to "never" and later restoring
 * it.
 */
package com.lanvino.common.controller.network;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lanvino.common.connectivity.ConnectivityController;
import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.connectivity.IConnectivityCtrlObserver;
import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.https.BriaSslCertValidationManager;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Serves as its own events interface, because getEvents returns this, and it observes both the
 * connectivity controller and the settings controller.
 */
public class NetworkController extends RCtrlBase<INetworkCtrlObserver, INetworkCtrlEvents> implements INetworkCtrlEvents,
		IConnectivityCtrlObserver, ISettingsObserver
{
	private static final String	LOG_TAG				= "NetworkController";

	private IController			mCtrl;
	private IAccountsCtrlActions			mAccountCtrl;
	private ISettingsCtrlActions			mSettingsCtrl;
	private Context				mCtx;
	/**
	 * Holds Initial until the first connectivity callback and None after a disconnect; a
	 * connection-lost notification is suppressed in both of these states.
	 */
	private EConnType			mCurrConnType		= EConnType.Initial;
	private ECellType			mCurrCellType		= ECellType.eNone;
	private ConnectivityController			mConnCtrl	= null;
	private Integer				savedWifiPolicy		= null;	// NULL = policy not saved. Otherwise - policy stored value.
	/**
	 * Last known value of the Allow3gCall setting, compared in onSettingsChanged so that only a
	 * real change triggers a notification.
	 */
	private boolean				mAllow3gCall;
	/**
	 * Starts at ePowOff, so isCellServiceReady and isAnyCellCallPossible both return false until
	 * onServiceStatusChanged reports a state.
	 */
	private EServiceState		mServcieState		= EServiceState.ePowOff;
	/**
	 * These three slots and the list are rebuilt by updateNetworkInterfaces; a slot stays null
	 * when no interface qualified in the last scan.
	 */
	private NetworkInterfaceInfo mDirectConnNetworkInterface;
	private NetworkInterfaceInfo mVpnNetworkInterface;
	private NetworkInterfaceInfo mIpv6NetworkInterface;
	private List<NetworkInterfaceInfo>  mNetworkInterfaces;
	private Handler				mNetworkHandler;
	
    private static final String WIFI_TAG = "Bria";

	public NetworkController()
	{
		// The no-argument Handler binds to the constructing thread's Looper, so the constructor
		// needs a thread that has one; onDestroyCtrl clears its queue.
		mNetworkHandler = new Handler(); 
		mNetworkInterfaces = new ArrayList<NetworkController.NetworkInterfaceInfo>();
	}

	@Override
	public void onStartCtrl( IController controller, Context ctx )
	{
		mCtx = ctx;
		mCtrl = controller;
		mSettingsCtrl = mCtrl.getSettingsCtrl().getEvents();
        mAccountCtrl = mCtrl.getAccountsCtrl().getEvents();

		// Only changes in these three groups reach onSettingsChanged.
		mSettingsCtrl.attachObserver( this, ESettingGroup.CallSettings, ESettingGroup.OtherSettings, ESettingGroup.GenbandData);
		mConnCtrl = new ConnectivityController( mCtx, mSettingsCtrl );
		// The observer is attached before start(), so any callback raised once the controller
		// starts reaches this class.
		mConnCtrl.getObservable().attachObserver( this );
		mConnCtrl.start();

		// Baseline for onSettingsChanged, which compares against it to detect a real change of
		// this setting.
		mAllow3gCall = mSettingsCtrl.getBool( ESetting.Allow3gCall );

		if ( mSettingsCtrl.getBool( ESetting.WifiLock ) )
		{
			Log.d( LOG_TAG, "WifiLock on" );
			// wifiLockAcquire checks the WifiLock setting again itself, so this check only decides
			// the log line and the early acquire.
			wifiLockAcquire();
		}
		else
			Log.d( LOG_TAG, "WifiLock off" );
		// Copies the current certificate-verification settings into the static validation manager;
		// onSettingsChanged repeats this on each later change.
		setSSLCertificationValidation();
		// First interface snapshot; after this it is refreshed only through the getters called
		// with update set to true.
		updateNetworkInterfaces();
	}

	@SuppressWarnings("deprecation")
    @Override
    public void onDestroyCtrl()
    {
        Log.d( LOG_TAG, "shutdown()" );

        // All teardown steps share one try block, so a Throwable from any step is logged and the
        // steps after it are skipped.
        try
        {
            // A null token removes every pending callback and message for this handler.
            mNetworkHandler.removeCallbacksAndMessages(null);
            mConnCtrl.close();
            mConnCtrl.getObservable().detachObserver( this );
            wifiLockRelease();
            mSettingsCtrl.detachObserver( this );
            mSettingsCtrl = null;
        }
        catch ( Throwable e )
        {
            Log.e( LOG_TAG, "Shutdown exception " + e.getMessage() );
        }
    }

	@Override
	public void onReadyCtrl() {
	}

    
	@Override
	public void onCellTypeChanged( ECellType cellType )
	{
		// The cell type is recorded even when the data connection is not on cell.
		mCurrCellType = cellType;
		// The connection type only follows the cell type while the data connection is on cell.
		if ( mCurrConnType != EConnType.CellUnknown && mCurrConnType != EConnType.CellHighSpeed
				&& mCurrConnType != EConnType.CellLowSpeed )
			return;
		// Same mapping as in onDataConnected: e4G gives CellHighSpeed, while any type outside the
		// five listed, such as eNone, gives CellLowSpeed.
		switch ( mCurrCellType )
		{
			case e3G:
			case e3_5G:
			case e4G:
			case eEvDoA:
			case eEvDo0:
				mCurrConnType = EConnType.CellHighSpeed;
				break;
			default:
				mCurrConnType = EConnType.CellLowSpeed;
				break;
		}

		// Fires even when the mapped type is unchanged, for example e3G followed by e4G sends
		// CellHighSpeed twice.
		fireOnDataConnected( mCurrConnType );
	}

	@Override
	public void onCellModeChanged( boolean preferLTE )
	{
	}

	@Override
	public void onDataConnected( EDataConType conType, ECellType cellType, boolean isConnecting)
	{
		// The battery saver status is refreshed on every connectivity change, before the new type
		// is classified.
		mAccountCtrl.updateBatterySaverStatus();
		Log.d(LOG_TAG, "OnDataConnected called with following parameters. conType " + conType.toString() + " cellType " + cellType.toString() + (isConnecting? " simultan" : " non simultan."));
        if ( conType == EDataConType.eWiFi )
		{
			mCurrConnType = EConnType.Wifi;
			// On Wi-Fi the lock is taken on every connect; the saved policy is captured only once,
			// so repeated connects keep the first saved value.
			wifiLockAcquire();
			fireOnDataConnected( mCurrConnType );
		}
		else if ( conType == EDataConType.eCell )
		{
			// CellUnknown is only a transient value; the switch below always replaces it.
			mCurrConnType = EConnType.CellUnknown;
			// Leaving Wi-Fi for cell restores the saved sleep policy.
			wifiLockRelease();
			mCurrCellType = cellType;
			switch ( mCurrCellType )
			{
				case e3G:
				case e3_5G:
				case e4G:
				case eEvDoA:
				case eEvDo0:
					mCurrConnType = EConnType.CellHighSpeed;
					break;
				default:
					mCurrConnType = EConnType.CellLowSpeed;
					break;
			}
			fireOnDataConnected( mCurrConnType );
		}
		else
		{
			// Any conType other than Wi-Fi or cell is treated as a disconnect. For example, from
			// Wifi with no active system network, observers get onConnectionLost with the Wifi
			// name and then onDataDisconnected; from Initial, only onDataDisconnected is sent.
			if ( mCurrConnType != EConnType.Initial &&
				 mCurrConnType != EConnType.None &&
				 !isConnected())
			{
				fireOnConnectionLost(mCurrConnType.getName());
			}
			mCurrConnType = EConnType.None;
			wifiLockRelease();
			fireOnDataDisconnected();
		}
	}

	@Override
	public void onDataConnected( EDataConType conType, boolean isConnecting)
	{
		// Only logs; no state or observer is touched by this overload.
		Log.d(LOG_TAG, "OnDataConnected called with two parameters. conType " + (isConnecting? " simultan" : " non simultan."));
	}

    /*
     * Notifies a lost connection when no data connection is left
     */
    @Override
    public void onDataDisconnected_()
    {
    	Log.d(LOG_TAG, "onDataDisconnected called!");
        if ( mCurrConnType != EConnType.Initial &&
             mCurrConnType != EConnType.None &&
             !isConnected())
        {
            fireOnConnectionLost(mCurrConnType.getName());
        }
        mCurrConnType = EConnType.None;
        wifiLockRelease();
        fireOnDataDisconnected();
    }
    
    /**
     * Returns true for a network that is still connecting; returns false when no network is active
     * or when the service lookup throws.
     */
    private boolean isConnected()
    {
        NetworkInfo activeNetwork = null;
        try
        {
            ConnectivityManager cm = (ConnectivityManager)mCtx.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetwork = cm.getActiveNetworkInfo();
        }
        catch (Exception e2)
        {
            Log.d( LOG_TAG, "Unexpected e2 = " + e2);
        }

        return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
    }
    
	@Override
	public void onDataSuspended( boolean bSuspended )
	{
		// Only logs; suspension does not change mCurrConnType or notify observers.
		Log.d( LOG_TAG, "onDataSuspended()" );

	}

	@Override
	public void onServiceStatusChanged( EServiceState eStatus )
	{
		// The stored state feeds isCellServiceReady and isAnyCellCallPossible.
		mServcieState = eStatus;
		mAccountCtrl.updateBatterySaverStatus();
	}

	@Override
	public INetworkCtrlEvents getEvents()
	{
		return this;
	}

	@SuppressWarnings("deprecation")
    private void wifiLockAcquire()
	{
		ContentResolver cr = Utils.getContext().getContentResolver();
		// The policy is changed only on API levels up to Jelly Bean with the WifiLock setting on;
		// on newer levels the method just logs the current policy.
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN && mSettingsCtrl.getBool( ESetting.WifiLock ) )
		{
			if ( cr != null )
			{
				try
				{
					// Saving only when nothing is stored keeps the user's original policy from
					// being replaced by NEVER on repeated acquires.
					if ( savedWifiPolicy == null )
					{
						savedWifiPolicy = android.provider.Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY,
								Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
						Log.d( LOG_TAG, "Previous WiFi sleep policy(\"" + getWifiSleepPolicyDescription( savedWifiPolicy )
								+ "\") stored." );
					}
					
					// Without WRITE_SETTINGS nothing is written, but the saved value is kept and
					// the success line below is still logged.
					if (PermissionHandler.checkPermission(mCtx, android.Manifest.permission.WRITE_SETTINGS))
						android.provider.Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);
					Log.d( LOG_TAG, "WiFi sleep policy 'WIFI_SLEEP_POLICY_NEVER' set." );
				}
				catch ( Exception e )
				{
					Log.e( LOG_TAG, "Wifi policy setting error: " + e );
				}
			}
			else
				Log.d( LOG_TAG, "Cannot set WiFi radio policy, cr == NULL!");
		}

		// Debug of status.
		int curWifiPolicy = -1;
		// curWifiPolicy stays -1 when there is no resolver or the read throws.
		if ( cr != null )
		{
			try
			{
				curWifiPolicy = android.provider.Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
			}
			catch ( Exception e )
			{
				Log.e( LOG_TAG, "Wifi policy get error: " + e );
			}
		}
		Log.d( LOG_TAG, "Current WiFi sleep policy (after acquire) is " + curWifiPolicy );
	}

	@SuppressWarnings("deprecation")
    private void wifiLockRelease()
	{
		ContentResolver cr = Utils.getContext().getContentResolver();
		// Release does not check the WifiLock setting, so turning that setting off still restores
		// the saved policy.
		if ( Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN )
		{
			if ( cr != null )
			{
				// With no saved value there is nothing to restore, so repeated releases do
				// nothing.
				if ( savedWifiPolicy != null )
				{
					try
					{
						if (PermissionHandler.checkPermission(mCtx, android.Manifest.permission.WRITE_SETTINGS))
							android.provider.Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY, savedWifiPolicy);
						Log.d( LOG_TAG, "WiFi sleep policy(\"" + getWifiSleepPolicyDescription( savedWifiPolicy ) + "\") restored." );
					}
					catch ( Exception e )
					{
						Log.e( LOG_TAG, "Wifi policy restoration error: " + e );
					}
					// Cleared even when the restore threw, so the next acquire saves a fresh
					// value.
					savedWifiPolicy = null;
				}
			}
			else
				Log.d(LOG_TAG, "Cannot set WiFi radio policy, cr == NULL!" );
		}
		
		// Debug of status.
		int curWifiPolicy = -1;
		if ( cr != null )
		{
			try
			{
				curWifiPolicy = android.provider.Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
			}
			catch ( Exception e )
			{
				Log.e( LOG_TAG, "Wifi policy get error: " + e );
			}
		}
		Log.d( LOG_TAG, "Current WiFi sleep policy (after relase) is " + curWifiPolicy );
	}

	@SuppressWarnings("deprecation")
    private String getWifiSleepPolicyDescription( Integer policy )
	{
		// Callers pass a non-null saved value; each comparison unboxes it to int, and any policy
		// outside these three maps to "Unknown".
		String description = Settings.System.WIFI_SLEEP_POLICY_NEVER == policy ? "Never" : 
						Settings.System.WIFI_SLEEP_POLICY_NEVER_WHILE_PLUGGED == policy	? "Never when plugged in" :
						Settings.System.WIFI_SLEEP_POLICY_DEFAULT == policy ? "After 15 min" : "Unknown";
		return description;
	}


	/**
	 * Wraps the callback in an action handed to notifyObserver from RCtrlBase; the type is
	 * captured as final for the anonymous class.
	 */
	private void fireOnDataConnected( final EConnType conType )
	{
		notifyObserver( new INotificationAction<INetworkCtrlObserver>()
		{
			@Override
			public void execute( INetworkCtrlObserver a_observer )
			{
				a_observer.onDataConnected( conType );
			}
		} );
	}

	private void fireOnDataDisconnected()
	{
		notifyObserver( new INotificationAction<INetworkCtrlObserver>()
		{
			@Override
			public void execute( INetworkCtrlObserver a_observer )
			{
				a_observer.onDataDisconnected();
			}
		} );
	}

	/**
	 * exConnType is the name of the connection type held before the loss.
	 */
	private void fireOnConnectionLost(final String exConnType)
	{
		notifyObserver( new INotificationAction<INetworkCtrlObserver>()
		{
			@Override
			public void execute( INetworkCtrlObserver a_observer )
			{
				a_observer.onConnectionLost(exConnType);
			}
		} );
	}

	@Override
	public EConnType getConnectionStatus()
	{
		// The stored type is returned as-is except in Initial, before any connectivity callback.
		EConnType conStatus = mCurrConnType;

		if (mCurrConnType == EConnType.Initial && mConnCtrl != null)
		{
			// Try to determine the current connection type
			Log.d(LOG_TAG, "Connection type is Initial. Double check");
			
			// The connectivity controller is asked directly: eWiFi gives Wifi, and any other
			// result leaves Initial; mCurrConnType itself is not updated.
			EDataConType eDataConType = mConnCtrl.getConnectionType();
			Log.d(LOG_TAG, "eDataConType is " + eDataConType);
			
			if (eDataConType == EDataConType.eWiFi)
				conStatus = EConnType.Wifi;
		}
		
		return conStatus;
	}
	
	@Override
	public IConnectivityController getConnectivityCtrl()
	{
		return mConnCtrl;
	}

	/*
	 * From ISettingsObserver Observable part
	 */
	@Override
	public void onSettingsChanged( Set<ESetting> changedSettings)
	{

		for (ESetting changedSettingsFlag : changedSettings)
		{
			Log.d( LOG_TAG, "onSettingsChanged called, changedSettingsFlags=" + changedSettingsFlag);
		}
    
    // The toggle notifies observers only when the value really changes and the link is not Wi-Fi.
    // For example, on CellLowSpeed, turning it on fires onDataConnected(CellLowSpeed) and turning
    // it off fires onDataDisconnected, while mCurrConnType stays the same.
    if (changedSettings.contains(ESetting.Allow3gCall))
    {
			boolean newAllow3gCall = mSettingsCtrl.getBool( ESetting.Allow3gCall );

			if ( mAllow3gCall != newAllow3gCall && mCurrConnType != EConnType.Wifi)
			{
				if ( newAllow3gCall == true )
					fireOnDataConnected( mCurrConnType );
				else
					fireOnDataDisconnected();
			}
			mAllow3gCall = newAllow3gCall;
		}

		// Follows the setting immediately, using the same policy save and restore as connectivity
		// changes.
		if (changedSettings.contains(ESetting.WifiLock))
		{
			if ( mSettingsCtrl.getBool( ESetting.WifiLock ) )
				wifiLockAcquire();
			else
				wifiLockRelease();
		}
		// Certificate flags are reapplied after any change in the observed groups, not just a
		// TLS-related one.
		setSSLCertificationValidation();
	}


	@Override
	public boolean isCellServiceReady()
	{
		boolean result = true;
		// Only eAvailable counts as ready; unlike isAnyCellCallPossible, eEmergency gives false
		// here.
		if(!mServcieState.equals(EServiceState.eAvailable))
		{
			Log.w(LOG_TAG, "Service is in " + mServcieState);
			result = false;
		}

		return result;
	}

    @Override
    public boolean isVpnConnected()
    {
        // mConnCtrl is null until onStartCtrl runs, so before that this returns false.
        if (mConnCtrl != null)
            return mConnCtrl.isVpnConnected();
        else
        {
            Log.w(LOG_TAG, "mConnCtrl is null");
            return false;
        }
    }
    
    @Override
    public String getLocalIPAddress()
    {
        // Returns null before onStartCtrl has created the connectivity controller.
        if (mConnCtrl != null)
            return mConnCtrl.getIpAddress();
        else
        {
            Log.w(LOG_TAG, "mConnCtrl is null");
            return null;
        }
        
    }

    private void setSSLCertificationValidation()
    {
        Log.i( LOG_TAG, "Setting SSL certification validation." );
        BriaSslCertValidationManager.setIgnoreTlsCertVerify(mSettingsCtrl.getBool( ESetting.ProvisioningIgnoreTlsCertVerify ));
        // The value is inverted: VerifyHttpsCert true sets ignore to false.
        BriaSslCertValidationManager.setIgnoreHttpsCert(!mSettingsCtrl.getBool( ESetting.VerifyHttpsCert ));
        // Account-specific flags are applied only when this feature is enabled and the primary
        // account is Registered; otherwise the manager keeps its previous values for them.
        if ( mSettingsCtrl.genbandEnabled())
        {
            Account primAcc = mAccountCtrl.getPrimaryAccount();
            if (primAcc != null && primAcc.getAccountStatus().equals(EAccountStatus.Registered))
            {
                BriaSslCertValidationManager.setIgnoreSopiCertVerify(primAcc.getBool(EAccSetting.GenbandAccIgnoreSopiCertVerify));
                BriaSslCertValidationManager.setIgnoreWamCertVerify(primAcc.getBool(EAccSetting.GenbandAccIgnoreWamCertVerify));
            }
        }
    }

	private final String getSimStateReadable( int state )
	{
		switch ( state )
		{
			case TelephonyManager.SIM_STATE_ABSENT:
				return "Absent";
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				return "PIN required";
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				return "PUK required";
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				return "Network locked";
			case TelephonyManager.SIM_STATE_READY:
				return "Ready";
			default:
				return "Unknown";
		}
	}
    
@Override
    public boolean isAnyCellCallPossible()
    {        
        // True needs both a SIM and a service state of eAvailable or eEmergency.
        if(Utils.isSIMcardAvailable())
        {
            Log.d(LOG_TAG, "Service State is " + mServcieState.toString());    
            if(mServcieState.equals(EServiceState.eAvailable) ||
                    this.mServcieState.equals(EServiceState.eEmergency))
            return true;
        }
        else
        {
            Log.w(LOG_TAG, "SIM card is not available on the current device");
        }

        return false;
    }
    
	//-----------------------------------------------------------------------------------------------------------------------------------
	public static class NetworkInterfaceInfo
	{
	    String  name;
	    String  displayName;
	    /**
	     * Entries are upper-cased and have any scope suffix removed.
	     */
	    List<String> ipAddresses = new ArrayList<String>();
	    String  parentInterface;
	    List<String> subInterfaces = new ArrayList<String>();
	    boolean isVirtual;
	    boolean isP2P;
	    String  toString;
	    boolean isIpv4;
        boolean isIpv6;

        /**
         * Returns the platform NetworkInterface text captured during the scan.
         */
        public String toString()
	    {
	        return toString;
	    }
	    
	    public String getName()
	    {
	    	return name;
	    }
	    
	    public String getIp()
	    {
	    	// Returns the first address that Validator accepts as an IP address, or an empty
	    	// string when none qualifies.
	    	for (String ip : ipAddresses)
	    	{
	    		if (Validator.isValidIpAddress(ip))
	    			return ip;
	    	}
	    	return "";
	    }
	    
	    public String getIpv6()
	    {
	    	// Same scan as getIp but with the IPv6 check; returns an empty string when no address
	    	// qualifies.
	    	for (String ip : ipAddresses)
	    	{
	    		if (Validator.isValidIpv6Address(ip))
	    			return ip;
	    	}
	    	return "";
	    }
	}
	
	private void updateNetworkInterfaces()
	{
		Log.d(LOG_TAG, "updateNetworkInterfaces start");
		// The slots and the list are reset first, so on a SocketException only what was gathered
		// before the failure remains.
		mNetworkInterfaces.clear();
		mDirectConnNetworkInterface = null;
		mVpnNetworkInterface = null;
		mIpv6NetworkInterface = null;
        try 
        {
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	    
	        for (NetworkInterface ni : interfaces) 
		        { 
		            // Loopback and down interfaces are skipped entirely and fill no slot.
		            if(!ni.isLoopback() && ni.isUp())
		            {
		    	        NetworkInterfaceInfo niinfo = new NetworkInterfaceInfo();
		                niinfo.name = ni.getName();
		                niinfo.displayName = ni.getDisplayName();
		
		                List<InetAddress> addrs = Collections.list(ni.getInetAddresses());
		                for (InetAddress addr : addrs) 
		    	            {
                				if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address || addr instanceof Inet6Address))
		    	            		{
									// Example: "fe80::1%wlan0" becomes "FE80::1%WLAN0" and then
									// "FE80::1" once the scope is cut at the percent sign.
									String sAddr = addr.getHostAddress().toUpperCase();

									// Strip the scope id from the address
									if (sAddr.contains("%"))
                                        {
                                            int index = sAddr.indexOf("%");
                                            if (index != -1)
                                                sAddr = sAddr.substring(0, index);
                                        }

            						niinfo.ipAddresses.add(sAddr);
            						if (addr instanceof Inet6Address)
            		   	                 niinfo.isIpv6 = true;
                                     else
            		   	                 niinfo.isIpv4 = true;
					                }
                              }
		                if (ni.getParent()!=null)
		                    niinfo.parentInterface = ni.getParent().getName();
		                List<NetworkInterface> subInterfaces = Collections.list(ni.getSubInterfaces());
		                for (NetworkInterface subni : subInterfaces) 
		                {
		                    niinfo.subInterfaces.add(subni.getName());
		    	        }
		                niinfo.isVirtual = ni.isVirtual();
		                niinfo.isP2P = ni.isPointToPoint();
		                niinfo.toString = ni.toString(); 

		    	        boolean add=false;
		                if(!niinfo.ipAddresses.isEmpty())
		                {   
		                	// The first three letters pick the role: "tun0" gives "tun" and counts
		                	// as VPN, while "wlan0" gives "wla" and is a direct candidate.
		                	String protocol = niinfo.getName().substring(0, 3);
		                	// VPN-style interfaces are never added to the list, and a later match
		                	// overwrites an earlier one, so the last one wins.
		                	if (protocol.equals("ppp") || protocol.equals("tun") || protocol.equals("tap") || protocol.equals("l2t") || protocol.equals("ips"))
		                		mVpnNetworkInterface = niinfo;
		            		else
		            		{
		            			// One interface can fill both slots; for example, an interface
		            			// with IPv4 and IPv6 addresses becomes both the IPv6 and the
		            			// direct interface.
		            			if (niinfo.isIpv6 && mIpv6NetworkInterface==null)
		            			{
		            				mIpv6NetworkInterface = niinfo;
		            				add=true;
		            			}
		            			if (niinfo.isIpv4 && mDirectConnNetworkInterface==null) 
		            			{ 
        				            mDirectConnNetworkInterface = niinfo;
		    		                add=true;
		    	                }
	    	                }
	                    }
		                // Only an interface that filled a slot is listed, so the list holds at
		                // most two entries.
		                if (add) 
		                	mNetworkInterfaces.add(niinfo);
		            }
	            }
        	} catch (SocketException e) {
	            Log.e(LOG_TAG, e.toString());
        	}
        Log.d(LOG_TAG, "updateNetworkInterfaces finish");
	}
	
    /**
     * With update true the interfaces are rescanned first; with false the result of the last scan
     * is returned, which may be stale or null.
     */
    public NetworkInterfaceInfo  getDirectConnNetworkInterface(boolean update) 
    {
    	if (update)
    		updateNetworkInterfaces();
    	return mDirectConnNetworkInterface;	
    }
    
    public NetworkInterfaceInfo  getVpnNetworkInterface(boolean update) 
    {
    	if (update)
    		updateNetworkInterfaces();
    	return mVpnNetworkInterface;	
    }
    
    public NetworkInterfaceInfo  getIpv6NetworkInterface(boolean update) 
    {
    	if (update)
    		updateNetworkInterfaces();
    	return mIpv6NetworkInterface;	
    }
   //-----------------------------------------------------------------------------------------------------------------------------------   
}
