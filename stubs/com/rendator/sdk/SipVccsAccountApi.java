// Stand-in for the Rendator SDK: VCCS (collaboration) accounts of the phone, known by handle.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipVccsAccountHandler;
import com.rendator.sdk.pb.VccsAccount;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipVccsAccountApi extends ApiModule {

    /** The parts of a collaboration join link. */
    public static class CrackVCCSURLResult {
        public String outWebSocketURL;
        public String outServerName;
        public int outPortNumber;
        public String outGroupName;
        public String outSubscriptionCode;
    }

    private final SipPhone mPhone;
    private final List<SipVccsAccountHandler> mHandlers = new CopyOnWriteArrayList<SipVccsAccountHandler>();

    private SipVccsAccountApi(SipPhone phone) {
        mPhone = phone;
    }

    public static SipVccsAccountApi get(final SipPhone phone) {
        return (SipVccsAccountApi) phone.getModule(SipVccsAccountApi.class, new ModuleBuilder<SipVccsAccountApi>() {
            @Override
            public SipVccsAccountApi build() {
                return new SipVccsAccountApi(phone);
            }
        });
    }

    List<SipVccsAccountHandler> handlers() {
        return mHandlers;
    }

    public void addHandler(SipVccsAccountHandler handler) {
        if (!mHandlers.contains(handler)) {
            mHandlers.add(handler);
        }
    }

    public void removeHandler(SipVccsAccountHandler handler) {
        mHandlers.remove(handler);
    }

    public int Create() {
        return SipSdk.callInt("Services", "vccsCreate", mPhone.handle());
    }

    public void ConfigureDefaultAccountSettings(int account, VccsAccount.VccsAccountSettings settings) {
        SipSdk.call("Services", "vccsConfigure", account, settings.getNano());
    }

    public void ApplySettings(int account) {
        SipSdk.call("Services", "vccsApply", account);
    }

    public void Enable(int account) {
        SipSdk.call("Services", "vccsEnable", account);
    }

    public void Disable(int account) {
        SipSdk.call("Services", "vccsDisable", account);
    }

    public void Destroy(int account) {
        SipSdk.call("Services", "vccsDestroy", account);
    }

    /** Splits a join link into server, port, group and subscription code; null when it is not one. */
    public CrackVCCSURLResult CrackVCCSURL(String url, boolean secure) {
        final Object[] parts = (Object[]) SipSdk.call("Services", "vccsCrack", mPhone.handle(), url, secure);
        if (parts == null) {
            return null;
        }
        final CrackVCCSURLResult result = new CrackVCCSURLResult();
        result.outWebSocketURL = (String) parts[0];
        result.outServerName = (String) parts[1];
        result.outPortNumber = (Integer) parts[2];
        result.outGroupName = (String) parts[3];
        result.outSubscriptionCode = (String) parts[4];
        return result;
    }
}
