package com.lanvino.common.controller.rcomm.capability;

import com.rendator.sdk.RcsCapability;

/**
 * The RCS capabilities the app looks for in a contact.
 */
public enum ERcsCapability {
	Chat,
	FileTransfer,
	IPVoiceCall,
	IPVideoCall;

	/**
	 * The capability with the SDK's capability id, or null when the id is none of these.
	 */
	public static ERcsCapability valueByID(Integer aId) {
		if (aId == null)
			return null;
		for (RcsCapability sdkCap : RcsCapability.values()) {
			if (sdkCap.getId() == aId) {
				for (ERcsCapability cap : values()) {
					if (cap.name().equals(sdkCap.name()))
						return cap;
				}
			}
		}
		return null;
	}
}
