/*
 * Starts an RCS provisioning request when the RCS account is registered and no provisioning prompt
 * has been answered yet, or when the provisioning server settings change. Once onStartCtrl has
 * attached it to the accounts, settings and RCS capability controllers, their callbacks decide
 * whether to call requestForProvisionTest. That method builds provisioning settings from stored
 * values, or from a server name derived from the network operator code, and hands them to the SDK
 * provisioning API. User messages the SDK raises are relayed to this controller's observers, and
 * respondToConditions sets mAnswered so later registration changes stop re-requesting until the
 * account or settings change.
 */
package com.lanvino.common.controller.rcomm.provisioning;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsChangeInfo;
import com.lanvino.common.controller.accounts.EAccountStatus;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.accounts.VoiceMail;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlActions;
import com.lanvino.common.controller.rcomm.capability.IRcsCapabilityCtrlObserver;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.sdkwrapper.PhoneHolder;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.Utils;
import com.rendator.sdk.RcsProvision;
import com.rendator.sdk.RcsProvisionApi;
import com.rendator.sdk.handler.RcsProvisionHandler;
import com.rendator.sdk.pb.Provision;

import java.util.Locale;
import java.util.Set;

/**
 * Acts both as the controller its observers talk to and as the SDK handler for the provision
 * instances it creates.
 */
