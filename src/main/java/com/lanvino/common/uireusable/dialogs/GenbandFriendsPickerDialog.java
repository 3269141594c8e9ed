/*
 * Shows the shared genband friends list in a picker dialog and reports taps to the interaction
 * listener. The adapter reads the controller's friends data provider, and the friend filter type
 * is stored in that controller, so the spinner, setDataProvider and this dialog all act on the
 * same shared filter state. While the dialog is attached as a genband contact observer, friend
 * list and presence updates redraw the adapter and the other observer callbacks are ignored.
 * init() attaches the observer and onStop() detaches it, so the two calls bracket the dialog's
 * life.
 */
package com.lanvino.common.uireusable.dialogs;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;

import com.lanvino.common.R;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlEvents;
import com.lanvino.common.controller.contact.genband.IGenbandContactCtrlObserver;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uireusable.adapters.GbFriendsListAdapter;

import java.util.ArrayList;
import java.util.List;

public class GenbandFriendsPickerDialog extends AbstractBuddyPickerDialog implements IGenbandContactCtrlObserver {

	
	/**
	 * Like the themed constructor, this one calls init(), so the genband observer is attached
	 * from here.
	 */
	protected GenbandFriendsPickerDialog(@NonNull Context context ) {
		super(context, 0);
		init();
	}
	
	protected GenbandFriendsPickerDialog(@NonNull Context context, int themeResId) {
		super(context, themeResId);
		init();
	}
	
	@Override
	protected void init() {
		super.init();
		Observables.get().genbandContact.attachObserver(this);
	}

	@Override
	protected void setAdapter(RecyclerView recyclerView) {
		// The second argument is null here; the list's data comes from the provider set separately
		// in setDataProvider.
		mListAdapter = new GbFriendsListAdapter(recyclerView, null);
	}

	@Override
	protected void setupSpinner(Context context) {
		List<String> list = new ArrayList<String>();
		list.add(context.getString(R.string.tDisplayAllBuddies));
		list.add(context.getString(R.string.tDisplayOnlyOnlineBuddies));
		
		mToolbar.setSpinner(context, list, new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// nothing todo here
			}
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner positions follow the order the two labels were added above: 0 shows all
				// friends and 1 only online ones. The filter changes on the shared controller
				// first, then the adapter is told to redraw.
				if(position == 0){
					Controllers.get().genbandContact.setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType.ALL);
					mListAdapter.notifyDataChanged();
				}else if(position == 1){
					Controllers.get().genbandContact.setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType.ONLINE);
					mListAdapter.notifyDataChanged();
				}
				
			}
		});
		
	}

	@Override
	protected void setClickListener() {
		mListAdapter.setOnItemClickListener(new OnRecyclerItemClickListener() {
			
			@Override
			public void onItemClick(View item, int index) {
				GenbandContactDataObject genbandContactDataObject = null;
				// Without a data provider the listener still gets the click, with a null contact
				// object.
				if(mListAdapter.getDataProvider() != null){
					genbandContactDataObject = (GenbandContactDataObject) mListAdapter.getDataProvider().getItemAt(index);
				}
				
				if(mInteractionListener != null){
					mInteractionListener.onItemClicked(item, index, genbandContactDataObject);
				}
			}
		});
		
	}

	@Override
	protected void setDataProvider() {
		// Resets the shared filter to ALL before attaching the provider, so the list starts
		// unfiltered whatever an earlier dialog left selected in the controller.
		Controllers.get().genbandContact.setFriendFilterType(IGenbandContactCtrlEvents.EFriendFilterType.ALL);
		mListAdapter.setDataProvider(Controllers.get().genbandContact.getFriendsDataProvider());
		
	}

	@Override
	public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
		// nothing todo here
	}
	
	@Override
	protected void onStop() {
		// The search query is reset to empty before the observer is detached, and the base onStop
		// runs last.
		filter("");
		Observables.get().genbandContact.detachObserver(this);
		super.onStop();
	}
	
	public static GenbandFriendsPickerDialog create(Context context, boolean fullscreen){
		GenbandFriendsPickerDialog dialog = null;
		// Fullscreen dialogs use the app theme; otherwise theme id 0 is passed to the base class.
		if (fullscreen) {// === FULL SCREEN DIALOG ===
			dialog = new GenbandFriendsPickerDialog(context, R.style.Theme_DefaultAppTheme);
		} else {// === MODAL DIALOG ===
			dialog = new GenbandFriendsPickerDialog(context);
		}
		return dialog;
	}

	@Override
	public void onFriendsContactListUpdated() {
		// Friend list and presence changes only trigger a redraw; the filter type stays as it is.
		this.mListAdapter.notifyDataChanged();
	}

	@Override
	public void onFriendsContactListPresenceChanged() {
		this.mListAdapter.notifyDataChanged();
	}

	@Override
	public void onDirectoryContactListUpdated() {
		// nothing
	}

	@Override
	public void onCommunityFind(List<Integer> aActiveCommunityItems) {
		// nothing
		
	}

	@Override
	public void onDisplayMessage(String aTitle, String aMessage) {
		// nothing
	}
}
