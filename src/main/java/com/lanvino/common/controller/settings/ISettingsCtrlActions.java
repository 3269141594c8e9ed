/*
 * Declares the operations offered by the settings controller on top of reading and writing
 * app-wide ESetting values, which it inherits from ISettings. These cover observers tied to
 * setting groups, default values and resets, and feature checks. They also include update
 * transactions, ITSP refresh, BroadWorks and other feature flags, account templates, branding and
 * the visibility of GUI items.
 */
package com.lanvino.common.controller.settings;

import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.controller.settings.upgrade.SettingsUpgradeManager;
import com.lanvino.common.util.broadworks.BroadWorksException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Controller Actions
 */
public interface ISettingsCtrlActions extends ISettings<ESetting> {

    public void attachObserver(ISettingsCtrlObserver observer);

    /**
     * The varargs groups limit which ESettingGroup values this observer is registered for.
     */
    public void attachObserver(ISettingsObserver observer, ESettingGroup... groups);

    public void detachObserver(ISettingsCtrlObserver observer);

    public ESetting[] getSettings();

    public ESetting[] getSettingsByGroup(ESettingGroup group);

    public void resetToDefaults(List<ESetting> settings);
    
    public ISettingsReader<ESetting> getDefaultValues();

    /**
     * This takes the same kind of feature key as AppFeaturesManager.checkFeature, where the check
     * also covers build type and purchase state, not just the setting and SDK level.
     */
    public boolean checkAppFeature(ESetting feature);
    
    /**
     * This has the same name as AppFeaturesManager.isFeatureAvailable, which checks only the
     * feature setting and the minimum SDK level.
     */
    public boolean isFeatureAvailable(ESetting feature);
    
    public Set<ESetting> getSettingsThatRequireSipStackReInit();

    /**
     * Make Settings Update Transaction
     */
    public SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction();

    /**
     * Commit Settings Update Transaction
     */
    public void commitUpdateTransaction(SettingsCtrl.SettingsUpdateTransaction transaction);

    public void setUser(String userDirectory);
    
    public void refreshItsp();
    
    public boolean isItspRefreshed();
    
    public void scheduleItspRefresh();

    /**
     * Because of the Nullable annotation, null may be passed for the listener.
     */
    public void setItspListener(@Nullable IItspObserver listener);

    public boolean isBroadworksEnabled();

    public boolean isCallbackEnabled();

    public boolean isPrefixCallingEnabled();

    public boolean isCallParkEnabled();

    public boolean isPullCallEnabled();

    public boolean isSMSActivated();

    public boolean isImeiAuthenticateFeatureEnabled();

    /**
     * This can fail with the checked BroadWorksException instead of returning a value.
     */
    public Account getBroadWorksAccount() throws BroadWorksException;

    /**
     * Callers must handle a null result.
     */
    public @Nullable String getVoicemailNumber();

    public SettingsUpgradeManager getSettingsUpgradeManager();
    
    /**
     * This takes a string key along with the ESetting, unlike the single-argument getters
     * inherited from ISettings.
     */
    public boolean getBool(String key, ESetting setting);
    
    public String getStr(String key, ESetting setting);

    public AccTemplate getAccountTemplateByName(String name);

    public AccTemplate getProvisionedTemplate(EAccountType type);
    
    public AccTemplate getAccountTemplate(Account acc);

    public AccTemplate getGenericTemplate(EAccountType type);

    public List<AccTemplate> getAccountTemplates(EAccTemplateType... types);

    public List<AccTemplate> getAccountTemplates();

    public List<AccTemplate> getAccountTemplates(EAccountType type, EAccTemplateType templateType);

    public List<AccTemplate> getAccountTemplates(EAccountType type);

    public void setAccountTemplatesListener(@Nullable IAccountTemplatesObserver listener);

    public void initializeGuiKeys(IGuiKeyMap keys);

    public Map<IGuiKey, EGuiVisibility> getGuiVisibilities();

    /**
     * These overloads look up a visibility by an integer resource id, by an IGuiKey, or by a
     * string id.
     */
    public EGuiVisibility getGuiVisibility(int resId);

    public EGuiVisibility getGuiVisibility(IGuiKey resId);

    public EGuiVisibility getGuiVisibility(String resId);

    public void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> visibilities);

    /**
     * These members omit public, but interface methods are public anyway.
     */
    boolean areSimplifiedServiceMessagesEnabled();

    boolean callRecordingEnabled();

    boolean ldapEnabled();

    boolean hockeyAppEnabled();

    boolean remoteDebugEnabled();

    boolean genbandEnabled();

    void fireOnBroadWorksSettingsChanged();

    Branding getBranding();

}
