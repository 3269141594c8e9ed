// Stand-in for the Rendator SDK: callbacks of the SipWatcherInfoSubscription module; each receives the SDK object and the event.
package com.rendator.sdk.handler;

import com.rendator.sdk.SipWatcherInfo;
import com.rendator.sdk.pb.nano.Watcherinfo;

public interface SipWatcherInfoSubscriptionHandler {
    public void onError(SipWatcherInfo object, Watcherinfo.WatcherInfoEvents.ErrorEvent event);
    public void onIncomingWatcherInfo(SipWatcherInfo object, Watcherinfo.WatcherInfoEvents.IncomingWatcherInfoEvent event);
    public void onNewSubscription(SipWatcherInfo object, Watcherinfo.WatcherInfoEvents.NewSubscriptionEvent event);
    public void onNotifyWatcherInfoFailure(SipWatcherInfo object, Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoFailureEvent event);
    public void onNotifyWatcherInfoSuccess(SipWatcherInfo object, Watcherinfo.WatcherInfoEvents.NotifyWatcherInfoSuccessEvent event);
    public void onSubscriptionEnded(SipWatcherInfo object, Watcherinfo.WatcherInfoEvents.SubscriptionEndedEvent event);
    public void onSubscriptionStateChanged(SipWatcherInfo object, Watcherinfo.WatcherInfoEvents.SubscriptionStateChangedEvent event);
}
