/*
 * Presenter behind the dialer screen. It turns the primary account's state into a status snapshot
 * and sends a dial request down one of three paths, transfer, add call or plain call, depending on
 * the phone controller's state. It also handles redial, voicemail, grab call and the help URL.
 * Results reach the view as presenter events: a number to put in the field, a notification with
 * title and message, or a request to refetch the account info. The account observer is attached in
 * start and removed in stop, so the two calls must be paired.
 */
package com.lanvino.voip.ui.v2.dialer;

import android.text.Html;
import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsProviderObserver;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.BriaError;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.Validator;
import com.lanvino.common.util.phone.PhoneNumberUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.v2.accountselect.AccountSelectPresenter;
import com.lanvino.voip.ui.v2.dialer.quickstart.QuickStartDataProvider;

import java.util.List;
import java.util.Locale;

/**
 * Keeps one piece of its own state, the locally saved dialer number; everything else is read from
 * the controllers on each call.
 */
public class DialerPresenter extends AbstractPresenter
{
//LISTENERS
    private IAccountsProviderObserver mAccountsProviderObserver = new IAccountsProviderObserver() {
        // Both account list changes and status changes only ask the view to call getAccountInfo
        // again; the event carries no data.
        @Override
        public void onAccountsChanged(AccountsChangeInfo aChange) {
            firePresenterEvent(Events.REFRESH_ACCOUNT_INFO);
        }
        @Override
        public void onAccountStatusChanged(Account aAccount) {
            firePresenterEvent(Events.REFRESH_ACCOUNT_INFO);
        }
    };
//EVENTS
    public enum Events implements IPresenterEventTypeEnum{
        /**
         * Payloads: REFRESH_NUMBER_TO_DIAL carries the string to show in the number field, where
         * "" clears it; SHOW_NOTIFICATION carries a String[]{title, message} whose title may be
         * null.
         */
        REFRESH_ACCOUNT_INFO,
        REFRESH_NUMBER_TO_DIAL,
        SHOW_NOTIFICATION;

        /**
         * Each constant returns itself, so the enum value serves as its own event type.
         */
        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    };
//DATA TYPES
    public enum EVMStatus
    {
        /**
         * Chooses what the voicemail key area shows; getVMStatus picks one of these.
         */
        Hidden,
        VoiceMail,
        GrabCall,
        QuickStartMenu
    }
    /**
     * Plain snapshot built fresh by getAccountInfo; the string fields default to "" rather than
     * null.
     */
    public static class AccountInfo{
        public int accountStatusIconResId;
        public String accountStatus = "";
        public String accountName = "";
        public boolean isAccountSelectionPossible;
    }
    /**
     * Fallback number for restoreNumberToDial, used when the phone controller holds no saved
     * number.
     */
    private String mSavedNumberToDial;
//STATE
    public void start() {
        // Without a matching stop the observer stays attached to the accounts provider and keeps
        // firing REFRESH_ACCOUNT_INFO.
        Controllers.get().accounts.getAccountsProvider().attachObserver(mAccountsProviderObserver);
    }

