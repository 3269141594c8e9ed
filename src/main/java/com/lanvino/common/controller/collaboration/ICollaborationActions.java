package com.lanvino.common.controller.collaboration;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.collaboration.account.SimpleVccsAccount;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.sdkwrapper.CallData;
import com.rendator.sdk.SipVccsAccountApi;
import com.rendator.sdk.pb.VccsConference;

import java.util.List;

/**
 * Collaboration action interface.
 * <p>
 * Implementations of this class trigger the actual action on the server, i.e. they function as an
 * 'action handler'.
 * 
 */
public interface ICollaborationActions {

    /** An error has occurred. */
    public static final int K_ERROR = Integer.MIN_VALUE + 1;

    /**
     * Descriptor that describes a participant as a desktop user with Bria.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getProductType()}.
     */
    public static final int PARTICIPANT_TYPE_BRIA_DESKTOP = 3;
    /**
     * Descriptor that describes a participant as a mobile user with Bria.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getProductType()}.
     */
    public static final int PARTICIPANT_TYPE_BRIA_MOBILE = 4;
    /**
     * Descriptor that describes a participant as a tablet user with Bria.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getProductType()}.
     */
    public static final int PARTICIPANT_TYPE_BRIA_TABLET = 5;
    /**
     * Descriptor that describes a participant as a web user.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getProductType()}.
     */
    public static final int PARTICIPANT_TYPE_WEB = 2;
    /**
     * Descriptor that describes a participant as a dial-in user.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getProductType()}.
     */
    public static final int PARTICIPANT_TYPE_DIAL_IN = 1;
    /**
     * Descriptor that describes a participant of an unknown type.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getProductType()}.
     */
    public static final int PARTICIPANT_TYPE_UNKNOWN = 0;

    /**
     * Descriptor indicating 'in conference' state.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getCurrentState()}.
     */
    public static final int PARTICIPANT_STATUS_IN_CONF = 0;
    /**
     * Descriptor indicating 'conference ended' state.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getCurrentState()}.
     */
    public static final int PARTICIPANT_STATUS_ENDED = 1;
    /**
     * Descriptor indicating 'conference locked' state.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getCurrentState()}.
     */
    public static final int PARTICIPANT_STATUS_LOCKED = 2;
    /**
     * Descriptor indicating 'conference kicked' state.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getCurrentState()}.
     */
    public static final int PARTICIPANT_STATUS_KICKED = 3;
    /**
     * Descriptor indicating no particular state.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getCurrentState()}.
     */
    public static final int PARTICIPANT_STATUS_NONE = 4;
    /**
     * Descriptor indicating capability of running Bria.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getCapabilityId()}.
     */
    public static final int PARTICIPANT_CAPABILITY_BRIA = 0x00000001;
    /**
     * Descriptor indicating capability of making calls.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getCapabilityId()}.
     */
    public static final int PARTICIPANT_CAPABILITY_CALL = 0x00000002;
    /**
     * Descriptor indicating capability of displaying video.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getCapabilityId()}.
     */
    public static final int PARTICIPANT_CAPABILITY_VIDEO = 0x00000004;
    /**
     * Descriptor indicating capability of sharing content to other participants.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getCapabilityId()}.
     */
    public static final int PARTICIPANT_CAPABILITY_SHARE = 0x00000008;
    /**
     * Descriptor indicating capability of chatting.
     * <p>
     * Possible value for {@link VccsConference.ParticipantStatus#getCapabilityId()}.
     */
    public static final int PARTICIPANT_CAPABILITY_CHAT = 0x00000010;
    /**
     * Descriptor indicating a participant has just been added or has joined the conference.
     */
    public static final int PARTICIPANT_CHANGE_TYPE_ADD = 0;
    /**
     * Descriptor indicating a participant has just updated their details.
     */
    public static final int PARTICIPANT_CHANGE_TYPE_UPDATE = 1;
    /**
     * Descriptor indicating the participant list needs to be queried.
     */
    public static final int PARTICIPANT_CHANGE_TYPE_QUERY = 2;

    /**
     * Create an account. The password is not required.
     * 
     * @param username The username. "username" is the user name portion of the user's web username.
     * @param domain The domain. "domain" is the domain portion of the user's web username
     * @param server The server.
     * @param isInternal
     * @return A new instance of SimpleVccsAccount.
     */
    @NonNull
    public SimpleVccsAccount createAccount(@NonNull String username, @NonNull String domain,
            @NonNull String server, boolean isInternal);

    /**
     * Create an account, providing username and password for authentication.
     * 
     * @param username The username. "username" is the user name portion of the user's web
     *            username.
     * @param password The password.
     * @param domain The domain. "domain" is the domain portion of the user's web username
     * @param server (Optional) The server.
     * @param proxy (Optional) Proxy server used to connect to the Internet.
     * @param displayName (Optional) The display name.
     * @param isInternal
     * @return A new instance of SimpleVccsAccount.
     */
    @NonNull
    public SimpleVccsAccount createAccount(@NonNull String username, @NonNull String password,
            @NonNull String domain, @Nullable String server, @Nullable String proxy,
            @Nullable String displayName, boolean isInternal);

    /**
     * Add a previously created account (using {@link #createAccount}) into the list of accounts.
     * <p>
     * When an {@code account} is added, you can specify whether it should be added in an enabled or
     * disabled state, by using {@code isEnabled}.
     * 
     * @param account The account that is to be added to the list.
     * @param isEnabled If {@code true}, the added account will be in an enabled state.
     * @return The id of {@code account} in the accounts table.
     */
    public int addAccount(@NonNull SimpleVccsAccount account, boolean isEnabled);

