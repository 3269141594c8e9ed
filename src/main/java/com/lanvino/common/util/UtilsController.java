package com.lanvino.common.util;

import android.content.Context;

/**
 * Entry point that makes the utilities usable: Utils gets the application context (replaced
 * when force is set) and the main thread helper is set up.
 */
public class UtilsController
{
	public static void init(Context context, boolean force) {
		Utils.init(context, force);
		Threading.Initialize(context);
	}
}
