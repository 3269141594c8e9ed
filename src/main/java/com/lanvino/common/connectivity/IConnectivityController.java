/*
 * Defines the controller for the default active data connection. It reports connection type, VPN
 * state, IP address, cell mode, service state and signal strength, and it offers observer
 * registration through getObservable.
 */
package com.lanvino.common.connectivity;

import android.telephony.SignalStrength;

import com.lanvino.common.util.IObservable;

/**
 * Interface for tracking network status for default active data connection. 
 */
public interface IConnectivityController {
	
	public void start();
	public void close();
	boolean isDataConnected();
	
	public boolean checkIfPhoneIsReady();
	
	public IObservable<IConnectivityCtrlObserver> getObservable();
    public IConnectivityCtrlObserver.EDataConType getConnectionType();
    public boolean isVpnConnected();
    public String  getIpAddress();
    public IConnectivityEvents.ECellType getCellModeType();
    
    public int getServiceState();
    public SignalStrength getSignalStrength();
    
}
