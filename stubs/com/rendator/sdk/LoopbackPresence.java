// Stand-in for the Rendator SDK's native engine: SIP presence (publication and subscription), watcher
// info, message waiting, pager-mode instant messages and file transfer between the accounts of the
// loopback network.
package com.rendator.sdk;

import com.rendator.sdk.pb.Message;
import com.rendator.sdk.pb.nano.Filetransfer;
import com.rendator.sdk.pb.nano.Mwi;
import com.rendator.sdk.pb.nano.Presence;
import com.rendator.sdk.pb.nano.Sipinstantmessage;
import com.rendator.sdk.pb.nano.Watcherinfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes each request by handle. "presenceModel" is stored by handle alone; any other handle is
 * tried as a subscription, publication, watcher-info object, transfer and then account, in that
 * order, to find the owning account. Starting an outgoing subscription finds a registered target
 * account and creates a mirrored incoming Sub linked as its peer; accept, reject and end act on
 * both sides and report watcher changes to active Winfo objects of the notifier's account.
 * Publications store status and note per address in sPresence, and authorise sends that stored
 * pair in place of its own arguments when one exists, while notifyWatchers pushes updates to
 * active subscribers. Instant messages and file transfers find the target through
 * LoopbackSip.registeredAccount, adding the sender's domain to a bare name, and a transfer copies
 * the accepted files on accept and then ends both sides. Mailbox counts raise MWI events only for
 * accounts that have subscribed.
 */
final class LoopbackPresence implements Engine.Part {

    static final int TYPE_BUDDY = 1300, TYPE_PRESENCE = 1310;
    static final int NOT_STARTED = 1400, PENDING = 1410, ACTIVE = 1420, TERMINATED = 1430;
    static final int STATUS_OFFLINE = 1600;
    static final int PUBLISH_TOO_BRIEF = 1100, PUBLISH_FAILED = 1000;
    static final int MIN_PUBLISH_SECONDS = 60;
    static final int FT_INCOMING = 1200, FT_OUTGOING = 1210, ITEM_DONE = 1300, ITEM_CANCELLED = 1310;

    static final class Sub {
        final int handle;
        final LoopbackSip.AccountState account;
        final boolean outgoing;
        String remote = "";
        Sub peer;
        int state = NOT_STARTED;
        Presence.PresenceSubscriptionSettings settings;

        Sub(int handle, LoopbackSip.AccountState account, boolean outgoing) {
            this.handle = handle;
            this.account = account;
            this.outgoing = outgoing;
        }
    }

    static final class Publication {
        final int handle;
        final LoopbackSip.AccountState account;
        final int refresh;
        boolean published;

        Publication(int handle, LoopbackSip.AccountState account, int refresh) {
            this.handle = handle;
            this.account = account;
            this.refresh = refresh;
        }
    }

    static final class Winfo {
        final int handle;
        final LoopbackSip.AccountState account;
        String resource = "";
        boolean active;
        Watcherinfo.WatcherInfoEventSubscriptionSettings settings;

        Winfo(int handle, LoopbackSip.AccountState account) {
            this.handle = handle;
            this.account = account;
        }
    }

    static final class Transfer {
        final int handle;
        final LoopbackSip.AccountState account;
        String remote = "";
        Transfer peer;
        final Map<Integer, File> items = new LinkedHashMap<Integer, File>();
        final Map<Integer, Integer> itemPeers = new HashMap<Integer, Integer>();
        final Map<Integer, File> accepted = new HashMap<Integer, File>();

        Transfer(int handle, LoopbackSip.AccountState account) {
            this.handle = handle;
            this.account = account;
        }
    }

    /** What each address last published (status, note). */
    static final Map<String, Object[]> sPresence = new HashMap<String, Object[]>();
    static final Map<Integer, Sub> sSubs = new LinkedHashMap<Integer, Sub>();
    static final Map<Integer, Publication> sPublications = new HashMap<Integer, Publication>();
    static final Map<Integer, Winfo> sWinfos = new LinkedHashMap<Integer, Winfo>();
    static final Map<Integer, Transfer> sTransfers = new HashMap<Integer, Transfer>();
    /** Voice mailboxes by address: new and old message counts. */
    static final Map<String, int[]> sMailboxes = new HashMap<String, int[]>();
    static final Map<Integer, Boolean> sMwiSubscribed = new HashMap<Integer, Boolean>();
    static final Map<Integer, Integer> sPresenceModels = new HashMap<Integer, Integer>();


