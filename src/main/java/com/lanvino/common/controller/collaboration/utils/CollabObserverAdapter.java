/*
 * Gives ICollaborationObserver a body for every callback that does nothing, so a listener can
 * extend it and override only the events it handles. Account, conference, participant,
 * screen-share, instant-message and status callbacks all return at once here.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.collaboration.ICollaborationObserver;
import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount;
import com.lanvino.common.controller.im.InstantMessage;
import com.rendator.sdk.pb.VccsConference;

import java.util.List;

/**
 * A subclass that overrides nothing reacts to no event. Each callback added to
 * ICollaborationObserver needs an empty override here too, unless the interface gives it a default
 * body; otherwise this class and the subclasses relying on it stop compiling.
 */
public class CollabObserverAdapter implements ICollaborationObserver {
    @Override
    public void onAccountStateChanged(@NonNull SimpleVccsAccount account, @NonNull EAccountState oldState, @NonNull EAccountState newState) {
    }

    @Override
    public void onAccountAdded(@NonNull SimpleVccsAccount account) {
    }

    @Override
    public void onAccountRemoved(@NonNull SimpleVccsAccount account) {
    }

    @Override
    public void onAccountError(@NonNull SimpleVccsAccount account, @NonNull String msg) {
    }

    @Override
    public void onCollabError(@StringRes int resId) {
    }

    @Override
    public void onConferenceChanged(@NonNull SimpleVccsConference conference) {
    }

    @Override
    public void onParticipantListChanged(@NonNull List<VccsConference.ParticipantStatus> addedParticipants,
                                         @NonNull List<VccsConference.ParticipantStatus> removedParticipants,
                                         @NonNull List<VccsConference.ParticipantStatus> updatedParticipants) {
    }

    @Override
    public void onNewParticipantList(@NonNull List<VccsConference.ParticipantStatus> newParticipants) {
    }

    @Override
    public void onScreenShareStarted(@NonNull String currentPresenter) {
    }

    @Override
    public void onScreenShareStopped() {
    }

    @Override
    public void onPresenterInfoChanged() {
    }

    @Override
    public void onUserKicked() {
    }

    @Override
    public void onUserJoinedConference() {
    }

    @Override
    public void onNetworkMuteChanged() {
    }

    @Override
    public void onImReceived(InstantMessage msg) {
    }

    @Override
    public void onImSent(InstantMessage msg) {
    }

    @Override
    public void onImSessionListChanged() {
    }

    @Override
    public void onAccStatusChanged(Account account) {
    }

}
