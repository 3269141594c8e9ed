/*
 * Queries on the network controller: the connection type, cellular and VPN state, the local IP
 * address and the direct, VPN and IPv6 interfaces.
 */
package com.lanvino.common.controller.network;

import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;

/**
 * Actions of the network controller.
 */
public interface INetworkCtrlEvents
{
	/**
	 * Can be Initial or None as well as a connected type; EConnType.isConnected tells them apart.
	 */
	EConnType getConnectionStatus();

	IConnectivityController getConnectivityCtrl();

	boolean isCellServiceReady();

	boolean isAnyCellCallPossible();

	boolean isVpnConnected();

	String getLocalIPAddress();

	NetworkController.NetworkInterfaceInfo getDirectConnNetworkInterface(boolean update);

	NetworkController.NetworkInterfaceInfo getVpnNetworkInterface(boolean update);

	NetworkController.NetworkInterfaceInfo getIpv6NetworkInterface(boolean update);
}
