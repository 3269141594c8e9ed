/*
 * Screen for adding an XMPP buddy, prefilled from the buddy the buddy UI controller currently
 * holds for display. Save copies the trimmed username and display name into a fresh XmppBuddy
 * through collectPageData. That buddy takes the source buddy's account, or the nickname of an
 * enabled, registered XMPP account whose domain matches the address. It is then handed to the
 * buddy controller. Start hides the navigation screen and stop hides the soft keyboard and shows
 * navigation again. Account events, search and screen-state hooks are no-ops.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.base.EScreenGroup;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.wrappers.AddXmppBuddyScreenWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;

import java.util.List;

public class AddXMPPBuddy extends ContactBaseScreen implements View.OnClickListener{
	private static final String LOG_TAG = "AddXMPPBuddy";
	/**
	 * Initialized after the superclass constructor returns and before the constructor body
	 * attaches the save and cancel listeners.
	 */
	private AddXmppBuddyScreenWrapper mScreen = new AddXmppBuddyScreenWrapper(getScreenLayout());
	/**
	 * Source buddy read in onCreate; stays null when no buddy or a non-XMPP buddy was set for
	 * display, and then collectPageData finds no account.
	 */
	private XmppBuddy mXmppBuddy;
	private IAccountsUiCtrlActions mAccountsUIController;
	
	public AddXMPPBuddy(MainActivity parent) {
		super(parent);
		mScreen.getSaveButton().setOnClickListener(this);
		mScreen.getCancelButton().setOnClickListener(this);		
		// Supplies the XMPP account list that collectPageData searches for a domain match.
		mAccountsUIController = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents();
	}

	@Override
	protected int getLayoutResourceId() {
		return R.layout.add_xmpp_buddy_screen;
	}

	@Override
	public EScreen getScreen() {
		return EScreen.eAddXMPPBuddy;
	}

	@Override
	public EScreenGroup getScreenGroup() {
		return EScreenGroup.Contact;
	}

	@Override
	protected void onCreate() {
		super.onCreate();
		Buddy buddy = getBuddyUICtrl().getBuddyForDisplay();
		// Both error branches only log, so the fields stay blank and mXmppBuddy stays null.
		if (buddy == null) {
			Log.e(LOG_TAG,"buddy is null");
		} else if (!(buddy instanceof XmppBuddy)) {
			Log.e(LOG_TAG,"Specified XmppBuddy == "+buddy);
		} else {
			mXmppBuddy = (XmppBuddy) buddy;
			mScreen.getUsername().setText(mXmppBuddy.getImAddress());
			mScreen.getDisplayName().setText(mXmppBuddy.getDisplayName());
			// Fonts are applied only when a valid XMPP buddy was loaded.
			Utils.applyFontsToAllChildViews(getScreenLayout(), false);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		NavigationScreen nav = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		// Paired with onStop, which shows the navigation screen again.
		nav.hideNavigationScreen();
	}
	
	@Override
	protected void onDestroy() {
		// The wrapper reference is dropped before the base class tears down.
		mScreen = null;
		super.onDestroy();
	}

    @Override
    protected void onStop() {
        InputMethodManager loInputMethodManager = (InputMethodManager) getMainActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Closes any keyboard opened on this screen's fields before the screen goes away.
		loInputMethodManager.hideSoftInputFromWindow(getScreenLayout().getWindowToken(), 0);
        NavigationScreen nav = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		nav.showNavigationScreen();
        super.onStop();
    }

    @Override
    protected void mapColoringViews() {
    	super.mapColoringViews();
        addColorViewMapping(R.id.add_xmpp_buddy_topActionBar, null, ESetting.ColorNavBar);
    	addColorViewMapping(R.id.b_save_xmpp_buddy, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
    	addColorViewMapping(R.id.b_cancel_add_to_xmpp_buddy_list, ESetting.ColorBrandDefault, ESetting.ColorBrandDefault);
    	addColorViewMapping(R.id.add_xmpp_buddy_topActionBar, null, ESetting.ColorNavBar);
    }
	
    @Override
    public void onAccountsChanged(AccountsChangeInfo aChange) {}

    @Override
    public void onAccountStatusChanged(Account aAccount) {}

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVM) {}

    @Override
    protected BaseAdapter getCurrentAdapter() {
        return null;
    }
    
    @Override
    protected void searchContacts(CharSequence key) {
    }

    @Override
    public void onPrimaryAccountChanged(Account aNewPrimAcc) {}

	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aSavedStateObj) {
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aRestoredStateObj) {
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.b_save_xmpp_buddy) {
			XmppBuddy loXmppBuddy = new XmppBuddy();
	    	// The boolean result is ignored. A missing source account or blank username leaves the
	    	// new buddy's address unset, so the emptiness check below decides between adding and
	    	// the empty-address toast.
	    	collectPageData(loXmppBuddy);
	    	if (!TextUtils.isEmpty(loXmppBuddy.getImAddress())) {
				// Passes the collected account, address and display name with the XMPP account
				// type; a false result shows the failure toast and leaves the screen open.
				boolean lbAddSucced = getBuddyUICtrl().addNewBuddyWithName(loXmppBuddy.getAccount(), loXmppBuddy.getImAddress(), -1, loXmppBuddy.getDisplayName(), "", EAccountType.Xmpp);
		    	if (!lbAddSucced) {
		    		CustomToast.makeCustText(getMainActivity(), R.string.tAddXMPPBuddyFailure, Toast.LENGTH_LONG).show();
		    	} else {
		    		// Only when removing the DetailsScreen container returns null is the new buddy
		    		// set for display and the vCard screen shown there.
		    		boolean lDetailsPushed = getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null;
		    		if (lDetailsPushed) {
						getMainActivity().getUIController().getBuddyUICBase().getUICtrlEvents().setBuddyForDisplay(loXmppBuddy);
						getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
					}
		    		// The filter is reset to ALL after every successful add, whichever branch ran
		    		// above.
		    		getBuddyUICtrl().setBuddyFilterType(IBuddyCtrlEvents.EBuddyFilterType.ALL);
		    	}
	    	} else {
	    		CustomToast.makeCustText(getMainActivity(), R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG).show();
	    	}
		} else if (view.getId() == R.id.b_cancel_add_to_xmpp_buddy_list) {
			// Cancel uses the same null-removal test and then shows the unified contacts screen in
			// the details container.
			boolean lDetailsPushed = getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false) == null;
    		if (lDetailsPushed) {
	    		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.UnifiedContactsScreen);
			}
		}
	}
	
	private boolean collectPageData(XmppBuddy aBuddy) {
		// Stays true only when both a source account id and a non-blank username exist; otherwise
		// aBuddy is left untouched.
		boolean lbReturnValue = true;
		
		String lsAccountId = mXmppBuddy != null ? mXmppBuddy.getAccount() : null;
		if (!TextUtils.isEmpty(lsAccountId)) {
			String lsUsername = mScreen.getUsername().getText().toString().trim();
			if (!TextUtils.isEmpty(lsUsername)) {
				String lsDisplayname = mScreen.getDisplayName().getText().toString().trim();
				
				aBuddy.setImAddress(lsUsername);
				aBuddy.setDisplayName(lsDisplayname);
				
				{ // prefer an enabled, registered XMPP account whose domain matches the address
					Account loAccount = null;
					if(lsUsername.contains("@")){
						String []lsTmpStrings = lsUsername.split("@");
						if(lsTmpStrings.length == 2){
							String lsDomain = lsTmpStrings[1];
							List<Account> accounts = mAccountsUIController.getAccounts(EAccountType.Xmpp);
							for(Account tAccount:accounts){
								// The first account in list order that is enabled, registered and
								// has an exactly equal Domain setting wins.
								if(tAccount.isEnabled() && tAccount.isRegistered() && tAccount.getStr(EAccSetting.Domain).equals(lsDomain)){
									loAccount = tAccount;
									break;
								}
							}
						}					
					}
					if(loAccount != null){					
						// The matched account's Nickname setting replaces the source buddy's
						// account id; without a match the source id is kept.
						lsAccountId = loAccount.getStr(EAccSetting.Nickname);
					}
				}				
				aBuddy.setAccount(lsAccountId);
			} else {
				lbReturnValue = false;
			}
		} else {
			lbReturnValue = false;
		}
		
		return lbReturnValue;
	}
}
