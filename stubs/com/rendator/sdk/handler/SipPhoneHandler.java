// Stand-in for the Rendator SDK: callbacks of the SipPhone module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipPhone;
import com.rendator.sdk.pb.Phone;

public interface SipPhoneHandler {
    public void onErrorEvent(SipPhone object, Phone.PhoneEvents.PhoneErrorEvent event);
    public void onLicensingErrorEvent(SipPhone object, Phone.PhoneEvents.PhoneLicensingErrorEvent event);
    public void onLogEvent(SipPhone object, Phone.PhoneEvents.PhoneLogEvent event);
}
