/*
 * Holds the state behind a contact detail screen. setContactData loads a ContactFullInfo, either
 * directly from the bundle or by looking up a stored contact id, then refreshes presence, a
 * circular photo and display-ready phone rows before firing CONTACT_DATA_UPDATED; the view then
 * reads names, presence, rows by position and menu visibility through getters. Selecting a row
 * with phoneSelected moves the state to phone action and hands out action data carrying the active
 * account. Asking for another account moves the state to account selecting, and the account
 * chooser's listener calls selectAccount to go back to phone action. Row indexes used by
 * phoneSelected and the display rows both come from getPhoneNumbers, so the two share one order.
 */
package com.lanvino.voip.ui.v2.presenters.contacts;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsProvider;
import com.lanvino.common.controller.contact.buddy.Buddy;
import com.lanvino.common.controller.contact.buddy.SipBuddy;
import com.lanvino.common.controller.contact.local.data.ContactData;
import com.lanvino.common.controller.contact.local.data.ContactFullInfo;
import com.lanvino.common.controller.contact.local.data.PhoneNumber;
import com.lanvino.common.controller.presence.Presence;
import com.lanvino.common.controller.rcomm.capability.ERcsCapability;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.internal.Bundle;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.accountselect.AccountSelectPresenter;
import com.lanvino.voip.ui.v2.presenters.PhoneNumberActionsPresenter;

import java.util.ArrayList;

public class ContactDisplayPresenter extends AbstractPresenter
{
    private static final String TAG = ContactDisplayPresenter.class.getSimpleName();

    public static final String KEY_CONTACT_TYPE = "CONTACT_TYPE";
    public static final String KEY_CONTACT_ID = "CONTACT_ID";
    public static final String KEY_CONTACT_SUB_TYPE = "CONTACT_SUB_TYPE";
    public static final String KEY_CONTACT_FULL_INFO = "CONTACT_FULL_INFO";
    /**
     * Sentinel used as the default when KEY_CONTACT_ID is absent; setContactData compares it
     * through intValue against the long it reads, so an id of -1000 is treated as no contact.
     */
    public static final Integer INVALID_CONTACT_ID = -1000;
    /**
     * The only action id that actionSelected reacts to; it opens account selection.
     */
    public static final String ACCOUNT_PICKER_ID = "AccountPicker";
    public static final String ACCOUNT_NAME_ID = "AccountName";

    /**
     * Passed to phoneSelected to clear the current selection instead of picking a row.
     */
    public final static int INVALID_PHONE_TAG = -1;


    /**
     * Step of the screen flow: root with no row chosen, phone action for a chosen row, and account
     * selecting while the chooser is open.
     */
    private enum EPresenterState {
        STATE_ROOT,
        STATE_PHONE_ACTION,
        STATE_ACCOUNT_SELECTING
    }

    public enum Events implements IPresenterEventTypeEnum {
        SHOW_INFO,
        CONTACT_DATA_UPDATED,
        PRESENCE_UPDATED,
        PHONE_SELECT,
        PHONE_DESELECT,
        ACCOUNT_SELECT;

        public IPresenterEventTypeEnum getType() {return this;}
    }

    /**
     * One display row built by updatePhoneNumbers; type and number stay null when the entry yields
     * no number text.
     */
    public class PhoneNumberHolder{
        public String type;
        public String number;
        public boolean rcsCapable;
    }

    /**
     * Display rows in the same order as getPhoneNumbers, cleared and rebuilt on every contact
     * update.
     */
    private ArrayList<PhoneNumberHolder> mPhoneNumbers = new ArrayList<PhoneNumberHolder>();
    private Bitmap mContactImage;
    private Presence mContactPresence;
    private PhoneNumber mActivePhoneNumber;
    private Account mActiveAccount;
    private EPresenterState mPresenterState;
    /**
     * Starts as an empty object rather than null and is replaced only by setContactData.
     */
    private ContactFullInfo mContactFullInfo = new ContactFullInfo();

