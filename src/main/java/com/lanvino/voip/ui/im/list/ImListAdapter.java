/*
 * Adapter that fills a list of chat sessions (IM and SMS, one-to-one and group) and reacts to taps
 * and long-press menus on its rows. assignData copies and sorts the sessions, and getView binds
 * each row's avatar, presence icon, name, unread count and message preview, looking up buddy or
 * directory data for SIP sessions along the way. A long press stores the pressed session in
 * mImSessionForMenuOps. The menu handlers, the permission callback and the contact-picker callback
 * all act on that field, so they depend on onCreateContextMenu having run first. Actions that
 * write contacts first check WRITE_CONTACTS and, if it is missing, rerun the same handler from
 * onRequestPermissionsResult once it is granted.
 */
package com.lanvino.voip.ui.im.list;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.permission.IPermissionCallback;
import com.lanvino.common.permission.PermissionHandler;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.all.ContactDetailsScreen;
import com.lanvino.voip.ui.contacts.all.ContactEditScreen;
import com.lanvino.voip.ui.contacts.all.ContactPickerDialog;
import com.lanvino.voip.ui.contacts.base.interfaces.IContactPickerCallback;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.im.misc.IMBaseScreen;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;
import com.lanvino.voip.uicontroller.accounts.IAccountsUiCtrlActions;
import com.lanvino.voip.uicontroller.contact.buddy.IBuddyUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.genband.IGenbandContactUICtrlEvents;
import com.lanvino.voip.uicontroller.contact.local.IContactsUICtrlEvents;
import com.lanvino.voip.uicontroller.im.IImUICtrlEvents;
import com.lanvino.voip.uicontroller.phone.IPhoneUIEvents;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;
import com.lanvino.voip.uicontroller.statusbar.StatusMessage;
import com.lanvino.voip.util.GenbandUIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list adapter for IMs sessions.
 */
public class ImListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, IContactPickerCallback, IPermissionCallback
{
	private final static String LOG_TAG = ImListAdapter.class.getSimpleName();


	/**
	 * Menu item ids: onCreateContextMenu passes them to aMenu.add and onMenuItemClick switches on
	 * them, so each value must stay unique.
	 */
	private static final int MENU_ITEM_ADD_BUDDY = 1;
	private static final int MENU_ITEM_VIEW_VCARD = 2;
	private static final int MENU_ITEM_DELETE_SESSION = 3;
	private static final int MENU_ITEM_CALL_BUDDY = 4;
	private static final int MENU_ITEM_CALL_NUMBER = 5;
	private static final int MENU_ITEM_ADD_CONTACT = 6;
	private static final int MENU_ITEM_ADD_TO_EXISTING = 7;


	/**
	 * List of IMS sessions.
	 */
	private List<ImSession> mSessionList;

	/**
	 * IM screen owning this adapter.
	 */
	private IMBaseScreen mImScreen;

	/**
	 * Parent activity (used for translations and some system calls)
	 */
	private MainActivity mMainActivity;

	/**
	 * UI Controller object
	 */
	private IUIController mUIController;

	/**
	 * GenbandContact UI Controller
	 */
	private IUIBaseType.GenbandContact mGenbandController;

	/**
	 * Settings UI controller's actions
	 */
	private ISettingsUiCtrlActions mSettings;

	/**
	 * Buddy UI controller's events
	 */
	private IBuddyUICtrlEvents mBuddyEvents;

	private IImUICtrlEvents mIMController;
	private IContactsUICtrlEvents mContactCtrl;
	private IPhoneUIEvents mPhoneCtrl;
	/**
	 * Session whose context menu was opened last. It is set in onCreateContextMenu and read by
	 * onMenuItemClick, every handle* method, onExistingContactSelected and the permission result,
	 * and it is not cleared after use.
	 */
	private ImSession mImSessionForMenuOps;

    /**
     * Session of the row being bound. getView overwrites it for every row, so it only holds the
     * current row during a getView call.
     */
    private ImSession mImSession;


	/**
	 * Bitmap of the default avatar, decoded once and reused for every row whose session has no
	 * contact photo.
	 */
	private Bitmap mDefaultImageDrawable;

	/**
	 * Resolves every controller it needs from the owning screen's activity once, so the screen
	 * must already be attached to its MainActivity. The list starts empty until assignData is
	 * called.
	 */
	public ImListAdapter(IMBaseScreen aImScreen)
	{
		mImScreen = aImScreen;
		mMainActivity = mImScreen.getMainActivity();
		mUIController = mImScreen.getMainActivity().getUIController();

		mGenbandController = mUIController.getGenbandContactUICBase();

		mSettings = mUIController.getSettingsUICBase().getUICtrlEvents();
		mBuddyEvents = mUIController.getBuddyUICBase().getUICtrlEvents();
		mIMController = mUIController.getImUICBase().getUICtrlEvents();
		mContactCtrl = mUIController.getContactsUICBase().getUICtrlEvents();
		mPhoneCtrl = mUIController.getPhoneUICBase().getUICtrlEvents();

		mSessionList = new ArrayList<>();

		// The cast assumes default_avatar is a bitmap resource. A vector or other drawable type
		// would throw a ClassCastException here.
		mDefaultImageDrawable = ((BitmapDrawable)mMainActivity.getResources().getDrawable(R.drawable.default_avatar)).getBitmap();
	}

