/*
 * Handles the alarm broadcast built by AppHelper.buildReminderPendingIntent and posts the
 * Notification parcelled in its extras under the id those extras also carry.
 */
package com.lanrizo.theorytest.auxiliary;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification that AppHelper.buildReminderPendingIntent carries, when its alarm fires.
 */
public class NotificationPublisher extends BroadcastReceiver {

    /**
     * The sender and this receiver must use these same extra keys, or the lookups below find
     * nothing.
     */
    public static String NOTIFICATION_ID = "notification_id";
    public static String NOTIFICATION = "notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // Without an id extra this falls back to 0, so such notifications replace each other.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(id, notification);
    }
}
