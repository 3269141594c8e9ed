// Stand-in for the Rendator SDK: callbacks of the SipInstantMessage module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipInstantMessage;
import com.rendator.sdk.pb.Sipinstantmessage;

public interface SipInstantMessageHandler {
    public void onIncomingInstantMessage(SipInstantMessage object, Sipinstantmessage.SipInstantMessageEvents.IncomingInstantMessageEvent event);
    public void onOutgoingInstantMessageSuccess(SipInstantMessage object, Sipinstantmessage.SipInstantMessageEvents.OutgoingInstantMessageSuccessEvent event);
    public void onOutgoingInstantMessageFailure(SipInstantMessage object, Sipinstantmessage.SipInstantMessageEvents.OutgoingInstantMessageFailureEvent event);
}
