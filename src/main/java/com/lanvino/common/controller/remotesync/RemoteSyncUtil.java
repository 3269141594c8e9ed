/*
 * Keeps process-wide remote sync state on one Handler: keyed flags that expire after 10 seconds, a
 * single started flag that resets after 10 seconds, and checks deciding whether sync applies to an
 * account, chat session or message. initialize() must run first, because every timer method uses
 * the handler and map it creates.
 */
package com.lanvino.common.controller.remotesync;

import android.os.Handler;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.ImSession;
import com.lanvino.common.controller.im.InstantMessage;
import com.lanvino.common.controller.settings.EAccSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.HashMap;
import java.util.Map;

public class RemoteSyncUtil {

    private static Handler handler;
    private static Map<String, Runnable> runnables;
    private static boolean isAlreadyStarted;

    public static void initialize(){
        // The no-argument Handler binds to the calling thread's Looper, so initialize() must run
        // on a thread that has one; the delayed runnables later run on that thread.
        handler = new Handler();
        runnables = new HashMap<String, Runnable>();
    }

    /**
     * contains(flagKey) is true for 10 seconds after this call unless removeTimer or
     * removeAllRunnables clears it first; a repeat call with the same key replaces the map entry,
     * and whichever posted runnable fires first clears the key.
     */
    public static void setTimer(final String flagKey){
        Runnable run = new Runnable() {
            @Override
            public void run() {
                Runnable alreadyStartedRunnable = runnables.remove(flagKey);
                if(alreadyStartedRunnable != null) {
                    handler.removeCallbacks(alreadyStartedRunnable);
                }
            }
        };
        runnables.put(flagKey, run);
        handler.postDelayed(run, 10000);
    }

    /**
     * This runnable is not stored in the map, so only removeAllRunnables can cancel the reset, and
     * that leaves isAlreadyStarted true.
     */
    public static void setTimer(){
        Runnable run = new Runnable() {
            @Override
            public void run() {
                isAlreadyStarted = false;
            }
        };
        isAlreadyStarted = true;
        handler.postDelayed(run, 10000);
    }

    public static void removeTimer(String flagKey){
        Runnable alreadyStartedRunnable = runnables.remove(flagKey);
        if(alreadyStartedRunnable != null) {
            handler.removeCallbacks(alreadyStartedRunnable);
        }
    }

    public static boolean contains(String key){
        return runnables.containsKey(key);
    }

    public static void removeAllRunnables(){
        handler.removeCallbacksAndMessages(null);
        runnables.clear();
    }

    public static boolean isAlreadyStarted(){
        return isAlreadyStarted;
    }

    public static void setIsAlreadyStarted(boolean isTrue){
        isAlreadyStarted = isTrue;
    }

    public static boolean checkFeature(){
        return Controllers.get().settings.getBool(ESetting.FeatureRemoteSync);
    }

    public static boolean remoteSyncEnabled(Account acc){
        return acc != null && acc.isRegistered() && checkFeature() && acc.getBool(EAccSetting.RemoteSyncEnabled);
    }

    public static boolean remoteSyncEnabled(ImSession session){
        // Only one-to-one chats on Xmpp accounts qualify, and the account-level check must also
        // pass.
        return session != null && !session.isGroupChat() && session.getAccount().getType() == EAccountType.Xmpp && remoteSyncEnabled(session.getAccount());
    }

    public static boolean remoteSyncEnabled(InstantMessage im){
        return im != null && remoteSyncEnabled(im.getImSession());
    }

}
