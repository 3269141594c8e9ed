/*
 * Hosts the login pages as fragments in one container and moves between them by an integer state
 * that indexes PAGES, with the provisioning login state picking the first page. A page change goes
 * through pushAndSet, which records the state and may push it onto mPageStack, and then through
 * showFragment, which builds the page by reflection and swaps it in. Back presses pop that stack,
 * and the stack is saved to UiStorage on stop and restored on the next start, so page history
 * survives a trip to the background.
 */
package com.lanvino.voip.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.provisioning.EProvisioningLoginState;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.uiframework.helpers.UiStorage;
import com.lanvino.common.uiframework.internal.AbstractLifecycleActivity;
import com.lanvino.common.uireusable.featurex.ILoginFlow;
import com.lanvino.common.uireusable.featurex.ILoginPage;
import com.lanvino.common.uireusable.featurex.PageFragmentFeatureX;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.controller.service.BriaVoipService;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.login.pages.ImportFragment;
import com.lanvino.voip.ui.login.pages.LoggingInFragment;
import com.lanvino.voip.ui.login.pages.LoginAboutFragment;
import com.lanvino.voip.ui.login.pages.LoginFragment;

import java.lang.reflect.Constructor;
import java.util.Stack;

public class LoginActivity extends AbstractLifecycleActivity implements ILoginFlow {
	private static final String TAG = LoginActivity.class.getSimpleName();
	private static final String STACK_KEY = "stack_key";

	/**
	 * Indexed by UI state: 0 login, 1 logging in, 2 logged in, 3 about, 4 import; index 2 has no
	 * page because that state leaves for MainActivity.
	 */
	Class<? extends PageFragmentFeatureX>[] PAGES = new Class[]{
		LoginFragment.class,
		LoggingInFragment.class,
		null, // Skip LoggedIn state, switch to main activity
		LoginAboutFragment.class,
		ImportFragment.class
	};
	
