/*
 * Keeps the live screens of one activity, creates each one on demand by reflection, puts its
 * layout into a container view, and moves it through its screen states as screens are shown or
 * hidden and as activity lifecycle calls arrive here. show and hide post their work to the
 * handler, and the synchronous variants do the real work on the thread that runs them. useBundle
 * and useFragmentManager set one-shot state that the next synchronousShow or synchronousHide reads
 * and then clears in its finally block. Menus are built from the optional default provider plus
 * the screen's own menu resource. An app shutdown notification sets a flag that blocks later show,
 * hide, stop and destroy handling.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.MenuRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.activities.EActivityState;
import com.lanvino.common.uiframework.activities.IActivityEnum;
import com.lanvino.common.uiframework.activities.Orion;
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.screens.AbstractScreen.EScreenState;
import com.lanvino.common.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Queue;

/**
 * Implements Observer only to receive the app shutdown notification: update() reacts the same way
 * whatever observable or data it is given.
 */
public class UiManager implements Observer {

	private static final String TAG = UiManager.class.getSimpleName();
	/**
	 * Log tag for state transition messages, kept apart from TAG so that transition traces can be
	 * filtered on their own.
	 */
	public static final String TRANSITION_TAG = "ScreenTransition";
	/**
	 * Menu update key that is passed to postInvalidateMenu when a menu click has been handled, so
	 * screens can tell this refresh apart from other updates.
	 */
	public static final String KEY_MENU_INVALIDATE = "KEY_MENU_INVALIDATE";
	/**
	 * Bundle key that is read only for logging, to report where a show request came from; "not
	 * provided" is used when the bundle or the key is absent.
	 */
	public static final String KEY_ORIGIN = "KEY_ORIGIN";
	
	// All states
	private AbstractActivity mActivity;
	/**
	 * Both the support and the platform fragment managers are captured in onActivityCreate and
	 * only handed out through getters.
	 */
	private FragmentManager mSupportFragmentManager;
	private android.app.FragmentManager mFragmentManager;
	private IScreenBranding mScreenBranding;
	private Handler mHandler;
	// Main states
	private EActivityState mActivityState = EActivityState.NONE;
	/**
	 * Also serves as the destroyed marker: the constructor requires it non-null, and only
	 * destroy() sets it to null, which isDestroyed() checks.
	 */
	private IActivityEnum mActivityDescriptor;
	/**
	 * Live screens, in creation order. getScreen returns the first entry whose class matches
	 * exactly, and create reuses that entry, so each screen class is expected at most once.
	 * Entries are added in create, removed when hidden or replaced, and cleared on activity
	 * destroy.
	 */
	private List<AbstractScreen <? extends AbstractPresenter>> mScreens;
	/**
	 * Root view that is searched by layout id for container views; it must be set before the
	 * enum-based show and hide, which throw otherwise.
	 */
	private ViewGroup mContentView;
	/**
	 * Set to true by update() on app shutdown and never reset in this class.
	 */
	private boolean mAppStopped;
	/**
	 * FIFO of intents that wait for the coordinator's intent handler; it is drained in
	 * onActivityResume.
	 */
	private Queue<Intent> mPendingIntents;
	
	/**
	 * Optional. When it is null, menus contain only the screen's items and only screens handle
	 * menu clicks.
	 */
	private IDefaultMenuProvider mDefaultMenuProvider;
	
	
	
	public UiManager(@NonNull IActivityEnum activityDescriptor){
		Log.d(TAG, "Constructing " + TAG);
		mActivityDescriptor = activityDescriptor;
		mScreens = new ArrayList<AbstractScreen<? extends AbstractPresenter>>();
		mPendingIntents = new LinkedList<Intent>();
		// Registers for the shutdown notification only while the Observables registry is alive;
		// destroy() unregisters under the same check.
		if(!Observables.isDestroyed()) 
            Observables.get().appShutdown.addObserver(this);
		Log.d(TAG, "Constructed " + TAG);
	}

    /**
     * Releases the references held by this instance and clears the screen and pending intent lists
     */
    public void destroy(){
        Log.d(TAG, "Destroying " + TAG);
        if(!Observables.isDestroyed())
        	Observables.get().appShutdown.deleteObserver(this);
        mBundle = null;
        mHandler = null;
        mActivity = null;
        mContentView = null;
        mScreenBranding = null;
        mFragmentManager = null;
        mActivityDescriptor = null;
        mDefaultMenuProvider = null;
        mChildFragmentManager = null;
        mSupportFragmentManager = null;
        // The null checks let destroy() be called a second time without throwing, since the lists
        // are already null by then.
        if(mScreens != null) {
	        mScreens.clear();        
	        mScreens = null;
        }
        if(mPendingIntents != null) {
        	mPendingIntents.clear();
        	mPendingIntents = null;
        }
    }
	
    public boolean isDestroyed(){
    	return mActivityDescriptor == null;
    }

	public EActivityState getActivityState() {
		return mActivityState;
	}

