/*
 * Listens for SCO audio, vendor headset, Bluetooth connection and wired-headset broadcasts once
 * init registers it. On each broadcast it checks whether BriaVoipService is running in this same
 * process, and if it is not, it unregisters itself from the context stored by init. One
 * constructor takes the controller directly. The other reads it from the running service and
 * leaves the fields null when the service or its controller is absent.
 */
package com.lanvino.voip.controller.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Process;

import com.lanvino.common.controller.Controller;
import com.lanvino.common.controller.IController;
import com.lanvino.common.controller.phone.IPhoneCtrlEvents;
import com.lanvino.common.util.Log;
import com.lanvino.voip.uicontroller.UIController;

import java.util.Iterator;
import java.util.List;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {


    private final static String LOG_TAG = "BluetoothBroadcastReceiver";

    private IController mCtrl;
    private IPhoneCtrlEvents mPhoneCtrl;
    private Context mContext;
    /**
     * ctrl must be non-null, because its phone-controller events are fetched immediately.
     */
    public BluetoothBroadcastReceiver(Controller ctrl, UIController uiCtrl) {
        mCtrl = ctrl;
        mPhoneCtrl = mCtrl.getPhoneCtrl().getEvents();
    }
    
    /**
     * Fields stay null unless both the service instance and its controller exist at construction
     * time.
     */
    public BluetoothBroadcastReceiver() {
    	if(BriaVoipService.get() != null && BriaVoipService.get().GetController() != null) {
    		mCtrl = BriaVoipService.get().GetController();
    		mPhoneCtrl = mCtrl.getPhoneCtrl().getEvents();
    	}
    	
    }

    private boolean isBriaServiceRunning(Context context, String serviceClassName){
        boolean isRunning = false;
        try {
          final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
          // Integer.MAX_VALUE asks for every running service the API returns. A match needs both
          // this pid and the exact class name, so a same-named service in another process does not
          // count.
          final List<RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
          int curPid = Process.myPid();

          Iterator<RunningServiceInfo> iterator = services.iterator();
          while (iterator.hasNext()) {
             RunningServiceInfo runningServiceInfo = iterator.next();
             if(curPid==runningServiceInfo.pid
                  && serviceClassName.equals(runningServiceInfo.service.getClassName())) {
                isRunning = true;
                break;
             }
          }
          return isRunning;
        }
        catch (Exception e) {
            // Any failure here is reported as "not running", which makes onReceive unregister the
            // receiver.
            Log.e(LOG_TAG, "Exception", e);
            return false;
        }
    }
    
    @SuppressLint("InlinedApi")
    public void init(Context ctx) {
    	mContext = ctx;
        {
	        IntentFilter mFilter = new IntentFilter();
	        mFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
	        mFilter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
	        mFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
	        mFilter.addAction(Intent.ACTION_HEADSET_PLUG);
	        // The receiver is registered on ctx, which is kept in mContext, because onReceive must
	        // unregister from this same context.
	        ctx.registerReceiver(this, mFilter);
        }
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        String serviceClassName= BriaVoipService.class.getName();

        // If init never ran, mContext is null and the receiver stays registered.
        if(!isBriaServiceRunning(context, serviceClassName)) { //unregister receiver when no service
            try {
                if (mContext != null) {
                	mContext.unregisterReceiver(this);
            	}
            } catch (Exception e) {
                // receiver may already be unregistered
            }
        }
    }

    @SuppressLint("InlinedApi")
    private void handleReceivedIntents(Context context, Intent intent) {
    }
}
