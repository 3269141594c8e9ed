/*
 * Static helpers for the instant messaging and presence layer. They split and rebuild addresses
 * (user part, domain, port, "sip:" prefix, resource) and build string keys for IM sessions, group
 * chats and buddies. They also translate numeric XMPP and SIP presence and status codes to the UI
 * presence enum and back. Process-wide concurrent maps hold shared state: group chat servers
 * learned per domain, cached room participants, remote-sync flags per account nickname and one
 * XmppRoster per account id. A lookup returns null, false or its input until the matching store
 * call (onLearnGroupChatSupport, cacheParticipant, setRemoteSyncForAcc, createXmppRoster) has run.
 * The group chat builders at the end start sessions through the IM controller and either queue
 * invites or send them, depending on whether the room exists on the server yet.
 */
package com.lanvino.common.controller.im;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.im.ImSession.ESessionType;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.presence.Presence.EPresenceStatus;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.rendator.sdk.SipInstantMessage;
import com.rendator.sdk.XmppApiRoster;
import com.rendator.sdk.XmppRoster;

import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import static com.lanvino.common.controller.im.ImSession.ESessionType.eIM;
import static com.lanvino.common.controller.im.ImSession.ESessionType.eSMS;
import static com.lanvino.common.controller.settings.EAccSetting.Domain;
import static com.lanvino.common.controller.settings.EAccSetting.IsIMPresence;
import static com.lanvino.common.controller.settings.EAccSetting.IsSMS;
import static com.lanvino.common.controller.settings.EAccSetting.Nickname;
import static com.lanvino.common.controller.settings.EAccSetting.RemoteSyncEnabled;
import static com.lanvino.common.controller.settings.EAccSetting.UserName;
import static com.lanvino.common.controller.settings.ESetting.FeatureImps;
import static com.lanvino.common.controller.settings.ESetting.ImPresence;
import static com.lanvino.common.controller.settings.ESetting.Sms;

/**
 * Holds only static members, so every map below is shared by all callers in the process and kept
 * in concurrent maps for access from several threads.
 */
public class ImpsUtils {

    private static final String LOG_TAG = ImpsUtils.class.getSimpleName();

	/**
	 * Both sentinels are -1, which cannot match any activity pair tested in
	 * getXmppUIPresenceStatusFromJni, since all of those codes are positive.
	 */
	public final static int EXmppGeneralUserActivityNone = -1;
	public final static int EXmppSpecificUserActivityNone = -1;

	// Xmpp Connection and general errors
	public final static int EXmppConnNoError = 1;
    /**
     * Each code is the previous one plus one, so the chain runs from 1 (no error) to 16
     * (authentication failed); inserting a constant in the middle shifts every value after it.
     */
    public final static int EXmppNoHandlerSet = EXmppConnNoError + 1;
    public final static int EXmppConnIoError = EXmppNoHandlerSet + 1;
    public final static int EXmppDnsError = EXmppConnIoError + 1;
    public final static int EXmppHostNotFound = EXmppDnsError + 1;
    public final static int EXmppConnectionRefused = EXmppHostNotFound + 1;
    public final static int EXmppAlreadyEnabled = EXmppConnectionRefused + 1;
    public final static int EXmppNotEnabled = EXmppAlreadyEnabled + 1;
    public final static int EXmppAlreadyConnected = EXmppNotEnabled + 1;
    public final static int EXmppConnNotConnected = EXmppAlreadyConnected + 1;
    public final static int EXmppConnParseError = EXmppConnNotConnected + 1;
    public final static int EXmppConnStreamError = EXmppConnParseError + 1;
    public final static int EXmppConnTlsFailed = EXmppConnStreamError + 1;
    public final static int EXmppConnCompressionFailed = EXmppConnTlsFailed + 1;
    public final static int EXmppConnNoSupportedAuth = EXmppConnCompressionFailed + 1;
    public final static int EXmppConnAuthenticationFailed = EXmppConnNoSupportedAuth + 1;

    /**
     * Together with the package-private constants further down, these fill 0 to 8 without gaps:
     * None 0, NonePendingOut 1, NonePendingIn 2, NonePendingInOut 3, To 4, ToPendingIn 5, From 6,
     * FromPendingOut 7, Both 8.
     */
    public final static int EXmppSubscriptionNone = 0;
    public final static int EXmppSubscriptionNonePendingOut = EXmppSubscriptionNone + 1;
    public final static int EXmppSubscriptionFrom = 6;

    public final static int EXmppSubscriptionTo = 4;
    public final static int EXmppSubscriptionBoth = 8;

	/**
	 * The S10n chain yields the same numbers as the EXmppSubscription set, for example S10nToIn is
	 * 5 like EXmppSubscriptionToPendingIn and S10nBoth is 8; isSubscribed tests against this
	 * chain.
	 */
	public final static int S10nNone = 0;
	