    private static String key(LoopbackSip.AccountState acc) {
        return LoopbackSip.addressKey(acc.address(), null);
    }

    @Override
    public Object process(Message.Api api) {
        final Object[] a = api.args;
        if ("presenceModel".equals(api.command)) {
            sPresenceModels.put(api.handle, Engine.num(a[0]));
            return null;
        }
        final Sub sub = sSubs.get(api.handle);
        final Publication pub = sPublications.get(api.handle);
        final Winfo winfo = sWinfos.get(api.handle);
        final Transfer ft = sTransfers.get(api.handle);
        final LoopbackSip.AccountState acc = sub != null ? sub.account : pub != null ? pub.account : winfo != null ? winfo.account
                : ft != null ? ft.account : LoopbackSip.sAccounts.get(api.handle);
        if (acc == null) {
            LoopbackPhone.error(0, "Presence", api.command + ": no such object " + api.handle);
            return null;
        }
        switch (api.command) {
            case "createSubscription": {
                final Sub s = new Sub(Engine.newHandle(), acc, true);
                sSubs.put(s.handle, s);
                return s.handle;
            }
            case "createPublication": {
                final Publication p = new Publication(Engine.newHandle(), acc, Engine.num(a[0]));
                sPublications.put(p.handle, p);
                return p.handle;
            }
            case "createWinfo": {
                final Winfo w = new Winfo(Engine.newHandle(), acc);
                sWinfos.put(w.handle, w);
                return w.handle;
            }
            case "newTransfer": {
                final Transfer t = new Transfer(Engine.newHandle(), acc);
                sTransfers.put(t.handle, t);
                return t.handle;
            }
            case "mwiSubscribe":
                sMwiSubscribed.put(acc.handle, true);
                mwi(acc);
                return null;
            case "mwiUnsubscribe":
                sMwiSubscribed.remove(acc.handle);
                return null;
            case "sendIm":
                return instantMessage(acc, Engine.str(a[0]), Engine.str(a[1]));
            default:
                if (sub != null) {
                    subscription(sub, api.command, a);
                } else if (pub != null) {
                    publication(pub, api.command, a);
                } else if (winfo != null) {
                    watcherInfo(winfo, api.command, a);
                } else if (ft != null) {
                    return fileTransfer(ft, api.command, a);
                } else {
                    LoopbackPhone.error(acc.phone, "Presence", "unknown command " + api.command);
                }
                return null;
        }
    }

    // ---- presence subscriptions

    private static void emit(Sub s, Object event) {
        Engine.emit("SipPresence", s.handle, s.account.handle, event);
    }

    private static void state(Sub s, int state) {
        s.state = state;
        final Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent e = new Presence.PresenceEvents.PresenceSubscriptionStateChangedEvent();
        e.subscriptionState = state;
        emit(s, e);
    }

    private static void ended(Sub s, int reason, int retry) {
        if (s.state == TERMINATED) {
            return;
        }
        state(s, TERMINATED);
        final Presence.PresenceEvents.PresenceSubscriptionEndedEvent e = new Presence.PresenceEvents.PresenceSubscriptionEndedEvent();
        e.endReason = reason;
        e.retryTime = retry;
        emit(s, e);
        sSubs.remove(s.handle);
    }

    /** Sends a presence document to the subscriber of an active subscription. */
    private static void status(Sub subscriber, int status, String note) {
        final Presence.PresenceEvents.IncomingPresenceStatusEvent e = new Presence.PresenceEvents.IncomingPresenceStatusEvent();
        e.status = status;
        e.statusUpdate = new Presence.PresenceStatusUpdate();
        e.statusUpdate.note = note == null ? "" : note;
        e.xml = pidf(subscriber.remote, status, e.statusUpdate.note);
        emit(subscriber, e);
    }

