// Stand-in for the Rendator SDK: callbacks of the CpLicensing module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.CpLicensing;
import com.rendator.sdk.pb.Licensing;

public interface CpLicensingHandler {
    public void onError(CpLicensing object, Licensing.LicensingEvents.ErrorEvent event);
    public void onValidateLicensesFailure(CpLicensing object, Licensing.LicensingEvents.ValidateLicensesFailureEvent event);
    public void onValidateLicensesSuccess(CpLicensing object, Licensing.LicensingEvents.ValidateLicensesSuccessEvent event);
}
