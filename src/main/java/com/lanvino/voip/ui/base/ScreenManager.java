/*
 * Tracks which screen instance is shown in each screen container, builds screens by reflection and
 * swaps their layout views into the container ViewGroups. Screen types that ask for caching are
 * reused per container and screen pair. Requests through showScreen are queued on a Handler, and
 * each queued runnable swaps the screen in and then starts and refreshes it. The activity's
 * lifecycle callbacks are passed on to every shown screen. On destroy, queued requests are
 * cancelled and the state is saved through the UI controller; on create it is restored. Back
 * stacks per screen group record replaced screen keys, and removeScreen pops them to go back.
 */
package com.lanvino.voip.ui.base;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenKey;
import com.lanvino.common.SlotUIObserver.ScreenStateStorage.ScreenState;
import com.lanvino.common.util.Log;
import com.lanvino.voip.ui.base.IBaseScreen.EScreenState;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.navigation.screen.ENavigation;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map.Entry;

public class ScreenManager {
	
	private static final String LOG_TAG = "ScreenManager";
	
	/**
	 * Current instance per container; only screens in this map get start, stop, menu and key
	 * events forwarded.
	 */
	private EnumMap<EScreenContainer, BaseScreen> _screens = new EnumMap<EScreenContainer, BaseScreen>(EScreenContainer.class);
	/**
	 * Holds only screens whose cacheScreenInstance() is true, one per container and screen pair,
	 * so the same screen type can be cached separately in two containers.
	 */
	private HashMap<ScreenCacheKey, BaseScreen> _screensCache = new HashMap<ScreenCacheKey, BaseScreen>();
	/**
	 * getContainerLayout checks this map first and falls back to looking the view up by the
	 * container's resource id.
	 */
	private EnumMap<EScreenContainer, ViewGroup> _containerLayouts = new EnumMap<EScreenContainer, ViewGroup>(EScreenContainer.class);
	private MainActivity _mainActivity;
	/**
	 * A Handler built with no arguments binds to the Looper of the constructing thread, so every
	 * queued show runnable runs on that thread.
	 */
	private Handler _handler;
	
	/**
	 * Read by the show runnables, so that a screen shown while the activity is stopped is stopped
	 * again right after starting.
	 */
	private EActivityState mActivityState;
	
	/**
	 * Created on demand by getScreenBackStack, and saved and restored as a whole map.
	 */
	private EnumMap<EScreenGroup, ScreenBackStack> _screenBackStacks = new EnumMap<EScreenGroup, ScreenBackStack>(EScreenGroup.class);
	/**
	 * Last screen key shown in each group, recorded whenever a screen is replaced in any
	 * container.
	 */
	private EnumMap<EScreenGroup, ScreenKey> _screenPerGroup = new EnumMap<EScreenGroup, ScreenKey>(EScreenGroup.class);
	
	/**
	 * Set by showOverlayScreen and carried through saveScreenManagerState and
	 * restoreScreenManagerState.
	 */
	private EAlignType mOverlayScreenAlignType;
	private int mOverlayScreenAlignControllResId;
	
	/**
	 * Show runnables still waiting on the handler; each one removes itself when run, so
	 * onActivityDestroyed cancels only those still pending.
	 */
	private ArrayList<Runnable> mShowScreenRunnables = new ArrayList<Runnable>(); 
	/**
	 * Screens with a pending key-based show. A second request for the same EScreen is refused
	 * until the first has run, whatever its container or instance id.
	 */
	private EnumMap<EScreen, BaseScreen> mShowScreenProcessing = new EnumMap<EScreen, BaseScreen>(EScreen.class);
	
	private boolean forceGoingBackToIdleScreen = false; 
	
	///
	/// enums
	///
	
	public static enum EActivityState {
		/**
		 * The constructor and onActivityCreated both set Created.
		 */
		Created,
		Started,
		Stopped,
		Destroyed
	}
	
	
	///
	/// implementation details
	///
	
	public ScreenManager(MainActivity mainActivity) {
		_mainActivity = mainActivity;
		// Queued show runnables run on this thread, after the current message finishes.
		_handler = new Handler();
		mActivityState = EActivityState.Created;
		
	}
	

	
	public BaseScreen getScreen(EScreenContainer container) {
		// Returns null when nothing is shown in the container.
		return _screens.get(container);
	}
	
