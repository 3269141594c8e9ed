package com.lanvino.voip.uicontroller.provisioning;

/**
 * Provisioning UI observer of the call management parts (call management UI controller, settings
 * screen).
 */
public interface IProvisioningUiCtrlObserverCallMgmt extends IProvisioningUiCtrlObserver {
}
