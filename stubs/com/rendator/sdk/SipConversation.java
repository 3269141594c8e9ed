// Stand-in for the Rendator SDK: one call on the loopback engine.
package com.rendator.sdk;

import com.rendator.sdk.pb.Conversation;

public class SipConversation {

    private final SipConversationApi mApi;
    private final int mHandle;

    SipConversation(SipConversationApi api, int handle) {
        mApi = api;
        mHandle = handle;
    }

    public int handle() {
        return mHandle;
    }

    public SipConversationApi getApi() {
        return mApi;
    }

    private void call(String command, Object... args) {
        SipSdk.call("Sip", command, mHandle, args);
    }

    public Conversation.ConversationState getState() {
        final Object nano = SipSdk.call("Sip", "getState", mHandle);
        return new Conversation.ConversationState(nano != null ? (com.rendator.sdk.pb.nano.Conversation.ConversationState) nano
                : new com.rendator.sdk.pb.nano.Conversation.ConversationState());
    }

    public void configureMedia(Conversation.MediaInfo info) {
        call("configureMedia", info.getNano());
    }

    public void setMediaEnabled(int mediaType, boolean enabled) {
        call("setMediaEnabled", mediaType, enabled);
    }

    public void setBestEffortMediaEncryption(boolean enabled) {
        call("bestEffortEncryption", enabled);
    }

    public void addParticipant(String address) {
        call("addParticipant", address);
    }

    public void start() {
        call("start");
    }

    public void sendRingingResponse() {
        call("sendRingingResponse");
    }

    public void accept() {
        call("accept");
    }

    public void reject() {
        call("reject");
    }

    public void reject(int sipResponseCode) {
        call("reject", sipResponseCode);
    }

    public void redirect(String targetAddress, String reason) {
        call("redirect", targetAddress, reason);
    }

    public void end() {
        call("end");
    }

    public void hold() {
        call("hold");
    }

    public void unhold() {
        call("unhold");
    }

    /** Blind transfer: the other party is asked to call the address. */
    public void transfer(String targetAddress) {
        call("transfer", targetAddress);
    }

    /** Attended transfer: the other party is asked to call the party of the given conversation, replacing it. */
    public void transfer(SipConversation target) {
        call("transfer", target.handle());
    }

    public void sendMediaChangeRequest() {
        call("sendMediaChangeRequest");
    }

    public void startDtmfTone(int tone, boolean playLocally) {
        call("startDtmfTone", tone, playLocally);
    }

    public void playSound(String resourceUri, boolean repeat) {
        call("playSound", resourceUri, repeat);
    }

    public void stopPlaySound() {
        call("stopPlaySound");
    }

    public void refreshConversationStatistics() {
        call("refreshStatistics");
    }

    public void refreshConversationStatistics(boolean audio, boolean video, boolean jitterBuffer) {
        call("refreshStatistics", audio, video, jitterBuffer);
    }
}
