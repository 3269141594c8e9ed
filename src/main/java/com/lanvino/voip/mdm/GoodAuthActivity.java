/*
 * Activity that starts the GoodLibraryWrapper authentication fragment, brands it with the app
 * logo, and then receives the library's state callbacks. On authorization it sends a local
 * broadcast with action "GdAuthIntent" and finishes. On a wipe it erases the app data through
 * MdmUtils. The remaining callbacks only log or do nothing.
 */
package com.lanvino.voip.mdm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvino.common.mdm.MdmUtils;
import com.lanvino.common.mdm.gd.GoodLibraryWrapper;
import com.lanvino.common.mdm.gd.wrapper_interfaces.IGoodStateListenerWrapper;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import java.util.Map;

public class GoodAuthActivity extends Activity implements IGoodStateListenerWrapper {

    private final static String LOG_TAG = GoodAuthActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AndroidLog.d(LOG_TAG, "GDAuthActivity.onCreate() called.");

        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, because the activity must be created before a fragment can be
        // attached.
        GoodLibraryWrapper.startGdFragment(this);

        Drawable logo = Utils.getResources().getDrawable(R.drawable.brand_logo);
        // Branding is applied after the fragment has started, using a logo loaded through Utils
        // rather than the activity's own resources.
        MdmUtils.applyGoodBranding(this, logo);
    }

    @Override
    public void onAuthorized() {
        // Announces the successful authorization with a local broadcast and closes this activity
        AndroidLog.d(LOG_TAG, "GDAuthActivity.onAuthorized() called.");
        // Only receivers registered with LocalBroadcastManager for "GdAuthIntent" in this process
        // get the broadcast.
        Intent authIntent = new Intent("GdAuthIntent");
        LocalBroadcastManager.getInstance(this).sendBroadcast(authIntent);
        // Finishing removes this activity from the back stack once authorization is done.
        finish();
    }

    @Override
    public void onLocked() {
        AndroidLog.d(LOG_TAG, "GDAuthActivity.onLocked() called.");
    }

    @Override
    public void onUpdateConfig(Map<String, Object> config) {
        AndroidLog.d(LOG_TAG, "GDAuthActivity.onUpdateConfig() called. Paramater: " + config);
    }

    @Override
    public void onUpdatePolicy(Map<String, Object> policy) {
        AndroidLog.d(LOG_TAG, "GDAuthActivity.onUpdatePolicy() called. Parameter: " + policy);
    }

    @Override
    public void onUpdateServices() {
        AndroidLog.d(LOG_TAG, "GDAuthActivity.onUpdateServices() called.");
    }

    @Override
    public void onUpdateDataPlan() {

    }

    @Override
    public void onUpdateEntitlements() {

    }

    @Override
    public void onWiped() {
        AndroidLog.d(LOG_TAG, "GDAuthActivity.onWiped() called.");
        // The second log line runs only after wipeAllData returns.
        MdmUtils.wipeAllData();
        AndroidLog.d(LOG_TAG, "GDAuthActivity.onWiped() finished. The data wipe method has been executed.");
    }

}
