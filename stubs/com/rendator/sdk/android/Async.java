// Stand-in for the Rendator SDK: runs work on the main thread after a delay.
package com.rendator.sdk.android;

import android.os.Handler;
import android.os.Looper;

public final class Async {

    private static Handler sHandler;

    private Async() {
    }

    private static synchronized Handler handler() {
        if (sHandler == null) {
            sHandler = new Handler(Looper.getMainLooper());
        }
        return sHandler;
    }

    public static void postDelayed(Runnable runnable, long delayMs) {
        handler().postDelayed(runnable, delayMs);
    }

    public static void removeCallbacks(Runnable runnable) {
        handler().removeCallbacks(runnable);
    }
}