	public boolean isScreenShowing(EScreenContainer container, EScreen screen){		
		BaseScreen screenInstance = _screens.get(container);
		return screenInstance != null && screenInstance.getScreen() == screen;
	}
	
	/**
	 * A cached type runs internalOnCreate only when first built for this container. A later call
	 * with another id reuses that instance without passing the new id to internalOnCreate, so for
	 * example contact id 7 after 3 gets the screen created for 3. It only reaches the screen
	 * through the start and refresh calls of the show path. Types that are not cached get a fresh
	 * instance and create call every time.
	 */
	private BaseScreen getScreenInstance(EScreenContainer screenContainer, EScreen screen, Object[] screenInstanceId) {		
		BaseScreen screenInstance;
		if (screen.cacheScreenInstance()) {
			ScreenCacheKey key = new ScreenCacheKey(screenContainer, screen);
			screenInstance = _screensCache.get(key);
			if (screenInstance == null) {
				screenInstance = createScreenInstance(screen);
				screenInstance.internalOnCreate(screenInstanceId);
				_screensCache.put(key, screenInstance);
			}
		}
		else {
			screenInstance = createScreenInstance(screen);
			screenInstance.internalOnCreate(screenInstanceId);
		}		
		return screenInstance;
	}
	
	private void switchScreenInstance(BaseScreen screenInstance, EScreenContainer screenContainer) {
		
		boolean addPreviousToBackStack = true;
		// The default records the replaced screen in its group's back stack.
		switchScreenInstance(screenInstance, screenContainer, addPreviousToBackStack);
		
	}
	
	// Detalis :  switchScreenInstance ()   ___________________________________________________
	//
	//			   _ saves ScreenKey and   EScreenGroup
	//			   _ changes current tab   in NavigationScreen
	//			   _ call insertScreenLayoutIntoContainer (insert View on screen)
	//			_________________________________________			  
	//
	
	private void switchScreenInstance(BaseScreen screenInstance, EScreenContainer screenContainer, boolean addPreviousToBackStack) {
		
		// Closes any open options menu before the swap, since the menu items belong to the screen
		// being replaced.
		_mainActivity.closeOptionsMenu();
		
		// if a call is active and the new details screen is not in the phone group, hand it to the activity as the in-call base screen
		IPhoneUIEvents.EPhoneUIState currentPhoneState = _mainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().getPhoneUIState();
		
		// Only DetailsScreen changes during an active, added, keypad, video, quick-start or
		// ringing call are passed on, and only for screens outside the Phone group.
		if ((	currentPhoneState == IPhoneUIEvents.EPhoneUIState.eInCall
				|| currentPhoneState == IPhoneUIEvents.EPhoneUIState.eInCallAdd
				|| currentPhoneState == IPhoneUIEvents.EPhoneUIState.eInCallKeypad
				|| currentPhoneState == IPhoneUIEvents.EPhoneUIState.eInCallVideo
				|| currentPhoneState == IPhoneUIEvents.EPhoneUIState.eQuickStartInCall
				|| currentPhoneState == IPhoneUIEvents.EPhoneUIState.eRinging)
				&& screenInstance.getScreenGroup() != EScreenGroup.Phone 
				&& screenContainer == EScreenContainer.DetailsScreen) 
		{		
			_mainActivity.setBaseScreenInCall(screenInstance);
		}					

		BaseScreen oldScreen = _screens.get(screenContainer);		
		if(oldScreen != null) {
			
			// The old screen is stopped only if started. It is destroyed only if it is not cached,
			// so a cached instance keeps its state for reuse.
			if (oldScreen.getScreenState() == EScreenState.Started) {
				oldScreen.internalOnStop();
			}
			
			if (oldScreen.getScreen().cacheScreenInstance() == false) {
				oldScreen.internalOnDestroy();
			}
			
			
			// Records the replaced screen's key under its own group, which may differ from the new
			// screen's group.
			_screenPerGroup.put(oldScreen.getScreenGroup(), oldScreen.getScreenKey());
			
			// change tab here
			setTab(screenInstance.getScreenGroup());
			
			// The tab is set only when the container held a screen. The old key goes on the back
			// stack only when both screens share a group. For example Contact list to Contact
			// details pushes the list's key, but Contact to Phone pushes nothing.
			if(screenInstance.getScreenGroup() != null && screenInstance.getScreenGroup().equals(oldScreen.getScreenGroup())) {
				if (addPreviousToBackStack) {
					getScreenBackStack(screenInstance.getScreenGroup()).push(oldScreen.getScreenKey());
				}
			}
		}

		
		// The instance is registered before its view is inserted, even if the container layout is
		// missing and the view cannot be inserted.
		_screens.put(screenContainer, screenInstance);
		insertScreenLayoutIntoContainer(screenInstance, screenContainer);
	}
	
