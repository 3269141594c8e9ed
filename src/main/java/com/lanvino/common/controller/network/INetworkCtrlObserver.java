package com.lanvino.common.controller.network;

import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Observer of the network controller: data connection up (with its type), down, or lost.
 */
public interface INetworkCtrlObserver extends IRealCtrlObserver
{
	enum EConnType
	{
		Initial("Initial"),
		None("None"),
		Wifi("WiFi"),
		CellUnknown("Cell"),
		CellLowSpeed("Cell low speed"),
		CellHighSpeed("Cell high speed");

		private final String mName;

		EConnType(String name) {
			mName = name;
		}

		public String getName() {
			return mName;
		}

		/** A data connection is up (WiFi or cellular). */
		public boolean isConnected() {
			return isWiFi() || isCell();
		}

		public boolean isWiFi() {
			return this == Wifi;
		}

		public boolean isCell() {
			return this == CellUnknown || this == CellLowSpeed || this == CellHighSpeed;
		}
	}

	void onDataConnected(EConnType conType);

	void onDataDisconnected();

	/**
	 * A connection of the given kind (EConnType.getName()) went away and none is left.
	 */
	void onConnectionLost(String connType);
}
