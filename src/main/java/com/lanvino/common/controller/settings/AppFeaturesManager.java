package com.lanvino.common.controller.settings;

import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.settings.types.SettingType;
import com.lanvino.common.controller.settings.types.SettingValue;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Class used to manage app-wide features.
 */
public class AppFeaturesManager {

    private final static String LOG_TAG = "AppFeaturesManager";
    
    /**
     * Maps each feature setting to its AppFeature; checkFeature and isFeatureAvailable throw for
     * any ESetting not put here.
     */
    private EnumMap<ESetting, AppFeature> mAppFeatures = new EnumMap<ESetting, AppFeaturesManager.AppFeature>(ESetting.class);
    /**
     * Feature to the settings that depend on it. Every key must also be defined in mAppFeatures,
     * or validating a dependant setting throws through checkFeature.
     */
    private EnumMap<ESetting, EnumSet<ESetting>> mAppFeatureDependantSettings = new EnumMap<ESetting, EnumSet<ESetting>>(ESetting.class);
    /**
     * Inverse of mAppFeatureDependantSettings, setting to the features it needs. It is derived
     * entirely in defineDependantSettings, so edit the forward map instead.
     */
    private EnumMap<ESetting, EnumSet<ESetting>> mDependantSettingAppFeatures = new EnumMap<ESetting, EnumSet<ESetting>>(ESetting.class);

    private IController mCtrl;
    private ISettingsCtrlActions mSettingsCtrl;

    public AppFeaturesManager(IController ctrl, ISettingsCtrlActions settingsCtrl) {
        mCtrl = ctrl;
        mSettingsCtrl = settingsCtrl;
        // Both maps must be filled here before any check runs, since the checks only read them.
        defineAppFeatures();
        defineDependantSettings();
    }

    private void defineAppFeatures() {
        // A null user setting adds no extra user toggle, and a null minimum SDK means no API level
        // limit.
        addFeature(ESetting.FeatureG729, EnumSet.of(EBaseLicenseType.eTrial), EBillingItem.G729Codec, ESetting.FeatureAutoBuyG729, null, null);
        addFeature(ESetting.FeatureAmrwb, EnumSet.of(EBaseLicenseType.eTrial), EBillingItem.AMRWBCodec, ESetting.FeatureAutoBuyAmrwb, null, null);
        addFeature(ESetting.FeatureImps, EnumSet.of(EBaseLicenseType.eTrial), EBillingItem.IMPSFeature, ESetting.FeatureAutoBuyImps, null, null);

        /*
         * Video feature - already purchased in trial builds (and in Google Play builds of Bria CCS),
         * otherwise, can be purchased. Requires API level 8 or higher.
         */
        if (Utils.isBriaCCS()) {
            // Video needs API level 8, so on API 7 checkFeature returns false even when the
            // feature is purchased.
            addFeature(ESetting.FeatureVideo, EnumSet.of(EBaseLicenseType.eAndroidMarket, EBaseLicenseType.eTrial),
                    EBillingItem.VideoFeature, ESetting.FeatureAutoBuyVideo, null, 8);
        } else {
            addFeature(ESetting.FeatureVideo,
                    EnumSet.of(EBaseLicenseType.eTrial),
                    EBillingItem.VideoFeature,
                    ESetting.FeatureAutoBuyVideo, null, 8);
        }
    }

    private void defineDependantSettings() {
        mAppFeatureDependantSettings.put(ESetting.FeatureG729, EnumSet.of(ESetting.G729Cell, ESetting.G729Wifi));
        mAppFeatureDependantSettings.put(ESetting.FeatureAmrwb, EnumSet.of(ESetting.AMRWBCell, ESetting.AMRWBWifi));

        // Fill dependantSettingAppFeatures
        for (Map.Entry<ESetting, EnumSet<ESetting>> entry : mAppFeatureDependantSettings.entrySet()) {
            // A setting listed under several features collects all of them, and validation then
            // requires every one to pass.
            for (ESetting depSetting : entry.getValue()) {
                EnumSet<ESetting> features = mDependantSettingAppFeatures.get(depSetting);
                if (features == null) {
                    // EnumSet.of returns a mutable set, so later features can be added to it in
                    // place.
                    features = EnumSet.of(entry.getKey());
                    mDependantSettingAppFeatures.put(depSetting, features);
                } else {
                    features.add(entry.getKey());
                }
            }
        }
    }