    final static int S10nNoneOut = S10nNone + 1;
    final static int S10nNoneIn = S10nNoneOut + 1;
    final static int S10nNoneOutIn = S10nNoneIn + 1;
	
    final static int S10nTo = S10nNoneOutIn + 1;
    final static int S10nToIn = S10nTo + 1;
    final static int S10nFrom = S10nToIn + 1;
    final static int S10nFromOut = S10nFrom + 1;
    public final static int S10nBoth = S10nFromOut + 1;

	/**
	 * Derived from EXmppSubscriptionFrom and EXmppSubscriptionTo, so changing 6 or 4 above moves
	 * FromPendingOut (7) and ToPendingIn (5) with them.
	 */
	final static int EXmppSubscriptionNonePendingIn = 2;
    final static int EXmppSubscriptionNonePendingInOut = EXmppSubscriptionNonePendingIn + 1;
    final static int EXmppSubscriptionFromPendingOut = EXmppSubscriptionFrom + 1;
    final static int EXmppSubscriptionToPendingIn = EXmppSubscriptionTo + 1;
    /**
     * Presence status codes start at 2000 (PendingAuthorization 2000, NotAuthorized 2001,
     * Indeterminate 2002), far above the subscription values 0 to 8.
     */
    final static int EXmppPresenceStatusPendingAuthorization = 2000;
    final static int EXmppPresenceStatusNotAuthorized = EXmppPresenceStatusPendingAuthorization + 1;
    final static int EXmppPresenceStatusIndeterminate = EXmppPresenceStatusNotAuthorized + 1;
	
    /**
     * Gate read by getGroupChatServer; while it is false no server is reported, so
     * isGroupChatCapable returns false for every buddy.
     */
    private static boolean GROUP_CHAT_SUPPORTED = true;

	/**
	 * Domain without port mapped to its group chat server; filled by onLearnGroupChatSupport and
	 * read by getGroupChatServer.
	 */
	private static ConcurrentHashMap<String, String> mGroupChatSupports = new ConcurrentHashMap<String, String>();
    /**
     * Key is room plus "/" plus resource, value is the participant address; written by
     * cacheParticipant and read by getJidForRoomFromCache.
     */
    private static ConcurrentHashMap<String, String> mResourceNameMap = new ConcurrentHashMap<String, String>();
	/**
	 * Account nickname mapped to its RemoteSyncEnabled value as captured by setRemoteSyncForAcc; a
	 * missing entry reads as false.
	 */
	private static ConcurrentHashMap<String, Boolean> mRemoteSyncAccMap = new ConcurrentHashMap<>();
    /**
     * Account id mapped to its roster; the first roster stored for an id stays until
     * removeXmppRoster drops it.
     */
    private static ConcurrentHashMap<String, XmppRoster> mXmppAccRoster = new ConcurrentHashMap<>();
	
	/**
	 * Null until the first presence translation needs it, then cached for the life of the process,
	 * so a later settings change is not seen here.
	 */
	private static Boolean mGenbandEnabled;

    /**
     * Shared generator for the random middle part of broadcast ids.
     */
    private static Random sRand = new Random();

	/**
	 * Categories returned by getSipImErrorType for SIP response codes.
	 */
	public enum EImErrorType {eNoError, eNotFound, eNotImplemented, eClientError,  eServerError, eGlobalFailure}
	
	public static String removeDomainFromAddress(String address) {
		String out = address;
		if (TextUtils.isEmpty(address)) {
			return out;
		}
		if (address.contains("@")) {
			out = address.substring(0, address.indexOf("@"));
		}
		return out;
	}
	
	public static String getDomainFromAddress(String address)
	{
		return getDomainFromAddress(address, false);
	}
	
	/**
	 * Returns the text after the first '@', or "" when the address is null, empty or has no '@';
	 * with removePort, "user@host:5060" gives "host" instead of "host:5060".
	 */
	public static String getDomainFromAddress(String address, boolean removePort) {
		String out = "";
	    if (TextUtils.isEmpty(address)) {
	        return out;
	    }
	    if (address.contains("@")) {
            out = address.substring(address.indexOf("@") + 1, address.length());
            if (removePort) {
                out = removePortFromDomain(out);
	        }
	    }
	    return out;
	}

    public static String getAddressWithDomain(@NonNull String address, @NonNull String domain) {
        return String.format("%s@%s", removeDomainFromAddress(address), domain);
    }

    /**
     * Joins the account's UserName and Domain settings as stored, so a port in Domain stays in the
     * result.
     */
    public static String getAddressWithDomain(@NonNull Account account) {
        return String.format("%s@%s", account.getStr(UserName), account.getStr(Domain));
    }

