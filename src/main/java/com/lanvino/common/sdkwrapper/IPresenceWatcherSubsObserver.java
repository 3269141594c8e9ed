package com.lanvino.common.sdkwrapper;

/**
 * Observer of PresenceWatcherSubsClient: the watcher list of an account changed, or a subscription
 * request arrived.
 */
public interface IPresenceWatcherSubsObserver {

	void onPresenceWatcherListChanged(int accId, String displayName);

	void onSubscriptionRequest();
}
