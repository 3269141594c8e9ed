/*
 * An abstract contact-list screen that binds a list view and its adapter to the contacts,
 * accounts, settings, buddy and, when a feature flag is on, address-book sync controllers as their
 * observer. The constructor attaches the observers and builds the adapter. onCreate installs the
 * adapter and a placeholder header, onStart rebuilds the group label, and onDestroy detaches
 * everything and empties the adapter. Controller callbacks refresh the adapter and then call
 * refreshEmptyView, which decides between spinner, empty text, add-contact button and search bar.
 * Clicks and context-menu actions turn a list position into a full contact record through
 * getContactData and store it on the contacts controller before switching screens.
 */
package com.lanvino.voip.ui.contacts.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.IContactsCtrlEvents;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.nabsync.NabSyncController;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.customelements.internal.views.ObservableListView;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.uiframework.annotations.Inject;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.BriaContactsListAdapter;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.helpers.SearchControlHandler;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlObserver;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlObserver;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlObserver;
import com.lanvino.voip.uicontroller.nabsync.INabSyncUICtrlObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.settings.ISettingsUiObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Subclasses supply presence drawing, the delete dialog, filter-bar visibility, row view holders
 * and the log tag through the abstract hooks at the end of the class.
 */
public abstract class ContactScreen extends ContactBaseScreen
		implements MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener, IContactsUICtrlObserver, IAccountsUiCtrlObserver,
		ISettingsUiObserver, IBuddyUICtrlObserver, View.OnClickListener, View.OnCreateContextMenuListener,
		INabSyncUICtrlObserver {
	private static final String LOG_TAG = ContactScreen.class.getSimpleName();

	/**
	 * Item ids for the context menu; onMenuItemClick switches on them and returns false for any id
	 * it has no case for, such as CALL, TRANSFER or ADD_BUDDY.
	 */
	protected static final int CONTEXT_VIEW_ID = 1;
	protected static final int CONTEXT_CALL_ID = 2;
	protected static final int CONTEXT_EDIT_ID = 3;
	protected static final int CONTEXT_DELETE_ID = 4;
	protected static final int CONTEXT_TRANSFER_ID = 5;
	protected static final int CONTEXT_SEND_SMS_ID = 6;
	protected static final int CONTEXT_ADD_BUDDY_ID = 7;
	protected static final int CONTEXT_SEND_IM_ID = 8;

	/**
	 * When elevated search is off, this list carries a placeholder header, so list positions are
	 * one higher than plain adapter indexes (see the delete case in onMenuItemClick).
	 */
	@Inject(id = R.id.contacts_screen_list, back = ESetting.ColorSelection)
	protected ObservableListView mContactList;
	
	/**
	 * Registered as the list's empty view in onStart; its text and visibility are set by
	 * refreshEmptyView.
	 */
	@Inject(id = R.id.contacts_screen_empty_view, col = false)
	protected TextView mListEmptyView;
	
	/**
	 * Shown by refreshEmptyView only when contacts are loaded, the list is empty, the search text
	 * is empty and no groups are selected.
	 */
	@Inject(id = R.id.contact_screen_add_contact, tag = 1, fade = true, back = ESetting.ColorBrandDefault, fore = ESetting.ColorBlack)
	protected Button mListEmptyAddContact;
	
	@Inject(id = R.id.contacts_screen_filter_bar, tag = 5, back = ESetting.ColorNavBar)
	private ViewGroup mFilterBar;
	
	@Inject(id = R.id.search_elevated_back, fade = true, back = ESetting.ColorBrandDefault)
	private ImageView mSearchBack;
	
	@Inject(id = R.id.search_elevated_clear, fade = true, back = ESetting.ColorBrandDefault)
	private ImageView mSearchClear;
	
	/**
	 * These four elevated-search views are handed to the base class in initElevatedSearch.
	 */
	@Inject(id = R.id.search_elevated_box, col = false)
	private EditText mSearchBox;
	
	@Inject(id = R.id.search_elevated_layout, col = false)
	private ViewGroup mSearchLayout;
	
	/**
	 * Created lazily, and only while elevated search is off, by refreshGUIIndexer or
	 * onContactListChanged.
	 */
	protected SearchControlHandler mSearchHandler;
	/**
	 * Bound to the thread that runs the constructor; it carries the delayed index-letter rebuilds,
	 * and onStop drops its pending callbacks.
	 */
	protected Handler mUiThread;
	/**
	 * Empty list header that reserves room for the search area; added in onCreate and removed
	 * again by initElevatedSearch.
	 */
	private View mPlaceholderView;
	
	/**
	 * List position of the last clicked or context-acted row, or -1 for none; onCreate scrolls
	 * back to it and then resets it to -1.
	 */
	protected int mItemIndexSelected = -1;
	/**
	 * Contact id used by the send-SMS action; it stays -1 when the row's contact could not be
	 * resolved.
	 */
	protected int mContactIdSelected = -1;
	
	protected ISettingsUiCtrlActions mSettingsUICtrl;

	/**
	 * True only while a sync started from this screen is running, so onSyncComplete shows a
	 * failure dialog only for syncs the user asked for here.
	 */
	private boolean mContactSyncStarted = false;
	
	protected ViewGroup mContactListIndex;
	protected ProgressBar mProgress;
	public BriaContactsListAdapter mCurAdapter;
	
	/**
	 * Logical string keys resolved by getStringId; keys without a case there (for example ENone or
	 * EMENU_GROUP_CALL) resolve to -1.
	 */
	public static enum EStringIDs {
		ENone,
		EMENU_FILTER,
		ESUBMENU_BUTTON_CANCEL,
		ESUBMENU_FILTER_BRIA,
		ESUBMENU_FILTER_ALL,
		EMENU_NEW,
		EMENU_SEARCH,
		EMENU_GROUP_CALL,
		EMENU_CLEAR_CALL_GROUP,
		EMENU_AUTO_PRESENCE,
		EMENU_CTX_EDIT,
		EMENU_CTX_VIEW,
		EMENU_CTX_CALL,
		EMENU_CTX_HEADER,
		EMENU_CTX_DEL,
		EMENU_CTX_SEND_SMS,
		EMENU_CTX_SEND_IM,
		EMENU_CTX_ADD_BUDDY,
		EMENU_YES,
		EMENU_NO,
		E_ARE_YOU_SURE,
		EPHONE_TYPE_MOBILE,
		EPHONE_TYPE_HOME,
		EPHONE_TYPE_WORK,
		EPHONE_TYPE_MAIN,
		EPHONE_TYPE_OTHER,
		EPHONE_TYPE_CALL,
		EPHONE_TYPE_TRANSFER,
		EMPTY;
	}

	/**
	 * Logical resource keys resolved by the static getResourceID, so other classes can use them
	 * without a screen instance; ENone resolves to -1.
	 */
	public static enum ERscIDs {
		ENone,
		EDefaultPhoto,
		EListLayout,
		EContactImage,
		EContactListIndex,
		EContactFirstName,
		EContactLastName,
		EListView,
		EContactPresenceImage,
		EBuddyNote,
		EProgressBar_ID,
		ERCSImageIcon;
	}

	public ContactScreen(MainActivity aContext) {
		super(aContext);
		// The settings controller is read first because the feature checks just below need it.
		mSettingsUICtrl = aContext.getUIController().getSettingsUICBase().getUICtrlEvents();
		aContext.getUIController().getSettingsUICBase().getObservable().attachObserver(this);
		// With the sync feature on, the screen also observes the sync controller and shows the
		// sync button; onDestroy detaches under the same setting check.
		if (mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
			aContext.getUIController().getNabSyncUICBase().getObservable().attachObserver(this);
			mSyncContactsBtn.setVisibility(View.VISIBLE);
			mSyncContactsBtn.setOnClickListener(this);
			// A sync already running when the screen is built gets the same dimmed spinning button
			// as one started later.
			if (aContext.getUIController().getNabSyncUICBase().getUICtrlEvents().isSyncInProgress()) {
				onSyncStarted();
			}
		}

		// Both views are found in the screen layout through the getResourceID mapping rather than
		// by direct injection.
		mContactListIndex = (ViewGroup) getScreenLayout().findViewById(getResourceID(ERscIDs.EContactListIndex));
		mProgress = (ProgressBar) getScreenLayout().findViewById(getResourceID(ERscIDs.EProgressBar_ID));
		mContactList.setFocusable(true);

		// Created before the list click and observer wiring below, so callbacks that reach
		// mCurAdapter find it set.
		mCurAdapter = createAdapter();

		if (mGroupsButton != null) {
			mGroupsButton.setOnClickListener(this);
		}
		showHideBuddyList();
		aContext.getUIController().getContactsUICBase().getObservable().attachObserver(this);
		aContext.getUIController().getAccountsUICBase().getObservable().attachObserver(this);
		aContext.getUIController().getBuddyUICBase().getObservable().attachObserver(this);

		// Handler on the constructing thread's looper, used for the delayed index rebuilds.
		mUiThread = new Handler();
	}
	

	@Override
	protected int getLayoutResourceId() {
		return getResourceID(ERscIDs.EListView);
	}

	@Override
	protected void onCreate() {
		super.onCreate();

		Log.d("ContactScreen", "showScreen()");
		// Runs before the adapter is attached, so the first state shown is based on whatever the
		// adapter already holds.
		refreshEmptyView();

		// empty list header used as placeholder to leave space for the search area above the list
		try {
			mPlaceholderView = new View(getMainActivity());
			// Height reserved above the list: the taller search-area height when contact groups
			// are enabled, otherwise the filter-bar height.
			int h = 0;
			if (mSettingsUICtrl.getBool(ESetting.FeatureContactGroups)) 
			    h = getMainActivity().getResources().getDimensionPixelSize(R.dimen.searchAreaItemHeight);
			else
			    h = getMainActivity().getResources().getDimensionPixelSize(R.dimen.filterBarHeight);
 
			// The empty-view text gets the same top margin as the header height, so it sits below
			// the search area instead of under it.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(0, h, 0, 0);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			mListEmptyView.setLayoutParams(params);
			mPlaceholderView.setLayoutParams(new AbsListView.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h));
            // The header is added with null data and as not selectable, so taps on it do nothing
            // and getContactData returns null for its position.
            if (!getUseElevatedSearch())
                mContactList.addHeaderView(mPlaceholderView, null, false);
		} catch (Exception e) {
			// A failure while building the placeholder is only logged; the screen still continues
			// to attach the adapter.
			Log.e(LOG_TAG,"caught exception #12");
		}

		try {
			mContactList.setAdapter(mCurAdapter);

			// A background load starts only when the adapter is empty and no update is already
			// running, so reopening the screen does not queue duplicate loads.
			if (mCurAdapter.getCount() == 0 && !getContactUICtrl().isUpdateInProgress())
				getContactUICtrl().updateContactsInBackground();
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #m12");
			throw new RuntimeException(e);
		}

		mContactList.setOnItemClickListener(this);
		
		// Restores the scroll position saved by a click or context action, then clears it so a
		// later onCreate does not jump there again.
		repositionList(mItemIndexSelected);
		mItemIndexSelected = -1;
		
		mContactList.setOnCreateContextMenuListener(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Builds the groups label as the prefix, a colon and a comma-separated list of names,
		// where a null name stands for the all-contacts group.
		String newTxt = getMainActivity().getString(R.string.tContactGroups) + ": ";
		showHideBuddyList();
		Utils.applyFontsToAllChildViews(mContactListIndex, false);
		mContactList.setEmptyView(mListEmptyView);

		if(getSearchBox() != null && getSearchBox().getText() != null)
		{
			// Passes the current search length to the adapter statically, so the adapter knows the
			// filter state when it is rebuilt.
			BriaContactsListAdapter.setFilterSize(getSearchBox().getText().length());
		}
		
		ArrayList<String> groupNames = (getMainActivity().getController().
				getContactsCtrl().getEvents()).getGroupsForDisplay();
		for (String name : groupNames) {
			if (name == null) {
				newTxt += getMainActivity().getString(R.string.tAllContactsGroup) + ", ";
			} else {
				newTxt = newTxt + name + ", ";
			}
			// The adapter is refreshed once for each group, so with no groups the loop never
			// refreshes it.
			mCurAdapter.refreshData();
		}
		
		// Strips the trailing ", "; for groups [null, "Work"] the label reads prefix ": " +
		// all-contacts text + ", Work", and with no groups the strip removes ": " and leaves only
		// the prefix.
		mGroupsTextView.setText(newTxt.substring(0, newTxt.length() - 2));
	}

	@Override
	protected void onStop() {
		// Dropping pending callbacks keeps the delayed setupIndexLetters from running after the
		// screen has stopped.
		mUiThread.removeCallbacksAndMessages(null);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		
		if (getMainActivity() != null) {
		    // Clearing the loaded flag makes the next refreshEmptyView treat the data as not yet
		    // loaded and show the spinner.
		    getContactUICtrl().setCursorLoaded(false);
			getMainActivity().getUIController().getSettingsUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getContactsUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getAccountsUICBase().getObservable().detachObserver(this);
			getMainActivity().getUIController().getBuddyUICBase().getObservable().detachObserver(this);
			if (mSettingsUICtrl.getBool(ESetting.FeatureRogersNabSync)) {
				// Uses the same setting check as the constructor to detach the sync observer.
				getMainActivity().getUIController().getNabSyncUICBase().getObservable().detachObserver(this);
			}
		}
		
		// Adapter cleanup failures are rethrown wrapped in a RuntimeException, so super.onDestroy
		// is skipped in that case.
		try {
			if (mCurAdapter != null)
				mCurAdapter.emptyList();
		} catch (Exception e) {
			Log.e(LOG_TAG,"caught exception #11");
			throw new RuntimeException(e);
		}
		
		super.onDestroy();
	}

	
	/**
	 * Builds the long-press menu: View, Edit and Delete always; Send SMS and Send IM only under
	 * the feature, setting and contact checks below.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.d(LOG_TAG, "onCreateContextMenu!");
		AdapterView.AdapterContextMenuInfo customMenuInfo;
		try {
			// Any other menu-info type means the press did not come from an adapter row, so no
			// menu items are added.
			customMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(LOG_TAG, "bad menuInfoIn", e);
			return;
		}
		int position = customMenuInfo.position;
		// The position counts the placeholder header when it is present, which getContactData
		// handles because it reads the list's own adapter.
		ContactFullInfo lContact = getContactData(position);

		menu.setHeaderTitle(getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_HEADER)));
		menu.add(Menu.NONE, CONTEXT_VIEW_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_VIEW))).setOnMenuItemClickListener(this);
		menu.add(Menu.NONE, CONTEXT_EDIT_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_EDIT))).setOnMenuItemClickListener(this);
		
		menu.add(Menu.NONE, CONTEXT_DELETE_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_DEL))).setOnMenuItemClickListener(this);
		
		if (mSettingsUICtrl.checkAppFeature(ESetting.FeatureImps)) { 
			if (mSettingsUICtrl.getBool(ESetting.Sms) && lContact != null) { // SMS checkbox
				// Send SMS appears only if at least one active SIP account has SMS enabled and the
				// row's contact could be resolved.
				List<Account> smsList = (getMainActivity().
						getUIController().getAccountsUICBase().getUICtrlEvents()).getActiveAccountsWithEnabledSMS(EAccountType.Sip);
				if (!smsList.isEmpty()) {
					menu.add(Menu.NONE, CONTEXT_SEND_SMS_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_SEND_SMS))).setOnMenuItemClickListener(this);
				}
			}
			
			if (mSettingsUICtrl.getBool(ESetting.ImPresence)) {// IM Presence checkbox
				if (lContact != null) { 
					// Send IM needs a non-empty extension on the contact, because the IM action
					// addresses the contact by extension.
					if (!TextUtils.isEmpty(lContact.getExtension())) {
						menu.add(Menu.NONE, CONTEXT_SEND_IM_ID, 0, getMainActivity().getString(getStringId(EStringIDs.EMENU_CTX_SEND_IM))).setOnMenuItemClickListener(this);
					}
				}
			}
		}
	}

	/**
	 * Runs the chosen context action for the row stored in the item's menu info; returns true for
	 * the handled ids and false otherwise.
	 */
	public boolean onMenuItemClick(MenuItem item) {
		boolean res = false;
		
		AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemIndex = adapterContextMenuInfo.position;
		ContactFullInfo lContact;
		int id = -1;
		
		try {
			// The row index is recorded even if the contact is null, so onCreate can still scroll
			// back to it.
			lContact = getContactData(itemIndex);
			mItemIndexSelected = itemIndex;
			if(lContact != null) {
				id =  lContact.getId();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG,"caught exception #19");
			throw new RuntimeException(e);
		}
		
		ImSession lImSession;
		
		switch (item.getItemId()) {
		case CONTEXT_VIEW_ID:
			getContactUICtrl().setContactForScreens(lContact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
			mItemIndexSelected = itemIndex;
			res = true;
			break;
		case CONTEXT_EDIT_ID:
			getContactUICtrl().setContactForScreens(lContact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);

			mItemIndexSelected = itemIndex;
			res = true;
			break;
		case CONTEXT_DELETE_ID: {
			// Show or create the dialog
			int itemIndexForDelete = getUseElevatedSearch()?itemIndex:itemIndex-1;
			AlertDialog alert = createDeleteContactDialog(id, itemIndexForDelete);
			getMainActivity().getUIController().getDialogUICBase().getUICtrlEvents().show(alert);
			res = true;
			break;
		}
		case CONTEXT_SEND_IM_ID:
			if (lContact != null) {
				// Picks an account for IM: the contact's own account if it is registered with IM
				// presence on, otherwise the first active IM account for the contact's domain.
				Account lAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(lContact.getAccountId());
				if (lAccount == null || !lAccount.isRegistered() || !lAccount.getBool(EAccSetting.IsIMPresence)) {
					if (lContact.getDomain() != null) {
						List<Account> accountsForDomain = getMainActivity()
								.getUIController().getAccountsUICBase().getUICtrlEvents()
								.getActiveImAccountsForDomain(lContact.getDomain());
						if (accountsForDomain.size() != 0) {
							lAccount = accountsForDomain.get(0);
						}
					}
				}
	
				// The account is checked again because the domain fallback may also have found
				// nothing or left the first account unusable.
				if (lAccount != null && lAccount.isRegistered() && lAccount.getBool(EAccSetting.IsIMPresence)) {
					String lsTo = lContact.getExtensionWithDomain();
					String lsDisplayName = lContact.getDisplayNameForUI();
					if (!TextUtils.isEmpty(lsTo)) {
						lImSession = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().startImSession(lAccount.
								getStr(EAccSetting.Nickname), lsTo, ImSession.ESessionType.eIM);
						// A null session means none was started; the screen then stays where it is
						// and shows no toast.
						if (lImSession != null) {
							lImSession.setNickname(lsDisplayName);
							lImSession.setContactId(lContact.getId());
							getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
							getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
						}
					} else {
						CustomToast.makeCustText(getMainActivity(), R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
					}
				} else {
					CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
				}
			}
			res = true;
			break;
		case CONTEXT_SEND_SMS_ID:
			// SMS sessions are keyed by the contact id, not by the list row, and use the primary
			// account only.
			mContactIdSelected = id;
			Account lAccount = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if (lAccount != null &&  lAccount.isRegistered()){
				String accountId = lAccount.getStr(EAccSetting.Nickname);
				// Fixed marker passed as the peer of an SMS session instead of a real address.
				String username = "#SMS_SESSION#";
				lImSession = getMainActivity().getUIController().getImUICBase().getUICtrlEvents().startImSession(accountId, username, ImSession.ESessionType.eSMS);
				if(lImSession != null) {
					String lsDisplayName = getContactUICtrl().getDisplayName(mContactIdSelected);
					lImSession.setContactId(mContactIdSelected);
					lImSession.setNickname(lsDisplayName);
					getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(lImSession);
					getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
				}
			} else {
				CustomToast.makeCustText(getMainActivity(),LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), Toast.LENGTH_SHORT).show();
			}
			res = true;
			break;
		}
		
		return res;
	}
	
	
	/**
	 * The filter bar is hidden whenever both the IMPS and LDAP features are off; otherwise its
	 * visibility comes from the subclass hook, and it stays GONE if that hook throws or the
	 * billing controller has no events.
	 */
	private void showHideBuddyList() {
		int headerVisibility = View.GONE;
		try{
			if (getMainActivity().getUIController().getBillingUICBase().getUICtrlEvents() != null) {
				headerVisibility = updateFilterVisibilities();
			}
		} catch (Exception e) {
			Log.w(LOG_TAG,"Something is null here. Bad controller!");
		}
		if(getScreenLayout() != null) {
			LinearLayout filterBar = (LinearLayout) getScreenLayout().findViewById(R.id.contacts_screen_filter_bar);
			if (!mSettingsUICtrl.getBool(ESetting.FeatureImps) && !mSettingsUICtrl.getBool(ESetting.FeatureLdap)) {
				filterBar.setVisibility(View.GONE);
			}  else {
				filterBar.setVisibility(headerVisibility);
			}
		}
	}

	public ListView getList() {
		return mContactList;
	}
	
	/**
	 * Any failure building the adapter is rethrown, since the screen cannot work without one;
	 * subclasses may return their own adapter here.
	 */
	protected BriaContactsListAdapter createAdapter() {
		try {
			return new BriaContactsListAdapter(getMainActivity(),this);
		} catch (Exception e) {
			Log.e(LOG_TAG,"caught exception #09");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Maps a logical key to a string resource; keys without a case log an error and return -1.
	 */
	protected int getStringId(EStringIDs aId) {
		switch (aId) {
		case EMENU_FILTER:
			return R.string.cl_menu_filter;
		case EMENU_NEW:
			return R.string.cl_menu_new;
		case ESUBMENU_BUTTON_CANCEL:
			return R.string.cl_submenu_button_cancel;
		case ESUBMENU_FILTER_ALL:
			return R.string.cl_submenu_filter_all;
		case ESUBMENU_FILTER_BRIA:
			return R.string.cl_submenu_filter_bria;
		case EMENU_CTX_EDIT:
			return R.string.cl_context_edit;
		case EMENU_CTX_VIEW:
			return R.string.cl_context_view;
		case EMENU_CTX_HEADER:
			return R.string.cl_context_header;
		case EMENU_CTX_DEL:
			return R.string.cl_context_delete;
		case EMENU_CTX_SEND_SMS:
			return R.string.cl_context_send_sms;
		case EMENU_CTX_SEND_IM:
			return R.string.tBuddySendIM;
		case EMENU_YES:
			return R.string.tYes;
		case EMENU_NO:
			return R.string.tNo;
		case E_ARE_YOU_SURE:
			return R.string.tAreYouSureDialog;
		case EPHONE_TYPE_CALL:
			return R.string.tPhoneTypeCall;
		case EPHONE_TYPE_TRANSFER:
			return R.string.tPhoneTypeTransfer;
		case EPHONE_TYPE_HOME:
			return R.string.tPhoneTypeHome;
		case EPHONE_TYPE_MAIN:
			return R.string.tPhoneTypeMain;
		case EPHONE_TYPE_MOBILE:
			return R.string.tPhoneTypeMobile;
		case EPHONE_TYPE_WORK:
			return R.string.tPhoneTypeWork;
		case EPHONE_TYPE_OTHER:
			return R.string.tPhoneTypeOther;
		case EMPTY:	
			return R.string.tEmptyDisplayName;
		default:
			break;
		}

		Log.e(getLogTag(), "getStringId() - unknown ID");
		return -1;
	}

	/**
	 * Maps a logical key to a layout, view id or drawable; keys without a case return -1 without
	 * logging.
	 */
	public static int getResourceID(ERscIDs aId) {
		switch (aId) {

		case EDefaultPhoto:
			return R.drawable.default_avatar;
		case EListLayout:
			return R.layout.contacts_list_item;
		case EContactImage:
			return R.id.contact_image;
		case EContactFirstName:
			return R.id.cl_contact_first_name;
		case EContactLastName:
			return R.id.cl_contact_last_name;
		case EListView:
			return R.layout.contacts_screen;
		case EContactListIndex:
			return R.id.contact_list_index;
		case EProgressBar_ID:
			return R.id.contacts_screen_progress;
		case EContactPresenceImage:
			return R.id.cl_presence_status_iv;
		case EBuddyNote:
			return R.id.cl_buddy_note;
		case ERCSImageIcon:
			return R.id.contact_image_rcs;
		default:
			break;
		}

		return -1;
	}

	/**
	 * Per-row view references created by the subclass hook createItemViews and handed to
	 * managePresence for drawing presence.
	 */
	public class ContactsListItemViews {
		public ImageView photo;
		public ImageView rcsPhoto;
		public ImageView presence;
		public TextView name;
		public TextView buddyNote;
		public ImageView community;
	}
	
	@Override
	protected void mapColoringViews() {
		// Adds the search-box, group-label and sync-button views to the base class coloring map,
		// each tied to a color setting and, for some, the inverse mode.
		super.mapColoringViews();
		addColorViewMapping(R.id.search_box_groups_layout, null, ESetting.ColorAuxNavBar);
		addColorViewMapping(R.id.search_box_groups_tv, null, ESetting.ColorAuxNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.search_box_groups_tv, null, ESetting.ColorAuxNavBar);
		addColorViewMapping(R.id.search_box_arrow, null, ESetting.ColorAuxNavBar, ColoringHelper.EColoringMode.Inverse);
		addColorViewMapping(R.id.search_box_search_bar, null, ESetting.ColorSearchBar);
		addColorViewMapping(R.id.sync_contacts, null, ESetting.ColorNavBar, ColoringHelper.EColoringMode.Inverse);
	}

	public void searchContacts(CharSequence aSearchTxt) {
	}
	
	/**
	 * Puts the text into the search box and moves the cursor to its end; aSearchTxt must not be
	 * null because its length is read.
	 */
	public void searchContactsGlobal(CharSequence aSearchTxt) {
		if(getSearchBox() != null) {
			getSearchBox().setText(aSearchTxt);
			getSearchBox().setSelection(aSearchTxt.length());
		}
	}

	@Override
	protected BaseAdapter getCurrentAdapter() {
		return mCurAdapter;
	}
	
	/**
	 * Repositions the list to the contact whose index is passed in
	 */
	public void repositionList(int aIndex) {
		Log.d("ContactScreen", "rePosition() - " + aIndex);
		
		if (mContactList != null && mContactList.getAdapter() != null) {
			// Positions below 0, including the -1 "none" marker, and positions past the end are
			// ignored; the count includes the header when present.
			if (aIndex > -1 && aIndex < mContactList.getAdapter().getCount()) { // Make sure we have a sane position
				mContactList.setSelection(aIndex);
			}
		}
	}
	
    /**
     * Updates the empty text, spinner, add-contact button and search bar from the load state,
     * adapter count, search text and selected groups.
     */
    public void refreshEmptyView() {
    	Log.d(LOG_TAG, "refreshEmptyView() called");
        // Not loaded yet: everything is hidden, and the spinner is shown only if the adapter has
        // nothing to display yet.
        if (!getContactUICtrl().isCursorLoaded()) {
        	mListEmptyView.setText("");
        	mListEmptyView.setVisibility(View.GONE);
        	mListEmptyAddContact.setVisibility(View.GONE);
        	if (!getUseElevatedSearch())
        		getSearchLayout().setVisibility(View.GONE); // No results (cursor wasn't refreshed) so we set the search bar to GONE
    		if (mCurAdapter.getCount() < 1)
    			mProgress.setVisibility(View.VISIBLE);
        } else {
    		String searchTxt = getSearchBox() == null ? "" : getSearchBox().getText().toString().trim();
    		ArrayList<String> groups = getContactUICtrl().getGroupsForDisplay();
    		// The "no matches" text is used only when a search or group filter is active; an empty
    		// list with no filter gets blank text.
    		if (searchTxt.isEmpty() && (groups == null || groups.isEmpty())) {
    			mListEmptyView.setText("");
    		} else {
    			mListEmptyView.setText(R.string.cl_warning_no_matches);
    		}
    		mProgress.setVisibility(View.GONE);
    		if (mCurAdapter.getCount() > 0) {
    			mListEmptyView.setVisibility(View.GONE);
    			if (!getUseElevatedSearch())
    				getSearchLayout().setVisibility(View.VISIBLE);
    		} else {
    			mListEmptyView.setVisibility(View.VISIBLE);
    			// With an empty list, the search bar stays visible only while a search or group
    			// filter is active, so the user can still clear it.
    			if (!getUseElevatedSearch()) {
    				if (searchTxt.isEmpty() && (groups == null || groups.isEmpty())) {
    					getSearchLayout().setVisibility(View.GONE);
    				} else {
    					getSearchLayout().setVisibility(View.VISIBLE);
    				}
    			}
    		}
    		mListEmptyAddContact.setVisibility(View.GONE);
    		//If the search text is empty and we have no results then show "add contact" 
    		//Also, must have no groups set as well or may be getting a false empty search result
    		if(searchTxt.isEmpty()
    				&& mListEmptyView.getVisibility() == View.VISIBLE 
    				&& (groups == null || groups.isEmpty())) {
        		mListEmptyView.setVisibility(View.GONE);
    			mListEmptyAddContact.setVisibility(View.VISIBLE);
    			mListEmptyAddContact.setOnClickListener(this);
    		}
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View v, int position, long rowId) {
		// When the feature checked by the settings controller is on, each click first logs the
		// friend list with name, contact, type and presence fields.
		if (mSettingsUICtrl.genbandEnabled()) {
			IGenbandContactUICtrlEvents gbContactCtrl = getMainActivity().getUIController().getGenbandContactUICBase().getUICtrlEvents();

			String message = ">>>>>>> Friend list state:";
			List<GenbandContactDataObject> list = gbContactCtrl.getFriendsList();
			for(GenbandContactDataObject gcdo : list) {
				message += new StringBuilder().append("\n").append(gcdo.getFirstName()).append(":").append(gcdo.getLastName()).append(":").append(gcdo.getName()).append(":").append(gcdo.getPrimaryContact()).append(":").append(gcdo.getType()).append(gcdo.getPresence() != null && gcdo.getPresence().getStatus() != null ? ":"+gcdo.getPresence().getStatus().getString() :":null").toString();

			}
				Log.d("ContactScreen", message);
		}
		
		// Position includes the placeholder header when present; a null result, such as for a
		// deleted contact, skips the details screen.
		ContactFullInfo lContact = getContactData(position);

		if (lContact != null) {
			getContactUICtrl().setContactForScreens(lContact);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen,
					new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), ContactDetailsScreen.ContactViewScreenType.Regular));

		} else
			Log.d(LOG_TAG, "Contact is null, likely deleted and the list has not updated do not show a blank contact screen");
		// The search is cleared and the keyboard hidden after every click, whether or not a
		// contact was opened.
		if(getSearchBox() != null) {
			getSearchBox().setText("");
		}
		getMainActivity().forceHideKeyboard();
		
		// Saved so onCreate can scroll back to this row when the screen is shown again.
		mItemIndexSelected = position;
	}

    /**
     * Starts a manual address-book sync after two checks: a no-Wi-Fi notice when sync is limited
     * to Wi-Fi, and a one-time confirmation whose acceptance is remembered in the default shared
     * preferences.
     */
    protected void handleContactSyncRequest() {
    	if (!Utils.isWifiConnected() && mSettingsUICtrl.getBool(ESetting.NabSyncAllowWifiOnly)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
    		builder.setTitle(LocalString.getStr(R.string.tNabSyncNoWifiDlgTitle))
    			.setMessage(LocalString.getStr(R.string.tNabSyncNoWifiDlgDescr))
    			.setCancelable(true) 
    			.setPositiveButton(LocalString.getStr(R.string.tOk), null);
    		AlertDialog alert = builder.create();
    		alert.show();
        } else {
        	final SharedPreferences prefs = Factories.getIOFactory().getDefaultSharedPreferences(getMainActivity().getApplicationContext());
    		// The flag is written only when the user accepts, so declining shows the same dialog
    		// on the next request.
    		if (!prefs.getBoolean("NabSync_ManualSyncDialogShown", false)) {
    	        AlertDialog.Builder loDialogBuilder = new AlertDialog.Builder(getMainActivity());
    	        loDialogBuilder.setMessage(LocalString.getStr(R.string.tNabSyncManualDlgDescr))
    	        	.setCancelable(false) 
    	        	.setPositiveButton(LocalString.getStr(R.string.tYes), new DialogInterface.OnClickListener() {
    	        		@Override
    	        		public void onClick(DialogInterface aDialog, int aId) {
    	        			SharedPreferences.Editor editor = prefs.edit();
    	        			editor.putBoolean("NabSync_ManualSyncDialogShown", true);
    	        			editor.apply();
    	        			// Marks the sync as started here before the request, so a failure
    	        			// reported through onSyncComplete shows the error dialog.
    	        			mContactSyncStarted = true;
    	    				getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.MANUAL);
    	        		}
    		        })
    	        	.setNegativeButton(LocalString.getStr(R.string.tNo), new DialogInterface.OnClickListener() {
    	        		public void onClick(DialogInterface aDialog, int aId) {
    	        			aDialog.cancel();
    	        		}
    	        });
    			loDialogBuilder.setTitle(LocalString.getStr(R.string.tNabSyncManualDlgTitle));
    			loDialogBuilder.setIcon(R.drawable.icon);
    	        loDialogBuilder.show();
    		} else {
    			mContactSyncStarted = true;
    			getMainActivity().getUIController().getNabSyncUICBase().getUICtrlEvents().syncContacts(NabSyncController.NabSyncTrigger.MANUAL);
    		}
        }
    }
    

	/**
	 * Reads the row from the list's own adapter, which includes the header when present, then
	 * loads the full record from the contacts controller by that row's id; returns null if the
	 * list is empty or the row has no data.
	 */
	private ContactFullInfo getContactData(int position) {
		ContactFullInfo lContact = null;

		if (mContactList.getAdapter().isEmpty()) {
			Log.e(LOG_TAG, "There is no contact for position: "+position+", list is empty!");
		} else {

			ContactData mp = (ContactData) mContactList.getAdapter().getItem(position);
			if (mp != null) {
				final int lContactId = mp.getId();
				lContact = getContactUICtrl().getFullContactData(lContactId);
			} else {
				Log.e(LOG_TAG, "There is no contact for position: "+position+", adapter.count: "+mContactList.getAdapter().getCount());
			}
		}
		
		return lContact;
	}

    @Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
	{
	    // A search key press, or a menu key event with repeat count 1 (a held menu key), moves
	    // focus to the search box.
	    boolean lOnSearch = ((aKeyCode == KeyEvent.KEYCODE_SEARCH) ||
	            ((aKeyCode == KeyEvent.KEYCODE_MENU) && (aEvent.getRepeatCount() == 1)));
	    if (aKeyCode == KeyEvent.KEYCODE_BACK)
        {
		    String lsSearchString = getContactUICtrl().getSearchString();
		    // The first Back with an active search only clears it and consumes the key; a later
		    // Back reaches the base class.
		    if(!TextUtils.isEmpty(lsSearchString))
		    {
	            getContactUICtrl().setSearchString("");
	            if(getSearchBox() != null) {
	            	getSearchBox().setText("");
	            }
				return true;
		    }
        } else if (lOnSearch) {
        	if(getSearchBox() != null) {
        		getSearchBox().requestFocus();
        	}
        	return true;
        }

	    return super.onKeyDown(aKeyCode, aEvent);
	}
  
    @Override
	public void onContactDeleted() {
		Log.d(LOG_TAG, "onContactDeleted() Called");
		// Refreshes the adapter first, so refreshEmptyView sees the new count.
		mCurAdapter.refreshData();
		refreshEmptyView();
	}

    /**
     * Rebuilds the side letter index with one view per adapter section; each letter has weight 1,
     * so the letters share the parent's height equally.
     */
    private void setupIndexLetters() {
		try {
			mContactListIndex.removeAllViews();
			int listItemsSize = ((ViewGroup)mContactList.getParent()).getHeight();
			String[] sections = (String[]) mCurAdapter.getSections();
			float letterSize = 0;
			if (sections.length != 0){
				// Font size is 70% of the per-letter share, using integer division: a parent
				// height of 1400 with 26 sections gives 1400/26 = 53, then 37.1 px, capped at
				// mMaxLetterSize.
				letterSize = 0.7f * (listItemsSize / sections.length);
			}
			if (letterSize > mMaxLetterSize)
				letterSize = mMaxLetterSize;
			ISettingsUiCtrlActions settings = getMainActivity().getUIController().getSettingsUICBase().getUICtrlEvents();
			for (int i=0; i< sections.length; i++){
				TextView letter = new TextView(getMainActivity());
				letter.setText(sections[i]);
				letter.setTextColor(ColoringHelper.convertToColorInt(
						settings.getStr(ESetting.ColorBrandTint)));
				letter.setTextSize(TypedValue.COMPLEX_UNIT_PX, letterSize);
				letter.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
				letter.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
				android.widget.LinearLayout.LayoutParams params = 
					new android.widget.LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT, 0,
							1.0f);
				letter.setLayoutParams(params);
				Utils.applyFontToTextView(letter, false);
				mContactListIndex.addView(letter);
				letter.setOnClickListener(new View.OnClickListener() {
					@Override 
					public void onClick(View v) {
						TextView tv = (TextView) v;
						int position = mCurAdapter.getListPositionForSection(tv.getText().toString());
						// A letter with no matching section returns -1 and is ignored; otherwise
						// photos are reloaded for the rows scrolled into view.
						if(position > -1){
							setReloadPhotos(true);
							mContactList.setSelection(position);
						}
					}
				}); 
			}
		} catch (Exception e) {
			// Any failure is only printed, which leaves the index partly built or empty.
			e.printStackTrace();
		}
	}
	
    /**
     * Switches to the elevated search views and removes the placeholder header, because the header
     * only reserves space for the non-elevated search bar.
     */
    protected void initElevatedSearch() {
        setUseElevatedSearch(true);
        setSearchLayout(mSearchLayout);
        setSearchBox(mSearchBox);
        setSearchClose(mSearchBack);
        setSearchClear(mSearchClear);
    	
        configureSearchView();
        
        if (mContactList != null)
            mContactList.removeHeaderView(mPlaceholderView);

    }

    public void setReloadPhotos(boolean reload) {
    	Log.d(LOG_TAG, "reloadPhotos: "+ reload);
    	mCurAdapter.setReloadPhotos(reload);
	}
    
	@Override
	public void onSettingsChanged(Set<ESetting> aChangedSettings) {
		// Filter-bar visibility depends on several settings, so it is checked again after every
		// change, while rows are redrawn only when IM presence changed.
		showHideBuddyList();
		if(aChangedSettings.contains(ESetting.ImPresence)) {
			mCurAdapter.notifyDataSetChanged();
		}
	}

    public void refreshGUIIndexer(){
    	// The search handler is created only once, and only for the non-elevated search bar.
    	if (mSearchHandler == null && getMainActivity() != null && !getUseElevatedSearch()){
			mSearchHandler = new SearchControlHandler(getSearchLayout(), mContactList, getMainActivity());
		}
		// The letter index is used only above API level 10, and it is built 500 ms after this call
		// on mUiThread.
		if (Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
			mContactListIndex.setVisibility(View.VISIBLE);
			mUiThread.postDelayed(new Runnable() {
				public void run() {
					setupIndexLetters();
				}
			}, 500); // delay 500 ms
		}
    }
    
    @Override
	public void onContactListChanged() {
    	// The refresh is posted to a Handler on the calling thread's looper instead of running
    	// inline inside the controller callback.
    	new Handler().post(new Runnable() {
    		@Override
			public void run() {
    			Log.d(LOG_TAG, "onContactListChanged() called");
    			
    			mCurAdapter.refreshData();
    			mCurAdapter.refillList();
    			if (getSearchBox() != null)
    				mCurAdapter.getFilter().filter(getSearchBox().getText().toString().trim());
    			
    			// Despite the name, this is true only when the controller has delivered every
    			// contact and the adapter holds at least one row.
    			boolean searchInProgressOrReady = (getContactUICtrl().areAllContactSentToUi() && mCurAdapter.getCount() > 0);
    			if (searchInProgressOrReady) {
    		    	String searchTxt = getSearchBox() == null ? "" : getSearchBox().getText().toString();
    				// The index and empty view are updated only while a search is active in the
    				// box or the controller; with no search, the existing index is left as it is.
    				if (!TextUtils.isEmpty(searchTxt) || !TextUtils.isEmpty(getContactUICtrl().getSearchString())){
    					if(mSearchHandler == null && !getUseElevatedSearch()){
    						mSearchHandler = new SearchControlHandler(getSearchLayout(), mContactList, getMainActivity());
    					}
    					if (Utils.getApiLevel() > Build.VERSION_CODES.GINGERBREAD_MR1) {
    						mContactListIndex.setVisibility(View.VISIBLE);
    						mUiThread.postDelayed(new Runnable() {
    							public void run() {
    								setupIndexLetters();
    							}
    						}, 500); // delay 500 ms
    					}
    					refreshEmptyView();
    				}
    			} else {
    				// Clean up the possible list with the old indexers
    				mContactListIndex.removeAllViews();
    				mContactListIndex.setVisibility(View.GONE);
    			}
    		}
    	});
	}
    
	@Override
	public void onBuddyListUpdated() {	
		try{
			// A buddy update changes only presence shown in the rows, so a redraw is enough and no
			// data is reloaded.
			mCurAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e(LOG_TAG,"caught exception #15");
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Hooks each concrete contact screen must provide.
	 */
	protected abstract void managePresence(ContactsListItemViews itemViews, int userInfoVal);
	protected abstract String getLogTag();
	protected abstract int updateFilterVisibilities();
	protected abstract AlertDialog createDeleteContactDialog(int id, int index);
	protected abstract <T extends ContactsListItemViews> T createItemViews();

	@Override
	public void onSyncStarted() {
		// The button is disabled while a sync runs, so the user cannot start a second one from it.
		mSyncContactsBtn.setEnabled(false);
		AnimationSet s = new AnimationSet(false);
		// A constant 0.5 alpha with fill-after keeps the button dimmed, combined with an endlessly
		// repeating rotation until onSyncComplete clears it.
		AlphaAnimation disable = new AlphaAnimation(0.5f, 0.5f);
		disable.setFillAfter(true);
		s.addAnimation(disable);
		Animation anim = AnimationUtils.loadAnimation(getMainActivity(), R.anim.rotate);
		anim.setRepeatCount(Animation.INFINITE);
		s.addAnimation(anim);
		mSyncContactsBtn.startAnimation(s);
	}

	@Override
	public void onSyncComplete(boolean status, String details) {
		// Re-enabling and clearing the animation reverse both parts of onSyncStarted.
		mSyncContactsBtn.setEnabled(true);
		mSyncContactsBtn.clearAnimation();
		// The error dialog appears only for failed syncs started from this screen and includes the
		// controller's details text; the flag is reset after every completion.
		if (mContactSyncStarted && !status) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
    		builder.setTitle(LocalString.getStr(R.string.tNabSyncFailedDlgTitle))
    			.setMessage(LocalString.getStr(R.string.tNabSyncFailedDlgDescr)+"\n("+details+")")
    			.setCancelable(true) 
    			.setPositiveButton(LocalString.getStr(R.string.tOk), null);
    		AlertDialog alert = builder.create();
    		alert.show();
		}
		mContactSyncStarted = false;
	}

}