    /**
     * Cuts at the first ':', so "host:5060" gives "host" and a domain without ':' is returned as
     * is.
     */
    public static String removePortFromDomain(@NonNull String domain) {
        if (domain.contains(":")) {
            return domain.substring(0, domain.indexOf(":"));
        }
        return domain;
    }
	
	/**
	 * A non-null room wins over every other input and gives "accId|room"; otherwise the key is
	 * accId, the remote user part, otherAddress and the session type ordinal, joined by '|'.
	 */
	static String getGroupChatSessionKey(String accId, String remoteAddress, String otherAddress, ESessionType sessionType, String aRoom)
	{
		if (aRoom != null)
			return String.format("%s|%s", accId, aRoom);
		String shortRemote = removeDomainFromAddress(remoteAddress);
		// For SMS only the last 7 characters of the remote user part are kept, e.g. "+15551234567"
		// becomes "1234567"; shorter numbers are used whole.
		if (sessionType.ordinal() == ESessionType.eSMS.ordinal())
		{
            int numberOfDigitisForIdentification = 7;
			if (shortRemote.length() > numberOfDigitisForIdentification)
				shortRemote = shortRemote.substring(shortRemote.length() - numberOfDigitisForIdentification);
		}
		return String.format(Locale.CANADA, "%s|%s|%s|%d", accId, shortRemote, otherAddress, sessionType.ordinal());
	}

    /**
     * A non-null room gives "accId|room"; otherwise the key is accId, the remote user part and the
     * type ordinal, so IM and SMS with the same peer get different keys.
     */
    public static String getImSessionKey(String accId, String remoteAddress, ESessionType sessionType, String room)
	{
		if (room != null)
			return String.format("%s|%s", accId, room);
		String shortRemote = removeDomainFromAddress(remoteAddress);
		// SMS keeps the last 10 characters, so "+15551234567" (12 characters) becomes "5551234567"
		// and "5551234567" (exactly 10) stays as is; both then give the same key.
		if (sessionType == eSMS)
		{
            int numberOfDigitisForIdentification = 10;
			if (shortRemote.length() > numberOfDigitisForIdentification)
				shortRemote = shortRemote.substring(shortRemote.length() - numberOfDigitisForIdentification);
		}
		// A fixed locale keeps the %d digits independent of the device locale.
		return String.format(Locale.CANADA, "%s|%s|%d", accId, shortRemote, sessionType.ordinal());
	}

    /**
     * Uses the session's own account, address, type and room, so the key matches the one built
     * when the session was created from the same values.
     */
    public static String getImSessionKey(@NonNull ImSession session) {
        return getImSessionKey(session.getAccountId(), session.getRemoteAddress(),
                session.getSessionType(), session.getMUCRoom());
    }

    /**
     * Always eIM with no room, giving the key of the buddy's one-to-one IM session.
     */
    public static String getImSessionKey(@NonNull Buddy buddy) {
        return getImSessionKey(buddy.getAccount(), buddy.getImAddress(), eIM, null);
    }

    /**
     * Case-sensitive check, so an address starting with "SIP:" still gets "sip:" added.
     */
    public static String toSipAddress(@NonNull String addr) {
        if (!addr.startsWith("sip:")) {
            return "sip:" + addr;
        }
        return addr;
    }

    /**
     * Removes only a leading lowercase "sip:"; the rest of the address is untouched.
     */
    public static String unSipAddress(@NonNull String addr) {
        if (addr.startsWith("sip:")) {
            return addr.substring("sip:".length());
        }
        return addr;
    }
	
	/**
	 * Drops everything up to and including the first "sip:" and one trailing '>', e.g.
	 * "<sip:user@host>" gives "user@host".
	 */
	static String cleanupUri(@NonNull String uri) {
        String outUri = uri.trim();

        if (uri.contains("sip:"))
            outUri = uri.substring(uri.indexOf("sip:") + 4, uri.length());
        if (outUri.endsWith(">")) {
            outUri = outUri.substring(0, outUri.lastIndexOf(">"));
        }
        return outUri;
    }

	/**
	 * Removes the "tel:+" or "<tel:+" prefix up to the '+', e.g. "tel:+15551234567" gives
	 * "15551234567"; a closing '>' after the number is kept.
	 */
	static String removeExtraStrFromAddress(@NonNull String address) {
		if (address.startsWith("<tel:+") || address.startsWith("tel:+")) {
			int startFrom = address.indexOf("+") + 1;
			if (startFrom > 0) {
				address = (String) address.subSequence(startFrom, address.length());
			}
		}
		return address;
	}

