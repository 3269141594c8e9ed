// Stand-in for the Rendator SDK: callbacks of the SipVccsAccount module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.pb.VccsAccount;

public interface SipVccsAccountHandler {
    public int onAccountStateChanged(SipVccsAccountApi object, VccsAccount.VccsAccountStateChangedEvent event);
    public int onError(SipVccsAccountApi object, VccsAccount.onErrorEvent event);
}
