/*
 * Android service that keeps a static reference to its running instance and posts or cancels
 * notifications through NotificationManagerCompat. mInstance is set in onCreate and cleared in
 * onDestroy. As a result, getInstance returns null before creation and after destruction, and
 * callers must check it.
 */
package com.lanvino.common.controller.notifications;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;

import com.lanvino.common.util.Log;

public class NotificationService extends Service {

    private static NotificationService mInstance = null;
    private NotificationManagerCompat mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        mNotificationManager = NotificationManagerCompat.from(this);
    }

    @Override
    public void onDestroy() {
        // Removes every notification this app has shown, not only those posted through this
        // service.
        mNotificationManager.cancelAll();
        mInstance = null;
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is used only by starting it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Asks the system to recreate the service if it is killed; the start intent is not read.
        return Service.START_STICKY;
    }

    @Nullable
    public static NotificationService getInstance() {
        return mInstance;
    }

    public void postNotification(int notificaitonId, Notification notification) {
        try {
            mNotificationManager.notify(notificaitonId, notification);
        } catch (Exception e) {
        }
    }

    public void cancelNotification(int notificationId) {
        try {
            mNotificationManager.cancel(notificationId);
        } catch (Exception e) {
            Log.e(NotificationService.class.getSimpleName(), e.getMessage());
        }
    }

    public NotificationManagerCompat getNotificationManager() {
        return mNotificationManager;
    }
}
