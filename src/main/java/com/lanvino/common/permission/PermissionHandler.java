package com.lanvino.common.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Size;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;

import com.lanvino.common.observers.IPermissionObserver;
import com.lanvino.common.util.INotificationAction;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.SyncObservableDelegate;
import com.lanvino.common.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A single handler class for all permission-related operations
 */

public class PermissionHandler {

    /**
     * Keyed by permission, so only one callback is held per permission; a later request for the
     * same permission replaces the earlier callback.
     */
    private static HashMap<String, Pair<IPermissionCallback, Activity>> sPermCallbacks = new HashMap<>();
    /**
     * Static, so only one explanation dialog is tracked at a time across all activities.
     */
    private static ExplanationDialog mExplanationDialog;
    private static SyncObservableDelegate<IPermissionObserver> observers = new SyncObservableDelegate<>();

    /**
     * Asks OS to grant the chosen permissions
     *
     * @param activity                    - Activity to handle the permission result
     * @param permissions                 - Permissions to be requested
     * @param code                        - Request code for Activity's permission callback function
     * @param explanation                 - Explain the necessity of permission to user
     * @param callback                    - Callback class for notification upon permission result
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestMultiplePermissions(@NonNull Activity activity, @Size(min = 2) String[] permissions,
                                                  @IntRange(from = 0, to = 255) int code, String explanation, IPermissionCallback callback) {
        // When every permission is already granted nothing happens and the callback is not called.
        List<String> missingPermissionsList = checkMultiplePermissions(activity, permissions);
        if (!missingPermissionsList.isEmpty()) {
            List<String> showExplanationList = new ArrayList<>();
            for (String aPermission : missingPermissionsList){
                // Callbacks are registered before any dialog or system request, so the result can
                // always find them.
                addCallback(callback, aPermission, activity);
                // True only after an earlier denial without "don't ask again"; false on the first
                // request and after "don't ask again".
                boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(activity, aPermission);
                if (shouldExplain){
                    showExplanationList.add(aPermission);
                }
            }
            if (!showExplanationList.isEmpty()){
                showExplanation(activity, missingPermissionsList.toArray(new String[missingPermissionsList.size()]), code, explanation, callback);
            } else {
                ActivityCompat.requestPermissions(activity, missingPermissionsList.toArray(new String[missingPermissionsList.size()]), code);
            }
        }
    }

    /**
     * Asks OS to grant the chosen permission
     *
     * @param activity                    - Activity to handle the permission result
     * @param permission                  - Permission to be requested
     * @param code                        - Request code for Activity's permission callback function
     * @param explanation                 - Explain the necessity of permission to user
     * @param callback                    - Callback class for notification upon permission result
     */
    public static void requestPermission(@NonNull Activity activity, @NonNull String permission,
                                         @IntRange(from = 0, to = 255) int code, String explanation, IPermissionCallback callback) {
        Log.d("LOG_TAG", "instance: " + activity);
        // A finishing activity, or an already granted permission, makes this a no-op with no
        // callback.
        if (!activity.isFinishing() && !checkPermission(activity, permission)) {
            addCallback(callback, permission, activity);
            boolean shouldExplain = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (shouldExplain){
                showExplanation(activity, new String[] {permission}, code, explanation, callback);
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
            }
        }
    }