	/**
	 * Maps a screen group to its navigation tab, with Settings mapping to More. Groups not listed
	 * leave the selected tab as it is.
	 */
	private void setTab(EScreenGroup screenGroup) {
		NavigationScreen navScreen = (NavigationScreen) getScreen(EScreenContainer.NavigationScreen);
		if (navScreen == null) {
			// Without a navigation screen the tab stays unchanged, but the switch goes ahead.
			Log.fail(LOG_TAG, "setTab: navScreen (" + NavigationScreen.class.getSimpleName() + ") is null");
		}
		else {
			switch(screenGroup){
			case Phone:
				navScreen.setSelectedTab(ENavigation.Phone, false);
				break;
			case Contact:
				navScreen.setSelectedTab(ENavigation.Contacts, false);
				break;
			case CallLog:
				navScreen.setSelectedTab(ENavigation.CallLog, false);
				break;
			case Im:
				navScreen.setSelectedTab(ENavigation.Im, false);
				break;
			case Settings:
				navScreen.setSelectedTab(ENavigation.More, false);
				break;
			}
		}
	}
	
	
	
	///
	/// public interface
	///
	// Detalis : createScreen ___________________
	//   
	//			    _ creates screen instance and puts it into its container (call 'switchScreenInstance(screenInstance, screenContainer)')
	//			__________________________________			  
	//	
	
	public BaseScreen createScreen(EScreenContainer screenContainer, ScreenKey screenKey) {
		// Unlike showScreen, this swaps the screen in straight away and does not start or refresh
		// it. Restoring state depends on this, leaving the start to onActivityStarted.
		EScreen screen = EScreen.getScreenByID(screenKey.getScreenClassId());		
		BaseScreen screenInstance  = getScreenInstance(screenContainer, screen, screenKey.getScreenInstanceId().toArray());		
		switchScreenInstance(screenInstance, screenContainer);
		return screenInstance;
	}	
	
	public BaseScreen createScreen(EScreenContainer screenContainer, EScreen screen) {		
		// An empty id array means the screen is created with no instance id.
		BaseScreen screenInstance = getScreenInstance(screenContainer, screen, new Object[0]);	
		switchScreenInstance(screenInstance, screenContainer);
		return screenInstance;
	}
	
	public BaseScreen showScreen(EScreenContainer screenContainer, ScreenKey screenKey) {
		boolean addPreviousToBackStack = true;
		return showScreen(screenContainer, screenKey, addPreviousToBackStack);
	}
	
