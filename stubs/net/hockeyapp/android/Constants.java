package net.hockeyapp.android;

import android.content.Context;

/**
 * Stand-in for the HockeySDK crash reporter (not served): where crash files are kept.
 */
public class Constants
{
	/** Folder of the crash reports and native dump files. */
	public static String FILES_PATH = null;

	public static void loadFromContext(Context context) {
		if (context != null && context.getFilesDir() != null)
			FILES_PATH = context.getFilesDir().getAbsolutePath();
	}
}
