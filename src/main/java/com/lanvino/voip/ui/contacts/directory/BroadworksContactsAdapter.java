/*
 * Backs the directory contact list with rows, a letter index and a per-row context menu. Row
 * count, rows and menu targets are read live from the contact UI controller, while refillList
 * copies every item into mAllContacts, maps each first letter to its first position and sorts
 * those letters into mSections, then calls the screen's onIndicesChanged so the letter strip can
 * be rebuilt. A tap on a row opens its context menu; onCreateContextMenu adds add, call and video
 * entries, and onMenuItemClick turns the chosen id into editing, calling or opening a message
 * session. initSearch only pushes a filter to the controller and redraws the rows.
 */
package com.lanvino.voip.ui.contacts.directory;

import android.app.AlertDialog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.bw.BWContactDataConversion;
import com.lanvino.common.controller.contact.bw.BWContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.bw.IBWContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class BroadworksContactsAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
		MenuItem.OnMenuItemClickListener, SectionIndexer {

	private static final String LOG_TAG = "BWContactListScreenListAdapter";

	/**
	 * Menu item ids are used both when items are added in onCreateContextMenu and in the switch of
	 * onMenuItemClick, so each value must stay distinct.
	 */
	private static final int MENU_ITEM_BWCONTACT_ADD = 2;
	private static final int MENU_ITEM_BWCONTACT_CALL = 3;
	private static final int MENU_ITEM_BWCONTACT_IM = 4;
	private static final int MENU_ITEM_BWCONTACT_SMS = 5;
	private static final int MENU_ITEM_BWCONTACT_VIDEO = 6;
	
	private MainActivity mMainActivity;
	private IBWContactUICtrlEvents mBwContactUIEvents;
	private IContactsUICtrlEvents mContactUIEvents;
	private AlertDialog mDialog;
	/**
	 * Snapshot of the controller's list taken at the last refillList; only the index and the
	 * out-of-range section fallback read it, while getCount and getView ask the controller.
	 */
	private List<BWContactDataObject> mAllContacts;
	/**
	 * Keys are an upper-case letter or "#", values the first position in mAllContacts whose
	 * display name starts with that key.
	 */
	private Map<String, Integer> mIndexer;
	/**
	 * Starts as an empty array so getSections can be called before any contacts are indexed.
	 */
	private String[] mSections;
	
	private BroadworksContactsScreen mScreen;
	
	public BroadworksContactsAdapter(MainActivity mainActivity, BroadworksContactsScreen bwContactsScreen) {
		mMainActivity = mainActivity;
		mBwContactUIEvents = mainActivity.getUIController().getBWContactUICBase().getUICtrlEvents();
		mContactUIEvents = mainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		mScreen = bwContactsScreen;
		mAllContacts = new ArrayList<BWContactDataObject>();
		mIndexer = new HashMap<String, Integer>();
		mSections = new String[0];
		// refillList calls back into the screen's onIndicesChanged before the screen has stored
		// this adapter, so that first callback sees no adapter and hides the letter strip.
		refillList();
	}
	
	@Override
	public int getCount() {
		// The count comes from the controller, so it reflects the current search filter rather
		// than mAllContacts.
		return mBwContactUIEvents.getListSize();
	}

	@Override
	public Object getItem(int pos) {
		return mBwContactUIEvents.getContactItem(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}
	
	public void refillList() {
		mAllContacts.clear();
		for(int i = 0; i < mBwContactUIEvents.getListSize(); i++) {
			mAllContacts.add(mBwContactUIEvents.getContactItem(i));
		}
		// A new map is built so letters from a previous fill do not linger.
		mIndexer = new HashMap<String, Integer>();
		int size = mAllContacts.size();
		for (int x = 0; x < size; x++) {
			BWContactDataObject data = mAllContacts.get(x);
			// The display name is the trimmed first name plus a space, then the trimmed last name;
			// first " anna" and last null give "anna ", so the key is "A".
			String displayName = "";
			if(data.getFirstName() != null) {
				displayName += data.getFirstName().trim() + " ";
			}
			if(data.getLastName() != null) {
				displayName += data.getLastName().trim();
			}
			// An empty name or a non-letter start falls back to '#'; first "" and last "Bo" give "
			// Bo", whose first char is a space, so the key is "#".
			char ch = displayName.isEmpty() ? '#' : displayName.charAt(0);
			if(!Character.isLetter(ch)) ch = '#';
			// remember only the first position of each section letter
			String key = ("" + ch).toUpperCase(Locale.getDefault());
			if (mIndexer.containsKey(key) == false) {
				mIndexer.put(key, x);
			}
		}
		Set<String> sectionLetters = mIndexer.keySet();
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// Natural String order puts "#" before letters, so keys {M, #, A} become ["#", "A", "M"].
		Collections.sort(sectionList);
		mSections = new String[sectionList.size()];
		mSections = sectionList.toArray(mSections);
		// The screen is notified only after mSections is complete, since it reads getSections when
		// building the strip.
		mScreen.onIndicesChanged();
	}

	@Override
	public int getPositionForSection(int section) {
		// A section past the end maps to the last snapshot position; with sections ["A", "M"] and
		// 12 contacts, section 5 gives 11, while section 1 gives the first position stored for
		// "M".
		return section > (mSections.length -1) ? mAllContacts.size() - 1: mIndexer.get(mSections[section]);
	}

	@Override
	public int getSectionForPosition(int position) {
		return 1;
	}

	@Override
	public Object[] getSections() {
		return mSections;
	}
	
	/**
	 * Looks up a letter shown in the screen's index strip; a letter with no stored position gives
	 * -1, which the caller treats as no match.
	 */
	public int getListPositionForSection(String sectionname) {
		int result = -1;
		if(mIndexer.containsKey("" + sectionname)) {
			result = mIndexer.get(sectionname);
		}
		return result;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			// A new row is inflated only when the list offers no recycled view.
			v = View.inflate(mMainActivity, R.layout.bw_contact_list_item, null);
		}

		BWContactDataObject bwContactDataObject = mBwContactUIEvents.getContactItem(pos);
		if (bwContactDataObject != null) {

			TextView tvContactName = (TextView) v.findViewById(R.id.tv_contact_name);
			if (tvContactName != null) {
				tvContactName.setText(bwContactDataObject.getFirstName() + " " + bwContactDataObject.getLastName());
			}

		}

		// Fonts are applied on every bind, so recycled rows get them again too.
		Utils.applyFontsToAllChildViews((ViewGroup) v, false);
		return v;
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {

		AdapterView.AdapterContextMenuInfo menuInfo;
		// Menu info that is not adapter menu info is logged and false is returned, leaving the
		// click unconsumed.
		try { menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();  }
		catch(ClassCastException e) { Log.e(LOG_TAG, "Wrong bad menu item.", e); return false; }

		// the list has a header view, so positions are shifted by one
		BWContactDataObject bwContactDataObject = mBwContactUIEvents.getContactItem(menuInfo.position-1);
		// The user ID is preferred; a null or blank user ID falls back to the phone number.
		String number = bwContactDataObject.getUserID();
		if(number == null || number.trim().isEmpty()) {
			number = bwContactDataObject.getNumber();
		}
		
		// The shortened value is used only for call and video. IM and SMS use the raw user ID.
		// With more than one 'x', only the second piece is kept: "1x2x3" gives "2". Only a number
		// is shortened; a user ID is dialed whole.
		if(number.contains("x") && number.equals(bwContactDataObject.getNumber())) {
			// keep only the part after the 'x' separator
			String[] parts = number.split("x");
			// A trailing 'x' leaves the value unchanged, since "123x" splits to ["123"]; a leading
			// 'x' in "x45" yields "45".
			if (parts.length > 1) number = parts[1];
		}

		// Stays true for every handled id; only the default branch sets it to false.
		boolean result = true;
		switch(item.getItemId()) {
		case MENU_ITEM_BWCONTACT_ADD:
			// The converted contact is stored with the contacts controller before the edit screen
			// is shown.
			ContactFullInfo contactFullInfo = BWContactDataConversion.getContactFullInfo(bwContactDataObject);
			mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents().setContactForScreens(contactFullInfo);
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
			break;
		case MENU_ITEM_BWCONTACT_CALL:
				makeCall(number);
			break;
		case MENU_ITEM_BWCONTACT_VIDEO:
			makeVideoCall(number);
			break;
		case MENU_ITEM_BWCONTACT_IM:
			Account account = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if(account != null) {
				String acc = account.getStr(EAccSetting.Nickname);
				// The session is started with this fixed remote marker, and its remote name is
				// then set to the contact's user ID once the session exists.
				String rem = "#SMS_SESSION#";
				ImSession session = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(acc, rem, ImSession.ESessionType.eIM);
				if(session != null) {
					String displayName = bwContactDataObject.getFirstName();
					displayName += " " + bwContactDataObject.getLastName();
					session.setRemoteName(bwContactDataObject.getUserID());
					session.setNickname(displayName);
					mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
				}
			} else {
				// Without a primary account no session is started and only a long toast is shown.
				CustomToast.makeCustText(mMainActivity,
						LocalString.getStr(R.string.tNoActiveAccount),
						Toast.LENGTH_LONG).show();
			}
			break;
		case MENU_ITEM_BWCONTACT_SMS:
			Account primaryAccount = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if(primaryAccount != null) {
				String acc = primaryAccount.getStr(EAccSetting.Nickname);
				String rem = "#SMS_SESSION#";
				ImSession session = mMainActivity.getUIController().getImUICBase().getUICtrlEvents().startImSession(acc, rem, ImSession.ESessionType.eSMS);
				if(session != null) {
					String displayName = bwContactDataObject.getFirstName();
					displayName += " " + bwContactDataObject.getLastName();
					session.setRemoteName(bwContactDataObject.getUserID());
					session.setRemoteAddress(bwContactDataObject.getUserID());
					session.setNickname(displayName);
					// The session gets a contact id of -1 as well as the user ID as its remote
					// address.
					session.setContactId(-1);
					mMainActivity.getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(session);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
				}
			} else {
				CustomToast.makeCustText(mMainActivity,
						LocalString.getStr(R.string.tNoActiveAccount),
						Toast.LENGTH_LONG).show();
			}
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
		AdapterView.AdapterContextMenuInfo menuInfo;
		
		// Menu info that is not adapter menu info is logged and no items are added.
		try { menuInfo = (AdapterView.AdapterContextMenuInfo) info;  }
		catch(ClassCastException e) { Log.e(LOG_TAG, "Wrong bad menu info.", e); return; }

		BWContactDataObject bwContactDataObject = mBwContactUIEvents.getContactItem(menuInfo.position-1);
		String callername = bwContactDataObject.getFirstName() + " " + bwContactDataObject.getLastName();
		String number = bwContactDataObject.getUserID();
		if(number == null || number.trim().isEmpty()) {
			number = bwContactDataObject.getNumber();
		}
		
		// A match on either the number or the user ID in local contacts counts as an existing
		// contact and suppresses the add entry.
		boolean isContact = mContactUIEvents.isNumberExistingInContacts(bwContactDataObject.getNumber())
					|| mContactUIEvents.isNumberExistingInContacts(bwContactDataObject.getUserID());
		
		List<Account> activeSmsAccounts = mMainActivity
				.getUIController().getAccountsUICBase().getUICtrlEvents().getActiveAccountsWithEnabledSMS(EAccountType.Sip);
	

		if (!activeSmsAccounts.isEmpty()) {
		}	
		if(mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount() != null) {
			mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getPrimaryAccount()
					.getBool(EAccSetting.IsIMPresence);
		}
		// The header and the call labels show the value chosen above before any 'x' shortening,
		// while onMenuItemClick dials the shortened value.
		menu.setHeaderTitle(callername + " : " + number);
		// Adding is offered only for a contact not yet stored locally that has a non-empty number.
		if ( !isContact && bwContactDataObject.getNumber() != null && bwContactDataObject.getNumber().length() != 0 ) {
			menu.add(0, MENU_ITEM_BWCONTACT_ADD, 0, R.string.addLogToContacts).setOnMenuItemClickListener(this);
		}
		menu.add(0, MENU_ITEM_BWCONTACT_CALL, 0,
				LocalString.getStr(R.string.tPhoneTypeCall, " " + number))	.setOnMenuItemClickListener(this);
		menu.add(0, MENU_ITEM_BWCONTACT_VIDEO, 0,
				LocalString.getStr(R.string.tPhoneTypeVideoCall, " " + number)).setOnMenuItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A single tap opens the row's context menu, so onCreateContextMenu builds it and
		// onMenuItemClick handles the choice.
		view.showContextMenu();
	}
	
	private void makeCall(String number) {
		// A false result from the phone controller shows a failure toast; mDialog is dismissed
		// only when it exists and is showing.
		boolean ok = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().call(number, "");
		if (!ok) {
			CustomToast.makeCustText(mMainActivity,
					LocalString.getStr(R.string.tPhoneTabCallFailed),
					Toast.LENGTH_LONG).show();
		}
		if (mDialog != null && mDialog.isShowing()) {
			mMainActivity.getUIController().getDialogUICBase().getUICtrlEvents().dismiss(mDialog);
		}
	}
	
	private void makeVideoCall(String number) {
		// Same failure handling as makeCall, but with a video call and no dialog step.
		boolean ok = mMainActivity.getUIController().getPhoneUICBase().getUICtrlEvents().callVideo(number, "");
		if (!ok) {
			CustomToast.makeCustText(mMainActivity,
					LocalString.getStr(R.string.tPhoneTabCallFailed),
					Toast.LENGTH_LONG).show();
		}
	}
	
	public void initSearch(String string) {
		// The controller applies the filter and notifyDataSetChanged makes the list query getCount
		// and getView again; the letter index is not rebuilt here.
		mBwContactUIEvents.setSearchString(string);
		notifyDataSetChanged();
	}
}