	/**
	 * Concatenates the identity hash of the account's phone object, the message handle and the
	 * current millis as decimal text with no separator.
	 */
	static String getSipMsgUniqueId(@NonNull SipInstantMessage msg) {
		//one more unique id:
		long phoneId = System.identityHashCode(msg.getApi().getAccount().getPhone());
		return "" + phoneId + msg.handle() + System.currentTimeMillis();
	}

    /**
     * Creates unique message id for broadcast message.
     * It contains current time in millis
     * @param prefix prefix id
     * @param id middle part of the id; a random four-digit number is used when empty
     * @return unique id for broadcast message
     */
    static String getBroadcastUniqueId(@NonNull String prefix, String id) {
        // nextInt(9000) + 1000 ranges over 1000 to 9999, so a generated middle part always has
        // four digits, e.g. prefix "bc" with empty id may give "bc:4821:" followed by the millis.
        return String.format("%s:%s:%d", prefix,
                (TextUtils.isEmpty(id) ? String.valueOf(sRand.nextInt(9000) + 1000) : id),
                System.currentTimeMillis());
    }

	/**
	 * Strips an XMPP resource after the first '/', e.g. "user@host/phone" gives "user@host";
	 * addresses without '/' are returned unchanged.
	 */
	public static String getRemoteAddress(@NonNull String address) {
		String ret = address;
		
		if (address.contains("/")) {
			ret = address.substring(0, address.indexOf("/"));
		}
		
		return ret; 
	}
	
	/**
	 * 404 and 501 are tested before their ranges so they get their own types; e.g. 486 gives
	 * eClientError and 503 gives eServerError, while codes below 400 or from 700 up give eNoError.
	 */
	static EImErrorType getSipImErrorType(int status)
	{
		EImErrorType error = EImErrorType.eNoError;
		if (status == 404)
			error = EImErrorType.eNotFound;
		else if (status == 501)
			error = EImErrorType.eNotImplemented;
		else if ((status >= 400) && (status < 500))
			error = EImErrorType.eClientError;
		else if ((status >= 500) && (status < 600))
			error = EImErrorType.eServerError;
		else if ((status >= 600) && (status < 700))
			error = EImErrorType.eGlobalFailure;

		return error;
	}
	
	/**
	 * Stores the server under the domain with its port removed. A null confServer falls back to
	 * "conference." plus that domain, so "example.com:5222" with null stores
	 * "conference.example.com". An existing entry is replaced only when override is true;
	 * otherwise the first learned server stays. domainName must not be null, since indexOf is
	 * called on it.
	 */
	static void onLearnGroupChatSupport(String domainName, String confServer, boolean override)
	{
		Log.i(LOG_TAG, "OnLearnGroupChatSupport n: " + domainName + " " + confServer + " " + override);
        String domain = domainName;
		int idx = domainName.indexOf(":");
		if (idx > -1)
		{
			domain = domainName.substring(0, idx);
		}
		String mucServer = confServer;
		if (mucServer == null)
			mucServer = "conference." + domain;
		Log.i(LOG_TAG, "d: " + domain + " s: " + mucServer);
		if (mGroupChatSupports.containsKey(domain)) {
			if (override) {
				mGroupChatSupports.remove(domain);
                mGroupChatSupports.put(domain, mucServer);
			}
		} else {
			mGroupChatSupports.put(domain, mucServer);
		}
			
	}
	
	/**
	 * Strips the port the same way onLearnGroupChatSupport does, so "example.com:5222" finds the
	 * entry stored for "example.com"; returns null when the gate is off or nothing was learned for
	 * that domain.
	 */
	public static String getGroupChatServer(String domainName)
	{
		String server = null;
		
		if (GROUP_CHAT_SUPPORTED) {
            String domain = domainName;
			int idx = domainName.indexOf(":");
			if (idx > -1)
				domain = domainName.substring(0, idx);
			
			Log.i(LOG_TAG, "getGroupChatServer for " + domain + " (" + domainName + "): " + mGroupChatSupports.containsKey(domain) +  "; server: " + mGroupChatSupports.get(domain));
			if (!mGroupChatSupports.isEmpty()) {
				if (mGroupChatSupports.containsKey(domain)) {
					server = mGroupChatSupports.get(domain); 
				}
			}
		}
		return server;
	}

    /**
     * Checks whether {@code buddy} can be added to group chat, i.e. whether a group chat
     * server is known for the domain of its im address.
     * @param buddy to check support for group chat
     * @return true - is buddy can be added to group chat, otherwise false
     */
    public static boolean isGroupChatCapable(@NonNull Buddy buddy) {
        // The port is already removed here; an address without '@' yields "", which finds a server
        // only if one was learned for an empty domain.
        String domain = getDomainFromAddress(buddy.getImAddress(), true);
        return getGroupChatServer(domain) != null;
    }

