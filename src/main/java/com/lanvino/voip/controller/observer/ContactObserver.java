/*
 * Responds to content changes by posting work to the main thread, where the buddy list is reloaded
 * only when a settings flag reports the feature enabled. The null Handler passed to super means
 * onChange itself arrives on a binder thread, hence the posting.
 */
package com.lanvino.voip.controller.observer;

import android.database.ContentObserver;

import com.lanvino.common.util.Log;
import com.lanvino.common.util.Threading;
import com.lanvino.voip.uicontroller.UIController;

public class ContactObserver extends ContentObserver {

    private static final String LOG_TAG = "ContactObserver";
    private UIController uiController;

    public ContactObserver(UIController uiCtrl) {
        super(null);
        uiController = uiCtrl;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        Threading.executeOnMainThread(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "ContactObserver is triggered.");
                if (uiController.getSettingsUICBase().getUICtrlEvents().genbandEnabled()) {
                    uiController.getGenbandContactUICBase().getUICtrlEvents().reloadBuddyList();
                }
            }
        });
    }
}
