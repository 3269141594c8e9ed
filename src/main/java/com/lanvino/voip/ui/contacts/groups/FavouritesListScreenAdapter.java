/*
 * Backs the favourites list: refreshData pulls favourites from the contacts controller, applies an
 * optional name filter, builds a first-letter section index and caches whether presence is shown,
 * then getView draws each row with name order, photo and presence. Row taps and context-menu
 * actions subtract one from the list position to find the entry in mFavouriteList. They then load
 * the full contact and open a details, edit, IM or SMS screen, or confirm removal from favourites.
 * Removal reruns refreshData with the search box text and asks the screen to refresh its empty
 * view.
 */
package com.lanvino.voip.ui.contacts.groups;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.wrappers.FavouriteItemWrapper;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FavouritesListScreenAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener, View.OnCreateContextMenuListener,
		MenuItem.OnMenuItemClickListener, SectionIndexer {

	/**
	 * Item ids given to context-menu entries in onCreateContextMenu and matched in
	 * onMenuItemClick's switch, so each must stay distinct.
	 */
	private static final int MENU_ITEM_EDIT_CONTACT = 4;
	private static final int MENU_ITEM_REMOVE_FAVOURITE = 3;
	private static final int MENU_ITEM_SEND_IM = 2;
	private static final int MENU_ITEM_SEND_SMS = 6;
	private static final int MENU_ITEM_VIEW_CONTACT = 5;
	private static final String LOG_TAG = FavouritesListScreenAdapter.class
			.getSimpleName();

	/**
	 * Rows currently shown; refreshData replaces or refills it, and every other method reads it by
	 * index.
	 */
	private ArrayList<ContactData> mFavouriteList = new ArrayList<ContactData>();
	/**
	 * List position of the last context-menu target, written by onMenuItemClick.
	 */
	protected int mItemIndexSelected = -1;
	/**
	 * Contact id used by the SMS action; stays -1 until an SMS item is picked.
	 */
	protected int mContactIdSelected = -1;

	private MainActivity mMainActivity;
	private IContactsUICtrlEvents mContactsUIController;
	private ISettingsUiCtrlActions mSettingsUIController;
	private FavouritesListScreen mFavouriteListScreen;
	/**
	 * Maps an upper-case section label to the first mFavouriteList index whose display name starts
	 * with that label.
	 */
	private Map<String, Integer> mIndexer;
	/**
	 * Sorted keys of mIndexer; a section number passed to getPositionForSection indexes into this
	 * array.
	 */
	private String[] mSections;
	private Drawable mDefaultPhoto;
	/**
	 * Cached by refreshData so getView shows presence only when the IMPS feature and the presence
	 * setting are both on.
	 */
	private boolean mImpsEnabled;

	public FavouritesListScreenAdapter(MainActivity mainActivity,
			FavouritesListScreen favouriteListScreen) {
		mMainActivity = mainActivity;
		mContactsUIController = mainActivity.getUIController()
				.getContactsUICBase().getUICtrlEvents();
		mSettingsUIController = mainActivity.getUIController()
				.getSettingsUICBase().getUICtrlEvents();
		mFavouriteListScreen = favouriteListScreen;
		mFavouriteList = new ArrayList<ContactData>();
		mIndexer = new HashMap<String, Integer>();
		mSections = new String[0];
		mDefaultPhoto = mMainActivity.getResources().getDrawable(
				R.drawable.default_avatar);
	}

	/**
	 * Rebuilds the rows, section index and presence flag, then notifies the list; call it again
	 * whenever favourites or the filter change.
	 */
	public void refreshData(String aFilterString) {
		Collection<? extends ContactData> contacts = mContactsUIController
				.getFavorites();
		ArrayList<ContactData> tempFavList = new ArrayList<ContactData>();
		if (contacts != null) {
			Log.d(LOG_TAG, "contacts.size: " + contacts.size());
			tempFavList.addAll(contacts);
		}
		// A null or empty filter adopts the whole fetched list as is.
		if (TextUtils.isEmpty(aFilterString)) {
			mFavouriteList = tempFavList;
		} else {
			// The filtered path refills the existing list: a name matches if its lower-cased form
			// starts with the filter or has the filter right after a space, e.g. "jo" matches
			// "john smith" and "mary jones". Names that are null are skipped.
			mFavouriteList.clear();
			for (ContactData favourite : tempFavList) {
				if (favourite.getDisplayName() == null) {
					continue;
				}
				String compareString = favourite.getDisplayName()
						.toLowerCase();
				if (compareString.startsWith(aFilterString)
						|| compareString.contains(" " + aFilterString)) {
					mFavouriteList.add(favourite);
				}
			}
		}
		// The index is built afresh and keeps only the first row per label, e.g. rows "anna",
		// "Bob", "alex" give A→0 and B→1.
		mIndexer = new HashMap<String, Integer>();
		int size = mFavouriteList.size();
		for (int x = 0; x < size; x++) {
			ContactData data = mFavouriteList.get(x);
			if (data == null || data.getDisplayName() == null
					|| data.getDisplayName().length() == 0) {
				continue;
			}
			// Lower-case and upper-case initials share one key because the label is upper-cased; a
			// name starting with '1' falls under '#'.
			char ch = data.getDisplayName().charAt(0);
			// non-letters are grouped under '#'
			char section = Character.isLetter(ch) ? ch : '#';
			if (!mIndexer.containsKey((section + "").toUpperCase()))
				mIndexer.put((section + "").toUpperCase(), x);
		}

		// Setup up indexer
		Set<String> sectionLetters = mIndexer.keySet();
		// Create a list from the set to sort
		ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);
		// String order puts '#' before any upper-case Latin letter, so it comes first in the
		// sections.
		Collections.sort(sectionList);
		mSections = new String[sectionList.size()];
		mSections = sectionList.toArray(mSections);
		mImpsEnabled = mSettingsUIController.checkAppFeature(ESetting.FeatureImps)
				&& mSettingsUIController.getBool(ESetting.ImPresence);
		notifyDataSetChanged();
	}

	@Override
	public int getPositionForSection(int section) {
		// Turns a section number into the first row of that section through mSections and
		// mIndexer.
		return mIndexer.get(mSections[section]);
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
	 * Returns -1 when no row starts with the label; the label must be upper-case to match a key.
	 */
	public int getListPositionForSection(String letter) {
		if (!mIndexer.containsKey(letter + ""))
			return -1;
		return mIndexer.get(letter);
	}

	@Override
	public int getCount() {
		return mFavouriteList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFavouriteList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the position less one, the same offset the click handlers subtract.
		return position - 1;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View result = view;

		FavouriteItemWrapper holder;
		// A new row gets its holder stored as the view tag so recycled rows skip the view lookups.
		if (result == null) {
			result = View.inflate(mMainActivity, R.layout.contacts_list_item, null);
			holder = new FavouriteItemWrapper(result);
			result.setTag(holder);
		} else {
			holder = (FavouriteItemWrapper) result.getTag();
		}
		ContactData favContact = mFavouriteList.get(position);

		changeGuiForFirstLastName(holder.getFavouriteFirstName(),
				holder.getFavouriteLastName(), favContact);
		// A cached bitmap is used directly; with no cache but a known photo, the default avatar is
		// shown while getPhotoAsync loads into the same ImageView, and this flag stops the later
		// branch from overwriting it.
		boolean asyncLoadPhoto = false;
		Bitmap photo = favContact.getCachedPhoto();
		if (photo == null && favContact.getHasPhoto()) {
			asyncLoadPhoto = true;
			holder.getFavouriteImage().setImageDrawable(mDefaultPhoto);
			favContact.getPhotoAsync(holder.getFavouriteImage());
		}
		if (photo != null) {
			holder.getFavouriteImage().setImageBitmap(photo);
		} else if (!asyncLoadPhoto){
    		holder.getFavouriteImage().setImageDrawable(mDefaultPhoto);
		}

		// Presence views are hidden first so a recycled row never keeps another contact's
		// presence.
		holder.getPresence().setVisibility(View.GONE);
		holder.getPresenceNote().setVisibility(View.GONE);
		if (mImpsEnabled) {
			Presence presence = mContactsUIController.getPresence(favContact.getId());
			if (presence != null
					&& presence.getStatus() != null) {
				holder.getPresence().setImageDrawable(
						presence.getStatus().getIcon());
				holder.getPresence().setVisibility(View.VISIBLE);
				holder.getPresenceNote().setText(presence.getPresenceNote());
				holder.getPresenceNote().setVisibility(View.VISIBLE);
			}
		}
		
		return result;
	}

	/**
	 * With display order 1, first and last name go into their own views; otherwise the first view
	 * shows the last name plus a comma and the second the first name, e.g. "Smith," then "John".
	 * An empty part hides its view, and a null argument leaves the views untouched.
	 */
	private void changeGuiForFirstLastName(TextView tvFirstName, TextView tvLastName, ContactData contact) {
		if (tvFirstName != null && tvLastName != null && contact != null) {
			String firstName = contact.getFirstName();
			String lastName = contact.getLastName();
			if (Utils.getContactDisplayOrder() == 1) {
				if (!TextUtils.isEmpty(firstName)) {
					tvFirstName.setText(firstName);
					tvFirstName.setVisibility(View.VISIBLE);
				} else {
					tvFirstName.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(lastName)) {
					tvLastName.setText(lastName);
					tvLastName.setVisibility(View.VISIBLE);
				} else {
					tvLastName.setVisibility(View.GONE);
				}
			} else { // last_name, first_name
				if (!TextUtils.isEmpty(lastName)) {
					tvFirstName.setText(lastName + ",");
					tvFirstName.setVisibility(View.VISIBLE);
				} else {
					tvFirstName.setVisibility(View.GONE);
				}
				if (!TextUtils.isEmpty(firstName)) {
					tvLastName.setText(firstName);
					tvLastName.setVisibility(View.VISIBLE);
				} else {
					tvLastName.setVisibility(View.GONE);
				}
			}
			
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Only contacts with a positive id open the details screen; the search box is cleared and
		// the keyboard hidden in every case.
		ContactData favContact = mFavouriteList.get(position - 1);
		if (favContact.getId() > 0) {
			ContactFullInfo fullFavContact = mContactsUIController
					.getFullContactData(favContact.getId());
			mContactsUIController.setContactForScreens(fullFavContact);
			mMainActivity.getScreenManager().showScreen(
					EScreenContainer.DetailsScreen,
					new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(),
							ContactDetailsScreen.ContactViewScreenType.Favourite));
		}
		if (mFavouriteListScreen.getSearchBox() != null)
			mFavouriteListScreen.getSearchBox().setText("");

		mMainActivity.forceHideKeyboard();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		AdapterView.AdapterContextMenuInfo myMenuItemInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int itemIndex = myMenuItemInfo.position;

		ContactFullInfo fullFavContact;
		int id = -1;
		// Any failure while loading the target contact is logged and rethrown unchecked, so the
		// menu action never runs with a missing contact.
		try {
			fullFavContact = mContactsUIController.getFullContactData(mFavouriteList.get(
					itemIndex - 1).getId());
			mItemIndexSelected = itemIndex;
			id = fullFavContact != null ? fullFavContact.getId() : -1;
		} catch (Exception e) {
			Log.e(LOG_TAG, "caught exception #19");
			throw new RuntimeException(e);
		}

		boolean result = true;

		switch (item.getItemId()) {
		case MENU_ITEM_VIEW_CONTACT:
			mContactsUIController.setContactForScreens(fullFavContact);
			mMainActivity.getScreenManager().showScreen(
					EScreenContainer.DetailsScreen, EScreen.ViewContacts);
			mItemIndexSelected = itemIndex;
			break;
		case MENU_ITEM_EDIT_CONTACT:
			mContactsUIController.setContactForScreens(fullFavContact);
			mMainActivity.getScreenManager().showScreen(
					EScreenContainer.DetailsScreen, EScreen.ContactEditScreen);
			mItemIndexSelected = itemIndex;
			break;
		case MENU_ITEM_REMOVE_FAVOURITE:
			// The dialog gets id -1 when the full contact could not be loaded.
			AlertDialog alert = createDeleteContactDialog(id, itemIndex - 1);
			alert.show();
			break;

		case MENU_ITEM_SEND_IM: {
			// The contact's own account is used only if it is registered with IM presence on;
			// otherwise the first active IM account for the contact's domain is tried.
			if (fullFavContact != null) {
				// Use the contact's account only if it's registered and IsIM
				// flag turned ON, otherwise look for one by domain
				Account account = mMainActivity
						.getUIController()
						.getAccountsUICBase()
						.getUICtrlEvents()
						.getAccount(fullFavContact.getAccountId());
				if (account == null
						|| !account.isRegistered()
						|| !account.getBool(EAccSetting.IsIMPresence)) {
					if (fullFavContact.getDomain() != null) {
						List<Account> accounts = mMainActivity
								.getUIController().getAccountsUICBase()
								.getUICtrlEvents()
								.getActiveImAccountsForDomain(fullFavContact
										.getDomain());
						if (accounts.size() != 0)
							account = accounts.get(0);
					}
				}

				// Checked again because the domain fallback may have found nothing usable.
				if (account != null && account.isRegistered()
						&& account.getBool(EAccSetting.IsIMPresence)) {
					String to = fullFavContact.getExtensionWithDomain();
					String buddyDisplayName = fullFavContact.getDisplayNameForUI();
					// An empty extension shows a toast instead of starting a session.
					if (!TextUtils.isEmpty(to)) {
						ImSession session = mMainActivity
								.getUIController()
								.getImUICBase()
								.getUICtrlEvents()
								.startImSession(
										account.getStr(EAccSetting.Nickname),
										to,
										ImSession.ESessionType.eIM);
						if (session != null) {
							session.setNickname(buddyDisplayName);
							session.setContactId(fullFavContact.getId());
							mMainActivity.getUIController().getImUICBase()
									.getUICtrlEvents().setLastIMSession(session);
							mMainActivity.getScreenManager().showScreen(
									EScreenContainer.DetailsScreen,
									EScreen.ImConversationScreen);
						}
					} else {
						CustomToast.makeCustText(mMainActivity,
								R.string.tNoExtensionSelected, 1).show();
					}
				} else {
					CustomToast.makeCustText(mMainActivity,
							R.string.tNoAccountActive, 1).show();
				}
			}

			break;
		}

		case MENU_ITEM_SEND_SMS: {
			// SMS sessions go through the primary account to a fixed session address, with the
			// contact id and display name attached so the SMS screen knows the recipient.
			mContactIdSelected = id;
			Account selectedAccount = mMainActivity.getUIController()
					.getAccountsUICBase().getUICtrlEvents().getPrimaryAccount();
			if (selectedAccount != null && selectedAccount.isRegistered()) {
				String selectedAccountId = selectedAccount
						.getStr(EAccSetting.Nickname);
				String toJID = "#SMS_SESSION#";

				ImSession session = mMainActivity.getUIController()
						.getImUICBase().getUICtrlEvents()
						.startImSession(selectedAccountId, toJID, ImSession.ESessionType.eSMS);

				if (session != null) {
					String contactName = mContactsUIController
							.getDisplayName(mContactIdSelected);

					session.setContactId(mContactIdSelected);
					session.setNickname(contactName);
					mMainActivity.getUIController().getImUICBase()
							.getUICtrlEvents().setLastIMSession(session);
					mMainActivity.getScreenManager().showScreen(
							EScreenContainer.DetailsScreen, EScreen.ImSmsScreen);
				}
			} else {
				CustomToast.makeCustText(
						mMainActivity, 
						LocalString.getStr(R.string.tNoBuddiesToastAccountsSMS), 
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		// Unknown item ids return false so other handlers may process the click.
		default:
			result = false;
			break;
		}

		return result;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfoIn) {
		Log.d(LOG_TAG, "onCreateContextMenu!");

		// Menu info that is not adapter-based is logged and no menu is built.
		AdapterView.AdapterContextMenuInfo menuInfo;
		try {
			menuInfo = (AdapterView.AdapterContextMenuInfo) menuInfoIn;
		} catch (ClassCastException e) {
			Log.e(LOG_TAG, "bad menuInfoIn", e);
			return;
		}
		// The same one-row offset as onItemClick maps the pressed position to the favourites
		// entry.
		ContactFullInfo fullFavContact = mContactsUIController.getFullContactData(mFavouriteList.get(
				menuInfo.position - 1).getId());
		boolean isContact = fullFavContact != null;
		String phoneNumber = isContact ? fullFavContact.getExtension() : "";
		menu.setHeaderTitle(mMainActivity.getString(R.string.cl_context_header));

		// add the menu items to the menu
		menu.add(Menu.NONE, MENU_ITEM_VIEW_CONTACT, 0,
				mMainActivity.getString(R.string.cl_context_view)).setOnMenuItemClickListener(this);
		menu.add(Menu.NONE, MENU_ITEM_EDIT_CONTACT, 0,
				mMainActivity.getString(R.string.cl_context_edit)).setOnMenuItemClickListener(this);
		// Removal is offered only when the full contact could be loaded.
		if (isContact) {
			menu.add(Menu.NONE, MENU_ITEM_REMOVE_FAVOURITE, 0,
					mMainActivity.getString(R.string.cl_context_remove)).setOnMenuItemClickListener(
					this);
		}

		// Both SMS and IM entries require the IMPS feature; SMS also needs the SMS setting and at
		// least one active SIP account with SMS enabled.
		if (mSettingsUIController
				.checkAppFeature(ESetting.FeatureImps)) {
			if (mSettingsUIController.getBool(
					ESetting.Sms)) {
				if (fullFavContact != null
						&& !mMainActivity
								.getUIController().getAccountsUICBase()
								.getUICtrlEvents().getActiveAccountsWithEnabledSMS(
								EAccountType.Sip).isEmpty()) {
					menu.add(Menu.NONE, MENU_ITEM_SEND_SMS, 0,
							mMainActivity.getString(R.string.cl_context_send_sms)).setOnMenuItemClickListener(
							this);
				}
			}

			if (mSettingsUIController.getBool(
					ESetting.ImPresence)) {
				// IM is offered only when the presence setting is on and the contact has an
				// extension.
				if (isContact && !TextUtils.isEmpty(phoneNumber)) {
					menu.add(Menu.NONE, MENU_ITEM_SEND_IM, 0,
							mMainActivity.getString(R.string.tBuddySendIM)).setOnMenuItemClickListener(
							this);
				}
			}

		}
	}

	/**
	 * Builds a non-cancelable confirm dialog: Yes clears the favourite flag, saves it, then
	 * refreshes rows and empty view with the current search text; No just closes it.
	 */
	private AlertDialog createDeleteContactDialog(final int conId, 
			int position) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		builder.setMessage(
				mMainActivity.getString(R.string.tAreYouSureDialogFavourites))
				.setCancelable(false)
				.setPositiveButton(mMainActivity.getString(R.string.tYes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ContactFullInfo loContact = mContactsUIController.getFullContactData(conId);
								if (loContact != null) {
									loContact.setFavourite(false);
									mContactsUIController.saveFavorite(loContact);
								}
								String filter = mFavouriteListScreen.getSearchBox() != null
										? mFavouriteListScreen.getSearchBox().getText().toString() : "";
								refreshData(filter);
								mFavouriteListScreen.refreshEmptyView(filter);
							}
						})
				.setNegativeButton(mMainActivity.getString(R.string.tNo),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

		AlertDialog alert = builder.create();

		return alert;
	}

}
