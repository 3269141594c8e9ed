/*
 * Declares the callbacks for peer connection results. Each method receives the
 * SipPeerConnectionApi object and one wrapped event from Peerconnection.PeerConnectionEvents, and
 * returns an int to its caller.
 */
package com.rendator.sdk.handler;

import com.rendator.sdk.SipPeerConnectionApi;
import com.rendator.sdk.pb.Peerconnection;

public interface SipPeerConnectionHandler {
    public int onCreateAnswerResult(SipPeerConnectionApi object, Peerconnection.PeerConnectionEvents.CreateAnswer event);
    public int onCreateOfferResult(SipPeerConnectionApi object, Peerconnection.PeerConnectionEvents.CreateOffer event);
    public int onSignalingStateChange(SipPeerConnectionApi object, Peerconnection.PeerConnectionEvents.SignalingStateChange event);
}
