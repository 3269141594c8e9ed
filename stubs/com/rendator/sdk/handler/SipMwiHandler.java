// Stand-in for the Rendator SDK: callbacks of the SipMwi module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipMwiApi;
import com.rendator.sdk.pb.Mwi;

public interface SipMwiHandler {
    public void onMessageWaitingEvent(SipMwiApi object, Mwi.MwiEvents.MessageWaitingEvent event);
}
