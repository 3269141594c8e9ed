/*
 * Shows the contact groups in a selectable list and, when the user leaves with back, stores the
 * chosen groups as the contacts filter. onCreate fetches the groups to display from the contacts
 * controller and builds the GroupContactAdapter over them. returnToParentScreen reads the
 * adapter's selection, falls back to the All Contacts group name when nothing is chosen, and hands
 * the list back to the controller before navigating. The navigation bar is hidden between onStart
 * and onStop.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.view.KeyEvent;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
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

public class ContactGroupsScreen extends ContactBaseScreen
{
	private static final String LOG_TAG = ContactGroupsScreen.class.getSimpleName();
	/**
	 * Group names fetched once in onCreate, which sets the list the adapter shows.
	 */
	private ArrayList<String> mGroupsToDisplay;
	
	private IContactsUICtrlEvents mContactsCtrl;
	private ISettingsUiCtrlActions mSettingsCtrl;

	private ListView mListView;
	private GroupContactAdapter mAdapter;
	
	public ContactGroupsScreen(MainActivity mainActivity) 
	{
		super(mainActivity);
		
		mContactsCtrl = mainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mSettingsCtrl = mainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		
		// The list view is looked up from the layout here, but its adapter is attached only in
		// onCreate.
		mListView = (ListView) getScreenLayout().findViewById(R.id.contact_group_list);
	}
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.contacts_groups;
	}
	
	@Override
	public EScreen getScreen()
	{
		return EScreen.eGroupsScreen;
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
		mGroupsToDisplay = mContactsCtrl.getGroupsForDisplay();
		mAdapter = new GroupContactAdapter(getMainActivity(),mGroupsToDisplay);
		mListView.setAdapter(mAdapter);
		mListView.setVerticalScrollBarEnabled(false);
		
		getScreenLayout().clearFocus(); 
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Fonts are applied to every child view on each start, so rows added since the last start
		// get them too.
		Utils.applyFontsToAllChildViews(getScreenLayout(),true);
		NavigationScreen navigBar = (NavigationScreen) getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen); 
		navigBar.hideNavigationScreen();
	}
	
	@Override
	protected void onStop()
	{
		// Undoes the hiding done in onStart.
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
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is the only exit from this screen shown here, and it always saves the group
		// selection before navigating.
		if(keyCode == KeyEvent.KEYCODE_BACK) 
		{
			returnToParentScreen();
			return true;
        }
        else
        	return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();

		// Ties the button container's background to the nav bar colour setting, in addition to the
		// base mappings.
		addColorViewMapping(R.id.contacts_edit_ButtonContainer, null, ESetting.ColorNavBar);
	}
	
	private void returnToParentScreen()
	{
		// The adapter maps each selected row position to its group name, and only the names are
		// passed on, in key set order.
		HashMap<Integer, String> hmSelectedContactsMap  = mAdapter.getSelectedGroups();
		ArrayList<String> selectedContacts = new ArrayList<String>();
		for(int pos : hmSelectedContactsMap.keySet())
		{
			selectedContacts.add(hmSelectedContactsMap.get(pos));
		}
		// An empty selection becomes the All Contacts group, so the controller always gets at
		// least one group.
		if(selectedContacts.isEmpty()){
			selectedContacts.add(getMainActivity().getString(R.string.tAllContactsGroup)); //add All Contacts to filter list 
		}
		mContactsCtrl.setGroupsForDisplay(selectedContacts); //update chosen groups to display data layer
		
		if( getMainActivity() != null )
		{
			// If the Contact back stack is empty, the unified contacts screen is shown in place of
			// a pop. Otherwise this screen is removed from the details container.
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
}
