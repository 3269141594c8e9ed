/*
 * Posts simple title-and-message notifications through the system NotificationManager. onStartCtrl
 * must run first, because it stores the application context and looks up the manager. Until then,
 * postNotification only logs an error and posts nothing. The controller serves as its own events
 * interface, and its ready and destroy hooks do nothing.
 */
package com.lanvino.common.controller.notifications;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.lanvino.common.controller.IController;
import com.lanvino.common.uicf.RCtrlBase;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;

public class NotificationsController extends RCtrlBase<INotificationsControllerObserver, INotificationsController>
                                    implements INotificationsController {

    private static final String TAG = NotificationsController.class.getSimpleName();

    private NotificationManager mNotificationManager;
    private Context mAppContext;

    public NotificationsController() { }

    @Override
    public INotificationsController getEvents() {
        return this;
    }

    @Override
    public void onStartCtrl(IController aController, Context aContext) {
        // Keeps the application context rather than the context passed in.
        mAppContext = aContext.getApplicationContext();
        mNotificationManager = ((NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Override
    public void onReadyCtrl() {

    }

    @Override
    public void onDestroyCtrl() {

    }

    @Override
    public void postNotification(String title, String message) {
        if (mAppContext == null) {
            Log.e(TAG, "App context is null! Cannot post notification");
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(mAppContext);
            // The small icon is resolved by resource name at run time.
            builder.setSmallIcon(Utils.getResourceDrawableId("ic_stat_notify_registered"));
            builder.setContentTitle(title);
            builder.setContentText(message);
            // Always uses ID 0, so each post replaces the previous notification from this
            // controller instead of adding another.
            mNotificationManager.notify(0, builder.build());
        }
    }
}
