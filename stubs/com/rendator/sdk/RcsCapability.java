// Stand-in for the Rendator SDK: the RCS capabilities a client can announce, with their wire ids.
package com.rendator.sdk;

public enum RcsCapability {
    Chat(1),
    FileTransfer(2),
    IPVoiceCall(3),
    IPVideoCall(4),
    ImageShare(5),
    VideoShare(6);

    private final int mId;

    RcsCapability(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
