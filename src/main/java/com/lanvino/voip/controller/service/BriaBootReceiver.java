/*
 * Handles the locked and unlocked boot-completed broadcasts and decides whether to start the VoIP
 * service automatically. On Android N and later it moves the "settings" preferences between
 * device-protected and credential-protected storage, then reads the auto-start flag from whichever
 * storage is usable. When the flag is set and the build is not MDM-managed, it initializes the
 * utilities. It then either starts the service and the notification service, or tells an already
 * running controller to switch storage. Other actions are only logged.
 */
package com.lanvino.voip.controller.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.os.BuildCompat;
import android.support.v4.os.UserManagerCompat;
import android.util.Log;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.notifications.NotificationService;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.util.AndroidLog;
import com.lanvino.common.util.Utils;
import com.lanvino.common.util.UtilsController;

/**
 * Autostart on boot request.
 */
public class BriaBootReceiver extends BroadcastReceiver {
	@SuppressWarnings("ucd")
    private final static String LOG_TAG = BriaBootReceiver.class.getSimpleName();
	/**
	 * The field is static, so it keeps the last value read across broadcasts. If the preferences
	 * cannot be opened, the previous value is used.
	 */
	private static boolean bAutoStartOnBoot = false;
    
	@Override
	public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean bootCompleted = false;
      // Actions other than the two boot ones leave unlocked true and bootCompleted false, and the
      // branch below ignores them.
      boolean unlocked = true;
      Log.i(LOG_TAG, "Received action: "+ action+ ", user unlocked: "+ UserManagerCompat.isUserUnlocked(context));
      if (Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action)) {
    	  bootCompleted = true;
    	  unlocked = false;
      }
      else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
    	  bootCompleted = true;
    	  unlocked = true;
      }
      
      AndroidLog.e(LOG_TAG, "intent action: "+intent.getAction());
      if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) ||
    	  Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(intent.getAction())) {
    		Log.i(LOG_TAG, "BuildCompat.isAtLeastN(): "+ BuildCompat.isAtLeastN()+ ", user unlocked: "+ unlocked);
    		if(BuildCompat.isAtLeastN()) {
    			// Device-protected storage can be read before the user unlocks the device;
    			// credential-protected storage cannot.
    			Context deviceContext = context.createDeviceProtectedStorageContext();

    			if( !unlocked ) {
    				// Before unlock, the preferences are pulled into device storage so the flag
    				// can be read. After unlock they are moved back into the normal context. A
    				// failed move is only logged, and the flag is still read from the target
    				// storage.
    				if( !deviceContext.moveSharedPreferencesFrom(context, "settings") )
    					com.lanvino.common.util.Log.w(LOG_TAG, "Failed to migrate shared preferences.");

    				setAutoStartOnBoot(deviceContext);
    			} else {
    				if( !context.moveSharedPreferencesFrom(deviceContext, "settings") )
    					com.lanvino.common.util.Log.w(LOG_TAG, "Failed to migrate shared preferences.");
    				setAutoStartOnBoot(context);
    			}
    		} else {
    			setAutoStartOnBoot(context);
    		}
    		AndroidLog.d(LOG_TAG, "onReceive() AutoStartOnBoot = " + bAutoStartOnBoot);
    		if (bAutoStartOnBoot) {
    			UtilsController.init(context, false);
    			if (!Utils.isGoodDynamicsBuild()) {// Not under MDM
                                // Init with context by user unlocked.
    				if (BuildCompat.isAtLeastN() && !unlocked) {
                    	Context deviceContext = context.createDeviceProtectedStorageContext();
                    	Utils.init(deviceContext, true);
                    } else {
                    	Utils.init(context, true);
                    }
    				// The service starts only when no instance exists yet.
    				if(BriaVoipService.get()==null && bootCompleted) {
    					startService(unlocked);
    					startNotificationService();
    				}
    				else if (BuildCompat.isAtLeastN() && BriaVoipService.get() != null){
    					// An already running service is told which storage to use. For example,
    					// when ACTION_BOOT_COMPLETED arrives after a start from the locked boot
    					// broadcast, this calls switchStorage(true).
    					Controllers.get().base.switchStorage(unlocked);
    				}
    			}
    		}
      }
   }
	
	private void setAutoStartOnBoot(Context context) {
  		boolean isSharedPreferenceNull = false;
  		SharedPreferences sharedPreferences = Factories.getIOFactory().getSharedPreferences(context, "settings", Context.MODE_PRIVATE);
  		if (sharedPreferences == null) {
  			isSharedPreferenceNull = true;
  		}
  		Log.e(LOG_TAG, "isSharedPreferenceNull: " + isSharedPreferenceNull);

  		if (sharedPreferences != null) {
  			// The flag is stored as a string. A missing key, or any value other than "true"
  			// ignoring case, gives false.
  			bAutoStartOnBoot = Boolean.parseBoolean(sharedPreferences.getString("OtherSettings_AutoStartOnBoot", "false"));
  		}
	}
	
	private void startService(boolean unlocked) {
		Intent briaService = new Intent(Utils.getContext(), BriaVoipService.class);
    	// The extra records this receiver as the start source, using its toString.
    	briaService.putExtra("EXTRA_INTENT_SOURCE", LOG_TAG+" intSrcThis="+this);
    	// The extra is true for a normal boot and false for a locked boot.
    	briaService.putExtra("DIRECT_BOOT_MODE", unlocked);
    	Utils.getContext().startService(briaService);
	}
	
   private void startNotificationService(){
       Intent serviceIntent = new Intent(Utils.getContext(), NotificationService.class);
       NotificationService instance = NotificationService.getInstance();
       AndroidLog.d(LOG_TAG, "startNotificationService ");
       // The start is skipped when a notification service instance already exists, so it is never
       // requested twice.
       if(instance==null) {
           AndroidLog.d(LOG_TAG, "startNotificationService: "+Utils.getContext());
           Utils.getContext().startService(serviceIntent);
       }
   }
}