    /**
     * Returns the participant cached under room plus "/" plus jid, otherwise the given jid
     * unchanged; jid here plays the part of the resource passed to cacheParticipant.
     */
    static String getJidForRoomFromCache(String mucRoom, String jid) {
		String retJid = jid;
		if (!mResourceNameMap.isEmpty()) {
			String key = mucRoom + "/" + jid;
			Log.d(LOG_TAG, "CCheck - " + key);
			if (mResourceNameMap.containsKey(key)) {
				retJid = mResourceNameMap.get(key);
				Log.d(LOG_TAG, "Found " + retJid);
			}
		}
		return retJid;
	}

    /**
     * A later call for the same room and resource replaces the participant stored earlier.
     */
    static void cacheParticipant(String mucRoom, String participant, String parResource) {
		if (mResourceNameMap.containsKey(mucRoom + "/" + parResource))
			mResourceNameMap.remove(mucRoom + "/" + parResource);
		
		mResourceNameMap.put (mucRoom + "/" + parResource, participant);
	}

    /**
     * Creates key for map, which contains pairs of key-value for all buddy's
     * @param account the name of the account to which buddy is attached
     * @param imAddress buddy's im address
     * @return formatted key
     */
    public static String getBuddyKey(String account, String imAddress) {
        return String.format("%s|%s", account, removeDomainFromAddress(imAddress));
    }

    /**
     * Creates key for contact
     * @param buddy is instance of {@link com.lanvino.common.controller.contact.buddy.Buddy}
     * @return formatted key
     */
    public static String getBuddyKey(@NonNull Buddy buddy) {
        return getBuddyKey(buddy.getAccount(), buddy.getImAddress());
    }

    /**
     * Creates a new {@link XmppRoster} for accountId unless one already exists.
     * @param accountId belongs to {@link XmppRoster}
     * @param roster used for creating the new one
     */
    public static void createXmppRoster(String accountId, XmppApiRoster roster) {
        // createRoster is called before the map check on every call; when accountId already has a
        // roster, the existing one is kept and the new one is not stored.
        mXmppAccRoster.putIfAbsent(accountId, roster.createRoster());
    }

    /**
     * Returns {@link XmppRoster} for certain account
     * @param accountId account of the roster
     * @return instance of {@link XmppRoster}
     */
    public static XmppRoster getXmppRoster(String accountId) {
        // Null when no roster was created for the id or it has been removed.
        return mXmppAccRoster.get(accountId);
    }

    /**
     * Remove {@link XmppRoster} for certain account
     * @param accountId from which XmppRoster instance removes
     */
    public static void removeXmppRoster(String accountId) {
        mXmppAccRoster.remove(accountId);
    }

    /**
     * Returns the XMPP SDK canned status code for certain presence status
     * @param aPresenceStatus for getting int code
     * @return int code
     */
    @SuppressWarnings("incomplete-switch")
    public static int getXmppSDKCannedPresenceFromUiPresence(@NonNull EPresenceStatus aPresenceStatus) {
        // eConnected and eAvailable share 0, eAway and eIdle share 2, and any status not listed,
        // such as eOffline, falls to 14. Decoding with getXmppUIPresenceStatusFromSDKCannedStatus
        // turns 2 back into eAway, so eIdle comes back as eAway.
        int xmppSDKCannedStatus;
        switch (aPresenceStatus) {
            case eConnected:
            case eAvailable: {
                xmppSDKCannedStatus = 0;
                break;
            }
            case eAppearOffline : {
                xmppSDKCannedStatus = 12;
                break;
            }
            case eAway:
            case eIdle: {
                xmppSDKCannedStatus = 2;
                break;
            }
            case eBusy: {
                xmppSDKCannedStatus = 4;
                break;
            }
            case eOnThePhone: {
                xmppSDKCannedStatus = 9;
                break;
            }
            case eOutToLunch: {
                xmppSDKCannedStatus = 5;
                break;
            }
            case eOnVacation: {
                xmppSDKCannedStatus = 6;
                break;
            }
            case eOnHoliday:
            {
                xmppSDKCannedStatus = 7;
                break;
            }
            case eOther: {
                xmppSDKCannedStatus = 15;
                break;
            }
            case eDoNotDisturb: {
                xmppSDKCannedStatus = 10;
                break;
            }
            default: {
                xmppSDKCannedStatus = 14;
                break;
            }
        }

        return xmppSDKCannedStatus;
    }

