// Stand-in for the Rendator SDK: one session with the remote sync server.
package com.rendator.sdk;

import com.rendator.sdk.handler.SipRemoteSyncHandler;
import com.rendator.sdk.pb.Remotesync;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SipRemoteSync {

    private static final List<SipRemoteSync> sSessions = new CopyOnWriteArrayList<SipRemoteSync>();

    private final int mHandle;
    private volatile SipRemoteSyncHandler mHandler;

    SipRemoteSync(int handle, SipRemoteSyncHandler handler) {
        mHandle = handle;
        mHandler = handler;
        sSessions.add(this);
    }

    static void removeHandler(SipRemoteSyncHandler handler) {
        for (SipRemoteSync s : sSessions) {
            if (s.mHandler == handler) {
                s.mHandler = null;
            }
        }
    }

    List<SipRemoteSyncHandler> handlers() {
        final SipRemoteSyncHandler h = mHandler;
        return h == null ? Collections.<SipRemoteSyncHandler>emptyList() : Collections.singletonList(h);
    }

    private Object call(String command, Object... args) {
        return SipSdk.call("Services", command, mHandle, args);
    }

    public void ConfigureSettings(Remotesync.RemoteSyncSettings settings) {
        call("rsConfigure", settings.getNano());
    }

    public void Connect() {
        call("rsConnect");
    }

    public void Disconnect() {
        call("rsDisconnect");
        sSessions.remove(this);
    }

    public void setAccounts(List<String> accounts) {
        call("rsSetAccounts", new ArrayList<String>(accounts));
    }

    public void syncItem(Remotesync.RemoteSyncItem item) {
        call("rsSyncItem", item.getNano());
    }

    public void updateItem(long serverId, String clientId, boolean read, boolean deleted, int state) {
        call("rsUpdateItem", serverId, clientId, read, deleted, state);
    }

    public void updateConversation(String account, String conversationId, long highestClientCreatedTime, boolean read, boolean deleted) {
        call("rsUpdateConversation", account, conversationId, highestClientCreatedTime, read, deleted);
    }

    public void fetchRangeRevision(long lowRevision, long highRevision, List<Integer> itemTypes, String conversationId, String account,
            boolean includeDeleted, int count, int offset, boolean sortInverse) {
        call("rsFetchRange", lowRevision, highRevision, new ArrayList<Integer>(itemTypes), conversationId, account, includeDeleted, count, offset, sortInverse);
    }

    /** Fetches the given conversations; the request id comes back in the completion event. */
    public long fetchConversations(ArrayList<String> conversationIds) {
        return ((Number) call("rsFetchConversations", new ArrayList<String>(conversationIds))).longValue();
    }

    public long fetchConversations(long lowTime, long highTime, int count, int offset) {
        return ((Number) call("rsFetchConversations", lowTime, highTime, count, offset)).longValue();
    }
}
