package com.lanvino.common.controller;

import com.lanvino.common.connectivity.IGenericContext;
import com.lanvino.common.controller.network.INetworkCtrlObserver.EConnType;

/**
 * Context of the controller state machine: the current data connection type.
 */
public interface ICtrlContext extends IGenericContext
{
	EConnType getConnectionType();

	void setConnectionType(EConnType type);
}