    /**
     * phoneId indexes the combined list from getPhoneNumbers; an index at or past its size is
     * ignored and fires no event.
     */
    public void phoneSelected(int phoneId)
    {
        if (phoneId != INVALID_PHONE_TAG)
        {
            ArrayList<PhoneNumber> phoneList = getPhoneNumbers();
            if(phoneList.size() > phoneId)
            {
                mActivePhoneNumber = phoneList.get(phoneId);

                // Each new row selection resets the account to the primary one, dropping any
                // account chosen earlier; with no primary account only an info message fires and
                // state and account stay unset.
                mActiveAccount = Controllers.get().accounts.getPrimaryAccount();
                if (mActiveAccount != null)
                {
                    mPresenterState = EPresenterState.STATE_PHONE_ACTION;
                    firePresenterEvent(Events.PHONE_SELECT, getPhoneNumberActionData());
                }
                else
                {
                    firePresenterEvent(Events.SHOW_INFO, getString(R.string.tNoActiveAccount));
                }
            }
        } else {
            // Deselection clears the number and account and returns to root before notifying the
            // view.
            mPresenterState = EPresenterState.STATE_ROOT;
            mActivePhoneNumber = null;
            mActiveAccount = null;
            firePresenterEvent(Events.PHONE_DESELECT);
        }
    }

    /**
     * The selected account falls back to the primary account when none is active; the listener
     * opens account selection the same way actionSelected does with ACCOUNT_PICKER_ID.
     */
    public PhoneNumberActionsPresenter.PhoneNumberActionData getPhoneNumberActionData()
    {
        PhoneNumberActionsPresenter.PhoneNumberActionData result = new PhoneNumberActionsPresenter.PhoneNumberActionData();
        result.accountsFilter = null;
        result.selectedAccount = mActiveAccount != null ? mActiveAccount : Controllers.get().accounts.getPrimaryAccount();
        result.contactFullInfo = mContactFullInfo;
        result.phoneNumber = mActivePhoneNumber;
        result.mPhoneNumberActionListener = new PhoneNumberActionsPresenter.IPhoneNumberActionListener() {
            @Override
            public void onSelectAccountClicked() {
                mPresenterState = EPresenterState.STATE_ACCOUNT_SELECTING;
                firePresenterEvent(Events.ACCOUNT_SELECT);
            }
        };
        return result;
    }

    /**
     * A null account keeps the current one, yet the state still returns to phone action and
     * PHONE_SELECT fires again with freshly built action data; the listener from
     * getAccountSelectData calls this.
     */
    public void selectAccount(Account selectedAccount) {
        if (selectedAccount != null)
        {
            mActiveAccount = selectedAccount;
        }

        mPresenterState = EPresenterState.STATE_PHONE_ACTION;
        firePresenterEvent(Events.PHONE_SELECT, getPhoneNumberActionData());
    }

    /**
     * Any id other than ACCOUNT_PICKER_ID is ignored.
     */
    public void actionSelected(String actionId) {
        if (actionId.equals(ACCOUNT_PICKER_ID)) {
            mPresenterState = EPresenterState.STATE_ACCOUNT_SELECTING;
            firePresenterEvent(Events.ACCOUNT_SELECT);
        }
    }

    /**
     * A directory entry (LDAP, BroadWorks, Genband) or a Genband friend comes built as
     * CONTACT_FULL_INFO. Otherwise nothing changes and no event fires unless the type is present
     * and non-null and the id matches a stored contact. A previously shown contact then stays in place.
     */
    public void setContactData(@NonNull Bundle arguments) {
        // A full info object takes precedence; the type and id keys are then not read at all.
        if (arguments.getNonParcelable(KEY_CONTACT_FULL_INFO) != null) {
            mContactFullInfo = (ContactFullInfo) arguments.getNonParcelable(KEY_CONTACT_FULL_INFO);
            updateContactData();
        } else if(arguments.containsKey(KEY_CONTACT_TYPE)) {
            ContactsListPresenter.EContactsFilterType type = (ContactsListPresenter.EContactsFilterType) arguments.getSerializable(KEY_CONTACT_TYPE);
            if(type != null) {
                // The type is only checked for null; its value plays no part in the lookup, which
                // uses the id narrowed to int.
                long contactId = arguments.getLong(KEY_CONTACT_ID, INVALID_CONTACT_ID.intValue());
                if(contactId != INVALID_CONTACT_ID.intValue()) {
                    ContactData contactData = Controllers.get().contacts.getContactById((int)contactId);
                    if(contactData != null) {
                        mContactFullInfo = new ContactFullInfo(contactData);
                        updateContactData();
                    }
                }
            }
        }
    }

