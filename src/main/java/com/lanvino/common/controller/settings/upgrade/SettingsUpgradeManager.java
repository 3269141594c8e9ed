/*
 * Brings persisted settings and account containers in line with the current revisions and with the
 * branding. The constructor reads the stored revisions and build revision once through
 * SettingsPersister; when SettingsRevision is missing, this counts as a new install and the old
 * revisions are set equal to the current ones. The account methods read each account slot (every
 * Container-typed ESetting) into a copy, change the copy, and write a new SettingContainer back
 * through ISettings only when something changed. Account values come from the template matching
 * the stored type and template type, else the generic template, else the hard-coded default.
 */
package com.lanvino.common.controller.settings.upgrade;

import android.content.Context;

import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.AccTemplate;
import com.lanvino.common.controller.settings.branding.Branding;
import com.lanvino.common.controller.settings.branding.EAccTemplateType;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.persister.SettingsPersister;
import com.lanvino.common.controller.settings.types.SettingContainer;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Brings stored settings and accounts up to the current revisions (ESetting.getSettingsVersion,
 * EAccSetting.getAccSettingsVersion) and applies what the branding forces. The stored revisions
 * and build revision are read once, when the manager is created.
 */
public class SettingsUpgradeManager {

    private static final String LOG_TAG = "SettingsUpgradeManager";

    private final Branding mBranding;
    private final boolean mNewInstall;
    private final boolean mNewBuildRevision;
    private final int mOldSettingsRevision;
    private final int mOldAccSettingsRevision;

    public SettingsUpgradeManager(Context context, Branding branding) {
        mBranding = branding;
        // Only the presence of SettingsRevision decides whether this is a new install.
        mNewInstall = !SettingsPersister.isPersisted(ESetting.SettingsRevision);
        // On a new install the old revisions equal the current ones, so upgradeSettings and
        // upgradeAccounts log no upgrade.
        mOldSettingsRevision = mNewInstall ? getNewSettingsRevision() : readInt(ESetting.SettingsRevision, 0);
        mOldAccSettingsRevision = mNewInstall ? getNewAccSettingsRevision() : readInt(ESetting.AccSettingsRevision, 0);
        String storedBuild = readString(ESetting.BuildRevision);
        // Compared as text with the current revision; a missing stored build counts as a new
        // build, even when other settings exist.
        mNewBuildRevision = storedBuild == null || !storedBuild.equals(String.valueOf(Utils.getRevision()));
    }

    private static String readString(ESetting setting) {
        if (!SettingsPersister.isPersisted(setting))
            return null;
        ArrayList<String> raw = SettingsPersister.readRaw(setting);
        // Only the first stored string is used; an empty list reads the same as a setting that is
        // not stored.
        return raw.isEmpty() ? null : raw.get(0);
    }