	/**
	 * Replaces the whole list with a copy of aData and sorts it newest first. It does not call
	 * notifyDataSetChanged, so the caller has to do that before the list redraws.
	 */
	public void assignData(Collection<ImSession> aData)
	{
		mSessionList.clear();
		mSessionList.addAll(aData);
		Collections.sort(mSessionList, new Comparator<ImSession>()
		{
			@Override
			public int compare(ImSession aImSession1, ImSession aImSession2)
			{
				// Sessions with a last-message date come before those without one, and dated
				// sessions are ordered by descending date. For example, 10:00, null, 12:00 sorts
				// to 12:00, 10:00, null, and two undated sessions compare equal.
				int liReturnValue = 0;
				if(aImSession1.getLastMessageDate() != null && aImSession2.getLastMessageDate() == null)
					liReturnValue = -1;
				else if(aImSession1.getLastMessageDate() == null && aImSession2.getLastMessageDate() != null)
					liReturnValue = 1;
				else if(aImSession1.getLastMessageDate() != null)
					liReturnValue = aImSession1.getLastMessageDate().compareTo(aImSession2.getLastMessageDate()) * -1;
				return liReturnValue;
			}
		});
	}

	@Override
	public int getCount()
	{
		return mSessionList.size();
	}

	@Override
	public Object getItem(int aPosition)
	{
		return mSessionList.get(aPosition);
	}

	@Override
	public long getItemId(int aPosition)
	{
		// The id is just the position, so it is not stable when assignData reorders the list.
		return aPosition;
	}

	/**
	 * Recycles the row view and its ImSessionItemWrapper holder, then binds all fields from the
	 * session. For SIP sessions it also writes a fresh presence back into the session object,
	 * which onCreateContextMenu and other readers will see later.
	 */
	@Override
	public View getView(int aPosition, View aView, ViewGroup aParent)
	{
		View lRow = aView;
		ImSessionItemWrapper lItem;
		// A new row is inflated only when the list has no view to recycle. The holder is stored as
		// the tag so that later calls can skip the view lookups.
		if (lRow == null)
		{
			LayoutInflater lInflater = (LayoutInflater) mMainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			lRow = lInflater.inflate(R.layout.im_session_item, aParent, false);
			lItem = new ImSessionItemWrapper(lRow);
			lRow.setTag(lItem);
		}
		else
		{
			lItem = (ImSessionItemWrapper) lRow.getTag();
		}
        mImSession = mSessionList.get(aPosition);

        // JOYN ICON INVISIBLE BY DEFAULT
        lItem.getJoynIcon().setVisibility(View.GONE);

		// Only SIP sessions get their presence refreshed here. Other account types keep whatever
		// presence the session already holds.
		if (mImSession.getAccountType() == EAccountType.Sip)
		{
			SipBuddy lBuddy = (SipBuddy) mBuddyEvents.getBuddy(mImSession);
			if (lBuddy != null)
			{
				mImSession.setPresence(lBuddy.getPresence());
                // Add check for joyn icon
                if( mSettings.getBool(ESetting.FeatureRCS) &&
                        mImSession.getSessionType() == ImSession.ESessionType.eIM && mBuddyEvents.isBuddyRcsCapable(lBuddy)) {
                    lItem.getJoynIcon().setVisibility(View.VISIBLE);
                }
			}
			else if (mSettings.genbandEnabled())
			{
				// Directory lookup by remote address first, then by user part if that finds
				// nothing. Only the first match is used.
				List<GenbandContactDataObject> contacts = mGenbandController.getUICtrlEvents().getContactByNumber(mImSession.getRemoteAddress(), mImSession.getAccountId());
				if (contacts.isEmpty())
					contacts = mGenbandController.getUICtrlEvents().getContactByNumber(mImSession.getUser(), mImSession.getAccountId());
				if (!contacts.isEmpty())
				{
					GenbandContactDataObject contact = contacts.get(0);
					// The contact's photo is copied into its presence image before that presence
					// is attached to the session.
					if (contact.getPresence() != null)
						contact.getPresence().setImage(contact.getPhotoBitmap(null));
					mImSession.setPresence(contact.getPresence());
				}
				else
				{
					Log.w("There is no Genband friend with address " + mImSession.getRemoteAddress());
					// No directory match: an existing presence is marked unknown rather than
					// dropped. A null presence stays null.
					Presence presence = mImSession.getPresence();
					if (presence != null)
						presence.setStatus(Presence.EPresenceStatus.eUnknown);
					mImSession.setPresence(presence);
				}
			}
			else
			{
				// No buddy and the directory is off, so the presence status is marked unknown in
				// the same way.
				Presence presence = mImSession.getPresence();
				if (presence != null)
					presence.setStatus(Presence.EPresenceStatus.eUnknown);
				mImSession.setPresence(presence);
			}
		}

		//contact image
		ImageView contactImage = (ImageView) lRow.findViewById(R.id.im_session_item_ivContactImage);
		// Group chats always get the group avatar, whatever photo the session holds.
		if (mImSession.getMUCRoom() != null)
			contactImage.setImageDrawable(mMainActivity.getResources().getDrawable(R.drawable.groupchat_avatar));
		else if (mImSession.getContactPhoto() == null)
			contactImage.setImageBitmap(mDefaultImageDrawable);
		else
			contactImage.setImageBitmap(mImSession.getContactPhoto());


		//unread messages
		int liUnreadmessagesCount = mImSession.getNumberOfUnreadMessages();
		// The badge shows the exact count and is hidden at zero. The same count later decides bold
		// or normal text.
		if(liUnreadmessagesCount > 0)
		{
			lItem.getUnreadMessages().setText(String.valueOf(liUnreadmessagesCount));
			lItem.getUnreadMessages().setVisibility(View.VISIBLE);
		}
		else
			lItem.getUnreadMessages().setVisibility(View.GONE);


		//presence
		Drawable statusDrawable;
		// SMS rows always show the SMS icon. For IM rows the presence icon is shown only when
		// GenbandUIUtil.showPresenceStatus allows it, and otherwise the icon is cleared by passing
		// null.
		if(mImSession.getSessionType() == ImSession.ESessionType.eSMS)
			statusDrawable = mMainActivity.getResources().getDrawable(R.drawable.im_sms_icon);
		else
		{
			Presence lPresence = mImSession.getPresence();
			if (GenbandUIUtil.showPresenceStatus(lPresence))
			{
				// Falls back to the unknown-status icon when the presence or its status is null.
				int liDrawableStatusIcon = Presence.EPresenceStatus.eUnknown.getIconResourceId();
				if (lPresence != null)
				{
					Presence.EPresenceStatus lStatus = lPresence.getStatus();
					if (lStatus != null)
						liDrawableStatusIcon = lStatus.getIconResourceId();
				}
				statusDrawable = mMainActivity.getResources().getDrawable(liDrawableStatusIcon);
			}
			else
				statusDrawable = null;

			//group status
			if(mImSession.getMUCRoom() != null)
			{
				// For group chats the group icon replaces any presence icon. It shows as available
				// only when the room is both created on the server and active.
				if(mImSession.getMUCRoomCreatedOnServer() && mImSession.getMUCRoomActive())
					statusDrawable = mMainActivity.getResources().getDrawable(R.drawable.icon_group_available);
				else
					statusDrawable = mMainActivity.getResources().getDrawable(R.drawable.icon_group_disabled);
			}
		}

		// Always set, even to null, so a recycled row never keeps the previous session's icon.
		lItem.getContactPresence().setImageDrawable(statusDrawable);

		//contact name
		if(mImSession.getMUCRoom() == null)
		{
			// One-to-one chats split the resolved display name into the first and last name views.
			String name = getCleanDisplayName(mImSession);
			changeGuiForFirstLastName(lItem.getContactFirstName(), lItem.getContactLastName(), name);
		}
		else
		{
			// Group chats put the short participant list in the first name view and hide the last
			// name view.
			String name = mImSession.getShortParticipantList();
			lItem.getContactFirstName().setVisibility(View.VISIBLE);
			lItem.getContactFirstName().setText(name);
			lItem.getContactLastName().setVisibility(View.GONE);
		}

		//last message
		CharSequence lcsLastMessageText;
		if(mImSession.getLastMessage() != null && mImSession.getLastMessage().getMessage() != null)
		{
			// The preview is capped at 50 characters: a 120-character message shows its first 50,
			// and a 12-character one shows in full. A missing message or message text gives an
			// empty preview.
			int previewLength = mImSession.getLastMessage().getMessage().length() > 50 ? 50 : mImSession.getLastMessage().getMessage().length();
			lcsLastMessageText = mImSession.getLastMessage().getMessage().substring(0, previewLength);
		}
		else
		{
			//Set Blank string
			lcsLastMessageText = "";
		}
		lItem.getLastMessageText().setText(lcsLastMessageText);
		lItem.getLastMessageDate().setText(mImSession.getLastMessageDateString());

		// Text appearance is set in both branches because recycled rows would otherwise keep the
		// bold style from an earlier unread session.
		if(liUnreadmessagesCount > 0)
		{
			lItem.getLastMessageText().setTextAppearance(mMainActivity, R.style.TextViewBoldFonts);
			lItem.getLastMessageDate().setTextAppearance(mMainActivity, R.style.TextViewBoldFonts);
		}
		else
		{
			lItem.getLastMessageText().setTextAppearance(mMainActivity, R.style.TextViewNormalFonts);
			lItem.getLastMessageDate().setTextAppearance(mMainActivity, R.style.TextViewNormalFonts);
		}
		return lRow;
	}

