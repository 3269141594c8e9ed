package com.lanvino.common.sdkwrapper.telephony.features;

import com.lanvino.common.sdkwrapper.CallManager;

/**
 * A feature that does nothing with the SDK and succeeds at once. CallManager queues it to wake the
 * feature consumer when it shuts down.
 */
public class DummyFeature extends BaseTelephonyFeature {

	public DummyFeature(CallManager callMgr) {
		super(callMgr, -1);
	}

	@Override
	public boolean canExecute() {
		return true;
	}

	@Override
	public void execute() throws Exception {
		responseReceived = true;
		fireSuccessEvent(null);
	}

	@Override
	void clean() {
		// registers nothing with the SDK, so there is nothing to remove
	}
}