    private static int readInt(ESetting setting, int fallback) {
        try {
            String s = readString(setting);
            // A stored value that is not an integer, e.g. "12a", falls back like a missing one, so
            // construction never fails on it.
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean isNewInstall() {
        return mNewInstall;
    }

    /**
     * True when the app build differs from the one that last stored the settings.
     */
    public boolean isNewBuildRevision() {
        return mNewBuildRevision;
    }

    public int getOldSettingsRevision() {
        return mOldSettingsRevision;
    }

    public int getOldAccSettingsRevision() {
        return mOldAccSettingsRevision;
    }

    public int getNewSettingsRevision() {
        return ESetting.getSettingsVersion();
    }

    public int getNewAccSettingsRevision() {
        return EAccSetting.getAccSettingsVersion();
    }

    /**
     * Checks the stored strings of a setting against its current type. Strings that no longer
     * read as that type (the type changed between revisions) are replaced with the branding
     * default. Returns true when the list was changed.
     */
    public boolean upgradeSettingOnRead(ESetting setting, ArrayList<String> values) {
        try {
            // Deserializing into a throw-away instance of the current type serves only as a check;
            // any RuntimeException, such as a failing number parse or an unknown enum name, marks
            // the stored strings as stale.
            setting.getType().getInstance().deserialize(values.toArray(new String[values.size()]));
            return false;
        } catch (RuntimeException e) {
            Log.w(LOG_TAG, "Stored value of " + setting.getName() + " is not valid any more, using default");
            // The caller's list is changed in place, so after a true result the caller must go on
            // using that same list.
            values.clear();
            for (String s : mBranding.getSettingValue(setting).serialize())
                values.add(s);
            return true;
        }
    }

    /**
     * Records the current settings revision.
     */
    public void upgradeSettings(ISettings<ESetting> settings) {
        if (mOldSettingsRevision != getNewSettingsRevision())
            Log.i(LOG_TAG, "Upgrading settings from revision " + mOldSettingsRevision + " to " + getNewSettingsRevision());
        // Written on every call, even when the revision has not changed.
        settings.set(ESetting.SettingsRevision, getNewSettingsRevision());
    }

    /**
     * Sets every setting the branding forces to its branding value.
     */
    public void applyForcedSettingValuesFromBranding(ISettings<ESetting> settings) {
        for (ESetting setting : mBranding.getForcedSettings())
            settings.set(setting, mBranding.getSettingValue(setting).clone());
    }

    public void addMissingAccSettingDefaultValuesFromBranding(ISettings<ESetting> settings) {
        // Without replaceInvalid, only settings that are absent are filled in.
        addMissingAccSettingDefaultValuesFromBranding(settings, false);
    }

    /**
     * Gives every stored account the settings it lacks, with the value of its template or else
     * the hard-coded default. With replaceInvalid, stored values whose type is not the setting's
     * current type (for example imported from another version) are replaced the same way.
     */
    public void addMissingAccSettingDefaultValuesFromBranding(ISettings<ESetting> settings, boolean replaceInvalid) {
        for (ESetting slot : getAccountSlots()) {
            Map<String, SettingValue> values = readAccount(settings, slot);
            if (values == null)
                continue;
            AccTemplate template = findTemplate(values);
            boolean changed = false;
            for (EAccSetting accSetting : EAccSetting.values()) {
                SettingValue stored = values.get(accSetting.getName());
                // A setting counts as missing when nothing is stored under its name; with
                // replaceInvalid, a stored value of another type (e.g. a String where the setting
                // is now an Integer) is replaced as well.
                if (stored == null || (replaceInvalid && !stored.getType().equals(accSetting.getType()))) {
                    values.put(accSetting.getName(), templateValue(template, accSetting));
                    changed = true;
                }
            }
            // Accounts that did not change are not written back, so no set call is made for them.
            if (changed)
                writeAccount(settings, slot, values);
        }
    }

    /**
     * Drops stored account values whose setting no longer exists, fixes values whose type changed
     * and records the current account settings revision.
     */
    public void upgradeAccounts(ISettings<ESetting> settings) {
        if (mOldAccSettingsRevision != getNewAccSettingsRevision())
            Log.i(LOG_TAG, "Upgrading accounts from revision " + mOldAccSettingsRevision + " to " + getNewAccSettingsRevision());
        for (ESetting slot : getAccountSlots()) {
            Map<String, SettingValue> values = readAccount(settings, slot);
            if (values == null)
                continue;
            AccTemplate template = findTemplate(values);
            // Built fresh so that entries with unknown names are left out; LinkedHashMap keeps the
            // stored order.
            LinkedHashMap<String, SettingValue> upgraded = new LinkedHashMap<String, SettingValue>();
            boolean changed = false;
            for (Map.Entry<String, SettingValue> entry : values.entrySet()) {
                EAccSetting accSetting;
                try {
                    // A key that names no EAccSetting constant throws here; that entry is dropped
                    // and the account is rewritten without it.
                    accSetting = EAccSetting.valueOf(entry.getKey());
                } catch (IllegalArgumentException e) {
                    changed = true;
                    continue;
                }
                SettingValue value = entry.getValue();
                if (!value.getType().equals(accSetting.getType())) {
                    // The type has changed, so the template value (or the hard-coded default)
                    // replaces it under the same key.
                    value = templateValue(template, accSetting);
                    changed = true;
                }
                upgraded.put(entry.getKey(), value);
            }
            if (changed)
                writeAccount(settings, slot, upgraded);
        }
        // Recorded after all slots are done, on every call.
        settings.set(ESetting.AccSettingsRevision, getNewAccSettingsRevision());
    }

    /**
     * Sets the account settings the branding forces in the template of each stored account.
     */
    public void applyForcedAccountSettingValuesFormBranding(ISettings<ESetting> settings) {
        for (ESetting slot : getAccountSlots()) {
            Map<String, SettingValue> values = readAccount(settings, slot);
            if (values == null)
                continue;
            AccTemplate template = findTemplate(values);
            // Accounts with no template, or whose template forces nothing, are left as they are.
            if (template == null || template.getForcedSettings().isEmpty())
                continue;
            boolean changed = false;
            for (EAccSetting accSetting : template.getForcedSettings()) {
                SettingValue forced = template.getSettingValue(accSetting);
                // Only entries that differ are replaced, so an account that already holds every
                // forced value is not rewritten.
                if (!forced.equals(values.get(accSetting.getName()))) {
                    values.put(accSetting.getName(), forced.clone());
                    changed = true;
                }
            }
            if (changed)
                writeAccount(settings, slot, values);
        }
    }

    private static List<ESetting> getAccountSlots() {
        List<ESetting> slots = new ArrayList<ESetting>();
        for (ESetting setting : ESetting.values()) {
            // Account slots are the ESetting constants whose type is the Container type, compared
            // by identity.
            if (setting.getType() == SettingType.Container())
                slots.add(setting);
        }
        return slots;
    }

    private static Map<String, SettingValue> readAccount(ISettings<ESetting> settings, ESetting slot) {
        SettingValue value = settings.getSettingValue(slot);
        // A slot that is not a container, or holds no map, gives null, and every caller skips it.
        if (!(value instanceof SettingContainer) || ((SettingContainer) value).getValues() == null)
            return null;
        // Copied into a new map so callers can change it before deciding whether to write it back.
        return new LinkedHashMap<String, SettingValue>(((SettingContainer) value).getValues());
    }

    private static void writeAccount(ISettings<ESetting> settings, ESetting slot, Map<String, SettingValue> values) {
        SettingContainer container = new SettingContainer();
        // A new container is built from the map; the stored container object is not changed.
        container.assign(values);
        settings.set(slot, container);
    }

    /**
     * The template of the stored account's type and template type, else the generic one.
     */
    private AccTemplate findTemplate(Map<String, SettingValue> values) {
        // These defaults apply when the account stores no Type or no TemplateType.
        EAccountType accType = EAccountType.Sip;
        EAccTemplateType templateType = EAccTemplateType.Generic;
        try {
            SettingValue type = values.get(EAccSetting.Type.getName());
            if (type != null)
                accType = (EAccountType) type.convert(null, EAccountType.class);
            SettingValue tt = values.get(EAccSetting.TemplateType.getName());
            if (tt != null)
                templateType = (EAccTemplateType) tt.convert(null, EAccTemplateType.class);
        } catch (RuntimeException e) {
            // If converting Type throws, TemplateType is not read, and each part keeps the value
            // it had when the failure happened.
            Log.w(LOG_TAG, "Stored account has an invalid type: " + e);
        }
        List<AccTemplate> templates = mBranding.getAccountTemplates(accType, templateType);
        // The first matching template is used; when none matches, the generic template of the
        // account type is used, and a null result is handled by the callers.
        if (!templates.isEmpty())
            return templates.get(0);
        return mBranding.getGenericTemplate(accType);
    }

    private static SettingValue templateValue(AccTemplate template, EAccSetting setting) {
        if (template != null)
            return template.getSettingValue(setting).clone();
        // With no template, a fresh instance of the setting's type is given its hard-coded
        // default.
        SettingValue value = setting.getType().getInstance();
        value.assign(setting.getHardcodedDefaultValue());
        return value;
    }
}
