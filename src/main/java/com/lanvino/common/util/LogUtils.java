/*
 * Gathers device, account, network, memory, runtime-debug and settings details and writes each
 * group as one multi-line message through the package's Log class. Small readers at the top query
 * Android's system and secure settings tables through the content resolver of Utils.getContext().
 * The general, network and simplified-log builders reuse those readers. Each public logger builds
 * its text in a StringBuilder and sends it with one call, and most are static synchronized, so
 * they serialize on the class lock. Account logging runs from the list entry point to per-type
 * builders. Settings logging first filters groups, then masks password values before printing.
 */
package com.lanvino.common.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import com.lanvino.common.connectivity.IConnectivityController;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ETscfSocketTransportType;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.controller.settings.types.SimpleSettingValue;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Every member is static and the only field is the tag, so the one shared resource is the class
 * lock taken by the synchronized loggers.
 */
public class LogUtils {

    /**
     * Tag for the two-argument Log.d calls in this class; getLocalIpAddress passes the same text
     * as a literal, and the one-argument Log.d calls pass no tag at all.
     */
    private static final String LOG_TAG = "LogUtils";

    //==============================================================================================
    //METHODS TO LOG MISC INFO ABOUT PHONE AND AVAILABLE MEMORY
    //==============================================================================================

    private static ContentResolver getContentResolver() {
        // Every settings reader below goes through here, so Utils.getContext() must already return
        // a usable context or each reader fails before reading anything.
        return Utils.getContext().getContentResolver();
    }

    private static String toMegaBytes(long bytes_t) {
        // Divides by 1,048,576 and keeps one decimal, e.g. 1,572,864 bytes gives 1.5 MB;
        // String.format uses the default locale, so some locales print a comma as the decimal
        // mark.
        return String.format("%.1f MB", (double) bytes_t / (1024 * 1024));
    }

    public static boolean isAirplaneModeOn() {
        // getInt with a default returns that default when the key is absent, so a missing entry
        // reads as off and any non-zero stored value counts as on.
        return Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean isBluetoothOn() {
        // Same missing-means-off rule, read from the secure table.
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.BLUETOOTH_ON, 0) != 0;
    }

