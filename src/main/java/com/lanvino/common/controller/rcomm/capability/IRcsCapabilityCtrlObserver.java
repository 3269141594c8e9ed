package com.lanvino.common.controller.rcomm.capability;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.uicf.IRealCtrlObserver;

/**
 * Told when contacts' RCS capabilities or the RCS account change.
 */
public interface IRcsCapabilityCtrlObserver extends IRealCtrlObserver {

	void onRcsCapabilitiesChanged();

	void onRcsAccountChanged(Account aRcsAccount);
}