	/**
	 * Splits a display name at spaces into a first word and the rest. For example, "John Ronald
	 * Smith" shows "John" and "Ronald Smith". An empty part hides its view, and a name without a
	 * space fills only the first name view. Nothing is changed when a view or the name is null.
	 */
	private void changeGuiForFirstLastName(final TextView firstName, final TextView lastName, final String displayName) {
		if(firstName != null && lastName != null) {
			if(displayName != null) {
				if(displayName.contains(" ")) {
					// Repeated spaces produce empty tokens. "John  Smith" gives ["John", "",
					// "Smith"], which the trim calls below reduce to "John" and "Smith". A name
					// that is only spaces hides both views.
					final String[] splitName = displayName.trim().split(" ");
					String firstNameString = splitName[0].trim();
					String lastNameString = "";
					for(int i=1;  i < splitName.length; i++) {
						lastNameString = lastNameString + " " + splitName[i];
					}
					if(firstNameString.trim().isEmpty()) {
						firstName.setVisibility(View.GONE);
					} else {
						firstName.setText(firstNameString.trim());
						firstName.setVisibility(View.VISIBLE);
					}
					if(lastNameString.trim().isEmpty()) {
						lastName.setVisibility(View.GONE);
					} else {
						lastName.setText(lastNameString.trim());
						lastName.setVisibility(View.VISIBLE);
					}
				} else {
					// A single word goes entirely into the first name view.
					lastName.setVisibility(View.GONE);
					if(displayName.trim().isEmpty()) {
						firstName.setVisibility(View.GONE);
					} else {
						firstName.setText(displayName.trim());
						firstName.setVisibility(View.VISIBLE);
					}
				}
			}

		}
	}

