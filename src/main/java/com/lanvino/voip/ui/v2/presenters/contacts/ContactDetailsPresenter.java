/*
 * Backs a contact details screen. It loads one contact into mContact, either from local contacts
 * by id or from the LDAP directory by index, and turns it into the photo, names, detail rows,
 * presence and button visibilities that the view reads. From onCreate until onDestroy it observes
 * presence, buddy and account changes. Account changes recompute the cached IM/SMS/video
 * visibilities and fire presenter events so the view refreshes. Calls are placed through a shared
 * call monitor line when that is configured, and through the phone controller otherwise. Many
 * getters dereference mContact directly, so a contact must be loaded first (see isContactLoaded).
 */
package com.lanvino.voip.ui.v2.presenters.contacts;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.commlog.CallLogDataObject;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlEvents;
import com.lanvino.common.controller.contact.buddy.IBuddyCtrlObserver;
import com.lanvino.common.controller.contact.discovery.ContactDiscoverySyncThread;
import com.lanvino.common.controller.contact.ldap.LdapContactDataConversion;
import com.lanvino.common.controller.contact.ldap.LdapContactDataObject;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo.ContactFullInfoType;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.contact.local.data.PhoneNumber.EPhoneNumberType;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.controller.presence.IPresenceCtrlObserver;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.ldap.LdapException;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ContactDetailsPresenter extends AbstractPresenter
        implements
            IBuddyCtrlObserver,
            IPresenceCtrlObserver,
            IAccountsCtrlObserver {

    private final String TAG = ContactDetailsPresenter.class.getSimpleName();
    /**
     * Current contact. setContact, refreshContactDataById and setActiveContactByLdapIndex each
     * replace it as a whole object.
     */
    ContactFullInfo mContact;
    private CallLogDataObject mCallLogItem;
    /**
     * Kept so refreshContactDataById can reload the same contact later. For LDAP contacts this
     * value is a directory index, not a contact id.
     */
    private int mActiveContactId;
    private ContactFullInfoType mActiveContactType;
    /**
     * Resolved once in onCreate and read by isAccountCompanyInfoVisible. getAccCompanyInfoGuiVis
     * looks the same key up by name on every call instead.
     */
    private IGuiKey mAccountGuiKey;

    /**
     * View.VISIBLE or View.GONE values cached by updateButtonsVisibilities and returned as-is by
     * the getters.
     */
    private int mIMVisibility;
    private int mSMSVisibility;
    private int mVideoVisibility;
    private EGuiVisibility mTransferButtonGuiVis;

    @Override
    public void onCreate() {
        super.onCreate();
        mAccountGuiKey = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AccountCompanyInfo");
        updateButtonsVisibilities();
        // Each observer attached here is detached in onDestroy, so callbacks can reach this
        // presenter only between the two.
        Observables.get().presence.attachObserver(this);
        Observables.get().buddy.attachObserver(this);
        Observables.get().accounts.attachObserver(this);

    }

    /**
     * Swaps the contact and notifies the view. It does not touch
     * mActiveContactId/mActiveContactType and does not refresh presence.
     */
    public void setContact(ContactFullInfo contact) {
        mContact = contact;
        firePresenterEvent(Events.CONTACT_DETAILS_CHANGED);
    }

    /**
     * IM is shown only when FeatureImps, ImPresence and the account's IsIMPresence are all true.
     * SMS is shown only when FeatureImps, Sms and the account's IsSMS are all true. Example:
     * FeatureImps on, Sms on, account IsSMS false gives mSMSVisibility = GONE. When getAccount
     * returns null, both account flags stay false, so IM and SMS are hidden and video falls back
     * to the global feature and setting.
     */
    protected void updateButtonsVisibilities() {

        boolean isIMPSFeatuerAllowed = false;
        boolean isSMSEnabled = false;

        boolean featureImsp = mControllers.settings.getBool(ESetting.FeatureImps);
        if(featureImsp && mControllers.settings.getBool(ESetting.ImPresence)) {
            isIMPSFeatuerAllowed = true;
        }
        if(featureImsp && mControllers.settings.getBool(ESetting.Sms)) {
            isSMSEnabled = true;
        }

        boolean isAccountIM = false;
        boolean isAccountSMS = false;

        // Transfer visibility is refreshed here as well, so isTransferIconVisible reflects the
        // latest configuration after account events.
        mTransferButtonGuiVis = ClientConfig.get().getGuiVisibility(
                ClientConfig.get().getGuiKeyMap().getGuiKeyByName("CallControlTransfer"));

        mIMVisibility = View.VISIBLE;
        mSMSVisibility = View.VISIBLE;
        mVideoVisibility = View.VISIBLE;

        Account loAccount = getAccount();

        if (loAccount != null) {
            isAccountSMS = loAccount.getBool(EAccSetting.IsSMS);
            isAccountIM = loAccount.getBool(EAccSetting.IsIMPresence);
            mVideoVisibility = Controllers.get().accounts.isVideoEnabled(loAccount) ?
                    View.VISIBLE : View.GONE;
        } else {
            boolean isVideo = Controllers.get().settings.checkAppFeature(ESetting.FeatureVideo)
                    && Controllers.get().settings.getBool(ESetting.VideoEnabled);
            mVideoVisibility = isVideo ? View.VISIBLE : View.GONE;
        }

        boolean lbIMEnabled = isIMPSFeatuerAllowed && isAccountIM;
        boolean lbSMSEnabled = isSMSEnabled && isAccountSMS;

        if (!lbIMEnabled) {
            mIMVisibility = View.GONE;
        }
        if (!lbSMSEnabled) {
            mSMSVisibility = View.GONE;
        }
    }

    /**
     * Picks the account in this order: the call log item's account, then the contact's account
     * (only when there is no call log item), then the primary account. A call log item whose
     * account is not found goes straight to the primary account and skips the contact's account.
     */
    private Account getAccount() {
        Account loAccount = null;

        if (mCallLogItem != null) {
            loAccount = Controllers.get().accounts.getAccount(mCallLogItem.getAccount());
        }

        if (loAccount == null && mContact != null && mCallLogItem == null) {
            loAccount = Controllers.get().accounts.getAccount(mContact.getAccountId());
        }

        if (loAccount == null) {
            loAccount = Controllers.get().accounts.getPrimaryAccount();
        }

        return loAccount;
    }

    public EGuiVisibility getTransferButtonGuiVisibility() {
        return mTransferButtonGuiVis;
    }

    /**
     * Email rows never get the icon. The phone must be in the eInCall state with exactly one call
     * and transfer Enabled. With two calls, for example, call_count is 2 and the result is false.
     * Before updateButtonsVisibilities has run, mTransferButtonGuiVis is null, which also gives
     * false.
     */
    public boolean isTransferIconVisible(PhoneNumber phoneNumber) {
        //Checks no email and call has been established and exactly one call and transfer is enabled
        boolean visible = false;
        if (! (phoneNumber instanceof AdapterData4Email)) {
            int call_count = Controllers.get().phone.getCallCount();
            if (Controllers.get().phone.getPhoneState() == IPhoneCtrlEvents.EPhoneState.eInCall &&
                    call_count == 1 && mTransferButtonGuiVis == EGuiVisibility.Enabled) {
                visible = true;
            }
        }
        return visible;
    }

    private ContactFullInfo getActiveContact() {
        // The cast throws ClassCastException if something other than a ContactFullInfo is cached
        // under "Contact".
        return (ContactFullInfo) mCache.restore("Contact");
    }

    public void onScreenStart() {
    }

    @Override
    public void onDestroy() {
        Observables.get().presence.detachObserver(this);
        Observables.get().buddy.detachObserver(this);
        Observables.get().accounts.detachObserver(this);
        super.onDestroy();
    }

    public void setActiveContact(int contact_id){
        // The DEFAULT type makes setActiveContact load from local contacts rather than LDAP.
        setActiveContact(contact_id, ContactFullInfoType.DEFAULT);
    }

    /**
     * No event is fired here. If the LDAP lookup fails, its false result is dropped and mContact
     * keeps its previous value.
     */
    public void setActiveContact(int contact_id, ContactFullInfoType contactType){
        mActiveContactId = contact_id;
        mActiveContactType = contactType;
        if(mActiveContactType == ContactFullInfoType.LDAP){
            setActiveContactByLdapIndex(mActiveContactId);
        }
        else{
            refreshContactDataById();
        }
    }

    /**
     * Does nothing for LDAP contacts. For other contacts it re-fetches by id and wraps the data in
     * a new ContactFullInfo, so the earlier presence is replaced by whatever setContactPresence
     * finds.
     */
    public void refreshContactDataById(){
        if(mActiveContactType != ContactFullInfoType.LDAP){
            ContactData contact = Controllers.get().contacts.getContactById(mActiveContactId);
            mContact =  new ContactFullInfo(contact);
            setContactPresence();
        }
    }

    public boolean isContactLoaded(){
        return (mContact != null);
    }

    /**
     * When the contact has no large photo, it uses the "contact_default_picture" resource, which
     * must be a BitmapDrawable for the cast to work. The result is cropped to a circle on every
     * call.
     */
    public Bitmap getContactPhoto(){
        Bitmap contactPhotoBitmap = mContact.getLargePhoto();
        if(contactPhotoBitmap == null){
            Drawable lPhoto = Utils.getResourceBitmapDrawable("contact_default_picture");
            contactPhotoBitmap = ((BitmapDrawable)lPhoto).getBitmap();
        }

        return Controllers.get().image.cropToCircle(contactPhotoBitmap);
    }

    public String getDisplayName(){
        return mContact.getDisplayName();
    }

    /**
     * Returns an empty string unless the AccountCompanyInfo GUI key is Enabled.
     */
    public String getCompany(){
        return getAccCompanyInfoGuiVis() ? mContact.getCompany() : "";
    }

    public String getContactExtension(){
        return mContact.getExtension();
    }

    public String getContactExtensionWithDomain(){
         return mContact.getExtensionWithDomain();
    }


    /**
     * Row order is phones whose main type is ePhoneNumber (other phone types are dropped), then
     * softphones, then one synthetic SIP address row, then an email row, then a discovery row.
     * With no contact loaded the list is empty.
     */
    public ArrayList<PhoneNumber> getDetailsList() {

        ArrayList<PhoneNumber> phonesList = new ArrayList<PhoneNumber>();
        if(mContact != null){
            for (PhoneNumber tPhone : mContact.getPhones()) {
                if (tPhone.getMainType() == EPhoneNumberType.ePhoneNumber) {
                    phonesList.add(tPhone);
                }
            }
            for (PhoneNumber tPhone : mContact.getSoftphones()) {
                phonesList.add(tPhone);
            }

            if (!TextUtils.isEmpty(mContact.getSipAddress())) {
                PhoneNumber sipAddress = new PhoneNumber();
                sipAddress.setMainType(EPhoneNumberType.eSipAddress);
                sipAddress.setSubType(PhoneNumber.SIP_ADDRESS_CODE);
                String sipAddressLabel = getString(R.string.tSipAddressLabel);
                sipAddress.setSubtypeLabel(sipAddressLabel);
                sipAddress.setNumber(mContact.getSipAddress());
                phonesList.add(sipAddress);
            }

            if (!TextUtils.isEmpty(mContact.getEmail())) {
                // The email travels as an AdapterData4Email so it fits in the same PhoneNumber
                // list. Its number field is never set.
                AdapterData4Email email = new AdapterData4Email();
                email.setEmail(mContact.getEmail());
                phonesList.add(email);
            }

            ContactDiscoverySyncThread.Number num = Controllers.get()
                    .contactDiscovery.getDiscoveryNumber(mContact.getId());
            if (num != null) {
                PhoneNumber discoveryNumber = new PhoneNumber();
                discoveryNumber.setMainType(EPhoneNumberType.eDiscovery);
                discoveryNumber.setSubType(PhoneNumber.DISCOVERY_CODE);
                String discoveryLabel = getString(R.string.tPhoneTypeDiscovery);
                // A discovery label "Discovery" with num "5" becomes "Discovery (5)".
                discoveryNumber.setSubtypeLabel(discoveryLabel+ " (" + num.num + ")");
                // replaceFirst removes only the first "sip:", wherever it occurs. For example
                // "sip:100@h" becomes "100@h".
                discoveryNumber.setNumber(num.aor.replaceFirst("sip:", ""));
                phonesList.add(discoveryNumber);
            }
        }

        return phonesList;
    }

    /**
     * Returns an empty set when no contact is loaded or FeatureRCS is off. Otherwise each of the
     * four capabilities is queried separately for the given address and added only if supported.
     */
    public HashSet<ERcsCapability> getRcsCaps(String sipAddress) {
        HashSet<ERcsCapability> rcsCaps = new HashSet<ERcsCapability>();
        // add RCS capabilities to the set if contact supports them
        if(isContactLoaded()){
            if (Controllers.get().settings.getBool(ESetting.FeatureRCS)) {
                if (Controllers.get().contacts.checkRcsCapability(sipAddress,
                        ERcsCapability.IPVoiceCall))
                    rcsCaps.add(ERcsCapability.IPVoiceCall);

                if (Controllers.get().contacts.checkRcsCapability(sipAddress,
                        ERcsCapability.IPVideoCall))
                    rcsCaps.add(ERcsCapability.IPVideoCall);

                if (Controllers.get().contacts.checkRcsCapability(sipAddress,
                        ERcsCapability.Chat))
                    rcsCaps.add(ERcsCapability.Chat);

                if (Controllers.get().contacts.checkRcsCapability(sipAddress,
                        ERcsCapability.FileTransfer))
                    rcsCaps.add(ERcsCapability.FileTransfer);
            }
        }

        return rcsCaps;
    }

    public String getFormattedNumber(String number){
        return Controllers.get().phone.getFormattedNumber(number, false);
    }

    /**
     * Same check as getAccCompanyInfoGuiVis, but it uses the key cached in onCreate. Before
     * onCreate that key is null.
     */
    public boolean isAccountCompanyInfoVisible() {
        EGuiVisibility guiVis = ClientConfig.get().getGuiVisibility(mAccountGuiKey);
        return guiVis != null && guiVis == EGuiVisibility.Enabled;
    }

    public int getIMVisibility() {
        return mIMVisibility;
    }

    public int getSMSVisibility() {
        return mSMSVisibility;
    }

    public int getVideoVisibility() {
        return mVideoVisibility;
    }

    public boolean isCallLogItemLoaded(){
        return (mCallLogItem != null);
    }

    /**
     * When the contact has no account id, the code scans active SIP accounts for one whose Domain
     * matches the contact's domain and uses its Nickname. The loop does not break, so the last
     * match wins. If no account id is found, or the buddy or its presence is missing, mContact
     * keeps whatever presence it already had.
     */
    public void setContactPresence(){
        String lsAccountId = mContact.getAccountId();

        if (TextUtils.isEmpty(lsAccountId)) {
            List<Account> loActiveAccounts = Controllers.get().accounts
                    .getActiveAccounts(EAccountType.Sip);
            for (Account tAccount : loActiveAccounts) {
                if (tAccount.getStr(EAccSetting.Domain).equals(mContact.getDomain())) {
                    lsAccountId = tAccount.getStr(EAccSetting.Nickname);
                }
            }
        }

        if (!TextUtils.isEmpty(lsAccountId)) {
            Buddy loBuddy = Controllers.get().buddy.getBuddy(mContact.getExtensionWithDomain(),
                    lsAccountId);
            if (loBuddy != null) {
                Presence loPresence = loBuddy.getPresence();
                if (loPresence != null) mContact.setPresence(loPresence);
            }
        }
    }

    /**
     * Returns false and logs when the directory lookup or the conversion throws LdapException. In
     * that case mContact is left unchanged.
     */
    public boolean setActiveContactByLdapIndex(int index) {

        boolean result = true;
        try {
            LdapContactDataObject ldapContact = Controllers.get().ldapContact.getDirectoryContactItem(index);
            mContact = LdapContactDataConversion.getDirectoryContactFullInfo(ldapContact);
            setContactPresence();

        } catch (LdapException e) {
            Log.e(TAG, "Error, unable to find LDAP Contact");
            result = false;
        }
        return result;
    }

    /**
     * The account comes from the call log item, else it stays "". The display name comes from the
     * contact, else "". Neither is checked further before phone.call.
     */
    public void callPhone(PhoneNumber lPhoneNumber) {
    String lAccount = "";
    if (mCallLogItem != null) {
        lAccount = mCallLogItem.getAccount();
    }

    String lDisplayName = "";
    if (mContact != null) {
        lDisplayName = mContact.getDisplayName();
    }

        String number;
    number = lPhoneNumber.getNumber();

        // For an LDAP contact the contact type is recorded for the number as chosen, before any
        // rewrite.
        if( mContact != null && mContact.getType() == ContactFullInfoType.LDAP){
            Controllers.get().localCommLog.
                    addContactTypeForNumber(number,mContact.getType());
        }

    // When the chosen number is the call log item's own number, the item's remote host is
    // appended. Example: number "100" with remote host "h" is dialed as "100@h". With an empty
    // remote host the number is left unchanged.
    if (mCallLogItem != null && mCallLogItem.getNumber().equals(number)) {
        if (TextUtils.isEmpty(mCallLogItem.getRemoteHost())) {
            number = mCallLogItem.getNumber();
        } else {
            number = mCallLogItem.getNumber() + "@" + mCallLogItem.getRemoteHost();
        }
    }

    // Records the LDAP type a second time, now for the possibly rewritten number. A number of
    // "100" can therefore end up mapped under both "100" and "100@h".
    if( mContact != null && mContact.getType() == ContactFullInfoType.LDAP){
        Controllers.get().localCommLog.
                addContactTypeForNumber(number,mContact.getType());
    }

        // All three conditions must hold to dial through the selected shared call appearance line.
        // The result of makeCall is not checked. Otherwise the regular phone call is placed, and
        // only a false return from it reports anything.
        if (Controllers.get().settings.getBool(ESetting.FeatureSharedCallAppearance)
                && Controllers.get().settings.getBool(ESetting.FeatureCallMonitor)
                && !TextUtils.isEmpty(Controllers.get().callMonitor.getSelectedScaMonitoredLine())) {

            Controllers.get().callMonitor.makeCall(Controllers.get().callMonitor
                    .getSelectedScaMonitoredLine(), number);

        } else if (!Controllers.get().
                phone.call(number, lAccount, lDisplayName, CallData.ECallType.Generic)) {
            // The last error's description becomes the toast text via SHOW_CUSTOM_TOAST and is
            // also logged.
            String briaErrorDescription = Controllers.get().phone.getLastError().getDescription();
            firePresenterEvent(Events.SHOW_CUSTOM_TOAST, briaErrorDescription);
            Log.e(TAG, briaErrorDescription);
        }
    }


    /**
     * The result depends only on ImPresence and on the contact having a presence object.
     * getContactPresenceNote and getPresenceDrawable dereference that presence, so they rely on
     * this returning true.
     */
    public boolean contactHasPresence(){
        boolean isImPresenceEnabled = Controllers.get().settings.getBool(ESetting.ImPresence);
        Controllers.get().settings.getBool(ESetting.FeatureImps);
        return isImPresenceEnabled && mContact.getPresence() != null;
    }

////////////Icons section///////////////////
    public CharSequence getContactPresenceNote(){
        return mContact.getPresence().getPresenceNote();
    }

    public int getPresenceDrawable(){
        return mContact.getPresence().getStatus().getIconResourceId();
    }

    /**
     * Returns "" unless company info is Enabled and the contact's account id resolves to an
     * account.
     */
    public String getAccountName(){
        if (getAccCompanyInfoGuiVis()) {
            Account loAccount = Controllers.get().accounts
                    .getAccount(mContact.getAccountId());
            if (loAccount != null) {
                return loAccount.getStr(EAccSetting.AccountName);
            }
        }
        return "";
    }

    protected boolean getAccCompanyInfoGuiVis() {
        EGuiVisibility guiVis = ClientConfig.get().getGuiVisibility(ClientConfig.get().getGuiKeyMap().getGuiKeyByName("AccountCompanyInfo"));
        return guiVis != null && guiVis == EGuiVisibility.Enabled;
    }


    /**
     * CONTACT_DETAILS_CHANGED comes from setContact, CONTACT_PRESENCE_CHANGED from the presence
     * and buddy callbacks, SHOW_CUSTOM_TOAST carries call error text, and UPDATE_BUTTON_LIST
     * follows account changes.
     */
    public enum Events implements IPresenterEventTypeEnum {
        CONTACT_DETAILS_CHANGED,
        CONTACT_PRESENCE_CHANGED,
        SHOW_CUSTOM_TOAST, UPDATE_BUTTON_LIST;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    @Override
    public void onRemoteEndPresenceChanged(String accId, String remoteAddr,
                                           Presence.EPresenceStatus presenceStatus, String presenceMsg) {
        // Reacts only when the remote address equals the contact's extension-with-domain exactly
        // (TextUtils.equals is null-tolerant). The accId argument is ignored; setContactPresence
        // resolves the account again itself.
        if (mContact != null && TextUtils.equals(remoteAddr,
                mContact.getExtensionWithDomain())) {
            setContactPresence();
            firePresenterEvent(Events.CONTACT_PRESENCE_CHANGED);
        }
    }

    @Override
    public void onAccountStatusChanged(Account account) {
        // An account change can switch IM, SMS or video on or off, so visibilities are recomputed
        // before the view is told to rebuild its buttons.
        updateButtonsVisibilities();
        firePresenterEvent(Events.UPDATE_BUTTON_LIST);
    }

    @Override
    public void onPrimaryAccountChanged(Account primaryAccount) {

    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo changes) {
        updateButtonsVisibilities();
        firePresenterEvent(Events.UPDATE_BUTTON_LIST);
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail voiceMail) {

    }

    @Override
    public void onVpnConnectionFailed(int errCode, String msg) {

    }

    @Override
    public void onPresenceUpdate(Presence presence) {

    }

    @Override
    public void onSubscriptionRequest() {

    }

    @Override
    public void onBuddyRequestNumberChanged(int newRequestCount, int allRequestsCount) {

    }

    @Override
    public void onBuddyListUpdated() {

    }

    @Override
    public void onBuddyPresenceChanged(Presence aPresence) {
        // Fires for any buddy without checking whose presence changed. mContact's presence is not
        // re-read here.
        firePresenterEvent(Events.CONTACT_PRESENCE_CHANGED);
    }

    @Override
    public void onBuddyFilterChanged(IBuddyCtrlEvents.EBuddyFilterType aBuddyFilterType) {

    }

    /**
     * An inner PhoneNumber subclass that lets an email sit among the phone rows.
     * isTransferIconVisible identifies email rows by this type.
     */
    public class AdapterData4Email extends PhoneNumber {

        private String email;

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }
    }

}
