// Stand-in for the Rendator SDK (its native engine is not available): plain nano messages with public
// fields, exchanged in-process with the loopback engine (no wire format).
package com.rendator.sdk.pb.nano;

public interface VccsConference {
    class ConferenceDetails {
        public int id;
        public boolean isConferenceLive;
        public java.util.List<com.rendator.sdk.pb.nano.VccsConference.ParticipantStatus> participiants = new java.util.ArrayList<com.rendator.sdk.pb.nano.VccsConference.ParticipantStatus>();
        public int presenterNumber;
        public String screenshareUrl = "";
        public String sipAddress = "";
        public int socketParticipantNumber;
    }
    class ConferenceListChange {
        public com.rendator.sdk.pb.nano.VccsConference.ConferenceDetails conferenceDetails;
    }
    class ConferenceListUpdatedEvent {
        public java.util.List<com.rendator.sdk.pb.nano.VccsConference.ConferenceListChange> conferenceListChange = new java.util.ArrayList<com.rendator.sdk.pb.nano.VccsConference.ConferenceListChange>();
    }
    class OnConferenceListUpdated {
        public com.rendator.sdk.pb.nano.VccsConference.ConferenceListUpdatedEvent conferenceListUpdatedEvent;
        public int vccsAccountHandle;
    }
    class OnKickParticipantFailure {
    }
    class OnMuteParticipantFailure {
        public String onMuteParticipantFailureReason = "";
    }
    class OnParticipantListUpdated {
        public com.rendator.sdk.pb.nano.VccsConference.ParticipantListUpdatedEvent participantListUpdatedEvent;
        public int vccsConferenceHandle;
    }
    class OnQueryConferenceInvite {
    }
    class OnQueryConferenceInviteFailure {
    }
    class OnQueryConferenceListFailure {
        public String onQueryConferenceListFailureReason = "";
    }
    class OnScreenShareCommandFailure {
    }
    class OnScreenShareConfigChanged {
        public com.rendator.sdk.pb.nano.VccsConference.ScreenShareConfigEvent screenShareConfigEvent;
        public String screenShareURL = "";
        public int vccsConferenceHandle;
    }
    class OnSetConferenceModeFailure {
    }
    class OnSetIsRecordingFailure {
        public String onSetIsRecordingFailureReason = "";
    }
    class OnSetScreenSharePresenter {
        public int vccsConferenceParticipantHandle;
    }
    class OnSubscribe {
        public int vccsAccountHandle;
        public int vccsConferenceHandle;
    }
    class OnSubscribeFailure {
        public String subscribeFailureReason = "";
    }
    class OnUnsubscribe {
        public int vccsAccountHandle;
    }
    class OnUnsubscribeFailure {
        public String unsubscribeFailureReason = "";
    }
    class OnXMPPAccountInfo {
        public com.rendator.sdk.pb.nano.VccsConference.XMPPAccountInfoEvent xMPPAccountInfoEvent;
    }
    class OnXMPPAccountInfoFailure {
        public String onXMPPAccountInfoFailureReason = "";
    }
    class ParticipantListChange {
        public com.rendator.sdk.pb.nano.VccsConference.ParticipantStatus participantStatus;
    }
    class ParticipantListUpdatedEvent {
        public java.util.List<com.rendator.sdk.pb.nano.VccsConference.ParticipantListChange> participantListUpdatedEvent = new java.util.ArrayList<com.rendator.sdk.pb.nano.VccsConference.ParticipantListChange>();
    }
    class ParticipantStatus {
        public int participantType;
        public int callStatus;
        public String displayName = "";
        public boolean isModerator;
        public boolean isMuted;
        public int participantNumber;
        public String sipAddress = "";
    }
    class ScreenShareConfigEvent {
        public boolean screenShareActive;
        public String screenShareURL = "";
        public java.util.List<com.rendator.sdk.pb.nano.VccsConference.ScreenSharingInfo> screenSharingInfo = new java.util.ArrayList<com.rendator.sdk.pb.nano.VccsConference.ScreenSharingInfo>();
        public int vccsConferenceParticipantHandle;
    }
    class ScreenSharingInfo {
        public String name = "";
        public String value = "";
    }
    class XMPPAccountInfoEvent {
        public String chatRoomJid = "";
        public String domain = "";
        public int port;
        public String proxy = "";
        public String userName = "";
    }
}
