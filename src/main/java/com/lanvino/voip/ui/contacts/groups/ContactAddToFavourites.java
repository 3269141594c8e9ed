/*
 * Lets the user tick contacts as favourites and saves only what changed. On start it records the
 * current favourite ids in mFavouriteIds, while the FavouritesContactAdapter holds the ticked ids
 * the user edits. Tapping done runs saveFavourites, which compares the two sets and sends the
 * contacts controller a map of id to add (true) or remove (false), then returns to the parent
 * screen. Back and the cancel menu item return without saving. The navigation bar stays hidden
 * from onStart until onStop.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactAddToFavourites extends ContactBaseScreen implements View.OnClickListener
{
	
	private static final String LOG_TAG = ContactAddToFavourites.class.getSimpleName();
	
	private IContactsUICtrlEvents mContactsCtrl;
	private ISettingsUiCtrlActions mSettingsCtrl;
	
	/**
	 * Tapping this view is the only path that saves the selection.
	 */
	@Inject(id = R.id.add_favourites_done, back = ESetting.ColorNavBar, fade = true, inv = true)
	private ImageView mDone;
	
	private FavouritesContactAdapter mAdapter;
	
	@Inject(id=R.id.add_favourites_list, back=ESetting.ColorSelection)
	private ListView mListView;
	
	/**
	 * Ids that were favourites when the screen started, each mapped to true. saveFavourites
	 * removes the matched entries, so this map is a valid baseline only until it is rebuilt in the
	 * next onStart.
	 */
	private HashMap<Integer, Boolean> mFavouriteIds;

	public ContactAddToFavourites( MainActivity mainActivity )
	{
		// mListView and mDone are used right after this call, so they must already be filled from
		// their @Inject annotations by then.
		super( mainActivity );
	
		mContactsCtrl = mainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mSettingsCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		mAdapter = new FavouritesContactAdapter(mainActivity);
		mListView.setAdapter(mAdapter);
		mListView.setVerticalScrollBarEnabled(false);
		
		mDone.setOnClickListener(this);
		
		((TextView)mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tAddToFavourites);
	}
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.add_favourites;
	}
	
	@Override
	public EScreen getScreen()
	{
		return EScreen.AddFavouritesScreen;
	}

	@Override
	public EScreenGroup getScreenGroup()
	{
		return EScreenGroup.Contact;
	}
	
	@Override
	protected void onCreate()
	{
		super.onCreate();
		getScreenLayout().clearFocus(); 
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The bar is hidden while this screen shows, and onStop shows it again.
		NavigationScreen navigBar = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen); 
		navigBar.hideNavigationScreen();
		
		//Get favourites from data layer and map them in a HashMap
		mFavouriteIds = new HashMap<Integer, Boolean>();
		// The baseline is rebuilt on every start so it matches the data layer, but the adapter
		// seeds its ticked ids only once, in its constructor.
		for (ContactData contactData : mContactsCtrl.getFavorites())
		{
			mFavouriteIds.put(contactData.getId(), true);
		}
	}
	
	@Override
	protected void onRefresh()
	{
		super.onRefresh();
		if ( getMainActivity().getSupportActionBar() != null ) {
			// The action bar may be absent, so the up arrow is turned off only when one exists.
			getMainActivity().getSupportActionBar().setDisplayHomeAsUpEnabled( false ); 
		}
	}
	
	@Override
	protected void onStop()
	{
		NavigationScreen navigBar = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen); 
		navigBar.showNavigationScreen();
		super.onStop();
	}
	
	@Override
	protected void onDestroy() 
	{
		Log.d(LOG_TAG,"onDestroy called");
		super.onDestroy();
	}
	
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState screenState)
	{
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState screenState)
	{
	}
	
	@Override
	protected boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		
		// The item goes into the overflow menu, and selecting it leaves the screen without saving.
		MenuItem item = menu.add(0, R.id.miFavouritesCancel, 0, android.R.string.cancel);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return true;
	}
	
	@Override
	protected boolean onOptionsItemSelected(MenuItem item)
	{
		switch( item.getItemId() )
		{
			case R.id.miFavouritesCancel:
				returnToParentScreen();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back returns to the parent screen without calling saveFavourites, so any ticks made here
		// are dropped.
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			returnToParentScreen();
			return true;
        }
        else
        	return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onAccountStatusChanged(Account account)
	{
	}

	@Override
	public void onPrimaryAccountChanged(Account primaryAccount)
	{
	}

	@Override
	public void onAccountsChanged(AccountsChangeInfo changes)
	{
	}

	@Override
	public void onAccountVMNumberChanged(VoiceMail vm)
	{
	}
	
	@Override
	protected void searchContacts(CharSequence text)
	{
	   //No implementation needed at the moment	
	}
	
	@Override
	protected BaseAdapter getCurrentAdapter()
	{
		return mAdapter;
	}
	
	private void returnToParentScreen()
	{
		if( getMainActivity() != null )
		{
			// With an empty Contact back stack there is no screen to pop back to, so the unified
			// contacts screen is shown in its place. Otherwise this screen is removed from the
			// details container.
			if(getMainActivity().getScreenManager().getScreenBackStack(EScreenGroup.Contact).isEmpty())
			{
        		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen, false);
			}
			else
			{
				getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			}
		}
	}
	
	/**
	 * For example, with a baseline of {1,2,3} and ticked ids [2,3,5], ids 2 and 3 are removed from
	 * the baseline, 5 is queued as true, and the leftover 1 is queued as false, so {5:true,
	 * 1:false} is sent. Unchanged ids are never sent.
	 */
	private void saveFavourites(){
		
		ArrayList<Integer> favourites = mAdapter.getSelectedContacts();
		HashMap<Integer, Boolean> favouritesToAdd = new HashMap<Integer, Boolean>();
		
		// check for new added favorites
		for (Integer favorite : favourites) {
			if(mFavouriteIds.containsKey(favorite))
				mFavouriteIds.remove(favorite);
			else
				favouritesToAdd.put(favorite, true);
		}
		
		//remaining will be sent to data layer to be removed
		for (Integer favoriteToRemove : mFavouriteIds.keySet()) {
			
			// Ids still in the baseline were favourites but are no longer ticked.
			favouritesToAdd.put(favoriteToRemove, false);
		}
		
		// The map is sent even when it is empty, for example when nothing changed.
		getContactUICtrl().saveFavorites(favouritesToAdd);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.add_favourites_done:
				saveFavourites();
				returnToParentScreen();
				break;
			default:
				break;
		}
	}

}
