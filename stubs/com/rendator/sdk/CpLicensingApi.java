// Stand-in for the Rendator SDK: the SDK licence check. The stand-in's licence server refuses every licence.
package com.rendator.sdk;

import com.rendator.sdk.handler.CpLicensingHandler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CpLicensingApi extends ApiModule {

    private final SipPhone mPhone;
    private final List<CpLicensingHandler> mHandlers = new CopyOnWriteArrayList<CpLicensingHandler>();

    private CpLicensingApi(SipPhone phone) {
        mPhone = phone;
    }

    public static CpLicensingApi get(final SipPhone phone) {
        return (CpLicensingApi) phone.getModule(CpLicensingApi.class, new ModuleBuilder<CpLicensingApi>() {
            @Override
            public CpLicensingApi build() {
                return new CpLicensingApi(phone);
            }
        });
    }

    List<CpLicensingHandler> handlers() {
        return mHandlers;
    }

    public void addHandler(CpLicensingHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(CpLicensingHandler handler) {
        mHandlers.remove(handler);
    }

    public CpLicensing CreateLicensing() {
        final int handle = SipSdk.callInt("Media", "licenceCreate", mPhone.handle());
        final CpLicensing licensing = new CpLicensing(handle);
        SipSdk.register(handle, licensing);
        return licensing;
    }
}
