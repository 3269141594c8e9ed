// Stand-in for the Rendator SDK's native engine: the servers behind the smaller modules, all in
// memory and answering from what the app itself sent: RCS capability discovery and provisioning,
// the remote (message history) sync server, VCCS collaboration conferences and the Genband SOPI
// address book service.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Capability;
import com.rendator.sdk.pb.nano.Genbandsopi;
import com.rendator.sdk.pb.nano.Provision;
import com.rendator.sdk.pb.nano.Remotesync;
import com.rendator.sdk.pb.nano.VccsAccount;
import com.rendator.sdk.pb.nano.VccsConference;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class LoopbackServices implements Engine.Part {


    @Override
    public Object process(Message.Api api) {
        final String c = api.command;
        if (c.startsWith("rcs")) {
            return rcs(api);
        }
        if (c.startsWith("rs")) {
            return remoteSync(api);
        }
        if (c.startsWith("vccs")) {
            return vccs(api);
        }
        if (c.startsWith("sopi")) {
            return sopi(api);
        }
        LoopbackPhone.error(0, "Services", "unknown command " + c);
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Object o) {
        return o == null ? new ArrayList<T>() : (List<T>) o;
    }

    // ---- RCS capability discovery and provisioning

    /** The capabilities each account announced, by address; the contacts each account watches. */
    static final Map<String, List<Integer>> sCapabilities = new HashMap<String, List<Integer>>();
    static final Map<Integer, List<String>> sRcsContacts = new HashMap<Integer, List<String>>();
    static final Map<Integer, Provision.RcsProvisionSettings> sProvisions = new HashMap<Integer, Provision.RcsProvisionSettings>();

    private static Object rcs(Message.Api api) {
        final Object[] a = api.args;
        switch (api.command) {
            case "rcsNewProvision": {
                final int handle = Engine.newHandle();
                sProvisions.put(handle, (Provision.RcsProvisionSettings) a[0]);
                return handle;
            }
            case "rcsRequestProvision": {
                // the stand-in has no provisioning server to fetch a configuration from; the
                // request is answered with a status change only
                if (sProvisions.containsKey(api.handle)) {
                    Engine.emit("RcsProvision", api.handle, api.handle, new Provision.ProvisionEvents.RcsProvisionStatusChangedEvent());
                }
                return null;
            }
            default:
                break;
        }
        final LoopbackSip.AccountState acc = LoopbackSip.sAccounts.get(api.handle);
        if (acc == null) {
            return null;
        }
        List<String> contacts = sRcsContacts.get(acc.handle);
        if (contacts == null) {
            contacts = new ArrayList<String>();
            sRcsContacts.put(acc.handle, contacts);
        }
        switch (api.command) {
            case "rcsSetCaps":
                sCapabilities.put(LoopbackSip.addressKey(acc.address(), null), LoopbackServices.<Integer>list(a[0]));
                // everyone who watches this account learns its new capabilities
                for (Map.Entry<Integer, List<String>> watcher : sRcsContacts.entrySet()) {
                    final LoopbackSip.AccountState w = LoopbackSip.sAccounts.get(watcher.getKey());
                    for (String contact : watcher.getValue()) {
                        if (w != null && LoopbackSip.addressKey(contact, w.current().domain).equals(LoopbackSip.addressKey(acc.address(), null))) {
                            capabilities(w, contact);
                        }
                    }
                }
                return null;
            case "rcsAddContact":
                if (!contacts.contains(Engine.str(a[0]))) {
                    contacts.add(Engine.str(a[0]));
                }
                capabilities(acc, Engine.str(a[0]));
                return null;
            case "rcsRemoveContact":
                contacts.remove(Engine.str(a[0]));
                return null;
            case "rcsSync":
                for (String contact : LoopbackServices.<String>list(a[0])) {
                    if (!contacts.contains(contact)) {
                        contacts.add(contact);
                    }
                    capabilities(acc, contact);
                }
                return null;
            default:
                return null;
        }
    }

    private static void capabilities(LoopbackSip.AccountState watcher, String contact) {
        final String key = LoopbackSip.addressKey(contact, watcher.current().domain);
        final LoopbackSip.AccountState target = LoopbackSip.registeredAccount(key);
        final List<Integer> caps = target == null ? null : sCapabilities.get(key);
        final Capability.CapabilityEvents.RcsOnContactCapabilityStatusChangedEvent e = new Capability.CapabilityEvents.RcsOnContactCapabilityStatusChangedEvent();
        e.status = new Capability.RcsCapabilityStatus();
        e.status.targetAddress = contact;
        e.status.isRcsCapable = caps != null;
        if (caps != null) {
            e.status.caps.addAll(caps);
        }
        Engine.emit("RcsCapability", watcher.handle, watcher.handle, e);
    }

    // ---- remote sync server: message items by account, each change a new revision

    static final class SyncSession {
        final int handle;
        final int phone;
        Remotesync.RemoteSyncSettings settings;
        final List<String> accounts = new ArrayList<String>();
        int state;

        SyncSession(int handle, int phone) {
            this.handle = handle;
            this.phone = phone;
        }
    }

    static final Map<Integer, SyncSession> sSyncSessions = new LinkedHashMap<Integer, SyncSession>();
    static final Map<Long, Remotesync.RemoteSyncItem> sSyncItems = new LinkedHashMap<Long, Remotesync.RemoteSyncItem>();
    static long sRevision;
    static long sNextServerId = 1;
    static int sNextRequest = 1;

    private static Object remoteSync(Message.Api api) {
        final Object[] a = api.args;
        if ("rsCreate".equals(api.command)) {
            final SyncSession s = new SyncSession(Engine.newHandle(), api.handle);
            sSyncSessions.put(s.handle, s);
            return s.handle;
        }
        final SyncSession s = sSyncSessions.get(api.handle);
        if (s == null) {
            return null;
        }
        switch (api.command) {
            case "rsConfigure":
                s.settings = (Remotesync.RemoteSyncSettings) a[0];
                s.accounts.clear();
                s.accounts.addAll(s.settings.account);
                return null;
            case "rsConnect":
                syncState(s, 1);
                if (s.settings == null || s.settings.webSocketSettings == null || LoopbackSip.empty(s.settings.webSocketSettings.webSocketURL)) {
                    syncError(s, 0, "ConnectionFailed", "no server configured");
                    syncState(s, 3);
                    return null;
                }
                syncState(s, 2);
                final Remotesync.RemoteSyncEvents.TimestampDeltaEvent delta = new Remotesync.RemoteSyncEvents.TimestampDeltaEvent();
                // server and client share one clock
                delta.timestampDelta = 0;
                syncEvent(s, delta);
                messageCount(s);
                return null;
            case "rsDisconnect":
                syncState(s, 3);
                sSyncSessions.remove(s.handle);
                return null;
            case "rsSetAccounts": {
                s.accounts.clear();
                s.accounts.addAll(LoopbackServices.<String>list(a[0]));
                final Remotesync.RemoteSyncEvents.SetAccountsEvent e = new Remotesync.RemoteSyncEvents.SetAccountsEvent();
                e.requestID = sNextRequest++;
                syncEvent(s, e);
                return null;
            }
            case "rsSyncItem": {
                final Remotesync.RemoteSyncItem item = (Remotesync.RemoteSyncItem) a[0];
                final Remotesync.RemoteSyncItem known = byClientId(item.clientID);
                final boolean preexists = known != null;
                if (preexists) {
                    item.serverID = known.serverID;
                } else if (item.serverID == 0) {
                    item.serverID = sNextServerId++;
                }
                sSyncItems.put(item.serverID, item);
                sRevision++;
                final Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent e = new Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent();
                e.items.add(update(item, preexists));
                e.revision = sRevision;
                syncEvent(s, e);
                notifyOthers(s, item);
                return null;
            }
            case "rsUpdateItem": {
                Remotesync.RemoteSyncItem item = sSyncItems.get(((Number) a[0]).longValue());
                if (item == null) {
                    item = byClientId(Engine.str(a[1]));
                }
                if (item == null) {
                    syncError(s, 0, "NotFound", "no item " + a[0]);
                    return null;
                }
                item.itemRead = Engine.bool(a[2]);
                item.itemDeleted = Engine.bool(a[3]);
                item.state = Engine.num(a[4]);
                sRevision++;
                final Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent e = new Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent();
                e.delta = update(item, true);
                e.revision = sRevision;
                syncEvent(s, e);
                notifyOthers(s, item);
                return null;
            }
            case "rsUpdateConversation": {
                final String account = Engine.str(a[0]);
                final String conversation = Engine.str(a[1]);
                final long highest = ((Number) a[2]).longValue();
                for (Remotesync.RemoteSyncItem item : sSyncItems.values()) {
                    if (item.account.equals(account) && item.conversationID.equals(conversation) && item.clientTimestamp <= highest) {
                        item.itemRead |= Engine.bool(a[3]);
                        item.itemDeleted |= Engine.bool(a[4]);
                    }
                }
                sRevision++;
                final int request = sNextRequest++;
                for (SyncSession other : sSyncSessions.values()) {
                    if (other.state == 2 && (other == s || other.accounts.contains(account))) {
                        final Remotesync.RemoteSyncEvents.ConversationUpdatedEvent e = new Remotesync.RemoteSyncEvents.ConversationUpdatedEvent();
                        e.requestID = request;
                        e.conversationID = conversation;
                        e.revision = sRevision;
                        e.highestClientCreatedTime = highest;
                        e.setItemsRead = Engine.bool(a[3]);
                        e.setItemsDeleted = Engine.bool(a[4]);
                        syncEvent(other, e);
                    }
                }
                return null;
            }
            case "rsFetchRange": {
                final long lo = ((Number) a[0]).longValue();
                final long hi = ((Number) a[1]).longValue();
                final List<Integer> types = LoopbackServices.<Integer>list(a[2]);
                final String conversation = Engine.str(a[3]);
                final String account = Engine.str(a[4]);
                final boolean deleted = Engine.bool(a[5]);
                final int count = Engine.num(a[6]);
                final int offset = Engine.num(a[7]);
                final List<Remotesync.RemoteSyncItem> matches = new ArrayList<Remotesync.RemoteSyncItem>();
                for (Remotesync.RemoteSyncItem item : sSyncItems.values()) {
                    if ((LoopbackSip.empty(account) || item.account.equals(account))
                            && (LoopbackSip.empty(conversation) || item.conversationID.equals(conversation))
                            && (types.isEmpty() || types.contains(item.itemType)) && (deleted || !item.itemDeleted)
                            && (lo == 0 || item.serverID >= lo) && (hi == 0 || item.serverID <= hi)) {
                        matches.add(item);
                    }
                }
                if (!Engine.bool(a[8])) {
                    java.util.Collections.reverse(matches);
                }
                final Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent e = new Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent();
                e.items.addAll(matches.subList(Math.min(offset, matches.size()), Math.min(offset + Math.max(count, 0), matches.size())));
                e.requestOffset = offset;
                syncEvent(s, e);
                return null;
            }
            case "rsFetchConversations": {
                final long request = sNextRequest++;
                final Map<String, Remotesync.RemoteSyncConversationThreadItem> threads = new LinkedHashMap<String, Remotesync.RemoteSyncConversationThreadItem>();
                final List<String> ids = a.length == 1 ? LoopbackServices.<String>list(a[0]) : null;
                for (Remotesync.RemoteSyncItem item : sSyncItems.values()) {
                    if (item.itemDeleted || !s.accounts.contains(item.account) || (ids != null && !ids.contains(item.conversationID))) {
                        continue;
                    }
                    Remotesync.RemoteSyncConversationThreadItem t = threads.get(item.conversationID);
                    if (t == null) {
                        t = new Remotesync.RemoteSyncConversationThreadItem();
                        threads.put(item.conversationID, t);
                    }
                    if (t.latestMessage == null || item.clientTimestamp >= t.latestMessage.clientTimestamp) {
                        t.latestMessage = item;
                    }
                    if (!item.itemRead) {
                        t.unreadMessages++;
                    }
                }
                final List<Remotesync.RemoteSyncConversationThreadItem> all = new ArrayList<Remotesync.RemoteSyncConversationThreadItem>(threads.values());
                final int offset = ids == null ? Engine.num(a[3]) : 0;
                final int count = ids == null ? Engine.num(a[2]) : all.size();
                final Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent e = new Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent();
                e.items.addAll(all.subList(Math.min(offset, all.size()), Math.min(offset + Math.max(count, 0), all.size())));
                e.requestID = request;
                e.requestOffset = offset;
                syncEvent(s, e);
                return request;
            }
            default:
                return null;
        }
    }

    private static Remotesync.RemoteSyncItem byClientId(String clientId) {
        for (Remotesync.RemoteSyncItem item : sSyncItems.values()) {
            if (!LoopbackSip.empty(clientId) && clientId.equals(item.clientID)) {
                return item;
            }
        }
        return null;
    }

    private static Remotesync.RemoteSyncItemUpdate update(Remotesync.RemoteSyncItem item, boolean preexists) {
        final Remotesync.RemoteSyncItemUpdate u = new Remotesync.RemoteSyncItemUpdate();
        u.clientID = item.clientID;
        u.serverID = item.serverID;
        u.itemRead = item.itemRead;
        u.itemDeleted = item.itemDeleted;
        u.clientCreatedTime = item.clientTimestamp;
        u.preexists = preexists;
        return u;
    }

    private static void notifyOthers(SyncSession from, Remotesync.RemoteSyncItem item) {
        for (SyncSession other : sSyncSessions.values()) {
            if (other != from && other.state == 2 && other.accounts.contains(item.account)) {
                final Remotesync.RemoteSyncEvents.NotificationUpdateEvent e = new Remotesync.RemoteSyncEvents.NotificationUpdateEvent();
                e.items.add(item);
                e.revision = sRevision;
                syncEvent(other, e);
                messageCount(other);
            }
        }
    }

    private static void messageCount(SyncSession s) {
        final Remotesync.RemoteSyncEvents.MessageCountEvent e = new Remotesync.RemoteSyncEvents.MessageCountEvent();
        for (Remotesync.RemoteSyncItem item : sSyncItems.values()) {
            if (s.accounts.contains(item.account) && !item.itemDeleted) {
                e.total++;
                if (!item.itemRead) {
                    e.unread++;
                }
            }
        }
        syncEvent(s, e);
    }

    private static void syncState(SyncSession s, int state) {
        final Remotesync.RemoteSyncEvents.ConnectionStateEvent e = new Remotesync.RemoteSyncEvents.ConnectionStateEvent();
        e.previousState = s.state;
        e.currentState = state;
        s.state = state;
        syncEvent(s, e);
    }

    private static void syncError(SyncSession s, int request, String code, String message) {
        final Remotesync.RemoteSyncEvents.OnErrorEvent e = new Remotesync.RemoteSyncEvents.OnErrorEvent();
        e.requestID = request;
        e.errorCode = code;
        e.errorMessage = message;
        syncEvent(s, e);
    }

    private static void syncEvent(SyncSession s, Object e) {
        Engine.emit("SipRemoteSync", s.handle, s.phone, e);
    }

    // ---- VCCS collaboration: accounts and the conferences they subscribe to

    static final int VCCS_UNREGISTERED = 0, VCCS_REGISTERED = 2;

    static final class VccsAcc {
        final int handle;
        final int phone;
        VccsAccount.VccsAccountSettings pending;
        VccsAccount.VccsAccountSettings settings;
        int state = VCCS_UNREGISTERED;

        VccsAcc(int handle, int phone) {
            this.handle = handle;
            this.phone = phone;
        }
    }

    static final class Conference {
        final int handle = Engine.newHandle();
        final String key;
        final String sipAddress;
        final Map<Integer, VccsConference.ParticipantStatus> participants = new LinkedHashMap<Integer, VccsConference.ParticipantStatus>();
        int nextNumber = 1;

        Conference(String key, String sipAddress) {
            this.key = key;
            this.sipAddress = sipAddress;
        }
    }

    static final Map<Integer, VccsAcc> sVccsAccounts = new HashMap<Integer, VccsAcc>();
    static final Map<String, Conference> sConferences = new HashMap<String, Conference>();

    private static Object vccs(Message.Api api) {
        final Object[] a = api.args;
        switch (api.command) {
            case "vccsCreate": {
                final VccsAcc v = new VccsAcc(Engine.newHandle(), api.handle);
                sVccsAccounts.put(v.handle, v);
                return v.handle;
            }
            case "vccsCrack":
                return crack(Engine.str(a[0]), Engine.bool(a[1]));
            default:
                break;
        }
        final VccsAcc v = sVccsAccounts.get(api.handle);
        if (v == null) {
            return null;
        }
        switch (api.command) {
            case "vccsConfigure":
                v.pending = (VccsAccount.VccsAccountSettings) a[0];
                return null;
            case "vccsApply":
                v.settings = v.pending;
                return null;
            case "vccsEnable":
                if (v.settings == null || v.settings.webSocketSettings == null || LoopbackSip.empty(v.settings.webSocketSettings.webSocketURL)) {
                    final VccsAccount.onErrorEvent e = new VccsAccount.onErrorEvent();
                    e.vccsAccountHandle = v.handle;
                    e.errorText = "no collaboration server configured";
                    Engine.emit("SipVccsAccount", v.handle, v.phone, e);
                } else {
                    vccsState(v, VCCS_REGISTERED);
                }
                return null;
            case "vccsDisable":
            case "vccsDestroy":
                for (Conference conf : new ArrayList<Conference>(sConferences.values())) {
                    leaveConference(v, conf);
                }
                vccsState(v, VCCS_UNREGISTERED);
                if ("vccsDestroy".equals(api.command)) {
                    sVccsAccounts.remove(v.handle);
                }
                return null;
            case "vccsSubscribe":
            case "vccsSubscribe2": {
                final boolean byCode = "vccsSubscribe2".equals(api.command);
                if (v.state != VCCS_REGISTERED) {
                    final VccsConference.OnSubscribeFailure f = new VccsConference.OnSubscribeFailure();
                    f.subscribeFailureReason = "account not registered";
                    Engine.emit("SipVccsConference", v.handle, v.phone, f);
                    return null;
                }
                final String key = byCode ? "code:" + Engine.str(a[0]) : Engine.str(a[0]) + "#" + Engine.str(a[1]);
                Conference conf = sConferences.get(key);
                if (conf == null) {
                    conf = new Conference(key, byCode ? "" : Engine.str(a[0]));
                    sConferences.put(key, conf);
                }
                final VccsConference.ParticipantStatus me = new VccsConference.ParticipantStatus();
                me.participantNumber = conf.nextNumber++;
                me.participantType = Engine.num(a[byCode ? 1 : 2]);
                me.displayName = v.settings.displayName;
                me.sipAddress = v.settings.userName;
                me.isModerator = conf.participants.isEmpty();
                me.callStatus = 1;
                conf.participants.put(v.handle, me);
                final VccsConference.OnSubscribe s = new VccsConference.OnSubscribe();
                s.vccsAccountHandle = v.handle;
                s.vccsConferenceHandle = conf.handle;
                Engine.emit("SipVccsConference", v.handle, v.phone, s);
                conferenceList(v, conf);
                participantsChanged(conf);
                return null;
            }
            case "vccsUnsubscribe": {
                boolean left = false;
                for (Conference conf : new ArrayList<Conference>(sConferences.values())) {
                    if (conf.sipAddress.equals(Engine.str(a[0])) && conf.participants.containsKey(v.handle)) {
                        leaveConference(v, conf);
                        left = true;
                    }
                }
                if (left) {
                    final VccsConference.OnUnsubscribe u = new VccsConference.OnUnsubscribe();
                    u.vccsAccountHandle = v.handle;
                    Engine.emit("SipVccsConference", v.handle, v.phone, u);
                } else {
                    final VccsConference.OnUnsubscribeFailure f = new VccsConference.OnUnsubscribeFailure();
                    f.unsubscribeFailureReason = "not subscribed";
                    Engine.emit("SipVccsConference", v.handle, v.phone, f);
                }
                return null;
            }
            case "vccsMute": {
                final Conference conf = conference(Engine.num(a[0]));
                final VccsConference.ParticipantStatus p = conf == null ? null : participant(conf, Engine.num(a[1]));
                if (p == null) {
                    final VccsConference.OnMuteParticipantFailure f = new VccsConference.OnMuteParticipantFailure();
                    f.onMuteParticipantFailureReason = "no such participant";
                    Engine.emit("SipVccsConference", v.handle, v.phone, f);
                    return -1;
                }
                p.isMuted = Engine.bool(a[2]);
                participantsChanged(conf);
                return 0;
            }
            case "vccsRecord": {
                final Conference conf = conference(Engine.num(a[0]));
                final VccsConference.ParticipantStatus p = conf == null ? null : participant(conf, Engine.num(a[1]));
                if (p == null || !p.isModerator) {
                    final VccsConference.OnSetIsRecordingFailure f = new VccsConference.OnSetIsRecordingFailure();
                    f.onSetIsRecordingFailureReason = p == null ? "no such participant" : "only a moderator can record";
                    Engine.emit("SipVccsConference", v.handle, v.phone, f);
                    return -1;
                }
                for (Integer member : conf.participants.keySet()) {
                    conferenceList(sVccsAccounts.get(member), conf);
                }
                return 0;
            }
            case "vccsQuery": {
                final Conference conf = conference(Engine.num(a[0]));
                if (conf == null) {
                    final VccsConference.OnQueryConferenceListFailure f = new VccsConference.OnQueryConferenceListFailure();
                    f.onQueryConferenceListFailureReason = "no such conference";
                    Engine.emit("SipVccsConference", v.handle, v.phone, f);
                } else {
                    conferenceList(v, conf);
                }
                return null;
            }
            case "vccsXmppInfo": {
                final Conference conf = conference(Engine.num(a[0]));
                if (conf == null || v.settings == null) {
                    final VccsConference.OnXMPPAccountInfoFailure f = new VccsConference.OnXMPPAccountInfoFailure();
                    f.onXMPPAccountInfoFailureReason = "no such conference";
                    Engine.emit("SipVccsConference", v.handle, v.phone, f);
                    return null;
                }
                final String host = host(v.settings.webSocketSettings.webSocketURL);
                final VccsConference.OnXMPPAccountInfo e = new VccsConference.OnXMPPAccountInfo();
                e.xMPPAccountInfoEvent = new VccsConference.XMPPAccountInfoEvent();
                e.xMPPAccountInfoEvent.domain = host;
                e.xMPPAccountInfoEvent.port = 5222;
                e.xMPPAccountInfoEvent.proxy = host;
                e.xMPPAccountInfoEvent.userName = v.settings.xmppUserName;
                e.xMPPAccountInfoEvent.chatRoomJid = "conference" + conf.handle + "@conference." + host;
                Engine.emit("SipVccsConference", v.handle, v.phone, e);
                return null;
            }
            default:
                return null;
        }
    }

    private static Conference conference(int handle) {
        for (Conference conf : sConferences.values()) {
            if (conf.handle == handle) {
                return conf;
            }
        }
        return null;
    }

    private static VccsConference.ParticipantStatus participant(Conference conf, int number) {
        for (VccsConference.ParticipantStatus p : conf.participants.values()) {
            if (p.participantNumber == number) {
                return p;
            }
        }
        return null;
    }

    private static void leaveConference(VccsAcc v, Conference conf) {
        if (conf.participants.remove(v.handle) == null) {
            return;
        }
        if (conf.participants.isEmpty()) {
            sConferences.remove(conf.key);
        } else {
            participantsChanged(conf);
        }
    }

    private static void vccsState(VccsAcc v, int state) {
        if (v.state == state) {
            return;
        }
        final VccsAccount.VccsAccountStateChangedEvent e = new VccsAccount.VccsAccountStateChangedEvent();
        e.vccsAccountHandle = v.handle;
        e.oldState = v.state;
        e.newState = state;
        v.state = state;
        Engine.emit("SipVccsAccount", v.handle, v.phone, e);
    }

    private static void conferenceList(VccsAcc v, Conference conf) {
        final VccsConference.ConferenceDetails d = new VccsConference.ConferenceDetails();
        d.id = conf.handle;
        d.sipAddress = conf.sipAddress;
        d.isConferenceLive = conf.participants.size() > 1;
        d.socketParticipantNumber = conf.participants.containsKey(v.handle) ? conf.participants.get(v.handle).participantNumber : 0;
        for (VccsConference.ParticipantStatus p : conf.participants.values()) {
            d.participiants.add(p);
            if (p.isModerator) {
                d.presenterNumber = p.participantNumber;
            }
        }
        final VccsConference.ConferenceListChange change = new VccsConference.ConferenceListChange();
        change.conferenceDetails = d;
        final VccsConference.OnConferenceListUpdated e = new VccsConference.OnConferenceListUpdated();
        e.vccsAccountHandle = v.handle;
        e.conferenceListUpdatedEvent = new VccsConference.ConferenceListUpdatedEvent();
        e.conferenceListUpdatedEvent.conferenceListChange.add(change);
        Engine.emit("SipVccsConference", v.handle, v.phone, e);
    }

    private static void participantsChanged(Conference conf) {
        for (Integer member : conf.participants.keySet()) {
            final VccsAcc v = sVccsAccounts.get(member);
            final VccsConference.OnParticipantListUpdated e = new VccsConference.OnParticipantListUpdated();
            e.vccsConferenceHandle = conf.handle;
            e.participantListUpdatedEvent = new VccsConference.ParticipantListUpdatedEvent();
            for (VccsConference.ParticipantStatus p : conf.participants.values()) {
                final VccsConference.ParticipantListChange change = new VccsConference.ParticipantListChange();
                change.participantStatus = p;
                e.participantListUpdatedEvent.participantListUpdatedEvent.add(change);
            }
            Engine.emit("SipVccsConference", v.handle, v.phone, e);
        }
    }

    private static String host(String url) {
        try {
            final String host = new URI(url).getHost();
            return host == null ? "" : host;
        } catch (URISyntaxException e) {
            return "";
        }
    }

    /**
     * Splits a collaboration join link, scheme://server[:port]/[#/]group/subscriptionCode, into its
     * parts; null when it is not such a link.
     */
    private static Object[] crack(String url, boolean secure) {
        final URI uri;
        try {
            uri = new URI(url.trim());
        } catch (URISyntaxException e) {
            return null;
        }
        if (uri.getHost() == null) {
            return null;
        }
        String path = (uri.getPath() == null ? "" : uri.getPath()) + "/" + (uri.getFragment() == null ? "" : uri.getFragment());
        final List<String> parts = new ArrayList<String>();
        for (String p : path.split("/")) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        if (parts.size() < 2) {
            return null;
        }
        final boolean https = "https".equals(String.valueOf(uri.getScheme()).toLowerCase(Locale.US)) || secure;
        final int port = uri.getPort() > 0 ? uri.getPort() : https ? 443 : 80;
        final String group = parts.get(parts.size() - 2);
        return new Object[]{(https ? "wss://" : "ws://") + uri.getHost() + ":" + port + "/" + group, uri.getHost(), port, group,
                parts.get(parts.size() - 1)};
    }

    // ---- Genband SOPI: personal address books by user, the global directory of the users

    static final class SopiClient {
        final int handle;
        final int phone;
        final Genbandsopi.GenbandSopiClientSettings settings;
        boolean subscribed;

        SopiClient(int handle, int phone, Genbandsopi.GenbandSopiClientSettings settings) {
            this.handle = handle;
            this.phone = phone;
            this.settings = settings;
        }
    }

    static final Map<Integer, SopiClient> sSopiClients = new HashMap<Integer, SopiClient>();
    static final Map<String, Map<String, Genbandsopi.AddressBookEntry>> sAddressBooks = new HashMap<String, Map<String, Genbandsopi.AddressBookEntry>>();
    static final Map<String, Map<String, List<String>>> sUserLists = new HashMap<String, Map<String, List<String>>>();
    static final Map<Integer, Integer> sSopiSubscriptionAccounts = new HashMap<Integer, Integer>();

    private static Map<String, Genbandsopi.AddressBookEntry> book(SopiClient c) {
        Map<String, Genbandsopi.AddressBookEntry> book = sAddressBooks.get(c.settings.username);
        if (book == null) {
            book = new LinkedHashMap<String, Genbandsopi.AddressBookEntry>();
            sAddressBooks.put(c.settings.username, book);
        }
        return book;
    }

    private static List<String> userList(SopiClient c, String kind) {
        Map<String, List<String>> lists = sUserLists.get(c.settings.username);
        if (lists == null) {
            lists = new HashMap<String, List<String>>();
            sUserLists.put(c.settings.username, lists);
        }
        List<String> list = lists.get(kind);
        if (list == null) {
            list = new ArrayList<String>();
            lists.put(kind, list);
        }
        return list;
    }

    private static Object sopi(Message.Api api) {
        final Object[] a = api.args;
        switch (api.command) {
            case "sopiCreate": {
                final SopiClient c = new SopiClient(Engine.newHandle(), api.handle, (Genbandsopi.GenbandSopiClientSettings) a[0]);
                sSopiClients.put(c.handle, c);
                return c.handle;
            }
            case "sopiSubscriptionHandler":
                sSopiSubscriptionAccounts.put(api.handle, Engine.num(a[0]));
                return null;
            default:
                break;
        }
        final SopiClient c = sSopiClients.get(api.handle);
        if (c == null) {
            return -1;
        }
        if (LoopbackSip.empty(c.settings.serverUrl)) {
            final Genbandsopi.GenbandSopiEvents.onErrorEvent e = new Genbandsopi.GenbandSopiEvents.onErrorEvent();
            e.errorText = "no SOPI server configured";
            Engine.emit("SipGenbandSopi", c.handle, c.phone, e);
            return -1;
        }
        switch (api.command) {
            case "sopiSubscribe":
                c.subscribed = true;
                addressBook(c);
                return null;
            case "sopiUnsubscribe":
                c.subscribed = false;
                return null;
            case "sopiDestroy":
                sSopiClients.remove(c.handle);
                return null;
            case "sopiRequestAddressBook":
                addressBook(c);
                return null;
            case "sopiAdd": {
                final Genbandsopi.AddressBookEntry entry = (Genbandsopi.AddressBookEntry) a[0];
                book(c).put(entry.nickName, entry);
                bookChanged(c);
                return null;
            }
            case "sopiUpdate":
                book(c).remove(Engine.str(a[0]));
                book(c).put(((Genbandsopi.AddressBookEntry) a[1]).nickName, (Genbandsopi.AddressBookEntry) a[1]);
                bookChanged(c);
                return null;
            case "sopiDelete":
                book(c).remove(Engine.str(a[0]));
                bookChanged(c);
                return null;
            case "sopiSearch": {
                final String query = Engine.str(a[0]).toLowerCase(Locale.US);
                final int max = Engine.num(a[1]);
                final Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult e = new Genbandsopi.GenbandSopiEvents.GlobalAddressBookSearchResult();
                e.searchGlobalAddressBookResultEvent = new Genbandsopi.GenbandSopiEvents.SearchGlobalAddressBookResultEvent();
                e.searchGlobalAddressBookResultEvent.searchQuery = Engine.str(a[0]);
                final List<String> seen = new ArrayList<String>();
                for (SopiClient user : sSopiClients.values()) {
                    final String name = user.settings.username;
                    if (!seen.contains(name) && name.toLowerCase(Locale.US).contains(query)
                            && (max <= 0 || e.searchGlobalAddressBookResultEvent.addressBookEntry.size() < max)) {
                        seen.add(name);
                        final Genbandsopi.AddressBookEntry entry = new Genbandsopi.AddressBookEntry();
                        entry.nickName = name;
                        entry.primaryContact = name;
                        e.searchGlobalAddressBookResultEvent.addressBookEntry.add(entry);
                    }
                }
                Engine.emit("SipGenbandSopi", c.handle, c.phone, e);
                return null;
            }
            case "sopiUserList": {
                final String kind = Engine.str(a[0]);
                final String user = Engine.str(a[1]);
                final boolean add = Engine.bool(a[2]);
                final List<String> list = userList(c, kind);
                if (add && !list.contains(user)) {
                    list.add(user);
                } else if (!add) {
                    list.remove(user);
                }
                Engine.emit("SipGenbandSopi", c.handle, c.phone, "authorized".equals(kind) ? new Genbandsopi.GenbandSopiEvents.GetAuthorizedUsers()
                        : "banned".equals(kind) ? new Genbandsopi.GenbandSopiEvents.GetBannedUsers() : new Genbandsopi.GenbandSopiEvents.GetPoliteBlockedUsers());
                return 0;
            }
            default:
                return null;
        }
    }

    private static void addressBook(SopiClient c) {
        final Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated e = new Genbandsopi.GenbandSopiEvents.PersonalAddressBookUpdated();
        e.addressBookUpdatedEvent = new Genbandsopi.GenbandSopiEvents.AddressBookUpdatedEvent();
        e.addressBookUpdatedEvent.addressEntries.addAll(book(c).values());
        Engine.emit("SipGenbandSopi", c.handle, c.phone, e);
        final Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated g = new Genbandsopi.GenbandSopiEvents.PersonalAddressBookGroupsUpdated();
        g.addressBookGroupsUpdatedEvent = new Genbandsopi.GenbandSopiEvents.AddressBookGroupsUpdatedEvent();
        for (Genbandsopi.AddressBookEntry entry : book(c).values()) {
            if (!LoopbackSip.empty(entry.group) && !g.addressBookGroupsUpdatedEvent.groups.contains(entry.group)) {
                g.addressBookGroupsUpdatedEvent.groups.add(entry.group);
            }
        }
        Engine.emit("SipGenbandSopi", c.handle, c.phone, g);
    }

    /** Every subscribed client of the same user sees the changed address book. */
    private static void bookChanged(SopiClient changed) {
        for (SopiClient c : sSopiClients.values()) {
            if (c.settings.username.equals(changed.settings.username) && (c.subscribed || c == changed)) {
                addressBook(c);
            }
        }
    }
}
