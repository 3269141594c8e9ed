// Stand-in for the Rendator SDK: callbacks of the SipVccsConference module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipVccsConferenceApi;
import com.rendator.sdk.pb.VccsConference;

public interface SipVccsConferenceHandler {
    public int onConferenceListUpdated(SipVccsConferenceApi object, VccsConference.OnConferenceListUpdated event);
    public int onKickParticipantFailure(SipVccsConferenceApi object, VccsConference.OnKickParticipantFailure event);
    public int onMuteParticipantFailure(SipVccsConferenceApi object, VccsConference.OnMuteParticipantFailure event);
    public int onParticipantListUpdated(SipVccsConferenceApi object, VccsConference.OnParticipantListUpdated event);
    public int onQueryConferenceInvite(SipVccsConferenceApi object, VccsConference.OnQueryConferenceInvite event);
    public int onQueryConferenceInviteFailure(SipVccsConferenceApi object, VccsConference.OnQueryConferenceInviteFailure event);
    public int onQueryConferenceListFailure(SipVccsConferenceApi object, VccsConference.OnQueryConferenceListFailure event);
    public int onScreenShareCommandFailure(SipVccsConferenceApi object, VccsConference.OnScreenShareCommandFailure event);
    public int onScreenShareConfigChanged(SipVccsConferenceApi object, VccsConference.OnScreenShareConfigChanged event);
    public int onSetConferenceModeFailure(SipVccsConferenceApi object, VccsConference.OnSetConferenceModeFailure event);
    public int onSetIsRecordingFailure(SipVccsConferenceApi object, VccsConference.OnSetIsRecordingFailure event);
    public int onSetScreenSharePresenter(SipVccsConferenceApi object, VccsConference.OnSetScreenSharePresenter event);
    public int onSubscribe(SipVccsConferenceApi object, VccsConference.OnSubscribe event);
    public int onSubscribeFailure(SipVccsConferenceApi object, VccsConference.OnSubscribeFailure event);
    public int onUnsubscribe(SipVccsConferenceApi object, VccsConference.OnUnsubscribe event);
    public int onUnsubscribeFailure(SipVccsConferenceApi object, VccsConference.OnUnsubscribeFailure event);
    public int onXMPPAccountInfo(SipVccsConferenceApi object, VccsConference.OnXMPPAccountInfo event);
    public int onXMPPAccountInfoFailure(SipVccsConferenceApi object, VccsConference.OnXMPPAccountInfoFailure event);
}
