// Stand-in for the Rendator SDK: camera capture conditions (app in the foreground, device interactive).
package com.rendator.sdk.android;

public final class VideoCaptureAndroid {

    private static boolean sAppForeground = true;
    private static boolean sDeviceInteractive = true;

    private VideoCaptureAndroid() {
    }

    public static synchronized void setAppFg(boolean foreground) {
        sAppForeground = foreground;
    }

    public static synchronized void setDeviceInteractive(boolean interactive) {
        sDeviceInteractive = interactive;
    }

    static synchronized boolean canCapture() {
        return sAppForeground && sDeviceInteractive;
    }
}
