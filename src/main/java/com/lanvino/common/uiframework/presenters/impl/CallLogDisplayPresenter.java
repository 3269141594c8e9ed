/*
 * Drives the details screen for one call-log entry. It picks the local or the alternative call-log
 * controller, loads the entry whose id arrives in the start bundle, resolves a matching contact,
 * buddy or friend record, and fills one shared ScreenData object that the view reads after each
 * DATA_UPDATED event. User actions are turned into controller calls or into Events fired to the
 * view, often carrying a Bundle, String or Intent. Calls must follow the order onCreate, then
 * onScreenStart, then onDestroy: the observers attached in onCreate re-run updateData on log and
 * contact changes, and nearly every handler needs the entry set by onScreenStart.
 */
package com.lanvino.common.uiframework.presenters.impl;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.commlog.ICommLogCtrlEvents;
import com.lanvino.common.controller.commlog.ICommLogCtrlObserver;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.contact.genband.GenbandContactDataConversion;
import com.lanvino.common.controller.contact.genband.GenbandContactDataObject;
import com.lanvino.common.controller.contact.local.ContactIDPhoneNumberPair;
import com.lanvino.common.controller.contact.local.IContactsCtrlObserver;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.GlobalConstants;
import com.lanvino.common.util.IObservable;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.voip.ui.v2.presenters.contacts.ContactDisplayPresenter;
import com.lanvino.voip.ui.v2.presenters.contacts.ContactsListPresenter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements three observer interfaces so the open screen follows log, contact and presence
 * changes; only onLogListUpdated, onContactListChanged and onRemoteEndPresenceChanged do work, and
 * the remaining callbacks are empty.
 */
public class CallLogDisplayPresenter extends AbstractPresenter implements ICommLogCtrlObserver, IContactsCtrlObserver, IPresenceCtrlObserver
{
   /**
    * Bundle key read by onScreenStart; the int stored under it is the id of the entry to show, and
    * -1 is treated as absent.
    */
   public static final String CALL_LOG_ENTRY_ID_KEY = "CALL_LOG_ENTRY_ID_KEY";
   /**
    * Bundle key under which handleViewContact passes the contact id, stored as a long, with
    * GO_TO_CONTACT_DISPLAY.
    */
   public static final String KEY_CONTACT_ID = "CONTACT_ID";
	private final static String TAG = CallLogDisplayPresenter.class.getSimpleName();
	
	/**
	 * Event types fired to the view; where a payload is needed it is passed as the second argument
	 * of firePresenterEvent, e.g. a String for SHOW_MESSAGE, a Boolean video flag for
	 * SHOW_ACCOUNT_SELECTION_DIALOG and an Intent for START_ACTIVITY.
	 */
	public enum Events implements IPresenterEventTypeEnum
	{
		DATA_UPDATED,
		PRESENCE_UPDATED,
		
		START_ACTIVITY,
		SHOW_MESSAGE,
		SHOW_CALL_IN_PROGRESS_DIALOG,
		SHOW_CALL_ACTIONS_DIALOG,
		SHOW_DELETE_CALL_RECORD_CONFIRM_DIALOG,
		SHOW_ACCOUNT_SELECTION_DIALOG,
		SHOW_DELETE_CALL_LOG_CONFIRM_DIALOG,
		SHOW_CONTACT_SELECTION_DIALOG,
		
		GO_BACK,
		GO_TO_IM_CONVERSATION,
		GO_TO_CONTACT_EDIT,
		GO_TO_CONTACT_DISPLAY,
		GO_TO_BUDDY_DISPLAY;
		
		/**
		 * Each constant returns itself, so it serves as its own event type.
		 */
		@Override
		public IPresenterEventTypeEnum getType()
		{
			return this;
		}
	}

	/**
	 * Action tags carried by each ScreenData.Entry; getLogEntries adds them in the fixed order
	 * CALL, VIDEO_CALL, TRANSFER, PLAY_CALL_RECORD with DELETE_CALL_RECORD, SEND_SMS, SEND_IM,
	 * FILE_SHARE, each only when its conditions hold.
	 */
	public enum LogEntryAction
	{
		CALL,
		VIDEO_CALL,
		TRANSFER,
		PLAY_CALL_RECORD,
		DELETE_CALL_RECORD,
		SEND_SMS,
		SEND_IM,
    FILE_SHARE
	}

	/**
	 * Selects the phone controller method callNumber uses: call with the Generic type, prefixCall,
	 * or callVideo.
	 */
	enum CallType
	{
		AudioCall,
		PrefixCall,
		VideoCall
	}

	/**
	 * Holder the view reads after DATA_UPDATED or PRESENCE_UPDATED; each completed updateData run
	 * overwrites every field in place, so the instance returned by getScreenData stays current for
	 * the presenter's lifetime.
	 */
	public static class ScreenData
	{
		public Bitmap contactImage; 
		public String basicName, basicCompany;
		public String callType;
		public int callTypeIconResId;
		/**
		 * Zero when no presence is found; updatePresenceIcon also writes zero when no contact
		 * record was resolved.
		 */
		public int presenceIconResId;
		public String callTime;
		public String callDuration;
		/**
		 * Empty unless the entry has a forwarded-to value, in which case it is the localized
		 * prefix, a space and that value.
		 */
		public String callForward;
		public String accountInfo;
    /**
     * False only when the client config reports the CallLogDetailsAccountInfo GUI key as Hidden; a
     * null visibility keeps it shown.
     */
    public boolean accountInfoVisible;
		
		/**
		 * One row of the action list: title is its text, icon a drawable resource id, and
		 * rcsCapable records whether an RCS capability check passed for it.
		 */
		public static class Entry
		{
			public String title;
			public int icon;
			public LogEntryAction action;
      public boolean rcsCapable;

			/**
			 * Leaves icon at 0, title null and rcsCapable false.
			 */
			public Entry(LogEntryAction action)
			{
				this.action = action;
			}
			
			public Entry(LogEntryAction action, int icon, String title, boolean rcsCapable)
			{
				this.action = action;
				this.icon = icon;
				this.title = title;
        this.rcsCapable = rcsCapable;
			}
		}
		
		/**
		 * Replaced by a new list on every refresh, so a reference held by the view goes stale
		 * after the next DATA_UPDATED.
		 */
		public ArrayList<Entry> mEntries;
		/**
		 * At most one group is true: View alone when a contact exists, otherwise Add and Update
		 * together or neither.
		 */
		public boolean menuViewContactVisible;
		public boolean menuAddContactVisible;
		public boolean menuUpdateContactVisible;
	}
	/**
	 * Created once and never replaced; getScreenData returns this same instance.
	 */
	private ScreenData mScreenData = new ScreenData(); 
	
	/**
	 * Set in onCreate from isLocalCommLog to localCommLog or broadWorksCommLog; all item lookups,
	 * deletions and buddy or generic-contact matching go through it.
	 */
	private ICommLogCtrlEvents mController;

	/**
	 * The observable paired with mController, kept so onDestroy detaches from the same source
	 * onCreate attached to.
	 */
	private IObservable<ICommLogCtrlObserver> mCallLogControllerObservable;
	
	/**
	 * The entry on screen; null until onScreenStart resolves it, and it stays null after a null
	 * bundle or missing id, in which case updateData and the handlers log and return.
	 */
	private CallLogDataObject mCallLogDataObject;

	// cache data
	private Bitmap mDefaultAvatar;	

	// static (const) data
	private int[] mResIdsOfCallLogTypeIcon = {			// indexed by the call status
		R.drawable.call_log_incoming,
		R.drawable.call_log_outgoing,
		R.drawable.call_log_missed };
	
