// Stand-in for the Rendator SDK: one pager-mode instant message, sent or received.
package com.rendator.sdk;

public class SipInstantMessage {

    private final SipInstantMessageApi mApi;
    private final int mHandle;

    SipInstantMessage(SipInstantMessageApi api, int handle) {
        mApi = api;
        mHandle = handle;
    }

    public int handle() {
        return mHandle;
    }

    public SipInstantMessageApi getApi() {
        return mApi;
    }
}