    private static String pidf(String entity, int status, String note) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\""
                + escape(entity) + "\">\n<tuple id=\"t1\"><status><basic>" + (status == STATUS_OFFLINE ? "closed" : "open")
                + "</basic></status></tuple>\n<note>" + escape(note) + "</note>\n</presence>";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void subscription(Sub s, String command, Object[] a) {
        switch (command) {
            case "applySettings":
                s.settings = (Presence.PresenceSubscriptionSettings) a[0];
                break;
            case "addParticipant":
                s.remote = Engine.str(a[0]);
                break;
            case "start": {
                if (s.state != NOT_STARTED) {
                    break;
                }
                final LoopbackSip.AccountState target = LoopbackSip.registeredAccount(s.remote.contains("@") ? s.remote
                        : s.remote + "@" + s.account.current().domain);
                if (s.account.status != LoopbackSip.REGISTERED || target == null) {
                    ended(s, 404, 0);
                    break;
                }
                final Sub in = new Sub(Engine.newHandle(), target, false);
                in.remote = s.account.address();
                in.peer = s;
                s.peer = in;
                sSubs.put(in.handle, in);
                state(s, PENDING);
                in.state = PENDING;
                final Presence.PresenceEvents.NewPresenceSubscriptionEvent e = new Presence.PresenceEvents.NewPresenceSubscriptionEvent();
                e.remoteAddress = in.remote;
                e.subscriptionType = TYPE_BUDDY;
                emit(in, e);
                watchersChanged(target, in, "pending", "subscribe");
                break;
            }
            case "accept":
                authorise(s, Engine.num(a[0]), Engine.str(a[1]));
                break;
            case "notify":
                if (!s.outgoing && s.state == ACTIVE && s.peer != null) {
                    status(s.peer, Engine.num(a[0]), Engine.str(a[1]));
                }
                break;
            case "reject":
                if (!s.outgoing && s.peer != null) {
                    ended(s.peer, Engine.num(a[0]), 0);
                    watchersChanged(s.account, s, "terminated", "rejected");
                }
                ended(s, Engine.num(a[0]), 0);
                break;
            case "end":
                if (s.peer != null) {
                    ended(s.peer, 0, 0);
                    if (s.outgoing) {
                        watchersChanged(s.peer.account, s.peer, "terminated", "timeout");
                    }
                }
                if (!s.outgoing) {
                    watchersChanged(s.account, s, "terminated", "deactivated");
                }
                ended(s, 0, 0);
                break;
            default:
                LoopbackPhone.error(s.account.phone, "Presence", "unknown subscription command " + command);
        }
    }

    /** The notifier accepts a pending subscription and sends its presence. */
    private static void authorise(Sub in, int status, String note) {
        if (in.outgoing || in.state != PENDING || in.peer == null) {
            return;
        }
        state(in, ACTIVE);
        state(in.peer, ACTIVE);
        final Object[] published = sPresence.get(key(in.account));
        if (published != null) {
            status(in.peer, (Integer) published[0], (String) published[1]);
        } else {
            status(in.peer, status, note);
        }
        emit(in, new Presence.PresenceEvents.PresenceReadyToSendEvent());
        watchersChanged(in.account, in, "active", "approved");
    }

    // ---- publication

    private static void publication(Publication p, String command, Object[] a) {
        if ("publish".equals(command)) {
            if (p.account.status != LoopbackSip.REGISTERED || (p.refresh > 0 && p.refresh < MIN_PUBLISH_SECONDS)) {
                final Presence.PresenceEvents.PresencePublicationFailureEvent e = new Presence.PresenceEvents.PresencePublicationFailureEvent();
                e.reason = p.account.status != LoopbackSip.REGISTERED ? PUBLISH_FAILED : PUBLISH_TOO_BRIEF;
                Engine.emit("SipPresencePublication", p.handle, p.account.handle, e);
                return;
            }
            p.published = true;
            sPresence.put(key(p.account), new Object[]{Engine.num(a[0]), Engine.str(a[1])});
            Engine.emit("SipPresencePublication", p.handle, p.account.handle, new Presence.PresenceEvents.PresencePublicationSuccessEvent());
            notifyWatchers(p.account, Engine.num(a[0]), Engine.str(a[1]));
        } else if ("end".equals(command)) {
            sPublications.remove(p.handle);
            if (p.published) {
                sPresence.remove(key(p.account));
                Engine.emit("SipPresencePublication", p.handle, p.account.handle, new Presence.PresenceEvents.PresencePublicationRemoveEvent());
                notifyWatchers(p.account, STATUS_OFFLINE, "");
            }
        }
    }

