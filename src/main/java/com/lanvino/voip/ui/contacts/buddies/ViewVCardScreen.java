/*
 * Shows the details of an XMPP buddy (avatar, names, username, company, email, phone numbers,
 * account and presence) and lets the user start an IM, send an email or rename the buddy. The
 * constructor wires the layout wrapper, the phone adapter and the click and key listeners once.
 * onCreate then reads the buddy picked by the buddy UI controller and fills the views from its
 * vCard, account and presence. The screen observes presence from onCreate until onDestroy, so live
 * changes update the icon and subtitle in between. Back saves an edited display name and returns
 * to the contacts list.
 */
package com.lanvino.voip.ui.contacts.buddies;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvino.common.SlotUIObserver.ScreenStateStorage;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.coloring.ColoringHelper;
import com.lanvino.common.util.Log;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.MainActivity;
import com.lanvino.voip.ui.base.EScreen;
import com.lanvino.voip.ui.base.EScreenContainer;
import com.lanvino.voip.ui.contacts.base.ContactBaseScreen;
import com.lanvino.voip.ui.contacts.unified.UnifiedContactsScreenPresenter;
import com.lanvino.voip.ui.custom.CustomToast;
import com.lanvino.voip.ui.navigation.screen.NavigationScreen;
import com.lanvino.voip.uicontroller.image.IImageUICtrlActions;
import com.lanvino.voip.uicontroller.presence.IPresenceUIObserver;
import com.lanvino.voip.uicontroller.settings.ISettingsUiCtrlActions;

import java.util.ArrayList;

/**
 * Abstract, so it is only instantiated through a subclass; it handles the IM and email buttons,
 * back on the name field, and remote presence events.
 */