	/**
	 * The instance is built and created at once, but the swap, start and refresh wait for the
	 * handler. The caller therefore gets a screen that is not shown yet.
	 */
	public BaseScreen showScreen(final EScreenContainer screenContainer, ScreenKey screenKey, final boolean addPreviousToBackStack) {
		
		final EScreen screen = EScreen.getScreenByID(screenKey.getScreenClassId());
		// While a show for this EScreen is pending, the pending instance is returned and the new
		// key is dropped, apart from a warning.
		BaseScreen screenInstance = mShowScreenProcessing.get(screen);
		
		if (screenInstance == null) {
			
			// get screen instance from cache (create it if not exist)
			final Object[] screenInstanceId = screenKey.getScreenInstanceId().toArray();
			screenInstance = getScreenInstance(screenContainer, screen, screenInstanceId);
	
			final BaseScreen screenInstanceNew = screenInstance;
			
			// create runnable that switches to the screen and starts it
			mShowScreenProcessing.put(screen, screenInstance);
			mShowScreenRunnables.add(new Runnable() {
				@Override
				public void run() {
					// Removing itself first keeps onActivityDestroyed from trying to cancel a
					// runnable that has already run.
					mShowScreenRunnables.remove(this);
					
					switchScreenInstance(screenInstanceNew, screenContainer, addPreviousToBackStack);
					
					// call rest of ui flow
					screenInstanceNew.internalOnStart(screenInstanceId);
					// Refresh always follows start, so a screen reloads its data each time it is
					// shown.
					screenInstanceNew.internalOnRefresh(screenInstanceId);
					
					// keep the screen stopped while the activity is stopped
					if (getActivityState() == EActivityState.Stopped)
						screenInstanceNew.internalOnStop();
					
					// tell the UI controller which details screen is shown
					if (screenContainer == EScreenContainer.DetailsScreen){
						// Only the details container reports its screen class id to the UI
						// controller.
						_mainActivity.getUIController().setScreenClassId(screenKey.getScreenClassId());
					}					
					// The guard clears only after the swap is done. If the activity is destroyed
					// first, onActivityDestroyed clears it instead.
					mShowScreenProcessing.remove(screen);
				}
			});
			
			// run in Handler
			_handler.post(mShowScreenRunnables.get(mShowScreenRunnables.size()-1));
		}
		else {
			Log.w(LOG_TAG, "showScreen - screen already processing: " + screen.name());
		}
		return screenInstance;
	}

	
	
	
	public BaseScreen showScreen(EScreenContainer screenContainer, EScreen screen)
	{
		// A key built from the screen id alone carries no instance id.
		return showScreen(screenContainer, new ScreenKey(screen.getScreenID()));
	}
	
	public BaseScreen showScreen(EScreenContainer screenContainer, EScreen screen, boolean addPreviousToBackStack)
	{
		return showScreen(screenContainer, new ScreenKey(screen.getScreenID()), addPreviousToBackStack);
	}
	
	public BaseScreen showScreen(EScreenContainer screenContainer, BaseScreen screenInstance) {
		boolean addPreviousToBackStack =  true;
		return showScreen(screenContainer, screenInstance, addPreviousToBackStack );
	}
	
	/**
	 * Unlike the key-based variant, this has no duplicate guard. Creation also happens inside the
	 * runnable, for an instance never created (Unknown) or a type that is not cached.
	 */
	public BaseScreen showScreen(final EScreenContainer screenContainer, final BaseScreen screenInstance, final boolean addPreviousToBackStack) {		
		
		mShowScreenRunnables.add(new Runnable() {
			@Override
			public void run() {
				
				mShowScreenRunnables.remove(this);
				
				if ((screenInstance.getScreenState() == EScreenState.Unknown) || (!screenInstance.getScreen().cacheScreenInstance())) {
					screenInstance.internalOnCreate(screenInstance.getScreenKey().getScreenInstanceId().toArray());
				}
				
				//put view to container
				switchScreenInstance(screenInstance, screenContainer, addPreviousToBackStack);
								
				//Put to cache
				if (screenInstance.getScreen().cacheScreenInstance()) {									
					// Replaces any instance already cached for this container and screen, so the
					// passed instance is the one reused later.
					ScreenCacheKey key = new ScreenCacheKey(screenContainer, screenInstance.getScreen());
					_screensCache.put(key, screenInstance);	
				}
				
				// call rest ui flow
				screenInstance.internalOnStart(screenInstance.getScreenKey().getScreenInstanceId().toArray());
				// The ids are read from the screen's own key, not passed in by the caller.
				screenInstance.internalOnRefresh(screenInstance.getScreenKey().getScreenInstanceId().toArray());
				
				// keep the screen stopped while the activity is stopped
				if (getActivityState() == EActivityState.Stopped) {
					screenInstance.internalOnStop();
				}
				
				// tell the UI controller which details screen is shown
				if (screenContainer == EScreenContainer.DetailsScreen){
					_mainActivity.getUIController().setScreenClassId(screenInstance.getScreenKey().getScreenClassId());
				}
			}
		});				
		 
		_handler.post(mShowScreenRunnables.get(mShowScreenRunnables.size()-1));
		 
		return screenInstance;
	}
				
	
	/**
	 * The alignment is stored before the show is queued, so it is in place by the time the overlay
	 * is inserted.
	 */
	public BaseScreen showOverlayScreen(ScreenKey screenKey, EAlignType alignType, int alignControlResId) {
		mOverlayScreenAlignType = alignType;
		mOverlayScreenAlignControllResId = alignControlResId;
		return showScreen(EScreenContainer.OverlayScreen, screenKey);
	}
	