    private static void notifyWatchers(LoopbackSip.AccountState acc, int status, String note) {
        for (Sub s : new ArrayList<Sub>(sSubs.values())) {
            if (!s.outgoing && s.account == acc && s.state == ACTIVE && s.peer != null) {
                status(s.peer, status, note);
            }
        }
    }

    // ---- watcher info: who watches an account's presence

    private static Watcherinfo.Watcher watcher(Sub in, String status, String event) {
        final Watcherinfo.Watcher w = new Watcherinfo.Watcher();
        w.watcherURI = in.remote;
        w.status = status;
        w.event = event;
        w.displayName = in.peer != null ? in.peer.account.current().displayName : "";
        return w;
    }

    private static void watcherInfo(Winfo w, String command, Object[] a) {
        switch (command) {
            case "applySettings":
                w.settings = (Watcherinfo.WatcherInfoEventSubscriptionSettings) a[0];
                break;
            case "addParticipant":
                w.resource = Engine.str(a[0]);
                break;
            case "start": {
                w.active = true;
                final Watcherinfo.WatcherInfoEvents.SubscriptionStateChangedEvent sc = new Watcherinfo.WatcherInfoEvents.SubscriptionStateChangedEvent();
                Engine.emit("SipWatcherInfo", w.handle, w.account.handle, sc);
                final List<Watcherinfo.Watcher> all = new ArrayList<Watcherinfo.Watcher>();
                for (Sub s : sSubs.values()) {
                    if (!s.outgoing && s.account == w.account) {
                        all.add(watcher(s, s.state == ACTIVE ? "active" : "pending", s.state == ACTIVE ? "approved" : "subscribe"));
                    }
                }
                sendWinfo(w, "full", all);
                break;
            }
            case "accept": {
                final Watcherinfo.WatcherInfoEventState st = (Watcherinfo.WatcherInfoEventState) a[0];
                boolean ok = st != null && st.watcherInformation != null && st.watcherInformation.watcherLists != null;
                if (ok) {
                    for (Watcherinfo.WatcherList list : st.watcherInformation.watcherLists) {
                        for (Watcherinfo.Watcher approved : list == null || list.watchers == null ? new Watcherinfo.Watcher[0] : list.watchers) {
                            for (Sub s : new ArrayList<Sub>(sSubs.values())) {
                                if (!s.outgoing && s.account == w.account && s.state == PENDING && s.remote.equals(approved.watcherURI)
                                        && "active".equals(approved.status)) {
                                    final Object[] published = sPresence.get(key(s.account));
                                    authorise(s, published == null ? 1000 : (Integer) published[0], published == null ? "" : (String) published[1]);
                                }
                            }
                        }
                    }
                }
                Engine.emit("SipWatcherInfo", w.handle, w.account.handle, ok ? new Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoSuccessEvent()
                        : new Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoFailureEvent());
                break;
            }
            case "end":
                w.active = false;
                sWinfos.remove(w.handle);
                Engine.emit("SipWatcherInfo", w.handle, w.account.handle, new Watcherinfo.WatcherInfoEvents.SubscriptionEndedEvent());
                break;
            default:
                Engine.emit("SipWatcherInfo", w.handle, w.account.handle, new Watcherinfo.WatcherInfoEvents.ErrorEvent());
        }
    }

    private static void watchersChanged(LoopbackSip.AccountState acc, Sub in, String status, String event) {
        for (Winfo w : sWinfos.values()) {
            if (w.active && w.account == acc) {
                final List<Watcherinfo.Watcher> one = new ArrayList<Watcherinfo.Watcher>();
                one.add(watcher(in, status, event));
                sendWinfo(w, "partial", one);
            }
        }
    }