	public void setActivity(@NonNull AbstractActivity activity){
		this.mActivity = activity;		
	}

	@Nullable
	public AbstractActivity getActivity(){
		return mActivity;		
	}

	public void setScreenBranding(@NonNull IScreenBranding screenBranding){
		mScreenBranding = screenBranding;
	}
	
	@NonNull
	public IScreenBranding getScreenBranding(){
		return mScreenBranding;
	}

	public void setHandler(Handler handler){
		this.mHandler = handler;
	}
	
	public Handler getHandler(){
		return mHandler;
	}

	public FragmentManager getSupportFragmentManager() {
		return mSupportFragmentManager;
	}

	public android.app.FragmentManager getFragmentManager() {
		return mFragmentManager;
	}

	public void setContentView(ViewGroup root){	
		this.mContentView = root;
	}
	
	public void setDefaultMenuProvider(@Nullable IDefaultMenuProvider defaultMenuProvider){
		this.mDefaultMenuProvider = defaultMenuProvider;
	}

	/**
	 * The screen registered for screenEnum gets the click first; if it handles it, only that
	 * screen's menu is invalidated. Otherwise the default provider gets the click, and if it
	 * handles it, every live screen's menu is invalidated. Invalidation is skipped while the
	 * activity is finishing. With no matching screen, the click falls through to the default
	 * provider.
	 */
	public boolean onMenuItemClick(@NonNull MenuItem item, @NonNull IScreenEnum screenEnum) {
		boolean result = false;
		AbstractScreen<? extends AbstractPresenter> screen = getScreen(screenEnum);
		if(screen != null) {
			result = screen.onMenuItemClick(item);
		} else {
			Log.e(TAG, "No screen associated with " + screenEnum.name() + " to handle the menu item click");
		}
		if(result) {
			if(!mActivity.isFinishing())
				screen.postInvalidateMenu(KEY_MENU_INVALIDATE);
			Log.i(TAG, "MenuItem '"+item.getTitle()+"' click handled by the screen");
		} else {
			if(mDefaultMenuProvider != null)
				result = mDefaultMenuProvider.onMenuItemClick(item);
			if(result) {
				if(!mActivity.isFinishing()){
					for (int i = 0; i < mScreens.size(); i++) {
						mScreens.get(i).postInvalidateMenu(KEY_MENU_INVALIDATE);
					}
				}
				Log.i(TAG, "MenuItem '"+item.getTitle()+"' click handled by the default menu provider");
			} else {
				Log.w(TAG, "MenuItem '"+item.getTitle()+"' click not handled");
			}
		}
		return result;
	}	
	
	/**
	 * Will inflate the default menu and the resource associated with the screen
	 */
	public void inflateMenu(@NonNull MenuInflater menuInflater, @NonNull Menu menu, @NonNull IScreenEnum screenEnum, @Nullable String menuUpdateKey){
		inflateMenu(menuInflater, menu, screenEnum, menuUpdateKey, true);
	}
	
	/**
	 * Will inflate the default menu (if requested) and the resource associated with the screen
	 */
	public void inflateMenu(@NonNull MenuInflater menuInflater, @NonNull Menu menu, @NonNull IScreenEnum screenEnum, @Nullable String menuUpdateKey, boolean wantDefault){
		// Passing -1 as the menu id means "use the screen's own menu id" in the overload below.
		inflateMenu(menuInflater, menu, -1, screenEnum, menuUpdateKey, wantDefault);
	}
	
	/**
	 * Will inflate the default menu (if requested) and the given resource id
	 */
	public void inflateMenu(@NonNull MenuInflater menuInflater, @NonNull Menu menu, @MenuRes int menuId, @NonNull IScreenEnum screenEnum, @Nullable String menuUpdateKey, boolean wantDefault){
		// The menu is cleared first, so inflating again does not duplicate items. The default menu
		// goes in before the screen's items, and then both may prune the result through
		// updateMenuItems.
		AbstractScreen<? extends AbstractPresenter> screen;
		menu.clear();
		if(wantDefault && mDefaultMenuProvider!=null)
			menuInflater.inflate(mDefaultMenuProvider.getMenuId(), menu);
		screen = getScreen(screenEnum);
		if(screen != null){
			// Example: with menuId -1 and screen.getMenuId() also -1, no screen resource is
			// inflated, and the menu holds only the default items, if any.
			if(menuId == -1)
				menuId = screen.getMenuId();
			if (menuId != -1)
				menuInflater.inflate(menuId, menu);
		}else
			Log.e(TAG, "No screen associated with " + screenEnum.name() + " to inflate");
		// In debug mode an empty menu is treated as an error, including the case where no default
		// menu is wanted and no screen is found.
		if(ClientConfig.get().isDebugMode() && menu.size() == 0)
			throw new IllegalStateException("Menu is 0-sized, cannot use this");
		updateMenuItems(menu, screenEnum, menuUpdateKey);
	}
	
