package com.lanvino.common.controller.bluetooth;

import android.content.Context;

public interface IBluetoothCtrlActions {
	
    /**
     * Method initialises bluetooth variables for
     * later usage
     * @param pContext
     */
    public void init (Context pContext);
    
    public void acquireBluetooth(boolean forced);
    
    public void releaseBluetooth(boolean forced);    
    
    /**
     * @return true if Bluetooth SCO has been requested for audio 
     */
    public boolean isBTScoAudioRequested();
    
    /**
     * Is a bluetooth device connected, AND Bluetooth is enabled in the settings 
     */
    public boolean isBluetoothEnabledAndConnected();
    
    /**
     * Sets whether a bluetooth device is currently connected.
     * 
     * @param pConnected
     */
    public void setBluetoothDeviceConnected(boolean pConnected);
    
    /**
     * Sets whether SCO audio is connected
     */
    public void setBTScoAudioConnected(boolean pIsConnected);
    
    public boolean getBTScoAudioConnected();
    
    /**
     * @return true if bluetooth audio is connected
     */
    public boolean isBTAudioConnected();
}
