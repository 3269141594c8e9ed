package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.Buddy.EBuddyType;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyFilterType;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents.EBuddyGroupType;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Supplies buddies for a picker. The full set depends on three inputs: the session from
 * setImSession, the criteria from filterOthersBy and the availability from setAvailabilityQuery.
 */
public class BuddyPickerProvider extends AbstractFilterableListDataProvider<Buddy> {

    @Nullable
    private FilteringCriteria mFilteringCriteria;

    @Nullable
    private ImSession mImSession;

    private EBuddyFilterType mAvailability = EBuddyFilterType.ALL;

    @Override
    @NonNull
    protected List<Buddy> provideFullDataSet() {
        // Precedence is as follows. An existing session overrides any criteria. A SIP buddy, or an
        // XMPP buddy that can't group chat, yields only that buddy. Other criteria yield
        // same-account XMPP buddies. No criteria yields buddies of every type.
        final boolean filteringBuddies = mFilteringCriteria != null;
        final boolean filteringSipBuddy = filteringBuddies && mFilteringCriteria.mode == EBuddyType.SIP;
        final boolean filteringEmailBuddy = filteringBuddies && mFilteringCriteria.mode == EBuddyType.XMPP && !mFilteringCriteria.isGroupChatCapable;
        final boolean existingSession = mImSession != null;

        if (existingSession) {
            return buddiesForExistingGroupChat(mAvailability);
        }

        return (filteringSipBuddy || filteringEmailBuddy)
                ? soleBuddy(mFilteringCriteria.buddyId)
                : (filteringBuddies ? groupChatBuddies(mAvailability) : allBuddies(mAvailability));
    }

    /**
     * Returns a List with a single-item (Buddy) for the filtering criteria.
     * @return List of a single Buddy
     */
    @NonNull
    private List<Buddy> soleBuddy(String buddyId) {
        // The list always holds exactly one element, which is whatever getBuddy returns for the
        // key.
        debug("Returning sole buddy for: " + buddyId);
        final List<Buddy> ret = new ArrayList<Buddy>();
        ret.add(Controllers.get().buddy.getBuddy(buddyId));
        return ret;
    }

    @NonNull
    @Override
    protected List<Buddy> provideFilteredDataSet(@NonNull List<Buddy> fullDataSet, @NonNull String query) {
        // A buddy matches when every whitespace-separated query token is a prefix of some
        // first-name or last-name token, ignoring case. For example, "jo sm" matches "John Smith",
        // but "jo x" does not. A leading space produces an empty first query token, which is a
        // prefix of everything.
        final List<Buddy> ret = new ArrayList<>();
        for (final Buddy buddy : fullDataSet) {
            final List<String> nameTokens = getNameTokens(buddy);
            final List<String> queryTokens = getQueryTokens(query);
            boolean matches = true;
            for (final String queryToken : queryTokens) {
                boolean matchesToken = false;
                for (final String nameToken : nameTokens) {
                    if (nameToken.startsWith(queryToken)) {
                        matchesToken = true;
                        break;
                    }
                }
                if (!matchesToken) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                ret.add(buddy);
            }
        }
        return ret;
    }

    /**
     * Returns a List of all Buddies that are eligible for group chat from a specified existing ImSession.
     * Remember that a buddy that is able to chat with an existing session needs to share the same domain as the
     * session, and also is not an existing member of the group chat session.
     *
     * @param availability Availability from which to filter buddies
     * @return List of all Buddies eligible for group chat with a certain ImSession
     */
    @NonNull
    private List<Buddy> buddiesForExistingGroupChat(EBuddyFilterType availability) {
        // Entries are removed from the returned list itself, so getListOfBuddies must hand back a
        // modifiable list.
        List<Buddy> buddies = Controllers.get().buddy.getListOfBuddies(EBuddyType.XMPP, EBuddyGroupType.ALL, availability);
        if (mImSession != null) {
            final Iterator<Buddy> iterator = buddies.iterator();
            while (iterator.hasNext()) {
                final Buddy buddy = iterator.next();
                if (!isEligibleForGroupChatFromExistingSession(buddy, mImSession)) {
                    iterator.remove();
                }
            }
        }
        return buddies;
    }

    /**
     * Returns a List of all XMPP Buddies, filtered by availability type
     * and by eligibility for group chat.
     *
     * @param filterType Availability filter type
     * @return List of all XMPP Buddies for the filter type that are eligible for group chat
     */
    @NonNull
    private List<Buddy> groupChatBuddies(@NonNull EBuddyFilterType filterType) {
        debug("Getting group chat buddies");
        // Entries are removed in place, as in buddiesForExistingGroupChat.
        final List<Buddy> buddies = Controllers.get().buddy.getListOfBuddies(EBuddyType.XMPP, EBuddyGroupType.ALL, filterType);
        final Iterator<Buddy> iterator = buddies.iterator();
        while (iterator.hasNext()) {
            final Buddy buddy = iterator.next();
            if (!isEligibleForGroupChat(buddy)) {
                iterator.remove();
            }
        }
        return buddies;
    }

    @NonNull
    private List<Buddy> allBuddies(EBuddyFilterType filterType) {
        debug("Retrieving all buddies");
        return Controllers.get().buddy.getListOfBuddies(EBuddyType.ALL, EBuddyGroupType.ALL, filterType);
    }

