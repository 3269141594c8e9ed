package com.lanvino.common.controller.collaboration;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.uicf.IRealCtrlObserver;
import com.rendator.sdk.pb.VccsConference;

import java.util.List;

/**
 * Observer that is notified of incoming and outgoing events for the Collaboration feature.
 * 
  */
public interface ICollaborationObserver extends IRealCtrlObserver {

	/**
     * An error was detected.
     *
     * @param errorId String resource id describing the error.
     */
	 public void onCollabError(@StringRes int errorId);
    
    /**
     * Triggered when the conference being managed changes.
     * <p>
     * See {@link ICollaborationActions#getMonitoredConference()} for the corresponding 'get'
     * method.
     *
     * @param conference
     */
     public void onConferenceChanged(@NonNull SimpleVccsConference conference);

    /**
     * Triggered when an {@link InstantMessage} has been sent.
     *
     * @param im The {@link InstantMessage} that was sent by this User.
     */
     public void onImSent(InstantMessage im);

    /**
     * Triggered when a new {@link InstantMessage} has been received.
     *
     * @param im The {@link InstantMessage} that was received by this User.
     */
     public void onImReceived(InstantMessage im);

    /**
     * Triggered when the local user joins the live conference.
     */
     public void onUserJoinedConference();

    /**
     * Triggered when the local user was kicked from a live conference.
     */
     public void onUserKicked();

    /**
     * Triggered when the presenter info is changed.
     */
     public void onPresenterInfoChanged();

    /**
     * The participant list has been updated.
     */
     public void onParticipantListChanged(
            @NonNull List<VccsConference.ParticipantStatus> added,
            @NonNull List<VccsConference.ParticipantStatus> updated,
            @NonNull List<VccsConference.ParticipantStatus> removed);

    /**
     * A new list of {@link VccsConference.ParticipantStatus} instances has been fetched. This new
     * list replaces the existing one.
     *
     * @see ICollaborationActions#getParticipants(int)
     *
     * @param newList The new participant list.
     */
     public void onNewParticipantList(
            @NonNull List<VccsConference.ParticipantStatus> newList);

    /**
     * Triggered when screen sharing has been started.
     *
     * @param notification The screen share URL.
     */
     public void onScreenShareStarted(@NonNull String notification);

    /**
     * Triggered when screen sharing has been stopped.
     *
     */
     public void onScreenShareStopped();

    /**
     * Triggered when an account is added.
     *
     * @param account The new account instance.
     */
    public void onAccountAdded(@NonNull SimpleVccsAccount account);

    /**
     * Triggered when an account is removed.
     *
     * @param account The existing account instance.
     */
    public void onAccountRemoved(@NonNull SimpleVccsAccount account);

    /**
     * Triggered when an existing account updates its state.
     *
     * @param account The existing account instance.
     * @param oldState The old state.
     * @param newState The new state.
     */
    public void onAccountStateChanged(@NonNull SimpleVccsAccount account,
                                      @NonNull EAccountState oldState,
                                      @NonNull EAccountState newState);

    /**
     * Triggered when an error occurs within a particular account instance.
     *
     * @param account The existing account instance.
     * @param errorMsg The error message.
     */
    public void onAccountError(@NonNull SimpleVccsAccount account, @NonNull String errorMsg);

    /**
     * Triggered when the network mute state changes.
     */
    public void onNetworkMuteChanged();

    /**
     * Triggered when the status of the list of IM Sessions was changed.
     */
    public void onImSessionListChanged();
    
    /**
     * Triggered when the status of an account changes.
     */
    public void onAccStatusChanged(Account account);
}
