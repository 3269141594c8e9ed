// Stand-in for the Rendator SDK's native engine: the XMPP server of the loopback network. It keeps
// accounts, rosters with their subscriptions, presence, vCards, one-to-one chats (with offline
// storage) and multi-user chat rooms in memory.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Xmpp;
import com.rendator.sdk.pb.nano.Xmppchat;
import com.rendator.sdk.pb.nano.Xmppmultiuserchat;
import com.rendator.sdk.pb.nano.Xmpproster;
import com.rendator.sdk.pb.nano.Xmppvcard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class LoopbackXmpp implements Engine.Part {

    static final int CONNECTED = 1, FAILURE = 2, DISCONNECTED = 3, CONNECTING = 4, DISCONNECTING = 5;
    // roster subscription states: none, none+pending out, none+pending in, none+both pending, to,
    // to+pending in, from, from+pending out, both
    static final int S_NONE = 0, S_TO = 4, S_FROM = 6, S_BOTH = 8;
    static final int PRESENCE_AVAILABLE = 0, PRESENCE_APPEAR_OFFLINE = 12, PRESENCE_OFFLINE = 14;

    static final class Item {
        String name = "";
        final List<String> groups = new ArrayList<String>();
        boolean to;
        boolean from;
        boolean pendingOut;
        boolean pendingIn;

        int subscription() {
            if (to && from) {
                return S_BOTH;
            }
            if (to) {
                return pendingIn ? S_TO + 1 : S_TO;
            }
            if (from) {
                return pendingOut ? S_FROM + 1 : S_FROM;
            }
            return (pendingOut ? 1 : 0) + (pendingIn ? 2 : 0);
        }
    }

    static final class AccountState {
        final int handle;
        final int phone;
        final int roster = Engine.newHandle();
        Xmpp.XmppAccountSettings settings;
        boolean enabled;
        boolean hibernating;
        final Set<Integer> restricted = new HashSet<Integer>();
        int status = DISCONNECTED;
        int presence = PRESENCE_AVAILABLE;
        String note = "";
        final Map<String, Item> items = new LinkedHashMap<String, Item>();
        final List<Object[]> offline = new ArrayList<Object[]>();

        AccountState(int handle, int phone, Xmpp.XmppAccountSettings settings) {
            this.handle = handle;
            this.phone = phone;
            this.settings = settings;
        }

        String jid() {
            return bare(settings.username + "@" + settings.domain);
        }

        String fullJid() {
            return jid() + "/" + (LoopbackSip.empty(settings.resource) ? "loopback" : settings.resource);
        }
    }

    static final class Chat {
        final int handle;
        final AccountState account;
        String remote = "";
        Chat peer;

        Chat(int handle, AccountState account) {
            this.handle = handle;
            this.account = account;
        }
    }

    static final class Room {
        String password = "";
        final Map<Integer, String> occupants = new LinkedHashMap<Integer, String>();
        // the discussion history that the room sends to each occupant that joins
        final List<Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent> history = new ArrayList<Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent>();
    }

    static final class Muc {
        final int handle;
        final AccountState account;
        String room;
        String nickname;

        Muc(int handle, AccountState account) {
            this.handle = handle;
            this.account = account;
        }
    }

    static final Map<Integer, AccountState> sAccounts = new LinkedHashMap<Integer, AccountState>();
    static final Map<Integer, Chat> sChats = new HashMap<Integer, Chat>();
    static final Map<Integer, Muc> sMucs = new HashMap<Integer, Muc>();
    static final Map<String, Room> sRooms = new HashMap<String, Room>();


    static String bare(String jid) {
        String s = jid == null ? "" : jid.trim().replaceFirst("^(?i)xmpp:", "");
        final int slash = s.indexOf('/');
        if (slash >= 0) {
            s = s.substring(0, slash);
        }
        return s.toLowerCase(Locale.US);
    }

    static AccountState byJid(String jid) {
        final String b = bare(jid);
        for (AccountState a : sAccounts.values()) {
            if (a.jid().equals(b)) {
                return a;
            }
        }
        return null;
    }

    @Override
    public Object process(Message.Api api) {
        final Object[] a = api.args;
        if ("create".equals(api.command)) {
            final AccountState acc = new AccountState(Engine.newHandle(), api.handle, (Xmpp.XmppAccountSettings) a[0]);
            sAccounts.put(acc.handle, acc);
            return new int[]{acc.handle, acc.roster};
        }
        final Chat chat = sChats.get(api.handle);
        final Muc muc = sMucs.get(api.handle);
        final AccountState acc = chat != null ? chat.account : muc != null ? muc.account : sAccounts.get(api.handle);
        if (acc == null) {
            LoopbackPhone.error(0, "Xmpp", api.command + ": no such XMPP object " + api.handle);
            return null;
        }
        switch (api.command) {
            case "applySettings":
                acc.settings = (Xmpp.XmppAccountSettings) a[0];
                return null;
            case "enable":
                if (!acc.enabled) {
                    acc.enabled = true;
                    connect(acc);
                }
                return null;
            case "disable":
                if (acc.enabled) {
                    acc.enabled = false;
                    disconnect(acc);
                }
                return null;
            case "restrictNetwork":
                if (Engine.bool(a[1])) {
                    acc.restricted.add(Engine.num(a[0]));
                } else {
                    acc.restricted.remove(Engine.num(a[0]));
                }
                return null;
            case "hibernate":
                acc.hibernating = Engine.bool(a[0]);
                return null;
            case "publishPresence":
                acc.presence = Engine.num(a[0]);
                acc.note = Engine.str(a[1]);
                if (acc.status == CONNECTED) {
                    broadcastPresence(acc);
                }
                return null;
            case "rosterHandle":
                return acc.roster;
            case "newChat": {
                final Chat c = new Chat(Engine.newHandle(), acc);
                sChats.put(c.handle, c);
                return c.handle;
            }
            case "newMuc": {
                final Muc m = new Muc(Engine.newHandle(), acc);
                sMucs.put(m.handle, m);
                return m.handle;
            }
            case "newVCard":
                return Engine.newHandle();
            case "fetchVCard":
                fetchVCard(acc, Engine.num(a[0]), Engine.str(a[1]));
                return null;
            default:
                if (chat != null) {
                    return chat(chat, api.command, a);
                }
                if (muc != null) {
                    return muc(muc, api.command, a);
                }
                return roster(acc, api.command, a);
        }
    }

    // ---- connection and presence

    private static void status(AccountState acc, int status, int error, String text) {
        acc.status = status;
        final Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent e = new Xmpp.XmppAccountEvents.XmppAccountStatusChangedEvent();
        e.accountHandle = acc.handle;
        e.accountStatus = status;
        e.errorStatusCode = error;
        e.errorText = text;
        Engine.emit("XmppAccount", acc.handle, acc.phone, e);
    }

    private static void connect(AccountState acc) {
        status(acc, CONNECTING, com.rendator.sdk.pb.Xmpp.Error_None, "");
        if (acc.restricted.contains(LoopbackSip.NETWORK_WIFI)) {
            status(acc, DISCONNECTED, com.rendator.sdk.pb.Xmpp.Error_NotConnected, "network restricted");
            return;
        }
        // Connecting checks only the restricted network, the user name and domain, and a full-JID
        // clash with another connected account. It never verifies credentials, unlike a real XMPP
        // server, which authenticates the stream with SASL before it binds a resource, so every
        // account with a user name and a domain connects.
        if (LoopbackSip.empty(acc.settings.username) || LoopbackSip.empty(acc.settings.domain)) {
            status(acc, FAILURE, com.rendator.sdk.pb.Xmpp.Error_HostNotFound, "no user name or domain");
            return;
        }
        for (AccountState other : sAccounts.values()) {
            if (other != acc && other.status == CONNECTED && other.fullJid().equals(acc.fullJid())) {
                status(acc, FAILURE, com.rendator.sdk.pb.Xmpp.Error_StreamError, "resource conflict");
                return;
            }
        }
        status(acc, CONNECTED, com.rendator.sdk.pb.Xmpp.Error_None, "");
        // the roster, then the presence of the contacts that are online, then stored messages
        final Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent e = new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent();
        for (String jid : acc.items.keySet()) {
            final Xmpproster.XmppRosterEvents.ChangeItemAdd add = new Xmpproster.XmppRosterEvents.ChangeItemAdd();
            add.item = rosterItem(acc, jid);
            e.added.add(add);
        }
        Engine.emit("XmppRoster", acc.roster, acc.handle, e);
        for (String jid : acc.items.keySet()) {
            final AccountState contact = byJid(jid);
            if (contact != null && acc.items.get(jid).to) {
                presence(acc, jid, contact);
            }
        }
        broadcastPresence(acc);
        for (Object[] m : new ArrayList<Object[]>(acc.offline)) {
            acc.offline.remove(m);
            deliver((Chat) m[0], acc, (String) m[1], (String) m[2]);
        }
    }

    private static void disconnect(AccountState acc) {
        status(acc, DISCONNECTING, com.rendator.sdk.pb.Xmpp.Error_None, "");
        for (Muc m : new ArrayList<Muc>(sMucs.values())) {
            if (m.account == acc && m.room != null) {
                leave(m);
            }
        }
        acc.status = DISCONNECTED;
        broadcastPresence(acc);
        status(acc, DISCONNECTED, com.rendator.sdk.pb.Xmpp.Error_None, "");
    }

    private static Xmpproster.RosterItem rosterItem(AccountState acc, String jid) {
        final Item item = acc.items.get(jid);
        final Xmpproster.RosterItem r = new Xmpproster.RosterItem();
        r.address = jid;
        r.displayName = item == null ? "" : item.name;
        r.subscription = item == null ? S_NONE : item.subscription();
        final AccountState contact = byJid(jid);
        if (contact != null && contact.status == CONNECTED && item != null && item.to && contact.presence != PRESENCE_APPEAR_OFFLINE) {
            final Xmpproster.ResourceItem res = new Xmpproster.ResourceItem();
            res.resource = contact.fullJid().substring(contact.jid().length() + 1);
            res.presenceType = contact.presence;
            res.presenceStatusText = contact.note;
            r.resource.add(res);
        }
        return r;
    }

    /** Tells the watcher the presence of the contact (offline when it is not connected). */
    private static void presence(AccountState watcher, String jid, AccountState contact) {
        if (watcher.status != CONNECTED) {
            return;
        }
        final Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent e = new Xmpproster.XmppRosterEvents.XmppRosterPresenceEvent();
        e.rosterItem = rosterItem(watcher, jid);
        e.compositeCannedPresence = new Xmpproster.XmppCannedPresence();
        final boolean online = contact != null && contact.status == CONNECTED && contact.presence != PRESENCE_APPEAR_OFFLINE;
        e.compositeCannedPresence.status = online ? contact.presence : PRESENCE_OFFLINE;
        e.compositeCannedPresence.note = online ? contact.note : "";
        e.resource = online ? contact.fullJid().substring(contact.jid().length() + 1) : "";
        Engine.emit("XmppRoster", watcher.roster, watcher.handle, e);
    }

    /** Sends the account's presence to every account that is subscribed to it. */
    private static void broadcastPresence(AccountState acc) {
        for (AccountState watcher : sAccounts.values()) {
            final Item item = watcher.items.get(acc.jid());
            if (watcher != acc && item != null && item.to) {
                presence(watcher, acc.jid(), acc);
            }
        }
    }

    // ---- roster

    private static Item item(AccountState acc, String jid, boolean create) {
        Item item = acc.items.get(jid);
        if (item == null && create) {
            item = new Item();
            acc.items.put(jid, item);
        }
        return item;
    }

    private static void pushItem(AccountState acc, String jid, boolean added) {
        final Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent e = new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent();
        if (added) {
            final Xmpproster.XmppRosterEvents.ChangeItemAdd add = new Xmpproster.XmppRosterEvents.ChangeItemAdd();
            add.item = rosterItem(acc, jid);
            e.added.add(add);
        } else {
            final Xmpproster.XmppRosterEvents.ChangeItemUpdate up = new Xmpproster.XmppRosterEvents.ChangeItemUpdate();
            up.item = rosterItem(acc, jid);
            e.updated.add(up);
        }
        if (acc.status == CONNECTED) {
            Engine.emit("XmppRoster", acc.roster, acc.handle, e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object roster(AccountState acc, String command, Object[] a) {
        final String jid = bare(Engine.str(a.length > 0 ? a[0] : null));
        final AccountState contact = byJid(jid);
        final boolean existed = acc.items.containsKey(jid);
        switch (command) {
            case "addRosterItem":
            case "updateRosterItem": {
                if (!existed && "updateRosterItem".equals(command)) {
                    failed(acc);
                    return null;
                }
                final Item item = item(acc, jid, true);
                item.name = Engine.str(a[1]);
                item.groups.clear();
                if (a[2] != null) {
                    item.groups.addAll((List<String>) a[2]);
                }
                pushItem(acc, jid, !existed);
                return null;
            }
            case "removeRosterItem": {
                if (acc.items.remove(jid) == null) {
                    failed(acc);
                    return null;
                }
                final Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent e = new Xmpproster.XmppRosterEvents.XmppRosterUpdateEvent();
                final Xmpproster.XmppRosterEvents.ChangeItemRemove rem = new Xmpproster.XmppRosterEvents.ChangeItemRemove();
                rem.address = jid;
                e.removed.add(rem);
                Engine.emit("XmppRoster", acc.roster, acc.handle, e);
                // removing an item cancels the subscriptions in both directions
                final Item theirs = contact == null ? null : contact.items.get(acc.jid());
                if (theirs != null) {
                    theirs.to = theirs.from = theirs.pendingIn = theirs.pendingOut = false;
                    pushItem(contact, acc.jid(), false);
                    presence(contact, acc.jid(), null);
                }
                return null;
            }
            case "subscribePresence": {
                final Item item = item(acc, jid, true);
                if (!LoopbackSip.empty(Engine.str(a[1]))) {
                    item.name = Engine.str(a[1]);
                }
                if (a.length > 3 && a[3] != null) {
                    item.groups.clear();
                    item.groups.addAll((List<String>) a[3]);
                }
                if (contact == null) {
                    // no such user on the server: the request is answered with unsubscribed
                    item.pendingOut = false;
                    pushItem(acc, jid, !existed);
                    return null;
                }
                final Item theirs = contact.items.get(acc.jid());
                if (theirs != null && theirs.from) {
                    // already authorised: the subscription completes at once
                    item.to = true;
                    pushItem(acc, jid, !existed);
                    presence(acc, jid, contact);
                    return null;
                }
                item.pendingOut = true;
                pushItem(acc, jid, !existed);
                if (theirs != null) {
                    theirs.pendingIn = true;
                }
                if (contact.status == CONNECTED) {
                    final Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent e = new Xmpproster.XmppRosterEvents.XmppRosterSubscriptionRequestEvent();
                    e.address = acc.jid();
                    Engine.emit("XmppRoster", contact.roster, contact.handle, e);
                }
                return null;
            }
            case "acceptSubscriptionRequest": {
                final Item requester = contact == null ? null : contact.items.get(acc.jid());
                if (requester == null || !requester.pendingOut) {
                    failed(acc);
                    return null;
                }
                final Item item = item(acc, jid, true);
                item.from = true;
                item.pendingIn = false;
                pushItem(acc, jid, !existed);
                requester.pendingOut = false;
                requester.to = true;
                pushItem(contact, acc.jid(), false);
                presence(contact, acc.jid(), acc);
                return null;
            }
            case "rejectSubscriptionRequest": {
                final Item requester = contact == null ? null : contact.items.get(acc.jid());
                final Item item = acc.items.get(jid);
                if (item != null) {
                    item.pendingIn = false;
                    pushItem(acc, jid, false);
                }
                if (requester != null && requester.pendingOut) {
                    requester.pendingOut = false;
                    pushItem(contact, acc.jid(), false);
                }
                return null;
            }
            case "unsubscribePresence": {
                final Item item = acc.items.get(jid);
                if (item == null) {
                    failed(acc);
                    return null;
                }
                item.to = false;
                item.pendingOut = false;
                pushItem(acc, jid, false);
                final Item theirs = contact == null ? null : contact.items.get(acc.jid());
                if (theirs != null) {
                    theirs.from = false;
                    pushItem(contact, acc.jid(), false);
                }
                if (contact != null && contact.status == CONNECTED) {
                    Engine.emit("XmppRoster", contact.roster, contact.handle, new Xmpproster.XmppRosterEvents.XmppRosterUnsubscriptionRequestEvent());
                }
                return null;
            }
            case "cancelAcceptedSubscription": {
                final Item item = acc.items.get(jid);
                if (item != null) {
                    item.from = false;
                    pushItem(acc, jid, false);
                }
                final Item theirs = contact == null ? null : contact.items.get(acc.jid());
                if (theirs != null && theirs.to) {
                    theirs.to = false;
                    pushItem(contact, acc.jid(), false);
                    presence(contact, acc.jid(), null);
                }
                return null;
            }
            default:
                LoopbackPhone.error(acc.phone, "Xmpp", "unknown command " + command);
                return null;
        }
    }

    private static void failed(AccountState acc) {
        Engine.emit("XmppRoster", acc.roster, acc.handle, new Xmpproster.XmppRosterEvents.XmppRosterUpdateFailedEvent());
    }

    // ---- vCards, made from what the server knows of each account

    private static void fetchVCard(AccountState acc, int vcard, String jid) {
        // The card is built on the fly from the owner's account settings and from the name the
        // fetching account gave the owner in its roster. A real XMPP server instead returns the
        // vCard that its owner stored (XEP-0054). A JID that matches no account here gives only an
        // ErrorEvent, followed by no VCardOperationResultEvent.
        final AccountState owner = byJid(jid);
        if (owner == null) {
            Engine.emit("XmppVCard", vcard, acc.handle, new Xmppvcard.XmppVCardEvents.ErrorEvent());
            return;
        }
        final Xmppvcard.XmppVCardEvents.VCardFetchedEvent e = new Xmppvcard.XmppVCardEvents.VCardFetchedEvent();
        e.jid = owner.jid();
        e.detail = new Xmppvcard.XmppVCardDetail();
        final Item item = acc.items.get(owner.jid());
        e.detail.formattedname = item != null && !LoopbackSip.empty(item.name) ? item.name : owner.settings.username;
        e.detail.name = new Xmppvcard.XmppVCardDetail.Name();
        e.detail.name.given = owner.settings.username;
        e.detail.name.family = "";
        final Xmppvcard.XmppVCardDetail.Email email = new Xmppvcard.XmppVCardDetail.Email();
        email.userid = owner.jid();
        email.internet = true;
        email.pref = true;
        e.detail.emailList.add(email);
        Engine.emit("XmppVCard", vcard, acc.handle, e);
        Engine.emit("XmppVCard", vcard, acc.handle, new Xmppvcard.XmppVCardEvents.VCardOperationResultEvent());
    }

    // ---- one-to-one chat

    private static Object chat(Chat c, String command, Object[] a) {
        switch (command) {
            case "addParticipant":
                c.remote = bare(Engine.str(a[0]));
                return null;
            case "start":
                return null;
            case "sendMessage": {
                final int message = Engine.newHandle();
                final AccountState to = byJid(c.remote);
                if (to == null) {
                    final Xmppchat.XmppChatEvents.SendMessageFailureEvent f = new Xmppchat.XmppChatEvents.SendMessageFailureEvent();
                    f.message = message;
                    Engine.emit("XmppChat", c.handle, c.account.handle, f);
                    return message;
                }
                final String id = UUID.randomUUID().toString();
                if (to.status == CONNECTED) {
                    deliver(c, to, Engine.str(a[0]), id);
                } else {
                    // the server keeps it until the contact connects
                    to.offline.add(new Object[]{c, Engine.str(a[0]), id});
                }
                final Xmppchat.XmppChatEvents.SendMessageSuccessEvent s = new Xmppchat.XmppChatEvents.SendMessageSuccessEvent();
                s.message = message;
                s.messageId = id;
                Engine.emit("XmppChat", c.handle, c.account.handle, s);
                return message;
            }
            case "composing":
                if (c.peer != null && sChats.containsKey(c.peer.handle)) {
                    final Xmppchat.XmppChatEvents.IsComposingMessageEvent e = new Xmppchat.XmppChatEvents.IsComposingMessageEvent();
                    e.composing = Engine.bool(a[0]);
                    Engine.emit("XmppChat", c.peer.handle, c.peer.account.handle, e);
                }
                return null;
            case "displayed":
                if (c.peer != null && sChats.containsKey(c.peer.handle)) {
                    final Xmppchat.XmppChatEvents.MessageDisplayedEvent e = new Xmppchat.XmppChatEvents.MessageDisplayedEvent();
                    e.messageId = Engine.str(a[0]);
                    Engine.emit("XmppChat", c.peer.handle, c.peer.account.handle, e);
                }
                return null;
            case "end":
                sChats.remove(c.handle);
                Engine.emit("XmppChat", c.handle, c.account.handle, new Xmppchat.XmppChatEvents.ChatEndedEvent());
                if (c.peer != null && sChats.remove(c.peer.handle) != null) {
                    Engine.emit("XmppChat", c.peer.handle, c.peer.account.handle, new Xmppchat.XmppChatEvents.ChatEndedEvent());
                    c.peer.peer = null;
                }
                return null;
            default:
                LoopbackPhone.error(c.account.phone, "Xmpp", "unknown chat command " + command);
                return null;
        }
    }

    private static void deliver(Chat from, AccountState to, String text, String id) {
        Chat target = from.peer != null && sChats.containsKey(from.peer.handle) && from.peer.account == to ? from.peer : null;
        if (target == null) {
            target = new Chat(Engine.newHandle(), to);
            target.remote = from.account.jid();
            target.peer = from;
            from.peer = target;
            sChats.put(target.handle, target);
            final Xmppchat.XmppChatEvents.NewChatEvent e = new Xmppchat.XmppChatEvents.NewChatEvent();
            e.remoteAddress = from.account.jid();
            Engine.emit("XmppChat", target.handle, to.handle, e);
        }
        final Xmppchat.XmppChatEvents.NewMessageEvent m = new Xmppchat.XmppChatEvents.NewMessageEvent();
        m.from = from.account.fullJid();
        m.text = text;
        m.messageId = id;
        Engine.emit("XmppChat", target.handle, to.handle, m);
    }

    // ---- multi-user chat

    private static void mucEvent(Muc m, Object event) {
        Engine.emit("XmppMultiUserChat", m.handle, m.account.handle, event);
    }

    private static Object muc(Muc m, String command, Object[] a) {
        final Room room = m.room == null ? null : sRooms.get(m.room);
        switch (command) {
            case "join": {
                final String name = bare(Engine.str(a[0]));
                Room r = sRooms.get(name);
                if (r == null) {
                    r = new Room();
                    r.password = Engine.str(a[2]);
                    sRooms.put(name, r);
                } else if (!LoopbackSip.empty(r.password) && !r.password.equals(Engine.str(a[2]))) {
                    final Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent e = new Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent();
                    e.errorText = "not authorized";
                    mucEvent(m, e);
                    return null;
                }
                m.room = name;
                m.nickname = Engine.str(a[1]);
                mucEvent(m, new Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatReadyEvent());
                for (Integer h : r.occupants.keySet()) {
                    final Muc other = sMucs.get(h);
                    mucEvent(m, participant(true, other));
                    mucEvent(other, participant(true, m));
                }
                r.occupants.put(m.handle, m.nickname);
                for (Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent e : r.history) {
                    mucEvent(m, e);
                }
                return null;
            }
            case "invite": {
                final AccountState to = byJid(Engine.str(a[0]));
                if (room == null || to == null || to.status != CONNECTED) {
                    final Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent e = new Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatErrorEvent();
                    e.errorText = room == null ? "not in a room" : "recipient unavailable";
                    mucEvent(m, e);
                    return null;
                }
                final Muc invited = new Muc(Engine.newHandle(), to);
                sMucs.put(invited.handle, invited);
                final Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent e = new Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent();
                e.room = m.room;
                e.from = m.account.jid();
                e.password = room.password;
                mucEvent(invited, e);
                return null;
            }
            case "sendMessage": {
                final int message = Engine.newHandle();
                if (room != null) {
                    final Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent e = new Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatNewMessageEvent();
                    e.nickname = m.nickname;
                    e.jid = m.account.fullJid();
                    e.text = Engine.str(a[0]);
                    e.messageId = UUID.randomUUID().toString();
                    room.history.add(e);
                    for (Integer h : room.occupants.keySet()) {
                        mucEvent(sMucs.get(h), e);
                    }
                }
                return message;
            }
            case "composing":
                if (room != null) {
                    for (Integer h : room.occupants.keySet()) {
                        if (h != m.handle) {
                            final Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantChatStateEvent e = new Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantChatStateEvent();
                            e.composing = Engine.bool(a[0]);
                            mucEvent(sMucs.get(h), e);
                        }
                    }
                }
                return null;
            case "leave":
                leave(m);
                sMucs.remove(m.handle);
                return null;
            default:
                LoopbackPhone.error(m.account.phone, "Xmpp", "unknown room command " + command);
                return null;
        }
    }

    private static Object participant(boolean added, Muc who) {
        if (added) {
            final Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent e = new Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent();
            e.jid = who.account.fullJid();
            e.nickname = who.nickname;
            return e;
        }
        final Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent e = new Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantRemovedEvent();
        e.jid = who.account.fullJid();
        e.nickname = who.nickname;
        return e;
    }

    private static void leave(Muc m) {
        final Room room = m.room == null ? null : sRooms.get(m.room);
        if (room == null) {
            return;
        }
        room.occupants.remove(m.handle);
        for (Integer h : room.occupants.keySet()) {
            mucEvent(sMucs.get(h), participant(false, m));
        }
        if (room.occupants.isEmpty()) {
            sRooms.remove(m.room);
        }
        m.room = null;
    }
}
