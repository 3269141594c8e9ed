/*
 * Backs a contact-details screen for an XMPP buddy. onScreenStart finds the buddy from the id in
 * the bundle, and updateData fills one shared ScreenData object from the buddy's vCard and
 * presence, then fires DATA_UPDATED so the view can read it through getScreenData. Later presence
 * changes for the same address patch only the presence fields and fire PRESENCE_UPDATED. Tapping a
 * phone number stores the number and an account in fields that the dialog option handlers (call,
 * video, prefix call, SMS, transfer, account choice) read later, so phoneItemClicked has to run
 * before them. The email and IM buttons and the back handler act on the buddy directly, and every
 * outcome reaches the view as a presenter event.
 */
package com.lanvino.common.uiframework.presenters.impl;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.VCard;
import com.lanvino.common.controller.contact.buddy.XmppBuddy;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;

import java.util.ArrayList;

/**
 * Listens to the presence observable from onCreate until onDestroy, so presence callbacks can
 * arrive before a buddy has been set.
 */
public class ViewVCardPresenter extends AbstractPresenter implements IPresenceCtrlObserver
{
    private static final String TAG = ViewVCardPresenter.class.getSimpleName();

    /**
     * Bundle key read by onScreenStart; if it is missing, an empty id is passed to the buddy
     * lookup.
     */
    public static final String KEY_BUDDY_ID = "KEY_BUDDY_ID";