    /**
     * Returns {@link com.lanvino.common.controller.presence.Presence.EPresenceStatus}
     * from int code
     *
     * @param presence value
     * @param genUserAct value
     * @param specUserAct value
     * @return {@link com.lanvino.common.controller.presence.Presence.EPresenceStatus}
     */
    @SuppressWarnings("incomplete-switch")
    public static EPresenceStatus getXmppUIPresenceStatusFromJni(int presence, int genUserAct, int specUserAct) {
        // Only codes 0, 2, 3, 4 and 5 are recognised; 1, negatives and anything above 5 give
        // eUnknown.
        EPresenceStatus status;
        switch (presence) {
            case 0: {
                status = EPresenceStatus.eAvailable;
                // with Genband enabled, available is reported as connected
                if (isGenbandEnabled()) {
                    status = EPresenceStatus.eConnected;
                }
                break;
            }
            case 2: {
                status = EPresenceStatus.eAway;
                break;
            }
            case 3: {
                // Any activity pair not matched below, including the -1 "none" values, leaves
                // eDoNotDisturb.
                status = EPresenceStatus.eDoNotDisturb;

                // the user activity refines the "do not disturb" state
                if (genUserAct == 11 && specUserAct == 40) {
                    status = EPresenceStatus.eBusy;
                } else if (genUserAct == 8 && specUserAct == 37) {
                    status = EPresenceStatus.eOnThePhone;
                } else if (genUserAct == 2 && specUserAct == 25) {
                    status = EPresenceStatus.eOutToLunch;
                } else if (genUserAct == 6 && specUserAct == 38) {
                    status = EPresenceStatus.eOnVacation;
                } else if (genUserAct == 6 && specUserAct == 48) {
                    status = EPresenceStatus.eOnHoliday;
                }
                break;
            }

            case 4: {
                status = EPresenceStatus.eAppearOffline;
                break;
            }
            case 5: {
                status = EPresenceStatus.eOffline;
                break;
            }
            default: {
                status = EPresenceStatus.eUnknown;
                break;
            }
        }

        return status;
    }

    /**
     * Several canned codes collapse to one status (0 and 1, 2 and 3, 4 and 11, 8 and 15); 13 and
     * any value outside 0 to 15 give eUnknown.
     */
    public static EPresenceStatus getXmppUIPresenceStatusFromSDKCannedStatus(int presence) {
        EPresenceStatus status;

        switch (presence) {

            case 0:
            case 1: {
                status = EPresenceStatus.eAvailable;
                // with Genband enabled, available is reported as connected
                if (isGenbandEnabled()) {
                    status = EPresenceStatus.eConnected;
                }
                break;
            }
            case 2:
            case 3: {
                status = EPresenceStatus.eAway;
                break;
            }

            case 4: {
                status = EPresenceStatus.eBusy;
                break;
            }

            case 5: {
                status = EPresenceStatus.eOutToLunch;
                break;
            }

            case 6: {
                status = EPresenceStatus.eOnVacation;
                break;
            }
            case 7: {
                status = EPresenceStatus.eOnHoliday;
                break;
            }
            case 9: {
                status = EPresenceStatus.eOnThePhone;
                break;
            }
            case 10: {
                status = EPresenceStatus.eDoNotDisturb;
                break;
            }
            case 11: {
                status = EPresenceStatus.eBusy;
                break;
            }
            case 12: {
                status = EPresenceStatus.eAppearOffline;
                break;
            }
            case 8:
            case 15:{
                status = EPresenceStatus.eOther;
                break;
            }
            case 14: {
                status = EPresenceStatus.eOffline;
                break;
            }

            default: {
                status = EPresenceStatus.eUnknown;
                break;
            }

        }
        return status;
    }

	/**
	 * Ranks statuses for aggregation: e.g. eAppearOffline 1000 beats eDoNotDisturb 900, which
	 * beats eOnThePhone 700 and eAvailable 100. Unlisted statuses such as eOnHoliday or eOther get
	 * 0, eOffline gets -100 and a null status gets the lowest value, -200.
	 */
	public static int getAggregationPriority(EPresenceStatus status)
	{
        if (status == null) {
            return -200;
        }
		int priority;
		
		switch (status)
		{
		case eAvailable:
		case eConnected:
			priority = 100;
			break;
			
		case eAway:
		case eIdle:
		case eOutToLunch:
			priority = 50;
			break;
			
		case eBusy:
		case eOnVacation:
		case eBeRightBack:
			priority = 300;
			break;

		case eOnThePhone:
			priority = 700;
			break;
			
		case eDoNotDisturb:
			priority = 900;
			break;
			
		case eAppearOffline:
			priority = 1000;
			break;
			
		case eOffline:
			priority = -100;
			break;
		
		default:
			priority = 0;
			break;

		}
		
		return priority;
	}

	/**
	 * Both the app-wide ImPresence setting and the account's IsIMPresence flag must be true.
	 */
	public static boolean isImpsEnabled(@NonNull Account acc)
    {
		boolean impsEnabled = isImpsEnabled() && acc.getBool(IsIMPresence);

		return impsEnabled;
	}
	