    private static void sendWinfo(Winfo w, String state, List<Watcherinfo.Watcher> watchers) {
        final Watcherinfo.WatcherList list = new Watcherinfo.WatcherList();
        list.resource = LoopbackSip.empty(w.resource) ? w.account.address() : w.resource;
        list.package_ = "presence";
        list.watchers = watchers.toArray(new Watcherinfo.Watcher[0]);
        final Watcherinfo.WatcherInfoEvents.IncomingWatcherInfoEvent e = new Watcherinfo.WatcherInfoEvents.IncomingWatcherInfoEvent();
        e.watcherInfoEventState = new Watcherinfo.WatcherInfoEventState();
        e.watcherInfoEventState.eventPackage = "presence.winfo";
        e.watcherInfoEventState.mimeType = "application";
        e.watcherInfoEventState.mimeSubType = "watcherinfo+xml";
        e.watcherInfoEventState.expiresTimeMs = w.settings == null ? 0 : w.settings.expiresSeconds * 1000;
        e.watcherInfoEventState.watcherInformation = new Watcherinfo.WatcherInformation();
        e.watcherInfoEventState.watcherInformation.state = state;
        e.watcherInfoEventState.watcherInformation.eow = w.settings != null && w.settings.eow;
        e.watcherInfoEventState.watcherInformation.watcherLists = new Watcherinfo.WatcherList[]{list};
        Engine.emit("SipWatcherInfo", w.handle, w.account.handle, e);
    }

    // ---- message waiting

    /** A caller sent to voice mail leaves a message in the mailbox of the account that declined. */
    static void depositVoicemail(LoopbackSip.AccountState acc) {
        final String k = key(acc);
        int[] box = sMailboxes.get(k);
        if (box == null) {
            box = new int[2];
            sMailboxes.put(k, box);
        }
        box[0]++;
        mwi(acc);
    }

    private static void mwi(LoopbackSip.AccountState acc) {
        if (!sMwiSubscribed.containsKey(acc.handle)) {
            return;
        }
        final int[] box = sMailboxes.get(key(acc));
        final Mwi.MwiEvents.MessageWaitingEvent e = new Mwi.MwiEvents.MessageWaitingEvent();
        e.newMessageCount = box == null ? 0 : box[0];
        e.oldMessageCount = box == null ? 0 : box[1];
        e.messagesWaiting = e.newMessageCount > 0;
        Engine.emit("SipMwi", acc.handle, acc.handle, e);
    }

    // ---- pager-mode instant messages (IM and SMS over SIP)

    private static Object instantMessage(LoopbackSip.AccountState from, String to, String content) {
        final int handle = Engine.newHandle();
        final LoopbackSip.AccountState target = LoopbackSip.registeredAccount(to.contains("@") ? to : to + "@" + from.current().domain);
        if (from.status != LoopbackSip.REGISTERED || target == null) {
            final Sipinstantmessage.SipInstantMessageEvents.OutgoingInstantMessageFailureEvent f = new Sipinstantmessage.SipInstantMessageEvents.OutgoingInstantMessageFailureEvent();
            f.sipResponseCode = from.status != LoopbackSip.REGISTERED ? 503 : 404;
            Engine.emit("SipInstantMessage", handle, from.handle, f);
            return handle;
        }
        final Sipinstantmessage.SipInstantMessageEvents.IncomingInstantMessageEvent in = new Sipinstantmessage.SipInstantMessageEvents.IncomingInstantMessageEvent();
        in.from = from.address();
        in.content = content;
        Engine.emit("SipInstantMessage", Engine.newHandle(), target.handle, in);
        Engine.emit("SipInstantMessage", handle, from.handle, new Sipinstantmessage.SipInstantMessageEvents.OutgoingInstantMessageSuccessEvent());
        return handle;
    }

    // ---- file transfer

    private static void ftEvent(Transfer t, int handle, Object event) {
        Engine.emit("SipFileTransfer", handle, t.account.handle, event);
    }