    /**
     * One instance for the presenter's whole life, overwritten in place by updateData and by the
     * presence callback, so the view always holds the same reference.
     */
    private ScreenData mScreenData = new ScreenData();
    /**
     * Set only when the looked-up buddy is an XmppBuddy; until then it is null, and every handler
     * that needs it logs and returns.
     */
    private XmppBuddy mXmppBuddy;
    /**
     * Account used by the pending phone action. phoneItemClicked sets it to the primary account
     * and the account chooser can replace it; the call, SMS and transfer handlers read it.
     */
    private Account mAccount;
    /**
     * Number exactly as tapped in the list, kept so the dialog option handlers that run later know
     * which number to use.
     */
    private String mLastClickedPhoneNumber = "";
    /**
     * Cached on first use by getDefaultAvatar, so the drawable is decoded only once.
     */
    private Bitmap mDefaultAvatar;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Attached here rather than in onScreenStart, which is why onRemoteEndPresenceChanged
        // checks mXmppBuddy for null.
        mObservables.presence.attachObserver(this);
    }

    public void onScreenStart(Bundle bundle)
    {
        // Without a bundle no buddy is chosen and no DATA_UPDATED event is fired.
        if (bundle == null)
        {
            Log.e(TAG, "bundle is null");
            return;
        }

        String buddyId = bundle.getString(KEY_BUDDY_ID, "");
        final Buddy buddy = mControllers.buddy.getBuddy(buddyId);
        // An unknown id or a non-XMPP buddy also returns early; mXmppBuddy then keeps whatever
        // value it had before.
        if (buddy instanceof XmppBuddy)
        {
            mXmppBuddy = (XmppBuddy)buddy;
        }
        else
        {
            Log.e(TAG, "specified mXmppBuddy == " + buddy);
            return;
        }

        updateData();
    }

    @Override
    public void onDestroy()
    {
        mObservables.presence.detachObserver(this);
        super.onDestroy();
    }

    private void updateData()
    {
        if (mXmppBuddy == null)
        {
            Log.e(TAG, "mXmppBuddy is null!");
            return;
        }

        // screen data

        // section 1

        mScreenData.contactImageBitmap = getContactImageBitmap(mXmppBuddy);
        mScreenData.contactNameInfoText = getContactNameInfo(mXmppBuddy);
        mScreenData.usernameText = getUsername(mXmppBuddy);
        // String.matches needs the whole string to match, hence the leading ".*"; usernames ending
        // in the chat.facebook.com pattern hide the username field.
        mScreenData.usernameFieldVisible = !mScreenData.usernameText.matches(".*@chat.facebook.com");

        mScreenData.displayNameText = mXmppBuddy.getDisplayName();

        VCard vCard = mXmppBuddy.getVCard();

        // A missing vCard gives an empty company, which makes companyVisible false.
        mScreenData.companyText = vCard != null ? vCard.getOrganization() : "";
        mScreenData.companyVisible = !TextUtils.isEmpty(mScreenData.companyText);

        // section 2

        mScreenData.sendEmailButtonText = vCard != null ? vCard.getEmail() : "";
        mScreenData.sendEmailFieldVisible = !TextUtils.isEmpty(mScreenData.sendEmailButtonText);

        Presence presence = mXmppBuddy.getPresence();
        // With no presence object the screen shows the eUnknown icon and text instead of leaving
        // the previous values.
        if (presence != null)
        {
            mScreenData.presenceIconResId = presence.getStatus().getIconResourceId();
            mScreenData.presenceNoteText = presence.getPresenceNote();
        }
        else
        {
            mScreenData.presenceIconResId = Presence.EPresenceStatus.eUnknown.getIconResourceId();
            mScreenData.presenceNoteText = Presence.EPresenceStatus.eUnknown.getString();
        }

        mScreenData.providerIconResId = getProviderIconResId(mXmppBuddy);
        // getProviderIconResId returns 0 to mean "no icon", so visibility comes from that
        // sentinel.
        mScreenData.providerIconVisible = mScreenData.providerIconResId != 0;

        // section 3

        ArrayList<VCard.PhoneNumberType> phones = vCard != null ? vCard.getPhoneList() : null;
        // With no vCard or no phones, phonesVisible is false, and getPhoneItems still returns an
        // empty list rather than null.
        mScreenData.phonesVisible = phones != null && !phones.isEmpty();
        mScreenData.phoneItems = getPhoneItems(phones);

        // Fired only after every field is filled, so the view never reads a half-updated
        // ScreenData.
        firePresenterEvent(Events.DATA_UPDATED);
    }

    /**
     * Builds one item per vCard phone, with a localized type label. The resource key is "t" plus
     * the enum constant's name, so a constant named Work looks up "tWork". A preferred number gets
     * a suffix: a resource text "Preferred:" becomes "preferred", giving "Work (preferred)".
     */
    ArrayList<ScreenData.PhoneItem> getPhoneItems(ArrayList<VCard.PhoneNumberType> phones)
    {
        ArrayList<ScreenData.PhoneItem> phoneItems = new ArrayList<>();

        if (phones != null)
        {
            for (VCard.PhoneNumberType phoneNumberType : phones)
            {
                String type = Utils.getResourceString("t"+phoneNumberType.phoneType.name());

                // add "(preferred)" to the phone type
                if (phoneNumberType.isPreferred)
                {
                    String preferred = Utils.getResourceString("tPreferred");
                    if (preferred != null)
                    {
                        // Drops colons, trims and lowercases the text; if nothing is left, no
                        // suffix is added.
                        preferred = preferred.replace(":", "").trim().toLowerCase();
                        if (!TextUtils.isEmpty(preferred))
                        {
                            type += " ("+preferred+")";
                        }
                    }
                }

                ScreenData.PhoneItem phoneItem = new ScreenData.PhoneItem();
                phoneItem.type = type;
                phoneItem.number = phoneNumberType.number;
                phoneItems.add(phoneItem);
            }
        }

        return phoneItems;
    }

    private Bitmap getContactImageBitmap(@NonNull XmppBuddy xmppBuddy)
    {
        // The vCard avatar wins. A missing vCard or avatar falls back to the cached default
        // bitmap, and both cases go through cropToCircle.
        Bitmap contactImageBitmap = null;
        if (xmppBuddy.getVCard() != null)
        {
            contactImageBitmap = xmppBuddy.getVCard().getAvatar();
        }
        if (contactImageBitmap == null)
        {
            // avatar was not set - show "default_avatar" drawable
            contactImageBitmap = getDefaultAvatar();
        }
        return mControllers.image.cropToCircle(contactImageBitmap);
    }

    private Bitmap getDefaultAvatar()
    {
        if (mDefaultAvatar == null)
        {
            // Loaded only while the cache is empty; if the drawable lookup gives null, the cache
            // stays null and the next call tries again.
            Drawable d = getContext().getResources().getDrawable(R.drawable.default_avatar);
            if (d != null)
            {
                mDefaultAvatar = ((BitmapDrawable)d).getBitmap();
            }
        }
        return mDefaultAvatar;
    }

    /**
     * Uses the vCard formatted name, or the display name when there is no vCard or the name is
     * null or empty (TextUtils.isEmpty covers both).
     */
    private String getContactNameInfo(@NonNull XmppBuddy xmppBuddy)
    {
        String contactNameInfo = "";
        if (xmppBuddy.getVCard() != null)
        {
            contactNameInfo = xmppBuddy.getVCard().getFormattedName();
        }
        if (TextUtils.isEmpty(contactNameInfo))
        {
            contactNameInfo = xmppBuddy.getDisplayName();
        }
        return contactNameInfo;
    }

    /**
     * Prefers the vCard JID and falls back to the buddy's IM address when it is null or empty.
     */
    private String getUsername(@NonNull XmppBuddy xmppBuddy)
    {
        String username = "";
        if (xmppBuddy.getVCard() != null)
        {
            username = xmppBuddy.getVCard().getJid();
        }
        if (TextUtils.isEmpty(username))
        {
            username = xmppBuddy.getImAddress();
        }
        return username;
    }

    /**
     * Gives 0 when the special-icons feature is off, the address is null or no domain pattern
     * matches; two domain patterns map to the same gmail icon.
     */
    private int getProviderIconResId(@NonNull XmppBuddy xmppBuddy)
    {
        int providerIconResId = 0;
        String imAddress = xmppBuddy.getImAddress();

        if (imAddress != null && mControllers.settings.getBool(ESetting.FeatureSpecialXmppIcons))
        {
            if (imAddress.matches(".*@chat.facebook.com"))
            {
                providerIconResId = R.drawable.facebook_status_icon;
            }
            else if (imAddress.matches(".*@gmail.com") || imAddress.matches(".*@public.talk.google.com"))
            {
                providerIconResId = R.drawable.gmail_status_icon;
            }
        }

        return providerIconResId;
    }

    private void showPhoneItemActionsDialog(String phoneNumber, @NonNull Account account)
    {
        String accountName = account.getStr(EAccSetting.AccountName);
        // Cuts SIP-style numbers at the first ';', so "1234@host;user=phone" becomes "1234@host".
        if (phoneNumber.contains("user=phone"))
            phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf(";"));

        // strip-off the domain if not being set
        boolean showUriDomain = mControllers.settings.getBool(ESetting.ShowUriDomain);
        // With ShowUriDomain off, the domain is cut as well, so "1234@host" is shown as "1234".
        if (!showUriDomain && phoneNumber.contains("@"))
        {
            phoneNumber = phoneNumber.substring(0, phoneNumber.indexOf("@"));
        }

        // If there are more than one active account then show '...'

        boolean chooseAccountOptionIconVisible = mControllers.accounts.getNumberActiveAccounts(EAccountType.Sip) > 1;

        // "video call" is visible, if account supports video and does not always offer video
        boolean videoOptionVisible = mControllers.accounts.isVideoEnabled(account) && !account.getBool(EAccSetting.AlwaysOfferVideo);

        // "sms" is visible, if this is an sms account AND sms is enabled in options
        boolean smsOptionVisible = account.getBool(EAccSetting.IsSMS) && mControllers.settings.getBool(ESetting.Sms);

        // "prefix call" is visible, if custom prefix calling feature is available AND enabled in options
        boolean prefixCallOptionVisible = mControllers.settings.getBool(ESetting.FeatureCustomPrefixCalling)
                && mControllers.settings.getBool(ESetting.CustomPrefixCallingEnabled);

        // "transfer" is visible, if transfer is not disabled in GB config and there is a single call in progress on this account

        boolean callTransferDisabled = false;
        // The transfer ban is checked only for a registered account when the genband setting is
        // on; in every other case transfer is not disabled.
        if (mControllers.settings.genbandEnabled() && account.getAccountStatus().equals(EAccountStatus.Registered))
        {
            callTransferDisabled = account.getBool(EAccSetting.GenbandAccDisableCallTransfer) ||
                    ClientConfig.get().getGuiVisibility("CallControlTransfer") == EGuiVisibility.Hidden;
        }

        IPhoneCtrlEvents.EPhoneState phoneState = mControllers.phone.getPhoneState();
        boolean transferOptionVisible = false;

        // Transfer is offered only with exactly one call in eInCall state, and only when that call
        // runs on this account, matched by nickname.
        if (mControllers.phone.getCallCount() == 1 && phoneState == IPhoneCtrlEvents.EPhoneState.eInCall && !callTransferDisabled)
        {
            CallData activeCall = mControllers.phone.getCallListCopy().get(0);
            if (activeCall.getAccountNickname().equals(account.getStr(EAccSetting.Nickname)))
            {
                transferOptionVisible = true;
            }
        }

        // Capacity 7 matches the seven entries put below.
        Bundle showPhoneItemActionsDialogBundle = new Bundle(7);
        showPhoneItemActionsDialogBundle.putString("accountName", accountName);
        showPhoneItemActionsDialogBundle.putString("phoneNumber", phoneNumber);
        showPhoneItemActionsDialogBundle.putBoolean("chooseAccountOptionIconVisible", chooseAccountOptionIconVisible);
        showPhoneItemActionsDialogBundle.putBoolean("videoOptionVisible", videoOptionVisible);
        showPhoneItemActionsDialogBundle.putBoolean("smsOptionVisible", smsOptionVisible);
        showPhoneItemActionsDialogBundle.putBoolean("prefixCallOptionVisible", prefixCallOptionVisible);
        showPhoneItemActionsDialogBundle.putBoolean("transferOptionVisible", transferOptionVisible);

        firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, showPhoneItemActionsDialogBundle);
    }

    /**
     * Chooses which phone-controller method callNumber uses.
     */
    enum CallType
    {
        AudioCall, PrefixCall, VideoCall
    }

    private void goToImConversation(String accountId, String remoteAddress, ImSession.ESessionType sessionType)
    {
        // A null session means no account could start it, so the user gets the no-active-account
        // message instead of navigation.
        ImSession imSession = mControllers.im.startImSession(accountId, remoteAddress, sessionType);
        if (imSession != null)
        {
            // Uses the buddy's display name as the session nickname before the view opens the
            // conversation.
            imSession.setNickname(mXmppBuddy.getDisplayName());

            Bundle goToImConversationBundle = new Bundle(3);
            goToImConversationBundle.putString("accountId", accountId);
            goToImConversationBundle.putString("remoteAddress", remoteAddress);
            goToImConversationBundle.putSerializable("sessionType", sessionType);
            firePresenterEvent(Events.GO_TO_IM_CONVERSATION, goToImConversationBundle);
        }
        else
        {
            firePresenterEvent(Events.SHOW_MESSAGE, getContext().getString(R.string.tNoAccountActive));
        }
    }

    /**
     * Needs both mAccount and mXmppBuddy. It sanitizes the number, names the account by its
     * nickname and passes the buddy's display name as the local contact name to the matching
     * phone-controller call.
     */
    private void callNumber(String phoneNumber, CallType callType)
    {
        if (mAccount == null)
        {
            Log.e(TAG, "mAccount is null!");
            return;
        }
        if (mXmppBuddy == null)
        {
            Log.e(TAG, "mXmppBuddy is null!");
            return;
        }

        phoneNumber = Validator.getSanitizedPhoneNumber(phoneNumber);
        String accountNickname = mAccount.getStr(EAccSetting.Nickname);
        String localContactName = mXmppBuddy.getDisplayName();
        boolean callSuccess = true;
        switch (callType)
        {
            case AudioCall:
                callSuccess = mControllers.phone.call(phoneNumber, accountNickname, localContactName, CallData.ECallType.Generic);
                break;
            case PrefixCall:
                callSuccess = mControllers.phone.prefixCall(phoneNumber, accountNickname, localContactName);
                break;
            case VideoCall:
                callSuccess = mControllers.phone.callVideo(phoneNumber, accountNickname, localContactName);
                break;
        }

        if (!callSuccess)
        {
            mControllers.phone.getLastError();
        }
    }

    // screen data

    public static class ScreenData
    {
        // section 1

        public Bitmap contactImageBitmap;
        public String contactNameInfoText;
        public String usernameText;
        public boolean usernameFieldVisible;
        public String displayNameText;
        public String companyText;
        public boolean companyVisible;

        // section 2

        public String sendEmailButtonText;
        public boolean sendEmailFieldVisible;
        public int presenceIconResId;
        public String presenceNoteText;
        public int providerIconResId;
        public boolean providerIconVisible;

        // section 3

        public ArrayList<PhoneItem> phoneItems;
        /**
         * False when the vCard has no phones; phoneItems is then an empty list.
         */
        public boolean phonesVisible;

        /**
         * type holds the localized label built in getPhoneItems; number holds the vCard value
         * unchanged.
         */
        public static class PhoneItem
        {
            public String type;
            public String number;
        }
    }

    public String getScreenTitle()
    {
        return getString(R.string.tBuddyDetails);
    }

    /**
     * Returns the shared instance; before updateData runs, its fields hold Java defaults (null,
     * false, 0).
     */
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
     * Starts a plain IM session using the buddy's own account and IM address.
     */
    public void sendImButtonClicked()
    {
        if (mXmppBuddy == null)
        {
            Log.e(TAG, "mXmppBuddy is null!");
            return;
        }

        String accountId = mXmppBuddy.getAccount();
        String remoteAddress = mXmppBuddy.getImAddress();
        goToImConversation(accountId, remoteAddress, ImSession.ESessionType.eIM);
    }

    public void sendEmailButtonClicked()
    {
        if (mXmppBuddy == null)
        {
            Log.e(TAG, "mXmppBuddy is null!");
            return;
        }

        // Both the vCard and a non-empty email are required; otherwise it only logs a warning.
        final VCard vCard = mXmppBuddy.getVCard();
        if (vCard == null)
        {
            Log.w(TAG, "Can't send email - vCard is null!");
            return;
        }

        String emailAddress = mXmppBuddy.getVCard().getEmail();
        if (TextUtils.isEmpty(emailAddress))
        {
            Log.w(TAG, "Can't send email - emailAddress is empty!");
            return;
        }

        // The view receives the send intent through START_ACTIVITY and starts it; the address goes
        // in EXTRA_EMAIL as a one-element array.
        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailAddress});

        firePresenterEvent(Events.START_ACTIVITY, emailIntent);
    }

    /**
     * Stores the number and always resets mAccount to the primary account, replacing any earlier
     * choice. With no primary account nothing else happens. Single touch calls at once only when
     * neither SMS nor prefix call would be offered; otherwise the actions dialog is shown.
     */
    public void phoneItemClicked(String phoneNumber)
    {
        mLastClickedPhoneNumber = phoneNumber;
        mAccount = mControllers.accounts.getPrimaryAccount();

        if (mAccount != null)
        {
            boolean singleTouchToCallFeatureEnabled = mControllers.settings.getBool(ESetting.SingleTouchtoCall);
            boolean smsOptionVisible = mAccount.getBool(EAccSetting.IsSMS) && mControllers.settings.getBool(ESetting.Sms);
            boolean prefixCallOptionVisible = mControllers.settings.getBool(ESetting.FeatureCustomPrefixCalling)
                    && mControllers.settings.getBool(ESetting.CustomPrefixCallingEnabled);

            if (singleTouchToCallFeatureEnabled && !smsOptionVisible && !prefixCallOptionVisible)
            {
                callNumber(mLastClickedPhoneNumber, CallType.AudioCall);
            }
            else
            {
                showPhoneItemActionsDialog(mLastClickedPhoneNumber, mAccount);
            }
        }
    }

    /**
     * Shows the chooser only when more than one SIP account is active.
     */
    public void chooseAccountOptionClicked()
    {
        if (mControllers.accounts.getNumberActiveAccounts(EAccountType.Sip) <= 1)
        {
            Log.d(TAG, "There are less than two active accounts, no need to show chooser");
            return;
        }

        firePresenterEvent(Events.SHOW_ACCOUNT_SELECTION_DIALOG);
    }

    /**
     * A null selection also clears mAccount, so the later option handlers log and return until a
     * number is tapped again.
     */
    public void chooseAccountOptionAccountSelected(Account account)
    {
        mAccount = account;
        if (mAccount == null)
        {
            Log.e(TAG, "mAccount is null!");
            return;
        }
        showPhoneItemActionsDialog(mLastClickedPhoneNumber, mAccount);
    }

    public void smsOptionClicked()
    {
        if (mAccount == null)
        {
            Log.e(TAG, "mAccount is null!");
            return;
        }
        // The account nickname serves as the account id for the SMS session.
        String accountId = mAccount.getStr(EAccSetting.Nickname);
        String remoteAddress = mLastClickedPhoneNumber;
        // Removes a ";user=phone" tail the same way the dialog does.
        if (remoteAddress.contains("user=phone"))
        {
            remoteAddress = remoteAddress.substring(0, remoteAddress.indexOf(";"));
        }

        // Bare numbers get the account domain, so "1234" with domain D becomes "1234@D".
        if (!remoteAddress.contains("@"))
        {
            remoteAddress = String.format("%s@%s", remoteAddress, mAccount.getStr(EAccSetting.Domain));
        }

        goToImConversation(accountId, remoteAddress, ImSession.ESessionType.eSMS);
    }

    /**
     * Calls the stored number on mAccount; callNumber checks that both the account and the buddy
     * are set.
     */
    public void callOptionClicked()
    {
        callNumber(mLastClickedPhoneNumber, CallType.AudioCall);
    }

    /**
     * Same as callOptionClicked but goes through callVideo.
     */
    public void videoOptionClicked()
    {
        callNumber(mLastClickedPhoneNumber, CallType.VideoCall);
    }

    /**
     * Same as callOptionClicked but goes through prefixCall.
     */
    public void prefixCallOptionClicked()
    {
        callNumber(mLastClickedPhoneNumber, CallType.PrefixCall);
    }

    /**
     * Transfers the one call to the last clicked number on mAccount; with no call or several,
     * nothing is transferred.
     */
    public void transferOptionClicked()
    {
        if (mAccount == null)
        {
            Log.e(TAG, "mAccount is null!");
            return;
        }
        // The call count is checked again here because calls may have changed since the dialog was
        // built.
        if (mControllers.phone.getCallCount() == 1)
        {
            CallData call = mControllers.phone.getCallListCopy().get(0);
            // A call that cannot be transferred produces a message instead of a transfer request.
            if (call.isTransferPossible())
            {
                mControllers.phone.transfer(call.getCallId(), mLastClickedPhoneNumber, mAccount.getStr(EAccSetting.Nickname), false);
            }
            else
            {
                firePresenterEvent(Events.SHOW_MESSAGE, getString(R.string.tPhoneTabTransferNotPossible));
            }
        }
    }

    /**
     * Renames the buddy only when the edited name is non-empty and differs from the current
     * display name, using the buddy's account and IM address.
     */
    public void backPressed(String newDisplayName)
    {
        if (mXmppBuddy == null)
        {
            Log.e(TAG, "mXmppBuddy is null!");
            return;
        }

        if (TextUtils.isEmpty(newDisplayName))
        {
            Log.d(TAG, "displayName is empty");
            return;
        }

        if (!mXmppBuddy.getDisplayName().equals(newDisplayName))
        {
            // display name has been changed
            mControllers.buddy.editBuddyName(mXmppBuddy.getAccount(), mXmppBuddy.getImAddress(), newDisplayName);
        }
    }

    // status icon and presence note update

    @Override
    public void onRemoteEndPresenceChanged(String accId, String remoteAddr, Presence.EPresenceStatus status, String notes)
    {
        // Only updates for this buddy's IM address are applied; the account id is not compared.
        if (mXmppBuddy != null && remoteAddr.equals(mXmppBuddy.getImAddress()))
        {
            mScreenData.presenceIconResId = status.getIconResourceId();

            String presenceNoteText;
            // Notes take priority over the status text; if both are empty, the icon still updates
            // but the previous note text stays.
            if (!TextUtils.isEmpty(notes))
            {
                presenceNoteText = notes;
            }
            else
            {
                presenceNoteText = status.getString();
            }

            if (!TextUtils.isEmpty(presenceNoteText))
            {
                mScreenData.presenceNoteText = presenceNoteText;
            }

            // A separate event from DATA_UPDATED, because only the icon and note fields changed.
            firePresenterEvent(Events.PRESENCE_UPDATED);
        }
    }

    /**
     * The remaining observer callbacks are not needed by this screen and do nothing.
     */
    @Override
    public void onPresenceUpdate(Presence presence)
    {
    }

    @Override
    public void onSubscriptionRequest()
    {
    }

    @Override
    public void onBuddyRequestNumberChanged(int newRequestCount, int allRequestsCount)
    {
    }

    // events fired by presenter

    public enum Events implements IPresenterEventTypeEnum
    {
        DATA_UPDATED,
        PRESENCE_UPDATED,
        START_ACTIVITY,
        SHOW_MESSAGE,
        SHOW_PHONE_ITEM_ACTIONS_DIALOG,
        SHOW_ACCOUNT_SELECTION_DIALOG,
        GO_TO_IM_CONVERSATION,
        ;

        /**
         * Each constant is its own event type.
         */
        @Override
        public IPresenterEventTypeEnum getType()
        {
            return this;
        }
    }

}