    /**
     * Presence, image and rows are all refreshed before the event fires, so listeners reading the
     * getters see the new contact.
     */
    private void updateContactData()
    {
        updatePresenceData();
        updateContactImage();
        updatePhoneNumbers();
        firePresenterEvent(Events.CONTACT_DATA_UPDATED);
    }

    /**
     * Contacts without a large photo get the bundled default picture, read as a BitmapDrawable;
     * either bitmap is then cropped to a circle.
     */
    private void updateContactImage() {
        Bitmap contactImage = mContactFullInfo.getLargePhoto();
        if (contactImage == null) {
            Drawable lPhoto = Utils.getResourceBitmapDrawable("contact_default_picture");
            contactImage = ((BitmapDrawable)lPhoto).getBitmap();
        }
        mContactImage = Controllers.get().image.cropToCircle(contactImage);
    }

    public Bitmap getContactImage()
    {
        return mContactImage;
    }

    public String getDisplayName()
    {
        return mContactFullInfo != null ? mContactFullInfo.getDisplayName() : "";
    }

    public String getCompany(){
        return mContactFullInfo != null ? mContactFullInfo.getCompany() : "";
    }

    public String getPresenceNote()
    {
        // Without presence data the note is empty and the icon below is null.
        return mContactPresence != null ? mContactPresence.getPresenceNote() : "";
    }

    public Drawable getPresenceIcon()
    {
        return mContactPresence != null ? mContactPresence.getStatus().getIcon() : null;
    }

    /**
     * The IM button shows exactly when isBuddy holds.
     */
    public boolean isSendImButtonVisible() {
        return isBuddy();
    }

    public boolean isSendMailButtonVisible() {
        return !TextUtils.isEmpty(mContactFullInfo.getEmail());
    }

    /**
     * The divider shows when there is a SIP address or at least one phone row.
     */
    public boolean isDividerVisible() {
        return !TextUtils.isEmpty(mContactFullInfo.getSipAddress()) || !mPhoneNumbers.isEmpty();
    }

    /**
     * True only when the ImPresence setting is on and the contact has an extension with domain.
     */
    private boolean isBuddy() {
        String lsExtension = mContactFullInfo.getExtensionWithDomain();
        return ((Controllers.get().settings.getBool(ESetting.ImPresence)) &&
                !TextUtils.isEmpty(lsExtension));
    }

    /**
     * mContactPresence is left unchanged when the contact is not a buddy or the lookup returns
     * anything other than a SipBuddy.
     */
    private void updatePresenceData()
    {
        if (isBuddy()) {
            Buddy lBuddy = Controllers.get().buddy.getBuddy(mContactFullInfo.getExtensionWithDomain(), null);
            if (lBuddy instanceof SipBuddy)
            {
                mContactPresence = lBuddy.getPresence();
            }
        }
    }

    /**
     * Regular phones are filtered to the ePhoneNumber main type, then every softphone is appended
     * unfiltered; with two such phones and one softphone, index 2 is the softphone.
     */
    private ArrayList<PhoneNumber> getPhoneNumbers() {
        ArrayList<PhoneNumber> result = new ArrayList<PhoneNumber>();

        for (PhoneNumber tPhone : mContactFullInfo.getPhones())
        {
            if (tPhone.getMainType() == PhoneNumber.EPhoneNumberType.ePhoneNumber)
            {
                result.add(tPhone);
            }
        }
        for (PhoneNumber tPhone : mContactFullInfo.getSoftphones())
        {
            result.add(tPhone);
        }

        return result;
    }