	public static boolean isImpsEnabled()
    {
		boolean isImEnabledInSettings = Controllers.get().settings.getBool(ImPresence);
		return isImEnabledInSettings;
	}
	
	/**
	 * Both the app-wide Sms setting and the account's IsSMS flag must be true.
	 */
	public static boolean isSmsEnabled(@NonNull Account acc)
    {
		boolean smsEnabled = isSmsEnabled() && acc.getBool(IsSMS);
		return smsEnabled;
	}
	
	public static boolean isSmsEnabled()
    {
		boolean smsEnabledInSettings = Controllers.get().settings.getBool(Sms);
        return smsEnabledInSettings;
	}
	
	/**
	 * Checks whether the app feature is available, independent of the user settings read by
	 * isImpsEnabled.
	 */
	public static boolean isImpsFeatureEnabled()
    {
		return Controllers.get().settings.checkAppFeature(FeatureImps);
	}

	/**
	 * Creation times are compared in whole seconds by dividing millis by 1000, so 1000100 and
	 * 1000900 both give 1000 and need no update; TextUtils.equals treats two null ids as equal.
	 */
	public static boolean imUpdateRequired(@NonNull InstantMessage imOld, @NonNull InstantMessage imNew){
        return imOld.isRead() != imNew.isRead() ||
                imOld.isDeleted() != imNew.isDeleted() ||
                imOld.getDateCreated().getTime()/1000 != imNew.getDateCreated().getTime()/1000 ||
                imOld.getXmppServerId() != imNew.getXmppServerId() ||
                imOld.getXmppSyncRevision() != imNew.getXmppSyncRevision() ||
                !TextUtils.equals(imOld.getExternalId(), imNew.getExternalId()) ||
                !TextUtils.equals(imOld.getXmppThreadId(), imNew.getXmppThreadId());

    }

	/**
	 * Looked up by the account Nickname; false until setRemoteSyncForAcc has stored a value for
	 * that nickname.
	 */
	public static boolean remoteSyncEnabledForAcc(@NonNull Account acc) {
		Boolean ret = mRemoteSyncAccMap.get(acc.getStr(Nickname));
		return ret != null ? ret : false;
	}

	/**
	 * Snapshots the current RemoteSyncEnabled setting; a later change to it is seen only after
	 * this is called again.
	 */
	public static void setRemoteSyncForAcc(@NonNull Account acc) {
		mRemoteSyncAccMap.put(acc.getStr(Nickname), acc.getBool(RemoteSyncEnabled));
	}
	
	/**
	 * Reads the settings flag on the first call only; later calls return the cached value.
	 */
	private static boolean isGenbandEnabled() {
		if (mGenbandEnabled == null) {
			mGenbandEnabled = Controllers.get().settings.genbandEnabled();
		}

		return mGenbandEnabled;
	}

	/**
	 * Keeps enabled accounts of the same type as acc whose Domain string matches exactly, port
	 * included; acc itself is in the list when it is enabled.
	 */
	public static List<Account> getAccListWithSameDomain(IAccountsCtrlActions accCtrl, final Account acc) {
    	final String oldDomain = acc.getStr(Domain);
    	List<Account> list = accCtrl.getAccounts(new IAccountsFilter() {
			@Override
			public boolean pass(@NonNull Account obj) {
				return obj.getType() == acc.getType()
						&& obj.isEnabled()
						&& TextUtils.equals(obj.getStr(Domain), oldDomain);
			}
		});
		return list;
    }

    /**
     * Returns the enabled accounts of the given type whose domain, without port,
     * matches [domain]
     *
     * @param domain current domain
     * @param accType say to validate only certain account type
     * @return list of matching accounts
     */
    public static List<Account> getAccListWithSameDomain(String domain, final EAccountType accType) {
        // Ports are removed on both sides, so an account with "example.com:5060" matches domain
        // "example.com"; accounts come from the global accounts controller.
        final String domainNoPort = removePortFromDomain(domain);
        List<Account> list = Controllers.get().accounts.getAccounts(new IAccountsFilter() {
            @Override
            public boolean pass(@NonNull Account obj) {
                return obj.getType() == accType
                        && obj.isEnabled()
                        && TextUtils.equals(
                                domainNoPort,
                                ImpsUtils.removePortFromDomain(obj.getStr(Domain)));
            }
        });
        return list;
    }

