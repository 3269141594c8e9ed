// Stand-in for the Rendator SDK: a publication of an account's presence.
package com.rendator.sdk;

public class SipPresencePublication {

    private final SipPresenceApi mApi;
    private final int mHandle;

    SipPresencePublication(SipPresenceApi api, int handle) {
        mApi = api;
        mHandle = handle;
    }

    SipPresenceApi api() {
        return mApi;
    }

    public void publish(int status, String note) {
        SipSdk.call("Presence", "publish", mHandle, status, note);
    }

    public void end() {
        SipSdk.call("Presence", "end", mHandle);
    }
}
