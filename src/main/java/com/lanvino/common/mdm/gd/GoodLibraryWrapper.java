/*
 * Every method here is empty or returns a fixed value, so calls such as configureGdUi from
 * MdmUtils.applyGoodBranding have no visible effect.
 */
package com.lanvino.common.mdm.gd;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper;

public class GoodLibraryWrapper {
    private static final String LOG_TAG = GoodLibraryWrapper.class.getSimpleName();

    public static void setGoodStateListener(IGoodStateListenerWrapper listener) {

    }

    public static void startGdFragment(Activity activityToProtect) {

    }

    public static void configureGdUi(final Drawable smallApplicationLogo,
                                     final Drawable bigApplicationLogo,
                                     final int color) {
    }

    public static SharedPreferences getGoodSharedPreferences(final String deviceUnlockPrefsName,
                                                             int modePrivate) {
        // Returns null whatever name and mode are given.
        return null;
    }

    public static boolean isAppActivated(Context context) {
        // Reports any context, including null, as activated.
        return true;
    }

    public static String getGoodSdkVersion() {
        return "";
    }

}