    /**
     * Checks if chosen permission is permitted
     *
     * @param activity     - Activity
     * @param permission   - Permission to be checked
     * @return false if permission is denied and user should be notified, true otherwise
     */
    @CheckResult
    public static boolean checkPermission(@NonNull Activity activity, @NonNull String permission) {
        // Before Android 6.0, permissions declared in the manifest report as granted, so this
        // returns true there.
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks if chosen permission is permitted
     *
     * @param context      - Application context
     * @param permission   - Permission to be checked
     * @return false if permission is denied and user should be notified, true otherwise
     */
    @CheckResult
    public static boolean checkPermission(@NonNull Context context, @NonNull String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Checks for multiple permissions in one call
     *
     * @param activity      - Activity
     * @param permissions   - List of be permissions to check
     * @return list of permission (strings) that are missing
     */
    @SuppressWarnings("ConstantConditions")
    @TargetApi(Build.VERSION_CODES.M)
    @CheckResult
    public static List<String> checkMultiplePermissions(@NonNull Activity activity, @Size(min = 2) String[] permissions) {
        // Missing permissions keep their input order; the list is empty when all are granted.
        List<String> deniedPermList = new ArrayList<>();
        for (String aPermission : permissions){
            if (!checkPermission(activity, aPermission)) {
                deniedPermList.add(aPermission);
            }
        }
        return deniedPermList;
    }

    /**
     * Shows dialog with explanation for the chosen permissions
     *
     * @param activity                    - Activity to handle the permission result
     * @param permissions                 - Permissions to be requested
     * @param code                        - Request code for Activity's permission callback function
     * @param explanation                 - Explain the necessity of permission to user
     * @param callback                    - Callback notified when the dialog is cancelled
     */
    private static void showExplanation(final Activity activity, final String[] permissions, final int code, String explanation, final IPermissionCallback callback) {
        // Builds "<app> <wants to> <name>, <name>,". For CAMERA and RECORD_AUDIO this gives "<app>
        // <wants to> <camera>, <microphone>" once the last comma is cut.
        String title = Utils.getResourceString("app_name") + " " + Utils.getResourceString("tWantsTo");
    	for (String permission : permissions){
    		title += " " + getFromDictionary(permission) + ",";
    	}
    	// drop the trailing comma
    	title = title.substring(0, title.length() - 1);

        // A dialog already showing with the same code is left alone, so repeated requests do not
        // stack dialogs. A different code gets a new dialog in the static field.
        if(!isExplanationShown() || mExplanationDialog.getCode() != code){
            mExplanationDialog = new ExplanationDialog(activity);
            mExplanationDialog.setTitle(title);
            mExplanationDialog.setMessage(explanation + " " + Utils.getResourceString("tReconsiderPermission") + " " + Utils.getResourceString("tShowNever"));
            mExplanationDialog.setButton(DialogInterface.BUTTON_POSITIVE, Utils.getResourceString("tOk"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK passes the same permissions and code to the system request, and
                            // the result arrives through the activity's permission callback.
                            ActivityCompat.requestPermissions(activity, permissions, code);
                        }
                    });
            mExplanationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, Utils.getResourceString("tCancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel reports false for this code and makes no system request.
                            callback.onExplanationDialogResult(code, false);
                        }
                    });
            // Back and outside touches cannot close it; the user must choose a button.
            mExplanationDialog.setCancelable(false);
            mExplanationDialog.setCode(code);
            // dismissExplanation compares against this owner, so only the activity that opened the
            // dialog can close it.
            mExplanationDialog.setOwnerActivity(activity);
            mExplanationDialog.show();
        }

    }
    /**
     * A getter for the explanation dialog state (shown or not)
     */
    public static boolean isExplanationShown(){
        return mExplanationDialog != null && mExplanationDialog.isShowing();
    }

    /**
     * Remove Explanation dialog from the screen
     * @param activity  - the activity we are closing - listener Activity
     */
    public static void dismissExplanation(Activity activity){
        // Dialogs owned by other activities are left showing. Clearing the field also releases the
        // activity reference held by the static dialog.
        if(isExplanationShown() && mExplanationDialog.getOwnerActivity() == activity){
            mExplanationDialog.dismiss();
            mExplanationDialog = null;
        }
    }

    /**
     * Forwards a permission request result to the callbacks registered for the given permissions
     *
     * @param requestCode       Request code of the permission request
     * @param permissions       Requested permissions
     * @param grantResults      Grant results for the requested permissions
     */
    public static void permissionResultCallback(int requestCode, String[] permissions, int[] grantResults) {
        // Callbacks are matched by permission name only; requestCode plays no part in the match.
        ArrayList<IPermissionCallback> callbacksList = getPermCallbacks(permissions);
        for (IPermissionCallback aCallback : callbacksList){
            // Each distinct callback is called once with the full arrays, even when it was
            // registered for several of the permissions.
            aCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Attach to resume activity permission observer
     * @param observer - Resumed Activity
     */
    public static void attachObserver(IPermissionObserver observer) {
        PermissionHandler.observers.attachObserver(observer);
    }

    /**
     * Detach from pause activity permissions observer
     * @param observer - Paused Activity
     */
    public static void detachObserver(IPermissionObserver observer) {
        PermissionHandler.observers.detachObserver(observer);
    }

    /**
     * Notify the current activity about a permission request
     */
    public static void notify(final String permission, final int code, final String explanation, final boolean granted) {
        // Delivered only to observers attached at the time of the call.
        observers.notifyObserverUniqueClass(new INotificationAction<IPermissionObserver>() {
            @Override
            public void execute(IPermissionObserver obs) {
                obs.onPermissionRequest(permission, code, explanation, granted);
            }
        });
    }

    /**
     * Shows alert with explanation about why the permission is needed
     *
     * @param activity   - Activity to handle the permission result
     * @param title      - Alert title
     * @param message    - Explain the necessity of permission to user
     */
    public static void showMissingPermissionAlert(Activity activity, String title, String message){
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(title);
        builder.setMessage(message + " " + LocalString.getBrandedString(Utils.getResourceString("tPermissionSettings")));
        
        builder.setPositiveButton(Utils.getResourceString("tOk"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // OK only closes the alert; it triggers no request or navigation.
                dialog.dismiss();
            }
        });
        
        builder.setCancelable(false);

        final AlertDialog missingPermissionAlert = builder.create();
        missingPermissionAlert.show();
    }

    /**
     * Adds permission callback & its activity to the global callbacks dictionary
     * @param callback      - callback instance
     * @param permission    - permission to add to dictionary
     * @param activity      - caller activity
     */
    public static void addCallback(@NonNull IPermissionCallback callback, @NonNull String permission, Activity activity){
        Pair<IPermissionCallback, Activity> callBackPair = new Pair<IPermissionCallback, Activity>(callback, activity);
        // put replaces any existing entry for this permission together with its activity.
        sPermCallbacks.put(permission, callBackPair);
    }

    /**
     * Removes all callbacks that match the specified activity from dictionary
     * @param activity - target activity
     */
    public static void clearCallbacks(Activity activity){
        // Entries are removed through the iterator; removing through the map while iterating
        // throws ConcurrentModificationException.
        Iterator<Map.Entry<String, Pair<IPermissionCallback, Activity>>> iter = sPermCallbacks.entrySet().iterator();
        while(iter.hasNext()){
           Map.Entry<String, Pair<IPermissionCallback, Activity>> entry = iter.next();
           if(entry.getValue().second.equals(activity)){
               iter.remove();
           }
        }
    }

    /**
     * Returns and removes callbacks that match the requested permissions from dictionary
     * @param permissions - permissions that we want to get the callbacks for
     * @return - callback array
     */
    private static ArrayList<IPermissionCallback> getPermCallbacks(@NonNull String [] permissions){
        // A set, so a callback registered for several permissions is returned once; the result
        // order is not defined.
        HashSet<IPermissionCallback> callbacks = new HashSet<>();
        Iterator<Map.Entry<String, Pair<IPermissionCallback, Activity>>> iter = sPermCallbacks.entrySet().iterator();
        while(iter.hasNext()){
           Map.Entry<String, Pair<IPermissionCallback, Activity>> entry = iter.next();
           for (String aPermission : permissions){
               if(entry.getKey().equals(aPermission)){
                   callbacks.add(entry.getValue().first);
                   // Matched entries are removed, so each registration is answered at most once.
                   iter.remove();
               }
           }
        }

        ArrayList<IPermissionCallback> permCallbackList = new ArrayList<>();

        for (IPermissionCallback aPermCallback : callbacks){
            permCallbackList.add(aPermCallback);
        }

        return permCallbackList;
    }
    
    /** 
     * Helper function that used to design the user friendly permission description for request permission dialog
     * 
     * @param androidPermission - permission text from Android native list
     */
    private static String getFromDictionary(String androidPermission){
    	String userFriendlyName = "";
    	switch (androidPermission) {
			case Manifest.permission.WRITE_CONTACTS : 
				userFriendlyName = Utils.getResourceString("tPermWriteContact"); break;
			case Manifest.permission.READ_CONTACTS  : 
				userFriendlyName = Utils.getResourceString("tPermReadContact"); break;
			case Manifest.permission.CAMERA         : 
				userFriendlyName = Utils.getResourceString("tPermCamera"); break;
			case Manifest.permission.WRITE_EXTERNAL_STORAGE : 
				userFriendlyName = Utils.getResourceString("tPermUseExternal"); break;
			case Manifest.permission.READ_PHONE_STATE : 
				userFriendlyName = Utils.getResourceString("tPermReadPhoneState"); break;
			case Manifest.permission.RECORD_AUDIO : 
				userFriendlyName = Utils.getResourceString("tPermMicrophone"); break;
			case Manifest.permission.PROCESS_OUTGOING_CALLS : 
				userFriendlyName = Utils.getResourceString("tPermProcessOutgoing"); break;
			case Manifest.permission.READ_EXTERNAL_STORAGE : 
				userFriendlyName = Utils.getResourceString("tPermReadExternalStorage"); break;
			default :
				// Unlisted platform permissions show their bare name, for example
				// "android.permission.SEND_SMS" becomes "SEND_SMS". Names without this prefix
				// yield an empty string.
				final String matchString = "android.permission.";
				if (androidPermission.contains(matchString)){
					userFriendlyName = androidPermission.replace(matchString, "");
				}
				break;
		}    	
    	return userFriendlyName;
    }
}
