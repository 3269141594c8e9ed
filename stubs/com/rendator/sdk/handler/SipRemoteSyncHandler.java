// Stand-in for the Rendator SDK: callbacks of the SipRemoteSync module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipRemoteSync;
import com.rendator.sdk.pb.Remotesync;

public interface SipRemoteSyncHandler {
    public void onConnectionState(SipRemoteSync object, Remotesync.RemoteSyncEvents.ConnectionStateEvent event);
    public void onConversationUpdated(SipRemoteSync object, Remotesync.RemoteSyncEvents.ConversationUpdatedEvent event);
    public void onError(SipRemoteSync object, Remotesync.RemoteSyncEvents.OnErrorEvent event);
    public void onFetchConversationComplete(SipRemoteSync object, Remotesync.RemoteSyncEvents.FetchConversationsCompleteEvent event);
    public void onFetchRangeComplete(SipRemoteSync object, Remotesync.RemoteSyncEvents.FetchRangeCompleteEvent event);
    public void onMessageCount(SipRemoteSync object, Remotesync.RemoteSyncEvents.MessageCountEvent event);
    public void onNotificationUpdate(SipRemoteSync object, Remotesync.RemoteSyncEvents.NotificationUpdateEvent event);
    public void onSetAccounts(SipRemoteSync object, Remotesync.RemoteSyncEvents.SetAccountsEvent event);
    public void onSyncItemsComplete(SipRemoteSync object, Remotesync.RemoteSyncEvents.SyncItemsCompleteEvent event);
    public void onTimestampDelta(SipRemoteSync object, Remotesync.RemoteSyncEvents.TimestampDeltaEvent event);
    public void onUpdateItemComplete(SipRemoteSync object, Remotesync.RemoteSyncEvents.UpdateItemCompleteEvent event);
}
