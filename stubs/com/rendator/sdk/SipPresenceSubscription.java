// Stand-in for the Rendator SDK: a presence subscription, outgoing (to a buddy) or incoming (from a watcher).
package com.rendator.sdk;

import com.rendator.sdk.pb.Presence;

public class SipPresenceSubscription {

    private final SipPresenceApi mApi;
    private final int mHandle;

    SipPresenceSubscription(SipPresenceApi api, int handle) {
        mApi = api;
        mHandle = handle;
    }

    public int handle() {
        return mHandle;
    }

    public SipPresenceApi getApi() {
        return mApi;
    }

    private void call(String command, Object... args) {
        SipSdk.call("Presence", command, mHandle, args);
    }

    public void applySubscriptionSettings(Presence.PresenceSubscriptionSettings settings) {
        call("applySettings", settings.getNano());
    }

    public void addParticipant(String address) {
        call("addParticipant", address);
    }

    public void start() {
        call("start");
    }

    /** Accepts an incoming subscription and sends the watcher this status and note. */
    public void accept(int status, String note) {
        call("accept", status, note);
    }

    public void reject(int sipResponseCode) {
        call("reject", sipResponseCode);
    }

    public void notify(int status, String note) {
        call("notify", status, note);
    }

    public void end() {
        call("end");
    }
}
