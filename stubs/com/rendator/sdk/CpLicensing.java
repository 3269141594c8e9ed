// Stand-in for the Rendator SDK: one licence check (settings, then validation against the licence server).
package com.rendator.sdk;

import com.rendator.sdk.pb.Licensing;

public class CpLicensing {

    private final int mHandle;

    CpLicensing(int handle) {
        mHandle = handle;
    }

    public void ApplySettings(Licensing.LicensingApi.LicensingClientSettings settings) {
        SipSdk.call("Media", "licenceApply", mHandle, settings.getNano());
    }

    public void ValidateLicenses() {
        SipSdk.call("Media", "licenceValidate", mHandle);
    }
}