	private int mState = -1;
	private Handler mHandler = new Handler();
	private SparseArray<Fragment> mPages = new SparseArray<Fragment> (5);
	private Stack<Integer> mPageStack = new Stack<>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, TAG + " creating...");
		setContentView(R.layout.featurex_activity_login);

		// Closes the activity when the shared controllers or observables are already destroyed,
		// since onStart reads them.
		if (Controllers.isDestroyed() || Observables.isDestroyed())
		{
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		EProvisioningLoginState state = Controllers.get().provisioning.getLoginState();
		int uiState = convertState(state);

		
		// Already logged in: open the import page when a migration applies, otherwise go straight
		// to MainActivity.
		if (uiState == 2)
		{
			if (goToImport()){
				changeState(4, false);
			} else {
				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
		}
		else
		{
			// Switch to proper state, other fragment lifecycle callbacks will be sent afterwards
			if (state == EProvisioningLoginState.TryingToLogin)
			{
				changeState(1, false);
			}
			else
			{
				// Only state 0 reaches here, so it becomes the base of the stack; a saved stack
				// then replaces it and its top becomes the page shown, e.g. a saved [0, 3] reopens
				// the about page.
				pushAndSet(uiState, uiState != 1);

				// Restore page stack when coming back from background
				Stack<Integer> previousStack = (Stack<Integer>) UiStorage.get().restore(STACK_KEY);
				if (previousStack != null && !previousStack.isEmpty()) {
					mPageStack = previousStack;
					UiStorage.get().clear(STACK_KEY);
					mState = mPageStack.peek();
				}
				
				Fragment firstFragment = getFragment(mState);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.replace(R.id.activity_login_fragment_container, firstFragment);
				transaction.disallowAddToBackStack();
				transaction.commitAllowingStateLoss();
				// Runs the replace now so the page is attached before the later start callbacks
				// reach it.
				getSupportFragmentManager().executePendingTransactions();
			}
		}
	}

	/**
	 * True when an import is eligible or running, or when the migration-handler state that
	 * ImportFragment saved is 4.
	 */
	private boolean goToImport(){
		boolean successPromptShown = false;
		Object uiState = UiStorage.get().restore("current_migration_handler_state");
		if(uiState != null && ((Integer)uiState).intValue() == 4) {
			successPromptShown = true;
		}
		return (Controllers.get().migrate.isImportEligible() || Controllers.get().migrate.isImportInProgress() || successPromptShown);
	}
	@Override
	public int getState() {
		return mState;
	}

	/**
	 * Maps the provisioning state to a PAGES index: TryingToLogin to 1, LoggedIn to 2, any other
	 * value to 0.
	 */
	public int convertState(@NonNull EProvisioningLoginState controllerState)
	{
		int uiState;

		switch (controllerState)
		{
			case TryingToLogin:
				uiState = 1;
				break;
			case LoggedIn:
				uiState = 2;
				break;
			default: // LoggedOut
				uiState = 0;
				break;
		}
		return uiState;
	}

	@Override
	public boolean changeState(int state, boolean  addToStack) {
		pushAndSet(state, addToStack);
		showFragment(mState, false);
		return true;
	}

	// Set state, add to back stack unles blocked
	private void pushAndSet(int state, boolean addToStack)
	{
		// Pushes only when addToStack is set and the state differs from the top, so with [0, 3] a
		// second push of 3 leaves [0, 3]; mState is updated either way.
		if (mPageStack.isEmpty() || mPageStack.peek() != state)
		{
			if (addToStack)
			{
				mPageStack.push(state);
			}
		}
		mState = state;
	}

	// Perform transition
	private void showFragment(int state, boolean revert)
	{
		Fragment page = getFragment(state);
		// The swap adds no fragment back-stack entry because mPageStack drives back navigation.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.activity_login_fragment_container, page);
		transaction.disallowAddToBackStack();
		transaction.commitAllowingStateLoss();
		transaction.setTransition(revert ? FragmentTransaction.TRANSIT_FRAGMENT_CLOSE : FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		getSupportFragmentManager().executePendingTransactions();
	}


	private Fragment getFragment(int state)
	{
		ensureFragment(state);
		return mPages.get(state);
	}

	private void ensureFragment(int state)
	{
		ILoginPage page = (ILoginPage) mPages.get(state);
		// Create new fragment instance using reflection
		Class<? extends PageFragmentFeatureX> pageClass = PAGES[state];
		try
		{
			Constructor<? extends PageFragmentFeatureX> ctor =
					pageClass.getConstructor(new Class[]{Context.class, ILoginFlow.class});
			ctor.setAccessible(true);
			page = (ILoginPage) ctor.newInstance(this, this);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Cannot create page " + pageClass.getSimpleName(), e);
		}
		mPages.put(state, (Fragment) page);
	}

	
	private void killApp() {
		Observables.get().appShutdown.sendShutdownEvent();
		if (BriaVoipService.get() != null)
			BriaVoipService.get().killService();
	}

	
	@Override
	public void onBackPressed()
	{
		// Leave directly while logging in
		if (mState == 1)
		{
			finish();
		}
		else 
		{
			// With two or more entries, drop the top and show the one beneath, e.g. [0, 3] becomes
			// [0] and the login page returns.
			if (!mPageStack.isEmpty() && mPageStack.size() != 1)
			{
				mPageStack.pop();
				int previous = 0;
				try
				{
					previous = mPageStack.peek();
				}
				catch (Exception e)
				{
				}
				mState = previous;
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						showFragment(mState, true);
					}
				});
			}
			else
			{
				// A stack with at most one entry means the first page, so back shuts the app down
				// entirely.
				Log.d(TAG, "onBackPressed - killing service!");
				killApp();
				finish();
			}
		}
	}
	
	@Override
	public void doOnStopOperation() {
		Log.i(TAG, TAG + " stopping...");
		// Drops the page cache and any posted swap so nothing runs against a stopped activity,
		// then saves the stack for onStart to restore.
		mPages.clear();
		mHandler.removeCallbacksAndMessages(null);
		UiStorage.get().save(STACK_KEY, mPageStack);
	}

	@Override
	public void doOnDestroyOperation() {
		Log.i(TAG, TAG + " destroying...");
	}



	@Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHandler.permissionResultCallback(requestCode, permissions, grantResults);
    }
}