    private void updatePhoneNumbers() {
        mPhoneNumbers.clear();
        for (PhoneNumber phoneNumber : getPhoneNumbers())
        {
            PhoneNumberHolder tPhoneNumberHolder = new PhoneNumberHolder();

            String lsSubTypeString = phoneNumber.getSubTypeString();
            // SIP address entries use their subtype label instead of the subtype string.
            if (phoneNumber.getMainType() == PhoneNumber.EPhoneNumberType.eSipAddress)
                lsSubTypeString = phoneNumber.getSubtypeLabel();

            boolean isDiscovery = false;
            if (phoneNumber.getMainType() ==  PhoneNumber.EPhoneNumberType.eDiscovery) {
                isDiscovery = true;
            }
            // The domain part is shown when ShowUriDomain is on, and always for discovery entries.
            boolean showUriDomain = Controllers.get().settings.getBool(ESetting.ShowUriDomain);
            String lsPhoneNumber = phoneNumber.getNumber(showUriDomain || isDiscovery);
            // The row is added even when no number text comes back, so row positions stay aligned
            // with getPhoneNumbers.
            if (lsPhoneNumber != null)
            {
                tPhoneNumberHolder.type = lsSubTypeString;
                tPhoneNumberHolder.number = lsPhoneNumber;
            }
            // A row counts as RCS capable only when the whole contact is RCS capable and its
            // number supports IP voice or IP video calls.
            boolean contactRcsCapable = (mContactFullInfo != null) && Controllers.get().contacts.isContactRcsCapable(mContactFullInfo.getId());
            tPhoneNumberHolder.rcsCapable = contactRcsCapable && (Controllers.get().contacts.checkRcsCapability(lsPhoneNumber,ERcsCapability.IPVoiceCall) ||
                        Controllers.get().contacts.checkRcsCapability(lsPhoneNumber,ERcsCapability.IPVideoCall));

            mPhoneNumbers.add(tPhoneNumberHolder);
        }
    }

    public int getPhoneNumbersCount() {
        return mPhoneNumbers != null ? mPhoneNumbers.size() : 0;
    }

    private PhoneNumberHolder getPhoneNumberHolder(int position)
    {
        PhoneNumberHolder result = null;

        // Returns null for an empty list or a position at or past its size, so the getters below
        // fall back to an empty string or false.
        if(mPhoneNumbers != null && !mPhoneNumbers.isEmpty() && mPhoneNumbers.size() > position)
        {
            result = mPhoneNumbers.get(position);
        }
        return result;
    }

    public String getPhoneType(int position)
    {
        PhoneNumberHolder holder = getPhoneNumberHolder(position);
        return holder != null ? holder.type : "";
    }

    public String getPhoneNumber(int position)
    {
        PhoneNumberHolder holder = getPhoneNumberHolder(position);
        return holder != null ? holder.number : "";
    }

    public boolean isRcsCapable(int position)
    {
        PhoneNumberHolder holder = getPhoneNumberHolder(position);
        return holder != null && holder.rcsCapable;
    }

    /**
     * The chooser is limited to active SIP accounts and starts on the active or primary account;
     * its listener hands the choice to selectAccount and reports it handled.
     */
    public AccountSelectPresenter.AccountSelectData getAccountSelectData()
    {
        AccountSelectPresenter.AccountSelectData result = new AccountSelectPresenter.AccountSelectData();
        result.accountsFilter = IAccountsFilter.ACTIVE_SIP;
        result.selectedAccount = mActiveAccount != null ? mActiveAccount : Controllers.get().accounts.getPrimaryAccount();
        result.accountSelectListener =  new AccountSelectPresenter.IAccountSelectListener() {
            @Override
            public boolean onAccountSelected(Account account) {
                selectAccount(account);
                return true;
            }
        };
        return result;
    }

    public boolean isFavorite() {
        return mContactFullInfo != null && mContactFullInfo.getFavourite();
    }

    /**
     * LDAP entries hide the edit and favourite menus and are the only ones offered add to native;
     * the favourite menu also needs the FeatureFavourites setting.
     */
    public boolean shouldDisplayEditContactMenu() {
        return (mContactFullInfo != null && mContactFullInfo.getType() != ContactFullInfo.ContactFullInfoType.LDAP);
    }

    public boolean shouldDisplayFavoriteContactMenu() {
        return (mContactFullInfo != null && mContactFullInfo.getType() != ContactFullInfo.ContactFullInfoType.LDAP && Controllers.get().settings.getBool(ESetting.FeatureFavourites));
    }

    public boolean shouldDisplayAddToNativeMenu() {
        return (mContactFullInfo != null && mContactFullInfo.getType() == ContactFullInfo.ContactFullInfoType.LDAP);
    }

    /**
     * Goes through the base class's mControllers instead of Controllers.get().
     */
    public IAccountsProvider getAccountsProvider() {
        return mControllers.accounts.getAccountsProvider();
    }

    public Account getPrimaryAccount() {
        return mControllers.accounts.getPrimaryAccount();
    }
}