	public BaseScreen showOverlayScreen(EScreen screen, EAlignType alignType, int alignControlResId) {
		mOverlayScreenAlignType = alignType;
		mOverlayScreenAlignControllResId = alignControlResId;
		return showScreen(EScreenContainer.OverlayScreen, screen);
	}
	
	public BaseScreen showOverlayScreen(EScreen screen) {
		mOverlayScreenAlignType = EAlignType.eFill;
		// eFill with -1 means the overlay fills its container with no anchor control.
		mOverlayScreenAlignControllResId = -1;
		return showScreen(EScreenContainer.OverlayScreen, screen);
	}
	
	/**
	 * Runs at once rather than through the handler, and does not cancel an overlay show still
	 * queued, which would insert the overlay again when it runs.
	 */
	public void hideOverlayScreen() {
		BaseScreen screen = _screens.remove(EScreenContainer.OverlayScreen);
		if(screen!=null){
			if (screen.getScreenState() == EScreenState.Started)
				screen.internalOnStop();
				
			// Cached overlays are only stopped, so showing them again reuses the same instance.
			if (!screen.getScreen().cacheScreenInstance())
				screen.internalOnDestroy();
		}
		
		ViewGroup containerLayout = getContainerLayout(EScreenContainer.OverlayScreen);
		containerLayout.removeAllViews();
	}
	
	
	///
	/// Activity lifecycle handlers.
	///
	
	
	public void onActivityCreated() {
		// Restoring here rebuilds the saved containers, left created but not started until
		// onActivityStarted.
		mActivityState = EActivityState.Created;
		// Retrieve saved screen manager state
		restoreScreenManagerState();
	}
	
	
	public void onActivityStarted() {
		mActivityState = EActivityState.Started;
		// start screens that are created or stopped
		
		for (Entry<EScreenContainer, BaseScreen> entry: _screens.entrySet()) {
			BaseScreen screenInstance = entry.getValue();
			// Starts both Created and Stopped screens, which covers screens just restored as well
			// as screens resuming. Cached screens not shown stay as they are.
			if (screenInstance.getScreenState() == EScreenState.Created || screenInstance.getScreenState() == EScreenState.Stopped) {
				ScreenKey screenKey = screenInstance.getScreenKey();
				screenInstance.internalOnStart(screenKey.getScreenInstanceId().toArray());
				screenInstance.internalOnRefresh(screenKey.getScreenInstanceId().toArray());
			}
		}
	}
	
	
	public void onActivityStopped() {
		mActivityState = EActivityState.Stopped;
		for (Entry<EScreenContainer, BaseScreen> entry: _screens.entrySet()) {
			BaseScreen screenInstance = entry.getValue();
			if (screenInstance.getScreenState() == EScreenState.Started) {
				// Only Started screens are stopped; others keep their state.
				screenInstance.internalOnStop();
			}
		}
	}
	
	
	public void onActivityDestroyed() {
		// The order matters: pending shows are cancelled first so none runs after teardown, and
		// state is saved while _screens still holds the shown keys.
		mActivityState = EActivityState.Destroyed;
	
		// First of all clear all async show screen requests
		for (Runnable runnable: mShowScreenRunnables) {
			_handler.removeCallbacks(runnable);
		}
		mShowScreenRunnables.clear();
		
		mShowScreenProcessing.clear();
		
		
		// Store state
		saveScreenManagerState();

		
		// Stop and destroy shown and cached screens
		for (Entry<EScreenContainer, BaseScreen> entry: _screens.entrySet()) {
			BaseScreen screenInstance = entry.getValue();
			// A Started screen here is logged as unexpected and stopped first, so that the Stopped
			// check below destroys it as well.
			if (screenInstance.getScreenState() == EScreenState.Started) {
				Log.w(LOG_TAG, "onActivityDestroyed - screen in bad state (started): " +  screenInstance.getScreen().name());
				screenInstance.internalOnStop();
			}	
			// Screens that were created but never started are not destroyed by this step.
			if (screenInstance.getScreenState() == EScreenState.Stopped) {
				screenInstance.internalOnDestroy();
			}
	
		}
		
		// Cached screens are checked too, because cached screens not shown are absent from
		// _screens.
		for (Entry<ScreenCacheKey, BaseScreen> entry: _screensCache.entrySet()) {
			BaseScreen screenInstance = entry.getValue();			
			if (screenInstance.getScreenState() == EScreenState.Started) {
				Log.w(LOG_TAG, "onActivityDestroyed - screen in bad state (started): " +  screenInstance.getScreen().name());
				screenInstance.internalOnStop();
			}
			if (screenInstance.getScreenState() == EScreenState.Stopped) {
				screenInstance.internalOnDestroy();
			}
		}
		_screens.clear();
		_screensCache.clear();
	}
	
	
	///
	/// private interface
	///
	
