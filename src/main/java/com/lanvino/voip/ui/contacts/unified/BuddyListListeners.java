/*
 * Handles taps, long presses and option-dialog choices for a recycler list of buddies. A tap opens
 * the vCard screen for an XMPP buddy, or the linked contact's details for a SIP buddy. A long
 * press builds a context menu whose entries depend on the IM presence setting and the buddy type.
 * It records each entry's position in index fields and keeps the buddy's key. The dialog's click
 * callback then looks the buddy up again by that key and acts on whichever index matches.
 * dismissDialogs closes the options dialog or the delete confirmation if either is showing.
 */
package com.lanvino.voip.ui.contacts.unified;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactsDB;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemLongClickListener;
import com.lanvino.common.uireusable.adapters.BuddyListAdapter;
import com.lanvino.common.uireusable.datatypes.IBuddyListItem;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;
import java.util.List;

public class BuddyListListeners implements OnRecyclerItemClickListener,
		OnRecyclerItemLongClickListener, DialogInterface.OnClickListener {

	private static final String TAG = BuddyListListeners.class.getSimpleName();

	private final AbstractRecyclerAdapter<IBuddyListItem, BuddyListAdapter.BuddyViewHolder> mAdapter;
	private final MainActivity mMainActivity;

	/**
	 * Position of each option in the current options dialog. resetPositions sets every one to -2,
	 * a value no dialog item index can equal, so options left out of the menu never match in
	 * onClick.
	 */
	private int mSendIm, mRemove, mShowVCard, mUnblock, mView, mEdit;
	/**
	 * Key of the buddy the open menu was built for. onClick reads it and then clears it, so only
	 * the first choice made from a menu is acted on.
	 */
	private String mBuddyKeyForMenu;
	private AlertDialog mDeleteDialog;
	private android.support.v7.app.AlertDialog mOptionsDialog;

	public BuddyListListeners(MainActivity mainActivity, AbstractRecyclerAdapter<IBuddyListItem, BuddyListAdapter.BuddyViewHolder> adapter) {
		this.mMainActivity = mainActivity;
		this.mAdapter = adapter;
	}

	@Override
	public void onItemClick(View item, int index) {
		// Both are final and set only in the constructor, so this guard catches a listener built
		// with null arguments.
		if (mAdapter == null || mMainActivity == null) {
			Log.w(TAG, String.format("Cannot perform buddy click. "
					+ "Adapter is %s, activity is %s",
					(mAdapter == null ? "null" : "not null"),
					(mMainActivity == null ? "null" : "not null")));
			return;
		}

		// Only negative indexes are rejected here; an index past the end is left to the data
		// provider.
		if (index < 0) {
			Log.w(TAG, "onItemClick - invalid list item index " + index);
			return;
		}
		Buddy buddy = mAdapter.getDataProvider().getItemAt(index).getBuddy();
				
		// Buddy types other than XMPP and SIP are ignored on tap.
		if (buddy.getBuddyType() == Buddy.EBuddyType.XMPP) {
            // The buddy is handed to the buddy controller before the screen is shown, so the vCard
            // screen has something to display.
            mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents().setBuddyForDisplay(buddy);
			mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);			
		} else if (buddy.getBuddyType() == Buddy.EBuddyType.SIP) {
			openSipBuddy(buddy);
		}
	}

	/**
	 * Casts without checking, so callers must pass only SIP buddies. A contact id of zero or less
	 * is treated as having no linked contact.
	 */
	private void openSipBuddy(Buddy buddy) {
		int contactId = ((SipBuddy) buddy).getContactId();
		
		if (contactId > 0) {
			IContactsUICtrlEvents contactsUiController = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
			ContactFullInfo contactData = contactsUiController.getFullContactData(contactId);
			contactsUiController.setContactForScreens(contactData);		
	       
	        // The key pairs the ViewContacts screen id with the Buddy view type, so the details
	        // screen opens in its buddy mode rather than the plain contact view.
	        ScreenStateStorage.ScreenKey screenKey = new ScreenStateStorage.ScreenKey(EScreen.ViewContacts.getScreenID(), 
			                                                                     ContactDetailsScreen.ContactViewScreenType.Buddy);
	        mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, screenKey, true);
		} else {
			Log.w(TAG, "Contact ID for " + buddy.getImAddress() + " is null!");
		}
	}

	@Override
	public void onItemLongClick(View item, int index) {
		// Keeps a second long press from stacking another menu or overwriting the stored key and
		// indexes while one is open.
		if (mOptionsDialog != null && mOptionsDialog.isShowing()) {
			return;
		}

		// Clears indexes left over from the previous menu, since this menu may leave some options
		// out.
		resetPositions();
		List<String> listOfItems = new ArrayList<String>();

		Buddy buddy = mAdapter.getDataProvider().getItemAt(index).getBuddy();
		// Stores only the key; onClick fetches the buddy again, which also catches a buddy removed
		// while the menu was open.
		mBuddyKeyForMenu = ImpsUtils.getBuddyKey(buddy);

		// The ImPresence setting gates both the Send IM and the Unblock entries.
		boolean isImps = mMainActivity.getUIController()
				.getSettingsUICBase().getUICtrlEvents()
				.getBool(ESetting.ImPresence);

		// Example: with IM presence on and a non-team SIP buddy, Send IM gets 0, Remove 1, View 2
		// and Edit 3, while ShowVCard and Unblock stay at -2.
		if (isImps) {
			listOfItems.add(LocalString.getStr(R.string.tBuddySendIM));
			mSendIm = listOfItems.size() - 1;
		}
		// Team buddies never get a Remove entry.
		if (!buddy.isTeamBuddy()) {
			listOfItems.add(LocalString.getStr(R.string.tBuddyRemove));
			mRemove = listOfItems.size() - 1;
		}

		if (buddy.getBuddyType() == Buddy.EBuddyType.XMPP) {
			listOfItems.add(LocalString.getStr(R.string.tShowVCardView));
			mShowVCard = listOfItems.size() - 1;

			// Unblock is offered only when the buddy's presence status is blocked.
			if (isImps
					&& buddy.getPresence().getStatus() == Presence.EPresenceStatus.eBlocked) {
				listOfItems.add(LocalString.getStr(R.string.tBuddyUnblock));
				mUnblock = listOfItems.size() - 1;
			}
		} else if (buddy.getBuddyType() == Buddy.EBuddyType.SIP) {
			listOfItems.add(LocalString.getStr(R.string.cl_context_view));
			mView = listOfItems.size() - 1;

			listOfItems.add(LocalString.getStr(R.string.tBuddyEdit));
			mEdit = listOfItems.size() - 1;
		}

		// setItems needs an array, so the list is copied in order, keeping the positions recorded
		// above.
		CharSequence[] items = new CharSequence[listOfItems.size()];
		int i=0;
		for(String dialogItem : listOfItems) {
			items[i] = dialogItem;
			i++;
		}

		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(mMainActivity);
		builder.setTitle(buddy.getDisplayName());
		// This object is the item listener, so onClick receives the tapped item's position as
		// which.
		builder.setItems(items, this);
		mOptionsDialog = builder.create();
		mOptionsDialog.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Null when the choice for this menu has already been handled.
		if (mBuddyKeyForMenu == null)
			return;

		IBuddyUICtrlEvents buddyUiController = mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents();
		IContactsUICtrlEvents contactsUiController = mMainActivity.getUIController().getContactsUICBase().getUICtrlEvents();
		IImUICtrlEvents imUiController = mMainActivity.getUIController().getImUICBase().getUICtrlEvents();

		String buddyKey = mBuddyKeyForMenu;
		Buddy buddy = buddyUiController.getBuddy(buddyKey);
		// Cleared before the null check, so a stale key is not reused even when the lookup fails.
		mBuddyKeyForMenu = null;
		if (buddy == null) {
			Log.w(TAG, "onMenuItemClick, no buddy for buddy key: " + buddyKey);
			return;
		}

		// The recorded indexes are distinct and the unused ones are -2, so at most one branch
		// matches a given item.
		if (which == mView) {
			if (buddy instanceof SipBuddy) {
				SipBuddy loSipBuddy = (SipBuddy) buddy;
				ContactFullInfo loContact = contactsUiController.getFullContactData(loSipBuddy.getContactId());
				contactsUiController.setContactForScreens(loContact);

				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ViewContacts);
			}
		} else if (which == mSendIm) {
			// The session is first started with the buddy's own account and address. Only the
			// non-SIP branch below goes on to use this result.
			ImSession imSession = imUiController.startImSession(buddy.getAccount(), buddy.getImAddress(),
																ImSession.ESessionType.eIM);
			if (buddy.getBuddyType() == Buddy.EBuddyType.SIP) {
				String account = buddy.getAccount();

				Account lAccount = mMainActivity.getUIController().getAccountsUICBase().getUICtrlEvents().getAccount(account);
				SipBuddy buddy1 = (SipBuddy) buddy;
				ContactFullInfo contact = contactsUiController.getFullContactData(buddy1.getContactId());

				// Fallback: if the buddy's account is missing, unregistered or lacks IM presence,
				// and the contact has a domain, the first active IM account for that domain is
				// used instead.
				if ((lAccount == null || lAccount.isRegistered() == false || lAccount.getBool(EAccSetting.IsIMPresence) == false)
						&& (contact != null && contact.getDomain() != null)) {
					List<Account> accountsForDomain = mMainActivity.getUIController()
								.getAccountsUICBase().getUICtrlEvents().getActiveImAccountsForDomain(contact.getDomain());
					if (accountsForDomain.size() != 0)
						lAccount = accountsForDomain.get(0);
				}

				// From here on the chosen account must be registered with IM presence enabled.
				if (contact != null && lAccount != null && lAccount.isRegistered()
						&& lAccount.getBool(EAccSetting.IsIMPresence)) {
					String lsExtension = contact.getExtensionWithDomain();
					String lsDisplayName = contact.getDisplayNameForUI();
					if (!TextUtils.isEmpty(lsExtension)) {
						// For SIP, a separate session is started with the account's Nickname
						// setting and the contact's extension with domain as the address.
						ImSession lImSession = mMainActivity.getUIController().getImUICBase().getUICtrlEvents()
								.startImSession(lAccount.getStr(EAccSetting.Nickname),
										lsExtension, ImSession.ESessionType.eIM);
						if (lImSession != null) {
							// The display name and contact id are attached before the session
							// becomes the last session and the conversation screen opens.
							lImSession.setNickname(lsDisplayName);
							lImSession.setContactId(contact.getId());
							//Set it also as last session
							mMainActivity.getUIController().getImUICBase()
									.getUICtrlEvents().setLastIMSession(lImSession);

							mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
									EScreen.ImConversationScreen);
						}
					} else {
						CustomToast.makeCustText(mMainActivity,
								R.string.tNoExtensionSelected, Toast.LENGTH_LONG).show();
					}
				} else {
					// Also shown when the contact data itself could not be loaded.
					CustomToast.makeCustText(mMainActivity,
							R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
				}
			} else {
				// A null session from the start call leads to the no-active-account toast.
				if (imSession != null) {
					imSession.setNickname(buddy.getDisplayName());
					imUiController.setLastIMSession(imSession);
					mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
							EScreen.ImConversationScreen);
				} else {
					CustomToast.makeCustText(Utils.getContext(),
							R.string.tNoAccountActive,
							Toast.LENGTH_LONG).show();
				}
			}

		} else if (which == mRemove) {
			// An XMPP buddy is removed at once. A SIP buddy gets a confirmation first, because
			// removing it also deletes the contact's extension.
			if (buddy.getBuddyType() == Buddy.EBuddyType.XMPP) {
				buddyUiController.removeBuddy(buddy.getAccount(), buddy.getImAddress());
			} else {
				SipBuddy loSipBuddy = (SipBuddy) buddy;
				mDeleteDialog = createDeleteContactDialog(loSipBuddy.getContactId());
				mDeleteDialog.show();
			}
		} else if (which == mEdit) {
			if (buddy instanceof SipBuddy) {
				SipBuddy loSipBuddy = (SipBuddy) buddy;
				ContactFullInfo loContact = contactsUiController.getFullContactData(loSipBuddy.getContactId());
				contactsUiController.setContactForScreens(loContact);

				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
						EScreen.ContactEditScreen);
			}
		} else if (which == mShowVCard) {
			if (buddy instanceof XmppBuddy) {
				buddyUiController.setBuddyForDisplay(buddy);
				mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen,
						EScreen.eViewVCard);
			}
		} else if (which == mUnblock) {
			if (buddy instanceof XmppBuddy) {
				// Unblocking is done by adding the buddy again as an XMPP buddy, with the same
				// account, address and display name.
				buddyUiController.addNewBuddyWithName(buddy.getAccount(),
						buddy.getImAddress(),
						-1,
						buddy.getDisplayName(),
						"",
						EAccountType.Xmpp);
			}
		}
	}

	/**
	 * Builds a confirmation that cannot be cancelled. On Yes, ContactsDB supplies the contact's
	 * extension with domain and its account. The buddy is removed under them and then the
	 * extension is deleted. If no extension is stored, nothing changes.
	 */
	private AlertDialog createDeleteContactDialog(final int aContactId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mMainActivity);
		builder.setMessage(LocalString.getStr(R.string.tAreYouSureDialog))
				.setCancelable(false)
				.setPositiveButton(
						LocalString.getStr(R.string.tYes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface aDialog, int aId) {
								String lsImAddress = ContactsDB.get().getExtensionWithDomainForUser(aContactId);
								if (lsImAddress != null) {
									String lsAccount = ContactsDB.get().getAccountForUser(aContactId);
									mMainActivity.getUIController().getBuddyUICBase().getUICtrlEvents()
											.removeBuddy(lsAccount, lsImAddress);
									ContactsDB.get().deleteExtension(aContactId);
								}
							}
						})
				.setNegativeButton(LocalString.getStr(R.string.tNo),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface aDialog, int aId) {
								aDialog.cancel();
							}
						});

		return builder.create();
	}

	private void resetPositions() {
		mRemove = mSendIm = mShowVCard = mUnblock = mView = mEdit = -2;
	}

	/**
	 * Lets the owner close whichever of the two dialogs is showing. The stored buddy key is left
	 * as it is.
	 */
	public void dismissDialogs() {
		if(mDeleteDialog != null && mDeleteDialog.isShowing()) {
			mDeleteDialog.dismiss();
		}
		if(mOptionsDialog != null && mOptionsDialog.isShowing()) {
			mOptionsDialog.dismiss();
		}
	}
}
