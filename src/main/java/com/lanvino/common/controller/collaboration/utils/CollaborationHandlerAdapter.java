/*
 * Implements the SDK's SipVccsConferenceHandler with callbacks that only write a debug line naming
 * the event and return 0. They cover subscription, participant and conference lists, conference
 * mode, kick, mute, recording, XMPP account info, invite queries and screen-share events. None of
 * them reads its api or event argument. A subclass can override only the callbacks it needs while
 * the others keep logging.
 */
package com.lanvino.common.controller.collaboration.utils;

import com.lanvino.common.util.Log;
import com.rendator.sdk.SipVccsConferenceApi;
import com.rendator.sdk.handler.SipVccsConferenceHandler;
import com.rendator.sdk.pb.VccsConference;

/**
 * Every callback here returns 0; what that value means to the caller is set by
 * SipVccsConferenceHandler, so an override should return what that contract expects.
 */
public class CollaborationHandlerAdapter implements SipVccsConferenceHandler {

    /**
     * The tag is this class's simple name even when a subclass inherits the callbacks, because it
     * comes from the class literal rather than from getClass().
     */
    private static final String TAG = CollaborationHandlerAdapter.class.getSimpleName();

    @Override
    public int onSubscribe(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnSubscribe event) {
        // Neither sipVccsConferenceApi nor event is read, so a subscription result goes no further
        // than this log line unless a subclass overrides the method.
        Log.d(TAG, "This hasn't been implemented yet... onSubscribe");
        return 0;
    }

    @Override
    public int onSubscribeFailure(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnSubscribeFailure event) {
        Log.d(TAG, "This hasn't been implemented yet... onSubscribeFailure");
        return 0;
    }

    @Override
    public int onUnsubscribe(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnUnsubscribe event) {
        Log.d(TAG, "This hasn't been implemented yet... onUnsubscribe");
        return 0;
    }

    @Override
    public int onUnsubscribeFailure(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnUnsubscribeFailure event) {
        Log.d(TAG, "This hasn't been implemented yet... onUnsubscribeFailure");
        return 0;
    }

    @Override
    public int onParticipantListUpdated(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnParticipantListUpdated event) {
        // Participant list updates stop here as well; a subclass that tracks participants has to
        // override this method to see the event's contents.
        Log.d(TAG, "This hasn't been implemented yet... onParticipantListUpdated");
        return 0;
    }

    @Override
    public int onConferenceListUpdated(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnConferenceListUpdated event) {
        Log.d(TAG, "This hasn't been implemented yet... onConferenceListUpdated");
        return 0;
    }

    @Override
    public int onQueryConferenceListFailure(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnQueryConferenceListFailure event) {
        Log.d(TAG, "This hasn't been implemented yet... onQueryConferenceListFailure");
        return 0;
    }

    @Override
    public int onSetConferenceModeFailure(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnSetConferenceModeFailure event) {
        Log.d(TAG, "This hasn't been implemented yet... onSetConferenceModeFailure");
        return 0;
    }

    @Override
    public int onKickParticipantFailure(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnKickParticipantFailure event) {
        Log.d(TAG, "This hasn't been implemented yet... onKickParticipantFailure");
        return 0;
    }

    @Override
    public int onMuteParticipantFailure(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnMuteParticipantFailure event) {
        Log.d(TAG, "This hasn't been implemented yet... onMuteParticipantFailure");
        return 0;
    }

    @Override
    public int onSetIsRecordingFailure(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnSetIsRecordingFailure event) {
        Log.d(TAG, "This hasn't been implemented yet... onSetIsRecordingFailure");
        return 0;
    }

    @Override
    public int onXMPPAccountInfo(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnXMPPAccountInfo event) {
        // XMPP account info and its failure are logged alike, and no account data from the event
        // is kept.
        Log.d(TAG, "This hasn't been implemented yet... onXMPPAccountInfo");
        return 0;
    }

    @Override
    public int onXMPPAccountInfoFailure(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnXMPPAccountInfoFailure event) {
        Log.d(TAG, "This hasn't been implemented yet... onXMPPAccountInfoFailure");
        return 0;
    }

    @Override
    public int onQueryConferenceInvite(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnQueryConferenceInvite event) {
        Log.d(TAG, "This hasn't been implemented yet... onQueryConferenceInvite");
        return 0;
    }

    @Override
    public int onQueryConferenceInviteFailure(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnQueryConferenceInviteFailure event) {
        Log.d(TAG, "This hasn't been implemented yet... onQueryConferenceInviteFailure");
        return 0;
    }

    @Override
    public int onSetScreenSharePresenter(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnSetScreenSharePresenter event) {
        // The presenter, config and command-failure screen-share events are each logged under
        // their own method name, so the log shows which of them arrived.
        Log.d(TAG, "This hasn't been implemented yet... onSetScreenSharePresenter");
        return 0;
    }

    @Override
    public int onScreenShareConfigChanged(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnScreenShareConfigChanged event) {
        Log.d(TAG, "This hasn't been implemented yet... onScreenShareConfigChanged");
        return 0;
    }

    @Override
    public int onScreenShareCommandFailure(SipVccsConferenceApi sipVccsConferenceApi, VccsConference.OnScreenShareCommandFailure event) {
        Log.d(TAG, "This hasn't been implemented yet... onScreenShareCommandFailure");
        return 0;
    }

}
