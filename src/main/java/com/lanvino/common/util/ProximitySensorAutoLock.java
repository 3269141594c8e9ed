/*
 * Turns proximity sensor readings into lock and unlock broadcasts, using only static state shared
 * by every caller. activate and deactivate record whether the listener is wanted, setScreenActive
 * records the screen state, and updateRegistration reconciles both with the actual listener
 * registration. Sensor events go through isNear to onNear, which broadcasts LOCK_INTENT at once,
 * or onFar, which posts an UNLOCK_INTENT broadcast through Async after UNLOCK_DELAY. Receivers can
 * register with INTENT_FILTER to get both actions.
 */
package com.lanvino.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.rendator.sdk.android.Async;

public class ProximitySensorAutoLock {

    private static final String LOG_TAG = "ProximitySensorAutoLock";

    public static final String LOCK_INTENT = "ProximitySensorAutoLock.LOCK";
    public static final String UNLOCK_INTENT = "ProximitySensorAutoLock.UNLOCK";
    /**
     * Double-brace initialisation builds an anonymous IntentFilter subclass holding both actions,
     * so one receiver hears lock and unlock alike.
     */
    public static final IntentFilter INTENT_FILTER = new IntentFilter(){{
        addAction(LOCK_INTENT);
        addAction(UNLOCK_INTENT);
    }};

    /**
     * Set only by the static block; while false, activate and deactivate change nothing and return
     * false, and sensorManager and sensor may be null.
     */
    private static boolean proximityAvailable;
    private static boolean listenerShouldRegister = false; //set to true before registration is requested
    private static boolean listenerIsRegistered = false;
    private static boolean screenIsOn = true;
    private static boolean locked = false;
    private static boolean near = false;
    private static final long UNLOCK_DELAY = 500; //ms
    /**
     * Pending delayed unlock, or null when none is scheduled; onNear clears it to cancel.
     */
    private static Runnable unlockTask;

    private static SensorManager sensorManager;
    private static Sensor sensor;

    static {
        // The static block runs on first use of the class, so Utils.getContext must already work
        // by then.
        if (Utils.isEmulator()) {
            Log.d(LOG_TAG, "Emulator doesn't have proximity sensor");
            proximityAvailable = false;
        } else {
            boolean hasProx = Utils.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY);
            if ( !hasProx ) {
                Log.i(LOG_TAG, "Device doesn't have Proximity Sensor");
                proximityAvailable = false;
            } else {
                sensorManager = (SensorManager) Utils.getContext().getSystemService(Context.SENSOR_SERVICE);
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
                if ( sensor != null ) {
                    Log.d(LOG_TAG, "Proximity Sensor is available");
                    proximityAvailable = true;
                } else {
                    Log.w(LOG_TAG, "Can't get Proximity Sensor!");
                    proximityAvailable = false;
                }
            }
        }
    }

    public static boolean activate(){
        boolean res = false;
        // True only means the request was recorded; the listener is registered only once the
        // screen is also on.
        if ( proximityAvailable ){
            listenerShouldRegister = true;
            updateRegistration();
            res = true;
        }
        return res;
    }

    private static void updateRegistration(){
        Log.d(LOG_TAG, "Proximity Sensor updateRegistration screenIsOn=" + screenIsOn  + " shouldRegister=" + listenerShouldRegister + "isRegistered=" + listenerIsRegistered);
        // The listener ends up registered exactly when screenIsOn and listenerShouldRegister are
        // both true. Example: turning the screen off while activated unregisters it; turning it
        // back on registers again because listenerShouldRegister stays true.
        if ( screenIsOn ){ //listener should be registered
            if ( listenerShouldRegister ){ //register if necessary
                if ( !listenerIsRegistered ){
                    register();
                }
            } else { //unregister if necessary
                if ( listenerIsRegistered ) {
                    unregister();
                }
            }
        } else { //listener should be unregistered
            if ( listenerIsRegistered ){
                unregister();
            }
        }
    }

    private static void register(){
        sensorManager.registerListener(listener,
                sensor,
                SensorManager.SENSOR_DELAY_UI);
        listenerIsRegistered = true;
        Log.d(LOG_TAG, "Proximity Sensor listener registered");
    }

    private static void unregister() {
        sensorManager.unregisterListener(listener);
        listenerIsRegistered = false;
        Log.d(LOG_TAG, "Proximity Sensor listener unregistered");
        // Without this, a lock taken while near would never be released, because no more sensor
        // events arrive once unregistered.
        onFar(); //schedule unlock if currently near
    }

    public static boolean isLocked() {
        return locked;
    }

    public static boolean deactivate() {
        boolean res = false;
        if ( proximityAvailable ){
            listenerShouldRegister = false;
            updateRegistration();
            res = true;
        }
        return res;
    }

    private static boolean isNear( SensorEvent event ){
        boolean res;
        float p = event.values[0];

        // Example with a maximum range of 5: a reading of 0 or 3 is near, 5 is far because it is
        // not below the maximum, and 8 is far; on the named model a reading of 5 is far whatever
        // the range.
        if (p < 1){
            res = true;
        } else if (p <= 5) {
            //LG-P769 reports 5 when not near
            if ( Utils.getDeviceModel().contains("LG-P769") && p == 5 ) {
                res = false;
            } else if (p < sensor.getMaximumRange()){
                res = true;
            } else {
                res = false;
            }
        } else {
            res = false;
        }

        return res;
    }

    private static SensorEventListener listener = new SensorEventListener(){

        @Override
        public void onSensorChanged(SensorEvent event) {
            // onNear and onFar only act when near changes, so repeated equal readings send no
            // repeated broadcasts.
            if ( isNear(event) ){
                onNear();
            } else {
                onFar();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor s, int accuracy) {
        }
    };

    private static void onNear() {
        // Locking is immediate, and cancelling the pending unlock keeps the lock when a brief far
        // reading is followed by near again.
        if (!near) {
            near = true;
            //if any task scheduled - kill it
            if (unlockTask != null) {
                Async.removeCallbacks(unlockTask);
                unlockTask = null;
            }

            locked = true;
            Intent intent = new Intent();
            intent.setAction(LOCK_INTENT);
            Utils.getContext().sendBroadcast(intent);
        }
    }

    private static void onFar() {
        if (near){
            near = false;
            if ( locked ) {
                // An unlock already pending is kept rather than replaced, so its 500 ms countdown
                // is not restarted.
                if ( unlockTask == null ){
                    unlockTask = new Runnable(){
                        public void run() {
                            // A task cancelled by onNear finds unlockTask null or different and
                            // does nothing, even if it still runs.
                            if ( unlockTask == this ){ // unlocking task is still scheduled
                                locked = false;
                                Intent intent = new Intent();
                                intent.setAction(UNLOCK_INTENT);
                                Utils.getContext().sendBroadcast(intent);
                                unlockTask = null;
                            }
                        }
                    };
                    // Example: a far reading at time t gives the unlock broadcast at t + 500 ms
                    // unless a near reading comes first.
                    Async.postDelayed(unlockTask, UNLOCK_DELAY);
                }
            }
        }
    }

    public static void setScreenActive(boolean isOn) {
        Log.d("setScreenActive(" + isOn + ")");
        // Turning the screen off unregisters the listener, and through unregister also schedules
        // an unlock if currently near.
        screenIsOn = isOn;
        updateRegistration();
    }
}