public class RcsProvisioningController 
       extends RCtrlBase<IRcsProvisioningCtrlObserver, IRcsProvisioningCtrlActions> 
    implements IRcsProvisioningCtrlActions, RcsProvisionHandler,
    IAccountsCtrlObserver, ISettingsObserver, IRcsCapabilityCtrlObserver
{
    private static final String LOG_TAG = "RcsProvisioningCtrl";
    private IController mCtrl; 
    /**
     * Holds the instance created by the latest request so onDestroyCtrl can remove this handler
     * from it; it stays null until the first request.
     */
    private RcsProvision manager;

    private ISettingsCtrlActions mSettingsCtrl;
    /**
     * Set once the user responds to a provisioning message; while true, account status changes no
     * longer trigger requests. An RCS account change or a relevant settings change resets it.
     */
    private boolean mAnswered = false;
    
    @Override
    public void onStartCtrl(IController aCtrl, Context aCtx)
    {
        mCtrl = aCtrl;
        // Cached before the observers are attached, because onSettingsChanged and
        // requestForProvisionTest read it inside those callbacks.
        mSettingsCtrl = mCtrl.getSettingsCtrl().getEvents();

        mCtrl.getAccountsCtrl().getObservable().attachObserver(this);
        mCtrl.getSettingsCtrl().getObservable().attachObserver(this);
        mCtrl.getRcsCapabilityCtrl().getObservable().attachObserver(this);
    }

    @Override
    public void onReadyCtrl() {
    }
    
    @Override
    public void onDestroyCtrl()
    {
        // With no request made yet there is no provision instance to detach from.
        if (manager != null) {
            manager.removeHandler(this);
        }
        mCtrl.getAccountsCtrl().getObservable().detachObserver(this);
        mCtrl.getSettingsCtrl().getObservable().detachObserver(this);
    }

    @Override
    public IRcsProvisioningCtrlActions getEvents() {
        return this;
    }
    
    @Override
    public void respondToConditions(boolean isTrue, int aHandle)
    {
        // Only records that an answer arrived; neither the answer nor the handle is used here.
        mAnswered = true;
    }

    @Override
    public void onRcsProvisionStatusChangedEvent(RcsProvision aInstance, Provision.ProvisionEvents.RcsProvisionStatusChangedEvent status)
    {
        AndroidLog.d(LOG_TAG, "onRcsProvisionStatusChangedEvent handle:" + aInstance.handle());
    }

    @Override
    public void onRcsProvisionUserMessageEvent(RcsProvision aInstance, Provision.ProvisionEvents.RcsProvisionUserMessageEvent msg)
    {
        AndroidLog.d(LOG_TAG, "onRcsProvisionUserMessageEvent handle:" + aInstance.handle() + " Title:" + msg.getTitle());
        // Passes along the SDK handle so observers can tell which provision instance the message
        // belongs to.
        fireOnUserMessageReceived(aInstance.handle(), msg.getTitle(), msg.getMessage(), msg.getShowAcceptButton(), msg.getShowRejectButton());
    }
    
    @Override
    public void onAccountStatusChanged(Account aAccount) {
        // After an answer, status updates are ignored so the same prompt is not requested again.
        if (!mAnswered) {
            IRcsCapabilityCtrlActions rcsMgr = mCtrl.getRcsCapabilityCtrl().getEvents();
            // Only a registered RCS account starts a request; other accounts and other statuses do
            // nothing.
            if (rcsMgr.isRcsAccount(aAccount) && (aAccount.getAccountStatus() == EAccountStatus.Registered)) {
                requestForProvisionTest();
            }
        }
    }

    @Override
    public void onRcsCapabilitiesChanged() {
    }

    @Override
    public void onRcsAccountChanged(Account aRcsAccount) {
        // Cleared before the registration check, so a new account is prompted again once it
        // registers, even if it is not registered yet.
        mAnswered = false;
        if (aRcsAccount != null && aRcsAccount.isRegistered()) {
            requestForProvisionTest();
        }
    }

    @Override
    public void onPrimaryAccountChanged(Account aNewPrimaryAccount) {
    }

    @Override
    public void onAccountsChanged(AccountsChangeInfo reasons) {
    }

    @Override
    public void onAccountVMNumberChanged(VoiceMail aVoiceMail) {
    }

    @Override
    public void onVpnConnectionFailed(int errCode, String errText) {
    }

    @Override
    public void onSettingsChanged(Set<ESetting> aChanged) {
        boolean newRequest = false;
        // A change to the use-default flag always counts, whichever way it went. The individual
        // server fields only count when the default is off, because otherwise
        // requestForProvisionTest ignores the URLs.
        if (aChanged.contains(ESetting.RcsProvisionUseDefault)) {
            newRequest = true;
        } else if (!mSettingsCtrl.getBool(ESetting.RcsProvisionUseDefault)) {
            if (aChanged.contains(ESetting.RcsProvisionHttp) ||
                aChanged.contains(ESetting.RcsProvisionHttps) ||
                aChanged.contains(ESetting.RcsProvisionUsername) ||
                aChanged.contains(ESetting.RcsProvisionPassword)) {
                newRequest = true;
            }
        }
        if (newRequest) {
            mAnswered = false;
            IRcsCapabilityCtrlActions rcsMgr = mCtrl.getRcsCapabilityCtrl().getEvents();
            Account rcsAccount = rcsMgr.getRcsAccount();
            // With no registered RCS account, nothing is requested now; the next registration
            // triggers the request instead.
            if (rcsAccount != null && rcsAccount.isRegistered()) {
                requestForProvisionTest();
            }
        }
    }

    /**
     * The first %03d takes the MNC and the second the MCC, each zero-padded to three digits.
     */
    private static final String DEFAULT_PROVISION_SERVER = "http://config.rcs.mnc%03d.mcc%03d.pub.3gppnetwork.org";

    @SuppressLint("DefaultLocale")
    private void requestForProvisionTest()
    {
        TelephonyManager telMngr = (TelephonyManager)mCtrl.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String http = mSettingsCtrl.getStr(ESetting.RcsProvisionHttp);;
        String https = mSettingsCtrl.getStr(ESetting.RcsProvisionHttps);
        String username = mSettingsCtrl.getStr(ESetting.RcsProvisionUsername);
        String password = mSettingsCtrl.getStr(ESetting.RcsProvisionPassword);
        // Falls back to the derived server when the default flag is set or either URL is empty.
        // Username and password come from settings in both branches.
        if (mSettingsCtrl.getBool(ESetting.RcsProvisionUseDefault) || 
            TextUtils.isEmpty(http) || TextUtils.isEmpty(https)) {
            AndroidLog.d(LOG_TAG, "requestForProvisionTest - using default server for RCS Provision");
            String networkOperator = telMngr.getNetworkOperator();
            // TelephonyManager gives an empty operator code when the device is not on a network,
            // and then no server name can be built.
            if (TextUtils.isEmpty(networkOperator)) {
                AndroidLog.d(LOG_TAG, "requestForProvisionTest - could not retreive MNC and MMC, aborting request");
                return;
            }
            int mcc  = Integer.parseInt(networkOperator.substring(0, 3));
            int mnc = Integer.parseInt(networkOperator.substring(3));

            http = String.format(Locale.ROOT, DEFAULT_PROVISION_SERVER, mnc, mcc);
            // With the default server, the same host serves both HTTP and HTTPS.
            https = http.replaceFirst("^http://", "https://");
        } else {
            AndroidLog.d(LOG_TAG, "requestForProvisionTest - using server from settings for RCS Provision");
        }
        AndroidLog.d(LOG_TAG, "requestForProvisionTest - server for RCS Provision: " + http);
        
        Provision.RcsProvisionSettings settings = new Provision.RcsProvisionSettings();
        settings.setHttpUrl(http);
        settings.setHttpsUrl(https);
        settings.setUsername(username);
        settings.setPassword(password);
        settings.setIMSI("test_IMSI");
        settings.setRcsVersion("1");
        settings.setIMEI(Utils.getHashedDeviceId());
        settings.setFriendlyDeviceName(Utils.getDeviceManufacturer() + " " + Utils.getDeviceModel());
        settings.setTerminalModel(Utils.getDeviceModel());
        settings.setTerminalVendor(Utils.getDeviceManufacturer());
        settings.setTerminalSwVersion("Android API " + Utils.getApiLevel());
        settings.setClientVendor(Utils.getVendorName());
        settings.setClientVersion(Utils.getVersion());
        
        // Each request creates a new provision instance and replaces manager. The handler is added
        // before requestForProvision so the events for this request reach this controller.
        manager = RcsProvisionApi.get(PhoneHolder.get()).newProvision(settings);
        manager.addHandler(this);
        manager.requestForProvision(manager.handle());
    }

    private void fireOnUserMessageReceived(final int handle, final String title, final String msg, 
            final boolean showAcceptButton, final boolean showRejectButton) {
        // notifyObserver runs execute for each attached observer, so the message details are
        // captured as final values for the anonymous action.
        notifyObserver(new INotificationAction<IRcsProvisioningCtrlObserver>() {
            public void execute(IRcsProvisioningCtrlObserver a_observer) {
                a_observer.onUserMessageReceived(handle, title, msg, showAcceptButton, showRejectButton);
            }
        });
    }
}
