// Stand-in for the Rendator SDK: RCS provisioning requests of the phone.
package com.rendator.sdk;

import com.rendator.sdk.pb.Provision;

public class RcsProvisionApi extends ApiModule {

    private final SipPhone mPhone;

    private RcsProvisionApi(SipPhone phone) {
        mPhone = phone;
    }

    public static RcsProvisionApi get(final SipPhone phone) {
        return (RcsProvisionApi) phone.getModule(RcsProvisionApi.class, new ModuleBuilder<RcsProvisionApi>() {
            @Override
            public RcsProvisionApi build() {
                return new RcsProvisionApi(phone);
            }
        });
    }

    public RcsProvision newProvision(Provision.RcsProvisionSettings settings) {
        final int handle = SipSdk.callInt("Services", "rcsNewProvision", mPhone.handle(), settings.getNano());
        final RcsProvision provision = new RcsProvision(handle);
        SipSdk.register(handle, provision);
        return provision;
    }
}
