/*
 * Contract the screens use to reach the settings: typed reads and writes through ISettings of
 * ESetting, observer attachment, update transactions, defaults, GUI key visibilities, account
 * templates, ITSP refresh and feature flag queries. Setting-change observers can be limited to
 * chosen setting groups.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.uicf.IUICtrlEvents;
import com.lanvino.common.uicf.IUIStateEnum;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;
import java.util.Map;

/**
 * What the screens ask of the settings: reading and writing settings, GUI key visibilities,
 * account templates and the ITSP list, and the feature checks.
 */
public interface ISettingsUiCtrlActions extends IUICtrlEvents, ISettings<ESetting> {

    /**
     * The only state value, so the controller's state never changes.
     */
    enum ESettingsUiCtrlState implements IUIStateEnum {
        eIdle
    }

    /**
     * Unfiltered attach: the observer is offered every event and is called for those its
     * sub-interface declares.
     */
    void attachObserver(ISettingsUiCtrlObserver observer);

    /**
     * The observer hears only about changes of settings in the given groups.
     */
    void attachObserver(ISettingsUiObserver observer, ESettingGroup... groups);

    void detachObserver(ISettingsUiCtrlObserver observer);

    SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();

    ISettingsReader<ESetting> getDefaultValues();

    boolean checkAppFeature(ESetting feature);

    /**
     * Resets the listed settings to their branding or hard-coded defaults.
     */
    void resetToDefaults(List<ESetting> settings);

    IGuiKeyMap getGuiKeyMap();

    Map<IGuiKey, EGuiVisibility> getGuiVisibilities();

    void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> visibilities);

    /**
     * Three lookups of one key's visibility, by string resource id, by key object or by key name.
     */
    EGuiVisibility getGuiVisibility(int guiKeyResId);

    EGuiVisibility getGuiVisibility(IGuiKey guiKey);

    EGuiVisibility getGuiVisibility(String guiKeyName);

    List<AccTemplate> getAccountTemplates();

    List<AccTemplate> getAccountTemplates(EAccTemplateType... templateTypes);

    /**
     * isItspRefreshed tells whether the ITSP list has been refreshed; scheduleItspRefresh and
     * refreshItsp request a refresh, and IItspUiObserver implementations hear the outcome.
     */
    boolean isItspRefreshed();

    void scheduleItspRefresh();

    void refreshItsp();

    /**
     * Throws BroadWorksException instead of returning an account when one cannot be given.
     */
    Account getBroadWorksAccount() throws BroadWorksException;

    boolean broadWorksEnabled();

    boolean genbandEnabled();

    /**
     * Feature switches, each answered yes or no by the settings side.
     */
    boolean prefixCallingEnabled();

    boolean isCallbackEnabled();

    boolean isPullCallEnabled();

    boolean callRecordingEnabled();

    boolean ldapEnabled();

    boolean hockeyAppEnabled();

    boolean remoteDebugEnabled();

    boolean areSimplifiedServiceMessagesEnabled();
}
