/*
 * Turns screen-off and screen-on broadcasts into a start-service intent for the VoIP service,
 * carrying a boolean interactive flag. It does this only when that service is running in this same
 * process, so these broadcasts never start it.
 */
package com.lanvino.voip.controller.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvino.common.util.Log;

import java.util.Iterator;

public class ScreenOnOffReceiver extends BroadcastReceiver {

  private static final String LOG_TAG = "ScreenOnOffReceiver";

  /**
   * These are the action name and extra key placed on the intent sent to the service below.
   */
  public static final String DEVICE_INTERACTIVE_STATE_CHANGE_ACTION = "device_interactive_state_change";
  public static final String DEVICE_INTERACTIVE_STATE = "device_interactive_state";

  /**
   * Scans the running services for one whose pid equals this process's pid and whose class name
   * matches; Integer.MAX_VALUE asks for the list without a size limit. Any exception from the
   * lookup is logged and counted as not running.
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
    // The boxed Boolean stays null for any action other than screen off or on, and that null makes
    // the receiver ignore the broadcast.
    Boolean isDeviceInteractive = null;
    if ((intent.getAction().equals(Intent.ACTION_SCREEN_OFF))) {
        isDeviceInteractive = false;
    } else if ((intent.getAction().equals(Intent.ACTION_SCREEN_ON))) {
        isDeviceInteractive = true;
    }


    if( isDeviceInteractive != null && isBriaServiceRunning(context, BriaVoipService.class.getName())) {
      Log.d(LOG_TAG, "onReceive() - is device interactive: " + isDeviceInteractive);
      Intent i = new Intent(context, BriaVoipService.class);
      i.setAction(DEVICE_INTERACTIVE_STATE_CHANGE_ACTION);
      // For example, ACTION_SCREEN_OFF sends false and ACTION_SCREEN_ON sends true as a primitive
      // boolean extra.
      i.putExtra(DEVICE_INTERACTIVE_STATE, isDeviceInteractive.booleanValue());
      context.startService(i);
    }
  }
}