    public void stop() {
        Controllers.get().accounts.getAccountsProvider().detachObserver(mAccountsProviderObserver);
    }
//PUBLIC INTERFACE
    public AccountInfo getAccountInfo(){
        // Builds the status from the primary account alone, then decides separately whether
        // account selection is possible.
        AccountInfo result = new AccountInfo();
        Account acc = Controllers.get().accounts.getPrimaryAccount();
        if (acc == null) {
            result.accountName = "";
            // With no primary account the text tells apart "no accounts at all" and "accounts
            // exist but none is primary"; both use the disabled icon.
            if(Controllers.get().accounts.getAccountsSize() == 0)
                result.accountStatus = getString(R.string.tNoActiveAccount);
            else
                result.accountStatus = getString(R.string.tPrimaryAccountDisabled);
            result.accountStatusIconResId = R.drawable.account_status_disabled;
        } else {
            result.accountName = acc.getStr(EAccSetting.AccountName);

            EAccountStatus status = acc.getAccountStatus();
            switch (status) {
                case Disabled:
                    result.accountStatusIconResId = R.drawable.account_status_disabled;
                    result.accountStatus = getString(R.string.tPrimaryAccountDisabled);
                    break;
                case TryingToRegister:
                    result.accountStatusIconResId = R.drawable.account_status_trying_to_register;
                    result.accountStatus = getString(R.string.tPrimaryAccountTryingToRegister);
                    break;
                case Registered:
                    result.accountStatusIconResId = R.drawable.account_status_registred;
                    result.accountStatus = getString(R.string.tPrimaryAccountRegistered);
                    break;
                case RegisteredOutboundOnly:
                    result.accountStatusIconResId = R.drawable.account_status_registred_outgoing;
                    result.accountStatus = getString(R.string.tPrimaryAccountRegisteredOutbound);
                    // If any active SIP account is fully registered, show the plain "registered" status.
                    final List<Account> accounts = Controllers.get().accounts.getActiveAccounts(EAccountType.Sip);
                    // Only the text is upgraded to plain "registered" when another active SIP
                    // account is fully registered; the icon stays the outbound-only one.
                    for (Account a : accounts) {
                        if (a.getAccountStatus() == EAccountStatus.Registered) {
                            result.accountStatus = getString(R.string.tPrimaryAccountRegistered);
                            break;
                        }
                    }

                    break;
                case Unregistered:
                    result.accountStatusIconResId = R.drawable.account_status_registration_failed;
                    result.accountStatus = getString(R.string.tPrimaryAccountUnRegistered);
                    break;
                // Any status not listed above counts as a registration failure.
                default:
                    result.accountStatusIconResId = R.drawable.account_status_registration_failed;
                    result.accountStatus = getString(R.string.tPrimaryAccountRegistrationFailed);
                    break;
            }
        }

        // Needs more than one account in total and more than one enabled SIP account; for example,
        // three accounts of which one is an enabled SIP account gives false.
        result.isAccountSelectionPossible = false;
        if(Controllers.get().accounts.getAccountsSize() > 1) {
            List<Account> enabledSipAccounts = Controllers.get().accounts.getEnabledAccounts(EAccountType.Sip);
            if(enabledSipAccounts.size() > 1)
                result.isAccountSelectionPossible = true;
        }

        return result;
    }
    public boolean isTransfer()
    {
        return  Controllers.get().phone.isAboutToTransfer();
    }
    /**
     * Two modes. With dialWithSelected the list shows active SIP accounts, nothing is preselected,
     * and picking one dials numberToDial with it. Otherwise it shows enabled SIP accounts with the
     * primary preselected, and picking one makes it the primary account.
     */
    public AccountSelectPresenter.AccountSelectData getAccountSelectData(boolean dialWithSelected, String numberToDial){
        AccountSelectPresenter.AccountSelectData result = new AccountSelectPresenter.AccountSelectData();
        result.accountsFilter = dialWithSelected? IAccountsFilter.ACTIVE_SIP : IAccountsFilter.ENABLED_SIP;
        result.selectedAccount = dialWithSelected? null : Controllers.get().accounts.getPrimaryAccount();
        result.accountSelectListener = new AccountSelectPresenter.IAccountSelectListener() {
            @Override
            public boolean onAccountSelected(Account aSelectedAccount) {
                // A null selection does nothing and reports false; any real selection reports
                // true.
                boolean result = false;
                if(aSelectedAccount != null){
                    if(dialWithSelected)
                        dial(numberToDial, aSelectedAccount);
                    else
                        Controllers.get().accounts.setPrimaryAccount(aSelectedAccount);
                    result = true;
                }else{
                    result = false;
                }
                return result;
            }
        };
        return result;
    }
    public boolean canChooseDialoutAccount(){
        // True only when more than one SIP account is active and the "Accounts" GUI key is not
        // branded as Hidden.
        IGuiKey accountButtonVisibility = ClientConfig.get().getGuiKeyMap().getGuiKeyByName("Accounts");
        return Controllers.get().accounts.getNumberActiveAccounts(EAccountType.Sip) > 1
                && ClientConfig.get().getGuiVisibility(accountButtonVisibility) != EGuiVisibility.Hidden;

    }
    public void saveNumberToDial(String numberToDial){
        mSavedNumberToDial = numberToDial;
    }
    /**
     * The number saved in the phone controller takes priority; the local copy from
     * saveNumberToDial is used only when that one is null or empty.
     */
    public String restoreNumberToDial(){
        String number = Controllers.get().phone.getSavedDialerNumber();
        if (TextUtils.isEmpty(number)) {
            number = mSavedNumberToDial;
        }
        return number;
    }
    /**
     * This and the next three getters read settings directly, with no caching.
     */
    public boolean disableNativeKeyboardOnDialpad() {
        return Controllers.get().settings.getBool(ESetting.DisableNativeKeyboardOnDialpad);
    }
    public boolean disableEditMenuOnDialpad() {
        return Controllers.get().settings.getBool(ESetting.DisableEditMenuOnDialpad);
    }

