package net.hockeyapp.android;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the HockeySDK update checker (not served; its distribution server is not
 * reachable): registration is kept, no newer build is ever found.
 */
public class UpdateManager
{
	private static WeakReference<Activity> sActivity;
	private static String sAppId;

	public static void register(Activity activity, String appId) {
		sActivity = new WeakReference<Activity>(activity);
		sAppId = appId;
		android.util.Log.d("UpdateManager", "Update checks registered for " + appId);
	}

	public static void unregister() {
		sActivity = null;
		sAppId = null;
	}
}