    private static Object fileTransfer(Transfer t, String command, Object[] a) {
        switch (command) {
            case "addParticipant":
                t.remote = Engine.str(a[0]);
                return null;
            case "newItem": {
                final int item = Engine.newHandle();
                t.items.put(item, (File) a[0]);
                return item;
            }
            case "state": {
                final Filetransfer.FileTransferState s = new Filetransfer.FileTransferState();
                s.remoteAddress = t.remote;
                return s;
            }
            case "start": {
                final LoopbackSip.AccountState target = LoopbackSip.registeredAccount(t.remote.contains("@") ? t.remote
                        : t.remote + "@" + t.account.current().domain);
                if (target == null || t.account.status != LoopbackSip.REGISTERED) {
                    for (Integer item : t.items.keySet()) {
                        itemEnded(t, item, ITEM_CANCELLED);
                    }
                    ftEvent(t, t.handle, new Filetransfer.FileTransferEvents.FileTransferEndedEvent());
                    sTransfers.remove(t.handle);
                    return null;
                }
                final Transfer in = new Transfer(Engine.newHandle(), target);
                in.remote = t.account.address();
                in.peer = t;
                t.peer = in;
                sTransfers.put(in.handle, in);
                for (Map.Entry<Integer, File> item : t.items.entrySet()) {
                    final int theirs = Engine.newHandle();
                    in.items.put(theirs, item.getValue());
                    in.itemPeers.put(theirs, item.getKey());
                }
                final Filetransfer.FileTransferEvents.NewFileTransferEvent e = new Filetransfer.FileTransferEvents.NewFileTransferEvent();
                e.fileTransferType = FT_INCOMING;
                e.remoteAddress = in.remote;
                ftEvent(in, in.handle, e);
                return null;
            }
            case "provisionalAccept": {
                final Filetransfer.FileTransferEvents.FileTransferConfiguredEvent e = new Filetransfer.FileTransferEvents.FileTransferConfiguredEvent();
                for (Map.Entry<Integer, File> item : t.items.entrySet()) {
                    final Filetransfer.SipFileTransferItemDetail d = new Filetransfer.SipFileTransferItemDetail();
                    d.fileTransferItemHandle = item.getKey();
                    d.localfileName = item.getValue().getName();
                    d.fileSizeBytes = item.getValue().length();
                    e.fileItems.add(d);
                }
                ftEvent(t, t.handle, e);
                return null;
            }
            case "acceptItem":
                t.accepted.put(Engine.num(a[0]), (File) a[1]);
                return null;
            case "rejectItem":
                t.accepted.remove(Engine.num(a[0]));
                itemEnded(t, Engine.num(a[0]), ITEM_CANCELLED);
                if (t.peer != null && t.itemPeers.containsKey(Engine.num(a[0]))) {
                    itemEnded(t.peer, t.itemPeers.get(Engine.num(a[0])), ITEM_CANCELLED);
                }
                return null;
            case "accept":
                for (Map.Entry<Integer, File> item : new ArrayList<Map.Entry<Integer, File>>(t.accepted.entrySet())) {
                    final File source = t.items.get(item.getKey());
                    final boolean copied = source != null && copy(source, item.getValue());
                    final Integer senderItem = t.itemPeers.get(item.getKey());
                    if (copied) {
                        progress(t, item.getKey());
                        if (t.peer != null && senderItem != null) {
                            progress(t.peer, senderItem);
                        }
                    }
                    itemEnded(t, item.getKey(), copied ? ITEM_DONE : ITEM_CANCELLED);
                    if (t.peer != null && senderItem != null) {
                        itemEnded(t.peer, senderItem, copied ? ITEM_DONE : ITEM_CANCELLED);
                    }
                }
                end(t);
                return null;
            case "end":
                end(t);
                return null;
            default:
                LoopbackPhone.error(t.account.phone, "Presence", "unknown file transfer command " + command);
                return null;
        }
    }

    private static void progress(Transfer t, int item) {
        final Filetransfer.FileTransferEvents.FileTransferItemProgressEvent p = new Filetransfer.FileTransferEvents.FileTransferItemProgressEvent();
        p.percent = 100;
        ftEvent(t, item, p);
    }

    private static void itemEnded(Transfer t, int item, int reason) {
        final Filetransfer.FileTransferEvents.FileTransferItemEndedEvent e = new Filetransfer.FileTransferEvents.FileTransferItemEndedEvent();
        e.endReason = reason;
        ftEvent(t, item, e);
    }

    private static void end(Transfer t) {
        for (Transfer side : new Transfer[]{t, t.peer}) {
            if (side != null && sTransfers.remove(side.handle) != null) {
                ftEvent(side, side.handle, new Filetransfer.FileTransferEvents.FileTransferEndedEvent());
            }
        }
    }

    private static boolean copy(File from, File to) {
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException ignored) {
                // the copy result stands
            }
        }
    }
}
