// Stand-in for the Rendator SDK: read and builder views over the nano messages that the loopback
// engine exchanges. Each view shares the nano message it wraps.
package com.rendator.sdk.pb;

public interface VccsConference {
    class ConferenceDetails {
        private com.rendator.sdk.pb.nano.VccsConference.ConferenceDetails nano;
        public ConferenceDetails(com.rendator.sdk.pb.nano.VccsConference.ConferenceDetails nano) { this.nano = nano; }
        public int getId() { return nano.id; }
        public boolean getIsConferenceLive() { return nano.isConferenceLive; }
        public java.util.List<com.rendator.sdk.pb.VccsConference.ParticipantStatus> getParticipiants() { java.util.List<com.rendator.sdk.pb.VccsConference.ParticipantStatus> l = new java.util.ArrayList<com.rendator.sdk.pb.VccsConference.ParticipantStatus>(); for (com.rendator.sdk.pb.nano.VccsConference.ParticipantStatus n : nano.participiants) l.add(new com.rendator.sdk.pb.VccsConference.ParticipantStatus(n)); return l; }
        public int getPresenterNumber() { return nano.presenterNumber; }
        public String getScreenshareUrl() { return nano.screenshareUrl; }
        public String getSipAddress() { return nano.sipAddress; }
        public int getSocketParticipantNumber() { return nano.socketParticipantNumber; }
    }
    class ConferenceListChange {
        private com.rendator.sdk.pb.nano.VccsConference.ConferenceListChange nano;
        public ConferenceListChange(com.rendator.sdk.pb.nano.VccsConference.ConferenceListChange nano) { this.nano = nano; }
        public com.rendator.sdk.pb.VccsConference.ConferenceDetails getConferenceDetails() { if (nano.conferenceDetails == null) nano.conferenceDetails = new com.rendator.sdk.pb.nano.VccsConference.ConferenceDetails(); return new com.rendator.sdk.pb.VccsConference.ConferenceDetails(nano.conferenceDetails); }
    }
    class ConferenceListUpdatedEvent {
        private com.rendator.sdk.pb.nano.VccsConference.ConferenceListUpdatedEvent nano;
        public ConferenceListUpdatedEvent(com.rendator.sdk.pb.nano.VccsConference.ConferenceListUpdatedEvent nano) { this.nano = nano; }
        public java.util.List<com.rendator.sdk.pb.VccsConference.ConferenceListChange> getConferenceListChange() { java.util.List<com.rendator.sdk.pb.VccsConference.ConferenceListChange> l = new java.util.ArrayList<com.rendator.sdk.pb.VccsConference.ConferenceListChange>(); for (com.rendator.sdk.pb.nano.VccsConference.ConferenceListChange n : nano.conferenceListChange) l.add(new com.rendator.sdk.pb.VccsConference.ConferenceListChange(n)); return l; }
    }
    class OnConferenceListUpdated {
        private com.rendator.sdk.pb.nano.VccsConference.OnConferenceListUpdated nano;
        public OnConferenceListUpdated(com.rendator.sdk.pb.nano.VccsConference.OnConferenceListUpdated nano) { this.nano = nano; }
        public com.rendator.sdk.pb.VccsConference.ConferenceListUpdatedEvent getConferenceListUpdatedEvent() { if (nano.conferenceListUpdatedEvent == null) nano.conferenceListUpdatedEvent = new com.rendator.sdk.pb.nano.VccsConference.ConferenceListUpdatedEvent(); return new com.rendator.sdk.pb.VccsConference.ConferenceListUpdatedEvent(nano.conferenceListUpdatedEvent); }
        public int getVccsAccountHandle() { return nano.vccsAccountHandle; }
    }
    class OnKickParticipantFailure {
        private com.rendator.sdk.pb.nano.VccsConference.OnKickParticipantFailure nano;
        public OnKickParticipantFailure(com.rendator.sdk.pb.nano.VccsConference.OnKickParticipantFailure nano) { this.nano = nano; }
    }
    class OnMuteParticipantFailure {
        private com.rendator.sdk.pb.nano.VccsConference.OnMuteParticipantFailure nano;
        public OnMuteParticipantFailure(com.rendator.sdk.pb.nano.VccsConference.OnMuteParticipantFailure nano) { this.nano = nano; }
        public String getOnMuteParticipantFailureReason() { return nano.onMuteParticipantFailureReason; }
    }
    class OnParticipantListUpdated {
        private com.rendator.sdk.pb.nano.VccsConference.OnParticipantListUpdated nano;
        public OnParticipantListUpdated(com.rendator.sdk.pb.nano.VccsConference.OnParticipantListUpdated nano) { this.nano = nano; }
        public com.rendator.sdk.pb.VccsConference.ParticipantListUpdatedEvent getParticipantListUpdatedEvent() { if (nano.participantListUpdatedEvent == null) nano.participantListUpdatedEvent = new com.rendator.sdk.pb.nano.VccsConference.ParticipantListUpdatedEvent(); return new com.rendator.sdk.pb.VccsConference.ParticipantListUpdatedEvent(nano.participantListUpdatedEvent); }
        public int getVccsConferenceHandle() { return nano.vccsConferenceHandle; }
    }
    class OnQueryConferenceInvite {
        private com.rendator.sdk.pb.nano.VccsConference.OnQueryConferenceInvite nano;
        public OnQueryConferenceInvite(com.rendator.sdk.pb.nano.VccsConference.OnQueryConferenceInvite nano) { this.nano = nano; }
    }
    class OnQueryConferenceInviteFailure {
        private com.rendator.sdk.pb.nano.VccsConference.OnQueryConferenceInviteFailure nano;
        public OnQueryConferenceInviteFailure(com.rendator.sdk.pb.nano.VccsConference.OnQueryConferenceInviteFailure nano) { this.nano = nano; }
    }
    class OnQueryConferenceListFailure {
        private com.rendator.sdk.pb.nano.VccsConference.OnQueryConferenceListFailure nano;
        public OnQueryConferenceListFailure(com.rendator.sdk.pb.nano.VccsConference.OnQueryConferenceListFailure nano) { this.nano = nano; }
        public String getOnQueryConferenceListFailureReason() { return nano.onQueryConferenceListFailureReason; }
    }
    class OnScreenShareCommandFailure {
        private com.rendator.sdk.pb.nano.VccsConference.OnScreenShareCommandFailure nano;
        public OnScreenShareCommandFailure(com.rendator.sdk.pb.nano.VccsConference.OnScreenShareCommandFailure nano) { this.nano = nano; }
    }
    class OnScreenShareConfigChanged {
        private com.rendator.sdk.pb.nano.VccsConference.OnScreenShareConfigChanged nano;
        public OnScreenShareConfigChanged(com.rendator.sdk.pb.nano.VccsConference.OnScreenShareConfigChanged nano) { this.nano = nano; }
        public com.rendator.sdk.pb.VccsConference.ScreenShareConfigEvent getScreenShareConfigEvent() { if (nano.screenShareConfigEvent == null) nano.screenShareConfigEvent = new com.rendator.sdk.pb.nano.VccsConference.ScreenShareConfigEvent(); return new com.rendator.sdk.pb.VccsConference.ScreenShareConfigEvent(nano.screenShareConfigEvent); }
        public String getScreenShareURL() { return nano.screenShareURL; }
        public int getVccsConferenceHandle() { return nano.vccsConferenceHandle; }
    }
    class OnSetConferenceModeFailure {
        private com.rendator.sdk.pb.nano.VccsConference.OnSetConferenceModeFailure nano;
        public OnSetConferenceModeFailure(com.rendator.sdk.pb.nano.VccsConference.OnSetConferenceModeFailure nano) { this.nano = nano; }
    }
    class OnSetIsRecordingFailure {
        private com.rendator.sdk.pb.nano.VccsConference.OnSetIsRecordingFailure nano;
        public OnSetIsRecordingFailure(com.rendator.sdk.pb.nano.VccsConference.OnSetIsRecordingFailure nano) { this.nano = nano; }
        public String getOnSetIsRecordingFailureReason() { return nano.onSetIsRecordingFailureReason; }
    }
    class OnSetScreenSharePresenter {
        private com.rendator.sdk.pb.nano.VccsConference.OnSetScreenSharePresenter nano;
        public OnSetScreenSharePresenter(com.rendator.sdk.pb.nano.VccsConference.OnSetScreenSharePresenter nano) { this.nano = nano; }
        public int getVccsConferenceParticipantHandle() { return nano.vccsConferenceParticipantHandle; }
    }
    class OnSubscribe {
        private com.rendator.sdk.pb.nano.VccsConference.OnSubscribe nano;
        public OnSubscribe(com.rendator.sdk.pb.nano.VccsConference.OnSubscribe nano) { this.nano = nano; }
        public int getVccsAccountHandle() { return nano.vccsAccountHandle; }
        public int getVccsConferenceHandle() { return nano.vccsConferenceHandle; }
    }
    class OnSubscribeFailure {
        private com.rendator.sdk.pb.nano.VccsConference.OnSubscribeFailure nano;
        public OnSubscribeFailure(com.rendator.sdk.pb.nano.VccsConference.OnSubscribeFailure nano) { this.nano = nano; }
        public String getSubscribeFailureReason() { return nano.subscribeFailureReason; }
    }
    class OnUnsubscribe {
        private com.rendator.sdk.pb.nano.VccsConference.OnUnsubscribe nano;
        public OnUnsubscribe(com.rendator.sdk.pb.nano.VccsConference.OnUnsubscribe nano) { this.nano = nano; }
        public int getVccsAccountHandle() { return nano.vccsAccountHandle; }
    }
    class OnUnsubscribeFailure {
        private com.rendator.sdk.pb.nano.VccsConference.OnUnsubscribeFailure nano;
        public OnUnsubscribeFailure(com.rendator.sdk.pb.nano.VccsConference.OnUnsubscribeFailure nano) { this.nano = nano; }
        public String getUnsubscribeFailureReason() { return nano.unsubscribeFailureReason; }
    }
    class OnXMPPAccountInfo {
        private com.rendator.sdk.pb.nano.VccsConference.OnXMPPAccountInfo nano;
        public OnXMPPAccountInfo(com.rendator.sdk.pb.nano.VccsConference.OnXMPPAccountInfo nano) { this.nano = nano; }
        public com.rendator.sdk.pb.VccsConference.XMPPAccountInfoEvent getXMPPAccountInfoEvent() { if (nano.xMPPAccountInfoEvent == null) nano.xMPPAccountInfoEvent = new com.rendator.sdk.pb.nano.VccsConference.XMPPAccountInfoEvent(); return new com.rendator.sdk.pb.VccsConference.XMPPAccountInfoEvent(nano.xMPPAccountInfoEvent); }
    }
    class OnXMPPAccountInfoFailure {
        private com.rendator.sdk.pb.nano.VccsConference.OnXMPPAccountInfoFailure nano;
        public OnXMPPAccountInfoFailure(com.rendator.sdk.pb.nano.VccsConference.OnXMPPAccountInfoFailure nano) { this.nano = nano; }
        public String getOnXMPPAccountInfoFailureReason() { return nano.onXMPPAccountInfoFailureReason; }
    }
    class ParticipantListChange {
        private com.rendator.sdk.pb.nano.VccsConference.ParticipantListChange nano;
        public ParticipantListChange(com.rendator.sdk.pb.nano.VccsConference.ParticipantListChange nano) { this.nano = nano; }
        public com.rendator.sdk.pb.VccsConference.ParticipantStatus getParticipantStatus() { if (nano.participantStatus == null) nano.participantStatus = new com.rendator.sdk.pb.nano.VccsConference.ParticipantStatus(); return new com.rendator.sdk.pb.VccsConference.ParticipantStatus(nano.participantStatus); }
    }
    class ParticipantListUpdatedEvent {
        private com.rendator.sdk.pb.nano.VccsConference.ParticipantListUpdatedEvent nano;
        public ParticipantListUpdatedEvent(com.rendator.sdk.pb.nano.VccsConference.ParticipantListUpdatedEvent nano) { this.nano = nano; }
        public int getParticipantListChangeCount() { return nano.participantListUpdatedEvent.size(); }
        public java.util.List<com.rendator.sdk.pb.VccsConference.ParticipantListChange> getParticipantListUpdatedEvent() { java.util.List<com.rendator.sdk.pb.VccsConference.ParticipantListChange> l = new java.util.ArrayList<com.rendator.sdk.pb.VccsConference.ParticipantListChange>(); for (com.rendator.sdk.pb.nano.VccsConference.ParticipantListChange n : nano.participantListUpdatedEvent) l.add(new com.rendator.sdk.pb.VccsConference.ParticipantListChange(n)); return l; }
    }
    class ParticipantStatus {
        private com.rendator.sdk.pb.nano.VccsConference.ParticipantStatus nano;
        public ParticipantStatus(com.rendator.sdk.pb.nano.VccsConference.ParticipantStatus nano) { this.nano = nano; }
        public int geParticipantType() { return nano.participantType; }
        public int getCallStatus() { return nano.callStatus; }
        public String getDisplayName() { return nano.displayName; }
        public boolean getIsModerator() { return nano.isModerator; }
        public boolean getIsMuted() { return nano.isMuted; }
        public int getParticipantNumber() { return nano.participantNumber; }
        public String getSipAddress() { return nano.sipAddress; }
    }
    class ScreenShareConfigEvent {
        private com.rendator.sdk.pb.nano.VccsConference.ScreenShareConfigEvent nano;
        public ScreenShareConfigEvent(com.rendator.sdk.pb.nano.VccsConference.ScreenShareConfigEvent nano) { this.nano = nano; }
        public boolean getScreenShareActive() { return nano.screenShareActive; }
        public String getScreenShareURL() { return nano.screenShareURL; }
        public java.util.List<com.rendator.sdk.pb.VccsConference.ScreenSharingInfo> getScreenSharingInfoList() { java.util.List<com.rendator.sdk.pb.VccsConference.ScreenSharingInfo> l = new java.util.ArrayList<com.rendator.sdk.pb.VccsConference.ScreenSharingInfo>(); for (com.rendator.sdk.pb.nano.VccsConference.ScreenSharingInfo n : nano.screenSharingInfo) l.add(new com.rendator.sdk.pb.VccsConference.ScreenSharingInfo(n)); return l; }
        public int getVccsConferenceParticipantHandle() { return nano.vccsConferenceParticipantHandle; }
    }
    class ScreenSharingInfo {
        private com.rendator.sdk.pb.nano.VccsConference.ScreenSharingInfo nano;
        public ScreenSharingInfo(com.rendator.sdk.pb.nano.VccsConference.ScreenSharingInfo nano) { this.nano = nano; }
        public String getName() { return nano.name; }
        public String getValue() { return nano.value; }
    }
    class XMPPAccountInfoEvent {
        private com.rendator.sdk.pb.nano.VccsConference.XMPPAccountInfoEvent nano;
        public XMPPAccountInfoEvent(com.rendator.sdk.pb.nano.VccsConference.XMPPAccountInfoEvent nano) { this.nano = nano; }
        public String getChatRoomJid() { return nano.chatRoomJid; }
        public String getDomain() { return nano.domain; }
        public int getPort() { return nano.port; }
        public String getProxy() { return nano.proxy; }
        public String getUserName() { return nano.userName; }
    }
}
