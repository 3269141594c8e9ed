/*
 * Defines the groups of app-wide settings as a tree of at most two levels. GlobalSettings and
 * AppStorage are roots that own most of the groups, and the remaining groups have no parent. Each
 * group also carries the persister used for its settings. Every constant here uses the
 * one-argument constructor, so each one gets SettingsPersister.DefaultPersister.
 */
package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.settings.persister.ISettingsPersister;
import com.lanvino.common.controller.settings.persister.SettingsPersister;

/**
 * Groups of app-wide settings.
 */
public enum ESettingGroup {
    /**
     * A null argument makes the group a root with no parent.
     */
    AppFeatures       (null),
    GlobalSettings    (null),
    /**
     * The groups from here down to CollaborationSettings all name GlobalSettings as their parent.
     */
    LicenseSettings   (GlobalSettings),
    ProvisioningSettings(GlobalSettings),
    ItspSettings(GlobalSettings),
    HelpSettings(GlobalSettings),
    EulaSettings(GlobalSettings),
    SipExtSettings(GlobalSettings),
    HttpSettings(GlobalSettings),
    AccountsSettings(GlobalSettings),
    MiscSettings(GlobalSettings),
    CallSettings(GlobalSettings),
    MessagingSettings(GlobalSettings),
    OtherSettings(GlobalSettings),
    OnboardingSettings(GlobalSettings),
    TravStrategySettings(GlobalSettings),
    MediaSettings(GlobalSettings),
    AudioCodecSettings(GlobalSettings),
    VideoCodecSettings(GlobalSettings),
    AccountRegIssues(GlobalSettings),
    SipSettings(GlobalSettings),
    LoggingSettings(GlobalSettings),
    VideoSettings(GlobalSettings),
    NotificationSettings(GlobalSettings),
    LdapSettings(GlobalSettings),
    CallForwarding(GlobalSettings),
    General(GlobalSettings),
    NabSyncSettings(GlobalSettings),
    SocialMediaShareSettings(GlobalSettings),
    RemoteDebuging(GlobalSettings),
    IMAPSyncSettings(GlobalSettings),
    AnalyticsSettings(GlobalSettings),
    CustomPrefixCalling(GlobalSettings),
    BriaXSettings(GlobalSettings),
    CollaborationSettings(GlobalSettings),
    /**
     * AppStorage is the second root, and the groups from MarketLicenseData to SsmSettings are its
     * children.
     */
    AppStorage        (null),
    MarketLicenseData (AppStorage),
    EulaData          (AppStorage),
    BroadWorksData    (AppStorage),
    PhytterData       (AppStorage),
    GenbandData       (AppStorage),
    CommLogData       (AppStorage),
    RogersData        (AppStorage),
    Billing           (AppStorage),
    TravStrategyData  (AppStorage),
    AppRatingData     (AppStorage),
    SettingsData      (AppStorage),
    AccountsData      (AppStorage),
    OtherData         (AppStorage),
    ColorSettings     (AppStorage),
    LdapMapListData   (AppStorage),
    AccountTemplatesData(AppStorage),
    PushSettings(AppStorage),
    RcsData(AppStorage),
    ContactDiscoveryData(AppStorage),
    RuntimeBranding(AppStorage),
    SsmSettings(AppStorage),
    PhoneNumberFormatting(null),
    BlfData(null),
    ScaData(null),

    SettingsMigration(null);

    private ESettingGroup mParent;
    private ISettingsPersister mPersister;

    ESettingGroup(ESettingGroup parent) {
        mParent = parent;
        mPersister = SettingsPersister.DefaultPersister;
    }

    /**
     * This constructor lets a group use a persister other than the default, though none of the
     * constants call it.
     */
    ESettingGroup(ESettingGroup parent, ISettingsPersister persister){
        mParent = parent;
        mPersister = persister;
    }

    public ESettingGroup getParent() {
        return mParent;
    }

    public ISettingsPersister getPersister(){
        return mPersister;
    }

    /**
     * This recurses up through the parents. For example,
     * LicenseSettings.isSubgroupOf(GlobalSettings) is true, but
     * GlobalSettings.isSubgroupOf(GlobalSettings) is false because GlobalSettings has no parent.
     */
    public boolean isSubgroupOf(ESettingGroup group)
    {
        return
           mParent == null ? false :
           mParent == group ? true : mParent.isSubgroupOf(group);
    }
}