    private void addFeature(ESetting featureSetting, EnumSet<EBaseLicenseType> alwaysPurchasedInBuildTypes,
            Object purchaseLicense, ESetting autoPurchaseLicenseSetting, ESetting userSetting, Integer minSdk) {
        AppFeature feature = new AppFeature(featureSetting, alwaysPurchasedInBuildTypes, purchaseLicense,
                autoPurchaseLicenseSetting, userSetting, minSdk);
        mAppFeatures.put(featureSetting, feature);
    }

    /**
     * Check feature availability. This method returns true only if user has explicitly turned on the feature via user's settings and
     * feature is available in the given type of build. If the license needs to be purchased, it is checked as well.
     */
    public boolean checkFeature(ESetting feature) {
        // An undefined feature is a programming error and throws rather than reporting false.
        AppFeature appFeature = mAppFeatures.get(feature);
        if (appFeature == null) {
            String errMsg = "AppFeature not defined for ESetting." + feature.name();
            Log.e(LOG_TAG, errMsg);
            throw new RuntimeException(errMsg);
        }

        boolean result = false;

        // Check minimum SDK requirements.
        int sdkLevel = Utils.getApiLevel();
        boolean sdkOk = true;
        // Example: mMinSDK 8 on API level 7 gives sdkOk false; with mMinSDK null the level is
        // never compared.
        if (appFeature.mMinSDK != null && appFeature.mMinSDK > sdkLevel) {
            sdkOk = false;
        }

        // The feature's own setting and the SDK level gate everything else; license state is only
        // consulted when both pass.
        if (mSettingsCtrl.getBool(feature) && sdkOk) {
            EBaseLicenseType baseLicenseType = LicenseUtil.getAppBaseLicenseType();
            // A build type listed here counts as purchased and skips the billing query entirely.
            if (appFeature.mAlwaysPurchasedInBuildTypes != null && appFeature.mAlwaysPurchasedInBuildTypes.contains(baseLicenseType)) {
                result = true;
            } else {
                if (mSettingsCtrl.getBool(appFeature.mAutoPurchaseLicenseSetting)) {
                    result = true;
                } else if (appFeature.mPurchaseLicense != null && appFeature.mPurchaseLicense instanceof EBillingItem) {
                    result =
                            mCtrl.getBillingCtrl().getEvents().isPurchased((EBillingItem) appFeature.mPurchaseLicense);
                }
            }
        }

        // The user setting can only narrow a true result; it never enables a feature that failed
        // the license checks.
        if (result && appFeature.mUserSetting != null) {
            result = mSettingsCtrl.getBool(appFeature.mUserSetting);
        }
        return result;
    }

    /**
     * Check whether the feature is enabled in settings and supported on the current SDK level.
     * Purchase state is not checked.
     * 
     * @return true if enabled in settings and the SDK level is sufficient.
     */
    public boolean isFeatureAvailable(ESetting feature) {
        AppFeature appFeature = mAppFeatures.get(feature);
        if (appFeature == null) {
            String errMsg = "AppFeature not defined for ESetting." + feature.name();
            Log.e(LOG_TAG, errMsg);
            throw new RuntimeException(errMsg);
        }

        boolean isAvailable = true;

        // Check minimum SDK requirements.
        int sdkLevel = Utils.getApiLevel();
        boolean sdkOk = true;
        if (appFeature.mMinSDK != null && appFeature.mMinSDK > sdkLevel) {
            sdkOk = false;
        }

        // This is the same settings and SDK test as checkFeature, without the license and
        // user-setting steps.
        if (mSettingsCtrl.getBool(feature) && sdkOk) {
        } else {
            isAvailable = false;
        }
        return isAvailable;
    }