	/**
	 * Resolves the name shown for a session. If the session has no contact id, it looks up the
	 * local contact by remote address and caches the contact id and nickname on the session. A
	 * found contact's display name wins. Otherwise, for an uncontacted SIP session, the nickname
	 * is passed through the phone controller's number formatting.
	 */
	private String getCleanDisplayName(ImSession imSession) {
		int cID = imSession.getContactId();
		String contactName = imSession.getNickname();
		String dispName = null;

		// Any negative id counts as unresolved. The lookup result is written back so that later
		// calls skip the search.
		if (cID <= -1) {
			//search contact id in contacts
			cID = mContactCtrl.getContactIdByNumber(imSession.getRemoteAddress());
			if (cID > -1) {
				//and set display name
				dispName = mContactCtrl.getDisplayName(cID);
				imSession.setContactId(cID);
			}
			if (!TextUtils.isEmpty(dispName)) {
				imSession.setNickname(dispName);
			}
		}

		// Checks the session's contact id after the possible update above, so a contact just found
		// is not formatted as a number.
		if (imSession.getContactId() < 0 && imSession.getAccount().getType() == EAccountType.Sip) {
			//no contact found, show the formatted number
			contactName = mPhoneCtrl.getFormattedNumber(contactName, false);
		}

		// A contact name found in this call overrides the nickname or formatted number.
		if(!TextUtils.isEmpty(dispName)) {
			contactName = dispName;
		}
		return contactName;
	}

