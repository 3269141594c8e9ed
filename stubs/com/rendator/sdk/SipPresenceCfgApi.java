// Stand-in for the Rendator SDK: phone-wide SIP presence configuration.
package com.rendator.sdk;

public class SipPresenceCfgApi extends ApiModule {

    private final SipPhone mPhone;

    private SipPresenceCfgApi(SipPhone phone) {
        mPhone = phone;
    }

    public static SipPresenceCfgApi get(final SipPhone phone) {
        return (SipPresenceCfgApi) phone.getModule(SipPresenceCfgApi.class, new ModuleBuilder<SipPresenceCfgApi>() {
            @Override
            public SipPresenceCfgApi build() {
                return new SipPresenceCfgApi(phone);
            }
        });
    }

    public void setSipPresenceModel(int model) {
        SipSdk.call("Presence", "presenceModel", mPhone.handle(), model);
    }
}