	/**
	 * Lets the default provider and then the screen adjust the already inflated menu. In debug
	 * mode the size is compared before and after each step: for example 5 items before and 6 after
	 * throws the prepared exception. The screen also recolors its items after its own update.
	 */
	public void updateMenuItems(@NonNull Menu menu, @NonNull IScreenEnum screenEnum, @Nullable String menuUpdateKey){
		String errorMsg = "Method " + screenEnum.name() + "#updateMenuItems() should only remove or hide menu items, not add them.\n";
		RuntimeException exception = new RuntimeException(errorMsg);
		AbstractScreen<? extends AbstractPresenter> screen;
		int count, postCount;
		if(mDefaultMenuProvider != null){
			count = menu.size();
			mDefaultMenuProvider.updateMenuItems(menu, menuUpdateKey);
			postCount =  menu.size();
			if(ClientConfig.get().isDebugMode() && postCount > count)
				throw exception;
		}
		screen = getScreen(screenEnum);
		if(screen != null){
			count = menu.size();
			screen.updateMenuItems(menu, menuUpdateKey);
			screen.recolorMenuItems();
			postCount =  menu.size();
			if(ClientConfig.get().isDebugMode() && postCount > count)
				throw exception;
		}else
			Log.e(TAG, "No screen associated with " + screenEnum.name() + " to update the menu");
	}
		
	@Nullable
	public AbstractScreen<? extends AbstractPresenter > getScreen(@NonNull IScreenEnum screen) {
		screen =  mScreenBranding.brand(screen);
		Class<? extends AbstractScreen> screenClass = screen.getScreenClass();
		AbstractScreen<? extends AbstractPresenter> s = null;
		for (int i=0; i < mScreens.size(); i++)
			if(mScreens.get(i).getClass().equals(screenClass)) {
				s = mScreens.get(i);
				break;
			}
		return s;
	}

	public ViewGroup getContainerView(IScreenContainerEnum containerId) {
		// Returns null when the content view holds no view with the container's layout id.
		return (ViewGroup)mContentView.findViewById(containerId.getLayoutId());
	}
	
	@Nullable
	public AbstractScreen<? extends AbstractPresenter> findScreenByName(@Nullable String name) {
		for (AbstractScreen<? extends AbstractPresenter> s : mScreens)
			if(s.getName().equals(name))
				return s;
		return null;
	}
	
	public void show (@NonNull final IScreenEnum newScreen, @NonNull final IScreenContainerEnum container) {
		if(mContentView == null)
			throw new RuntimeException("Content view was not set with #setContentView() method on activity creation");
		ViewGroup containerView = getContainerView(container);
		show(newScreen, containerView);
	}
	
