package net.hockeyapp.android;

import android.content.Context;

import java.util.Locale;

/**
 * Stand-in for the HockeySDK locale setup (not served): remembers the locale the crash texts
 * follow.
 */
public class LocaleManager
{
	private static Locale sLocale = Locale.getDefault();

	public static void initialize(Context context) {
		if (context != null)
			sLocale = context.getResources().getConfiguration().locale;
	}
}
