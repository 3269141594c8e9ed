package com.lanvino.common.controller.phone;

/**
 * What ActiveCallStats needs from the phone controller: report what it measured on the active call.
 */
public interface IPhoneCtrlCallStat {

	/**
	 * PACKET_LOSS carries the loss ratio (percent), NETWORK_ISSUE whether the network is poor,
	 * CALL_QUALITY the quality level (0 unknown, 1 good, 2 fair, 3 poor).
	 */
	enum ECallStatEvent {
		PACKET_LOSS,
		NETWORK_ISSUE,
		CALL_QUALITY
	}

	void fireCallStatEvent(ECallStatEvent type, boolean poor, int lossRatio, int callId, int quality);

	boolean showingPacketLossInfo();

	boolean isThisVersionRated();
}
