/*
 * Relays selected system broadcasts to the VoIP service by redirecting the received intent itself.
 * Volume changes, ringer-mode changes, shutdown and a vendor quick-boot power-off action are
 * forwarded only when the service already runs in this process. The package-specific
 * ".action.CALL" action is always forwarded, so startService can bring the service up for it. The
 * running check scans running services the same way as in ScreenOnOffReceiver.
 */
package com.lanvino.voip.controller.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.util.Log;

import java.util.Iterator;

public class SystemIntentsReceiver extends BroadcastReceiver {

  private static final String LOG_TAG = "SystemIntentsReceiver";

  /**
   * Matches on both this process's pid and the class name, and treats any failure of the lookup as
   * not running.
   */
  private boolean isBriaServiceRunning(Context context, String className) {
    /* Check whether the service is running in this process */
    boolean toReturn;
    try {
      int curr_pid = android.os.Process.myPid();
      ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
      Iterator<ActivityManager.RunningServiceInfo> iter =
              manager.getRunningServices(Integer.MAX_VALUE).iterator();
      toReturn = false;
      while (iter.hasNext()) {
        ActivityManager.RunningServiceInfo next = iter.next();
        if (curr_pid == next.pid && className.equals(next.service.getClassName()))  {
          toReturn = true;
          break;
        }
      }
    } catch (Exception e) {
      Log.e(LOG_TAG, "Exception", e);
      toReturn = false;
    }

    return toReturn;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    final String action = intent.getAction();
    // The call action is built from the package name at run time; for example, package "x.y" gives
    // "x.y.action.CALL".
    final String brandableIntentActionCall = context.getPackageName() + ".action.CALL";
    if (
         action.equals("android.media.VOLUME_CHANGED_ACTION") ||
         action.equals("android.media.RINGER_MODE_CHANGED") ||
         action.equals(Intent.ACTION_SHUTDOWN) ||
         action.equals("com.htc.intent.action.QUICKBOOT_POWEROFF")
      ) {
      Log.d(LOG_TAG, "onReceive() matched action: " + action);
      final String serviceClass = BriaVoipService.class.getName();
      // If the service is not running, these broadcasts are dropped, so volume or shutdown events
      // never start it.
      if( isBriaServiceRunning(context, serviceClass) ) {
        Log.d(LOG_TAG, "onReceive() calling startService, package: " + context.getPackageName() + ", class: " + serviceClass);
        // The original intent is reused: setClass makes it explicit for the service while it keeps
        // its action and extras, and the "#1" source marks this path.
        intent.setClass(context, BriaVoipService.class);
				intent.putExtra( "EXTRA_INTENT_SOURCE", "SystemIntentsReceiver#1 intSrcThis=" + this);
			  context.startService(intent);
      }
    } else if( action.equals(brandableIntentActionCall) ) {
      Log.d(LOG_TAG, "onReceive() matched action: " + action);
      final String serviceClass = BriaVoipService.class.getName();
      Log.d(LOG_TAG, "onReceive() calling startService, package: " + context.getPackageName() + ", class: " + serviceClass);
			// Unlike the first branch, this path has no running check, and "#2" marks it as the
			// call path.
			intent.setClass( context, BriaVoipService.class );
			intent.putExtra( "EXTRA_INTENT_SOURCE", "SystemIntentsReceiver#2 intSrcThis=" + this);
			context.startService( intent );
    }
  }
}
