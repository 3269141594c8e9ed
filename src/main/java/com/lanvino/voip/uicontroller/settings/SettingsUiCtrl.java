/*
 * Gives the screens access to the settings controller. Reads, writes, GUI visibilities, templates,
 * ITSP and feature checks forward to the settings actions obtained from the main controller in the
 * constructor. The class registers itself with the settings controller, and incoming events go to
 * the UI observers kept in a SettingsObservableDelegate. Each event reaches only observers that
 * implement its sub-interface, and setting changes are also filtered by the groups an observer was
 * attached with. onUiCtrlShutDown detaches from the settings controller.
 */
package com.lanvino.voip.uicontroller.settings;

import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.IControllerObserver;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ESettingGroup;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsObserver;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.SettingsCtrl;
import com.lanvino.common.controller.settings.SettingsObservableDelegate;
import com.lanvino.common.controller.settings.Variant;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IAccountTemplatesObserver;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.itsp.EItspResult;
import com.lanvino.common.controller.settings.itsp.IItspObserver;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.uicf.IRealCtrlBase;
import com.lanvino.common.uicf.SpecUICtrl;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.broadworks.BroadWorksException;
import com.lanvino.voip.uicontroller.IUIBaseType;
import com.lanvino.voip.uicontroller.IUIController;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The screens' access to the settings controller. Settings changes, account template changes
 * and ITSP results of the controller are passed on to the UI observers; an observer attached
 * for some setting groups hears only about changes in those groups.
 */
