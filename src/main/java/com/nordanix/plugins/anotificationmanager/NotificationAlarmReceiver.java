/*
 * Runs when an alarm set by NotificationScheduler.scheduleNotification fires. It reads back the
 * time, message, uri and source extras and passes them to
 * ANotificationManager.displayNotification.
 */
package com.nordanix.plugins.anotificationmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a notification's alarm and shows it.
 */
public class NotificationAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing time extra becomes 0.
        ANotificationManager.displayNotification(context, intent.getLongExtra("time", 0), intent.getStringExtra("message"),
                intent.getStringExtra("uri"), intent.getStringExtra("source"));
    }
}
