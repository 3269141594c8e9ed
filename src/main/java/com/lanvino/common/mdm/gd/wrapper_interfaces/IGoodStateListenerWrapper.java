package com.lanvino.common.mdm.gd.wrapper_interfaces;

import java.util.Map;

/**
 * Callbacks of the Good Dynamics library about the application's state.
 */
public interface IGoodStateListenerWrapper
{
	void onAuthorized();

	void onLocked();

	void onWiped();

	void onUpdateConfig(Map<String, Object> configMap);

	void onUpdatePolicy(Map<String, Object> policyMap);

	void onUpdateServices();

	void onUpdateDataPlan();

	void onUpdateEntitlements();
}
