// Stand-in for the Rendator SDK: the WebRTC peer connection module, which the SDK's peer connection
// handler callbacks name. The app itself opens no peer connections.
package com.rendator.sdk;

public class SipPeerConnectionApi extends ApiModule {
}
