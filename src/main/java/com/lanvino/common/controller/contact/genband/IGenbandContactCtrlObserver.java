/*
 * Callbacks, on top of IRealCtrlObserver, for messages to show and for changes to the friends
 * list, friend presence and the directory list.
 */
package com.lanvino.common.controller.contact.genband;

import com.lanvino.common.uicf.IRealCtrlObserver;

import java.util.List;

public interface IGenbandContactCtrlObserver extends IRealCtrlObserver {
	void onDisplayMessage(String title, String message);
	void onFriendsContactListUpdated();
	void onFriendsContactListPresenceChanged();
	public void onDirectoryContactListUpdated();
	public void onCommunityFind(List<Integer> feature);

}