    /**
     * Returns true when Presence Subscription granted.
     * @param subscrType Subscription type
     * @return true: when Presence Subscription granted
     */
    public static boolean isSubscribed(int subscrType)
    {
    	// True for S10nBoth (8), S10nTo (4) and S10nToIn (5); From-only states such as 6 and 7
    	// count as not subscribed.
    	return subscrType == ImpsUtils.S10nBoth || subscrType == ImpsUtils.S10nTo || subscrType == ImpsUtils.S10nToIn;
    }
    /**
     * Opens a one-to-one IM session for the buddy's account and IM address and returns what the
     * controller returns, null included.
     */
    @Nullable
    public static ImSession createNewSession(@NonNull Buddy buddy) {
        return Controllers.get().im.startImSession(buddy.getAccount(), buddy.getImAddress(), ESessionType.eIM);
    }

    /**
     * Starts a group chat with the given buddies; at least two buddies are needed.
     */
    @Nullable
    public static ImSession createGroupChat(@NonNull List<Buddy> buddies) {
        // Fewer than two buddies gives null before any session is started.
        if (buddies.isEmpty() || buddies.size() == 1) return null;

        Buddy posBuddy = buddies.get(0);
        // The first buddy's one-to-one session supplies the first remote address; the second
        // buddy's presence supplies the second address and the account.
        ImSession imSession = Controllers.get().im.startImSession(posBuddy.getAccount(), posBuddy.getImAddress(), ESessionType.eIM);
        if (imSession == null) return null;

        posBuddy = buddies.get(1);
        Presence buddyPresence = new Presence(posBuddy.getPresence());
        // The account comes from the second buddy's presence, with the primary account as
        // fallback; if neither exists, null is returned after the first session was already
        // started.
        Account sessionAccount = Controllers.get().accounts.getAccount(buddyPresence.getAccountId());
        if (sessionAccount == null) {
            sessionAccount = Controllers.get().accounts.getPrimaryAccount();
        }
        Log.d(LOG_TAG, "Initiate a group chat for: " + imSession.getRemoteAddress() + "; " + buddyPresence.getAddress());

        if (sessionAccount == null) {
            return null;
        }
        // An empty one-to-one session is deleted, but its remote address is still used below; a
        // session with messages is kept.
        if (imSession.getNumberOfTotalMessages() < 1) {
            Log.d(LOG_TAG, "The original IM session doesn't have message. Delete it");
            Controllers.get().im.deleteImSession(imSession);
        }
        // The group session is bound to the account nickname, both addresses and the controller's
        // current session type.
        ImSession groupChatSession = Controllers.get().im.startGroupChatSession(
                sessionAccount.getStr(Nickname), imSession.getRemoteAddress(), buddyPresence.getAddress(),
                Controllers.get().im.getSessionType());

        groupChatSession.setMUCRoomCreatedOnServer(false);
        groupChatSession.setPresence(buddyPresence);

        // Both initial addresses become participants before the room is marked active.
        groupChatSession.addRemoveParticipant(imSession.getRemoteAddress(), null, true, false, false);
        groupChatSession.addRemoveParticipant(buddyPresence.getAddress(), null, true, false, false);
        groupChatSession.setMUCRoomActive(true);

        // For SIP presences the group session is linked to the contact id of the buddy found by
        // address and account.
        if (buddyPresence.getAccountType() == EAccountType.Sip) {
            SipBuddy sipContact = (SipBuddy) Controllers.get().buddy.getBuddy(buddyPresence.getAddress(), buddyPresence.getAccountId());
            if (sipContact != null) {
                groupChatSession.setContactId(sipContact.getContactId());
            }
        }

        String firstInvitee = imSession.getRemoteAddress();
        groupChatSession.setMUCRoomCreatedOnServer(false);
        // The room is flagged as not created, so these calls only queue invitees; createMUCRoom
        // runs after every buddy from index 2 on has gone through addBuddyToGroupChat.
        groupChatSession.addRemoveInviteesBeforeCreation(firstInvitee, true);
        groupChatSession.addRemoveInviteesBeforeCreation(buddyPresence.getAddress(), true);
        // add the remaining selected buddies
        for (int i = 2, size = buddies.size(); i < size; i++) {
            Buddy buddy = buddies.get(i);
            addBuddyToGroupChat(groupChatSession, buddy);
        }
        Controllers.get().im.createMUCRoom(groupChatSession);
        return groupChatSession;
    }

    /** @return whether the buddy is invited (queued before the room exists) */
    public static boolean addBuddyToGroupChat(ImSession imSession, Buddy buddy) {
        // The address becomes a participant in both cases; before the room exists only an invite
        // is queued and true is returned, afterwards the result of sendGcInvite is returned.
        Presence pres = buddy.getPresence();
        imSession.addRemoveParticipant(pres.getAddress(), null, true, false, false);
        if (!imSession.getMUCRoomCreatedOnServer()) {
            imSession.addRemoveInviteesBeforeCreation(pres.getAddress(), true);
            return true;
        }
        return Controllers.get().im.sendGcInvite(imSession, pres.getAddress());
    }
}
