package com.lanvino.common.connectivity;

import com.lanvino.common.connectivity.IConnectivityEvents.ECellType;

/**
 * Observer of the ConnectivityController: data connection and cell service changes.
 */
public interface IConnectivityCtrlObserver
{
	enum EDataConType
	{
		eNone, eWiFi, eCell, eVPN
	}

	/**
	 * Cell service state, as android.telephony.ServiceState reports it.
	 */
	enum EServiceState
	{
		eAvailable, eOutOfService, eEmergency, ePowOff
	}

	void onDataConnected(EDataConType conType, ECellType cellType, boolean isConnecting);

	void onDataConnected(EDataConType conType, boolean isConnecting);

	void onDataDisconnected_();

	void onDataSuspended(boolean bSuspended);

	void onCellTypeChanged(ECellType cellType);

	void onCellModeChanged(boolean preferLTE);

	void onServiceStatusChanged(EServiceState eStatus);
}
