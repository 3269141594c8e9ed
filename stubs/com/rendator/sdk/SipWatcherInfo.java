// Stand-in for the Rendator SDK: a watcher info subscription (the watchers of an account's presence).
package com.rendator.sdk;

import com.rendator.sdk.pb.nano.Watcherinfo;

public class SipWatcherInfo {

    private final SipWatcherInfoApi mApi;
    private final int mHandle;

    SipWatcherInfo(SipWatcherInfoApi api, int handle) {
        mApi = api;
        mHandle = handle;
    }

    SipWatcherInfoApi api() {
        return mApi;
    }

    public void applySubscriptionSettings(Watcherinfo.WatcherInfoEventSubscriptionSettings settings) {
        SipSdk.call("Presence", "applySettings", mHandle, settings);
    }

    public void addParticipant(String address) {
        SipSdk.call("Presence", "addParticipant", mHandle, address);
    }

    public void start() {
        SipSdk.call("Presence", "start", mHandle);
    }

    /** Authorises the watchers listed as active in the document. */
    public void accept(Watcherinfo.WatcherInfoEventState state) {
        SipSdk.call("Presence", "accept", mHandle, state);
    }

    public void end() {
        SipSdk.call("Presence", "end", mHandle);
    }
}
