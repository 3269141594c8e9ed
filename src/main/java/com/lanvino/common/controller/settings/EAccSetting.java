/*
 * Enumerates the per-account settings, each constant fixing four final attributes through the
 * constructor: an EAccSettingGroup, a SettingType describing the value's shape, a default object,
 * and the set of account types it covers. Callers read these only through the getters.
 * getHardcodedDefaultValue turns the SettingDefaults.NULL sentinel into a real null, so
 * CapabilityList and the DialPlan slots report no default. isImmutable singles out Type and
 * TemplateType, and getAccSettingsVersion exposes the layout revision kept in a private constant.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EAutoAcceptRequestType;
import com.lanvino.common.controller.settings.branding.ECallDispositionMode;
import com.lanvino.common.controller.settings.branding.EDialPlanElem;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.controller.settings.branding.EEncryptAudio;
import com.lanvino.common.controller.settings.branding.EIpVersionType;
import com.lanvino.common.controller.settings.branding.ENetworkInterfaceType;
import com.lanvino.common.controller.settings.branding.EPrackMode;
import com.lanvino.common.controller.settings.branding.ESipTransportType;
import com.lanvino.common.controller.settings.branding.ESslTransportType;
import com.lanvino.common.controller.settings.branding.ETsmTransportType;
import com.lanvino.common.controller.settings.types.SettingType;

import java.util.Set;

/**
 * Settings of one account. Each has a group, a value type, a hard-coded default (account
 * templates in the branding file override it) and the account types it applies to.
 */
