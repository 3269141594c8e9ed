// Stand-in for the Rendator SDK: hands the phone's events to the SipPhoneHandlers of the phone.
package com.rendator.sdk;

import com.rendator.sdk.android.SipPhoneAndroid;
import com.rendator.sdk.handler.SipPhoneHandler;
import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.Phone;

final class SipPhoneDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            if (!"SipPhone".equals(e.module) || !(SipSdk.find(e.handle) instanceof SipPhoneAndroid)) {
                continue;
            }
            final SipPhoneAndroid phone = (SipPhoneAndroid) SipSdk.find(e.handle);
            for (SipPhoneHandler h : phone.getHandlers()) {
                if (e.event instanceof com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLogEvent) {
                    h.onLogEvent(phone, new Phone.PhoneEvents.PhoneLogEvent((com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLogEvent) e.event));
                } else if (e.event instanceof com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneErrorEvent) {
                    h.onErrorEvent(phone, new Phone.PhoneEvents.PhoneErrorEvent((com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneErrorEvent) e.event));
                } else if (e.event instanceof com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLicensingErrorEvent) {
                    h.onLicensingErrorEvent(phone, new Phone.PhoneEvents.PhoneLicensingErrorEvent((com.rendator.sdk.pb.nano.Phone.PhoneEvents.PhoneLicensingErrorEvent) e.event));
                }
            }
        }
    }
}