	/**
	 * Tapping a row opens the conversation for that session in the details container.
	 */
	@Override
	public void onItemClick(AdapterView<?> aAdapter, View aView, int aPosition, long aRowId)
	{
		Log.d(LOG_TAG, "Clicked item View:" + aView.getId()  + " on position: " + aPosition + " rowID: " + aRowId);
		ImSession lImSession = mSessionList.get(aPosition);
		// The selection is stored with the IM controller before the screen is shown, so the
		// session is already set when the conversation screen opens.
		mIMController.setLastIMSession(lImSession);//User Selected active IM session - Save it
		mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen, false);


	}

	/**
	 * Builds the long-press menu for the pressed row. Which items appear depends on account type,
	 * group or one-to-one chat, session type (IM or SMS), whether directory lookups are on, and
	 * whether the remote party is a known buddy or contact. The delete item is added last, subject
	 * to a GUI visibility setting.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo lAdapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Every later menu action reads this field, so it must be set before any item is added.
        mImSessionForMenuOps = mSessionList.get(lAdapterInfo.position);

		// The group participant names replace the header set just above for group sessions.
		// getCleanDisplayName still runs first and may cache a contact id on the session.
		aMenu.setHeaderTitle(getCleanDisplayName(mImSessionForMenuOps));

		if(mImSessionForMenuOps.getMUCRoom() != null)
			aMenu.setHeaderTitle(mImSessionForMenuOps.getParticipantNames());

		// XMPP group chats get no items here, only the optional delete item.
		if(mImSessionForMenuOps.getAccountType() == EAccountType.Xmpp)
		{
			if(mImSessionForMenuOps.getMUCRoom() == null)
			{
				String address = mImSessionForMenuOps.getRemoteAddress();
				String accId = mImSessionForMenuOps.getAccountId();

				// An existing buddy offers View vCard. Otherwise Add Buddy is offered only when
				// the session's account exists and is registered.
				boolean isBuddyAvailable = mBuddyEvents.getBuddy(address, accId) != null;

				Account acc = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(accId);
				boolean isAccRegistered = (acc != null && acc.isRegistered());

				if(isBuddyAvailable)
				{
					aMenu.add(0, MENU_ITEM_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).
							setOnMenuItemClickListener(this);
				} else if(isAccRegistered)
				{
					aMenu.add(0, MENU_ITEM_ADD_BUDDY, 0, LocalString.getStr(R.string.tAddBuddy)).
							setOnMenuItemClickListener(this);
				}

			}
		}
		else
		{
			// SIP or other non-XMPP sessions: the directory branch applies only when directory
			// lookups are enabled and a directory controller exists.
			boolean lbGenbandEnabled = mSettings.genbandEnabled();
			if (lbGenbandEnabled && mGenbandController != null)
			{
				List<GenbandContactDataObject> listGenbandContact = mGenbandController.getUICtrlEvents().
						getContactByNumber(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());
				// Same two-step lookup as in getView: by address first, then by user part.
				if (listGenbandContact.isEmpty() )
					listGenbandContact = mGenbandController.getUICtrlEvents().
					getContactByNumber(mImSessionForMenuOps.getUser(), mImSessionForMenuOps.getAccountId());

				boolean genbandContactExists = false;
				// The contact counts as existing only when the list is non-null, non-empty and its
				// first entry is non-null.
				if (listGenbandContact==null || listGenbandContact.isEmpty())
					genbandContactExists = false;
				else
					genbandContactExists = listGenbandContact.get(0)!=null;

				// IM with a directory contact offers View vCard and Call Buddy. Without one it
				// offers Add to Existing, Add Buddy and Call Number.
				if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM)
				{
					if(genbandContactExists)
					{
						aMenu.add(0, MENU_ITEM_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
						aMenu.add(0, MENU_ITEM_CALL_BUDDY, 0, LocalString.getStr(R.string.tCallBuddy)).setOnMenuItemClickListener(this);
					}
					else
					{
						aMenu.add(0, MENU_ITEM_ADD_TO_EXISTING, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).
								setOnMenuItemClickListener(this);
						aMenu.add(0, MENU_ITEM_ADD_BUDDY, 0, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
						aMenu.add(0, MENU_ITEM_CALL_NUMBER, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);

					}
				}
				else if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS)
				{
					// For SMS, a local contact id or a directory match counts as known. Call
					// Number is added in both cases.
					int cid = mImSessionForMenuOps.getContactId();
					if (cid > -1 || genbandContactExists)
						//known contact
						aMenu.add(0, MENU_ITEM_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
					else
					{
						//unknown contact
						aMenu.add(0, MENU_ITEM_ADD_CONTACT, 0, LocalString.getStr(R.string.menu_add_contact)).setOnMenuItemClickListener(this);
						aMenu.add(0, MENU_ITEM_ADD_TO_EXISTING, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).
								setOnMenuItemClickListener(this);
					}
					aMenu.add(0, MENU_ITEM_CALL_NUMBER, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);

				}
			}
			else
			{
				// Directory lookups are off, so the local buddy list and address book decide which
				// items appear.
				if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM)
				{
					SipBuddy lBuddy = (SipBuddy) mBuddyEvents.getBuddy(mImSessionForMenuOps);
					// A buddy counts only when its contact id is strictly positive, unlike the ">
					// -1" checks used for SMS sessions.
					if(lBuddy != null && lBuddy.getContactId() > 0)
					{
						aMenu.add(0, MENU_ITEM_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
						aMenu.add(0, MENU_ITEM_CALL_BUDDY, 0, LocalString.getStr(R.string.tCallBuddy)).setOnMenuItemClickListener(this);
					}
					else
					{
						// Add to Existing is offered only when the remote address matches no local
						// contact. Add Buddy and Call Number are always offered in this branch.
						int cid = mContactCtrl.getContactIdByNumber(mImSessionForMenuOps.getRemoteAddress());
						if(cid == -1)
						{
							aMenu.add(0, MENU_ITEM_ADD_TO_EXISTING, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).
									setOnMenuItemClickListener(this);
						}
						aMenu.add(0, MENU_ITEM_ADD_BUDDY, 0, LocalString.getStr(R.string.tAddBuddy)).setOnMenuItemClickListener(this);
						aMenu.add(0, MENU_ITEM_CALL_NUMBER, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
					}
				}
				else if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS)
				{
                    // The contact id cached on the session decides between View vCard and the two
                    // add options.
                    int cid = mImSessionForMenuOps.getContactId();
                    if(cid > -1)
                    {
                        aMenu.add(0, MENU_ITEM_VIEW_VCARD, 0, LocalString.getStr(R.string.tViewVCard)).setOnMenuItemClickListener(this);
                    }
                    else
                    {
                        aMenu.add(0, MENU_ITEM_ADD_CONTACT, 0, LocalString.getStr(R.string.menu_add_contact)).setOnMenuItemClickListener(this);
                        aMenu.add(0, MENU_ITEM_ADD_TO_EXISTING, 0, LocalString.getStr(R.string.updateExistingLogContactDetails)).
                                setOnMenuItemClickListener(this);
                    }
					aMenu.add(0, MENU_ITEM_CALL_NUMBER, 0, LocalString.getStr(R.string.tCallNumber)).setOnMenuItemClickListener(this);
				}
			}
		}

		// The delete label differs for SMS sessions.
		String lsDeleteString = LocalString.getStr(R.string.tDeleteImSession);
		if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS)
			lsDeleteString = LocalString.getStr(R.string.tDeleteSmsSession);

		// The delete item uses menu order 1 so it sorts after the order-0 items. It appears only
		// when the visibility setting for this key is exactly Enabled.
		EGuiVisibility guiVis = mSettings.getGuiVisibility(mSettings.getGuiKeyMap().getGuiKeyByName("DeleteSessionMenuItem"));
		if (guiVis != null && guiVis == EGuiVisibility.Enabled)
			aMenu.add(0, MENU_ITEM_DELETE_SESSION, 1, lsDeleteString).setOnMenuItemClickListener(this);
	}

	/**
	 * Dispatches the chosen item using the session stored by onCreateContextMenu. Actions that
	 * need WRITE_CONTACTS either run now or request the permission with a request code that
	 * onRequestPermissionsResult maps back to the same handler.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem aItem)
	{
		// Guards against a menu click arriving without a stored session. Returning false reports
		// the click as not handled.
		if(mImSessionForMenuOps == null)
		{
			// mImSessionForMenuOps can become null, nothing to act on
			Log.e(LOG_TAG, "onMenuItemClick - unexpected exception, mImSessionForMenuOps is null");
			return false;
		}

		switch (aItem.getItemId())
		{
			case MENU_ITEM_ADD_BUDDY:
			{
				if(mImSessionForMenuOps.getAccountType() == EAccountType.Xmpp)
					this.handleAddXMPPBuddy();
				else
				{
					// XMPP buddies need no contacts permission. Adding a SIP buddy writes a
					// contact, so it is gated on WRITE_CONTACTS.
					if (PermissionHandler.checkPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS))
						handleAddSIPBuddy();
					else
						PermissionHandler.requestPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_ADD_SIP_BUDDY, mMainActivity.getString(R.string.tPermissionContacts), this);
				}
				break;
			}
			case MENU_ITEM_VIEW_VCARD:
			{
				// For XMPP, the vCard opens only when the buddy is still found. Otherwise the
				// click does nothing.
				if(mImSessionForMenuOps.getAccountType() == EAccountType.Xmpp)
				{
					XmppBuddy lBuddy = (XmppBuddy) mBuddyEvents.getBuddy(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());
					if (lBuddy != null)
					{
						mBuddyEvents.setBuddyForDisplay(lBuddy);
						mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eViewVCard);
					}
				} else
				{
                    if (PermissionHandler.checkPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS))
						handleViewContact();
					else
						PermissionHandler.requestPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_VIEW_CONTACT, mMainActivity.getString(R.string.tPermissionContacts), this);

				}
				break;
			}
			// The list is redrawn only when the controller reports that the delete succeeded.
			case MENU_ITEM_DELETE_SESSION:
			{
				if (mIMController.deleteImSession(mImSessionForMenuOps))
					notifyDataSetChanged();
				break;
			}

			case MENU_ITEM_CALL_BUDDY:
			{
				String displayName = "";
				// Calls go out only for SIP sessions with a remote address. The display name comes
				// from the buddy, then the first directory match, and stays empty if neither is
				// found.
				if(mImSessionForMenuOps.getRemoteAddress() != null && mImSessionForMenuOps.getAccountType() == EAccountType.Sip)
				{
					Buddy lBuddy = mBuddyEvents.getBuddy(mImSessionForMenuOps);
					if (lBuddy != null)
					{
						displayName = lBuddy.getDisplayName();
					}
					else if (mSettings.genbandEnabled())
					{
						List<GenbandContactDataObject> contacts = mGenbandController.getUICtrlEvents().getContactByNumber(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());
						if (contacts.isEmpty())
							contacts = mGenbandController.getUICtrlEvents().getContactByNumber(mImSessionForMenuOps.getUser(), mImSessionForMenuOps.getAccountId());
						if (!contacts.isEmpty())
						{
							GenbandContactDataObject contact = contacts.get(0);
							displayName = contact.getDisplayName();
						}
						else
							Log.w("There is no Genband firend with address " + mImSessionForMenuOps.getRemoteAddress());
					}

						// If the call cannot be started, the phone controller's last error is
						// posted to the status bar.
						if (!mPhoneCtrl.call(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getNickname(), displayName))
						{
							BriaError lError = mPhoneCtrl.getLastError();
							mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
						}
					}
					break;
				}
			case MENU_ITEM_CALL_NUMBER:
			{
				// A null remote address becomes an empty string, so the prefix check below cannot
				// throw.
				String contact = "";
				if(mImSessionForMenuOps.getRemoteAddress() != null)
					contact = mImSessionForMenuOps.getRemoteAddress();
				// SMS session addresses may carry this marker prefix, which is removed before
				// dialing. For example, "#SMS_SESSION#5551234" dials "5551234".
				if (mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS && contact.startsWith("#SMS_SESSION#"))
				{
					contact = contact.substring("#SMS_SESSION#".length(), contact.length());
				}
				String nickname = "";
				if(mImSessionForMenuOps.getNickname() != null)
					nickname = mImSessionForMenuOps.getNickname();
				// Only SIP sessions are dialed. For other account types this item does nothing.
				if(mImSessionForMenuOps.getAccountType() == EAccountType.Sip)
					if (!mPhoneCtrl.call(contact, nickname))
					{
						BriaError lError = mPhoneCtrl.getLastError();
						mUIController.getStatusBarUICBase().getUICtrlEvents().sendNewMsg(new StatusMessage(lError, StatusMessage.EStatusMsgCategory.OTHER_CATEGORY));
					}
				break;
			}
			case MENU_ITEM_ADD_CONTACT:
			{
				if (PermissionHandler.checkPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS))
					handleAddContact();
				else
					PermissionHandler.requestPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_ADD_CONTACT, mMainActivity.getString(R.string.tPermissionContacts), this);

				break;
			}
			case MENU_ITEM_ADD_TO_EXISTING:
			{
				if (PermissionHandler.checkPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS))
					handleUpdateContact();
				else
					PermissionHandler.requestPermission(mMainActivity, Manifest.permission.WRITE_CONTACTS, GlobalConstants.CP_PERMISSION_UPDATE_CONTACT, mMainActivity.getString(R.string.tPermissionContacts), this);
				break;
			}
			default:
			{
				break;
			}
		}

		// Always returns false, so the click is never reported as consumed.
		return false;
	}

	/**
	 * Prepares a contact for the SIP remote party and opens the contact editor. The address is
	 * first matched to the ShowUriDomain setting, then reused if an existing contact already has
	 * that softphone number, or turned into a new contact otherwise.
	 */
	private void handleAddSIPBuddy() {
		boolean showUriDomain = mSettings.getBool(ESetting.ShowUriDomain);

		String number = mImSessionForMenuOps.getRemoteAddress();

		// Adds or strips the domain to match the setting. With ShowUriDomain on, "1001" becomes
		// "1001@" plus the session domain; with it off, "1001@host" becomes "1001".
		if(showUriDomain && !number.contains("@"))
		{
			number = number + "@" + mImSessionForMenuOps.getDomain();
		}
		else if(!showUriDomain && number.contains("@")) {
			number = number.substring(0, number.indexOf("@"));
		}

		boolean foundContact = false;

		// The found contact is reused only if one of its softphone numbers equals the normalized
		// address exactly. A contact matched on a different number is replaced by a new one.
		int cID = mContactCtrl.getContactIdByNumber(number);
		ContactFullInfo contact = mContactCtrl.getFullContactData(cID);
		// do not create duplicates
		if (contact != null) {
			// check if the same contact already exists
			for (PhoneNumber softphone : contact.getSoftphones())
				if (number.equals(softphone.getNumber())) {
					foundContact = true;
					break;
				}
		}

		//IF CONTACT IS FOUND UPDATE EXISTING
		if(foundContact){

			// The existing contact only has its extension and domain updated. Its phones are left
			// as they are.
			contact.setExtension(mImSessionForMenuOps.getUser());
			contact.setDomain(mImSessionForMenuOps.getDomain());

		}
		//IF CONTACT IS NOT THEN CREATE NEW ONE
		else{

			//create new contact

			// login type contact
			PhoneNumber softphone = new PhoneNumber();

			// The new contact gets a single phone entry with sub-type -999, the same sub-type
			// onExistingContactSelected uses for IM sessions.
			softphone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			softphone.setSubType(-999);
			softphone.setNumber(number);

			contact = new ContactFullInfo();

			contact.setExtension(mImSessionForMenuOps.getUser());
			contact.setDomain(mImSessionForMenuOps.getDomain());

			contact.setDisplayName(mImSessionForMenuOps.getRemoteName());
			contact.addPhone(softphone);
		}

		// The editor type follows the directory setting. It is stored in the contacts controller
		// and also used in the screen key, so both must match.
		ContactEditScreen.ContactEditScreenType type = mSettings.genbandEnabled() ?
				ContactEditScreen.ContactEditScreenType.GENBAND :
				ContactEditScreen.ContactEditScreenType.NORMAL;

		mContactCtrl.setContactType(type);
		mContactCtrl.setContactForScreens(contact);

		// The contact must be set on the controller before the screen is shown.
		ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), type);

		mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
	}

	/**
	 * Builds an XMPP buddy from the session and opens the add-buddy screen, or shows a toast when
	 * the session has no IM address.
	 */
	private void handleAddXMPPBuddy() {
        XmppBuddy xmppBuddy = new XmppBuddy();
        String displayName = mImSessionForMenuOps.getRemoteAddress();
        String domain = mImSessionForMenuOps.getDomain();

        if (displayName.contains("@"))
        {
            String[] tmpStrings = displayName.split("@");
            if (tmpStrings.length == 2)
            {
                displayName = tmpStrings[0];
                domain = tmpStrings[1];
            }
        }
        String accountId = mImSessionForMenuOps.getAccountId();
        Account account = mUIController.getAccountsUICBase().getUICtrlEvents().getAccount(accountId);

        // fall back to a usable XMPP account on the same domain
        if(account == null || !account.isRegistered() || !account.isEnabled())
        {
            // The first registered, enabled XMPP account on the same domain is chosen. If none
            // matches, the session's original account id is kept.
            for(Account tAccount : mUIController.getAccountsUICBase().getUICtrlEvents().getAccounts(EAccountType.Xmpp))
            {
                if(tAccount.getStr(EAccSetting.Domain).equals(domain) && tAccount.isRegistered() && tAccount.isEnabled())
                {
                    // The account id used for buddies is taken from the account's Nickname
                    // setting.
                    accountId = tAccount.getStr(EAccSetting.Nickname);
                    break;
                }
            }
        }

        xmppBuddy.setAccount(accountId);
        xmppBuddy.setDisplayName(displayName);
        xmppBuddy.setImAddress(mImSessionForMenuOps.getRemoteAddress());

        // The buddy's IM address is the session's full remote address, not the split name.
        if(!TextUtils.isEmpty(xmppBuddy.getImAddress()))
        {
            mBuddyEvents.setBuddyForDisplay(xmppBuddy);
            mMainActivity.getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.eAddXMPPBuddy);
        } else
            CustomToast.makeCustText(mMainActivity, R.string.tAddXMPPBuddyFailureEmpty, Toast.LENGTH_LONG).show();
    }

	/**
	 * Prefills a new contact with the session user as its number (sub-type 2) and the remote name,
	 * then opens the contact editor. Unlike handleAddSIPBuddy, it does not look for duplicates or
	 * set the controller's contact type.
	 */
	private void handleAddContact() {

		// login type contact
        PhoneNumber softphone = new PhoneNumber();

        softphone.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
        softphone.setSubType(2);
        softphone.setNumber(mImSessionForMenuOps.getUser());

		ContactFullInfo contact = new ContactFullInfo();

		contact.setDisplayName(mImSessionForMenuOps.getRemoteName());
		contact.addPhone(softphone);

		mContactCtrl.setContactForScreens(contact);

		// The screen key picks the directory or normal editor from the current setting.
		ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(),	mSettings.genbandEnabled() ?
				ContactEditScreen.ContactEditScreenType.GENBAND :
				ContactEditScreen.ContactEditScreenType.NORMAL);

		mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
	}

	/**
	 * Finds the contact to display and opens the contact details screen. Directory lookups are
	 * tried first when enabled, then the SIP buddy's contact for IM sessions or the session's
	 * contact id for SMS. If nothing is found, only an error is logged.
	 */
	private void handleViewContact() {
		ContactFullInfo contact = null;
		boolean isGenbandEnabled = mSettings.genbandEnabled();
		// If the remote address maps to a local contact, the session's own cached contact id is
		// used to load it. Otherwise the first directory match is converted into a full contact.
		if (isGenbandEnabled && mGenbandController != null)
		{
			int cid = mContactCtrl.getContactIdByNumber(mImSessionForMenuOps.getRemoteAddress());
			if (cid > -1)
				contact = mContactCtrl.getFullContactData(mImSessionForMenuOps.getContactId());
			else
			{
				List<GenbandContactDataObject> listGenbandContact = mGenbandController.getUICtrlEvents().
						getContactByNumber(mImSessionForMenuOps.getRemoteAddress(), mImSessionForMenuOps.getAccountId());
				if (listGenbandContact.isEmpty())
					listGenbandContact = mGenbandController.getUICtrlEvents().
							getContactByNumber(mImSessionForMenuOps.getUser(), mImSessionForMenuOps.getAccountId());
				if (!listGenbandContact.isEmpty())
				{
					GenbandContactDataObject genbandContact = listGenbandContact.get(0);
					contact = GenbandContactDataConversion.getFriendsContactFullInfo(genbandContact);
				}
			}
		}
		// Fallback when directory lookups are off or found nothing.
		if (contact==null)
		{
			if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM)
			{
				SipBuddy buddy = (SipBuddy) mBuddyEvents.getBuddy(mImSessionForMenuOps);
				if(buddy.getContactId() > 0)
				{
					contact = mContactCtrl.getFullContactData(buddy.getContactId());
				}
			}
			else
				if(mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eSMS)
				{
					contact = mContactCtrl.getFullContactData(mImSessionForMenuOps.getContactId());
				}
		}

		// The contact is set on the controller before the details screen is shown.
		if (contact != null)
		{
			mContactCtrl.setContactForScreens(contact);

			// The details screen type follows the directory setting, in the same way as the editor
			// type.
			ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(
					EScreen.ViewContacts.getScreenID(),
					(mSettings.genbandEnabled() ?
							ContactDetailsScreen.ContactViewScreenType.Genband :
							ContactDetailsScreen.ContactViewScreenType.Regular
					)
			);
			mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);

		}
		else
			Log.e(LOG_TAG, "Contact is NULL!!");


	}

	/**
	 * Opens the contact picker with this adapter as its callback, so the picked contact arrives in
	 * onExistingContactSelected.
	 */
	private void handleUpdateContact() {
		try
		{
			ContactPickerDialog dialog = new ContactPickerDialog(mMainActivity, this, null);
			mUIController.getDialogUICBase().getUICtrlEvents().show(dialog, true);
		} catch (Exception e)
		{
			// Any failure while showing the dialog is logged and rethrown as an unchecked
			// exception.
			Log.e(LOG_TAG, "caught exception #01");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds the stored session's user as a new phone entry on the picked contact and opens the
	 * editor prefilled with it. A null contact does nothing.
	 */
	@Override
	public void onExistingContactSelected(ContactFullInfo contactsFullInfo, String number)
	{
		// Needs the session stored by onCreateContextMenu. Without it, nothing happens.
		if(mImSessionForMenuOps == null)
		{
			// mImSessionForMenuOps can become null, nothing to act on
			Log.e(LOG_TAG, "onExistingContactSelected - unexpected exception, mImSessionForMenuOps is null");
			return;
		}

		if (contactsFullInfo != null)
		{
			PhoneNumber phoneNumber = new PhoneNumber();

			phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
			phoneNumber.setNumber(mImSessionForMenuOps.getUser());

			// Sub-type 2 is used unless HaveSoftphoneType is on. When it is on, IM sessions get
			// sub-type -999 and the contact's extension and domain, while SMS sessions keep
			// sub-type 2.
			if(!mSettings.getBool(ESetting.HaveSoftphoneType))
				phoneNumber.setSubType(2);
			else
			{
				if (mImSessionForMenuOps.getSessionType() == ImSession.ESessionType.eIM) {
					phoneNumber.setSubType(-999);
					contactsFullInfo.setExtension(mImSessionForMenuOps.getUser());
					contactsFullInfo.setDomain(mImSessionForMenuOps.getDomain());
				} else {
					phoneNumber.setSubType(2);
				}
			}
			// The phone is added to the picked contact object and the editor is opened with it.
			// Nothing here saves the contact.
			contactsFullInfo.addPhone(phoneNumber);

			//start add contact screen with prefilled data
			ContactEditScreen.ContactEditScreenType type = mSettings.genbandEnabled() ?
					ContactEditScreen.ContactEditScreenType.GENBAND :
					ContactEditScreen.ContactEditScreenType.NORMAL;

			mContactCtrl.setContactType(type);
			mContactCtrl.setContactForScreens(contactsFullInfo);
			ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.ContactEditScreen.getScreenID(), type);
			mImScreen.getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey);
		}
	}

    /**
     * The explanation dialog's result is ignored. Only the permission result below reruns an
     * action.
     */
    @Override
    public void onExplanationDialogResult(int requestCode, boolean accepted) {

    }

    /**
     * Maps each request code from onMenuItemClick back to the handler that was waiting for
     * WRITE_CONTACTS. Each handler still acts on mImSessionForMenuOps as it is when the result
     * arrives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        switch (requestCode) {
            case GlobalConstants.CP_PERMISSION_ADD_SIP_BUDDY: {
                // Only the first result is checked, since each request asks for the single
                // WRITE_CONTACTS permission. Denial leaves the action undone.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleAddSIPBuddy();
                }
                break;
            }
            case GlobalConstants.CP_PERMISSION_VIEW_CONTACT: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleViewContact();
                }
                break;
            }
            case GlobalConstants.CP_PERMISSION_ADD_CONTACT: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleAddContact();
                }
                break;
            }
            case GlobalConstants.CP_PERMISSION_UPDATE_CONTACT: {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleUpdateContact();
                }
                break;
            }
            default:
                break;
        }
    }
}
