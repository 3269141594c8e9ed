/*
 * Supplies the XMPP buddies for a picker and narrows them by a typed name query.
 * provideFullDataSet asks the buddy controller for every XMPP buddy in all groups, filtered by the
 * availability chosen through setAvailabilityQuery. When an ImSession is set, it then drops
 * buddies that cannot be invited into that session. provideFilteredDataSet keeps buddies whose
 * first or last name words start with every word of the query. Both setters change the shared
 * fields that these two methods read, and neither setter rebuilds a list itself.
 */
package com.lanvino.common.uireusable.dataprovider;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

// Provides the XMPP buddy list for a buddy picker, optionally limited to buddies that can be added to a group chat.
public class XmppPickerProvider extends AbstractFilterableListDataProvider<Buddy> {
    /**
     * The IntDef is source-only, so lint checks that arguments are ALL or ONLINE but nothing
     * enforces it at run time; that is why resolveBuddyFilterType still throws on other values.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ALL, ONLINE})
    @interface BuddyAvailability {}
    public static final int ALL = 0;
    public static final int ONLINE = 1;

    @BuddyAvailability
    private int mAvailability = ALL;
    /**
     * When non-null, the full data set is limited to buddies eligible to join this session; null
     * means no eligibility filtering.
     */
    @Nullable
    private ImSession mImSession;

    public XmppPickerProvider(@Nullable final ImSession imSession) {
        mImSession = imSession;
    }

    public XmppPickerProvider() { this(null); }

    @IFilterableDataProvider.RefilteringNeeded
    public void setImSession(@Nullable final ImSession imSession) {
        mImSession = imSession;
    }

    @IFilterableDataProvider.RefilteringNeeded
    public void setAvailabilityQuery(@BuddyAvailability int availability) {
        // The value is stored unchecked, so an out-of-range value is only rejected when
        // provideFullDataSet next calls resolveBuddyFilterType.
        mAvailability = availability;
    }

    @NonNull
    @Override
    protected List<Buddy> provideFullDataSet() {
        final IBuddyCtrlEvents.EBuddyFilterType filterType = resolveBuddyFilterType();
        List<Buddy> retSet = Controllers.get().buddy.getListOfBuddies(Buddy.EBuddyType.XMPP, IBuddyCtrlEvents.EBuddyGroupType.ALL, filterType);

        // okay so the above is the full data set, but since we're here conditionally, if we're sharing then remove non-eligible buddies
        if(mImSession != null) {
            // Removing through the iterator, rather than through the list, avoids a
            // ConcurrentModificationException while walking it; the list returned by
            // getListOfBuddies is edited in place.
            final Iterator<Buddy> buddyIterator = retSet.iterator();

            while(buddyIterator.hasNext()) {
                final Buddy thisBuddy = buddyIterator.next();
                if(!isEligibleForGroupChat(thisBuddy)) {
                    buddyIterator.remove();
                }
            }
        }

        return retSet;
    }

    @NonNull
    @Override
    protected List<Buddy> provideFilteredDataSet(@NonNull final List<Buddy> unfilteredList, @NonNull final String query) {
        final List<Buddy> retList = new ArrayList<>();

        // The filter logic is pretty simple: take the query string, remove whitespace, split into substrings.
        // Then, for each substring, check it against first / last names of buddies. If all substrings
        // match, there is a match!

        for(Buddy thisBuddy : unfilteredList) {
            // Name tokens are the lowercased first-name words followed by the last-name words, so
            // matching ignores case.
            final List<String> nameTokens = getNameTokens(thisBuddy);
            // Splitting an empty query yields one empty token, and an empty token is a prefix of
            // every name token, so an empty query keeps every buddy; a query with leading spaces
            // likewise gains an empty token that always matches.
            final List<String> queryTokens = getQueryTokens(query);

            boolean tokensMatched = true;
            tokenChecking:
            for(String thisQueryToken : queryTokens) {
                boolean foundCurrent = false;

                for(String thisNameToken : nameTokens) {
                    // This is a prefix match: the query "jo sm" keeps John Smith because "john"
                    // starts with "jo" and "smith" starts with "sm", but it drops John Brown
                    // because no token starts with "sm".
                    if(thisNameToken.startsWith(thisQueryToken)) {
                        foundCurrent = true;
                        break;
                    }
                }

                if(!foundCurrent) {
                    tokensMatched = false;
                    // One unmatched query token rejects the buddy, so the remaining tokens are not
                    // checked.
                    break tokenChecking;
                }
            }

            if(tokensMatched) {
                retList.add(thisBuddy);
            }
        }

        return retList;
    }

    @NonNull
    private IBuddyCtrlEvents.EBuddyFilterType resolveBuddyFilterType() {
        final IBuddyCtrlEvents.EBuddyFilterType filterType;

        if(mAvailability == ALL) {
            filterType = IBuddyCtrlEvents.EBuddyFilterType.ALL;
        } else if(mAvailability == ONLINE) {
            filterType = IBuddyCtrlEvents.EBuddyFilterType.ONLINE;
        } else {
            throw new RuntimeException("Invalid filter type integer provided!");
        }

        return filterType;
    }

    /**
     * Rejects, in this order, the session's remote address, our own account address, an address
     * with no '@', an address whose part after '@' differs from the session domain once both pass
     * through removePortFromDomain, and anyone isInParticipants reports; everything else is
     * eligible.
     */
    private boolean isEligibleForGroupChat(@NonNull final Buddy buddy) {
        final boolean retBool;

        // provideFullDataSet only calls this when mImSession is set, so this branch is reached
        // only by a call made without that check.
        if(mImSession == null) {
            if(ClientConfig.get().isDebugMode()) {
                throw new RuntimeException("Do not call isEligibleForGroupChat() without a valid ImSession!");
            } else {
                retBool = true; // Outside debug mode, treat the buddy as eligible
            }
        } else {
            final String ourJid = ImpsUtils.getAddressWithDomain(mImSession.getAccount());

            if(buddy.getImAddress().equals(mImSession.getRemoteAddress()) ||
                    buddy.getImAddress().equals(ourJid)) {
                retBool = false;
            } else {
                final int domainStartIndex = buddy.getImAddress().indexOf('@');

                if(domainStartIndex == -1) {
                    retBool = false;
                } else {
                    final String myDomain = ImpsUtils.removePortFromDomain(mImSession.getDomain());
                    final String buddyDomain = ImpsUtils.removePortFromDomain(
                            buddy.getImAddress().substring(domainStartIndex + 1));

                    // TextUtils.equals treats two nulls as equal and a null against a non-null as
                    // different.
                    if(!TextUtils.equals(myDomain, buddyDomain)) {
                        retBool = false;
                    } else {
                        retBool = !mImSession.isInParticipants(buddy.getImAddress());
                    }
                }
            }
        }

        return retBool;
    }

    @NonNull
    private List<String> getNameTokens(@NonNull final Buddy buddy) {
        final String[] firstSplit = buddy.getFirstName().toLowerCase().split("\\s+");
        final String[] lastSplit = buddy.getLastName().toLowerCase().split("\\s+");
        final List<String> retList = new ArrayList<>();
        retList.addAll(Arrays.asList(firstSplit));
        retList.addAll(Arrays.asList(lastSplit));
        return retList;
    }

    @NonNull
    private List<String> getQueryTokens(@NonNull final String query) {
        final String[] querySplit = query.toLowerCase().split("\\s+");
        return new ArrayList<>(Arrays.asList(querySplit));
    }
}
