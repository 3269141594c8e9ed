/*
 * Lazily created, process-wide singleton that holds the GUI key map, the debug and runtime
 * dev-mode flags, and the Strict Mode state. GUI visibilities are stored in
 * Controllers.get().settings under ESetting.GuiVisibilities as a map keyed by key name.
 * VisibilitiesHelper converts that map to and from IGuiKey keys using the current key map, so
 * setGuiKeyMap should run before getGuiVisibilities or setGuiVisibilities. Most methods call
 * Controllers.get() directly; only getString checks Controllers.isDestroyed first.
 */
package com.lanvino.common.controller;

import android.app.Activity;
import android.os.Build;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EGuiVisibility;
import com.lanvino.common.controller.settings.branding.IGuiKey;
import com.lanvino.common.controller.settings.branding.IGuiKeyMap;
import com.lanvino.common.controller.settings.branding.VisibilitiesHelper;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;

import java.util.Map;

public class ClientConfig
{
    /**
     * Changed only by enableStrictMode and disableStrictMode in this class.
     */
    private boolean mIsStrictMode;

    private final static String TAG                    = ClientConfig.class.getSimpleName();

    private        boolean mDevelopInRuntime;
    private        boolean mIsDevBuild;
    private        boolean mInitialized;
    private        IGuiKeyMap mGuiKeyMap;

    private static ClientConfig mInstance;
    private final static Object mInitializerLock = new Object();

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance; later calls take the path without the lock.
     */
    public static ClientConfig get(){
        if (mInstance == null){
            synchronized (mInitializerLock){
                if (mInstance == null)
                    mInstance = new ClientConfig();
            }
        }
        return mInstance;
    }

    private ClientConfig(){}


    @Nullable
    public String getString(@StringRes int id) {

        // Returns null once the controllers are destroyed
        return Controllers.isDestroyed() ? null : Controllers.get().base.getContext().getResources().getString(id);
    }

    public void setGuiKeyMap(IGuiKeyMap guiKeyMap){
        mGuiKeyMap = guiKeyMap;
        // Only the first call sets up the GUI keys in settings and computes mIsDevBuild. Later
        // calls just replace the map, so settings keep the keys from the first map.
        if (!mInitialized){
            Controllers.get().settings.initializeGuiKeys(mGuiKeyMap);
            // All three Utils checks must be true for a dev build.
            mIsDevBuild = Utils.isDebug() && Utils.isEclipse() && Utils.isEclipseBuild();
            mInitialized = true;
        }
    }

    public IGuiKeyMap getGuiKeyMap(){
        return mGuiKeyMap;
    }

    public EGuiVisibility getGuiVisibility(String guiKeyName) {
        Map<String, EGuiVisibility> visibilities = Controllers.get().settings.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
        // Returns null when the name has no stored entry.
        return visibilities.get(guiKeyName);
    }

    public EGuiVisibility getGuiVisibility(IGuiKey so) {
        return getGuiVisibility(so.getName());
    }

    public Map<IGuiKey, EGuiVisibility> getGuiVisibilities() {
        Map<String, EGuiVisibility> visibilities = Controllers.get().settings.getMap(ESetting.GuiVisibilities, String.class, EGuiVisibility.class);
        return VisibilitiesHelper.toKeyMap(getGuiKeyMap(), visibilities);
    }


    public void setGuiVisibilities(Map<IGuiKey, EGuiVisibility> visibilities){
        // Merges into the stored state, so keys not passed in keep their values. For example,
        // stored {A: x, B: y} with argument {B: z} saves {A: x, B: z}, and the whole map is
        // written back.
        Map<IGuiKey, EGuiVisibility> currentState = getGuiVisibilities();
        for(Map.Entry<IGuiKey, EGuiVisibility> entry: visibilities.entrySet()){
            currentState.put(entry.getKey(), entry.getValue());
        }
        Map<String, EGuiVisibility> stringKeyStateMap = VisibilitiesHelper.toStringMap(currentState);
        Controllers.get().settings.set(ESetting.GuiVisibilities, stringKeyStateMap);


    }

    public boolean isDebugMode() {
        // True if either the build is a dev build or allowDevMode(true) was called at runtime.
        return mIsDevBuild || mDevelopInRuntime;
    }

    /** Enables Android Strict Mode thread and VM policies. */
    public void enableStrictMode(Class<? extends Activity>... activityClassesToCount) {
        StrictMode.ThreadPolicy.Builder threadBuilder = new StrictMode.ThreadPolicy.Builder()
            .detectAll()
            .penaltyLog();

        StrictMode.VmPolicy.Builder vmBuilder = new StrictMode.VmPolicy.Builder()
            .detectAll()
            .penaltyLog();

        // Below API 11, neither screen flashing nor instance limits are added, but both policies
        // still detect everything and log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Added in API level 11 (Honeycomb)
            threadBuilder.penaltyFlashScreen();

            // Added in API level 11 (Honeycomb)
            if (activityClassesToCount != null && activityClassesToCount.length > 0) {
                for (Class<? extends Activity> c: activityClassesToCount) {
                    // Allows one live instance per listed class; any extra instance is reported
                    // through the VM policy's log penalty.
                    vmBuilder.setClassInstanceLimit(c, 1);
                }
            }
        }

        StrictMode.setThreadPolicy(threadBuilder.build());
        StrictMode.setVmPolicy(vmBuilder.build());

        mIsStrictMode = true;
    }

    public void allowDevMode(boolean devAllowed) {
        // The check runs before the assignment. For example, with no dev build, allowDevMode(true)
        // logs nothing but sets the flag, and a later allowDevMode(false) logs "not allowed".
        if(isDebugMode())
            AndroidLog.d(TAG, "Dev-mode in runtime is now " + (devAllowed ? "" : "not ") + "allowed");
        mDevelopInRuntime = devAllowed;
    }

    /** Disables Android Strict Mode policy. */
    public void disableStrictMode(){
        // The LAX policies turn off all detection for both the thread and the VM.
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);

        mIsStrictMode = false;
    }

    public boolean isStrictMode(){
        return mIsStrictMode;
    }
}
