// Stand-in for the Rendator SDK: creates and removes the phone's SIP accounts.
package com.rendator.sdk;

import com.rendator.sdk.pb.Account;

public class SipAccountApi extends ApiModule {

    private final SipPhone mPhone;

    private SipAccountApi(SipPhone phone) {
        mPhone = phone;
    }

    public static SipAccountApi get(final SipPhone phone) {
        return (SipAccountApi) phone.getModule(SipAccountApi.class, new ModuleBuilder<SipAccountApi>() {
            @Override
            public SipAccountApi build() {
                return new SipAccountApi(phone);
            }
        });
    }

    public SipAccount newAccount(Account.AccountSettings settings) {
        final int handle = SipSdk.callInt("Sip", "newAccount", mPhone.handle(), settings.getNano());
        final SipAccount account = new SipAccount(mPhone, handle);
        SipSdk.register(handle, account);
        return account;
    }

    public void removeAccount(SipAccount account) {
        SipSdk.call("Sip", "removeAccount", account.handle());
        SipSdk.unregister(account.handle());
    }
}