public abstract class ViewVCardScreen extends ContactBaseScreen implements View.OnClickListener, View.OnKeyListener,
		IPresenceUIObserver
{
	private static final String LOG_TAG = "ViewVCardScreen";
	
	/**
	 * View holder over the inflated buddy_vcard layout; most view lookups in this class go through
	 * it.
	 */
	private BuddyVCardWrapper mScreen;
	private ISettingsUiCtrlActions mSettingsUiCtrl;
	private IImageUICtrlActions mImageUiCtrl;
	/**
	 * Renders the vCard phone list into mListView; fed in onCreate by assignData and then
	 * refreshState.
	 */
	private VCardPhoneAdapter mAdapter;
	private LinearLayout mListView;
	
	/**
	 * Fallback avatar, used when the vCard has no avatar or the buddy has no vCard at all.
	 */
	private Bitmap mDefaultImageDrawable;
	
	/**
	 * Buddy being shown; stays null when the displayed buddy is missing or not an XmppBuddy, so
	 * each handler checks it before use.
	 */
	private XmppBuddy mXmppBuddy;

	public ViewVCardScreen(MainActivity aMainActivity)
	{
		super(aMainActivity);
		
		mSettingsUiCtrl = aMainActivity.getUIController().getSettingsUICBase().getUICtrlEvents();
		mImageUiCtrl = aMainActivity.getUIController().getImageUICBase().getUICtrlEvents();

		mListView = (LinearLayout)getScreenLayout().findViewById(R.id.buddy_vcard_llPhoneContainer);
		
		mAdapter = new VCardPhoneAdapter(getMainActivity(),mListView, this);
		
		mScreen = new BuddyVCardWrapper(getScreenLayout());
		// The key listener on the name field lets onKey save a rename when back arrives while the
		// field has focus.
		mScreen.getDisplayName().setOnKeyListener(this);
		
		mScreen.getSendIMButton().setOnClickListener(this);
		mScreen.getSendIMButton().setTypeface(null, Typeface.NORMAL);
		mScreen.getSendEmailButton().setOnClickListener(this);
	
		// The cast requires default_avatar to be a bitmap resource; any other drawable type throws
		// ClassCastException here.
		mDefaultImageDrawable = ((BitmapDrawable)getMainActivity().getResources()
				.getDrawable(R.drawable.default_avatar)).getBitmap();
		
		mScreen.getUsernameTitle().setText(getMainActivity().getText(R.string.tUserName));
	}
	
	@Override
	protected int getLayoutResourceId()
	{
		return R.layout.buddy_vcard;
	}

	@Override
	protected void onCreate()
	{
		super.onCreate();

		// Attached before the early returns below, so the detach in onDestroy always pairs with it
		// even when no buddy is shown.
		getMainActivity().getUIController().getPresenceUICBase().getObservable().attachObserver(this);
			
		// A null buddy and a non-XMPP buddy both return early, leaving mXmppBuddy null and the
		// views as inflated.
		Buddy lBuddy = getBuddyUICtrl().getBuddyForDisplay();
		if (lBuddy == null)
		{
			Log.e(LOG_TAG, "mXmppBuddy is NULL");
			return;
		}
		if (!(lBuddy instanceof XmppBuddy))
		{
			Log.e(LOG_TAG, "specified mXmppBuddy == " + lBuddy);
			return;
		}
		
		mXmppBuddy = (XmppBuddy)getBuddyUICtrl().getBuddyForDisplay();
		
		VCard lVCard = mXmppBuddy.getVCard();
		Presence lPresence = mXmppBuddy.getPresence();

		// Optional rows are hidden first; the vCard and account branches below show again only
		// those that have data.
		mScreen.getSendEmailButton().setVisibility(View.GONE);
		mScreen.getSendEmailTitle().setVisibility(View.GONE);
		mScreen.getCompany().setVisibility(View.GONE);
		mScreen.getAccountName().setVisibility(View.GONE);
		
		// Team buddies can't be renamed, so their name field is disabled.
		mScreen.getDisplayName().setEnabled(!mXmppBuddy.isTeamBuddy());
		
		mToolbarLeft.setTitle(R.string.tBuddyDetails);
		
		// This empty default keeps the phone container hidden when there is no vCard.
		ArrayList<VCard.PhoneNumberType> loList = new ArrayList<VCard.PhoneNumberType>();
		if (lVCard != null)
		{
			loList = lVCard.getPhoneList();
			
			if (lVCard.getAvatar() == null)
			{
				mScreen.getContactImage().setImageBitmap(mDefaultImageDrawable);
			} else
			{
				mScreen.getContactImage().setImageBitmap(lVCard.getAvatar());
			}
			String name;
			// The formatted name wins; a null or empty one falls back to the buddy's display name.
			if (TextUtils.isEmpty(lVCard.getFormattedName()))
				 name = mXmppBuddy.getDisplayName();
			else name = lVCard.getFormattedName();
			mScreen.getContactNameInfo().setText(name);
			// JIDs matching the chat.facebook.com pattern hide the username row; other JIDs show
			// it, with the domain removed for team buddies.
			if ((lVCard.getJid().matches(".*@chat.facebook.com")))
			{
				mScreen.getUsername().setVisibility(View.GONE);
				mScreen.getUsernameTitle().setVisibility(View.GONE);
			} else
			{
				mScreen.getUsername().setVisibility(View.VISIBLE);
				mScreen.getUsername().setText(sanitizeForBriaX(lVCard.getJid()));
				mScreen.getUsernameTitle().setVisibility(View.VISIBLE);
			}
			
			// Organisation text is always set, but the row is shown only when it is non-empty.
			int i = TextUtils.isEmpty(lVCard.getOrganization()) ? View.GONE : View.VISIBLE;
			mScreen.getCompany().setText(lVCard.getOrganization());
			mScreen.getCompany().setVisibility(i);
			
			// Email row and button appear only with a non-empty vCard email; onClick checks the
			// same condition again before sending.
			if (!TextUtils.isEmpty(lVCard.getEmail()))
			{
				mScreen.getSendEmailButton().setVisibility(View.VISIBLE);
				mScreen.getSendEmailButton().setTypeface(null, Typeface.NORMAL);
				mScreen.getSendEmailTitle().setVisibility(View.VISIBLE);
				mScreen.getSendEmailButton().setText(lVCard.getEmail());
			}
		} else
		{
			// Without a vCard the username row keeps its constructor visibility and shows the
			// sanitized IM address.
			mScreen.getContactImage().setImageBitmap(mDefaultImageDrawable);
			mScreen.getContactNameInfo().setText(mXmppBuddy.getDisplayName());
			mScreen.getUsername().setText(sanitizeForBriaX(mXmppBuddy.getImAddress()));
		}
		
		// The account label falls back from AccountName to DisplayName to UserName and stays
		// hidden if all are empty. Example: empty AccountName, DisplayName "Work" gives the
		// tAddBuddyAccount text plus ": Work".
		Account account = getMainActivity().getUIController().getAccountsUICBase().getUICtrlEvents()
				.getAccount(mXmppBuddy.getAccount());
		if (account != null)
		{
			String accName = account.getStr(EAccSetting.AccountName);
			if(TextUtils.isEmpty(accName))
			{
				accName = account.getStr(EAccSetting.DisplayName);
			}
			if(TextUtils.isEmpty(accName))
			{
				accName = account.getStr(EAccSetting.UserName);
			}
			if(!TextUtils.isEmpty(accName))
			{
				mScreen.getAccountName().setVisibility(View.VISIBLE);
				mScreen.getAccountName().setText(getMainActivity().getText(R.string.tAddBuddyAccount)
										+": "+accName);
			}
		}
		
		// Runs after the avatar is set, so whichever bitmap was chosen above gets cropped to a
		// circle.
		correctImageShape();
		
		// Without presence the unknown status icon and its text are shown, so the subtitle is
		// never left stale.
		if (lPresence != null)
		{
			mScreen.getPresenceImage().setImageResource(lPresence.getStatus().getIconResourceId());
			
			mToolbarLeft.setSubtitle(lPresence.getPresenceNote());
		} else
		{
			mScreen.getPresenceImage().setImageResource(Presence.EPresenceStatus.eUnknown.getIconResourceId());
			mToolbarLeft.setSubtitle(Presence.EPresenceStatus.eUnknown.getString());
		}
		
		int liVisibility;
		// The phone container shows only when the list has at least one entry.
		if (loList.size() > 0)
		{
			liVisibility = View.VISIBLE;
		} else
		{
			liVisibility = View.GONE;
		}
		mScreen.getPhoneContainerNew().setVisibility(liVisibility);
		
		mAdapter.assignData(loList, mXmppBuddy.getDisplayName());

		// The name field starts with the current display name; both back-key handlers compare the
		// trimmed text against it to detect a rename.
		mScreen.getDisplayName().setText(mXmppBuddy.getDisplayName());
		mScreen.getDisplayName().clearFocus();

		// The provider icon stays hidden unless FeatureSpecialXmppIcons is on and the IM address
		// matches the Facebook chat or Google mail domain patterns.
		mScreen.getPredefinedProviderIcon().setVisibility(View.GONE);
		if (mXmppBuddy.getImAddress() != null)
		{
			if (mSettingsUiCtrl.getBool(ESetting.FeatureSpecialXmppIcons))
			{
				if (mXmppBuddy.getImAddress().matches(".*@chat.facebook.com"))
				{
					mScreen.getPredefinedProviderIcon().setImageDrawable(getMainActivity().getResources()
							.getDrawable(R.drawable.facebook_status_icon));
					mScreen.getPredefinedProviderIcon().setVisibility(View.VISIBLE);
				} else if (mXmppBuddy.getImAddress().matches(".*@gmail.com")
						|| mXmppBuddy.getImAddress().matches(".*@public.talk.google.com"))
				{
					mScreen.getPredefinedProviderIcon().setImageDrawable(getMainActivity().getResources()
							.getDrawable(R.drawable.gmail_status_icon));
					mScreen.getPredefinedProviderIcon().setVisibility(View.VISIBLE);
				}
			}
		}
		
		mAdapter.refreshState();
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Hidden while this screen is started and shown again in onStop; the two calls must stay
		// paired or the navigation screen stays hidden.
		NavigationScreen lNavscr = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		lNavscr.hideNavigationScreen();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		NavigationScreen lNavscr = (NavigationScreen)getMainActivity().getScreenManager().getScreen(EScreenContainer.NavigationScreen);
		lNavscr.showNavigationScreen();
	}
	
	@Override
	protected void onDestroy()
	{
		// Detach before super so no presence callback reaches a screen being torn down.
		getMainActivity().getUIController().getPresenceUICBase().getObservable().detachObserver(this);
		super.onDestroy();
	}
	
	/**
	 * Nothing is saved or restored; onCreate rebuilds the whole view from the buddy UI controller.
	 */
	@Override
	protected void onSaveScreenState(ScreenStateStorage.ScreenState aScreenState)
	{
	}

	@Override
	protected void onRestoreScreenState(ScreenStateStorage.ScreenState aSavedScreenState)
	{
	}
	
	/**
	 * Records the session as the last IM session before showing the IM conversation screen;
	 * aImSession must be non-null because the log line dereferences it.
	 */
	void onSendSmsClicked(View aView, ImSession aImSession)
	{
		Log.d(LOG_TAG, "onSendSmsClicked("+aImSession.getAccountId()+", "+aImSession.getRemoteAddress()+")");
		getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aImSession);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	}
	
	void onSendImClicked(View aView, ImSession aImSession)
	{
		Log.d(LOG_TAG, "onSendImClicked("+aImSession.getAccountId()+", "+aImSession.getRemoteAddress()+")");
		getMainActivity().getUIController().getImUICBase().getUICtrlEvents().setLastIMSession(aImSession);
		getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, EScreen.ImConversationScreen);
	}
	
	@Override
	public void onClick(View aView)
	{
		// The IM branch needs a buddy; a null session from startImSession shows the
		// no-active-account toast instead of opening a conversation.
		if (aView.getId() == mScreen.getSendIMButton().getId() && mXmppBuddy != null)
		{
			ImSession lImSession = getMainActivity().getUIController().getImUICBase().getUICtrlEvents()
					.startImSession(mXmppBuddy.getAccount(), mXmppBuddy.getImAddress(), ImSession.ESessionType.eIM);
			if (lImSession != null)
			{
				lImSession.setNickname(mXmppBuddy.getDisplayName());
				onSendImClicked(aView, lImSession);
			} else {
				CustomToast.makeCustText(getMainActivity(), R.string.tNoAccountActive, Toast.LENGTH_LONG).show();
			}
			
		} else if (aView.getId() == mScreen.getSendEmailButton().getId())
		{
			// Re-checks the vCard email at click time, since the button may be visible only from
			// the inflated layout when no email exists.
			if (mXmppBuddy != null && mXmppBuddy.getVCard() != null
					&& !TextUtils.isEmpty(mXmppBuddy.getVCard().getEmail()))
			{
				String lsEmail = mXmppBuddy.getVCard().getEmail();
				sendEmail(lsEmail);
			}
		}
	}
	
	@Override
	protected void mapColoringViews()
	{
		super.mapColoringViews();
		addColorViewMapping(R.id.buddy_vcard_tvDisplayName, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.buddy_vcard_tvUsernameTitle, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.buddy_vcard_tvSendIM, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.buddy_vcard_ibSendIM, ESetting.ColorBrandTint, null,
				ColoringHelper.EColoringMode.IconOnly);
		addColorViewMapping(R.id.buddy_vcard_tvSendEmail, ESetting.ColorBrandTint, null);
		addColorViewMapping(R.id.buddy_vcard_ibSendEmail, ESetting.ColorBrandTint, null,
				ColoringHelper.EColoringMode.IconOnly);
	}
	
	/**
	 * Returns false so the key is not consumed. A rename is sent only when the trimmed text is
	 * non-empty and differs from the current name; for example " Ann " against "Ann" counts as
	 * unchanged.
	 */
	@Override
	public boolean onKey(View aView, int aKeyCode, KeyEvent aEvent)
	{
		Log.d(LOG_TAG, "ViewVCardScreen:onKey is back? "+(aKeyCode == KeyEvent.KEYCODE_BACK));
		if (aKeyCode == KeyEvent.KEYCODE_BACK)
		{
			String lsDisplayName = mScreen.getDisplayName().getText().toString().trim();
			if (mXmppBuddy != null && !TextUtils.isEmpty(lsDisplayName)
					&& !mXmppBuddy.getDisplayName().equals(lsDisplayName))
			{
				String lsAddress = mXmppBuddy.getImAddress();
				String lsAccountId = mXmppBuddy.getAccount();
				getBuddyUICtrl().editBuddyName(lsAccountId, lsAddress, lsDisplayName);
			}
		}
		return false;
	}
	
	/**
	 * Back applies the same rename rule as onKey, then replaces the details screen with the
	 * contacts list, filtered to FRIENDS when genbandEnabled() is true and to BUDDIES otherwise;
	 * other keys go to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean lbOk = false;
		
		Log.d(LOG_TAG, "onKeyDown - is back? " + (keyCode == KeyEvent.KEYCODE_BACK));
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			String lsDisplayName = mScreen.getDisplayName().getText().toString().trim();
			if (mXmppBuddy != null && !TextUtils.isEmpty(lsDisplayName)
					&& !mXmppBuddy.getDisplayName().equals(lsDisplayName))
			{
				String lsAddress = mXmppBuddy.getImAddress();
				String lsAccountId = mXmppBuddy.getAccount();
				getBuddyUICtrl().editBuddyName(lsAccountId, lsAddress, lsDisplayName);
			}
			UnifiedContactsScreenPresenter.EContactsFilterType type = mSettingsUiCtrl.genbandEnabled()?
					UnifiedContactsScreenPresenter.EContactsFilterType.FRIENDS:
					UnifiedContactsScreenPresenter.EContactsFilterType.BUDDIES;
			ScreenStateStorage.ScreenKey sKey = new ScreenStateStorage.ScreenKey(EScreen.UnifiedContactsScreen.getScreenID(), type);
			// The current details screen is removed first, so the contacts screen takes its place
			// rather than stacking on top of it.
			getMainActivity().getScreenManager().removeScreen(EScreenContainer.DetailsScreen, false);
			getMainActivity().getScreenManager().showScreen(EScreenContainer.DetailsScreen, sKey, false);
			lbOk = true;
		} else
		{
			lbOk = super.onKeyDown(keyCode, event);
		}
		return lbOk;
	}
	
	private void correctImageShape()
	{
		Bitmap bmp;
		// Only a BitmapDrawable with a non-null bitmap is cropped; any other drawable is left as
		// set.
		if (mScreen.getContactImage().getDrawable() instanceof BitmapDrawable)
		{
			bmp = ((BitmapDrawable)mScreen.getContactImage().getDrawable()).getBitmap();
			if (bmp != null)
			{
				bmp = mImageUiCtrl.cropToCircle(bmp);
				mScreen.getContactImage().setImageBitmap(bmp);
			}
			
		}
	}
	
	/**
	 * Events are matched by remote address only, and accId is ignored. A non-empty note wins over
	 * the status text, and the subtitle is left unchanged if both are empty.
	 */
	@Override
	public void onRemoteEndPresenceChanged(String accId, String remoteAddr, Presence.EPresenceStatus newPresenceStatus,
			String aPresenceNote)
	{
		if (mXmppBuddy != null && remoteAddr.equals(mXmppBuddy.getImAddress()))
		{
			mScreen.getPresenceImage().setImageResource(newPresenceStatus.getIconResourceId());
			String s;
			if (!TextUtils.isEmpty(aPresenceNote)) 
				s = aPresenceNote;
			else s = newPresenceStatus.getString();
			if (!(TextUtils.isEmpty(s)))
			{
				mToolbarLeft.setSubtitle(s);
			}
		}
	}
	
	@Override
	public void onPresenceUpdate(Presence aPresence)
	{
	}
	
	@Override
	public void onBuddyRequestNumberChanged(int aNewRequestsCounter, int aAllRequestsCounter)
	{
	}
	
	/**
	 * Starts an ACTION_SEND chooser target with the address as the only recipient in EXTRA_EMAIL;
	 * the "plain/text" type decides which apps can handle it.
	 */
	private void sendEmail(String aEmail)
	{
		Intent lEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
		lEmailIntent.setType("plain/text");
		lEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { aEmail });
		getMainActivity().startActivity(lEmailIntent);
	}

	/**
	 * For team buddies the domain is stripped with ImpsUtils.removeDomainFromAddress; a null jid
	 * or a non-team buddy returns the input unchanged. Reads mXmppBuddy, so it only strips once
	 * onCreate has set it.
	 */
	@Nullable
	private String sanitizeForBriaX(@Nullable String jid) {
		if (mXmppBuddy != null && mXmppBuddy.isTeamBuddy() && jid != null) {
			return ImpsUtils.removeDomainFromAddress(jid);
		} else {
			return jid;
		}
	}
}
