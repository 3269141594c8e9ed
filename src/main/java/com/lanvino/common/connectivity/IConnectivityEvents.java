/*
 * Defines callbacks for connectivity changes: Wi-Fi connected, cellular connected or changed with
 * an ECellType, cellular lost, and general disconnected, unavailable, power-off, suspended and
 * timeout states.
 */
package com.lanvino.common.connectivity;

public interface IConnectivityEvents 
{
	public enum ECellType
	{
		eNone, e2G, e2_5G, e3G, e3_5G, e3_75G, e4G, eCdma, e1RxTT, eEvDo0, eEvDoA;
	}
	
	//Wifi
	public void onConnectedWifi();
	
	//Cell Oper
	public void onConnectedCell(ECellType CellSpeed);//2G 3G...
	public void onCell2G();
	public void onCell3G();
	public void onCell(ECellType cellType);
	public void onCellDisconnected();
	
	//Common
	public void onDisconnected();
	public void onUnavailable();
	public void onPowerOff();
	public void onSuspended();
	public void onTimeout();
}