public enum EAccSetting {
    /**
     * Each constant passes its arguments in constructor order: group, SettingType, default,
     * account-type set. In every entry the default's Java type follows the SettingType: Boolean
     * for Boolean(), Integer for Integer(), String for String(), EncryptedString() and Enum(), and
     * a SettingDefaults value for Array() and Map().
     */
    AccountIMAPSyncEnabled(EAccSettingGroup.IMAPSync, SettingType.Boolean(), false, SettingDefaults.SIP),
    AccountName(EAccSettingGroup.General, SettingType.String(), "", SettingDefaults.SIP_AND_XMPP),
    /**
     * Allow3gCallAcc (default true) and Disable3gCallAcc (default false) are independent
     * constants, and nothing in this enum links their two values.
     */
    Allow3gCallAcc(EAccSettingGroup.CallSettings, SettingType.Boolean(), true, SettingDefaults.SIP),
    AllowIncomingCalls(EAccSettingGroup.CallSettings, SettingType.Boolean(), true, SettingDefaults.SIP),
    AlwaysOfferVideo(EAccSettingGroup.VideoCalls, SettingType.Boolean(), false, SettingDefaults.SIP),
    AlwaysRouteViaOutboundProxy(EAccSettingGroup.ServerSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    AudioFixUIPresentedCell(EAccSettingGroup.CallSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    AudioFixUIPresentedWifi(EAccSettingGroup.CallSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    AuthName(EAccSettingGroup.UserSettings, SettingType.String(), "", SettingDefaults.SIP),
    AuthRealm(EAccSettingGroup.UserSettings, SettingType.String(), "", SettingDefaults.SIP),
    /**
     * Enum-typed defaults are written as Strings, not enum constants, and getHardcodedDefaultValue
     * returns that exact String. Their spelling differs between enums ("NEVER" here, "Never" for
     * EncryptAudio, "sendVM" for CallDisposition), so each is kept exactly as written for its own
     * enum class.
     */
    AutoAcceptSubscriptionRequests(EAccSettingGroup.SmsAndPresence, SettingType.Enum(EAutoAcceptRequestType.class), "NEVER", SettingDefaults.SIP_AND_XMPP),
    AutoSendVideo(EAccSettingGroup.VideoCalls, SettingType.Boolean(), false, SettingDefaults.SIP),
    AutoSpeakerOn(EAccSettingGroup.CallSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    /**
     * Four settings use EncryptedString(): BwPassword, Password, RemoteSyncPassword and
     * TurnSrvPassword. Each has the plain empty String as its default.
     */
    BwPassword(EAccSettingGroup.BroadWorksSettings, SettingType.EncryptedString(), "", SettingDefaults.SIP),
    BwUserName(EAccSettingGroup.BroadWorksSettings, SettingType.String(), "", SettingDefaults.SIP),
    CallDisposition(EAccSettingGroup.CallSettings, SettingType.Enum(ECallDispositionMode.class), "sendVM", SettingDefaults.SIP),
    CallNumberDisplayBlocking(EAccSettingGroup.CallSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    /**
     * The value is an array of string arrays. Its default is the NULL sentinel, which
     * getHardcodedDefaultValue reports as null rather than as an empty array.
     */
    CapabilityList(EAccSettingGroup.SipRegistration, SettingType.Array(SettingType.Array(SettingType.String())), SettingDefaults.NULL, SettingDefaults.SIP),
    /**
     * SettingDefaults.list() runs once for each of these two constants, during enum
     * initialization. getHardcodedDefaultValue then hands back that same stored object on every
     * call.
     */
    CertPublicKeysAccepted(EAccSettingGroup.TransportSettings, SettingType.Array(SettingType.String()), SettingDefaults.list(), SettingDefaults.SIP_AND_XMPP),
    CertPublicKeysRequired(EAccSettingGroup.TransportSettings, SettingType.Array(SettingType.String()), SettingDefaults.list(), SettingDefaults.SIP_AND_XMPP),
    ChairpersonPIN(EAccSettingGroup.CallSettings, SettingType.String(), "", SettingDefaults.SIP),
    /**
     * ConnReuse and its Mobile and Wifi variants are three separate settings, all defaulting to
     * true.
     */
    ConnReuse(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), true, SettingDefaults.SIP),
    ConnectionReuseMobile(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), true, SettingDefaults.SIP),
    ConnectionReuseWifi(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), true, SettingDefaults.SIP),
    /**
     * Four independent DNS slots, numbered 1 to 4, each empty by default.
     */
    CustomDns1(EAccSettingGroup.DNS, SettingType.String(), "", SettingDefaults.SIP),
    CustomDns2(EAccSettingGroup.DNS, SettingType.String(), "", SettingDefaults.SIP),
    CustomDns3(EAccSettingGroup.DNS, SettingType.String(), "", SettingDefaults.SIP),
    CustomDns4(EAccSettingGroup.DNS, SettingType.String(), "", SettingDefaults.SIP),
    /**
     * Eight dial plan slots share one type: a map from EDialPlanElem keys to String values. All
     * default to the NULL sentinel, so getHardcodedDefaultValue returns null for each.
     */
    DialPlan1(EAccSettingGroup.DialPlanSettings, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.String()), SettingDefaults.NULL, SettingDefaults.SIP),
    DialPlan2(EAccSettingGroup.DialPlanSettings, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.String()), SettingDefaults.NULL, SettingDefaults.SIP),
    DialPlan3(EAccSettingGroup.DialPlanSettings, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.String()), SettingDefaults.NULL, SettingDefaults.SIP),
    DialPlan4(EAccSettingGroup.DialPlanSettings, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.String()), SettingDefaults.NULL, SettingDefaults.SIP),
    DialPlan5(EAccSettingGroup.DialPlanSettings, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.String()), SettingDefaults.NULL, SettingDefaults.SIP),
    DialPlan6(EAccSettingGroup.DialPlanSettings, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.String()), SettingDefaults.NULL, SettingDefaults.SIP),
    DialPlan7(EAccSettingGroup.DialPlanSettings, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.String()), SettingDefaults.NULL, SettingDefaults.SIP),
    DialPlan8(EAccSettingGroup.DialPlanSettings, SettingType.Map(SettingType.Enum(EDialPlanElem.class), SettingType.String()), SettingDefaults.NULL, SettingDefaults.SIP),
    Disable3gCallAcc(EAccSettingGroup.CallSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    DisableVoipCallsAcc(EAccSettingGroup.CallSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    DisplayName(EAccSettingGroup.UserSettings, SettingType.String(), "", SettingDefaults.SIP_AND_XMPP),
    Domain(EAccSettingGroup.UserSettings, SettingType.String(), "", SettingDefaults.SIP_AND_XMPP),
    /**
     * "RFC" is the stored String default for the EDtmfType setting.
     */
    DtmfType(EAccSettingGroup.DtmfSettings, SettingType.Enum(EDtmfType.class), "RFC", SettingDefaults.SIP),
    EnableIMS(EAccSettingGroup.SipRegistration, SettingType.Boolean(), false, SettingDefaults.SIP),
    EnableNat64SupportMobile(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    EnableNat64SupportWifi(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    EnablePRACK(EAccSettingGroup.SipRegistration, SettingType.Boolean(), false, SettingDefaults.SIP),
    /**
     * Enabled defaults to true while EnabledBefore defaults to false. Both apply to SIP and XMPP
     * accounts.
     */
    Enabled(EAccSettingGroup.General, SettingType.Boolean(), true, SettingDefaults.SIP_AND_XMPP),
    EnabledBefore(EAccSettingGroup.General, SettingType.Boolean(), false, SettingDefaults.SIP_AND_XMPP),
    EncryptAudio(EAccSettingGroup.AdditionalSettings, SettingType.Enum(EEncryptAudio.class), "Never", SettingDefaults.SIP),
    /**
     * Every entry from here through GenbandPresenceMode is in the GenbandSpecific group and uses
     * SettingDefaults.SIP.
     */
    GenbandAccCCCDEnable(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccClidRestrictCode(EAccSettingGroup.GenbandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    GenbandAccDisableCallTransfer(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccDisableChangeMyStatus(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnableCMCS(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnableCMNone(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnableCMPromptMe(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnableCMVoIP(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnableCallBlocking(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnableCallGrabber(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnableClickToCall(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnableGlobalDirectorySearch(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnableMeetMeConference(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnablePersonalAddressBook(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnablePresenceWatcher(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnablePushToCell(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnableSingleStageDialing(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccEnableWifiCM(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccGrabCallEnabled(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccGrabCallSipUri(EAccSettingGroup.GenbandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    GenbandAccGrabberCSNumber(EAccSettingGroup.GenbandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    GenbandAccIgnoreSopiCertVerify(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccIgnoreWamCertVerify(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccImrnRealm(EAccSettingGroup.GenbandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    GenbandAccMeetMeAccessCode(EAccSettingGroup.GenbandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    GenbandAccMeetMeConferenceSipUri(EAccSettingGroup.GenbandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    GenbandAccPresentAllInCalls(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandAccSopiServer(EAccSettingGroup.GenbandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    GenbandAccWamUrl(EAccSettingGroup.GenbandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    /**
     * The four Integer mode settings in this block (WifiCallingMode, IMMessageMode,
     * MobileDataCallingMode, PresenceMode) all default to 0.
     */
    GenbandAccWifiCallingMode(EAccSettingGroup.GenbandSpecific, SettingType.Integer(), 0, SettingDefaults.SIP),
    GenbandIMMessageMode(EAccSettingGroup.GenbandSpecific, SettingType.Integer(), 0, SettingDefaults.SIP),
    GenbandImMessageKey(EAccSettingGroup.GenbandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    GenbandMobileDataCallingMode(EAccSettingGroup.GenbandSpecific, SettingType.Integer(), 0, SettingDefaults.SIP),
    GenbandMobileDn(EAccSettingGroup.GenbandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    GenbandMobileDnProvisioned(EAccSettingGroup.GenbandSpecific, SettingType.Boolean(), false, SettingDefaults.SIP),
    GenbandPresenceListUri(EAccSettingGroup.GenbandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    GenbandPresenceMode(EAccSettingGroup.GenbandSpecific, SettingType.Integer(), 0, SettingDefaults.SIP),
    GlobalIP(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    GlobalIP3G(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    HandleAutoAnswer(EAccSettingGroup.CallSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    HandOffMethod(EAccSettingGroup.CallSettings, SettingType.String(), "", SettingDefaults.SIP),
    HandOffNumber(EAccSettingGroup.CallSettings, SettingType.String(), "", SettingDefaults.SIP),
    Hardwired(EAccSettingGroup.General, SettingType.Boolean(), false, SettingDefaults.SIP_AND_XMPP),
    IMEISecurityCode(EAccSettingGroup.BrandSpecific, SettingType.String(), "", SettingDefaults.SIP),
    /**
     * The Mobile and Wifi variants are separate settings with the same default, "AutoPreferV4".
     * Both cover SIP and XMPP.
     */
    IpVersionTypeMobile(EAccSettingGroup.TransportSettings, SettingType.Enum(EIpVersionType.class), "AutoPreferV4", SettingDefaults.SIP_AND_XMPP),
    IpVersionTypeWifi(EAccSettingGroup.TransportSettings, SettingType.Enum(EIpVersionType.class), "AutoPreferV4", SettingDefaults.SIP_AND_XMPP),
    IsIMPresence(EAccSettingGroup.SmsAndPresence, SettingType.Boolean(), false, SettingDefaults.SIP_AND_XMPP),
    IsPresenceAgent(EAccSettingGroup.SmsAndPresence, SettingType.Boolean(), false, SettingDefaults.SIP),
    IsPushActive(EAccSettingGroup.Push, SettingType.Boolean(), false, SettingDefaults.SIP_AND_XMPP),
    IsSMS(EAccSettingGroup.SmsAndPresence, SettingType.Boolean(), false, SettingDefaults.SIP),
    /**
     * The 3G and Wifi keep-alive integers differ: 30 for KeepAlive3G and 15 for KeepAliveWifi.
     */
    KeepAlive3G(EAccSettingGroup.KeepAlive, SettingType.Integer(), 30, SettingDefaults.SIP),
    KeepAliveWifi(EAccSettingGroup.KeepAlive, SettingType.Integer(), 15, SettingDefaults.SIP),
    MediaIce(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    MediaIce3G(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    MediaPrivateIP(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    MediaPrivateIP3G(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    MwiSubscription(EAccSettingGroup.Voicemail, SettingType.Boolean(), false, SettingDefaults.SIP),
    MwiWaitingMsg(EAccSettingGroup.Voicemail, SettingType.String(), "", SettingDefaults.SIP),
    NatTraversalStrategy(EAccSettingGroup.TraversalSettings, SettingType.Enum(ENatTravStrategy.class), "Application", SettingDefaults.SIP),
    /**
     * NewVMCount's -1 is the only negative default in the enum. SavedVMCount, by contrast, starts
     * at 0.
     */
    NewVMCount(EAccSettingGroup.Voicemail, SettingType.Integer(), -1, SettingDefaults.SIP),
    Nickname(EAccSettingGroup.General, SettingType.String(), "", SettingDefaults.SIP_AND_XMPP),
    OutProxy(EAccSettingGroup.ServerSettings, SettingType.String(), "", SettingDefaults.SIP_AND_XMPP),
    PassiveSessionTimer(EAccSettingGroup.SipRegistration, SettingType.Boolean(), false, SettingDefaults.SIP),
    Password(EAccSettingGroup.UserSettings, SettingType.EncryptedString(), "", SettingDefaults.SIP_AND_XMPP),
    Points(EAccSettingGroup.General, SettingType.String(), "", SettingDefaults.SIP),
    PrackMode(EAccSettingGroup.SipRegistration, SettingType.Enum(EPrackMode.class), "Disabled", SettingDefaults.SIP),
    PreferredNetworkInterfaceType(EAccSettingGroup.TransportSettings, SettingType.Enum(ENetworkInterfaceType.class), "Default", SettingDefaults.SIP_AND_XMPP),
    /**
     * PublishRefresh, RegInterval, RegIntervalMobile and SubscribeRefresh all default to 3600.
     */
    PublishRefresh(EAccSettingGroup.SipRegistration, SettingType.Integer(), 3600, SettingDefaults.SIP),
    PullCallEnabled(EAccSettingGroup.CallSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    RPortMobile(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), true, SettingDefaults.SIP),
    RPortWifi(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), true, SettingDefaults.SIP),
    RegInterval(EAccSettingGroup.SipRegistration, SettingType.Integer(), 3600, SettingDefaults.SIP),
    RegIntervalMobile(EAccSettingGroup.SipRegistration, SettingType.Integer(), 3600, SettingDefaults.SIP),
    RemoteSyncEnabled(EAccSettingGroup.RemoteSync, SettingType.Boolean(), false, SettingDefaults.SIP_AND_XMPP),
    RemoteSyncPassword(EAccSettingGroup.RemoteSync, SettingType.EncryptedString(), "", SettingDefaults.SIP_AND_XMPP),
    RemoteSyncServer(EAccSettingGroup.RemoteSync, SettingType.String(), "", SettingDefaults.SIP_AND_XMPP),
    RemoteSyncSupported(EAccSettingGroup.RemoteSync, SettingType.Boolean(), false, SettingDefaults.SIP_AND_XMPP),
    /**
     * The constant keeps its "SSl" capitalization. Because getName returns name(), that spelling
     * is exactly what callers see.
     */
    SSlTransport(EAccSettingGroup.TransportSettings, SettingType.Enum(ESslTransportType.class), "SslHighest", SettingDefaults.SIP),
    SavedVMCount(EAccSettingGroup.Voicemail, SettingType.Integer(), 0, SettingDefaults.SIP),
    SeenRegistered(EAccSettingGroup.General, SettingType.Boolean(), false, SettingDefaults.SIP_AND_XMPP),
    ShowPassword(EAccSettingGroup.UserSettings, SettingType.Boolean(), false, SettingDefaults.SIP_AND_XMPP),
    SingleReg(EAccSettingGroup.SipRegistration, SettingType.Boolean(), false, SettingDefaults.SIP),
    /**
     * SipTransport and TscfMediaTransportAcc both default to "UDP", but each String belongs to a
     * different enum class. TsmTransportAcc defaults to "TCP".
     */
    SipTransport(EAccSettingGroup.TransportSettings, SettingType.Enum(ESipTransportType.class), "UDP", SettingDefaults.SIP),
    SplitSMS(EAccSettingGroup.SmsAndPresence, SettingType.Boolean(), false, SettingDefaults.SIP),
    StunTurnSrv(EAccSettingGroup.TraversalSettings, SettingType.String(), "", SettingDefaults.SIP),
    SubscribeRefresh(EAccSettingGroup.SipRegistration, SettingType.Integer(), 3600, SettingDefaults.SIP),
    TelUri(EAccSettingGroup.UriFormat, SettingType.Boolean(), false, SettingDefaults.SIP),
    /**
     * TemplateType is one of the two constants for which isImmutable returns true.
     */
    TemplateType(EAccSettingGroup.General, SettingType.Enum(EAccTemplateType.class), "Generic", SettingDefaults.SIP_AND_XMPP),
    TscfMediaRedundancyFactorAcc(EAccSettingGroup.TraversalSettings, SettingType.Integer(), 0, SettingDefaults.SIP),
    TscfMediaTransportAcc(EAccSettingGroup.TraversalSettings, SettingType.Enum(ETscfSocketTransportType.class), "UDP", SettingDefaults.SIP),
    TscfMediaUseBalancingAcc(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    TscfUseNagleAcc(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    TsmSrvAcc(EAccSettingGroup.TraversalSettings, SettingType.String(), "", SettingDefaults.SIP),
    TsmTransportAcc(EAccSettingGroup.TraversalSettings, SettingType.Enum(ETsmTransportType.class), "TCP", SettingDefaults.SIP),
    TurnSrvPassword(EAccSettingGroup.TraversalSettings, SettingType.EncryptedString(), "", SettingDefaults.SIP),
    TurnSrvUsername(EAccSettingGroup.TraversalSettings, SettingType.String(), "", SettingDefaults.SIP),
    /**
     * Type defaults to "Sip" and applies to both SIP and XMPP. isImmutable also returns true for
     * it.
     */
    Type(EAccSettingGroup.General, SettingType.Enum(EAccountType.class), "Sip", SettingDefaults.SIP_AND_XMPP),
    UseDnsSrv(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), true, SettingDefaults.SIP),
    UseIceMobile(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    UseIceWifi(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    UseInstanceId(EAccSettingGroup.SipRegistration, SettingType.Boolean(), false, SettingDefaults.SIP),
    UseMethodParamInReferTo(EAccSettingGroup.UriFormat, SettingType.Boolean(), false, SettingDefaults.SIP),
    UsePushNotifications(EAccSettingGroup.Push, SettingType.Boolean(), false, SettingDefaults.SIP_AND_XMPP),
    UseRinstance(EAccSettingGroup.SipRegistration, SettingType.Boolean(), true, SettingDefaults.SIP),
    /**
     * The STUN defaults differ by use: UseStunMobile and UseStunWifi are true, while the
     * UseStunSip variants are false.
     */
    UseStunMobile(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), true, SettingDefaults.SIP),
    UseStunSipMobile(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    UseStunSipWifi(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    UseStunWifi(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), true, SettingDefaults.SIP),
    UseTsmAcc(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    UseTurnMobile(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    UseTurnWifi(EAccSettingGroup.TraversalSettings, SettingType.Boolean(), false, SettingDefaults.SIP),
    UserName(EAccSettingGroup.UserSettings, SettingType.String(), "", SettingDefaults.SIP_AND_XMPP),
    VMNumber(EAccSettingGroup.Voicemail, SettingType.String(), "", SettingDefaults.SIP),
    VerifyTlsCert(EAccSettingGroup.TransportSettings, SettingType.Boolean(), true, SettingDefaults.SIP_AND_XMPP),
    VideoEnabled(EAccSettingGroup.VideoCalls, SettingType.Boolean(), true, SettingDefaults.SIP),
    /**
     * These four XMPP-settings entries are the only ones using SettingDefaults.XMPP. The semicolon
     * after XmppResource ends the constant list.
     */
    XmppKeepAliveUsePing(EAccSettingGroup.XmppSettings, SettingType.Boolean(), true, SettingDefaults.XMPP),
    XmppKeepalive(EAccSettingGroup.XmppSettings, SettingType.Integer(), 60, SettingDefaults.XMPP),
    XmppPriority(EAccSettingGroup.XmppSettings, SettingType.Integer(), 0, SettingDefaults.XMPP),
    XmppResource(EAccSettingGroup.XmppSettings, SettingType.String(), "", SettingDefaults.XMPP);

    /**
     * Revision of the account settings layout; SettingsUpgradeManager upgrades stored accounts of
     * older revisions to this one.
     */
    private static final int ACC_SETTINGS_VERSION = 1;

    /**
     * Holds either the literal default or the SettingDefaults.NULL sentinel. The sentinel is
     * compared by identity in getHardcodedDefaultValue.
     */
    private final EAccSettingGroup mGroup;
    private final SettingType mType;
    private final Object mDefaultValue;
    /**
     * Stores the reference passed to the constructor, and getAccountTypes returns that same
     * reference.
     */
    private final Set<EAccountType> mAccountTypes;

    /**
     * The constructor assigns all four arguments without any checks, so a null argument is stored
     * as is.
     */
    EAccSetting(EAccSettingGroup group, SettingType type, Object defaultValue, Set<EAccountType> accountTypes) {
        mGroup = group;
        mType = type;
        mDefaultValue = defaultValue;
        mAccountTypes = accountTypes;
    }

    /**
     * Returns the private ACC_SETTINGS_VERSION, which is currently 1.
     */
    public static int getAccSettingsVersion() {
        return ACC_SETTINGS_VERSION;
    }

    /**
     * Returns name(), the declared identifier. Renaming a constant therefore changes this string.
     */
    public String getName() {
        return name();
    }

    public EAccSettingGroup getGroup() {
        return mGroup;
    }

    public SettingType getType() {
        return mType;
    }

    /**
     * Account types the setting applies to; read-only.
     */
    public Set<EAccountType> getAccountTypes() {
        return mAccountTypes;
    }

    /**
     * Type and TemplateType are fixed when an account is created.
     */
    public boolean isImmutable() {
        // The identity comparisons mean only these two constants return true. Any other constant
        // stays mutable unless it is added to this expression.
        return this == Type || this == TemplateType;
    }

    public boolean hasHardcodedDefaultValue() {
        // Returns true for every constant, including those whose stored default is the NULL
        // sentinel and whose getHardcodedDefaultValue is therefore null.
        return true;
    }

    public Object getHardcodedDefaultValue() {
        // The sentinel is matched with ==, so for example DialPlan3 yields null and AccountName
        // yields "". Every other stored object is returned itself.
        return mDefaultValue == SettingDefaults.NULL ? null : mDefaultValue;
    }
}