    public boolean phoneNumberFormatting() {
        return Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting);
    }
    public boolean hideInitialCursorOnDialpad() {
        return Controllers.get().settings.getBool(ESetting.HideInitialCursorOnDialpad);
    }

    public void dial(String numberToDial){
        // After dialing, the controller's saved number is cleared, so a later restoreNumberToDial
        // falls back to mSavedNumberToDial.
        dial(numberToDial, Controllers.get().accounts.getPrimaryAccount());
        Controllers.get().phone.setSavedDialerNumber(null);
    }
    /**
     * The order of checks matters: a pending transfer comes first, then any existing call makes
     * this an added call, and only with no calls at all is it a plain outgoing call.
     */
    private void dial(String numberToDial, Account account){
        // Are we in the process of a blind/warm transfer?
        if (isTransfer()) {
            // The about-to-transfer flag is cleared only when the transfer was actually requested,
            // so a failed attempt leaves the dialer in transfer mode.
            if(processTransfer(numberToDial, account)){
                Controllers.get().phone.setAboutToTransfer(false);
            }
        }
        // Is this an add call?
        else if(Controllers.get().phone.getCallCount() > 0){
            processAddCall(numberToDial, account);
        }
        //Make a standard outgoing call
        else {
            processDial(numberToDial, account, false);
        }
    }
    private void processDial(String numberToDial, Account account, boolean isPrefixCall) {
        // An empty number places no call; redial only fills the field with the last number.
        if(TextUtils.isEmpty(numberToDial)){
            redial();
        }else {
            // Normalizes the input using the number formatting and StripDash settings; the result
            // is accepted if it passes as either a user name or a phone number.
            String useableContent = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial,
                    Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting),
                    Controllers.get().settings.getBool(ESetting.StripDash));

            // Verify that the supplied URI is valid
            if (!Validator.isValidUserName(useableContent) && !Validator.isValidPhoneNumber(useableContent)) {
                firePresenterEvent(Events.SHOW_NOTIFICATION,
                        new String[]{getString(R.string.tWarning), Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString()});
            } else {
                boolean calledSuccess;
                if (isPrefixCall) {
                    // With no account, an empty nickname is passed; prefixCall always takes this
                    // branch with a null account.
                    calledSuccess = Controllers.get().phone.prefixCall(useableContent,
                            account != null ? account.getStr(EAccSetting.Nickname) : "", null);
                } else {
                    calledSuccess = Controllers.get().phone.call(useableContent,
                            account != null ? account.getStr(EAccSetting.Nickname) : "", "", CallData.ECallType.Generic);
                }
                if (!calledSuccess) {
                    // The failure text comes from the controller's last error, or a generic
                    // unknown-error text when there is none.
                    BriaError error = Controllers.get().phone.getLastError();
                    String title = Utils.getApplicationName();
                    String s = error != null ? error.getDescription() : getString(R.string.tUnknownError);
                    firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{title, s});
                } else if (Controllers.get().settings.genbandEnabled()) {
                    // Only these two call codes show the "call in progress" notice; other codes
                    // show nothing.
                    switch (Controllers.get().phone.getGenbandSpecificCallCode()) {
                        case 100:
                        case 101:
                            firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{Utils.getApplicationName(), getString(R.string.tCallInProgressWait)});
                            break;
                    }
                }
                // The field is cleared after every valid attempt, whether the call succeeded or
                // not.
                firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "");
            }
        }
    }
    /**
     * Same normalization and validation as processDial. Here a failed call shows a fixed add-call
     * error with a null title instead of the controller's last error.
     */
    private void processAddCall(String numberToDial, Account account){
        if(TextUtils.isEmpty(numberToDial)){
            redial();
        }else {
            String useableContent = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial,
                    Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting),
                    Controllers.get().settings.getBool(ESetting.StripDash));

            if (!Validator.isValidUserName(useableContent) && !Validator.isValidPhoneNumber(useableContent)) {
                firePresenterEvent(Events.SHOW_NOTIFICATION,
                        new String[]{getString(R.string.tWarning),
                                Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString()});
            }
            else {
                boolean result = Controllers.get().phone.call(
                        useableContent,
                        account == null ? "" : account.getStr(EAccSetting.Nickname),
                        "",
                        CallData.ECallType.Generic);
                if(!result){
                    firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{null, getString(R.string.msgAddCallErrorBasic)});
                }
                firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "");
            }
        }
    }
    /**
     * Returns true only when a transfer request was issued. With no active call it returns false
     * and shows nothing.
     */
    private  boolean processTransfer(String numberToDial, Account account){
        CallData active = Controllers.get().phone.getActiveCall();
        if(active != null){
            // An empty number is rejected only when at most one call exists; the active call is
            // then resumed before returning.
            if(Controllers.get().phone.getCallCount() <= 1 &&  TextUtils.isEmpty(numberToDial)){
                firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{null, getString(R.string.msgTransferError)});
                Controllers.get().phone.resume(active.getCallId());
                return false;
            }

            String useableContent = PhoneNumberUtils.getCompletelyGoodPhoneNumber(numberToDial,
                    Controllers.get().settings.getBool(ESetting.FeaturePhoneNumberFormatting),
                    Controllers.get().settings.getBool(ESetting.StripDash));

            if (!Validator.isValidUserName(useableContent) && !Validator.isValidPhoneNumber(useableContent)) {
                firePresenterEvent(Events.SHOW_NOTIFICATION,
                        new String[]{getString(R.string.tWarning),
                                Html.fromHtml(getString(R.string.tDialNumberIncorrect1)).toString()});
                return false;
            }

            // True is returned once transfer has been called; its own outcome is not checked here.
            if(active.isTransferPossible()){
                Controllers.get().phone.transfer(active.getCallId(), useableContent, account == null ? "" : account.getStr(EAccSetting.Nickname), false);
                firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{null, getString(R.string.tPhoneTabTransferringTo) + " " + useableContent});
                firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, "");
                return true;
            }else{
                firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{null, getString(R.string.tPhoneTabTransferNotPossible)});
            }
        }
        return  false;
    }

    private  void redial() {
        // Prefers the last called number and falls back to the active call's remote user.
        String numberForRedial = Controllers.get().phone.getLastCalled();
        CallData activeCall = Controllers.get().phone.getActiveCall();
        if (TextUtils.isEmpty(numberForRedial) && activeCall != null) {
            numberForRedial = activeCall.getRemoteUser();
        }
        if( !numberForRedial.isEmpty()){

            //sometimes number comes in in the format sip:number@domain so we add functionality here to strip the sip: content
            if(numberForRedial.startsWith("sip:")){
                numberForRedial = numberForRedial.substring(4, numberForRedial.length());
            }

            int numberEnd = numberForRedial.indexOf(";");
            if( numberEnd > 0 ){
                numberForRedial = (String) numberForRedial.subSequence(0, numberEnd);
            }

            final boolean showUriDomain = Controllers.get().settings.getBool(ESetting.ShowUriDomain);
            // The domain is dropped only when ShowUriDomain is off, an '@' is present and a
            // primary account exists.
            if (!showUriDomain && numberForRedial.indexOf('@') != -1 && Controllers.get().accounts != null) {
                Account primaryAccount = Controllers.get().accounts.getPrimaryAccount();
                if (primaryAccount != null) {
                    String primaryAccountDomain = primaryAccount.getStr(EAccSetting.Domain);
                    String redialDomain = primaryAccountDomain;
                    // For "1234@" split yields one part, so redialDomain stays the primary domain
                    // and the result is "1234".
                    if (numberForRedial.split("@").length > 1)
                        redialDomain = numberForRedial.split("@")[1];
                    if (redialDomain.equals(primaryAccountDomain)) {
                        numberForRedial = numberForRedial.split("@")[0];
                    } else if (redialDomain.contains(":")) {
                        String[] split = redialDomain.split(":");
                        if (split.length > 0 && split[0].equals(primaryAccountDomain)) {
                            numberForRedial = numberForRedial.split("@")[0];
                        }
                    }
                }
            }

            // Redial never places a call; it only puts the number in the field for the user to
            // confirm.
            firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, numberForRedial);
        }
    }
    /**
     * Puts the primary account's voicemail number in the field instead of calling it; shows a
     * notice when there is no primary account or no number.
     */
    public void processVoiceMail()
    {
        final Account primaryAccount;
        primaryAccount = Controllers.get().accounts.getPrimaryAccount();

        String vmNumber = "";

        // Voice mail number of the primary account
        if( primaryAccount != null ){
            vmNumber = Controllers.get().phone.getVoiceMailNumber(primaryAccount.getStr(EAccSetting.Nickname));
        }

        if(primaryAccount == null || vmNumber == null || vmNumber.isEmpty()) {
            final String message = getString(R.string.msgVMNumberNotPresent);
            final String title = getString(R.string.msgVMNumberNotPresentTitle);
            firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{title, message});
        } else {
            firePresenterEvent(Events.REFRESH_NUMBER_TO_DIAL, vmNumber);
        }
    }
    public void callBack(String numberToDial) {
        // Goes straight to the phone controller, skipping the transfer and add-call routing, then
        // clears the saved number.
        Controllers.get().phone.callBack(numberToDial);
        Controllers.get().phone.setSavedDialerNumber(null);
    }
    public void prefixCall(String numberToDial){
        // Always uses a null account and bypasses transfer and add-call routing.
        processDial(numberToDial, null, true);
        Controllers.get().phone.setSavedDialerNumber(null);
    }
    public void playPressedButtonSound(int keyCode) {
        // Maps the key code to a DTMF code and plays its tone.
        int dtmfCode = Controllers.get().base.getDtmfCode(keyCode);
        Controllers.get().base.playDTMF(dtmfCode, -1);
    }
    /**
     * Unlike processVoiceMail this places the call directly, and it does nothing when there is no
     * primary account.
     */
    public void callVoiceMail() {
        final Account primAccount = Controllers.get().accounts.getPrimaryAccount();
        if(primAccount != null) {
            Controllers.get().phone.callVoiceMail(primAccount.getStr(EAccSetting.Nickname));
        }
    }
    public void grabCall() {
        final Account primaryAccount = Controllers.get().accounts.getPrimaryAccount();
        // pushToVoip returns an error message, with null meaning success; an empty nickname is
        // passed when there is no primary account.
        String errorMsg = Controllers.get().phone.pushToVoip(primaryAccount==null?"":primaryAccount.getStr(EAccSetting.Nickname));
        if (errorMsg != null) {
            firePresenterEvent(Events.SHOW_NOTIFICATION, new String[]{getString(R.string.tPushToVoIPItem), errorMsg});
        }
    }
    public boolean longPressOneForVoicemail(){
        return Controllers.get().settings.getBool(ESetting.LongPressOneForVoicemail);
    }
    public EVMStatus getVMStatus(){
        // Priority: a hidden button wins, then grab call if both of its settings are on, then the
        // quick start menu if it has more than one item, else voicemail. For example, grab call
        // shown but not enabled with one quick start item gives VoiceMail.
        EVMStatus result = EVMStatus.VoiceMail;

        if( Controllers.get().settings.getBool(ESetting.FeatureHideVoiceMailButton)){
            result = EVMStatus.Hidden;
        }else if (Controllers.get().settings.getBool(ESetting.GrabCallShowOnDialpad) &&
                  Controllers.get().settings.getBool(ESetting.GrabCallEnabled)) {
            result = EVMStatus.GrabCall;
        }else{
            final QuickStartDataProvider provider = new QuickStartDataProvider(getContext());
            if( provider.getItemsCount() > 1 )
                result = EVMStatus.QuickStartMenu;
        }
        return result;
    }

    public String getHelpUrl() {
        // Returns null unless web help is enabled and a URL is set.
        String webHelpUrl = Controllers.get().settings.getStr(ESetting.HelpServerUrl);
        boolean isFeatureWebHelp = Controllers.get().settings.getBool(ESetting.FeatureWebHelp);
        if (isFeatureWebHelp && !TextUtils.isEmpty(webHelpUrl)) {
            Locale curLocale = getContext().getResources().getConfiguration().locale;
            String langCode = curLocale.getLanguage();
            // "${langCode}" is replaced with the UI language code, e.g. "en", before branding
            // substitution is applied.
            webHelpUrl = webHelpUrl.replace("${langCode}", langCode);
            webHelpUrl = LocalString.getBrandedString(webHelpUrl);
        } else {
            webHelpUrl = null;
        }
        return webHelpUrl;
    }
}