    @IFilterableDataProvider.RefilteringNeeded
    public void setAvailabilityQuery(EBuddyFilterType availability) {
        // Every other value is stored and applies to all three loaders.
        if (availability == EBuddyFilterType.REQUESTS) {
            throw new IllegalArgumentException("Requests are not supported! They shouldn't even be a part of EBuddyFilterType!");
        }
        mAvailability = availability;
    }

    /**
     * A buddy is eligible only with a non-empty account equal to the criteria's account. Without
     * criteria, debug builds throw and other builds accept every buddy.
     */
    private boolean isEligibleForGroupChat(@NonNull final Buddy buddy) {
        boolean eligible = true;
        if (mFilteringCriteria == null) {
            if (ClientConfig.get().isDebugMode()) {
                throw new RuntimeException("Do not call isEligibleForGroupChat() without a valid FilteringCriteria!");
            }
            return true;
        }

        if (TextUtils.isEmpty(buddy.getAccount())) {
            debug(buddy.getImAddress() + " has no account ID");
            eligible = false;
        } else if (!TextUtils.equals(mFilteringCriteria.accountId, buddy.getAccount())) {
            debug(buddy.getImAddress() + " does not match the account specified: " + mFilteringCriteria.accountId);
            eligible = false;
        }
        return eligible;
    }

    /**
     * Verifies whether a certain buddy is eligible to be part of a certain Group session. In
     * order to be eligible the buddy cannot be the session's remote party or our own account,
     * has to share the same domain as the session and cannot already be a current member of that Group chat.
     *
     * @param buddy Buddy to analyze if eligible for group chat
     * @param imSession Group ImSession to check
     * @return Whether can be added to that group chat
     */
    private boolean isEligibleForGroupChatFromExistingSession(@NonNull final Buddy buddy, @NonNull final ImSession imSession) {
        boolean eligible = true;

        if (imSession == null) {
            if (ClientConfig.get().isDebugMode()) {
                throw new RuntimeException("Do not call isEligibleForGroupChat() without a valid ImSession!");
            }
            return true;
        }

        // The checks run in this order: not the remote party, not our own address, has an '@',
        // same domain as the session, and not already a participant.
        final String myAccount = ImpsUtils.getAddressWithDomain(imSession.getAccount());

        if (buddy.getImAddress().equals(imSession.getRemoteAddress()) || buddy.getImAddress().equals(myAccount)) {
            eligible = false;
        } else {
            // Buddy's domain needs to be the same as our domain (user's domain)
            final int indexOfDomain = buddy.getImAddress().indexOf('@');
            if (indexOfDomain != -1) {
                final String myDomain = ImpsUtils.removePortFromDomain(imSession.getDomain());
                // The domain is everything after the first '@'. Both sides pass through
                // removePortFromDomain before they are compared.
                final String buddyDomain = ImpsUtils.removePortFromDomain(buddy.getImAddress().substring(indexOfDomain + 1));

                if (TextUtils.equals(myDomain, buddyDomain)) {
                    if (imSession.isInParticipants(buddy.getImAddress())) {
                        eligible = false;
                    }
                } else {
                    eligible = false;
                }
            } else {
                eligible = false;
            }
        }

        return eligible;
    }

    @NonNull
    private List<String> getNameTokens(@NonNull final Buddy buddy) {
        // First and last name must be non-null here. A name with no whitespace gives a single
        // token.
        final String[] splitFirstNames = buddy.getFirstName().toLowerCase().split("\\s+");
        final String[] splitLastNames = buddy.getLastName().toLowerCase().split("\\s+");

        final List<String> nameTokens = new ArrayList<String>();
        nameTokens.addAll(Arrays.asList(splitFirstNames));
        nameTokens.addAll(Arrays.asList(splitLastNames));
        return nameTokens;
    }

    @NonNull
    private List<String> getQueryTokens(@NonNull final String query) {
        final String[] splitQuery = query.toLowerCase().split("\\s+");
        return new ArrayList<String>(Arrays.asList(splitQuery));
    }

    /**
     * The criteria are read from the buddy once, at this call.
     */
    public void filterOthersBy(@NonNull Buddy buddy) {
        debug("Filtering all buddies by: " + buddy.getImAddress());
        mFilteringCriteria = new FilteringCriteria(buddy);
    }

    public void stopFiltering() {
        debug("No longer filtering all buddies");
        mFilteringCriteria = null;
    }

    /**
     * Returns this so calls can be chained. Passing null falls back to criteria-based or
     * unfiltered loading.
     */
    public BuddyPickerProvider setImSession(@Nullable ImSession imSession) {
        this.mImSession = imSession;
        return this;
    }

    private class FilteringCriteria {

        private EBuddyType mode;
        private String accountId;
        private boolean isGroupChatCapable;
        private String buddyId;

        FilteringCriteria(Buddy buddy) {
            this.mode = buddy.getBuddyType();
            this.accountId = buddy.getAccount();
            this.isGroupChatCapable = ImpsUtils.isGroupChatCapable(buddy);
            this.buddyId = ImpsUtils.getBuddyKey(buddy);
        }
    }

    private void debug(final String message) {
        if (ClientConfig.get().isDebugMode()) {
            Log.d(BuddyPickerProvider.class.getSimpleName() + "-DEBUG", message);
        }
    }
}