    /**
     * Perform validation of the value of setting that is dependant on other settings, and assign to the provided value
     * 
     * @return true if the value is valid; false if validation failed and the value was forced to false
     */
    public boolean valideateDependantSetting(ESetting setting, SettingValue value) {
        // Returns false only after the value has been forced to false. Settings with no
        // dependencies, or with a custom verdict, keep their value.
        boolean result = false;
        Boolean valid = customValideateDependantSetting(setting, value);
        if (valid != null) {
            // Setting is not to be validated by App Features manager (depends on context)
            result = valid;
        } else {
            EnumSet<ESetting> features = mDependantSettingAppFeatures.get(setting);
            if (features == null || features.size() == 0) {
                // Setting is not dependant on any features
                result = true;
            } else {
                // Only boolean settings can be forced off, so a non-boolean setting registered as
                // dependant throws.
                if (setting.getType() != SettingType.Boolean()) {
                    String errMsg = "Can't validate dependant setting that is not of boolean type - " + setting.name();
                    Log.e(LOG_TAG, errMsg);
                    throw new RuntimeException(errMsg);
                } else {
                    // Check all features that this setting depends on
                    for (ESetting feature : features) {
                        // The first failing feature forces the value to false and returns false;
                        // the remaining features are not checked.
                        if (!checkFeature(feature)) {
                            Log.w(LOG_TAG, "Dependant setting validation failed for setting " + setting.name() + " on feature " + feature.name());
                            value.assign(false);
                            return result;
                        }
                    }

                    // Validation passed - all dependant features checked out
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Hook for dependant settings that have validation logic dependant on context.
     * 
     * @return validation result (true if okay), or null if dependant settings validate against features without additional context.
     */
    private Boolean customValideateDependantSetting(ESetting setting, SettingValue value) {
        // This currently always returns null, so every setting falls through to the feature-based
        // check.
        return null;
    }

    /**
     * Force all App Feature dependant setting values.
     * 
     * @param settings - settings object to remove dependant values on.
     */
    public void forceDependantSettingsValues(ISettings<ESetting> settings) {
        // Only settings that depend on some feature are visited. A setting is written back only
        // when validation forced its value to false.
        for (Map.Entry<ESetting, EnumSet<ESetting>> entry : mDependantSettingAppFeatures.entrySet()) {
            ESetting setting = entry.getKey();
            SettingValue value = settings.getSettingValue(setting);
            if (!valideateDependantSetting(setting, value)) {
                Log.i(LOG_TAG, "Forcing dependant setting value for setting: " +  setting.name());
                settings.set(setting, value);
            }
        }
    }

    /**
     * Immutable class to hold data about separate app features.
     */
    private class AppFeature {
        /**
         * Fields are assigned only in the constructor and never changed afterwards by this class.
         */
        private ESetting mFeatureSetting;
        private EnumSet<EBaseLicenseType> mAlwaysPurchasedInBuildTypes;

        /**
         * EBillingItem denoting a license that can be purchased for this feature
         */
        private Object mPurchaseLicense;

        /**
         * ESetting that, when true, makes the license count as purchased.
         */
        private ESetting mAutoPurchaseLicenseSetting;

        /**
         * ESetting with corresponding user setting (valid only for ESettings that have corresponding user settings).
         */
        private ESetting mUserSetting;

        /**
         * Minimum SDK level that the feature can be enabled on
         */
        private Integer mMinSDK;

        /**
         * Constructs a feature description.
         */
        public AppFeature(ESetting featureSetting, EnumSet<EBaseLicenseType> alwaysPurchasedInBuildTypes,
                Object purchaseLicense, ESetting autoPurchaseLicenseSetting, ESetting userSetting, Integer minSdk) {
            mFeatureSetting = featureSetting;
            mAlwaysPurchasedInBuildTypes = alwaysPurchasedInBuildTypes;
            mPurchaseLicense = purchaseLicense;
            mAutoPurchaseLicenseSetting = autoPurchaseLicenseSetting;
            mUserSetting = userSetting;
            mMinSDK = minSdk;
        }

    }
}