public class SettingsUiCtrl extends SpecUICtrl<ISettingsUiCtrlObserver, ISettingsUiCtrlActions, ISettingsUiCtrlActions.ESettingsUiCtrlState>
        implements ISettingsUiCtrlActions, IUIBaseType.Settings, ISettingsObserver, IAccountTemplatesObserver, IItspObserver {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "SettingsUiCtrl";

    /**
     * Main controller, read only in the constructor and set to null on shutdown.
     */
    private IRealCtrlBase<IControllerObserver, IController> mCtrl;
    /**
     * Settings controller actions, taken once in the constructor; every read, write and query
     * below calls through it.
     */
    private ISettingsCtrlActions mSettings;
    /**
     * Holds the UI observers. attachObserver, detachObserver and notifyObserver all go to this
     * delegate, which also receives the groups given to the filtered attach and the changed
     * settings of each change event.
     */
    private final SettingsObservableDelegate<ISettingsUiCtrlObserver> mObservers = new SettingsObservableDelegate<ISettingsUiCtrlObserver>();

    /**
     * The state is set to eIdle first. The settings controller is reached through the main
     * controller's events, and the cast selects which attachObserver overload registers this
     * object.
     */
    public SettingsUiCtrl(IUIController uiCtrl, IRealCtrlBase<IControllerObserver, IController> controller) {
        mState = ESettingsUiCtrlState.eIdle;
        mCtrl = controller;
        IRealCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> settingsCtrl = mCtrl.getEvents().getSettingsCtrl();
        mSettings = settingsCtrl.getEvents();
        mSettings.attachObserver((ISettingsCtrlObserver) this);
    }

    @Override
    public Object[] getParams() {
        return null;
    }

    @Override
    public ISettingsUiCtrlActions getUICtrlEvents() {
        return this;
    }

    @Override
    public void onUiCtrlShutDown() {
        // Uses the same cast as the constructor, so the overload that registered this object is
        // the one that removes it.
        mSettings.detachObserver((ISettingsCtrlObserver) this);
        mCtrl = null;
    }

    // ------------------------------------------------------------------ observers

    @Override
    public void attachObserver(ISettingsUiCtrlObserver observer) {
        mObservers.attachObserver(observer);
    }

    @Override
    public void attachObserver(ISettingsUiObserver observer, ESettingGroup... groups) {
        // The groups go to the delegate, which per the ISettingsUiCtrlActions contract lets this
        // observer hear only about changes in those groups.
        mObservers.attachObserver(observer, groups);
    }

    @Override
    public void detachObserver(ISettingsUiCtrlObserver observer) {
        mObservers.detachObserver(observer);
    }

    /**
     * Overridden so that every relay below, and any outside caller of notifyObserver, goes through
     * the delegate's observer list.
     */
    @Override
    public void notifyObserver(INotificationAction<ISettingsUiCtrlObserver> action) {
        mObservers.notifyObserver(action);
    }

    @Override
    public void onSettingsChanged(final Set<ESetting> changedSettings) {
        // The changed set is passed to the delegate as well as to the action, so the delegate can
        // apply each observer's group filter. The observers that remain must still implement
        // ISettingsUiObserver to be called.
        mObservers.notifyObserver(new INotificationAction<ISettingsUiCtrlObserver>() {
            @Override
            public void execute(ISettingsUiCtrlObserver observer) {
                if (observer instanceof ISettingsUiObserver)
                    ((ISettingsUiObserver) observer).onSettingsChanged(changedSettings);
            }
        }, changedSettings);
    }

    @Override
    public void onAccTemplateAdded(final AccTemplate template) {
        // Template events use the unfiltered notify: every attached observer is visited, but only
        // IAccountTemplatesUiObserver ones are called, so an observer attached only as
        // ISettingsUiObserver is skipped.
        notifyObserver(new INotificationAction<ISettingsUiCtrlObserver>() {
            @Override
            public void execute(ISettingsUiCtrlObserver observer) {
                if (observer instanceof IAccountTemplatesUiObserver)
                    ((IAccountTemplatesUiObserver) observer).onAccTemplateAdded(template);
            }
        });
    }

    @Override
    public void onAccTemplateRemoved(final AccTemplate template) {
        notifyObserver(new INotificationAction<ISettingsUiCtrlObserver>() {
            @Override
            public void execute(ISettingsUiCtrlObserver observer) {
                if (observer instanceof IAccountTemplatesUiObserver)
                    ((IAccountTemplatesUiObserver) observer).onAccTemplateRemoved(template);
            }
        });
    }

    @Override
    public void onAccTemplateChanged(final AccTemplate template) {
        notifyObserver(new INotificationAction<ISettingsUiCtrlObserver>() {
            @Override
            public void execute(ISettingsUiCtrlObserver observer) {
                if (observer instanceof IAccountTemplatesUiObserver)
                    ((IAccountTemplatesUiObserver) observer).onAccTemplateChanged(template);
            }
        });
    }

    @Override
    public void onItspResult(final EItspResult result) {
        // Same pattern for ITSP results: only IItspUiObserver implementations are called, and
        // setting groups play no part.
        notifyObserver(new INotificationAction<ISettingsUiCtrlObserver>() {
            @Override
            public void execute(ISettingsUiCtrlObserver observer) {
                if (observer instanceof IItspUiObserver)
                    ((IItspUiObserver) observer).onItspResult(result);
            }
        });
    }

    // ------------------------------------------------------------------ settings

    @Override public String getStr(ESetting setting) { return mSettings.getStr(setting); }
    /**
     * Typed reads pass straight to the settings controller. The Type or sample array, list and map
     * arguments name the enum, element, key or value type wanted.
     */
    @Override public int getInt(ESetting setting) { return mSettings.getInt(setting); }
    @Override public long getLong(ESetting setting) { return mSettings.getLong(setting); }
    @Override public float getFloat(ESetting setting) { return mSettings.getFloat(setting); }
    @Override public boolean getBool(ESetting setting) { return mSettings.getBool(setting); }
    @Override public Variant getVar(ESetting setting) { return mSettings.getVar(setting); }
    @Override public Variant getVar(ESetting setting, Variant variant) { return mSettings.getVar(setting, variant); }
    @Override public <T extends Enum<?>> T getEnum(ESetting setting, Type enumType) { return mSettings.getEnum(setting, enumType); }
    @Override public <T> T[] getArray(ESetting setting, Type arrayType) { return mSettings.getArray(setting, arrayType); }
    @Override public <T> T[] getArray(ESetting setting, T[] array) { return mSettings.getArray(setting, array); }
    /**
     * The raw List and Map returns below are passed on as declared, hence the rawtypes
     * suppression.
     */
    @SuppressWarnings("rawtypes")
    @Override public <T> List getList(ESetting setting, Type listElementType) { return mSettings.getList(setting, listElementType); }
    @Override public <T> List<T> getList(ESetting setting, List<T> list) { return mSettings.getList(setting, list); }
    @SuppressWarnings("rawtypes")
    @Override public <K, V> Map getMap(ESetting setting, Type keyType, Type valueType) { return mSettings.getMap(setting, keyType, valueType); }
    @Override public <K, V> Map<K, V> getMap(ESetting setting, Map<K, V> map) { return mSettings.getMap(setting, map); }
    @Override public SettingValue getSettingValue(ESetting setting) { return mSettings.getSettingValue(setting); }

    /**
     * Every write overload forwards unchanged. Any resulting change notice reaches the UI
     * observers only if the settings controller calls onSettingsChanged on this class.
     */
    @Override public void set(ESetting setting, String value) { mSettings.set(setting, value); }
    @Override public void set(ESetting setting, Boolean value) { mSettings.set(setting, value); }
    @Override public void set(ESetting setting, int value) { mSettings.set(setting, value); }
    @Override public void set(ESetting setting, long value) { mSettings.set(setting, value); }
    @Override public void set(ESetting setting, float value) { mSettings.set(setting, value); }
    @Override public void set(ESetting setting, Variant value) { mSettings.set(setting, value); }
    @Override public <T extends Enum<?>> void set(ESetting setting, T value) { mSettings.set(setting, value); }
    @Override public <T> void set(ESetting setting, T[] value) { mSettings.set(setting, value); }
    @Override public <T> void set(ESetting setting, List<T> value) { mSettings.set(setting, value); }
    @Override public <K, V> void set(ESetting setting, Map<K, V> value) { mSettings.set(setting, value); }
    @Override public void set(ESetting setting, SettingValue value) { mSettings.set(setting, value); }

    @Override
    public SettingsCtrl.SettingsUpdateTransaction startUpdateTransaction() {
        // Returned as is; this class keeps no reference to the transaction.
        return mSettings.startUpdateTransaction();
    }

    @Override
    public ISettingsReader<ESetting> getDefaultValues() {
        return mSettings.getDefaultValues();
    }

    @Override
    public boolean checkAppFeature(ESetting feature) {
        return mSettings.checkAppFeature(feature);
    }

    @Override
    public void resetToDefaults(List<ESetting> settings) {
        mSettings.resetToDefaults(settings);
    }

    // ------------------------------------------------------------------ GUI keys

    @Override
    public IGuiKeyMap getGuiKeyMap() {
        // The only member not answered by the settings controller: the map comes from
        // ClientConfig.get().
        return ClientConfig.get().getGuiKeyMap();
    }

    @Override
    public Map<IGuiKey, EGuiVisibility> getGuiVisibilities() {
        return mSettings.getGuiVisibilities();
    }

    @Override
    public void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> visibilities) {
        mSettings.setGuiVisibilities(visibilities);
    }

    @Override
    public EGuiVisibility getGuiVisibility(int guiKeyResId) {
        // All three visibility overloads are answered by the settings controller;
        // getGuiVisibilities and setGuiVisibilities likewise pass the whole map through.
        return mSettings.getGuiVisibility(guiKeyResId);
    }

    @Override
    public EGuiVisibility getGuiVisibility(IGuiKey guiKey) {
        return mSettings.getGuiVisibility(guiKey);
    }

    @Override
    public EGuiVisibility getGuiVisibility(String guiKeyName) {
        return mSettings.getGuiVisibility(guiKeyName);
    }

    // ------------------------------------------------------------------ templates and ITSP

    @Override
    public List<AccTemplate> getAccountTemplates() {
        return mSettings.getAccountTemplates();
    }

    @Override
    public List<AccTemplate> getAccountTemplates(EAccTemplateType... templateTypes) {
        return mSettings.getAccountTemplates(templateTypes);
    }

    @Override
    public boolean isItspRefreshed() {
        return mSettings.isItspRefreshed();
    }

    @Override
    public void scheduleItspRefresh() {
        // Both refresh calls only forward; the result, when the controller reports one, is relayed
        // to the screens by onItspResult above.
        mSettings.scheduleItspRefresh();
    }

    @Override
    public void refreshItsp() {
        mSettings.refreshItsp();
    }

    // ------------------------------------------------------------------ features

    @Override
    public Account getBroadWorksAccount() throws BroadWorksException {
        // A BroadWorksException from the settings controller propagates unchanged to the caller.
        return mSettings.getBroadWorksAccount();
    }

    @Override
    public boolean broadWorksEnabled() {
        // The interface names differ from the controller's here: broadWorksEnabled calls
        // isBroadworksEnabled and prefixCallingEnabled calls isPrefixCallingEnabled.
        return mSettings.isBroadworksEnabled();
    }

    @Override
    public boolean genbandEnabled() {
        return mSettings.genbandEnabled();
    }

    @Override
    public boolean prefixCallingEnabled() {
        return mSettings.isPrefixCallingEnabled();
    }

    @Override
    public boolean isCallbackEnabled() {
        return mSettings.isCallbackEnabled();
    }

    @Override
    public boolean isPullCallEnabled() {
        return mSettings.isPullCallEnabled();
    }

    @Override
    public boolean callRecordingEnabled() {
        return mSettings.callRecordingEnabled();
    }

    @Override
    public boolean ldapEnabled() {
        return mSettings.ldapEnabled();
    }

    @Override
    public boolean hockeyAppEnabled() {
        return mSettings.hockeyAppEnabled();
    }

    @Override
    public boolean remoteDebugEnabled() {
        return mSettings.remoteDebugEnabled();
    }

    @Override
    public boolean areSimplifiedServiceMessagesEnabled() {
        return mSettings.areSimplifiedServiceMessagesEnabled();
    }
}