	private BaseScreen createScreenInstance(EScreen screen) {
		// Needs a public constructor that takes exactly a MainActivity, since getConstructor finds
		// only public constructors. Any reflection failure is logged and rethrown as a
		// RuntimeException. A screen with no class yields null.
		Class<?> screenClass = screen.getScrClass();
		try {
			
			BaseScreen screenInstance = null;
			
			if (screenClass != null) {
				Class<?>[] constructorAttributes = { MainActivity.class };
				Object[]   constructorValues     = {    _mainActivity   };
			
				Constructor<?> constructor = screenClass.getConstructor(constructorAttributes);
				if (constructor == null) {
					Log.e(LOG_TAG, "createScreenInstance - Could not find constructor with single MainActivity parameter for class: " + screenClass.getCanonicalName());
					throw new RuntimeException("createScreenInstance - Could not find constructor with single MainActivity parameter for class: " + screenClass.getCanonicalName());
				}			
			
				constructor.setAccessible(true);
				screenInstance = (BaseScreen)constructor.newInstance(constructorValues);
			}
			return screenInstance;
			
		}
		catch(Exception e) {
			Log.e(LOG_TAG, "createScreenInstance - Error while creating instance of the class:" + screenClass.getCanonicalName());
			throw new RuntimeException(e);
		}
	}
	
