// Stand-in for the Rendator SDK's native engine: SIP accounts and calls on the loopback network.
// An enabled account with a user name and a domain registers; a call to the address of another
// registered account arrives there as a new incoming conversation; everything a side does to a call
// reaches the other side as the matching events.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Account;
import com.rendator.sdk.pb.nano.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class LoopbackSip implements Engine.Part {

    // account status, reason and transport codes
    static final int REGISTERED = 1, FAILURE = 2, UNREGISTERED = 3, REGISTERING = 4, UNREGISTERING = 5, WAITING = 6;
    static final int REASON_NONE = 0, REASON_RESTRICTED_NETWORK = 2, REASON_SERVER_RESPONSE = 4;
    static final int TRANSPORT_UDP = 2;
    /** The loopback network counts as Wi-Fi (network type 1); cellular is 2. */
    static final int NETWORK_WIFI = 1;
    // conversation states, types, end reasons and transfer progress codes
    static final int LOCAL_ORIGINATED = 1000, REMOTE_ORIGINATED = 1010, REMOTE_RINGING = 1020, LOCAL_RINGING = 1030,
            CONNECTED = 1040, EARLY = 1050, ENDED = 1060;
    static final int INCOMING = 1200, OUTGOING = 1210, INCOMING_REPLACES = 1230;
    static final int END_LOCAL = 1110, END_REMOTE = 1120, END_FAILED = 1140, END_REDIRECTED = 1150;
    static final int TRANSFER_TRYING = 1310, TRANSFER_SUCCESS = 1320, TRANSFER_FAILED = 1330, TRANSFER_REJECTED = 1340;
    static final int MEDIA_AUDIO = 1, MEDIA_VIDEO = 2;

    static final class AccountState {
        final int handle;
        final int phone;
        Account.AccountSettings pendingDefault;
        final Map<Integer, Account.AccountSettings> pendingTransport = new HashMap<Integer, Account.AccountSettings>();
        Account.AccountSettings settings;
        final Map<Integer, Account.AccountSettings> transport = new HashMap<Integer, Account.AccountSettings>();
        final Set<Integer> restricted = new HashSet<Integer>();
        final Map<String, Integer> timers = new HashMap<String, Integer>();
        boolean useAlias;
        boolean enabled;
        int status = UNREGISTERED;
        Conversation.ConversationSettings convSettings;
        final Map<Integer, Conversation.ConversationSettings> convTransport = new HashMap<Integer, Conversation.ConversationSettings>();
        final Map<Integer, Integer> dtmfModes = new HashMap<Integer, Integer>();

        AccountState(int handle, int phone, Account.AccountSettings settings) {
            this.handle = handle;
            this.phone = phone;
            this.pendingDefault = settings;
            this.settings = settings;
        }

        /** The settings in force on the current network. */
        Account.AccountSettings current() {
            final Account.AccountSettings s = transport.get(NETWORK_WIFI);
            return s != null ? s : settings;
        }

        String address() {
            final Account.AccountSettings s = current();
            return "sip:" + s.username + "@" + s.domain;
        }
    }

    static final class ConvState {
        final int handle;
        final AccountState account;
        ConvState peer;
        int state;
        int type = OUTGOING;
        String remoteAddress = "";
        String remoteDisplayName = "";
        final List<Conversation.MediaInfo> localMedia = new ArrayList<Conversation.MediaInfo>();
        final Map<Integer, Boolean> mediaEnabled = new HashMap<Integer, Boolean>();
        boolean bestEffortEncryption;
        boolean localHold;
        /** The peer asked to change the media of the connected call; this side's accept applies the change. */
        boolean mediaChangeRequested;
        final StringBuilder dtmf = new StringBuilder();
        String playing;
        long connectedAt;
        long statsAt;
        /** Set on a conversation created by a transfer request: the call it comes from, the call it replaces. */
        ConvState transferredFrom;
        ConvState replaces;
        int conference;

        ConvState(int handle, AccountState account) {
            this.handle = handle;
            this.account = account;
            mediaEnabled.put(MEDIA_AUDIO, true);
        }

        boolean media(int type) {
            final Boolean b = mediaEnabled.get(type);
            return b != null && b;
        }
    }

    static final Map<Integer, AccountState> sAccounts = new LinkedHashMap<Integer, AccountState>();
    static final Map<Integer, ConvState> sConvs = new LinkedHashMap<Integer, ConvState>();


    @Override
    public Object process(Message.Api api) {
        final Object[] a = api.args;
        if ("newAccount".equals(api.command)) {
            final int handle = Engine.newHandle();
            sAccounts.put(handle, new AccountState(handle, api.handle, (Account.AccountSettings) a[0]));
            return handle;
        }
        final ConvState c = sConvs.get(api.handle);
        final AccountState acc = c != null ? c.account : sAccounts.get(api.handle);
        if (acc == null) {
            LoopbackPhone.error(0, "Sip", api.command + ": no such account or conversation " + api.handle);
            return null;
        }
        switch (api.command) {
            // accounts
            case "removeAccount":
            case "destroy":
                if (acc.enabled) {
                    unregister(acc, false);
                }
                sAccounts.remove(acc.handle);
                return null;
            case "addRestrictedNetwork":
                acc.restricted.add(Engine.num(a[0]));
                return null;
            case "removeRestrictedNetwork":
                acc.restricted.remove(Engine.num(a[0]));
                return null;
            case "configureDefault":
                acc.pendingDefault = (Account.AccountSettings) a[0];
                return null;
            case "configureTransport":
                acc.pendingTransport.put(Engine.num(a[1]), (Account.AccountSettings) a[0]);
                return null;
            case "applySettings":
                acc.settings = acc.pendingDefault;
                acc.transport.clear();
                acc.transport.putAll(acc.pendingTransport);
                if (acc.enabled) {
                    // new settings take effect with a fresh registration
                    unregister(acc, true);
                    register(acc);
                }
                return null;
            case "getSettings": {
                final Account.AccountSettings s = acc.transport.get(Engine.num(a[0]));
                return s != null ? s : acc.settings;
            }
            case "timer":
                acc.timers.put(Engine.str(a[0]), Engine.num(a[1]));
                return null;
            case "useAlias":
                acc.useAlias = Engine.bool(a[0]);
                return null;
            case "enable":
                if (!acc.enabled) {
                    acc.enabled = true;
                    register(acc);
                }
                return null;
            case "disable":
                if (acc.enabled) {
                    acc.enabled = false;
                    unregister(acc, true);
                }
                return null;
            // conversation api of the account
            case "convDefaults":
                acc.convSettings = (Conversation.ConversationSettings) a[0];
                return null;
            case "convTransport":
                acc.convTransport.put(Engine.num(a[1]), (Conversation.ConversationSettings) a[0]);
                return null;
            case "setDtmfMode":
                acc.dtmfModes.put(Engine.num(a[0]), Engine.num(a[1]));
                return null;
            case "resetDtmfMode":
                acc.dtmfModes.clear();
                return null;
            case "newConference":
                return Engine.newHandle();
            case "newConversation": {
                final ConvState conv = new ConvState(Engine.newHandle(), acc);
                sConvs.put(conv.handle, conv);
                return conv.handle;
            }
            default:
                return c == null ? unknown(api) : conversation(c, api.command, a);
        }
    }

    private static Object unknown(Message.Api api) {
        LoopbackPhone.error(0, "Sip", "unknown command " + api.command);
        return null;
    }

    // ---- registration

    private static void register(AccountState acc) {
        final Account.AccountSettings s = acc.current();
        status(acc, REGISTERING, REASON_NONE, 0, "");
        if (acc.restricted.contains(NETWORK_WIFI)) {
            status(acc, WAITING, REASON_RESTRICTED_NETWORK, 0, "");
        } else if (empty(s.username) || empty(s.domain)) {
            status(acc, FAILURE, REASON_SERVER_RESPONSE, 400, "Bad Request");
        } else {
            status(acc, REGISTERED, REASON_NONE, 200, "OK");
        }
    }

    private static void unregister(AccountState acc, boolean report) {
        for (ConvState c : new ArrayList<ConvState>(sConvs.values())) {
            if (c.account == acc && c.state != ENDED && c.state != 0) {
                hangup(c);
            }
        }
        final boolean wasRegistered = acc.status == REGISTERED;
        if (report) {
            if (wasRegistered) {
                status(acc, UNREGISTERING, REASON_NONE, 0, "");
            }
            status(acc, UNREGISTERED, REASON_NONE, wasRegistered ? 200 : 0, wasRegistered ? "OK" : "");
        } else {
            acc.status = UNREGISTERED;
        }
    }

    private static void status(AccountState acc, int status, int reason, int code, String text) {
        acc.status = status;
        final Account.AccountSettings s = acc.current();
        final Account.AccountEvents.AccountStatusChangedEvent e = new Account.AccountEvents.AccountStatusChangedEvent();
        e.accountStatus = status;
        e.accountReason = reason;
        e.signalingStatusCode = code;
        e.signalingResponseText = text;
        e.transportType = s.sipTransportType >= 2 && s.sipTransportType <= 4 ? s.sipTransportType : TRANSPORT_UDP;
        e.ipVersionInUse = s.ipVersion == 1 || s.ipVersion == 3 ? 1 : 0;
        Engine.emit("SipAccount", acc.handle, acc.phone, e);
    }

    static void phoneEnded(int phone) {
        for (AccountState acc : new ArrayList<AccountState>(sAccounts.values())) {
            if (acc.phone == phone && acc.enabled) {
                acc.enabled = false;
                unregister(acc, true);
            }
        }
    }

    static AccountState registeredAccount(String address) {
        final String key = addressKey(address, null);
        for (AccountState acc : sAccounts.values()) {
            if (acc.status == REGISTERED && addressKey(acc.address(), null).equals(key)) {
                return acc;
            }
        }
        return null;
    }

    /** user@domain of a SIP address, without scheme, display name, port and parameters. */
    static String addressKey(String address, String defaultDomain) {
        String s = address == null ? "" : address.trim();
        final int lt = s.indexOf('<');
        if (lt >= 0) {
            final int gt = s.indexOf('>', lt);
            s = s.substring(lt + 1, gt > lt ? gt : s.length());
        }
        s = s.replaceFirst("^(?i)(sips?|tel|xmpp):", "");
        final int semi = s.indexOf(';');
        if (semi >= 0) {
            s = s.substring(0, semi);
        }
        final int at = s.indexOf('@');
        String user = at >= 0 ? s.substring(0, at) : s;
        String domain = at >= 0 ? s.substring(at + 1) : (defaultDomain == null ? "" : defaultDomain);
        final int colon = domain.indexOf(':');
        if (colon >= 0) {
            domain = domain.substring(0, colon);
        }
        return user + "@" + domain.toLowerCase(Locale.US);
    }

    static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    // ---- conversations

    private static Object conversation(ConvState c, String command, Object[] a) {
        switch (command) {
            case "configureMedia": {
                final Conversation.MediaInfo info = (Conversation.MediaInfo) a[0];
                for (int i = c.localMedia.size() - 1; i >= 0; i--) {
                    if (c.localMedia.get(i).mediaType == info.mediaType) {
                        c.localMedia.remove(i);
                    }
                }
                c.localMedia.add(info);
                return null;
            }
            case "setMediaEnabled":
                c.mediaEnabled.put(Engine.num(a[0]), Engine.bool(a[1]));
                return null;
            case "bestEffortEncryption":
                c.bestEffortEncryption = Engine.bool(a[0]);
                return null;
            case "addParticipant":
                c.remoteAddress = Engine.str(a[0]);
                return null;
            case "start":
                start(c);
                return null;
            case "sendRingingResponse":
                if (c.state == REMOTE_ORIGINATED) {
                    state(c, LOCAL_RINGING);
                    if (c.peer != null) {
                        state(c.peer, REMOTE_RINGING);
                    }
                }
                return null;
            case "accept":
                accept(c);
                return null;
            case "reject":
                reject(c, a.length > 0 ? Engine.num(a[0]) : 486);
                return null;
            case "end":
                hangup(c);
                return null;
            case "redirect":
                redirect(c, Engine.str(a[0]), Engine.str(a[1]));
                return null;
            case "hold":
            case "unhold":
                if (c.state == CONNECTED && c.localHold != "hold".equals(command)) {
                    c.localHold = "hold".equals(command);
                    mediaChanged(c);
                }
                return null;
            case "sendMediaChangeRequest":
                if (c.state == CONNECTED && c.peer != null) {
                    final Conversation.ConversationEvents.ConversationMediaChangeRequestEvent e = new Conversation.ConversationEvents.ConversationMediaChangeRequestEvent();
                    e.remoteMediaInfo.addAll(offered(c));
                    c.peer.mediaChangeRequested = true;
                    emit(c.peer, e);
                } else if (c.state == CONNECTED) {
                    mediaChanged(c);
                }
                return null;
            case "startDtmfTone":
                c.dtmf.append(dtmfChar(Engine.num(a[0])));
                if (c.peer != null) {
                    c.peer.playing = "dtmf:" + dtmfChar(Engine.num(a[0]));
                }
                return null;
            case "playSound":
                c.playing = Engine.str(a[0]);
                return null;
            case "stopPlaySound":
                c.playing = null;
                return null;
            case "getState": {
                final Conversation.ConversationState s = new Conversation.ConversationState();
                s.conversationState = c.state;
                return s;
            }
            case "refreshStatistics":
                statistics(c, a.length == 0 || Engine.bool(a[0]), a.length < 2 || Engine.bool(a[1]));
                return null;
            case "transfer":
                transfer(c, a[0]);
                return null;
            case "conference":
                c.conference = Engine.num(a[0]);
                if (c.conference != 0 && c.localHold) {
                    c.localHold = false;
                    mediaChanged(c);
                }
                return null;
            default:
                LoopbackPhone.error(0, "Sip", "unknown conversation command " + command);
                return null;
        }
    }

    private static char dtmfChar(int tone) {
        return tone >= 0 && tone <= 9 ? (char) ('0' + tone) : tone == 10 ? '*' : tone == 11 ? '#' : (char) ('A' + tone - 12);
    }

    private static void emit(ConvState c, Object event) {
        Engine.emit("SipConversation", c.handle, c.account.handle, event);
    }

    private static void state(ConvState c, int state) {
        c.state = state;
        final Conversation.ConversationEvents.ConversationStateChangedEvent e = new Conversation.ConversationEvents.ConversationStateChangedEvent();
        e.conversationState = state;
        e.remoteAddress = c.remoteAddress;
        e.remoteDisplayName = c.remoteDisplayName;
        e.alertInfoHeader = "";
        emit(c, e);
    }

    private static void start(ConvState c) {
        if (c.state != 0) {
            return;
        }
        c.type = OUTGOING;
        final Conversation.ConversationEvents.NewConversationEvent ne = newEvent(c, OUTGOING, c.account.address(), c.remoteAddress, c.remoteDisplayName);
        emit(c, ne);
        state(c, LOCAL_ORIGINATED);
        route(c);
    }

    /** Delivers an outgoing call to the account that has its address, or fails it. */
    private static void route(ConvState c) {
        if (c.account.status != REGISTERED) {
            end(c, END_FAILED, 503, "Service Unavailable");
            return;
        }
        final String domain = c.account.current().domain;
        AccountState target = null;
        final String key = addressKey(c.remoteAddress, domain);
        for (AccountState acc : sAccounts.values()) {
            if (acc.status == REGISTERED && addressKey(acc.address(), null).equals(key)) {
                target = acc;
            }
        }
        if (target == null) {
            end(c, END_FAILED, 404, "Not Found");
            return;
        }
        final ConvState in = new ConvState(Engine.newHandle(), target);
        sConvs.put(in.handle, in);
        in.peer = c;
        c.peer = in;
        in.state = REMOTE_ORIGINATED;
        in.remoteAddress = c.account.address();
        in.remoteDisplayName = c.account.current().displayName;
        in.localMedia.addAll(c.localMedia);
        in.mediaEnabled.putAll(c.mediaEnabled);
        int type = INCOMING;
        if (c.replaces != null && c.replaces.peer != null && c.replaces.peer.account == target) {
            type = INCOMING_REPLACES;
            in.replaces = c.replaces.peer;
        }
        in.type = type;
        final Conversation.ConversationEvents.NewConversationEvent ne = newEvent(in, type, in.remoteAddress, target.address(), in.remoteDisplayName);
        if (in.replaces != null) {
            ne.conversationToReplace = in.replaces.handle;
        }
        emit(in, ne);
    }

    private static Conversation.ConversationEvents.NewConversationEvent newEvent(ConvState c, int type, String remote, String local, String remoteName) {
        final Conversation.ConversationEvents.NewConversationEvent ne = new Conversation.ConversationEvents.NewConversationEvent();
        ne.conversationType = type;
        ne.remoteAddress = type == OUTGOING ? c.remoteAddress : remote;
        ne.localAddress = type == OUTGOING ? remote : local;
        ne.remoteDisplayName = remoteName == null ? "" : remoteName;
        ne.alertInfoHeader = "";
        if (c.peer != null) {
            ne.remoteMediaInfo.addAll(offered(c.peer));
            ne.isAudioCodecsMismatched = LoopbackMedia.negotiatedAudio(c.account.phone) == null;
            ne.isCodecsMismatched = ne.isAudioCodecsMismatched;
        }
        return ne;
    }

    /** The media that a side offers: what it configured, for the media types it has enabled. */
    private static List<Conversation.MediaInfo> offered(ConvState c) {
        final List<Conversation.MediaInfo> list = new ArrayList<Conversation.MediaInfo>();
        for (Conversation.MediaInfo m : c.localMedia) {
            if (c.media(m.mediaType) || m.mediaType == MEDIA_AUDIO) {
                list.add(negotiated(c, m));
            }
        }
        if (list.isEmpty()) {
            final Conversation.MediaInfo m = new Conversation.MediaInfo();
            m.mediaType = MEDIA_AUDIO;
            m.mediaDirection = 1;
            list.add(negotiated(c, m));
        }
        return list;
    }

    /** A copy of the media line with the codec the two sides agree on and the hold direction applied. */
    private static Conversation.MediaInfo negotiated(ConvState c, Conversation.MediaInfo m) {
        final Conversation.MediaInfo r = new Conversation.MediaInfo();
        r.mediaType = m.mediaType;
        r.mediaEncryptionOptions = m.mediaEncryptionOptions;
        // direction: 1 send/receive, 2 send only, 3 receive only, 4 inactive
        final boolean remoteHold = c.peer != null && c.peer.localHold;
        r.mediaDirection = c.localHold ? (remoteHold ? 4 : 2) : (remoteHold ? 3 : (m.mediaDirection == 0 ? 1 : m.mediaDirection));
        if (m.mediaType == MEDIA_AUDIO) {
            r.audioCodec = LoopbackMedia.negotiatedAudio(c.account.phone);
        } else if (m.mediaType == MEDIA_VIDEO) {
            r.videoCodec = LoopbackMedia.negotiatedVideo(c.account.phone);
        }
        return r;
    }

    private static void accept(ConvState c) {
        if (c.transferredFrom != null && c.state == 0) {
            // accepting a transfer request places the call to the transfer target
            transferProgress(c.transferredFrom, TRANSFER_TRYING, 100);
            start(c);
            return;
        }
        if (c.mediaChangeRequested && c.state == CONNECTED) {
            c.mediaChangeRequested = false;
            mediaChanged(c);
            return;
        }
        if ((c.state != REMOTE_ORIGINATED && c.state != LOCAL_RINGING) || c.peer == null) {
            return;
        }
        c.connectedAt = c.peer.connectedAt = System.currentTimeMillis();
        state(c, CONNECTED);
        state(c.peer, CONNECTED);
        mediaChanged(c);
        final ConvState caller = c.peer;
        if (caller.transferredFrom != null) {
            transferProgress(caller.transferredFrom, TRANSFER_SUCCESS, 200);
            caller.transferredFrom = null;
        }
        if (c.replaces != null && c.replaces.state != ENDED) {
            // the replaced call ends on both of its sides
            final ConvState old = c.replaces;
            c.replaces = null;
            end(old, END_REMOTE, 0, "Replaced");
            if (old.peer != null) {
                end(old.peer, END_REMOTE, 0, "Replaced");
            }
        }
    }

    private static void reject(ConvState c, int code) {
        if (c.transferredFrom != null && c.state == 0) {
            transferProgress(c.transferredFrom, TRANSFER_REJECTED, code);
            c.transferredFrom = null;
            sConvs.remove(c.handle);
            return;
        }
        if (c.state != REMOTE_ORIGINATED && c.state != LOCAL_RINGING) {
            return;
        }
        final ConvState caller = c.peer;
        end(c, END_LOCAL, 0, "");
        if (caller != null) {
            end(caller, END_FAILED, code, reasonPhrase(code));
        }
        if (code == 600) {
            // declined to voice mail: the caller leaves a message in this account's mailbox
            LoopbackPresence.depositVoicemail(c.account);
        }
    }

    private static void hangup(ConvState c) {
        if (c.state == ENDED) {
            return;
        }
        final ConvState peer = c.peer;
        final boolean answered = c.state == CONNECTED;
        end(c, END_LOCAL, 0, "");
        if (peer != null && peer.state != ENDED) {
            // before the answer this is a CANCEL, which the called side sees as 487
            end(peer, END_REMOTE, answered ? 0 : 487, answered ? "BYE" : "Request Terminated");
        }
    }

    private static void redirect(ConvState c, String target, String reason) {
        final ConvState caller = c.peer;
        if (caller == null || (c.state != REMOTE_ORIGINATED && c.state != LOCAL_RINGING)) {
            return;
        }
        end(c, END_REDIRECTED, 0, reason);
        final Conversation.ConversationEvents.RedirectRequestEvent re = new Conversation.ConversationEvents.RedirectRequestEvent();
        re.targetAddress = target;
        emit(caller, re);
        // the calling side follows the 302 with a new INVITE on the same conversation
        caller.peer = null;
        caller.remoteAddress = target;
        caller.remoteDisplayName = "";
        route(caller);
    }

    static void end(ConvState c, int reason, int code, String text) {
        if (c.state == ENDED) {
            return;
        }
        if (c.transferredFrom != null && c.state != CONNECTED) {
            transferProgress(c.transferredFrom, TRANSFER_FAILED, code);
            c.transferredFrom = null;
        }
        c.state = ENDED;
        final Conversation.ConversationEvents.ConversationEndedEvent e = new Conversation.ConversationEvents.ConversationEndedEvent();
        e.endReason = reason;
        e.sipResponseCode = code;
        e.signallingEndReason = text;
        e.callQualityReport = c.connectedAt == 0 ? null : qualityReport(c);
        emit(c, e);
        sConvs.remove(c.handle);
    }

    private static String reasonPhrase(int code) {
        switch (code) {
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 480: return "Temporarily Unavailable";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 600: return "Busy Everywhere";
            case 603: return "Decline";
            default: return "Rejected";
        }
    }

    private static void mediaChanged(ConvState c) {
        final ConvState[] sides = c.peer == null ? new ConvState[]{c} : new ConvState[]{c, c.peer};
        for (ConvState s : sides) {
            final Conversation.ConversationEvents.ConversationMediaChangedEvent e = new Conversation.ConversationEvents.ConversationMediaChangedEvent();
            e.localHold = s.localHold;
            e.remoteHold = s.peer != null && s.peer.localHold;
            e.localMediaInfo.addAll(agreed(s));
            if (s.peer != null) {
                e.remoteMediaInfo.addAll(agreed(s.peer));
            }
            emit(s, e);
        }
    }

    /** What a side offers of the media types that its peer offers too: video only where both sides have it. */
    private static List<Conversation.MediaInfo> agreed(ConvState c) {
        final List<Conversation.MediaInfo> list = offered(c);
        if (c.peer != null) {
            final List<Integer> types = new ArrayList<Integer>();
            for (Conversation.MediaInfo m : offered(c.peer)) {
                types.add(m.mediaType);
            }
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!types.contains(list.get(i).mediaType)) {
                    list.remove(i);
                }
            }
        }
        return list;
    }

    // ---- transfer

    /** Blind transfer to an address (String) or attended transfer to the party of another call. */
    private static void transfer(ConvState c, Object target) {
        if (c.state != CONNECTED || c.peer == null) {
            transferProgress(c, TRANSFER_FAILED, 481);
            return;
        }
        final ConvState transferee = c.peer;
        final ConvState other = target instanceof Integer ? sConvs.get(target) : null;
        final ConvState request = new ConvState(Engine.newHandle(), transferee.account);
        sConvs.put(request.handle, request);
        request.transferredFrom = c;
        request.localMedia.addAll(transferee.localMedia);
        request.mediaEnabled.putAll(transferee.mediaEnabled);
        if (other != null && other.peer != null) {
            request.remoteAddress = other.peer.account.address();
            request.remoteDisplayName = other.peer.account.current().displayName;
            request.replaces = other;
        } else {
            request.remoteAddress = Engine.str(target);
        }
        final Conversation.ConversationEvents.TransferRequestEvent e = new Conversation.ConversationEvents.TransferRequestEvent();
        e.transferTargetAddress = request.remoteAddress;
        e.transferTargetDisplayName = request.remoteDisplayName;
        e.transferTargetConversation = request.handle;
        emit(transferee, e);
    }

    private static void transferProgress(ConvState c, int type, int code) {
        final Conversation.ConversationEvents.TransferProgressEvent e = new Conversation.ConversationEvents.TransferProgressEvent();
        e.progressEventType = type;
        e.sipResponseCode = code;
        emit(c, e);
    }

    // ---- statistics, counted from the conversation's own state

    private static void statistics(ConvState c, boolean audio, boolean video) {
        final long now = System.currentTimeMillis();
        final long ms = c.connectedAt == 0 ? 0 : now - c.connectedAt;
        c.statsAt = now;
        final Conversation.ConversationStatistics st = new Conversation.ConversationStatistics();
        final Conversation.JitterBufferStatistics jb = new Conversation.JitterBufferStatistics();
        final boolean held = c.localHold || (c.peer != null && c.peer.localHold);
        // 20 ms packets while media flows; nothing flows while the call is held
        final int packets = held ? 0 : (int) (ms / 20);
        final Conversation.AudioCodec codec = LoopbackMedia.negotiatedAudio(c.account.phone);
        if (audio && codec != null) {
            final Conversation.ConversationStatistics.AudioStatistics as = new Conversation.ConversationStatistics.AudioStatistics();
            as.encoder = codec;
            as.decoder = codec;
            as.streamDataCounters = counters(packets, codec.plfreq / 50);
            as.streamStatistics = new Conversation.StreamStatistics();
            as.xRvoipMetrics = metrics(codec);
            st.audioChannels.add(as);
            final Conversation.ConversationStatistics.RemoteAudioStatistics ras = new Conversation.ConversationStatistics.RemoteAudioStatistics();
            ras.endpoint = endpoint(c.peer != null ? c.peer : c, MEDIA_AUDIO);
            ras.streamStatistics = new Conversation.StreamStatistics();
            ras.xRvoipMetrics = metrics(codec);
            st.remoteAudioChannels.add(ras);
            final Conversation.JitterBufferStatistics.AudioJitterBufferStatistics ajb = new Conversation.JitterBufferStatistics.AudioJitterBufferStatistics();
            ajb.currentBufferSizeMs = packets == 0 ? 0 : 20;
            jb.audioChannels.add(ajb);
        }
        final Conversation.VideoCodec vcodec = LoopbackMedia.negotiatedVideo(c.account.phone);
        if (video && c.media(MEDIA_VIDEO) && c.peer != null && c.peer.media(MEDIA_VIDEO) && vcodec != null) {
            final Conversation.ConversationStatistics.VideoStatistics vs = new Conversation.ConversationStatistics.VideoStatistics();
            vs.encoder = vcodec;
            vs.decoder = vcodec;
            vs.streamDataCounters = counters(held ? 0 : (int) (ms * (long) vcodec.maxFramerate / 1000), vcodec.width * vcodec.height / 10);
            vs.streamStatistics = new Conversation.StreamStatistics();
            st.videoChannels.add(vs);
            final Conversation.ConversationStatistics.RemoteVideoStatistics rvs = new Conversation.ConversationStatistics.RemoteVideoStatistics();
            rvs.endpoint = endpoint(c.peer, MEDIA_VIDEO);
            rvs.streamStatistics = new Conversation.StreamStatistics();
            st.remoteVideoChannels.add(rvs);
        }
        // call quality from the listening MOS: 1 good, 2 fair, 3 poor (0 without audio)
        final double mos = st.audioChannels.isEmpty() ? 0 : st.audioChannels.get(0).xRvoipMetrics.mOSLQ;
        st.callQuality = st.audioChannels.isEmpty() ? 0 : mos >= 4.0 ? 1 : mos >= 3.6 ? 2 : 3;
        final Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent e = new Conversation.ConversationEvents.ConversationStatisticsUpdatedEvent();
        e.conversationStatistics = st;
        e.jitterBufferStatistics = jb;
        emit(c, e);
    }

    private static Conversation.StreamDataCounters counters(int packets, int payloadBytes) {
        final Conversation.StreamDataCounters d = new Conversation.StreamDataCounters();
        d.packetsSent = packets;
        d.packetsReceived = packets;
        d.bytesSent = packets * payloadBytes;
        d.bytesReceived = packets * payloadBytes;
        return d;
    }

    /** The E-model (ITU-T G.107) with no delay and no loss: R = 93.2 - Ie of the codec, and the MOS it gives. */
    private static Conversation.ConversationStatistics.XRVoipMetrics metrics(Conversation.AudioCodec codec) {
        final String name = codec.plname.toLowerCase(Locale.US);
        final int ie = name.contains("729") || name.contains("ilbc") ? 11 : name.contains("gsm") ? 20 : name.contains("speex") ? 8 : 0;
        final double r = 93.2 - ie;
        final Conversation.ConversationStatistics.XRVoipMetrics m = new Conversation.ConversationStatistics.XRVoipMetrics();
        m.rfactor = (int) Math.round(r);
        m.mOSLQ = 1 + 0.035 * r + r * (r - 60) * (100 - r) * 7e-6;
        m.mOSCQ = m.mOSLQ;
        return m;
    }

    private static Conversation.Endpoint endpoint(ConvState c, int type) {
        final Conversation.Endpoint ep = new Conversation.Endpoint();
        ep.ipAddress = "127.0.0.1";
        final Conversation.ConversationSettings s = c.account.convSettings;
        ep.port = s == null ? 0 : type == MEDIA_AUDIO ? s.minRtpPortAudio : s.minRtpPortVideo;
        return ep;
    }

    private static String qualityReport(ConvState c) {
        final long ms = System.currentTimeMillis() - c.connectedAt;
        final Conversation.AudioCodec codec = LoopbackMedia.negotiatedAudio(c.account.phone);
        if (codec == null) {
            return null;
        }
        final Conversation.ConversationStatistics.XRVoipMetrics m = metrics(codec);
        return "VQSessionReport: CallTerm\r\nLocalID: " + c.account.address() + "\r\nRemoteID: " + c.remoteAddress
                + "\r\nLocalMetrics:\r\nSessionDesc: PT=" + codec.plname + "\r\nDuration=" + ms
                + "\r\nPacketLoss: NLR=0.0 JDR=0.0\r\nQualityEst: RCQ=" + m.rfactor + String.format(Locale.US, " MOSLQ=%.1f MOSCQ=%.1f", m.mOSLQ, m.mOSCQ)
                + "\r\n";
    }
}