    /**
     * Enable a previously added account (using {@link #addAccount(SimpleVccsAccount, boolean)}).
     * 
     * @param accountId The id, in the accounts table, of the account to be enabled.
     * @return The updated account or {@code null} if account not in list.
     */
    @Nullable
    public SimpleVccsAccount enableAccount(int accountId);

    /**
     * Disable a previously added account (using {@link #addAccount(SimpleVccsAccount, boolean)}).
     * 
     * @param accountId The id, in the accounts table, of the account to be disabled.
     * @return The updated account or {@code null} if account not in list.
     */
    @Nullable
    public SimpleVccsAccount disableAccount(int accountId);

    /**
     * Get a SimpleVccsAccount from table.
     * 
     * @param accountId The id, in the accounts table, of the account to get
     * @return A SimpleVccsAccount instance, or {@code null}.
     */
    @Nullable
    public SimpleVccsAccount getAccount(int accountId);

    /** Applies the account's settings again, enabling it right away when asked. */
    @Nullable
    public SimpleVccsAccount updateAccount(int accountId, boolean applyImmediately);

    /**
     * Remove a previously added account (using {@link #addAccount(SimpleVccsAccount, boolean)})
     * from the list of accounts.
     * 
     * @param accountId The id, in the accounts table, of the account to be removed.
     * @return The removed account, or {@code null}.
     */
    @Nullable
    public SimpleVccsAccount removeAccount(int accountId);

    /**
     * Parse a collaboration link.
     *
     * @param collabDataString
     * @return The parsed result, or null.
     */
    @Nullable
    public SipVccsAccountApi.CrackVCCSURLResult parseLink(@Nullable String collabDataString);

    /**
     * Handle the passed {@code link} internally and act accordingly.
     *
     * @param link The link to handle internally.
     *
     * @return true if the link has been handled.
     */
    public boolean handleInterceptedUrl(String link, Uri intentUri, @StringRes int titleResId,
            @StringRes int messageResId, @StringRes int cancelResId);

    /**
     * Reports availability as a plain boolean. isFeatureEnabled() is a separate check for whether
     * the feature was turned on.
     */
    public boolean isAvailable();

    /**
     * This is the read side of networkMute(boolean). Observers learn of changes through
     * ICollaborationObserver#onNetworkMuteChanged().
     */
    public boolean isNetworkMuted();
    
    /**
     * Determine if the passed call is a live conference (the 'mobile collaboration' call type).
     *
     * @param call
     * @return true if the passed call is a live conference, else false.
     */
    public boolean isConferenceCall(@NonNull CallData call);
    
    /**
     * Set the fact that a call is being recorded.
     *
     * @param isRec true if the call is being recorded
     * @return true if the arg was accepted, else false.
     */
    public boolean setRecordingCall(boolean isRec);
    
    /**
     * determines whether the feature was turned on
     **/
    public boolean isFeatureEnabled();
    /**
     * Determine if the conference is currently in progress.
     *
     * @return true if a live conference is currently in progress, else false.
     */
    public boolean isConferenceLive();

    /**
     * Get the conference collaboration call.
     *
     * @return A valid CallData instance if the conference call is in progress,
     *         otherwise returns {@code null}.
     */
    @Nullable
    public CallData getConferenceCall();

    /**
     * Start and stop of screen sharing are also pushed to observers through onScreenShareStarted
     * and onScreenShareStopped.
     */
    public boolean isScreenShareActive();

    /**
     * Tells whether the alternative URL requested by getScreenshareUrl(true) exists.
     */
    public boolean isAlternativeScreenshareAvailable();

    /**
     * The flag selects the alternative URL. The return value has no nullability annotation, so
     * callers should not assume it is non-null.
     */
    public String getScreenshareUrl(boolean alternative);
    
    /**
     * Get the conference being monitored.
     */
    @Nullable
    public SimpleVccsConference getMonitoredConference();
    
    /**
     * May be null. Check before reading fields such as getSipAddress() or getParticipantNumber().
     */
    @Nullable
    public VccsConference.ParticipantStatus getActiveParticipant();

    /**
     * May be null. This is the designated presenter, which can differ from getCurrentPresenter().
     */
    @Nullable
    public VccsConference.ParticipantStatus getDesignatedPresenter();

    /**
     * May be null when nobody is presenting. Changes are announced by
     * ICollaborationObserver#onPresenterInfoChanged().
     */
    @Nullable
    public VccsConference.ParticipantStatus getCurrentPresenter();
    
    /**
     * @param participantType Participant type descriptor, e.g.
     *            {@link #PARTICIPANT_TYPE_BRIA_DESKTOP},
     *            {@link #PARTICIPANT_TYPE_BRIA_MOBILE},
     *            {@link #PARTICIPANT_TYPE_BRIA_TABLET},
     *            {@link #PARTICIPANT_TYPE_DIAL_IN},{@link #PARTICIPANT_TYPE_WEB}.
     */
    @NonNull
    public List<VccsConference.ParticipantStatus> getParticipants(int participantType);

    /**
     * The boolean result reports the outcome of the request. Read the resulting state with
     * isNetworkMuted().
     */
    public boolean networkMute(boolean shouldMute);
}
