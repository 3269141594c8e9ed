// Stand-in for the Rendator SDK: one recorder; it records the conversations added to it while started.
package com.rendator.sdk;

public class CpRecording {

    private final int mHandle;

    CpRecording(int handle) {
        mHandle = handle;
    }

    public int handle() {
        return mHandle;
    }

    public void recorderAddConversation(int conversationHandle) {
        SipSdk.call("Media", "recorderAdd", mHandle, conversationHandle);
    }

    public void recorderRemoveConversation(int conversationHandle) {
        SipSdk.call("Media", "recorderRemove", mHandle, conversationHandle);
    }

    public void recorderStart() {
        SipSdk.call("Media", "recorderStart", mHandle);
    }

    public void recorderPause() {
        SipSdk.call("Media", "recorderPause", mHandle);
    }

    /** Stops recording and writes the file. */
    public void recorderDestroy() {
        SipSdk.call("Media", "recorderDestroy", mHandle);
        SipSdk.unregister(mHandle);
    }
}
