/*
 * Lists the screens of the login flow. Each entry is tied to the AbstractScreen subclass that
 * renders it and may name a parent screen, and the UI framework reads these through the
 * IScreenEnum getters. Every entry uses the NONE screen set.
 */
package com.lanvino.voip.ui.v2.provisioning.screens.utils;

import android.support.annotation.NonNull;

import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.DefaultScreenSets;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.IScreenSetEnum;
import com.lanvino.voip.ui.v2.provisioning.coordinator.LoginPortraitCoordinatorScreen;
import com.lanvino.voip.ui.v2.provisioning.screens.ImportScreen;
import com.lanvino.voip.ui.v2.provisioning.screens.LoginScreen;
import com.lanvino.voip.ui.v2.screens.AboutScreen;
import com.lanvino.voip.ui.v2.sendlog.SendLogScreen;

public enum ELoginScreenList implements IScreenEnum {
    LOGIN_PORTRAIT_COORDINATOR(LoginPortraitCoordinatorScreen.class),
    LOGIN_SCREEN(LoginScreen.class),
    /**
     * This is the only entry with a parent: About sits under LOGIN_SCREEN, while the other entries
     * pass null through the one-argument constructor.
     */
    LOGIN_ABOUT_SCREEN(AboutScreen.class, LOGIN_SCREEN),
    SEND_LOG(SendLogScreen.class),
    IMPORT_SCREEN(ImportScreen.class);


    private Class<? extends AbstractScreen> mClass;
    private IScreenEnum mParent;
    private IScreenSetEnum mScreenSet;

    ELoginScreenList(Class<? extends AbstractScreen> aClass) {
        this(aClass,
                null);
    }

    ELoginScreenList(Class<? extends AbstractScreen> aClass, ELoginScreenList parent) {
        mClass = aClass;
        mParent = parent;
        // The screen set is assigned here for every constant, so getScreenSet never returns null,
        // which keeps its @NonNull contract.
        mScreenSet = DefaultScreenSets.NONE;
    }

    @Override
    public Class<? extends AbstractScreen> getScreenClass() {
        return mClass;
    }

    @Override
    public IScreenEnum getParent() {
        return mParent;
    }

    @Override
    public String toString() {
        // Used for logging, e.g. "Screen name: LOGIN_SCREEN | Class: LoginScreen".
        return "Screen name: " + name() + " | Class: " + mClass.getSimpleName();
    }

    @NonNull
    @Override
    public IScreenSetEnum getScreenSet() {
        return mScreenSet;
    }
}