	/**
	 * The ui update is posted to the handler.
	 */
	public void show (@NonNull final IScreenEnum newScreen, @NonNull final ViewGroup container) {
		// The handler must already be set, either by onActivityCreate or setHandler, before this
		// is called. The new layout always fills the container.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ViewGroup.LayoutParams layoutParams;
				layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				synchronousShow(newScreen, container, layoutParams);
			}
		});
	}

	public void synchronousShow(@NonNull IScreenEnum newScreen, @NonNull ViewGroup container, ViewGroup.LayoutParams layout){
		synchronousShow(newScreen, container, layout, null);
	}
	
	/**
	 * Creates the screen or reuses the live one, swaps it into the container in place of the
	 * screen named by the container's tag, and then starts and resumes it. When the app is
	 * stopped, nothing is swapped, but the holder dialog has already been set and the finally
	 * block still clears the one-shot state.
	 */
	public void synchronousShow(@NonNull IScreenEnum newScreen, @NonNull ViewGroup container, ViewGroup.LayoutParams layout, ScreenHolderDialog holder){
		AbstractScreen<? extends AbstractPresenter > screen = create(newScreen);
		screen.setScreenHolderDialog(holder);
		try {
			if (mAppStopped) 
				return;
			String origin;
			if(ClientConfig.get().isDebugMode()){
				origin = mBundle == null ? "not provided" : mBundle.getString(KEY_ORIGIN, "not provided");				
				Log.d(TAG, "Showing screen "+newScreen.name()+" into container "+container+". Origin is "+origin);
			}
			// Take out the screen currently shown in the container
			String currentName = String.valueOf(container.getTag());
			AbstractScreen<? extends AbstractPresenter> oldScreen = findScreenByName(currentName);
			if(oldScreen != null && oldScreen != screen){
				// A screen that is not in the CREATED state was already live, so the old screen
				// goes through a full synchronousHide. Its finally block clears mBundle and
				// mChildFragmentManager, so both are saved here and restored for the transitionIn
				// below. A freshly created screen instead gets only transitionOut on the old one,
				// and only when the names differ.
				if(screen.getState() != EScreenState.CREATED) {
					Bundle bundle = mBundle;
					FragmentManager childFragmentManager = mChildFragmentManager;
					synchronousHide(oldScreen, container);
					mBundle = bundle;
					mChildFragmentManager = childFragmentManager;
				} else if(!screen.getName().equals(currentName))
					transitionOut(oldScreen);
				// The old screen leaves the live list in both branches; a second removal after
				// synchronousHide has no effect.
				mScreens.remove(oldScreen);
			}
			container.removeAllViews(); 
			// Android refuses to add a view that still has a parent, so the layout is detached
			// from wherever it was last placed.
			if (screen.getLayout().getParent() != null)
				((ViewGroup)screen.getLayout().getParent()).removeView (screen.getLayout());
			
			if(layout != null){ 
				container.addView(screen.getLayout(), layout);
			}else{
				container.addView(screen.getLayout());
			}
			// The tag records which screen the container now holds, for the next show or hide of
			// this container.
			container.setTag(screen.getName());
			transitionIn(screen);
		} catch (Exception e) {
			String origin;
			origin = mBundle == null ? "not provided" : mBundle.getString(KEY_ORIGIN, "not provided");
			String msg = "FATAL: Could not show screen!";
			try{ msg = "FATAL: Could not show screen "+screen.getClass().getSimpleName(); }catch(Exception a){/* NOP */}
			msg += " into container "+container+". Origin is "+origin;
			Log.e(TAG, msg, e);
			throw new RuntimeException(msg);
		} finally { 
			mBundle = null;
			mChildFragmentManager = null; 
		}
	}

	/**
	 * Finds the screen by the container's tag. When a screen is found, the hide is posted; when
	 * none is found, the container is emptied and untagged right away on the calling thread.
	 */
	public void hide(@NonNull final ViewGroup container){
		String screenName = String.valueOf(container.getTag());
		AbstractScreen<? extends AbstractPresenter> screen = findScreenByName(screenName);
		if(screen != null)
			hide(screen, container);
		else {
			if(ClientConfig.get().isDebugMode())
				Log.d(TAG, "Hiding everything from container "+container);
			container.removeAllViews();
			container.setTag(null);
		}
	}

	/**
	 * Does nothing when no live screen matches the descriptor.
	 */
	public void hide(@NonNull IScreenEnum oldScreen, @NonNull IScreenContainerEnum container) {
		AbstractScreen<? extends AbstractPresenter> screenToHide;
		screenToHide = getScreen(oldScreen);
		if(screenToHide != null)
			hide(screenToHide, container);
	}
	
	public void hide(@NonNull AbstractScreen<? extends AbstractPresenter> screen, @NonNull IScreenContainerEnum container) {
		if(mContentView == null)
			throw new RuntimeException("Content view was not set with #setContentView() method on activity creation");
		ViewGroup containerView;
		containerView = getContainerView(container);
		// A container id that resolves to no view is ignored.
		if(containerView != null)
			hide(screen, containerView); 
	}
	
	public void hide(@NonNull final AbstractScreen<? extends AbstractPresenter> screen, @NonNull final ViewGroup container) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronousHide(screen, container);
			}
		});
	}

	/**
	 * Stops and destroys the screen, then empties the container, clears its tag and drops the
	 * screen from the live list, so the next show of the same descriptor constructs a new
	 * instance.
	 */
	public void synchronousHide(@NonNull AbstractScreen<? extends AbstractPresenter> screen, @NonNull ViewGroup container) {
		try {
			// If the screen's layout no longer sits in this container, for example because a later
			// show already swapped the content, the posted hide is stale and is dropped.
			boolean lateEvent = screen.getLayout().getParent() != container;
			if(mAppStopped || lateEvent) 
				return;
			if(ClientConfig.get().isDebugMode())
				Log.d(TAG, "Hiding screen "+screen.getName()+" from container "+container);
			transitionOut(screen);
			if (screen.getLayout().getParent() != null)
				((ViewGroup)screen.getLayout().getParent()).removeView (screen.getLayout());
			container.removeAllViews();
			container.setTag(null);
			mScreens.remove(screen);
		} catch (Exception e) {
			String msg = "FATAL: Could not hide screen "+screen.getClass().getSimpleName();
			msg +=  " from container "+container;
			Log.e(TAG, msg, e);
			throw new RuntimeException(msg);
		} finally { 
			mBundle = null; 
			mChildFragmentManager = null; 
		}
		
	}
	
	/**
	 * Marks the screen shown and starts it if its state machine allows this under the current
	 * activity state. It then always attempts a resume, which looks the screen up again by
	 * descriptor and only logs if the screen is missing from the live list.
	 */
	private void transitionIn (@NonNull AbstractScreen<? extends AbstractPresenter> screen){
		screen.setIsShown(true);
		if (screen.getState().canTransitionTo (EScreenState.STARTED, getActivityState())) {
			smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STARTED, false);
			// The child fragment manager is replaced only when one was supplied for this call;
			// otherwise the one given at creation stays in place.
			if(mChildFragmentManager != null)
				screen.setChildFragmentManager(mChildFragmentManager);
			screen.onStart(mBundle); 
			screen.setState(EScreenState.STARTED);
		} else 
			smartStateFailLog(screen.getName(), screen.getState(), EScreenState.STARTED);
		resumeScreen(screen.getDescriptor(), false);
	}
	
	/**
	 * Runs pause, stop and destroy in that order. Each step is gated separately by canTransitionTo
	 * against the activity state, so a refused step is logged and the later steps are still
	 * attempted. The false arguments mark these calls as not driven by the activity.
	 */
	private void transitionOut (@NonNull AbstractScreen<? extends AbstractPresenter> screen){
		pauseScreen(screen.getDescriptor(), false);
		if (screen.getState().canTransitionTo (EScreenState.STOPPED, getActivityState())) {
			smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STOPPED, false);
			screen.onStop(false);
			screen.setState(EScreenState.STOPPED);
		} else 
			smartStateFailLog(screen.getName(), screen.getState(), EScreenState.STOPPED);
		screen.setIsShown(false);
		if (screen.getState().canTransitionTo (EScreenState.DESTROYED, getActivityState())) {
			smartStateOkLog(screen.getName(), screen.getState(), EScreenState.DESTROYED, false);
			screen.onDestroy(false);
			screen.setState(EScreenState.DESTROYED);
		} else 
			smartStateFailLog(screen.getName(), screen.getState(), EScreenState.DESTROYED);
	}
	
	/**
	 * activityTransition only changes the log text. The screen is marked shown even when the
	 * resume is refused.
	 */
	public void resumeScreen(@Nullable IScreenEnum screenEnum, boolean activityTransition){
		if(screenEnum == null){
			Log.e(TAG, "Cannot resume a screen associated with a null-screen descriptor");
			return;
		}
		AbstractScreen<? extends AbstractPresenter> screen = getScreen(screenEnum);
		if (screen == null){
			Log.e(TAG, "Cannot resume a missing screen: "+screenEnum);
		} else {
			screen.setIsShown(true);
			if (screen.getState().canTransitionTo (EScreenState.RESUMED, getActivityState())) {
				smartStateOkLog(screen.getName(), screen.getState(), EScreenState.RESUMED, activityTransition);
				screen.onResume();
				screen.setState(EScreenState.RESUMED);
			} else 
				smartStateFailLog(screen.getName(), screen.getState(), EScreenState.RESUMED);
		}
	}
	
	/**
	 * Marks the screen shown even while pausing it. onPause receives true when there is no
	 * activity or the activity is finishing: for example, a live activity that is not finishing
	 * yields false.
	 */
	public void pauseScreen(@Nullable IScreenEnum screenEnum, boolean activityTransition){
		boolean finishing = true;
		if(screenEnum == null){
			Log.e(TAG, "Cannot pause a screen associated with a null-screen descriptor");
			return;
		}
		AbstractScreen<? extends AbstractPresenter> screen;
		screen = getScreen(screenEnum);
		if (screen == null){
			Log.e(TAG, "Cannot pause a missing screen: "+screenEnum);
		} else {
			screen.setIsShown(true);
			if (screen.getState().canTransitionTo (EScreenState.PAUSED, getActivityState())) {
				smartStateOkLog(screen.getName(), screen.getState(), EScreenState.PAUSED, activityTransition);
				finishing = getActivity() != null && !getActivity().isFinishing() ? false : true;
				screen.onPause(finishing);
				screen.setState(EScreenState.PAUSED);
			} else 
				smartStateFailLog(screen.getName(), screen.getState(), EScreenState.PAUSED);
		}
	}

    /**
     * Returns the hierarchical level of the screen: 0 for no screen, otherwise
     * one more than the level of the parent of the branded screen.
     */
    public int getHierarchyLevel(IScreenEnum scr){
    	// Recursion ends when a parent is null. Example: a screen whose branded parent P has a
    	// null parent gives level(P) = 0 + 1 = 1, so the screen's level is 2.
    	return scr == null ? 0 : getHierarchyLevel(mScreenBranding.brand(scr).getParent()) + 1;
    }
    
    public boolean shouldStayUnderKeyboard(@Nullable IScreenEnum screenEnum){
    	// False for a null descriptor or when no live screen matches.
    	boolean stayUnderKeyboard = false;
    	AbstractScreen<? extends AbstractPresenter> screen;
    	if(screenEnum != null){
	    	screen = getScreen(screenEnum);
	    	if(screen != null)
	    		stayUnderKeyboard = screen.shouldStayUnderKeyboard();
    	}
    	return stayUnderKeyboard;
    }
	
	// State variables required to propagate from the Fragment
	private Bundle mBundle;
	/**
	 * Fluent setter meant to be chained right before show or hide. The bundle reaches onCreate in
	 * create and onStart in transitionIn, and it is cleared when the synchronous call finishes.
	 */
	public UiManager useBundle(Bundle bundle){
		mBundle = bundle;
		return this;
	}
	
	public Bundle getCurrentBundle() {
		return mBundle;
	}

	/**
	 * One-shot child fragment manager: it is given to new screens in create and to starting
	 * screens in transitionIn, and cleared together with mBundle.
	 */
	private FragmentManager mChildFragmentManager;
	public UiManager useFragmentManager(@NonNull FragmentManager fragmentManager){		
		this.mChildFragmentManager = fragmentManager;
		return this;
	}

	public FragmentManager getCurrentChildFragmentManager() {
		return mChildFragmentManager;
	}
	
	public void queuePendingIntent(Intent intent){
		mPendingIntents.add(intent);
	}
	
	public Intent dequeuePendingIntent(){
		// Checks for emptiness first, because LinkedList.remove() throws on an empty queue;
		// callers get null instead.
		return mPendingIntents.isEmpty() ? null : mPendingIntents.remove();
	}
	
	/**
	 * Offers the key to shown screens in list order, skipping the activity's coordinator by
	 * identity; the first screen that returns true consumes the key and stops the search.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		for (AbstractScreen<? extends AbstractPresenter> screen : mScreens) {
			// The coordinator is skipped here
			if ((screen!=mActivity.getCoordinator()) && screen.isShown())
				if (screen.onKeyDown(keyCode, event)) {
					consumed = true;
					break;
				}
		}
		return consumed;
	}
	
	@NonNull
	private AbstractScreen<? extends AbstractPresenter> create(@NonNull IScreenEnum screenDescriptor){
		AbstractScreen<? extends AbstractPresenter> screen, existingScreen;
		existingScreen = null;
		screenDescriptor = mScreenBranding.brand(screenDescriptor);
		Class<? extends AbstractScreen> screenClass = screenDescriptor.getScreenClass();
		existingScreen = getScreen(screenDescriptor);
		if(existingScreen == null) //Screen was not already created
			try{
				Constructor<? extends  AbstractScreen> constructor;
				constructor = screenClass.getDeclaredConstructor();
				constructor.setAccessible(true);
				screen = constructor.newInstance();
				screen.prepare(mActivityDescriptor);
				screen.setParent(screenDescriptor.getParent());
				screen.setName(screenDescriptor.name());
				screen.setDescriptor(screenDescriptor);
				screen.setCoordinator(mActivity.getCoordinator());
				screen.setIsShown(false);
				screen.setChildFragmentManager(mChildFragmentManager);
				if (screen.getState().canTransitionTo (EScreenState.CREATED, getActivityState())) {
					smartStateOkLog(screen.getName(), screen.getState(), EScreenState.CREATED, false);
					// Added before onCreate runs, so getScreen can already find the screen from
					// within onCreate.
					mScreens.add(screen);
					screen.onCreate(mBundle);
					screen.setState(EScreenState.CREATED);
				} else 
					smartStateFailLog(screen.getName(), screen.getState(), EScreenState.CREATED);
				existingScreen = screen;
			}catch(Exception e){
				String msg = "FATAL: Could not create new screen "+screenClass.getSimpleName();
				Log.e(TAG, msg, e);
				throw new RuntimeException(msg);	
			}
		return existingScreen;		
	}
	
	private void smartStateOkLog(String name, EScreenState current, EScreenState target, boolean activityTransition){
		String msg;
		if(ClientConfig.get().isDebugMode()){
			msg = String.format("Transitioning screen %s from %s to %s", name, current.name(), target.name());
			// Example suffix: ", not by activity" for show and hide driven transitions, ", by
			// activity" for lifecycle driven ones.
			msg += ", "+(activityTransition ? "" : "not ")+"by activity";
			Log.d(TRANSITION_TAG, msg);
		}
	}
	
	private void smartStateFailLog(String name, EScreenState current, EScreenState target){
		if(ClientConfig.get().isDebugMode()){
			String msg = String.format("Won't transition screen %s from %s to %s", name, current.name(), target.name());
			Log.d(TRANSITION_TAG, msg );
		}
	}

	/**
	 * Captures the fragment managers, the activity and the handler. Screens that survived from
	 * earlier are rewired to the new activity's coordinator and marked hidden until they are
	 * started.
	 */
	public void onActivityCreate(AbstractActivity activity, Handler handler){
		mActivityState = EActivityState.CREATED;
		mSupportFragmentManager = activity.getSupportFragmentManager();
		mFragmentManager = activity.getFragmentManager();
		setActivity(activity);
		setHandler(handler);
		for (int i = 0; i < mScreens.size(); i++) {
			AbstractScreen<? extends AbstractPresenter> screen = mScreens.get(i);
			screen.setCoordinator(mActivity.getCoordinator());
			screen.setIsShown(false);
		}
	}

	/**
	 * Starts all screens, the coordinator last.
	 */
	public void onActivityStart(AbstractActivity activity){
		mActivityState = EActivityState.STARTED;
		setActivity(activity);
		AbstractScreen<? extends AbstractPresenter> coord;
		coord = null;
		for (int i = 0; i < mScreens.size(); i++) {
			AbstractScreen<? extends AbstractPresenter> screen = mScreens.get(i);
			screen.setCoordinator(mActivity.getCoordinator());
			if(screen.getDescriptor().equals(mActivity.getCoordinatorDescriptor())) 
				coord = screen;
			else if (screen.getState().canTransitionTo (EScreenState.STARTED, getActivityState())) {
				smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STARTED, true);
				screen.onStart(null);
				screen.setIsShown(true);
				screen.setState(EScreenState.STARTED);
			} else 
				smartStateFailLog(screen.getName(), screen.getState(), EScreenState.STARTED);
		}
		if(coord != null){
			if (coord.getState().canTransitionTo (EScreenState.STARTED, getActivityState())) {
				smartStateOkLog(coord.getName(), coord.getState(), EScreenState.STARTED, true);
				coord.onStart(null);
				coord.setIsShown(true);
				coord.setState(EScreenState.STARTED);
			} else 
				smartStateFailLog(coord.getName(), coord.getState(), EScreenState.STARTED);
		}else{
			Log.w(TAG, "Coordinator is null?");
		}

	}
	
	/**
	 * Restarts all screens, the coordinator last.
	 */
	public void onActivityRestart(AbstractActivity activity){
		mActivityState = EActivityState.RESTARTED;
		setActivity(activity);
		AbstractScreen<? extends AbstractPresenter> coord;
		coord = null;
		for (int i = 0; i < mScreens.size(); i++) {
			AbstractScreen<? extends AbstractPresenter> screen = mScreens.get(i);
			screen.setCoordinator(mActivity.getCoordinator());
			if(screen.getDescriptor().equals(mActivity.getCoordinatorDescriptor())) 
				coord = screen;
			else if (screen.getState().canTransitionTo (EScreenState.RESTARTED, getActivityState())) {
				smartStateOkLog(screen.getName(), screen.getState(), EScreenState.RESTARTED, true);
				screen.onRestart(); 
				screen.setIsShown(false);
				screen.setState(EScreenState.RESTARTED);
			} else 
				smartStateFailLog(screen.getName(), screen.getState(), EScreenState.RESTARTED);
		}
		if(coord != null){
			if (coord.getState().canTransitionTo (EScreenState.RESTARTED, getActivityState())) {
				smartStateOkLog(coord.getName(), coord.getState(), EScreenState.RESTARTED, true);
				coord.onRestart(); 
				coord.setIsShown(false);
				coord.setState(EScreenState.RESTARTED);
			} else 
				smartStateFailLog(coord.getName(), coord.getState(), EScreenState.RESTARTED);
		}else{
			Log.w(TAG, "Coordinator is null?");
		}
	}
	 
	/**
	 * Resumes all screens, the coordinator last, then hands the pending intents to the coordinator's intent handler.
	 */
	public void onActivityResume(AbstractActivity activity){
		mActivityState = EActivityState.RESUMED;
		setActivity(activity);
		AbstractScreen<? extends AbstractPresenter> coord;
		coord = null;
		for (int i = 0; i < mScreens.size(); i++) {
			AbstractScreen<? extends AbstractPresenter> screen = mScreens.get(i);
			screen.setCoordinator(mActivity.getCoordinator());
			if(screen.getDescriptor().equals(mActivity.getCoordinatorDescriptor())) 
				coord = screen;
			else
				resumeScreen(screen.getDescriptor(), true);				
		}
		if(coord != null)
			resumeScreen(coord.getDescriptor(), true);
		else{
			Log.w(TAG, "Coordinator is null?");
		}
		if(mActivity.getCoordinator() != null && mActivity.getCoordinator().getIntentHandler() != null ) {	
			Intent oldIntent, currentIntent = dequeuePendingIntent();
			boolean success;
			while(currentIntent!=null){
				success = mActivity.getCoordinator().getIntentHandler().handle(currentIntent);
				Log.i(TAG, "Pending intent is "+(success ? "" : "not ")+"handled");
				oldIntent = currentIntent;
				currentIntent = dequeuePendingIntent();
				// If handling put the same intent straight back at the head of the queue, this
				// loop would never end, so it throws instead.
				if(oldIntent.equals(currentIntent)){
					Log.e(TAG, "mActivityState = "+mActivityState.name()+"; intentHandler = "+mActivity.getCoordinator().getIntentHandler());
					throw new IllegalStateException("Coordinator is not handling Intents!");
				}
			}
		}
	}
	
	/**
	 * Pauses all screens, the coordinator last.
	 */
	public void onActivityPause(AbstractActivity activity, boolean finishing){
		// The handler may not have been set yet
		if(mHandler == null)
			mHandler = new Handler();
		
		// Pausing goes through pauseScreen, which works out the finishing flag itself from the
		// activity; the coordinator is paused after the other screens.
		mActivityState = EActivityState.PAUSED;
		setActivity(activity);
		AbstractScreen<? extends AbstractPresenter> coord;
		coord = null;
		
		for (int i = 0; i < mScreens.size(); i++) {
			AbstractScreen<? extends AbstractPresenter> screen = mScreens.get(i);
			screen.setCoordinator(mActivity.getCoordinator());
			if(screen.getDescriptor().equals(mActivity.getCoordinatorDescriptor()))
				coord = screen;
			else
				pauseScreen(screen.getDescriptor(), true);
		}
		if(coord != null)
			pauseScreen(coord.getDescriptor(), true);
		else{
			Log.w(TAG, "Coordinator is null?");
		}
	}

	/**
	 * The activity state and the activity are recorded even after app shutdown, but screens are
	 * stopped only while the app is not stopped. The coordinator stops last, and finishing is
	 * passed straight to onStop.
	 */
	public void onActivityStop(AbstractActivity activity, boolean finishing){
		mActivityState = EActivityState.STOPPED;
		setActivity(activity);
		AbstractScreen<? extends AbstractPresenter> coord;
		coord = null;
		if(!mAppStopped){
			for (int i = 0; i < mScreens.size(); i++) {
				AbstractScreen<? extends AbstractPresenter> screen = mScreens.get(i);
				screen.setCoordinator(mActivity.getCoordinator());
				if(screen.getDescriptor().equals(mActivity.getCoordinatorDescriptor()))
					coord = screen;
				else if (screen.getState().canTransitionTo (EScreenState.STOPPED, getActivityState())) {
					smartStateOkLog(screen.getName(), screen.getState(), EScreenState.STOPPED, true);
					screen.onStop(finishing);
					screen.setIsShown(false);
					screen.setState(EScreenState.STOPPED);
				} else 
					smartStateFailLog(screen.getName(), screen.getState(), EScreenState.STOPPED);
			}
			if(coord != null){
				if (coord.getState().canTransitionTo (EScreenState.STOPPED, getActivityState())) {
					smartStateOkLog(coord.getName(), coord.getState(), EScreenState.STOPPED, true);
					coord.onStop(finishing);
					coord.setIsShown(false);
					coord.setState(EScreenState.STOPPED);
				} else 
					smartStateFailLog(coord.getName(), coord.getState(), EScreenState.STOPPED);
			}else{
				Log.w(TAG, "Coordinator is null?");
			}
		}
	}
		
	
	/**
	 * Destroys every screen except the activity's coordinator, which is compared by identity. The
	 * live list is then cleared anyway and the handler's queued show and hide work is dropped. All
	 * of this is skipped after app shutdown.
	 */
	public void onActivityDestroy(AbstractActivity activity, boolean finishing){
		mActivityState = EActivityState.DESTROYED;
		setActivity(activity);
		if(!mAppStopped){
			for (int i = 0; i < mScreens.size(); i++) {
				AbstractScreen<? extends AbstractPresenter> screen = mScreens.get(i);
				screen.setCoordinator(mActivity.getCoordinator());
				if(screen != mActivity.getCoordinator()) {
					if (screen.getState().canTransitionTo (EScreenState.DESTROYED, getActivityState())) {
						smartStateOkLog(screen.getName(), screen.getState(), EScreenState.DESTROYED, true);
						screen.onDestroy(finishing);
						screen.setIsShown(false);
						screen.setState(EScreenState.DESTROYED);
					} else 
						smartStateFailLog(screen.getName(), screen.getState(), EScreenState.DESTROYED);
				}
			}
			mScreens.clear();
			mHandler.removeCallbacksAndMessages(null);
		}
	}
	
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
		// The count is taken once, and every live screen receives the result in list order,
		// whether or not it asked for the permissions.
		final int count = mScreens.size();
		for (int i = 0; i < count; i++) {
			AbstractScreen<? extends AbstractPresenter> screen = mScreens.get(i);
			screen.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	/**
	 * Broadcasts the activity result to every live screen in list order; each screen decides by
	 * requestCode whether it applies.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
		AbstractScreen<? extends AbstractPresenter> screen;
		int count = mScreens.size();
		for (int i = 0; i < count; i++) {
			screen = mScreens.get(i);
			screen.onActivityResult(activity, requestCode, resultCode, data);
		}
	}
	
	/**
	 * Notifies every live screen, in list order, that the app came to the foreground.
	 */
	public void onAppInForeground(){
		final int count = mScreens.size();
		for (int i = 0; i < count; i++) {
			AbstractScreen<? extends AbstractPresenter> screen;
			screen = mScreens.get(i);
			screen.onAppInForeground();
		}
	}
	
	/**
	 * Notifies every live screen, in list order, that the app went to the background.
	 */
	public void onAppInBackground() {
		final int count = mScreens.size();
		for (int i = 0; i < count; i++) {
			AbstractScreen<? extends AbstractPresenter> screen;
			screen = mScreens.get(i);
			screen.onAppInBackground();
		}
	}
	
	protected boolean isAppInBackground() {
		// Reads the application-wide flag from Orion rather than any state kept here.
		return Orion.get().isAppInBackground();
	}

	@Override
	public void update(Observable observable, Object data) {
		mAppStopped = true;
		if(mHandler != null)
			mHandler.removeCallbacksAndMessages(null);		
	}
}