	/**
	 * Parallel to the icon array above: the call status indexes both, so 0, 1 and 2 give the
	 * incoming, outgoing and missed resources, and any other status makes updateData throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private int[] mResIdsCallLogTypeString = {
		R.string.comm_log_incoming_call,
		R.string.comm_log_outgoing_call,
		R.string.comm_log_missed_call };

	/**
	 * The controller and observable must be chosen here, since onDestroy detaches from
	 * mCallLogControllerObservable and would hit a null field if onCreate had not run first.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		if (isLocalCommLog())
		{
			mController = mControllers.localCommLog;
			mCallLogControllerObservable = Observables.get().localCommLog;
		}
		else
		{
			mController = mControllers.broadWorksCommLog;
			mCallLogControllerObservable = Observables.get().broadWorksCommLog;
		}
		
		mCallLogControllerObservable.attachObserver(this);
		Observables.get().contacts.attachObserver(this);
		Observables.get().presence.attachObserver(this);
	}

	/**
	 * Loads the entry for the id in the bundle and builds the screen data; a null bundle or an id
	 * of -1 logs an error and leaves the current entry and data untouched.
	 */
	public void onScreenStart(Bundle bundle)
	{
		if (bundle == null)
		{
			Log.e(TAG, "bundle is null");
			return;
		}

		int callLogEntryId = bundle.getInt(CALL_LOG_ENTRY_ID_KEY, -1);
		if (callLogEntryId == -1)
		{
			Log.e(TAG, "callLogEntryId is invalid");
			return;
		}
		
		// Resolves the id to a list position, then fetches by position; a null item from the
		// controller is caught by the null check in updateData.
		int pos = mController.getCommLogItemPositionByID( callLogEntryId );
		mCallLogDataObject = mController.getCommLogItem(pos);
		
		updateData();
	}

	/**
	 * Detaches the three observers attached in onCreate so no further log, contact or presence
	 * callback reaches this presenter.
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		mCallLogControllerObservable.detachObserver(this);
		Observables.get().contacts.detachObserver(this);
		Observables.get().presence.detachObserver(this);
	}
	
	/**
	 * Overloads screen title for Anonymous call, 
	 * if contact does not exist and Genband is not enabled.
	 * In this case Caller ID is used as the screen title.
	 */
	public String getScreenTitle()
	{
		String title = "";
		
		// All four checks must hold: an entry is loaded, genbandEnabled() is false, the call is
		// anonymous by flag or number, and no contact resolves; isContactExists runs the full
		// contact lookup, which may write a genband key into the entry.
		if (mCallLogDataObject != null && !mControllers.settings.genbandEnabled() &&
			isAnonymousCall(mCallLogDataObject) && !isContactExists(mCallLogDataObject))
			{
				title = mCallLogDataObject.getRemoteName();
			}
			
		// An empty remote name also falls back to the generic call-details title.
		if(TextUtils.isEmpty(title))
			title = getString(R.string.tCallDetails);
		return title;
	}
	
	@NonNull
	public ScreenData getScreenData()
	{
		return mScreenData;
	}

	public IAccountsProvider getAccountsProvider()
	{
		return mControllers.accounts.getAccountsProvider();
	}
	
	/**
	 * Uses the local log unless isBroadworksEnabled() and the BroadWorksEnterpriseCallLog setting
	 * are both true; e.g. enabled with that setting off still gives the local log.
	 */
	private boolean isLocalCommLog()
	{
		return (!mControllers.settings.isBroadworksEnabled() ||
				!mControllers.settings.getBool(ESetting.BroadWorksEnterpriseCallLog));
	}

	/**
	 * Rebuilds every ScreenData field from mCallLogDataObject and then fires DATA_UPDATED once; it
	 * runs from onScreenStart, the log and contact observers and after a recording is deleted. The
	 * contact is resolved up front, and isContactExists and getLogEntries resolve it again on
	 * their own.
	 */
	private void updateData()
	{
		if (mCallLogDataObject == null)
		{
			Log.e(TAG, "mCallLogDataObject is null!");
			return;
		}

		// This lookup may store a genband key into the entry before resolving, so the later
		// lookups in this method see that key.
		ContactFullInfo contactFullInfo = getContactFullInfo(mCallLogDataObject);
		
		mScreenData.contactImage = getContactImageBitmap(contactFullInfo);
		
		updatePresenceIcon(contactFullInfo);

		// duration and forward
		int callStatus = mCallLogDataObject.getCallStatus();
		int callDurationSecs = mCallLogDataObject.getDuration();
		// Duration stays empty for status 2, the index of the missed-call resources, and for
		// negative values; e.g. 125 seconds goes through formatDuration as two minutes and five
		// seconds.
		mScreenData.callDuration = "";
		if (callStatus != 2 && callDurationSecs >= 0)
		{
			mScreenData.callDuration = formatDuration((long) callDurationSecs);
		}
		mScreenData.callForward = "";
		if (!TextUtils.isEmpty(mCallLogDataObject.getForwardedTo()))
		{
			mScreenData.callForward = getString(R.string.tCallLogForwardedTo) + " " + mCallLogDataObject.getForwardedTo();
		}

		// account info
		mScreenData.accountInfo = getAccountInfo(mCallLogDataObject);
		mScreenData.accountInfoVisible = true;
		IGuiKey accountInfoGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallLogDetailsAccountInfo");
		EGuiVisibility guiVis = ClientConfig.get().getGuiVisibility(accountInfoGuiKey);
		if (guiVis != null)
		{
		  if (guiVis == EGuiVisibility.Hidden)
		  {
		    mScreenData.accountInfoVisible = false;
		  }
		}

		// call type icon and string
		mScreenData.callTypeIconResId = mResIdsOfCallLogTypeIcon[callStatus];
		mScreenData.callType = getString(mResIdsCallLogTypeString[callStatus]);

		long date = mCallLogDataObject.getTime();
		// Date and time are formatted separately by the platform DateUtils from the entry time in
		// epoch milliseconds and joined by a tab character.
		String parsedDate = DateUtils.formatDateTime(getContext(), date, DateUtils.FORMAT_SHOW_YEAR |
				DateUtils.FORMAT_SHOW_DATE |	DateUtils.FORMAT_NUMERIC_DATE);
		String parsedTime = DateUtils.formatDateTime(getContext(), date, DateUtils.FORMAT_SHOW_TIME);
		mScreenData.callTime = parsedDate + "\t" + parsedTime;
		
		// basic info
		mScreenData.basicName = mCallLogDataObject.getRemoteName();
		// The remote name and an empty company are defaults; a resolved contact replaces both with
		// its own display name and company.
		mScreenData.basicCompany = "";
		if (contactFullInfo != null)
		{
			mScreenData.basicName = contactFullInfo.getDisplayName();
			mScreenData.basicCompany = contactFullInfo.getCompany();
		}
		
		// menu items
		mScreenData.menuViewContactVisible = false;
		mScreenData.menuAddContactVisible = false;
		mScreenData.menuUpdateContactVisible = false;
		// An existing contact shows only View; otherwise Add and Update appear for non-anonymous
		// calls, or for any call when genbandEnabled() is true.
		if (isContactExists(mCallLogDataObject))
		{
			mScreenData.menuViewContactVisible = true;
		}
		else if (!isAnonymousCall(mCallLogDataObject) ||
				mControllers.settings.genbandEnabled()) // always show Add/Update items for Genband friends
		{
			mScreenData.menuAddContactVisible = true;
			mScreenData.menuUpdateContactVisible = true;
		}

		// log entries
		mScreenData.mEntries = getLogEntries(mCallLogDataObject);
		
		firePresenterEvent(Events.DATA_UPDATED);
	}

	/**
	 * Finds a Presence in one of three ways: for the XMPP buddy id, the first XMPP buddy the
	 * controller matches; with genbandEnabled(), the contact's own presence, then the buddy under
	 * its extension with domain; otherwise that buddy only if it is a SipBuddy. No contact, no
	 * entry, no extension or no match leave the icon id at zero.
	 */
	private void updatePresenceIcon(ContactFullInfo contactFullInfo)
	{
		// presence icon
		if (contactFullInfo != null && mCallLogDataObject != null)
		{
			Presence presence = null;
			int presenceDefaultResId = 0;
			if (mCallLogDataObject.getContactId() == GlobalConstants.CALL_LOG_XMPP_BUDDY_ID)
			{
				ArrayList<XmppBuddy> xmppBuddyList = mController.checkXMPPBuddiesOnly(mCallLogDataObject);
				if (!xmppBuddyList.isEmpty())
				{
					XmppBuddy xmppBuddy = xmppBuddyList.get(0);
					if (xmppBuddy != null)
						presence = xmppBuddy.getPresence();
				}
			}
			else
			{
				String extWithDomain = contactFullInfo.getExtensionWithDomain();
				if (!TextUtils.isEmpty(extWithDomain))
				{
					if (mControllers.settings.genbandEnabled())
					{
						presence = contactFullInfo.getPresence();
						
						if(presence == null)
						{
							Buddy buddy = mControllers.buddy.getBuddy(extWithDomain, null);
							if(buddy != null)
								presence = buddy.getPresence();
						}
					}
					else
					{
						Buddy buddy = mControllers.buddy.getBuddy(extWithDomain, null);
						// The instanceof check also rejects null, so an unknown address leaves
						// presence null.
						if (buddy instanceof SipBuddy) //if call came from SIP buddy
							presence = buddy.getPresence();
					}
				}
			}
			mScreenData.presenceIconResId = (presence != null)?presence.getStatus().getIconResourceId():presenceDefaultResId;
		}
		else 
		{
			mScreenData.presenceIconResId = 0;
		}
	}

