/*
 * Branding hook for the login flow that maps each screen enum to itself, so login screens are
 * never swapped for other variants.
 */
package com.lanvino.voip.ui.v2.provisioning.screens.utils;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;

public class LoginScreenBrandingImpl implements IScreenBranding {
    @NonNull
    @Override
    public IScreenEnum brand(@NonNull IScreenEnum screenEnum) {
        return screenEnum;
    }
}