	private void insertScreenLayoutIntoContainer(BaseScreen screen, EScreenContainer container) {
		ViewGroup containerLayout = getContainerLayout(container);
		if (containerLayout != null) {
			containerLayout.removeAllViews();
			// Any previous view is removed first, so a container shows one screen at a time,
			// filling the container in both directions.
			containerLayout.addView(screen.getScreenLayout(), LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		}
	}
	
	
	private void saveScreenManagerState()
	{
		// Everything is stored under the MainScreen key: one screen key per container name, the
		// details screen's group, the back-stack map and the overlay alignment.
		ScreenKey	  screenKey		= new ScreenKey(EScreen.MainScreen.getScreenID());
		ScreenState   screenState	= new ScreenState();
		
		// store screen states
		for (Entry<EScreenContainer, BaseScreen> entry : _screens.entrySet()) {			
			screenState.setData(entry.getKey().name(), entry.getValue().getScreenKey());
		}
		
		// save group tab info:
		BaseScreen screen = _screens.get(EScreenContainer.DetailsScreen);
		if (screen != null)
			screenState.setData("LastScreenPerGroup",  screen.getScreenGroup());
		
		screenState.setData("screenBackStacks", _screenBackStacks);
		screenState.setData("OverlayScreenAlignType", mOverlayScreenAlignType);
		screenState.setData("OverlayScreenAlignControllResId", mOverlayScreenAlignControllResId);
		_mainActivity.getUIController().saveScreenState(screenKey, screenState);
	}
	
	
	private void restoreScreenManagerState() {
		// retrieve screen manager state
		ScreenKey   screenKey   = new ScreenKey(EScreen.MainScreen.getScreenID());
		ScreenState screenState = _mainActivity.getUIController().restoreScreenState(screenKey);
		if (screenState != null) {
			mOverlayScreenAlignType = (EAlignType) screenState.getData("OverlayScreenAlignType");
			// The saved Integer is unboxed here, so restoring state that lacks this entry would
			// throw.
			mOverlayScreenAlignControllResId = (Integer) screenState.getData("OverlayScreenAlignControllResId");
			
			// Restore group tab info
			EScreenGroup group = (EScreenGroup)screenState.getData("LastScreenPerGroup");
			ScreenKey detailsScrKey = (ScreenKey)screenState.getData(EScreenContainer.DetailsScreen.name());
			// The details key goes into _screenPerGroup under its saved group, so the group tab
			// can return to it.
			if(group!=null && detailsScrKey!=null){
				_screenPerGroup.put(group, detailsScrKey);
			}
			
			// Restore screen statck:
			if(screenState.getData("screenBackStacks") != null){
				// The unchecked cast replaces the whole map with the saved one.
				_screenBackStacks = (EnumMap<EScreenGroup, ScreenBackStack>)screenState.getData("screenBackStacks");
			}
			for(EScreenContainer container : EScreenContainer.values()){
				// Every container except DetailsScreen is rebuilt with createScreen. The details
				// screen is only remembered for its group above.
				if(container.ordinal() != EScreenContainer.DetailsScreen.ordinal())
				{
					ScreenKey containerScreenKey = (ScreenKey)screenState.getData(container.name());
					if(containerScreenKey != null){
						// create instance and put it into its container, but don't start it:
						createScreen(container, containerScreenKey);
					}
				}
			}
			
		}
		
		else {
			// No saved state: create the navigation screen
			createScreen(EScreenContainer.NavigationScreen, EScreen.NavigationScreen);
		}
	}
	
	
	/**
	 * Adds up left offsets up the parent chain to give an x relative to the root view. For
	 * example, left 10 in a parent at 20 inside a root at 0 gives 30. Scroll offsets are not taken
	 * into account.
	 */
	private int getLeft(View alignControl) {
		int returnValue = alignControl.getLeft();
		if (alignControl.getParent() instanceof View) {
			View parent = (View)alignControl.getParent();
			if (parent != null) {
				returnValue += getLeft(parent);
			}
		}
		return returnValue;
	}
	
	/**
	 * Same as getLeft for the vertical offset; top 5 in a parent at 40 gives 45.
	 */
	private int getTop(View alignControl) {
		int returnValue = alignControl.getTop();
		if (alignControl.getParent() instanceof View) {
			View parent = (View)alignControl.getParent();
			if (parent != null) {
				returnValue += getTop(parent);
			}
		}
		return returnValue;
	}
	
	public ViewGroup getContainerLayout(EScreenContainer container) {
		ViewGroup result = _containerLayouts.get(container);
		if ((result == null) && (container.getContainerResourceId() != -1)) {
			// The lookup goes through the main layout, so a resource id of -1 means the container
			// has no layout view and null is returned.
			result = (ViewGroup) _mainActivity.getMainLayout().findViewById(container.getContainerResourceId());
		}
		return result;
	}
	
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Every shown screen gets to change the menu, in the container enum's order.
		for (Entry<EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen screenInstance = entry.getValue();
			screenInstance.internalOnPrepareOptionsMenu(menu);
		}
		// Returns false whatever the screens did with the menu.
		return false;
	}
	
	public boolean onOptionsItemSelected(MenuItem item)
	{
		for (Entry<EScreenContainer, BaseScreen> entry : _screens.entrySet())
		{
			BaseScreen screenInstance = entry.getValue();
			screenInstance.internalOnOptionsItemSelected(item);
		}
		// Returns true after passing the item to all screens, even if no screen handled it.
		return true;
	}

	
	public BaseScreen removeScreen(EScreenContainer container) {
		
		// The default is false, so going back does not push the current screen, which would undo
		// the pop.
		boolean addPreviousToBackStack = false;
		return removeScreen(container, addPreviousToBackStack);
	}
	