	/**
	 * Prefers the contact's large photo, falls back to the cached default avatar, and returns the
	 * image controller's circle crop of whichever was chosen.
	 */
	private Bitmap getContactImageBitmap(ContactFullInfo contactFullInfo)
	{
		Bitmap bitmap = null;
		if (contactFullInfo != null && contactFullInfo.getLargePhoto() != null)
		{
			bitmap = contactFullInfo.getLargePhoto();
		}
		if (bitmap == null)
		{
			bitmap = getDefaultAvatar();
		}
		return mControllers.image.cropToCircle(bitmap);
	}

	/**
	 * Loads the default avatar once and caches its bitmap in mDefaultAvatar; the cast requires the
	 * resource to be a BitmapDrawable, otherwise a ClassCastException is thrown.
	 */
	private Bitmap getDefaultAvatar()
	{
		if (mDefaultAvatar == null)
		{
			Drawable drawable = getContext().getResources().getDrawable(R.drawable.default_avatar);
			if (drawable != null)
				mDefaultAvatar = ((BitmapDrawable) drawable).getBitmap();
		}
		return mDefaultAvatar;
	}

	/**
	 * Two formats: when the account still exists, the via-account text plus user@domain, and only
	 * if both parts are present; when it is gone, the account label and colon followed by
	 * whichever of user name and account_sign plus domain exist. E.g. a missing account, user 1001
	 * and empty domain give the label then ': 1001'; both parts empty give an empty string.
	 */
	private String getAccountInfo(@NonNull CallLogDataObject callLogDataObject)
	{
		String domainName = callLogDataObject.getAccountDomain();
		String userName = callLogDataObject.getAccountUsername();
		
		Account account = mControllers.accounts.getAccount(callLogDataObject.getAccount());
		
		String accountInfo = "";
		if (account != null)
		{
			if (!TextUtils.isEmpty(domainName) && !TextUtils.isEmpty(userName))
				accountInfo = getString(R.string.tViaAccount) + " " + userName + "@" + domainName;
		}
		else
		{
		  StringBuilder sb = new StringBuilder();
		  if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(domainName))
		      sb.setLength(0);
		  else
		  {
		     sb.append(getString(R.string.tAccount)).append(": ");
		     if (!TextUtils.isEmpty(userName))
		         sb.append(userName);
		      if (!TextUtils.isEmpty(domainName))
		         sb.append(getString(R.string.account_sign)).append(domainName);
		  }		  
		  accountInfo = sb.toString();
		}
		return accountInfo;
	}
	
	/**
	 * Builds the number shown on the call and video rows and passed to the call actions dialog:
	 * the part before '@' (the whole number when that part is empty), formatted by the phone
	 * controller when it has no '@'.
	 */
	private String getRemotePartyExtension(@NonNull CallLogDataObject callLogDataObject)
	{
		String fqNumber = callLogDataObject.getNumber();
		String partBeforeAtSign = Utils.getPartBeforeAtSign(fqNumber);
		
		String remotePartyExtension = partBeforeAtSign.isEmpty()?fqNumber:partBeforeAtSign;
		
		// With ShowUriDomain on, the stripped value is discarded and addAtDomainToNumber works
		// from the raw number, so the result always contains '@' and the formatting step below is
		// skipped.
		boolean showUriDomain = mControllers.settings.getBool(ESetting.ShowUriDomain);
		if (showUriDomain)
			remotePartyExtension = addAtDomainToNumber(fqNumber, callLogDataObject);
		
		if (!remotePartyExtension.contains("@"))
		{
			remotePartyExtension = mControllers.phone.getFormattedNumber(remotePartyExtension, false);
		}
		return remotePartyExtension;
	}
	
	/**
	 * Three lookups in order, each used only while the result is still -1: the id stored on the
	 * entry, a contacts search by the displayed extension, then the first generic contact the log
	 * controller matches. Returns -1 when all three fail.
	 */
	private int getContactId(@NonNull CallLogDataObject callLogDataObject)
	{
		int contactId = callLogDataObject.getContactId();
		
		if(contactId == -1) // If not found check by number
		{
			String remotePartyExtension = getRemotePartyExtension(callLogDataObject);
			contactId = mControllers.contacts.getContactID(remotePartyExtension);
		}
		
		if (contactId == -1) // fall back to generic contacts
		{
			ArrayList<ContactIDPhoneNumberPair> gtpList = mController.checkGenericOnly(callLogDataObject);
			if (!gtpList.isEmpty())
				contactId = gtpList.get(0).id;
		}
		return contactId;
	}

	/**
	 * Used only for the transfer row title. When Utils.isMetaswitch() is true it uses the contact
	 * name for getContactId, falling back to the validator's formatted number; otherwise the
	 * entry's name, then its remote name, then the clean number, phone-formatted only when the
	 * extension has no '@'.
	 */
	private String getDisplayName(@NonNull CallLogDataObject callLogDataObject)
	{
		String nickname = "";
		String remoteExtension = getRemotePartyExtension(callLogDataObject);
		
		if (Utils.isMetaswitch())
		{
			int contactId = getContactId(callLogDataObject);
			nickname = mControllers.contacts.getContactNameById(contactId);
			
			// No contact name, fall back to the formatted number
			if(TextUtils.isEmpty(nickname))
				nickname = Validator.getMetaswitchFormattedNumber(remoteExtension);

		}
		else
		{
			nickname = callLogDataObject.getName();
			String remoteName = callLogDataObject.getRemoteName();
			String number = getCleanNumber(callLogDataObject);
			
			if (TextUtils.isEmpty(nickname))
			{
				if (!TextUtils.isEmpty(remoteName))
				{
					nickname = remoteName;
				}
				else
				{
					if (remoteExtension.contains("@"))
					{
						nickname = number;
					}
					else
					{
						nickname = mControllers.phone.getFormattedNumber(number, true);
					}
				}
			}
			else
			{
				// A stored name loses its domain only when ShowUriDomain is off and that domain
				// equals the entry's account domain; the split is at the last '@', so 'a@b@d' with
				// account domain 'd' becomes 'a@b', while any other domain keeps the whole name.
				boolean showUriDomain = mControllers.settings.getBool(ESetting.ShowUriDomain);
				if (!showUriDomain)
				{
					if (nickname.contains("@") && nickname.length() > 1)
					{
						int atSignIndex = nickname.lastIndexOf("@");
						String displayName = nickname.substring(0, atSignIndex);
						String domain = nickname.substring(atSignIndex + 1);
	
						if (!TextUtils.isEmpty(domain))
						{
							if (domain.equals(callLogDataObject.getAccountDomain()))
							{
								nickname = displayName;
							}
						}
					}
				}
			}
		}
		return nickname;
	}

	/**
	 * Takes the part before '@', or the whole number when that part is empty, and passes it
	 * through Validator.sanitizeNumber; used for the display name, RCS checks and the IM buddy
	 * address.
	 */
	private String getCleanNumber(@NonNull CallLogDataObject callLogDataObject)
	{
		String partBeforeAtSign = Utils.getPartBeforeAtSign(callLogDataObject.getNumber());
		
		String cleanNumber = partBeforeAtSign.isEmpty()?callLogDataObject.getNumber():partBeforeAtSign;
		
		return Validator.sanitizeNumber(cleanNumber);
	}

	/**
	 * Appends '@' and a host only when the number has none, preferring the entry's remote host
	 * over its account domain; e.g. '1001' with remote host 'h' becomes '1001@h', with an empty
	 * host it becomes '1001@' plus the account domain, and '1001@x' is returned unchanged.
	 */
	private String addAtDomainToNumber(String number, @NonNull CallLogDataObject callLogDataObject)
	{
		if (!number.contains("@"))
		{
			if (!TextUtils.isEmpty(callLogDataObject.getRemoteHost()))
				number += "@" + callLogDataObject.getRemoteHost();
			else
				number += "@" + callLogDataObject.getAccountDomain();
		}
		return number;
	}

	/**
	 * Dialing and transfer use the raw stored number with a domain, never the formatted display
	 * text.
	 */
	private String getNumberToDial(@NonNull CallLogDataObject callLogDataObject)
	{
		String number = callLogDataObject.getNumber();
		number = addAtDomainToNumber(number, callLogDataObject);

		return number;
	}
	
	/**
	 * Number offered to the add and update contact flows: cut before the first ':' and, when
	 * RemoveFullyQualifiedNameFromContacts is set, reduced to its part before '@'; e.g.
	 * '1001@h:5060' first becomes '1001@h'.
	 */
	private String getNumberForContacts(@NonNull CallLogDataObject callLogDataObject)
	{
		String number = getNumberToDial(callLogDataObject);

		// sanitize number, removing port and removing domain
		if (number.contains(":")) {
			number = number.split(":")[0];
		}
		boolean removeFqNameFromContacts = mControllers.settings.getBool(ESetting.RemoveFullyQualifiedNameFromContacts);
		if (number.contains("@") && removeFqNameFromContacts)
		{
			number = Utils.getPartBeforeAtSign(number);
		}

		return number;
	}

	/**
	 * Wraps the number as a PhoneNumber of main type ePhoneNumber; the sub type is 2 when the text
	 * is numeric or HaveSoftphoneType is off, and -999 otherwise.
	 */
	private PhoneNumber createPhoneNumberObject(String number)
	{
		PhoneNumber phoneNumber = new PhoneNumber();
		
		// set sub type
		int subType = -999;
		
		if (Validator.isNumeric(number) || !mControllers.settings.getBool(ESetting.HaveSoftphoneType))	
		{
			subType = 2;
		}
		
		// set number
		phoneNumber.setNumber(number);
		phoneNumber.setMainType(PhoneNumber.EPhoneNumberType.ePhoneNumber);
		phoneNumber.setSubType(subType);
		
		return phoneNumber;
	}

	
	/**
	 * Returns the entry's account id trimmed, with the literal text 'null' in any letter case
	 * mapped to empty, so ' NULL ' yields ''; a null account id also yields ''.
	 */
	private String getAccountNickname(@NonNull CallLogDataObject callLogDataObject)
	{
		String accNickname = "";
		if (callLogDataObject.getAccount() != null)
		{
			accNickname = callLogDataObject.getAccount().trim();
			if (accNickname.equalsIgnoreCase("null")) 
				accNickname = "";
		}
		return accNickname;
	}
	
	/**
	 * Builds contact details from the first source that applies: a local contact when getContactId
	 * returns a non-negative id, else a friend looked up by the genband key and account when
	 * genbandEnabled(), else the first matching XMPP buddy when the id equals the XMPP buddy
	 * constant; otherwise null. An empty key first triggers updateGenbandFriends, which may set
	 * one on the entry.
	 */
	private ContactFullInfo getContactFullInfo(@NonNull CallLogDataObject callLogDataObject)
	{
	  if (TextUtils.isEmpty(callLogDataObject.getGenbandKey()))
	  { // try to update genband friend related value
	    updateGenbandFriends(callLogDataObject);
	  }
	  
	  ContactFullInfo contactFullInfo = null;
	  int contactId = getContactId(callLogDataObject);
	  if (contactId > -1)
	  {
	    ContactData contact = mControllers.contacts.getContactById(contactId);
	    if (contact != null)
	    {
	      contactFullInfo = new ContactFullInfo(contact);
	    }
	  }
	  else if (mControllers.settings.genbandEnabled() && !TextUtils.isEmpty(callLogDataObject.getGenbandKey()))
	  {
	    String nickname = callLogDataObject.getGenbandKey();
	    String accountId = callLogDataObject.getAccount();
	    GenbandContactDataObject gtpo = mControllers.genbandContact.getContactByNickname(nickname, accountId);
	    if (gtpo != null)
	    {
	      contactFullInfo = GenbandContactDataConversion.getFriendsContactFullInfo(gtpo);
	    }
	  }
	  else if(contactId == GlobalConstants.CALL_LOG_XMPP_BUDDY_ID)
	  {
	    ArrayList<XmppBuddy> xmppBuddyList = mController.checkXMPPBuddiesOnly(callLogDataObject);

	    if(!xmppBuddyList.isEmpty())
	    {
	      XmppBuddy xmppBuddy = xmppBuddyList.get(0);
	      if(xmppBuddy != null)
	      {
	        contactFullInfo = mControllers.buddy.getContactFromXmppBuddy(xmppBuddy);
	      }
    }
    else
    {
      Log.d(TAG, "XmppBuddy list is empty for number: " +
          callLogDataObject.getNumber() + ", name: " +
          callLogDataObject.getName() + ", contactId: " + contactId);
    }
	  }
	  return contactFullInfo;
	}
	
	/**
	 * Runs only when genbandEnabled(): searches friends by the entry's number and account, retries
	 * once with the domain stripped or added, and stores the first match's name as the entry's
	 * genband key. E.g. '1001@d' is retried as '1001', and '1001' as '1001@' plus the account's
	 * Domain setting.
	 */
	private void updateGenbandFriends(@NonNull CallLogDataObject callLogDataObject)
	{
	  if (mControllers.settings.genbandEnabled())
	  {
	    String number = callLogDataObject.getNumber();
	    String account = callLogDataObject.getAccount();
	      
	    List<GenbandContactDataObject> entries = mControllers.genbandContact.getContactByAddressAndPhone(number, account);
            // if not found by the number as is, retry with the domain removed or added
	    if (entries == null || entries.isEmpty())
	    {
	      Account acc = mControllers.accounts.getAccount(callLogDataObject.getAccount());
          // The retry needs the entry's account to exist; without it the empty first result
          // stands.
          if (acc != null)
            {
                if (number.contains("@"))
                    number = number.substring(0, number.indexOf("@"));
                else
                    number = String.format("%s@%s", number, acc.getStr(EAccSetting.Domain));
              entries = mControllers.genbandContact.getContactByAddressAndPhone(number, account);
            }
          }
	    String genbandKey = "";
	    if (entries != null && !entries.isEmpty())
	    {
	      genbandKey = entries.get(0).getName();
	    }
	    
	    // An empty key is written when nothing matched, and since getContactFullInfo searches
	    // again whenever the key is empty, the search repeats on each later lookup.
	    callLogDataObject.setGenbandKey(genbandKey);
	  }
	}
	
	/**
	 * Splits seconds into whole minutes and the remainder, choosing singular resources for values
	 * 0 and 1; e.g. 125 gives 2 with the plural minute string and 5 with the plural second string,
	 * and 60 gives 1 singular minute and 0 singular seconds.
	 */
	private String formatDuration(long remainingSeconds)
	{
		long minutes = 0;
		if (remainingSeconds >= 60)
		{
			minutes = remainingSeconds / 60;
			remainingSeconds -= minutes * 60;
		}
		long seconds = remainingSeconds;
		String minutesStr = getString(minutes <= 1 ? R.string.logMinuteSingle : R.string.logMinutePlural, minutes);
		String secondsStr = getString(seconds <= 1 ? R.string.logSecondSingle : R.string.logSecondPlural, seconds);

		return String.format("%s %s", minutesStr, secondsStr);
	}
	
	/**
	 * Anonymous by the entry's flag or when the number equals 'anonymous' ignoring case;
	 * getNumber() must be non-null here, or equalsIgnoreCase throws.
	 */
	private boolean isAnonymousCall(@NonNull CallLogDataObject callLogDataObject)
	{
		return callLogDataObject.isAnonymous() ||
				callLogDataObject.getNumber().equalsIgnoreCase("anonymous");
	}

	/**
	 * True when contact details resolve and have a non-negative id, are of type GENBAND_FRIEND, or
	 * the entry carries the XMPP buddy id; each call repeats the full getContactFullInfo lookup.
	 */
	private boolean isContactExists(@NonNull CallLogDataObject callLogDataObject)
	{
		boolean contactExists = false;
	  	
		ContactFullInfo contactFullInfo = getContactFullInfo(callLogDataObject);
		if (contactFullInfo != null)
		{
			if (contactFullInfo.getId() > -1 ||
                            contactFullInfo.getType() == ContactFullInfo.ContactFullInfoType.GENBAND_FRIEND ||
				callLogDataObject.getContactId() == GlobalConstants.CALL_LOG_XMPP_BUDDY_ID)
        contactExists = true;
		}
		
		return contactExists;
	}
	
	/**
	 * Builds the action rows in a fixed order from settings, accounts and phone state. The SMS and
	 * IM rows need the entry's own account to still exist, while the video row and the RCS checks
	 * fall back to the primary account when it is gone.
	 */
	private ArrayList<ScreenData.Entry> getLogEntries(@NonNull CallLogDataObject callLogDataObject)
	{
		ArrayList<ScreenData.Entry> entries = new ArrayList<ScreenData.Entry>();
		
		String remotePartyExtension = getRemotePartyExtension(callLogDataObject);
		String displayName = getDisplayName(callLogDataObject);
		
		boolean isAnonymousCall = isAnonymousCall(callLogDataObject);
		
		Account callLogAccount = mControllers.accounts.getAccount(callLogDataObject.getAccount());
		
		Account acc = callLogAccount;
		
		if(acc == null)
			acc = mControllers.accounts.getPrimaryAccount();
		
		String logNumber = getCleanNumber(callLogDataObject);
		// This id comes from a contacts search on the clean number and feeds only the RCS
		// capability checks; the IM condition below uses the entry's stored id instead.
		int contactId = mControllers.contacts.getContactID(logNumber);
		String accNickname = (acc != null) ? acc.getStr(EAccSetting.Nickname): "";

		// Call Action
		if (!isAnonymousCall)
		{
  		// The call row switches to the RCS icon only when RCS is on and both the contact-level and
  		// number-level checks pass.
  		boolean isRcsCapable = isContactRscCapable(logNumber, accNickname, contactId, ERcsCapability.IPVoiceCall);
 
  		int resId = R.drawable.btn_call__comm_log_details;
  		if (isRcsCapable)
  		  resId = R.drawable.rcs_cap_call;
  		
  		ScreenData.Entry entry = new ScreenData.Entry(LogEntryAction.CALL, resId, remotePartyExtension, isRcsCapable);
      entries.add(entry);
		}
		
		
		//VideoCall
    
    boolean videoPossible = (acc != null) && 
        (mControllers.accounts.isVideoEnabled(acc)) && 
        (!acc.getBool(EAccSetting.AlwaysOfferVideo)) && !isAnonymousCall;
    
    // Video is offered only with an account that has video enabled and AlwaysOfferVideo off, and
    // never for anonymous calls.
    if (videoPossible)
    {
      boolean isVideoRcsCapable = isContactRscCapable(logNumber, accNickname, contactId, ERcsCapability.IPVideoCall);
      
      int videoResId = R.drawable.btn_camera_comm_log_details;
      if (isVideoRcsCapable)
      	videoResId = R.drawable.rcs_cap_videocall;
      
      ScreenData.Entry videoEntry = new ScreenData.Entry(LogEntryAction.VIDEO_CALL, videoResId, remotePartyExtension, isVideoRcsCapable);
      entries.add(videoEntry);
    }
    
    // Call Transfer
    
    boolean entry_enabled = false;
    // Either flag suppresses the transfer row: the account's GenbandAccDisableCallTransfer with
    // genbandEnabled(), or the CallControlTransfer GUI key being Hidden.
    boolean isGenbandTransfer = mControllers.settings.genbandEnabled() && acc != null &&
      acc.getBool(EAccSetting.GenbandAccDisableCallTransfer);
    
    boolean isUcTransfer = (ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallControlTransfer")) == EGuiVisibility.Hidden);
    
    if (isGenbandTransfer || isUcTransfer)
    {
      entry_enabled = true;
    }
    
    // Transfer appears only while exactly one call exists and the phone is in the in-call state,
    // the same single-call case transferButtonClicked acts on.
    if (mControllers.phone.getCallCount() == 1 && 
      mControllers.phone.getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall &&
      !entry_enabled &&
      !isAnonymousCall)
    {
      String title = getString(R.string.callTransfer) + " " + displayName;
      ScreenData.Entry entry = new ScreenData.Entry(LogEntryAction.TRANSFER, R.drawable.btn_transfer__comm_log_details, title, false);
    	entries.add(entry);
    }
    
    //Play and Delete call recording - if rec present
    String recFile = callLogDataObject.getRecordingFile();
    
    // Play and delete rows are added together and only when the recording file exists.
    if(RecordingUtils.fileExists(recFile))
    {
    	ScreenData.Entry entry = new ScreenData.Entry(LogEntryAction.PLAY_CALL_RECORD, R.drawable.btn_call_recording__comm_log_details, getString(R.string.tCallRecordingBtn), false);
    	entries.add(entry);
    	ScreenData.Entry deleteEntry = new ScreenData.Entry(LogEntryAction.DELETE_CALL_RECORD, R.drawable.btn_delete_call_recording__comm_log_details, getString(R.string.tDeleteCallRecording), false);
    	entries.add(deleteEntry);
    }

    boolean isImEnabledInApp = mControllers.settings.checkAppFeature(ESetting.FeatureImps);
    
    // SMS needs the IMPS app feature, the Sms setting, and an entry account that still exists with
    // IsSMS, for a non-anonymous call.
    if(isImEnabledInApp && mControllers.settings.getBool(ESetting.Sms) &&
      callLogAccount != null && callLogAccount.getBool(EAccSetting.IsSMS) && !isAnonymousCall)
    { // SendSms
      ScreenData.Entry entry = new ScreenData.Entry(LogEntryAction.SEND_SMS, R.drawable.btn_sms_comm_log_details, getString(R.string.tSendSms), false);
      entries.add(entry);
    }
		// Send IM and File Share
    int contactID = callLogDataObject.getContactId();

    // IM and file share need the ImPresence setting, an entry account with IsIMPresence, and a
    // stored contact id that is non-negative or equal to the genband friend constant.
    if (isImEnabledInApp && mControllers.settings.getBool(ESetting.ImPresence) &&
			callLogAccount != null && callLogAccount.getBool(EAccSetting.IsIMPresence) && 
			((contactID > -1) || (contactID == GlobalConstants.CALL_LOG_GENBAND_FRIEND_ID)) && !isAnonymousCall)
		{ // SendIM and File Share
		
      String num = getCleanNumber(callLogDataObject);
      // The buddy is looked up under the clean number plus the entry account's domain, e.g.
      // '1001@d'.
      String address = num + "@" + callLogAccount.getStr(EAccSetting.Domain);
      String accId = callLogDataObject.getAccount();
			Buddy buddy = mControllers.buddy.getBuddy(address, accId);
			GenbandContactDataObject genbandFriend = null;
			if (mControllers.settings.genbandEnabled() && !TextUtils.isEmpty(callLogDataObject.getGenbandKey()))
			{
			  String genbandKey = callLogDataObject.getGenbandKey();
			  String account = callLogDataObject.getAccount();
			  genbandFriend = mControllers.genbandContact.getContactByNickname(genbandKey, account);
			}
			// IM is offered when either a buddy or a genband friend was found; the file share row
			// below is decided separately, by the buddy's RCS FileTransfer capability alone.
			if (buddy != null || genbandFriend != null)
			{
			  boolean isRcsIm = false;
		  	int icon = R.drawable.btn_im_comm_log_details;
        isRcsIm = isBuddyRscCapable(buddy, accNickname, contactId, ERcsCapability.Chat);
		  	if (isRcsIm)
		  	  icon = R.drawable.rcs_cap_im;
		  	
				ScreenData.Entry entry = new ScreenData.Entry(LogEntryAction.SEND_IM, icon, getString(R.string.tSendIm), isRcsIm);
				entries.add(entry);
			}
      if (isBuddyRscCapable(buddy, accNickname, contactId, ERcsCapability.FileTransfer))
      { // File Transfer
        ScreenData.Entry entry = new ScreenData.Entry(LogEntryAction.FILE_SHARE, R.drawable.rcs_cap_file_share, getString(R.string.tFileShare), true);
        entries.add(entry);
      }
		}
		
		return entries;
	}
	
  /**
   * True only when FeatureRCS is on and the contact controller reports both the contact and the
   * number capable of the given capability; short-circuit evaluation skips the controller calls
   * when RCS is off.
   */
  private boolean isContactRscCapable(String number, String accNickname, int contactId, ERcsCapability capability)
  {
    return mControllers.settings.getBool(ESetting.FeatureRCS) &&
        (mControllers.contacts.isContactRcsCapable(contactId, accNickname) &&
        mControllers.contacts.checkRcsCapability(number, accNickname, capability));
  }
  
  /**
   * Same RCS gate as above, but the last check asks the buddy controller about the buddy, which is
   * null when only a genband friend matched.
   */
  private boolean isBuddyRscCapable(Buddy buddy, String accNickname, int contactId, ERcsCapability capability)
  {
    return mControllers.settings.getBool(ESetting.FeatureRCS) &&
        (mControllers.contacts.isContactRcsCapable(contactId, accNickname) &&
        mControllers.buddy.checkBuddyRcsCapability(buddy, capability));

  }
	
	
	/**
	 * Checks only the primary account's registration, so a registered secondary account alone does
	 * not pass this gate.
	 */
	private boolean isCallPossible()
	{
		boolean result = false;
		Account account = mControllers.accounts.getPrimaryAccount();
		if (account != null)
			result = account.getAccountStatus().isRegistered(); 
		return result;
	}
	
	/**
	 * Dials the entry's number with a domain appended, using the given account nickname and the
	 * entry's name as contact URI; a number that passes neither the user-name nor the phone-number
	 * check raises SHOW_MESSAGE instead. Returns the controller's result, or false for a null
	 * entry or invalid number.
	 */
	private boolean callNumber(CallLogDataObject callLogDataObject, String accNickname, CallType callType)
	{
		boolean result = false;
		if (callLogDataObject == null)
		{
			Log.e(TAG, "callLogDataObject is null!");
			return false;
		}
		
		String number = getNumberToDial(callLogDataObject);
		String contactUri = callLogDataObject.getName();
		if (Validator.isValidUserName(number) || Validator.isValidPhoneNumber(number))
		{
			switch (callType)
			{
			case AudioCall: result = mControllers.phone.call(number, accNickname, contactUri, CallData.ECallType.Generic);
				break;
			case PrefixCall: result = mControllers.phone.prefixCall(number, accNickname, contactUri);
				break;
			case VideoCall: result = mControllers.phone.callVideo(number, accNickname, contactUri);
				break;
			}
			
			if (!result)
			{
			    mControllers.phone.getLastError();
			}
		}
		else
		{
			firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tDialNumberIncorrect1));
		}
		return result;
	}
	
	/**
	 * Dials with the account the entry was logged under, via getAccountNickname, so an empty or
	 * 'null' account id yields an empty nickname.
	 */
	private boolean callNumber(CallLogDataObject callLogDataObject, CallType callType)
	{
		if (callLogDataObject == null)
		{
			Log.e(TAG, "callLogDataObject is null!");
			return false;
		}
		
		String callLogAccNickname = getAccountNickname(callLogDataObject);
		return callNumber(callLogDataObject, callLogAccNickname, callType);
	}

	/**
	 * Sends the number, the prefix-calling flag (feature and its enable setting both on) and the
	 * video flag to the call actions dialog.
	 */
	private void fireShowCallActionsDialog(String number, boolean isVideo)
	{
		boolean prefixCallEnabled = mControllers.settings.getBool(ESetting.FeatureCustomPrefixCalling) && 
				mControllers.settings.getBool(ESetting.CustomPrefixCallingEnabled);

	    Bundle bundle = new Bundle(3);
	    bundle.putString("number", number);
	    bundle.putBoolean("prefixCallEnabled", prefixCallEnabled);
	    bundle.putBoolean("isVideo", isVideo);
		firePresenterEvent(Events.SHOW_CALL_ACTIONS_DIALOG, bundle);
	}
	
	/**
	 * Packs the four values the IM conversation screen opens with; the session type is stored as
	 * Serializable.
	 */
	private void fireGoToImConversation(String accountId, String remoteAddress, ImSession.ESessionType sessionType, boolean fileShareMode)
	{
	    Bundle bundle = new Bundle(4);
	    bundle.putString("accountId", accountId);
	    bundle.putString("remoteAddress", remoteAddress);
	    bundle.putSerializable("sessionType", sessionType);
	    bundle.putBoolean("fileShareMode", fileShareMode);
		firePresenterEvent(Events.GO_TO_IM_CONVERSATION, bundle);
	}
	
	/**
	 * Passes the contact under the display presenter's KEY_CONTACT_FULL_INFO key with
	 * GO_TO_CONTACT_EDIT.
	 */
	private void fireGoToContactEdit(ContactFullInfo contactFullInfo)
	{
		Bundle bundle = new Bundle();
		bundle.putNonParcelable(ContactDisplayPresenter.KEY_CONTACT_FULL_INFO, contactFullInfo);
		firePresenterEvent(Events.GO_TO_CONTACT_EDIT, bundle);
	}

  /**
   * Opens the contact editor with a new contact holding only the contacts-form number and the
   * entry's remote name.
   */
  private void handleAddContact()
  {
    if (mCallLogDataObject == null)
    {
      Log.e(TAG, "mCallLogDataObject is null!");
      return;
    }
    
    ContactFullInfo contactFullInfo = new ContactFullInfo();
    String number = getNumberForContacts(mCallLogDataObject);
    
    PhoneNumber phoneNumber = createPhoneNumberObject(number);
    contactFullInfo.getPhones().add(phoneNumber);
    contactFullInfo.setDisplayName(mCallLogDataObject.getRemoteName());
    
    fireGoToContactEdit(contactFullInfo);
  }
  
  /**
   * Hands the contacts-form number to the contact selection dialog; existingContactSelected takes
   * a chosen contact with a number and appends it.
   */
  private void handleUpdateContact()
  {
    if (mCallLogDataObject == null)
    {
      Log.e(TAG, "mCallLogDataObject is null!");
      return;
    }
    
    String number = getNumberForContacts(mCallLogDataObject);
    firePresenterEvent(Events.SHOW_CONTACT_SELECTION_DIALOG, number);
  }

  /**
   * Looks up a local contact by stored id, else a friend by genband key, and for id -1 the first
   * generic contact; a result fires GO_TO_CONTACT_DISPLAY with its id and the CONTACTS filter. An
   * entry carrying the XMPP buddy id also fires GO_TO_BUDDY_DISPLAY for the first matching buddy.
   */
  private void handleViewContact()
  {
    if (mCallLogDataObject == null)
    {
      Log.e(TAG, "mCallLogDataObject is null!");
      return;
    }
    
    ContactFullInfo contactFullInfo = null;
    boolean isXmppContact = false;
    
    int contactId = mCallLogDataObject.getContactId();
    
    if (contactId > -1)
    {
      ContactData contact = mControllers.contacts.getContactById(contactId);
      if (contact != null)
      {
        contactFullInfo = new ContactFullInfo(contact);
      }
    }
    else if (mControllers.settings.genbandEnabled() && !TextUtils.isEmpty(mCallLogDataObject.getGenbandKey()))
    {
      String genbandKey = mCallLogDataObject.getGenbandKey(); 
      String accountId = mCallLogDataObject.getAccount();
      GenbandContactDataObject gtpo = mControllers.genbandContact.getContactByNickname(genbandKey, accountId);
      if (gtpo != null)
      {
        contactFullInfo = GenbandContactDataConversion.getFriendsContactFullInfo(gtpo);
      }
    }
    
    if (mCallLogDataObject.getContactId() == GlobalConstants.CALL_LOG_XMPP_BUDDY_ID)
    {
      isXmppContact = true;
    }
    
    // The generic lookup replaces any friend result found above when it yields a contact.
    if(contactId == -1)
    {
      ArrayList<ContactIDPhoneNumberPair> genericContactList = mController.checkGenericOnly(mCallLogDataObject); // Try to get Generic contact
      
      if(!genericContactList.isEmpty())
      {
        contactId = genericContactList.get(0).id;
        ContactData contact = mControllers.contacts.getContactById(contactId);
        if (contact != null)
        {
          contactFullInfo = new ContactFullInfo(contact);
        }
      }
    }
      
    if (contactFullInfo != null)
    {
      Bundle bundle = new Bundle(1);
      bundle.putLong(KEY_CONTACT_ID, contactFullInfo.getId());
      bundle.putSerializable(ContactDisplayPresenter.KEY_CONTACT_TYPE, ContactsListPresenter.EContactsFilterType.CONTACTS);
      firePresenterEvent(Events.GO_TO_CONTACT_DISPLAY, bundle);
    }
    
    if (isXmppContact)
    {
      ArrayList<XmppBuddy> xmppBuddyList = mController.checkXMPPBuddiesOnly(mCallLogDataObject);
      if (!xmppBuddyList.isEmpty())
      {
        XmppBuddy xmppBuddy = xmppBuddyList.get(0);
        Bundle bundle = new Bundle(1);
        bundle.putString("KEY_BUDDY_ID", ImpsUtils.getBuddyKey(xmppBuddy));
        firePresenterEvent(Events.GO_TO_BUDDY_DISPLAY, bundle);
      }
    }
  }

	/**
	 * Requires a registered primary account. With SingleTouchtoCall on it dials at once with the
	 * entry's own account and, on success, shows the in-progress dialog for controller codes 100
	 * and 101; otherwise it opens the call actions dialog with the displayed extension.
	 */
	public void callButtonClicked()
	{
		if (!isCallPossible())
		{
			firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tNoActiveAccount));
			return;
		}
		if (mCallLogDataObject == null)
		{
			Log.e(TAG, "mCallLogDataObject is null!");
			return;
		}

		if (mControllers.settings.getBool(ESetting.SingleTouchtoCall))
		{
			boolean result = callNumber(mCallLogDataObject, CallType.AudioCall);
			if (result)
			{
				switch (mControllers.phone.getGenbandSpecificCallCode())
				{
				case 100:
					// fall-through
				case 101:
					firePresenterEvent(Events.SHOW_CALL_IN_PROGRESS_DIALOG);
					break;
				default:
					break;
				}
			}
		}
		else
		{
		  String remotePartyExtension = getRemotePartyExtension(mCallLogDataObject);
		  fireShowCallActionsDialog(remotePartyExtension, false);
		}
	}
	
	/**
	 * Same gate and branching as the audio button; the one-touch result leads to no follow-up
	 * dialog.
	 */
	public void videoCallButtonClicked()
	{
		if (!isCallPossible())
		{
			firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tNoActiveAccount));
			return;
		}
		if (mCallLogDataObject == null)
		{
			Log.e(TAG, "mCallLogDataObject is null!");
			return;
		}
		
		if (mControllers.settings.getBool(ESetting.SingleTouchtoCall))
		{
			callNumber(mCallLogDataObject, CallType.VideoCall);
		}
		else
		{
			String number = getRemotePartyExtension(mCallLogDataObject);
			fireShowCallActionsDialog(number, true); // true for isVideo
		}
	}

	/**
	 * Acts only when exactly one call exists and that call reports transfer possible; otherwise
	 * nothing happens and nothing is shown. The target is the raw number with domain and the
	 * entry's account nickname.
	 */
	public void transferButtonClicked()
	{
		if (mCallLogDataObject == null)
		{
			Log.e(TAG, "mCallLogDataObject is null!");
			return;
		}
		
		if(mControllers.phone.getCallCount() ==1)
		{
			CallData call = mControllers.phone.getCallListCopy().get(0);
			if(call.isTransferPossible())
			{	
				String number = getNumberToDial(mCallLogDataObject);
				String accNickname = getAccountNickname(mCallLogDataObject);
				mControllers.phone.transfer(call.getCallId(), number, accNickname, false);
			}
		}
	}

	public void playCallRecordButtonClicked()
	{
		if (mCallLogDataObject == null)
		{
			Log.e(TAG, "mCallLogDataObject is null!");
			return;
		}

		if(mControllers.phone.getCallCount() == 0)
		{
			String recFileName = mCallLogDataObject.getRecordingFile();
	        Intent intent = new Intent();
	        intent.setAction(android.content.Intent.ACTION_VIEW);
	        
	        if(!RecordingUtils.fileExists(recFileName))
	        {
	           	Log.e(TAG, "User pressed play recording and recording file does not exist");
	        }
	        else
	        {
	        	File file = Factories.getIOFactory().newFile(RecordingUtils.getAbsolutePath(recFileName));
	        	intent.setDataAndType(Uri.fromFile(file), "audio/*");
	            Log.d(TAG, "Uri.fromFile(file)==" + Uri.fromFile(file)); 
	            intent = Intent.createChooser(intent, getString(R.string.tIntentChooserTitle));
	    
	            firePresenterEvent(Events.START_ACTIVITY, intent);
	        }
		}
		else
		{
			firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tCannotPlayRecordingDuringCall));
			Log.w(TAG, "Call in progress, cannot play recording during a call.");			
		}
	}
	
	/**
	 * Only asks for confirmation; the file is removed in deleteCallRecordConfirmed.
	 */
	public void deleteCallRecordButtonClicked()
	{
		if (mCallLogDataObject == null)
		{
			Log.e(TAG, "mCallLogDataObject is null!");
			return;
		}
		
        if(!RecordingUtils.fileExists(mCallLogDataObject.getRecordingFile()))
        {
           	Log.e(TAG, "User pressed delete recording and recording file does not exist");
        }
        else 
        {
			firePresenterEvent(Events.SHOW_DELETE_CALL_RECORD_CONFIRM_DIALOG);	        	    	
        }
	}
	
	/**
	 * Deletion goes through the log controller with the entry id and file name; on success
	 * updateData rebuilds the rows, and the play and delete rows drop out once the file no longer
	 * exists.
	 */
	public void deleteCallRecordConfirmed()	// confirmed delete call action
	{
		if (mCallLogDataObject != null)
		{
			String recFileName = mCallLogDataObject.getRecordingFile();
			boolean deletedOk = mController.deleteRecordingFile( mCallLogDataObject.getId(), recFileName );
			if (deletedOk)
			{
				Log.d(TAG, "Deleted call recording file.");
				
				updateData();
			}
			else
			{
				firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tFailedToDeleteRecording));
				Log.w(TAG, "Cannot delete recording file.");			
			}
		}
		else
		{
			firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tFailedToDeleteRecording));
		}
	}
	
	/**
	 * Picks the account: for a non-negative stored contact id, the entry's account if it has
	 * IsSMS, else the primary account; for any other id, the primary account. The chosen account
	 * must have IsSMS and be registered or a message is shown, and a null session from
	 * startImSession ends the action silently.
	 */
	public void sendSmsButtonClicked()
	{
		if (mCallLogDataObject == null)
		{
			Log.e(TAG, "mCallLogDataObject is null!");
			return;
		}
		
		boolean sendSms = true;
		Account account;
		
		int contactID = mCallLogDataObject.getContactId();
        if ((contactID > -1))
        {
            account = mControllers.accounts.getAccount(mCallLogDataObject.getAccount());
            if(account != null && account.getBool(EAccSetting.IsSMS))
            {
                // Ok, use account that was used to create call log entry
            }
            else
            {
                account = mControllers.accounts.getPrimaryAccount();
            }
        }
        else
        {
            account = mControllers.accounts.getPrimaryAccount();
        }   
        if (account != null && account.getBool(EAccSetting.IsSMS) && account.isRegistered())
        {
             String accountId = account.getStr(EAccSetting.Nickname);
             String remoteAddress = mCallLogDataObject.getNumber();
             ImSession.ESessionType sessionType = ImSession.ESessionType.eSMS;
             ImSession session = mControllers.im.startImSession(accountId, remoteAddress, sessionType);
             if(session != null)
             {
                 if ((contactID > -1))
                 {
                    session.setContactId(contactID);
                 }
                 // The session presence is built from the fixed '#SMS_SESSION#' marker and the
                 // sending account.
                 Presence presence = new Presence("#SMS_SESSION#", account);
                 String nickname = mCallLogDataObject.getName();
                 session.setPresence(presence);

                 session.setNickname(nickname);
                 fireGoToImConversation(accountId, remoteAddress, sessionType, false/*no file mode*/);                     			 
             }
        }
        else
        {
             sendSms = false;
        }
          
        if (!sendSms)
        {
			firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tNoBuddiesToastAccountsSMS));
        }
	}

	public void sendImButtonClicked()
	{
	  goToImConversation(false);
	}
	
	public void fileShareButtonClicked()
	{
	  goToImConversation(true);
	}
	
	/**
	 * Shared by IM and file share, differing only in fileShareMode. Needs a non-negative contact
	 * id or the genband friend constant; a missing or unregistered entry account is replaced by
	 * the first active IM account for the entry's domain, and a number without '@' gets that
	 * account's domain, e.g. '1001' becomes '1001@d'.
	 */
	private void goToImConversation(boolean fileShareMode)
	{
		if (mCallLogDataObject == null)
		{
			Log.e(TAG, "mCallLogDataObject is null!");
			return;
		}
		
	    int contactId = mCallLogDataObject.getContactId();
	    if(contactId > -1 || contactId == GlobalConstants.CALL_LOG_GENBAND_FRIEND_ID)
        {
            Account account = mControllers.accounts.getAccount(mCallLogDataObject.getAccount());
            if (account == null || !account.isRegistered())
            {
             List<Account> availableAccounts = mControllers.accounts.getActiveImAccountsForDomain(mCallLogDataObject.getAccountDomain());
             if (availableAccounts.size() != 0)
             {
                account = availableAccounts.get(0);
             }
            }
            if (account != null && account.getBool(EAccSetting.IsIMPresence) && account.isRegistered())
            {
                String accountId = account.getStr(EAccSetting.Nickname);
                String remoteAddress = mCallLogDataObject.getNumber();
                ImSession.ESessionType sessionType = ImSession.ESessionType.eIM;
                if (remoteAddress.contains("@") == false)
                    remoteAddress = remoteAddress + "@" + account.getStr(EAccSetting.Domain);
                ImSession session = mControllers.im.startImSession(accountId, remoteAddress, sessionType);
                if(session != null)
                {
                    session.setContactId(contactId);
                    fireGoToImConversation(accountId, remoteAddress, sessionType, fileShareMode);
                }  
            }
            else
            {
                firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tNoBuddiesToastAccountsIM));
            }
        }
        else
        {
            Log.e(TAG, "unexpected case: no contact for selected call log");
        }
	}

	/**
	 * Shows the account picker only when more than one SIP account is active; the Boolean payload
	 * is the isVideo flag that chooseAccountOptionAccountSelected takes.
	 */
	public boolean callButtonLongClicked()
	{
		int accountsCount = mControllers.accounts.getNumberActiveAccounts(EAccountType.Sip);
		if (accountsCount > 1)
		{
			// launch dialog for selection of account
			firePresenterEvent(Events.SHOW_ACCOUNT_SELECTION_DIALOG, false /* audio call */);
		}
		return true;	// we always use a long click
	}
	
	/**
	 * Same as the audio variant but sends true as the video flag.
	 */
	public boolean videoCallButtonLongClicked()
	{
		int accountsCount = mControllers.accounts.getNumberActiveAccounts(EAccountType.Sip);
		if (accountsCount > 1)
		{
			// launch dialog for selection of account
			firePresenterEvent(Events.SHOW_ACCOUNT_SELECTION_DIALOG, true /* isVideo */);
		}
		return true;	// we always use a long click
	}
	
	/**
	 * Dials with the chosen account's nickname instead of the entry's; the account must not be
	 * null, and a null entry only logs inside callNumber.
	 */
	public void chooseAccountOptionAccountSelected(Account account, boolean isVideo)
	{
		String accountId = account.getStr(EAccSetting.Nickname);
		callNumber(mCallLogDataObject, accountId, isVideo ? CallType.VideoCall : CallType.AudioCall);
	}
	
	/**
	 * Dials the entry with its own account, without the isCallPossible check that
	 * callButtonClicked performs.
	 */
	public void actionCallButtonClicked()
	{
		callNumber(mCallLogDataObject, CallType.AudioCall);		
	}
	
	public void actionVideoCallButtonClicked()
	{
		callNumber(mCallLogDataObject, CallType.VideoCall);		
	}
	
	/**
	 * Uses the phone controller's prefixCall with the entry's own account, again with no
	 * registration check first.
	 */
	public void actionPrefixCallButtonClicked()
	{
		callNumber(mCallLogDataObject, CallType.PrefixCall);
	}
	
	public boolean menuAddContact()
	{
	  // The request codes must match the cases in onRequestPermissionsResult, which resumes the
	  // same action once access is granted.
	  if(checkOrRequestContactsPermission(GlobalConstants.CP_PERMISSION_ADD_CONTACT))
	    handleAddContact();
		// Returns true whether the action ran now or waits for the permission result.
		return true;
	}

	public boolean menuUpdateContact()
	{
	  if(checkOrRequestContactsPermission(GlobalConstants.CP_PERMISSION_UPDATE_CONTACT))
	    handleUpdateContact();
		return true;
	}
	
	public boolean menuViewContact()
	{
	  if(checkOrRequestContactsPermission(GlobalConstants.CP_PERMISSION_VIEW_CONTACT))
	    handleViewContact();
		return true;
	}

	/**
	 * Only asks for confirmation; the entry is removed in deleteCallLogConfirmed.
	 */
	public boolean menuDeleteCallLog()
	{
		firePresenterEvent(Events.SHOW_DELETE_CALL_LOG_CONFIRM_DIALOG);
		return true;		
	}
	
	/**
	 * Removes the entry with its recording file and call status through the log controller, then
	 * fires GO_BACK because this screen has no entry left to show.
	 */
	public void deleteCallLogConfirmed()	// confirmed delete call log action
	{
		if (mCallLogDataObject != null )
		{
			mController.deleteLog( mCallLogDataObject.getId(), mCallLogDataObject.getRecordingFile(), mCallLogDataObject.getCallStatus() );
			Log.d(TAG, "Deleted call log!");
			firePresenterEvent(Events.GO_BACK);
		}
		else
		{
			firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tFailedToDeleteRecording));
			Log.w(TAG, "App went to background, cannot delete call log.");		
		}
	}
	
	/**
	 * Appends the number, built by createPhoneNumberObject, to the given contact's phone list and
	 * opens the editor with that contact; the contact must not be null.
	 */
	public void existingContactSelected(ContactFullInfo contactFullInfo, String number)
	{
		// add number to contact
        PhoneNumber phoneNumber = createPhoneNumberObject(number);
        contactFullInfo.getPhones().add(phoneNumber);
        
        // call fireGoToContactEdit
        fireGoToContactEdit(contactFullInfo);	
	}
	
  /**
   * Returns true only when WRITE_CONTACTS is already granted; otherwise it requests it under the
   * given code and returns false, and the action resumes in onRequestPermissionsResult once
   * granted.
   */
  private boolean checkOrRequestContactsPermission(int requestId)
  {
    boolean permissionGranted = false;
    if(checkPermission("android.permission.WRITE_CONTACTS"))
    {
      permissionGranted = true;
    }
    else
    {
      requestPermission("android.permission.WRITE_CONTACTS", requestId, getString(R.string.tPermissionContacts));
    }
    
    return permissionGranted;
  }
	// -- menu option handlers end --
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
	  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	  // The base class handles the result first; codes other than the three contact ones pass
	  // through the switch with no action.
	  switch (requestCode)
	  {
	    case GlobalConstants.CP_PERMISSION_ADD_CONTACT:
	      // A denial or an empty result does nothing.
	      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        handleAddContact();
	      break;
	    case GlobalConstants.CP_PERMISSION_UPDATE_CONTACT:
	      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        handleUpdateContact();
	      break;
	    case GlobalConstants.CP_PERMISSION_VIEW_CONTACT:
	      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
	        handleViewContact();
	      break;
	  }
	}
	
	// [ICommLogCtrlObserver] impl
	@Override
	public void onLogListUpdated()
	{
		// Any log change rebuilds the whole screen, even one that concerns other entries.
		updateData();
	}

	@Override
	public void onMissedCallListUpdated(int nMissedCalls)
	{
	}

	@Override
	public void onCallLogCursorRefreshed()
	{
	}
	
	// [IContactsCtrlObserver] impl
	@Override
	public void onContactListChanged()
	{
		// Any contact change rebuilds the screen, since the entry may now match a contact or lose
		// one.
		updateData();
	}

	@Override
	public void onContactsWithPhoneCollected(int countOfCollectedContacts)
	{
	}

	@Override
	public void onPhoneNumberListUpdated()
	{
	}

	@Override
	public void onContactDeleted()
	{
	}
	
	// [IPresenceCtrlObserver] impl
	@Override
	public void onRemoteEndPresenceChanged(String accountName,
			String remoteAddress, Presence.EPresenceStatus presenceStatus,
			String attrNote)
	{
		// Reacts only when an entry is loaded with a stored contact id other than -1 and the
		// changed address equals the resolved contact's extension with domain; then only the
		// presence icon is recomputed and PRESENCE_UPDATED fired, leaving the rest of ScreenData
		// as it was.
		if (mCallLogDataObject != null && mCallLogDataObject.getContactId() != -1)
		{
			ContactFullInfo contactFullInfo = getContactFullInfo(mCallLogDataObject);
			if (contactFullInfo != null && TextUtils.equals(remoteAddress, contactFullInfo.getExtensionWithDomain()))
			{
				updatePresenceIcon(contactFullInfo);
				firePresenterEvent(Events.PRESENCE_UPDATED);
			}
		}
	}

	@Override
	public void onPresenceUpdate(Presence presence)
	{
	}

	@Override
	public void onSubscriptionRequest()
	{
	}

	@Override
	public void onBuddyRequestNumberChanged(int newRequestCount,
			int allRequestsCount)
	{
	}
}
