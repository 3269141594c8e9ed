// Stand-in for the Rendator SDK: hands licence check results to the CpLicensingHandlers of the phone.
package com.rendator.sdk;

import com.rendator.sdk.handler.CpLicensingHandler;
import com.rendator.sdk.pb.Licensing.LicensingEvents;
import com.rendator.sdk.pb.Message;

final class CpLicensingDispatcher implements HandlerDispatcher.ModuleDispatcher {

    @Override
    public void dispatch(Message.Events events) {
        for (Message.Event e : events.events) {
            if (!"CpLicensing".equals(e.module) || !(SipSdk.find(e.handle) instanceof CpLicensing)
                    || !(SipSdk.find(e.owner) instanceof SipPhone)) {
                continue;
            }
            final CpLicensing licensing = (CpLicensing) SipSdk.find(e.handle);
            for (CpLicensingHandler h : CpLicensingApi.get((SipPhone) SipSdk.find(e.owner)).handlers()) {
                if (e.event instanceof com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ValidateLicensesFailureEvent) {
                    h.onValidateLicensesFailure(licensing, new LicensingEvents.ValidateLicensesFailureEvent((com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ValidateLicensesFailureEvent) e.event));
                } else if (e.event instanceof com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ValidateLicensesSuccessEvent) {
                    h.onValidateLicensesSuccess(licensing, new LicensingEvents.ValidateLicensesSuccessEvent((com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ValidateLicensesSuccessEvent) e.event));
                } else if (e.event instanceof com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ErrorEvent) {
                    h.onError(licensing, new LicensingEvents.ErrorEvent((com.rendator.sdk.pb.nano.Licensing.LicensingEvents.ErrorEvent) e.event));
                }
            }
        }
    }
}
