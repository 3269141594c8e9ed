package com.lanvino.common.controller.phone;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.network.INetworkCtrlObserver;

/**
 * Changes an account's NAT traversal settings to fix one-way or missing audio on one network type,
 * and can put the original settings back.
 */
public interface IPhoneAudioAutoFixAdapter {

	boolean tryFixAudio();

	void revertToOriginal();

	Account getAccount();

	INetworkCtrlObserver.EConnType getNetworkType();
}
