/*
 * Backs the navigation bar. It keeps the list of tab descriptors and the selected tab, and on tab
 * selection it chooses which screen the main activity shows in its details container. Before
 * switching, it marks the call log as read when the user leaves that tab. For most tabs it then
 * restores the screen last stored for that tab's screen group, or falls back to a default screen.
 * The single attached observer hears about selection changes made through setSelectedTab, and
 * about every TabDescriptor setter call, because those inner descriptors report through the
 * enclosing model.
 */
package com.lanvino.voip.ui.navigation.screen;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.BaseScreen;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter;
import com.lanvino.voip.ui.navigation.core.INavigationControlDataModel;
import com.lanvino.voip.ui.navigation.core.INavigationControlDataModelObserver;
import com.lanvino.voip.ui.navigation.core.INavigationDescriptor;
import com.lanvino.voip.ui.phone.dialer.DialerScreen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NavigationScreenDataModel implements INavigationControlDataModel {
	private static final String LOG_TAG = NavigationScreenDataModel.class.getSimpleName();
	
	/**
	 * Starts empty and is swapped wholesale by setTabs. getTabDescriptor casts every element to
	 * TabDescriptor, so any other INavigationDescriptor in this list would throw
	 * ClassCastException there.
	 */
	private ArrayList<INavigationDescriptor> mAllTabs = new ArrayList<INavigationDescriptor>();
    /**
     * Stays null until the first selection, and onTabSelected treats null as startup.
     */
    private TabDescriptor mSelectedTab;
    private MainActivity mMainActivity;
    
    /**
     * Only one observer is held, so attaching a new one replaces the previous one.
     */
    private INavigationControlDataModelObserver mObserver;
    

    public NavigationScreenDataModel(MainActivity aMainActivity){
    	super();
    	mMainActivity = aMainActivity;
    }
    
    @Override
    public List<INavigationDescriptor> getTabDescriptors() {
        return mAllTabs;
    }

    @Override
    public TabDescriptor getSelectedTab() {
        return mSelectedTab;
    }

    /**
     * Tabs are compared by enum ordinal, which matches comparing the constants themselves. A
     * descriptor that is not a TabDescriptor fails the cast here.
     */
    @Override
    public void onTabSelected(INavigationDescriptor aNewTabDescriptor) {        
        //clear commlog new items by simulating 'mark all as read'
        TabDescriptor newTab = (TabDescriptor) aNewTabDescriptor;
        // Marking as read happens only on a real move away from CallLog. It is skipped on the
        // first selection, and when CallLog is selected again.
        if ( mSelectedTab != null //don't clean on startup
                && mSelectedTab.getTab().ordinal() == ENavigation.CallLog.ordinal()
                && newTab.getTab().ordinal() != ENavigation.CallLog.ordinal() ) {
            // isLocalCommLog decides which comm log controller receives markAllRead.
            if ( isLocalCommLog() ) {
                Controllers.get().localCommLog.markAllRead();
            } else {
                Controllers.get().broadWorksCommLog.markAllRead();
            }
        }
        
        //select tab
        mSelectedTab = (TabDescriptor) aNewTabDescriptor;

        // currentScreen feeds only the debug logging below. screen stays null in branches that
        // show a screen themselves.
        EScreen currentScreen = null;
        EScreen screen = null;
        // The Phone tab ignores any stored screen and always shows the dialer in Dial mode, so
        // screen stays null and the final showScreen is skipped.
        if ( mSelectedTab.getTab().ordinal() == ENavigation.Phone.ordinal() ) {
        	if (mMainActivity.getScreenManager() != null
					&& mMainActivity.getScreenManager().getScreen(EScreenContainer.DetailsScreen) != null) {
        		currentScreen = mMainActivity.getScreenManager().getScreen(EScreenContainer.DetailsScreen).getScreen();
        	}
        	
        	if (ClientConfig.get().isDebugMode()) {
        		if( currentScreen == null ){
    				Log.d(LOG_TAG, "Current screen is null!");
    			}
    			else if ( currentScreen != EScreen.DialerScreen ){
    				Log.d(LOG_TAG, "DialerScreen is not shown");
    			}	
    			else{
    				Log.d(LOG_TAG, "DialerScreen already shown");
    			}
    		}
    		
        	// The key pairs the dialer's screen id with its Dial mode.
        	ScreenStateStorage.ScreenKey key = new ScreenStateStorage.ScreenKey(EScreen.DialerScreen.getScreenID(),
        			DialerScreen.EDialerMode.Dial);
        	
        	mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, key,
					false);
        	
        } else if ( mSelectedTab.getTab().ordinal() == ENavigation.Contacts.ordinal() ) {
        	// Pending presence requests override the remembered Contacts screen. A stored screen
        	// is reused only when the count is zero.
        	ScreenStateStorage.ScreenKey showScreenPerGroup = mMainActivity.getScreenManager().getScreenPerGroup(
					EScreenGroup.Contact);
        	
        	int newRequestCount = 
        			mMainActivity.getUIController().getPresenceUICBase().getUICtrlEvents().getNewRequestsCount();
        	
        	if ( showScreenPerGroup == null || newRequestCount > 0 ) {

        		// For example, with 2 new requests the unified contacts screen opens on BUDDIES
        		// when genbandEnabled() is false and on FRIENDS when it is true. Both cases return
        		// early, so the final showScreen never runs.
        		if( newRequestCount > 0 && !Controllers.get().settings.genbandEnabled() ){
        			ScreenStateStorage.ScreenKey screenKeyBuddies = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(), 
        					UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKeyBuddies);
					
					return;
        		}
        		else if( newRequestCount > 0 && Controllers.get().settings.genbandEnabled() ){
        			ScreenStateStorage.ScreenKey screenKeyFriends = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(),
        					UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS);
        			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKeyFriends);
					
					return;
        		}
        		else{
        			// The unified contacts screen is the default when nothing was stored for the
        			// Contact group and no requests are pending.
        			screen = EScreen.UnifiedContactsScreen;
        		}
        	} else {
        		screen = EScreen.getScreenByID(showScreenPerGroup.getScreenClassId());
        	}
        } else if ( mSelectedTab.getTab().ordinal() == ENavigation.CallLog.ordinal() ) {
        	ScreenStateStorage.ScreenKey showScreenPerGroup = mMainActivity.getScreenManager().getScreenPerGroup(
					EScreenGroup.CallLog);
            // The CallLog tab restores the stored screen of its group, otherwise it opens
            // CallLogMainScreen.
            if ( showScreenPerGroup != null )
                screen = EScreen.getScreenByID(showScreenPerGroup.getScreenClassId());
            else
                screen = EScreen.CallLogMainScreen;
        } else if ( mSelectedTab.getTab().ordinal() == ENavigation.Im.ordinal() ) {
        	ScreenStateStorage.ScreenKey showScreenPerGroup = mMainActivity.getScreenManager().getScreenPerGroup(
					EScreenGroup.Im);
            if ( showScreenPerGroup != null ) {
                screen = EScreen.getScreenByID(showScreenPerGroup.getScreenClassId());
                    
                //fall back to the IM session screen if the stored screen needs a disabled SMS or IM feature
                ISettingsCtrlActions settings = Controllers.get().settings;
                final boolean isSmsEnabled = settings.getBool(ESetting.Sms);
                final boolean isImpsEnabled = settings.getBool(ESetting.ImPresence);
                // ImSmsScreen needs Sms and ImVCardScreen needs ImPresence. If the needed feature
                // is off, the tab falls back to ImSessionScreen.
                if ( screen == EScreen.ImSmsScreen ) {
                    if ( !isSmsEnabled )
                        screen = EScreen.ImSessionScreen;
                } else if (screen == EScreen.ImConversationScreen ){
                    // ImConversationScreen is dropped only when the last session's own type is
                    // disabled. For example, with Sms on, ImPresence off and an eIM last session,
                    // the tab falls back to ImSessionScreen, but an eSMS last session keeps the
                    // conversation screen.
                    if ( !isSmsEnabled || !isImpsEnabled ) {
                        //default screen is ImSession screen
                        ImSession last = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().getLastIMSession();
                        ImSession.ESessionType type = last.getSessionType();
                        if ( ( ( type == ImSession.ESessionType.eIM ) && !isImpsEnabled ) 
                                ||(type == ImSession.ESessionType.eSMS) && !isSmsEnabled )
                            screen = EScreen.ImSessionScreen;
                    }
                } else if ( screen == EScreen.ImVCardScreen ) {
                    if ( !isImpsEnabled )
                        screen = EScreen.ImSessionScreen;
                }
            } else {
                screen = EScreen.ImSessionScreen;
            }

        } else if ( mSelectedTab.getTab().ordinal() == ENavigation.More.ordinal() ) {
            ScreenStateStorage.ScreenKey showScreenPerGroup = mMainActivity.getScreenManager().getScreenPerGroup(
					EScreenGroup.Settings);
            // The More tab reuses the Settings group's stored screen, otherwise it opens
            // SettingsScreen.
            if ( showScreenPerGroup != null ) 
                screen = EScreen.getScreenByID(showScreenPerGroup.getScreenClassId());
            else
                screen = EScreen.SettingsScreen;
        }
        
        // screen is null after the Phone branch and for any tab no branch matches, and then
        // nothing more is shown.
        if ( screen != null )
        	mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screen);
        
    }

    /**
     * Returns true unless both isBroadworksEnabled() and the BroadWorksEnterpriseCallLog setting
     * are true. For example, enabled with the setting off still gives the local log.
     */
    private boolean isLocalCommLog() {
        boolean isBW = Controllers.get().settings.isBroadworksEnabled();
        boolean bwDefaultCommLog = Controllers.get().settings.getBool(ESetting.BroadWorksEnterpriseCallLog);
        if ( !isBW || !bwDefaultCommLog ) 
            return true;
        return false;
    }
    
    @Override
    public void attachDataModelObserver(INavigationControlDataModelObserver aObserver) {
        mObserver = aObserver;
    }
    
    /**
     * Stores the caller's list reference itself. It does not reset mSelectedTab or notify the
     * observer.
     */
    public void setTabs(ArrayList<INavigationDescriptor> tabs){
        mAllTabs = tabs;
    }
    
    /**
     * Changes made before an observer is attached are dropped, not queued.
     */
    private void onTabDescriptorChanged(TabDescriptor aTabDescriptor) {
        if(mObserver!=null){
            mObserver.onTabDescriptorChanged(aTabDescriptor);
        }        
    }
    
    /**
     * With no tab selected yet, the descriptor is always assigned, and this can be null if aTab is
     * not in the list. After that, a missing descriptor is ignored. Selecting the current tab
     * again is ignored when triggerShowScreen is true, but with false it reassigns the tab and
     * notifies again. Unlike onTabSelected, this path does not mark the call log as read.
     */
    public void setSelectedTab(ENavigation aTab, boolean triggerShowScreen) {
        TabDescriptor aTabDescriptor = getTabDescriptor(aTab);        
          if ( mSelectedTab == null || 
                  ( aTabDescriptor != null &&  ( !triggerShowScreen || aTabDescriptor.getTab() != mSelectedTab.getTab() ) ) 
                  ) { //if desc of current selected tab was changed untill this, do nothing = prevent rebuilding if not needed.
                mSelectedTab = aTabDescriptor;
                if(mObserver!=null){
                    mObserver.onSelectedTabChanged(mSelectedTab, triggerShowScreen);
                }  
            }        
    }

    public void setSelectedTab(ENavigation aTab) {
        setSelectedTab(aTab, true);
    }
    
    /**
     * Linear scan by enum identity: with duplicate tabs the first one wins, and an unknown tab
     * gives null.
     */
    public TabDescriptor getTabDescriptor(ENavigation aTab) {
        for(INavigationDescriptor itab : mAllTabs) {
            if (((TabDescriptor)itab).getTab() == aTab){            	
                return (TabDescriptor) itab;
            }
        }
        return null;
    }
    
    
    /**
     * A non-static inner class, so that it can reach mMainActivity and report changes through the
     * enclosing model's observer.
     */
    public class TabDescriptor implements INavigationDescriptor {
    	
        
        ENavigation mTab;
        /**
         * Passed as a whole to ColoringHelper.colorNavigationIcon each time getIcon is called.
         */
        int[] mIconResId;
        private EScreen mTabScreen;
        boolean mVisible;
        String mNotification;
        /**
         * The value -1 means the tab has no notification icon.
         */
        int mNotifIconId;
        /**
         * Maps a view resource id to a View visibility constant, either VISIBLE or GONE.
         */
        private HashMap<Integer, Integer> mCustomViews;
    	
        /**
         * Notification text starts as null and the custom view map starts empty.
         */
        @SuppressLint("UseSparseArrays")
		public TabDescriptor(ENavigation aTab, int[] aIconResId, EScreen tabScreen,
                boolean aVisible, int aNotifIcon) {
            super();
            mTab = aTab;
            mIconResId = aIconResId;
            mTabScreen = tabScreen;
            mVisible = aVisible;
            mNotification = null;
            mNotifIconId = aNotifIcon;
            mCustomViews = new HashMap<Integer, Integer>();
        }
        

        public ENavigation getTab() {
            return mTab;
        }
        
        @Override
        public Drawable getIcon() {
        	return ColoringHelper.colorNavigationIcon(mIconResId);
        }

        @Override
        public Drawable getNotificationIcon() {
            // The -1 sentinel makes getNotificationIcon return null instead of a colored drawable.
            if ( mNotifIconId == -1 )
                return null;
            return ColoringHelper.colorNavigationNotification(mNotifIconId, -1);
        }

        /**
         * Ensures this tab's screen is in the navigation container before returning its layout. If
         * another screen is showing there, this call shows mTabScreen in its place. Otherwise it
         * reuses the screen already in that container.
         */
        @Override
        public ViewGroup getTabLayout() {
			BaseScreen instance;
			
			if( !mMainActivity.getScreenManager().isScreenShowing(EScreenContainer.NavigationScreen, mTabScreen)){
				instance = mMainActivity.getScreenManager().showScreen(
					EScreenContainer.NavigationScreen, mTabScreen);
			} else {
				instance = mMainActivity.getScreenManager().getScreen(EScreenContainer.NavigationScreen);
			}	
        	
			return instance.getScreenLayout();	
        }
        
        @Override
        public String getNotification() {
            return mNotification;
        }


		@Override
		public HashMap<Integer, Integer> getCustomViews() {
			return mCustomViews;
		}


		@Override
		public boolean isVisible() {
			return mVisible;
		}
		
		
		
		public void setIconRes(int[] aIconRes) {
		    // Compares array references, not contents. A new array holding the same ids still
		    // notifies, while changing the current array in place does not.
		    if(mIconResId != aIconRes) {
               mIconResId = aIconRes;
               onTabDescriptorChanged(this);
            }
		}
		
		public void setTabScreen(EScreen aTabScreen) {
		    // Notifies only when a different screen constant is set.
		    if(mTabScreen != aTabScreen) {
                mTabScreen = aTabScreen;
                onTabDescriptorChanged(this);
            }
        }
		
		/**
		 * Unlike setIconRes and setTabScreen, this setter and the ones after it notify on every
		 * call, even when the value is unchanged.
		 */
		public void setNotificationIcon(int aNotificationIcon) {
            mNotifIconId = aNotificationIcon;
            onTabDescriptorChanged(this);
        }
		
		public void setNotification(String aNotification) {
		    mNotification = aNotification;
            onTabDescriptorChanged(this);
		}

		public void setVisible(boolean aVisible) {
		    mVisible = aVisible;
		    onTabDescriptorChanged(this);
		}
		
		/**
		 * put overwrites any earlier visibility stored for the same id.
		 */
		public void showCustomView(int aResId) {
		    mCustomViews.put(aResId, View.VISIBLE);
		    onTabDescriptorChanged(this);
		}
		
		public void hideCustomView(int aResId) {
		     mCustomViews.put(aResId, View.GONE);
             onTabDescriptorChanged(this);
		}
		
        /**
         * Registers the view as hidden without notifying, so it suits setup before an observer
         * cares.
         */
        public void addCustomView(int aResId) {
		    mCustomViews.put(aResId, View.GONE);
		}
    }

    
}