	// Shows the previous screen from the back stack of the current screen's group
	public BaseScreen removeScreen(EScreenContainer container, boolean addPreviousToBackStack) {
		
		BaseScreen screen = null;
		if(getScreen(container) == null){
			Log.e(LOG_TAG, "tried to remove screen from container " + container.name() + ", although there is no such there");
		}else {
			// The back stack is picked by the current screen's group. A missing stack or a null
			// pop shows nothing and returns null.
			ScreenBackStack backstack = _screenBackStacks.get(getScreen(container).getScreenGroup());
			if(backstack != null){
				ScreenKey screenKey = backstack.pop();
				if(screenKey != null){
					// The returned screen is only queued, as with any key-based showScreen.
					screen = showScreen(container, screenKey, addPreviousToBackStack);
				}
			}
		}
		return screen;
	}
	
	
	
	public boolean removeFromBackStack(EScreenGroup screenGroup){
		// Discards the top key without showing it, and reports whether there was one.
		ScreenKey screenKey = getScreenBackStack(screenGroup).pop();
		return screenKey != null;
	}
	
	public ScreenBackStack getScreenBackStack(EScreenGroup group){
		// Created on first use, so the result is never null.
		ScreenBackStack backStack = _screenBackStacks.get(group);
		if(backStack == null){
			backStack = new ScreenBackStack();
			_screenBackStacks.put(group, backStack);
		}
		return backStack;
	}
	
	public ScreenKey getScreenPerGroup(EScreenGroup group){
		return _screenPerGroup.get(group);
	}
	
	public ScreenKey removeScreenPerGroup(EScreenGroup group){
		// Returns the removed key, or null if the group had none.
		return _screenPerGroup.remove(group);
	}
	
	public void removeScreenFromBackStack(EScreenGroup group){
		getScreenBackStack(group).pop();
	}
	
	
	public boolean getForceGoingBackToIdleScreen(){
		return forceGoingBackToIdleScreen;
	}
	
	public void setForceGoingBackToIdleScreen(boolean state){
		// Only stored and returned by this class.
		forceGoingBackToIdleScreen = state;
	}	
	
	
	//
	//  Passes the key to the overlay screen if shown, otherwise to the details screen.
	//
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// A shown overlay receives every key, even when it does not handle it; the details screen
		// is asked only when no overlay is shown.
		Object screen = getScreen(EScreenContainer.OverlayScreen);
		boolean result = false;
		if(screen != null){
			result = ((BaseScreen)screen).onKeyDown(keyCode, event);
		}else{
			screen = getScreen(EScreenContainer.DetailsScreen);
			if(screen != null){
				result = ((BaseScreen)screen).onKeyDown(keyCode, event);
			}
		}
		return result;
	}
	
	public EActivityState getActivityState() {
		return mActivityState;
	}
	
	///
	/// instance-per-context support
	///
	
	public static ScreenManager getInstance(Context mainActivity) { 
		// Any Context that is not a MainActivity yields null.
		if (mainActivity instanceof MainActivity) {
			return ((MainActivity) mainActivity).getScreenManager();
		}
		return null;
	}
	
	
	
	///
	/// inner classes
	///
	
	
	public static class ScreenCacheKey {
		
		/**
		 * The container is stored by ordinal, so reordering EScreenContainer would change the
		 * keys.
		 */
		private int mScreenContainerId;
		private int mScreenId;
		
		public ScreenCacheKey(EScreenContainer screenContainer, EScreen screen) {
			mScreenContainerId = screenContainer.ordinal();
			mScreenId = screen.getScreenID();
		}
		
		@Override
		public boolean equals(Object o) {
			// Equal when both the container ordinal and the screen id match.
			return (o == this) ? true :
					((o instanceof ScreenCacheKey) == false) ? false :
					(((ScreenCacheKey) o).mScreenContainerId != mScreenContainerId) ? false :
					(((ScreenCacheKey) o).mScreenId != mScreenId) ? false :
					true;
		}
		
		@Override
		public int hashCode() {
			// The hash is the ordinal times 31 plus the screen id; for example, ordinal 2 and id 5
			// give 67.
			int hashCode = mScreenContainerId;
			hashCode *= 31;
			hashCode += (Integer)mScreenId;
			return hashCode;
		}
	}

}