    public static boolean isWiFiOn() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.WIFI_ON, 0) != 0;
    }

    public static String isStaticIPAddressOn() {
        // Returns the raw stored string, or null when the key is absent; callers that concatenate
        // it then print the text null.
        return Settings.System.getString(getContentResolver(), Settings.System.WIFI_STATIC_IP);
    }

    public static int screenOffTimeout() {
        // The stored value is in milliseconds and integer division truncates, e.g. 30000 gives 30
        // and 1500 gives 1; a missing key gives 0.
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0) / 1000;
    }

    public static int dimScreen() {
        // Raw stored integer with no conversion, 0 when the key is absent.
        return Settings.System.getInt(getContentResolver(), Settings.System.DIM_SCREEN, 0);
    }

    public static int volumeNotification() {
        return 0;
    }

    public static String ringMode() {
        // The key is a string literal rather than a platform constant; the result is null when the
        // key is absent.
        return Settings.System.getString(getContentResolver(), "mode_ringer");
    }

    public static String ringtone() {
        return Settings.System.getString(getContentResolver(), Settings.System.RINGTONE);
    }

    public static int vibrate() {
        // The key is a string literal; the result is 0 when the key is absent.
        return Settings.System.getInt(getContentResolver(), "vibrate_on", 0);
    }

    public static int voiceCallVolume() {
        return 0;
    }

    public static boolean isWiFiWatchDogOn() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.WIFI_WATCHDOG_ON, 0) != 0;
    }

    public static boolean isADBEnabled() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.ADB_ENABLED, 0) != 0;
    }

    public static boolean isDeviceProvisioned() {
        return Settings.Secure.getInt(getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 0) != 0;
    }

    public static int wifiWakelockTimeOut() {
        // The key is a string literal; the value is returned as stored, 0 when absent.
        return Settings.System.getInt(getContentResolver(), "wifi_mobile_data_transition_wakelock_timeout_ms", 0);
    }

    public static int wifiSleepPolicy() {
        // Returns the stored policy number; the loggers print it with a 0-2 label, which is the
        // range of the platform's sleep-policy constants.
        return Settings.System.getInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, 0);
    }


    public static String getLocalIpAddress() {
        try {
            // The null check matters because getNetworkInterfaces can return null when no
            // interfaces exist; the loop then ends and the method returns null.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    // The first non-loopback address wins, in the order the platform lists
                    // interfaces and addresses, whether IPv4 or IPv6, so on a multi-interface
                    // device the result follows that order.
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            // A socket error is only logged; the method still returns null, the same result as
            // finding no usable address.
            Log.e("LogUtils", ex.toString());
        }
        return null;
    }


    //==============================================================================================
    //END MISC INFO
    //==============================================================================================

    public static synchronized void logGeneralInfo() {
        // 768 is only a starting capacity and the builder grows past it. All lines are built first
        // and sent with a single Log.d, so the block goes out as one message.
        StringBuilder logStr = new StringBuilder(768);
        logStr.append("[General info] Brand            : " + Utils.getBrandName());
        logStr.append("\n");
        logStr.append("[General info] Vendor name      : " + Utils.getVendorName() + " (" + Utils.getLongVendorName() + ")");
        logStr.append("\n");
        logStr.append("[General info] Application name : " + Utils.getApplicationName() + " (" + Utils.getLongApplicationName() + ")");
        logStr.append("\n");
        logStr.append("[General info] Version          : " + Utils.getFullVersion());
        logStr.append("\n");
        logStr.append("[General info] SDK build stamp  : " + Utils.getSdkBuildStamp());
        logStr.append("\n");
        logStr.append("[General info] Build job        : " + Utils.getBuildJobName());
        logStr.append("\n");
        logStr.append("[General info] Build date       : " + Utils.getBuildDate());
        logStr.append("\n");
        logStr.append("[General info] Build type       : " + Utils.getBuildType());
        logStr.append("\n");
        logStr.append("[General info] Build SDK        : " + Utils.getBuildPlatform());
        logStr.append("\n");
        logStr.append("[General info] Device model     : " + Utils.getDevice().getDeviceModelVerbose());
        logStr.append("\n");
        logStr.append("[General info] Device firmware  : " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")");
        logStr.append("\n");
        // Uses the hashed identifier from Utils rather than a raw device ID.
        logStr.append("[General info] Device ID        : " + Utils.getHashedDeviceId());
        logStr.append("\n");
        logStr.append("[General info] Manufacturer     : " + Utils.getDevice().getManufacturer());
        logStr.append("\n");
        logStr.append("[General info] Rooted           : " + Utils.isRooted());
        logStr.append("\n");
        // Division binds tighter than string concatenation, so the kHz figure is divided before it
        // is appended, e.g. 2400000 kHz prints as 2400 MHz.
        logStr.append("[General info] CPU frequency    : " + Utils.getCPUMaxFrequencyKHz() / 1000 + " MHz (" + Utils.getCPUCountDesc() + ")");
        logStr.append("\n");
        logStr.append("[General info] Display metrics  : " + Utils.getDevice().getScreen().getDisplayMetrics());
        logStr.append("\n");
        logStr.append("[General info] Resol. supported : " + Utils.isDisplayResolutionSupported());
        logStr.append("\n");
        logStr.append("[General info] Battery level    : " + Utils.getBatteryLevel());
        logStr.append("\n");
        logStr.append("[General info] Whitelisted      : " + Utils.checkDozeModeWhitelist());
        Log.d(LOG_TAG, logStr.toString());
    }

    public static synchronized void logAllAccounts(List<Account> allAccountList) {
        // The list must be non-null. Disabled accounts and accounts of any type other than SIP and
        // XMPP produce no output, so an empty log here means nothing matched, not that an error
        // occurred.
        for (Account acc : allAccountList) {
            if (acc.isEnabled()) {
                if (acc.getType() == EAccountType.Sip) {
                    logSipAccountInfo(acc);
                } else if (acc.getType() == EAccountType.Xmpp) {
                    logXmppAccountInfo(acc);
                }
            }
        }
    }

    /**
     * Maps the integer code from getActualTransportType to a label: 1 AUTO, 2 UDP, 3 TCP, 4 TLS.
     * Any other code, for example 0 or 5, prints Unknown instead of failing.
     */
    private static String getTransportFromSdkType(int sdkTransportType){
        String ret;
        switch(sdkTransportType) {
            case 1:
                ret = "AUTO";
                break;
            case 2:
                ret = "UDP";
                break;
            case 3:
                ret = "TCP";
                break;
            case 4:
                ret = "TLS";
                break;
            default:
                ret = "Unknown";
        }
        return ret;
    }

    public static synchronized void logSipAccountInfo(Account acc) {
        // Read first so that a missing enum can be replaced by Default; the value itself is
        // printed near the end of the block.
        ENetworkInterfaceType preferredNetworkInterfaceType = acc.getEnum(EAccSetting.PreferredNetworkInterfaceType, ENetworkInterfaceType.class);
        if (preferredNetworkInterfaceType == null) {
            preferredNetworkInterfaceType = ENetworkInterfaceType.Default;
        }

        StringBuilder logStr = new StringBuilder();
        logStr.append("\n"); //gaps between accounts to show multiple accounts more clearly

        logStr.append("[Login Settings] *** Account nickname     : " + acc.getStr(EAccSetting.Nickname));
        logStr.append("\n");
        logStr.append("[Login Settings] Account type             : SIP");
        logStr.append("\n");
        logStr.append("[Login Settings] Account name             : " + acc.getStr(EAccSetting.AccountName));
        logStr.append(", Enabled - " + acc.getBool(EAccSetting.Enabled));
        logStr.append("\n");
        logStr.append("[Login Settings] GCM                      : " + acc.getBool(EAccSetting.UsePushNotifications));
        logStr.append("\n");
        logStr.append("[Login Settings] Display name             : " + acc.getStr(EAccSetting.DisplayName));
        logStr.append("\n");
        logStr.append("[Login Settings] User name                : " + acc.getStr(EAccSetting.UserName));
        logStr.append("\n");
        logStr.append("[Login Settings] Sip Domain               : " + acc.getStr(EAccSetting.Domain));
        logStr.append("\n");
        logStr.append("[Login Settings] Outbound proxy           : " + acc.getStr(EAccSetting.OutProxy));
        logStr.append("\n");
        logStr.append("[Login Settings] Authorization name       : " + acc.getStr(EAccSetting.AuthName));
        logStr.append("\n");


        logStr.append("[Login Settings] Voice Mail               : " + acc.getStr(EAccSetting.VMNumber));
        logStr.append("\n");
        // getEnum can return null; string concatenation then prints the text null instead of
        // throwing, and only a few fields in this block get an explicit fallback.
        logStr.append("[Login Settings] DTMF Method              : " + acc.getEnum(EAccSetting.DtmfType, EDtmfType.class));
        logStr.append("\n");
        // The account stores allow flags while these labels speak of suppression, so each value is
        // negated: an account that allows mobile-data calls prints false here.
        logStr.append("[Login Settings] Suppress Mobile Data     : " + !acc.getAllow3gCallAcc());
        logStr.append("\n");
        logStr.append("[Login Settings] Suppress Mobile VoIP     : " + !acc.getAllowVoipCallAcc());

        logStr.append("\n");
        logStr.append("[Login Settings] RPort                    : Wifi - " + acc.getBool(EAccSetting.RPortWifi));
        logStr.append(", Mobile - " + acc.getBool(EAccSetting.RPortMobile));
        logStr.append("\n");
        logStr.append("[Login Settings] Outbound                 : Wifi - " + acc.getBool(EAccSetting.ConnectionReuseWifi));
        logStr.append(", Mobile - " + acc.getBool(EAccSetting.ConnectionReuseMobile));
        logStr.append("\n");
        logStr.append("[Login Settings] STUN DNS SRV             : " + acc.getBool(EAccSetting.UseDnsSrv));
        logStr.append(", Server - " + acc.getStr(EAccSetting.StunTurnSrv));
        logStr.append("\n");
        logStr.append("[Login Settings] Media STUN               : Wifi - " + acc.getBool(EAccSetting.UseStunWifi));
        logStr.append(", Mobile - " + acc.getBool(EAccSetting.UseStunMobile));
        logStr.append("\n");
        logStr.append("[Login Settings] ICE                      : Wifi - " + acc.getBool(EAccSetting.UseIceWifi));
        logStr.append(", Mobile - " + acc.getBool(EAccSetting.UseIceMobile));
        logStr.append("\n");
        logStr.append("[Login Settings] TURN                     : Wifi - " + acc.getBool(EAccSetting.UseTurnWifi));
        logStr.append(", Mobile - " + acc.getBool(EAccSetting.UseTurnMobile));
        logStr.append("\n");
        logStr.append("[Login Settings] TSCF                     : Enabled - " + acc.getBool(EAccSetting.UseTsmAcc));
        logStr.append(", Server - " + acc.getStr(EAccSetting.TsmSrvAcc));
        ETsmTransportType transportType = acc.getEnum(EAccSetting.TsmTransportAcc, ETsmTransportType.class);
        // The only field in the block with an N/A fallback for a missing enum; the other enums
        // print null.
        logStr.append(", Transport - " + (transportType == null ? "N/A" : transportType.toString()));
        logStr.append(", Nagle - " + acc.getBool(EAccSetting.TscfUseNagleAcc));
        logStr.append(", Redundancy - " + acc.getInt(EAccSetting.TscfMediaRedundancyFactorAcc));
        logStr.append(", Media Load Balancing - " + acc.getBool(EAccSetting.TscfMediaUseBalancingAcc));
        logStr.append(", Media Transport - " + acc.getEnum(EAccSetting.TscfMediaTransportAcc, ETscfSocketTransportType.class));

        logStr.append("\n");
        logStr.append("[Login Settings] IP Version               : Wifi - " + acc.getEnum(EAccSetting.IpVersionTypeWifi, EIpVersionType.class)
                + ", Mobile - " + acc.getEnum(EAccSetting.IpVersionTypeMobile, EIpVersionType.class)
                + ", Nat64SupportWifi - " + acc.getBool(EAccSetting.EnableNat64SupportWifi)
                + ", Nat64SupportMobile - " + acc.getBool(EAccSetting.EnableNat64SupportMobile));

        logStr.append("\n");
        logStr.append("[Login Settings] SIP Transport            : "+ acc.getEnum(EAccSetting.SipTransport, ESipTransportType.class));
        // Places the configured transport next to the code the account reports as actually used,
        // decoded through getTransportFromSdkType, so a configured automatic choice can be
        // compared with the resolved transport.
        logStr.append("(Used  transport - " + getTransportFromSdkType(acc.getActualTransportType()) + ")");

        logStr.append("\n");
        logStr.append("[Login Settings] SSL version              : " + acc.getEnum(EAccSetting.SSlTransport, ESslTransportType.class));

        logStr.append("\n");
        logStr.append("[Login Settings] SRTP                     : " + acc.getEnum(EAccSetting.EncryptAudio, EEncryptAudio.class));

        logStr.append("\n");
        logStr.append("[Login Settings] Incoming                 : " + acc.getBool(EAccSetting.AllowIncomingCalls));

        logStr.append("\n");
        logStr.append("[Login Settings] SIP Registration interval: Wifi - " + acc.getInt(EAccSetting.RegInterval));
        logStr.append(", Mobile - " + acc.getInt(EAccSetting.RegIntervalMobile));

        logStr.append("\n");
        logStr.append("[Login Settings] SIP Keep alive           : Wifi - " + acc.getInt(EAccSetting.KeepAliveWifi) + ", Mobile - " + acc.getInt(EAccSetting.KeepAlive3G));

        logStr.append("\n");
        logStr.append("[Login Settings] Verify TLS Cert          : " + acc.getBool(EAccSetting.VerifyTlsCert));

        logStr.append("\n");
        logStr.append("[Login Settings] PRACK                    : " + acc.getBool(EAccSetting.EnablePRACK));
        logStr.append("\n");
        logStr.append("[Login Settings] Passive Session Timer    : " + acc.getBool(EAccSetting.PassiveSessionTimer));
        logStr.append("\n");
        logStr.append("[Login Settings] IMS                      : " + acc.getBool(EAccSetting.EnableIMS));
        logStr.append("\n");
        logStr.append("[Login Settings] Presence                 : Enabled - " + acc.getBool(EAccSetting.IsIMPresence));
        logStr.append(", Presence Agent - " + acc.getBool(EAccSetting.IsPresenceAgent));
        logStr.append(", Publish Refresh - " + acc.getInt(EAccSetting.PublishRefresh));
        logStr.append(", Subscribe Refresh - " + acc.getInt(EAccSetting.SubscribeRefresh));
        logStr.append("\n");
        logStr.append("[Login Settings] SMS                      : Enabled - " + acc.getBool(EAccSetting.IsSMS));
        logStr.append(", Split - " + acc.getBool(EAccSetting.SplitSMS));
        logStr.append("\n");
        logStr.append("[Login Settings] useSyncIM                : " + acc.getBool(EAccSetting.RemoteSyncEnabled));

        logStr.append("\n");
        logStr.append("[Login Settings] Video                    : Enabled - " + acc.getBool(EAccSetting.VideoEnabled));
        logStr.append(", Always - " + acc.getBool(EAccSetting.AlwaysOfferVideo));
        logStr.append(", Auto Send - " + acc.getBool(EAccSetting.AutoSendVideo));
        logStr.append(", Auto Speaker - " + acc.getBool(EAccSetting.AutoSpeakerOn));

        logStr.append("\n");
        logStr.append("[Login Settings] Network Interface        : " + preferredNetworkInterfaceType);

        logStr.append("\n");
        logStr.append("[Login Settings] Custom DNS 1             : " + acc.getStr(EAccSetting.CustomDns1));
        logStr.append("\n");
        logStr.append("[Login Settings] Custom DNS 2             : " + acc.getStr(EAccSetting.CustomDns2));
        logStr.append("\n");
        logStr.append("[Login Settings] Custom DNS 3             : " + acc.getStr(EAccSetting.CustomDns3));
        logStr.append("\n");
        logStr.append("[Login Settings] Custom DNS 4             : " + acc.getStr(EAccSetting.CustomDns4));
        logStr.append("\n");

        // Appends the extra rows to the same builder before the single Log.d, so they appear
        // inside this account's block; the builder is left unchanged when the Utils check in the
        // callee fails.
        logGenbandSpecificAccInfo(acc, logStr);

        Log.d(LOG_TAG, logStr.toString());
    }

    public static synchronized void logXmppAccountInfo(Account acc) {
        StringBuilder logStr = new StringBuilder();
        logStr.append("\n"); //gaps between accounts to show multiple accounts more clearly

        // Uses chained append instead of concatenation. The block has the same shape as the SIP
        // one, with the account name on the first line instead of the nickname.
        logStr.append("[Login Settings] *** Account name         : ").append(acc.getStr(EAccSetting.AccountName));
        logStr.append(", Enabled - ").append(acc.getBool(EAccSetting.Enabled));
        logStr.append("\n");
        logStr.append("[Login Settings] Account type             : ").append("XMPP");
        logStr.append("\n");
        // Prints isEnabled() separately from the stored Enabled setting shown on the first line.
        logStr.append("[Login Settings] Enabled                  : ").append(acc.isEnabled());
        logStr.append("\n");
        logStr.append("[Login Settings] User name                : ").append(acc.getStr(EAccSetting.UserName));
        logStr.append("\n");
        logStr.append("[Login Settings] Xmpp Domain              : ").append(acc.getStr(EAccSetting.Domain));
        logStr.append("\n");
        logStr.append("[Login Settings] Outbound proxy           : ").append(acc.getStr(EAccSetting.OutProxy));
        logStr.append("\n");


        logStr.append("[Login Settings] Use Ping Keep alive      : ").append(acc.getBool(EAccSetting.XmppKeepAliveUsePing));
        logStr.append("\n");
        logStr.append("[Login Settings] XMPP Keep alive          : ").append(acc.getInt(EAccSetting.XmppKeepalive));
        logStr.append("\n");
        logStr.append("[Login Settings] XMPP Priority            : ").append(acc.getInt(EAccSetting.XmppPriority));
        logStr.append("\n");
        logStr.append("[Login Settings] XMPP Resource            : ").append(acc.getStr(EAccSetting.XmppResource));
        logStr.append("\n");
        logStr.append("[Login Settings] XMPP Keep Alive Use Ping : ").append(acc.getBool(EAccSetting.XmppKeepAliveUsePing));

        Log.d(LOG_TAG, logStr.toString());
    }

    /**
     * Runs from inside logSipAccountInfo, which already holds the class lock; Java monitors are
     * reentrant, so the nested synchronized entry does not block.
     */
    private synchronized static void logGenbandSpecificAccInfo(final Account acc, final StringBuilder logStr) {
        // The extra rows are added only when this Utils check passes; otherwise nothing, not even
        // the header, is appended.
        if (Utils.isGenbandAny()) {
            logStr.append("\n").append("[Login Settings] Genband Account data :");
            for (EAccSetting accSetting : getGenbandAccSettings()) {
                final SimpleSettingValue setVal = acc.getSettingValue(accSetting);
                // replaceFirst removes the first occurrence of the literal anywhere in the name,
                // so entries without that literal keep their full constant name.
                final String settingName = accSetting.name().replaceFirst("GenbandAcc", "");
                // A missing value prints as empty text rather than null.
                final String settingValue = (setVal != null ? setVal.toString() : "");
                // Pads each name to a 30-character column before the colon, e.g. a 6-character
                // name gets 24 spaces; a name longer than 30 would go negative, so it is clamped
                // to 0 and printed with no padding.
                int noOfEmptySpaceChars = 30 - settingName.length();
                noOfEmptySpaceChars = (noOfEmptySpaceChars < 0 ? 0 : noOfEmptySpaceChars);
                logStr.append("\n").append("[Genband data  ] ").append(settingName);
                for (int i = 0; i < noOfEmptySpaceChars; i++) {
                    logStr.append(" ");
                }
                logStr.append(": ").append(settingValue);
            }
        }
    }

    private static EAccSetting[] getGenbandAccSettings() {
        // The array order is the print order, and a new array is allocated on every call.
        return new EAccSetting[]{
                EAccSetting.GenbandMobileDn,
                EAccSetting.GenbandMobileDataCallingMode,
                EAccSetting.GenbandPresenceMode,
                EAccSetting.GenbandPresenceListUri,
                EAccSetting.GenbandIMMessageMode,
                EAccSetting.CallNumberDisplayBlocking,
                EAccSetting.GenbandAccSopiServer,
                EAccSetting.GenbandAccEnablePersonalAddressBook,
                EAccSetting.GenbandAccEnableGlobalDirectorySearch,
                EAccSetting.GenbandAccEnableMeetMeConference,
                EAccSetting.GenbandAccEnableCallGrabber,
                EAccSetting.GenbandAccEnableClickToCall,
                EAccSetting.GenbandAccEnableCallBlocking,
                EAccSetting.GenbandAccEnablePushToCell,
                EAccSetting.GenbandAccMeetMeConferenceSipUri,
                EAccSetting.GenbandAccGrabberCSNumber,
                EAccSetting.GenbandAccClidRestrictCode,
                EAccSetting.GenbandAccEnableSingleStageDialing,
                EAccSetting.GenbandAccImrnRealm,
                EAccSetting.GenbandAccWamUrl,
                EAccSetting.GenbandAccCCCDEnable,
                EAccSetting.GenbandAccEnableWifiCM,
                EAccSetting.GenbandAccEnableCMNone,
                EAccSetting.GenbandAccEnableCMCS,
                EAccSetting.GenbandAccEnableCMVoIP,
                EAccSetting.GenbandAccEnableCMPromptMe,
                EAccSetting.GenbandAccPresentAllInCalls,
                EAccSetting.GenbandAccWifiCallingMode,
                EAccSetting.GenbandAccIgnoreSopiCertVerify,
                EAccSetting.GenbandAccIgnoreWamCertVerify,
                EAccSetting.GenbandAccDisableCallTransfer,
                EAccSetting.GenbandAccGrabCallEnabled,
                EAccSetting.GenbandAccGrabCallSipUri,
                EAccSetting.GenbandAccEnablePresenceWatcher,
                EAccSetting.GenbandAccDisableChangeMyStatus,
        };
    }

    /**
     * Needs a non-null controller, which supplies the connection type and cellular mode; every
     * other line comes from the settings readers and the interface scan above.
     */
    public static synchronized void logNetworkInfo(IConnectivityController  logConnController) {
        StringBuilder logStr = new StringBuilder(768);
        logStr.append("[Network Connectivity] isAirplaneModeOn    : " + isAirplaneModeOn());
        logStr.append("\n");
        logStr.append("[Network Connectivity] getConnectionType   : " + logConnController.getConnectionType());
        logStr.append("\n");
        logStr.append("[Network Connectivity] getCellModeType     : " + logConnController.getCellModeType());
        logStr.append("\n");
        logStr.append("[Network Connectivity] isWiFiOn            : " + isWiFiOn());
        logStr.append("\n");
        logStr.append("[Network Connectivity] wifiWakelockTimeOut : " + wifiWakelockTimeOut());
        logStr.append("\n");
        logStr.append("[Network Connectivity] wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)");
        logStr.append("\n");
        logStr.append("[Network Connectivity] isWiFiWatchDogOn    : " + isWiFiWatchDogOn());
        logStr.append("\n");
        logStr.append("[Network Connectivity] getLocalIpAddress   : " + getLocalIpAddress());
        logStr.append("\n");
        logStr.append("[Network Connectivity] isADBEnabled        : " + isADBEnabled());
        logStr.append("\n");
        logStr.append("[Network Connectivity] screenOffTimeout    : " + screenOffTimeout());
        logStr.append("\n");
        logStr.append("[Network Connectivity] isBluetoothOn       : " + isBluetoothOn());
        logStr.append("\n");
        logStr.append("[Network Connectivity] isDeviceProvisioned : " + isDeviceProvisioned());
        logStr.append("\n");
        logStr.append("[Network Connectivity] isStaticIPAddressOn : " + isStaticIPAddressOn());

        logStr.append("\n");
        logStr.append("[Volume] volumeNotification : " + volumeNotification());
        logStr.append("\n");
        logStr.append("[Volume] voiceCallVolume    : " + voiceCallVolume());
        Log.d(LOG_TAG, logStr.toString());
    }

    /**
     * information that doesn't depend on controller from the client common.
     */
    public static synchronized void logBaseNetworkInfo() {
        // Produces the same lines as logNetworkInfo minus the two controller-backed entries, so it
        // can run without a connectivity controller.
        StringBuilder logStr = new StringBuilder(768);

        logStr.append("[Network Connectivity] isAirplaneModeOn    : " + isAirplaneModeOn());
        logStr.append("\n");
        logStr.append("[Network Connectivity] isWiFiOn            : " + isWiFiOn());
        logStr.append("\n");
        logStr.append("[Network Connectivity] wifiWakelockTimeOut : " + wifiWakelockTimeOut());
        logStr.append("\n");
        logStr.append("[Network Connectivity] wifiSleepPolicy     : " + wifiSleepPolicy() + " (0-2)");
        logStr.append("\n");
        logStr.append("[Network Connectivity] isWiFiWatchDogOn    : " + isWiFiWatchDogOn());
        logStr.append("\n");
        logStr.append("[Network Connectivity] getLocalIpAddress   : " + getLocalIpAddress());
        logStr.append("\n");
        logStr.append("[Network Connectivity] isADBEnabled        : " + isADBEnabled());
        logStr.append("\n");
        logStr.append("[Network Connectivity] screenOffTimeout    : " + screenOffTimeout());
        logStr.append("\n");
        logStr.append("[Network Connectivity] isBluetoothOn       : " + isBluetoothOn());
        logStr.append("\n");
        logStr.append("[Network Connectivity] isDeviceProvisioned : " + isDeviceProvisioned());
        logStr.append("\n");
        logStr.append("[Network Connectivity] isStaticIPAddressOn : " + isStaticIPAddressOn());

        logStr.append("\n");
        logStr.append("[Volume] volumeNotification : " + volumeNotification());
        logStr.append("\n");
        logStr.append("[Volume] voiceCallVolume    : " + voiceCallVolume());
        Log.d(LOG_TAG, logStr.toString());
    }

    public static synchronized void logMemoryInfo() {
        StringBuilder logStr = new StringBuilder(512);
        // MemoryInfo is an out-parameter: its fields keep default values until getMemoryInfo fills
        // them two lines below.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) Utils.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Must run before any field of mi is read; reordering would log the unfilled defaults.
        activityManager.getMemoryInfo(mi);

        logStr.append("[Memory Info] Storage total    : " + toMegaBytes(Utils.getDataStorageTotal()));
        logStr.append("\n");
        logStr.append("[Memory Info] Storage free     : " + toMegaBytes(Utils.getDataStorageFree()));


        // MemoryInfo.totalMem was added in API 16, so the line is appended only when
        // Utils.isCompatible passes for that level; on older devices the line is simply left out.
        if (Utils.isCompatible(Build.VERSION_CODES.JELLY_BEAN))
        {
            logStr.append("\n");
            logStr.append("[Memory Info] Total memory     : " + toMegaBytes(mi.totalMem));
        }

        logStr.append("\n");
        logStr.append("[Memory Info] Available memory : " + toMegaBytes(mi.availMem));
        logStr.append("\n");
        logStr.append("[Memory Info] Memory threshold : " + toMegaBytes(mi.threshold));
        logStr.append("\n");
        logStr.append("[Memory Info] Is memory low    : " + mi.lowMemory);

        logStr.append("\n");
        // getMemoryClass already returns megabytes, so it is printed directly instead of through
        // toMegaBytes.
        logStr.append("[Memory Info] Memory class     : " + activityManager.getMemoryClass() + " MB");
        // getLargeMemoryClass was added in API 11, hence the guard for that level.
        if( Utils.isCompatible(Build.VERSION_CODES.HONEYCOMB)) {
            logStr.append("\n");
            logStr.append("[Memory Info] Large memory     : " + activityManager.getLargeMemoryClass() + " MB");
        }

        logStr.append("\n");
        logStr.append("[Memory Info] Native heap size : " + toMegaBytes(android.os.Debug.getNativeHeapSize()));
        logStr.append("\n");
        logStr.append("[Memory Info] Native used heap : " + toMegaBytes(android.os.Debug.getNativeHeapAllocatedSize()));
        logStr.append("\n");
        logStr.append("[Memory Info] Native free heap : " + toMegaBytes(android.os.Debug.getNativeHeapFreeSize()));

        logStr.append("\n");
        logStr.append("[Memory Info] Java heap size   : " + toMegaBytes(Runtime.getRuntime().totalMemory()));
        logStr.append("\n");
        // Used heap is derived as total minus free, e.g. 64 MB total and 24 MB free prints 40.0
        // MB; each Runtime call reads the heap separately, so the figures can shift slightly if
        // allocation happens between calls.
        logStr.append("[Memory Info] Java used heap   : " + toMegaBytes(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        logStr.append("\n");
        logStr.append("[Memory Info] Java free heap   : " + toMegaBytes(Runtime.getRuntime().freeMemory()));
        logStr.append("\n");
        logStr.append("[Memory Info] Java max heap    : " + toMegaBytes(Runtime.getRuntime().maxMemory()));

        logStr.append("\n");
        // Thread.activeCount is an estimate and counts only the current thread's group and its
        // subgroups.
        logStr.append("[Memory Info] Active threads   : " + Thread.activeCount());

        Log.d(LOG_TAG, logStr.toString());
    }


    public static synchronized void logDebugInfo() {

        StringBuilder logStr = new StringBuilder(1024);

        // Unlike logMemoryInfo, these figures are printed as raw numbers without MB conversion.
        logStr.append("[Debug Info] BinderDeathObjectCount     : " + Debug.getBinderDeathObjectCount());
        logStr.append("\n");
        logStr.append("[Debug Info] BinderLocalObjectCount     : " + Debug.getBinderLocalObjectCount());
        logStr.append("\n");
        logStr.append("[Debug Info] BinderProxyObjectCount     : " + Debug.getBinderProxyObjectCount());
        logStr.append("\n");
        logStr.append("[Debug Info] BinderReceivedTransactions : " + Debug.getBinderReceivedTransactions());
        logStr.append("\n");
        logStr.append("[Debug Info] BinderSentTransactions     : " + Debug.getBinderSentTransactions());
        logStr.append("\n");
        logStr.append("[Debug Info] GlobalAllocCount           : " + Debug.getGlobalAllocCount());
        logStr.append("\n");
        logStr.append("[Debug Info] GlobalAllocSize            : " + Debug.getGlobalAllocSize());
        logStr.append("\n");
        logStr.append("[Debug Info] GlobalClassInitCount       : " + Debug.getGlobalClassInitCount());
        logStr.append("\n");
        logStr.append("[Debug Info] GlobalClassInitTime        : " + Debug.getGlobalClassInitTime());
        logStr.append("\n");
        logStr.append("[Debug Info] GlobalFreedCount           : " + Debug.getGlobalFreedCount());
        logStr.append("\n");
        logStr.append("[Debug Info] GlobalFreedSize            : " + Debug.getGlobalFreedSize());
        logStr.append("\n");
        logStr.append("[Debug Info] GlobalGcInvocationCount    : " + Debug.getGlobalGcInvocationCount());
        logStr.append("\n");
        logStr.append("[Debug Info] LoadedClassCount           : " + android.os.Debug.getLoadedClassCount());
        logStr.append("\n");
        logStr.append("[Debug Info] NativeHeapAllocatedSize    : " + android.os.Debug.getNativeHeapAllocatedSize());
        logStr.append("\n");
        logStr.append("[Debug Info] NativeHeapFreeSize         : " + android.os.Debug.getNativeHeapFreeSize());
        logStr.append("\n");
        logStr.append("[Debug Info] NativeHeapSize             : " + android.os.Debug.getNativeHeapSize());
        logStr.append("\n");
        // Debug.getPss requires API 14, the level this guard checks, so older devices skip both
        // the line and its newline.
        if( Utils.isCompatible(Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {
            logStr.append("[Debug Info] Pss                        : " + android.os.Debug.getPss());  //API 14
            logStr.append("\n");
        }
        logStr.append("[Debug Info] ThreadAllocCount           : " + Debug.getThreadAllocCount());
        logStr.append("\n");
        logStr.append("[Debug Info] ThreadAllocSize            : " + Debug.getThreadAllocSize());
        logStr.append("\n");
        logStr.append("[Debug Info] ThreadGcInvocationCount    : " + Debug.getThreadGcInvocationCount());
        logStr.append("\n");
        logStr.append("[Debug Info] DebuggerConnected          : " + android.os.Debug.isDebuggerConnected());


        Log.d(LOG_TAG, logStr.toString());
    }

    /**
     * fullDetails is passed straight through as the flag word; Debug.printLoadedClasses writes the
     * class list to the platform log itself, and the two one-argument Log.d markers bracket that
     * output.
     */
    public static synchronized void logLoadedClasses(int fullDetails) {
        Log.d("***** Loaded classes START *****");
        android.os.Debug.printLoadedClasses( fullDetails);
        Log.d("***** Loaded classes END *****");
    }

    public static synchronized void logLoadedClasses() {
         logLoadedClasses(0);
    }

    public static synchronized void logLoadedClassesFullDetail() {
        // 1 is the value of Debug.SHOW_FULL_DETAIL, so this variant asks for per-class detail,
        // while the no-argument one passes 0 for none.
        logLoadedClasses(1);
    }

    public static synchronized void logAppSettingsToSimplifiedClientLog() {
        // Sent to the simplified client log at INFO level with an empty tag instead of Log.d; 100
        // is only a starting capacity.
        StringBuilder logStr = new StringBuilder(100);

        logStr.append("--- Misc Info ---" );
        logStr.append("\n");
        logStr.append("[Info] ");
        logStr.append("\n");

        logStr.append("[Info] " + "Application: " + Utils.getApplicationName() + " " + Utils.getVersion() + " " + Utils.getRevision());

        logStr.append("\n");
        logStr.append("[Info] " + "Dim Screen: " + dimScreen() );

        logStr.append("\n");
		// ringMode and ringtone print null when their keys are absent, while vibrate prints 0.
		logStr.append("[Info] " + "Ring mode: " +  ringMode() + ", Vibrate: " + vibrate() + ", Ringtone: " + ringtone());

        logStr.append("\n");
        logStr.append("[Info] " + "Device model: " + Utils.getDevice().getDeviceModelVerbose());

        logStr.append("\n");
        logStr.append("[Info] " + "Device firmware: " + Utils.getDevice().getFirmwareVersion() + " (API Level " + Utils.getApiLevel() + ")");

        logStr.append("\n");
        logStr.append("[Info] " + "Device ID: " + Utils.getHashedDeviceId());

        logStr.append("\n");
        logStr.append("[Info] " + "CPU frequency: " + Utils.getCPUMaxFrequencyKHz() / 1000 + " MHz (" + Utils.getCPUCountDesc() + ")");

        logStr.append("\n");
        logStr.append("[Info] " + "Display metrics: " + Utils.getDevice().getScreen().getDisplayMetrics());

        logStr.append("\n");
        logStr.append("[Info] " + "WiFi is on: " + isWiFiOn() );

        logStr.append("\n");
        logStr.append("[Info] " + "WiFi Wakelock Time Out: " + wifiWakelockTimeOut());

        logStr.append("\n");
        logStr.append("[Info] " + "WiFi Sleep Policy: " + wifiSleepPolicy() + " (0-2)");

        logStr.append("\n");
        logStr.append("[Info] " + "ADB Enabled: " + isADBEnabled());

        logStr.append("\n");
        logStr.append("[Info] " + "ScreenOff Timeout: " + screenOffTimeout() );

        logStr.append("\n");
        logStr.append("[Info] " + "Bluetooth On: " + isBluetoothOn() );

        logStr.append("\n");
        logStr.append("[Info] " + "Data storage total: " + toMegaBytes(Utils.getDataStorageTotal()));

        logStr.append("\n");
        logStr.append("[Info] " + "Data storage free: " + toMegaBytes(Utils.getDataStorageFree()));

        logStr.append("\n");

        Log.printlnSimplified(android.util.Log.INFO, "" , logStr.toString());
    }

    /**
     * Not synchronized, so it does not take the class lock the other builders share. settingsCtrl
     * must be non-null, because the group filter and every value lookup read it.
     */
    public static void logSettingsToLog(ISettingsCtrlActions settingsCtrl) {
        ArrayList<Pair<String, ESetting[]>> settingsList = getAllSettingsByGroups(settingsCtrl);
        StringBuilder logStr = new StringBuilder(100);
        String prefix = "[Info] ";

        // getAllSettingsByGroups never returns null; an empty list leaves the message empty, and
        // that empty text is still sent to both logs.
        if ((settingsList != null) && (!settingsList.isEmpty())) {
            for (Pair<String, ESetting[]> settingPair : settingsList) {
                String settingsGroupName = settingPair.first;
                ESetting[] settings = settingPair.second;

                if (!TextUtils.isEmpty(settingsGroupName)) {
                    // Inserts a space before each uppercase letter that follows another character,
                    // e.g. VideoCodecSettings becomes Video Codec Settings.
                    settingsGroupName = settingsGroupName.replaceAll("(.)(\\p{Lu})", "$1 $2");
                }
                // Groups arrive filtered to non-empty arrays, so each group gets its header unless
                // its name is empty.
                if (settings != null && settings.length > 0) {
                    if (!TextUtils.isEmpty(settingsGroupName)) {
                        logStr.append("--- " + settingsGroupName + " ---");
                        logStr.append("\n");
                    }

                    for (ESetting eSetting : settings) {
                        // Comparing ordinals has the same effect as comparing the constants; this
                        // one setting is never printed.
                        if (eSetting.ordinal() == ESetting.GuiVisibilities.ordinal()) {
                            continue;
                        }
                        String settingName = eSetting.name();
                        SettingValue setVal = settingsCtrl.getSettingValue(eSetting);
                        // A null value prints as empty text, which also stops the masking test
                        // below from firing.
                        String settingValue = (setVal != null ? setVal.toString() : "");
                        // A name containing Password with a non-empty value prints as asterisks.
                        // Names that also contain Clear or Remember print their real value, and
                        // empty passwords print empty. Matching is case-sensitive, so a lowercase
                        // password in a name is not masked.
                        if (settingName.contains("Password") && !settingName.contains("Clear") && !settingName.contains("Remember") && !TextUtils.isEmpty(settingValue)) {
                            settingValue = "****** ";
                        }
                        // Name and value are separated by a colon and two tab characters.
                        logStr.append(prefix + settingName + ":\t\t" + settingValue);
                        logStr.append("\n");

                    }
                }
            }
        }

        final String logMessage = logStr.toString();
        // The same text goes to both the debug log and the simplified client log.
        Log.d(logMessage);
        Log.printlnSimplified(android.util.Log.INFO, "", logMessage);
    }

    private static ArrayList<Pair<String, ESetting[]>> getAllSettingsByGroups(ISettingsCtrlActions settingsCtrl) {
        ArrayList<Pair<String, ESetting[]>> settingsList = new ArrayList<>();
        // Groups are visited in enum declaration order, which sets the order of the sections in
        // the output.
        for (ESettingGroup group : ESettingGroup.values()) {
            if (!printSettings(group, settingsCtrl)) {
                continue;
            }

            final String settingGroupName = group.name();
            final ESetting[] settingsByGroup = settingsCtrl.getSettingsByGroup(group);
            // Groups that report null or no settings are dropped here, so no empty header can
            // appear later.
            if ((settingsByGroup == null) || (settingsByGroup.length == 0)) {
                continue;
            }

            Pair<String, ESetting[]> settingArr = new Pair<>(settingGroupName, settingsByGroup);
            settingsList.add(settingArr);
        }
        return settingsList;
    }

    /**
     * Returns whether a group is logged. The groups in the first case list are always excluded;
     * several others depend on a feature flag, a Utils-style check or a configured URL; any group
     * the switch doesn't name falls to default and is printed.
     */
    private static boolean printSettings(ESettingGroup group, ISettingsCtrlActions settings) {
        boolean retValue = true;
        switch (group) {
            case AppFeatures:
            case GlobalSettings:
            case SipExtSettings:
            case HttpSettings:
            case AccountsSettings:
            case AccountsData:
            case AccountTemplatesData:
            case HelpSettings:
            case CommLogData:
            case LicenseSettings:
            case MarketLicenseData:
            case Billing:
            case TravStrategySettings:
            case EulaSettings:
            case EulaData:
            case OtherData:
            case TravStrategyData:
            case IMAPSyncSettings:
            case GenbandData:
                retValue = false;
                break;
            case ProvisioningSettings:
                retValue = settings.getBool(ESetting.FeatureProvisioning);
                break;
            case ItspSettings:
                retValue = settings.getBool(ESetting.FeatureItsp);
                break;
            case MessagingSettings:
                retValue = settings.getBool(ESetting.FeatureImps);
                break;
            case VideoSettings:
            case VideoCodecSettings:
                retValue = settings.getBool(ESetting.FeatureVideo);
                break;
            case BroadWorksData:
                retValue = settings.isBroadworksEnabled();
                break;
            case RogersData:
                // TextUtils.isEmpty treats null and empty alike, so either counts as not
                // configured and the group is skipped.
                retValue = !TextUtils.isEmpty(settings.getStr(ESetting.RogersPortalApiBaseURL));
                break;
            case PhytterData:
                retValue = !TextUtils.isEmpty(settings.getStr(ESetting.PhytterRegisterUrl));
                break;
            case LdapSettings:
            case LdapMapListData:
                retValue = settings.ldapEnabled();
                break;
            default:
                break;
        }
        return retValue;
    }

	//======================================================================================
    //Good Dynamics methods
    //======================================================================================
    public static void logGoodSdkVersion() {
        // The wrapper is queried only when this Utils build check passes; otherwise nothing is
        // logged. Like logSettingsToLog, this method is not synchronized.
        if (Utils.isGoodDynamicsBuild()) {
            Log.d(LOG_TAG, "[General info] Good SDK version : " + GoodLibraryWrapper.getGoodSdkVersion());
        }
    }


    /**
     * Log messages if debug mode is turned on.
     *
     * If logging custom message, use this method instead of:<br>
     * if(ClientConfig.get().isDebugMode()){ Log.d(TAG, "Debug info"); }
     *
     * @param callingInstance pass "this"
     * @param message debug message
     */
    public static void debug(Object callingInstance, String message) {
        // Debug mode is read on every call, so a change takes effect at once. When it is off the
        // message is dropped and callingInstance isn't touched; when it is on, callingInstance
        // must be non-null, and an anonymous class gives an empty tag, because getSimpleName
        // returns empty text for it.
        if (ClientConfig.get().isDebugMode()) {
            Log.d(callingInstance.getClass().getSimpleName(), message);
        }
    }
}
