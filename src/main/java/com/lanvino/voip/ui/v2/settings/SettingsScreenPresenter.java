/*
 * Builds the entries of a settings menu and keeps them current for the view. getVisibleItems picks
 * which ESettingsListItem values appear, in display order, from feature settings, GUI visibility
 * maps, license type and controller state. refreshSettingsItemList turns them into
 * IconizedListItem rows in mItemList, which the view reads through the data provider, and then
 * fires ITEM_LIST_CHANGED. Observer callbacks rebuild the list when relevant settings or
 * announcements change. The presenter also supplies the extra-item, help and announcement URLs,
 * and performs logout, which fires LOGGED_OUT.
 */
package com.lanvino.voip.ui.v2.settings;

import android.text.TextUtils;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.Observables;
import com.lanvino.common.controller.billing.BillingUtils;
import com.lanvino.common.controller.callmanagement.CallManagementItem;
import com.lanvino.common.controller.callmanagement.ICallManagementCtrlObserver;
import com.lanvino.common.controller.e911.IE911AddressManagementCtrlObserver;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.ssm.ISsmControllerObserver;
import com.lanvino.common.controller.ssm.SsmUpdate;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Presenter that observes the settings, call management, E911 address and SSM controllers between
 * onCreate and onDestroy, and holds the current menu rows.
 */
