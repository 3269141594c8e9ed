/*
 * Shows a picker of buddies that can be added to one IM session's group chat, backed by a
 * GroupChatPickerPresenter that builds and filters the list. The presenter posts a
 * GroupChatPickerEvent on the event bus after each filtering pass, and this dialog, registered on
 * the bus from construction until onStop, redraws the list and its empty view on that event. Buddy
 * list, presence and filter changes rerun the presenter's filter with the current query. Instances
 * come from create(), which also calls init().
 */
package com.lanvino.common.uireusable.dialogs;

import android.content.Context;

import com.lanvino.common.R;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.uireusable.busevents.GroupChatPickerEvent;
import com.lanvino.common.util.EventBus;
import com.squareup.otto.Subscribe;

public class GroupChatPickerDialog extends AbstractBuddyPickerDialog {

	private GroupChatPickerPresenter mGroupChatPickerPresenter;
	private ImSession mImSession;

	private GroupChatPickerDialog(Context context, ImSession imSession) {
		this(context, imSession, 0);
	}

	private GroupChatPickerDialog(Context context, ImSession imSession, int themeResId) {
		super(context, themeResId);
		mImSession = imSession;
		mGroupChatPickerPresenter = new GroupChatPickerPresenter(mImSession);
		EventBus.get().register(this);
	}

	@Override
	protected void setDataProvider() {
		mListAdapter.setDataProvider(getPresenter());
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.get().unregister(this);
		// The presenter is destroyed and both fields are cleared, so this instance is not meant to
		// be used again after it stops.
		mGroupChatPickerPresenter.destroy();
		mGroupChatPickerPresenter = null;
		mImSession = null;
	}

	@Override
	public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {
		getPresenter().filter(mFilter);
	}

	@Override
	public void onBuddyListUpdated() {
		getPresenter().filter(mFilter);
	}

	@Override
	public void onBuddyPresenceChanged(Presence aPresence) {
		getPresenter().filter(mFilter);
	}

	public static GroupChatPickerDialog create(Context context, ImSession imSession, boolean fullscreen) {
		GroupChatPickerDialog dialog;
		if (fullscreen) {// === FULL SCREEN DIALOG ===
			dialog = new GroupChatPickerDialog(context, imSession, R.style.Theme_DefaultAppTheme);
		} else {// === MODAL DIALOG ===
			dialog = new GroupChatPickerDialog(context, imSession);
		}
		// Unlike the genband picker, the constructors here do not call init(), so create() has to.
		dialog.init();
		// The toolbar is looked up only after init().
		Toolbar toolbar = (Toolbar) dialog.findViewById(R.id.screen_toolbar_left);
		toolbar.setTitle(R.string.tAddParticipants);
		
		return dialog;
	}

	public GroupChatPickerPresenter getPresenter() {
		return mGroupChatPickerPresenter;
	}

	@Subscribe
	public void onPresenterEvent(GroupChatPickerEvent event) {
		// Otto delivers by event type, so this runs for every GroupChatPickerEvent posted while
		// the dialog is registered.
		mListAdapter.notifyDataChanged();
		refreshEmptyView();
	}
}
