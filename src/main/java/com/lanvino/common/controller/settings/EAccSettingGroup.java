/*
 * Defines the groups that account-specific settings are sorted into, each with an optional parent
 * group. Every constant here passes null as its parent, so the grouping has no nesting: getParent
 * returns null for all of them, and isSubgroupOf always returns false.
 */
package com.lanvino.common.controller.settings;

/**
 * Groups of account specific settings.
 */
public enum EAccSettingGroup {
    General           (null),
    UserSettings      (null),
    CallSettings      (null),
    ServerSettings    (null),
    AdditionalSettings(null),
    TraversalSettings(null),
    MediaTraversalSettings(null),
    TransportSettings(null),
    SipRegistration(null),
    UriFormat(null),
    DtmfSettings(null),
    KeepAlive(null),
    VideoCalls        (null),
    SmsAndPresence    (null),
    XmppSettings      (null),
    BroadWorksSettings(null),
    DialPlanSettings  (null),
    BrandSpecific     (null),
    GenbandSpecific   (null),
    Voicemail(null),
    ContactDiscovery(null),
    IMAPSync(null),
    Push(null),
    DNS(null),
    RemoteSync(null),
    Other             (null);

    public EAccSettingGroup getParent() {
        return mParent;
    }
    private EAccSettingGroup mParent;

    EAccSettingGroup(EAccSettingGroup parent) {
        mParent = parent;
    }

    public boolean isSubgroupOf(EAccSettingGroup group)
    {
        // This walks up the parent chain and is true only for a strict ancestor, so a group is
        // never a subgroup of itself.
        return
           mParent == null ? false :
           mParent == group ? true : mParent.isSubgroupOf(group);
    }
}
