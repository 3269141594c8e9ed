/*
 * Settings screen that shows the account-template list and sends the back key to the account list
 * when appropriate. The constructor creates the adapter, fills it once, and wires the list view to
 * it as both adapter and click listener. onCreate and onRefresh rebuild the rows again. onStart
 * hides the navigation screen and onStop shows it again, so these two calls form a pair.
 */
package com.lanvino.voip.ui.settings.accounts;

import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.base.ScreenManager;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;
import com.lanvino.voip.ui.settings.core.AbstractSettingsScreen;

public class AccountTemplateListScreen extends AbstractSettingsScreen{
	private final static String LOG_TAG =  AccountTemplateListScreen.class.getSimpleName();

	private AccountTemplateListAdapter mMoreScreenListAdapter;
	
	
	public AccountTemplateListScreen(MainActivity mainActivity){
		super(mainActivity);
		// Each screen instance gets its own adapter, whose constructor registers it as a settings
		// observer and schedules an ITSP refresh.
		mMoreScreenListAdapter = new AccountTemplateListAdapter(mainActivity);
		mMoreScreenListAdapter.synchronizeViewWithData();

		ListView listView = (ListView)getScreenLayout().findViewById(R.id.settings_screen_list);		

		// The adapter also handles taps; the list has no header views, so click positions match
		// its rows directly.
		listView.setOnItemClickListener(mMoreScreenListAdapter);
		listView.setAdapter(mMoreScreenListAdapter);
		
		((TextView)mToolbar.findViewById(R.id.screen_toolbar_title)).setText(R.string.tAccountTypes);
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.settings_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.AccountTemplateListScreen;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Settings;
	}

	@Override
	protected void onCreate() {
        Log.d(LOG_TAG, "AccountTemplateSelectMoreScreen::showScreen()");
		// Rebuilds and redraws the rows each time the screen is created, so they reflect the
		// current settings and templates.
		mMoreScreenListAdapter.synchronizeViewWithData();
		mMoreScreenListAdapter.notifyDataSetChanged();
		super.onCreate();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		final NavigationScreen navigationScreen = (NavigationScreen)getMainActivity().getScreenManager().
								getScreen(EScreenContainer.NavigationScreen) ;
		navigationScreen.hideNavigationScreen();
	}

	@Override
	protected void onStop() {
		super.onStop();
		final NavigationScreen navigationScreen = (NavigationScreen)getMainActivity().getScreenManager().
								getScreen(EScreenContainer.NavigationScreen) ;
		navigationScreen.showNavigationScreen();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onRefresh() {
		// Rebuilds the rows without calling notifyDataSetChanged, unlike onCreate.
		mMoreScreenListAdapter.synchronizeViewWithData();
		super.onRefresh();
	}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState state) {
	}

	@Override
	protected void mapColoringViews() {
		super.mapColoringViews();
		// The list's colour follows the ColorSelection setting.
		addColorViewMapping(R.id.settings_screen_list, null, ESetting.ColorSelection);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
        	ScreenManager screenManager = getMainActivity().getScreenManager();
    		// When the force flag is set, the account list is shown first and then the dialer in
    		// Dial mode over it. The flag is cleared so the next back press behaves normally, and
    		// returning true consumes the key.
    		if(screenManager.getForceGoingBackToIdleScreen()){
            	screenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen, false);
  
            	final ScreenStateStorage.ScreenKey sk = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(),
						DialerScreen.EDialerMode.Dial);
            	getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sk, false);
            	screenManager.setForceGoingBackToIdleScreen(false);
        		return true;
        	}else if(screenManager.getScreenBackStack(EScreenGroup.Settings).isEmpty()){
        		screenManager.showScreen(EScreenContainer.DetailsScreen, EScreen.AccountListScreen, false);
        		return true;
        	}
		}
		// Other keys, and back with a non-empty settings stack, use the base class handling.
		return super.onKeyDown(keyCode, event);
	}
}
