// Stand-in for the Rendator SDK: sessions with the remote (message history) sync server.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipRemoteSyncHandler;

public class SipRemoteSyncApi extends ApiModule {

    private final SipPhone mPhone;

    private SipRemoteSyncApi(SipPhone phone) {
        mPhone = phone;
    }

    public static SipRemoteSyncApi get(final SipPhone phone) {
        return (SipRemoteSyncApi) phone.getModule(SipRemoteSyncApi.class, new ModuleBuilder<SipRemoteSyncApi>() {
            @Override
            public SipRemoteSyncApi build() {
                return new SipRemoteSyncApi(phone);
            }
        });
    }

    /** A new session whose events go to the handler. */
    public SipRemoteSync Create(SipRemoteSyncHandler handler) {
        final int handle = SipSdk.callInt("Services", "rsCreate", mPhone.handle());
        final SipRemoteSync session = new SipRemoteSync(handle, handler);
        SipSdk.register(handle, session);
        return session;
    }

    /** Stops the handler from receiving the events of the sessions it was given to. */
    public void removeHandler(SipRemoteSyncHandler handler) {
        SipRemoteSync.removeHandler(handler);
    }
}
