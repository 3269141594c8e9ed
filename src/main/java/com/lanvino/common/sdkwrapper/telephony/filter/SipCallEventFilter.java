package com.lanvino.common.sdkwrapper.telephony.filter;

import com.rendator.sdk.SipConversation;

/**
 * Chooses the conversations whose events a feature's handler receives.
 */
public interface SipCallEventFilter {

	boolean accept(SipConversation conversation);
}