public class SettingsScreenPresenter extends AbstractPresenter
        implements
        ISettingsObserver,
        ICallManagementCtrlObserver,
        IE911AddressManagementCtrlObserver,
        ISsmControllerObserver
{

    /**
     * Events sent to the view: ITEM_LIST_CHANGED after every rebuild, and LOGGED_OUT only after a
     * provisioning logout.
     */
    public enum Events implements IPresenterEventTypeEnum {
        ITEM_LIST_CHANGED, LOGGED_OUT;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }

    }

    /**
     * Each entry pairs a label string resource with an icon drawable. On-screen order follows the
     * order of checks in getVisibleItems, not the order of these constants.
     */
    public enum ESettingsListItem {
        Accounts(R.string.tAccounts, R.drawable.more_accounts),
        Preferences(R.string.tPreferences, R.drawable.more_preferences),
        Advanced(R.string.tAdvancedSettings, R.drawable.more_settings),
        Help(R.string.tHelp, R.drawable.more_help),
        About(R.string.tAboutApp, R.drawable.more_about),
        Share(R.string.tSocialMediaShareTitle, R.drawable.more_share),
        ExtraItem(R.string.tExtraSettingsItemOne, R.drawable.more_about),
        HelpDesk(R.string.tSupportService, R.drawable.more_helpdesk),
        Logout(R.string.tLogoutButton, R.drawable.more_signout),
        Premium(R.string.tPremiumFeatures, R.drawable.more_premium_features),
        Developer(R.string.tDeveloperOptions, R.drawable.ic_developer_mode),

        // Call management features
        Dnd(R.string.call_management_DoNotDisturb, R.drawable.icon_rmr_dnd_normal),
        Fwd(R.string.call_management_CallForwarding, R.drawable.icon_rmr_forward_normal),
        Rmn(R.string.call_management_RingMyNumbers, R.drawable.icon_rmr_ringnumbers_normal),
        Blocked(R.string.call_management_BlockNumbers, R.drawable.more_about),
        E911(R.string.call_management_911, R.drawable.more_e911),
        Broadworks(R.string.tBroadWorks, R.drawable.more_broadband),
        Announcements(R.string.tAnnouncements, R.drawable.ic_announcements);

        private int mStringId;
        private int mIconId;

        ESettingsListItem(int stringId, int iconId) {
            mStringId = stringId;
            mIconId = iconId;
        }

        public int getStringId() {
            return mStringId;
        }

        public int getIconId() {
            return mIconId;
        }
    }

    /**
     * Reads mItemList directly, so it always shows the latest rebuild. getItemsCount returns 0
     * before onCreate, but getItemAt and clean need the list, so the view should use them only
     * after onCreate.
     */
    private ISimpleDataProvider<IconizedListItem> mItemDataProvider = new ISimpleDataProvider<IconizedListItem>() {
        @Override
        public int getItemsCount() {
            return mItemList != null ? mItemList.size() : 0;
        }

        @Override
        public IconizedListItem getItemAt(int position) {
            return mItemList.get(position);
        }

        @Override
        public void clean() {
            mItemList.clear();
        }
    };

    /**
     * Rebuilt in place rather than replaced, so the list the provider reads stays the same object.
     */
    private List<IconizedListItem> mItemList;

    @Override
    public void onCreate() {
        super.onCreate();

        // Allocated before observers are attached and before the first refresh, because both write
        // into this list.
        mItemList = new LinkedList<IconizedListItem>();

        Observables.get().settings.attachObserver(this);
        Observables.get().callManagement.attachObserver(this);
        Observables.get().e911Address.attachObserver(this);
        Observables.get().ssm.attachObserver(this);

        // The first build also fires ITEM_LIST_CHANGED, so a view that is already registered gets
        // the initial rows.
        refreshSettingsItemList();
    }

    @Override
    public void onDestroy() {
        // Detaches from all four observables before super.onDestroy, in reverse order of
        // attachment, so no callback reaches the presenter after it is destroyed.
        Observables.get().ssm.detachObserver(this);
        Observables.get().e911Address.detachObserver(this);
        Observables.get().callManagement.detachObserver(this);
        Observables.get().settings.detachObserver(this);
        super.onDestroy();
    }

    public ISimpleDataProvider<IconizedListItem> getSettingsItemListDataProvider() {
        return mItemDataProvider;
    }

    /**
     * Clears the rows and recreates one per visible item. Each label is passed through the branded
     * string lookup and gets a badge from getBadge, which may be null.
     */
    private void refreshSettingsItemList() {
        List<ESettingsListItem> itemList = getVisibleItems();

        mItemList.clear();
        for (ESettingsListItem item : itemList) {
            String name = LocalString.getBrandedString(getString(item.getStringId()));
            IconizedListItem.BadgeInfo badge = getBadge(item);
            mItemList.add(new IconizedListItem(item, name, item.getIconId(), badge));
        }

        firePresenterEvent(Events.ITEM_LIST_CHANGED);
    }

    /**
     * The order of the checks below is the display order. A GUI key missing from the visibility
     * map makes Map.get return null, and null is not Hidden, so the item is shown. For example, an
     * absent Accounts key still adds Accounts.
     */
    private List<ESettingsListItem> getVisibleItems() {
        final Map<IGuiKey, EGuiVisibility> visibilities = ClientConfig.get().getGuiVisibilities();
        final IGuiKeyMap guiKeyMap = ClientConfig.get().getGuiKeyMap();
        List<ESettingsListItem> itemList = new ArrayList<ESettingsListItem>();

        // Add "extra" item 1
        if (Controllers.get().settings.getBool(ESetting.FeatureShowWebTab)
                && !TextUtils.isEmpty(Controllers.get().settings.getStr(ESetting.WebUrl))) {
            itemList.add(ESettingsListItem.ExtraItem);
        }

        // Add "Accounts"
        if (visibilities.get(guiKeyMap.getGuiKey(R.string.Accounts_GuiKey)) != EGuiVisibility.Hidden) {
            itemList.add(ESettingsListItem.Accounts);
        }

        // Add "Preferences"
        if (visibilities.get(guiKeyMap.getGuiKey(R.string.UserPrefsScreen_PrefKey)) != EGuiVisibility.Hidden) {
            itemList.add(ESettingsListItem.Preferences);
        }

        // Add "Advanced Settings"
        if (visibilities.get(guiKeyMap.getGuiKey(R.string.AdvancedSettingsGlobalScreen_PrefKey)) != EGuiVisibility.Hidden) {
            itemList.add(ESettingsListItem.Advanced);
        }

        // Add "BroadWorks Settings"
        if (Controllers.get().settings.isBroadworksEnabled())
            itemList.add(ESettingsListItem.Broadworks);

        // Add "Premium Features" for free or market base licenses, if billing is available and the GUI visibility allows it
        final EBaseLicenseType blt = LicenseUtil.getAppBaseLicenseType();
        // Only eFree and eAndroidMarket licenses can offer Premium. Every other license type falls
        // to default and never adds it.
        switch (blt) {
        case eFree:
        case eAndroidMarket:
            if (BillingUtils.isBillingAvailable()
                    && visibilities.get(guiKeyMap.getGuiKey(R.string.PremiumFeatures_GuiKey)) != EGuiVisibility.Hidden) {
                itemList.add(ESettingsListItem.Premium);
            }
            break;
        default:
            break;
        }

        // The four call management entries are added together, under one flag.
        if (Controllers.get().settings.getBool(ESetting.FeatureRogersCallManagement)) {
            // Add "Call Management" items
            itemList.add(ESettingsListItem.Dnd);
            itemList.add(ESettingsListItem.Fwd);
            itemList.add(ESettingsListItem.Rmn);
            itemList.add(ESettingsListItem.Blocked);
        }

        if (Controllers.get().settings.getBool(ESetting.FeatureRogersE911Address)) {
            itemList.add(ESettingsListItem.E911);
        }

        // Add "Help"
        if (!Controllers.get().settings.getBool(ESetting.FeatureHideHelpScreen)
                && (visibilities.get(guiKeyMap.getGuiKey(R.string.Help_GuiKey)) != EGuiVisibility.Hidden)) {
            if (Controllers.get().settings.getBool(ESetting.FeatureWebHelp))
                itemList.add(ESettingsListItem.Help);
        }

        // Add "Support Service"
        if (Controllers.get().settings.remoteDebugEnabled())
            itemList.add(ESettingsListItem.HelpDesk);

        // Add "About"
        itemList.add(ESettingsListItem.About);

        // Add "Logout"
        if (Controllers.get().settings.getBool(ESetting.ShowLogOutOnSettingsAndSystemMenu))
            itemList.add(ESettingsListItem.Logout);

        // Announcements needs simplified service messages enabled and an announcement currently
        // available.
        if (Controllers.get().settings.areSimplifiedServiceMessagesEnabled() &&
                Controllers.get().ssm.isAnnouncementAvailable()) {
            itemList.add(ESettingsListItem.Announcements);
        }

        // Add developer options tab for eclipse builds
        if (Utils.isEclipse() && Utils.isEclipseBuild()) {
            itemList.add(ESettingsListItem.Developer);
        }

        return itemList;
    }

    /**
     * Returns null when the item has no badge. Accounts shows a sync indicator when remote sync is
     * enabled, not logged in, and checkSyncAccounts(false) reports true. Preferences shows a short
     * text badge when call forwarding is on and has a number. Announcements shows "!" until read.
     */
    private IconizedListItem.BadgeInfo getBadge(ESettingsListItem item) {
        if (item == ESettingsListItem.Accounts) {
            boolean hasRemoteSync = Controllers.get().settings.getBool(ESetting.FeatureRemoteSync);
            boolean isRemoteSyncWorking = Controllers.get().remoteSync.isLoggedIn();
            boolean allDisabled = !Controllers.get().remoteSync.checkSyncAccounts(false);

            if (hasRemoteSync && !isRemoteSyncWorking && !allDisabled) {
                return new IconizedListItem.BadgeInfo(R.drawable.tab_im_sync_indicator, null);
            }
        }
        if (item == ESettingsListItem.Preferences) {
            if (Controllers.get().settings.getBool(ESetting.ForwardCalls)
                    && !Controllers.get().settings.getStr(ESetting.ForwardToNumber).isEmpty()) {
                // Passes -1 in the icon slot and gives text instead.
                return new IconizedListItem.BadgeInfo(-1, getString(R.string.tForwardCallsShort));
            }
        }
        if (item == ESettingsListItem.Announcements) {
            if (!Controllers.get().ssm.isAnnouncementRead()) {
                return new IconizedListItem.BadgeInfo(-1, "!");
            }
        }

        return null;
    }

    /**
     * Replaces every literal occurrence of "loginusername" in WebUrl with the provisioning
     * username. For example, with WebUrl "a/loginusername/b" and username "u1", the result is
     * "a/u1/b".
     */
    public String getExtraItemUrl() {
        String extraItemUrl = Controllers.get().settings.getStr(ESetting.WebUrl);

        extraItemUrl = extraItemUrl.replace("loginusername", Controllers.get().settings.getStr(ESetting.ProvisioningUsername));

        return extraItemUrl;
    }

    public String getSsmLink() {
        return Controllers.get().ssm.getCurrentAnnouncementLink();
    }

    /**
     * True while the phone controller counts at least one call.
     */
    public boolean showLogoutWarning() {
        return Controllers.get().phone.getCallCount() > 0;
    }

    /**
     * Acts only when provisioning is enabled. The provisioning-once flag forces
     * FeatureProvisioning on first, so the following branch runs. If provisioning stays off,
     * nothing happens and no LOGGED_OUT event fires.
     */
    public void logout() {
        if (Controllers.get().settings.getBool(ESetting.FeatureProvisioningOnce)) {
            Controllers.get().settings.set(ESetting.FeatureProvisioning, true);
        }

        if (Controllers.get().settings.getBool(ESetting.FeatureProvisioning)) {
            // The password is cleared in a committed transaction before logOut is called, so the
            // cleared value is already stored when provisioning logs out.
            if (Controllers.get().settings.getBool(ESetting.FeatureClearPasswordOnProvLogout)) {
                SettingsCtrl.SettingsUpdateTransaction transaction = Controllers.get().settings.startUpdateTransaction();
                transaction.set(ESetting.ProvisioningPassword, "");
                transaction.commitUpdates();
            }
            Controllers.get().provisioning.logOut();
            firePresenterEvent(Events.LOGGED_OUT);
        }
    }

    /**
     * Returns null unless web help is on and HelpServerUrl is non-empty. Otherwise it substitutes
     * the current configuration's language code for "${langCode}" and then applies branding. For
     * example, the template "h/${langCode}/x" becomes "h/fr/x" under a French locale.
     */
    public String getHelpUrl() {
        String webHelpUrl = Controllers.get().settings.getStr(ESetting.HelpServerUrl);
        boolean isFeatureWebHelp = Controllers.get().settings.getBool(ESetting.FeatureWebHelp);

        if (isFeatureWebHelp && !TextUtils.isEmpty(webHelpUrl)) {
            Locale curLocale = getContext().getResources().getConfiguration().locale;
            String langCode = curLocale.getLanguage();
            String helpUrl = webHelpUrl.replace("${langCode}", langCode);
            helpUrl = LocalString.getBrandedString(helpUrl);

            return helpUrl;
        }

        return null;
    }

    // ===========================================================================
    // Observers
    // ===========================================================================
    
    @Override
    public void onSettingsChanged(Set<ESetting> changedSettings) {
        if (changedSettings.contains(ESetting.GuiVisibilities)
                || changedSettings.contains(ESetting.ForwardCalls)) {
            refreshSettingsItemList();
        }
    }

    /**
     * This and the next three callbacks are required by the observer interfaces and have no effect
     * on the menu.
     */
    @Override
    public void onActiveRuleUpdated(boolean isFromTitleHash) {

    }

    @Override
    public void onE911WebViewDisplayRequested() {

    }

    @Override
    public void onRefreshWebView(CallManagementItem aCi) {
    }

    @Override
    public void onE911AddressUpdated() {

    }

    @Override
    public void onSsmUpdate(SsmUpdate ssmUpdate) {
        if (ssmUpdate.getSsmId() == 0) {
            refreshSettingsItemList();
        }
    }
}
