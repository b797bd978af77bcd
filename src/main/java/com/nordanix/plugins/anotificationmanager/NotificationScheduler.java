/*
 * Manages two kinds of AlarmManager alarms. Each notification gets a one-shot broadcast alarm
 * keyed by its time. One repeating alarm starts DownloaderService to fetch the server file. The
 * cancel methods rebuild a matching PendingIntent with FLAG_NO_CREATE, so they do nothing when no
 * such alarm exists.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Sets and cancels the alarms behind local notifications and the repeating server check.
 */
public class NotificationScheduler {

    private static final String SERVER_CHECK_ID = "check";
    private static final String LEGACY_CHECK_ACTION = "CHECK_SERVER_NOTIFICATIONS";

    private final Context mContext;
    private final AlarmManager mAlarmManager;

    public NotificationScheduler(Context context) {
        // Keeps the application context, so the scheduler holds no activity.
        mContext = context.getApplicationContext();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * PendingIntent matching compares data but not extras. The URI therefore keeps alarms for
     * different times apart even when their truncated int request codes collide, and two
     * notifications at the same millisecond share one alarm.
     */
    private Intent notificationIntent(long millisFromEpoch) {
        // the time is the notification's identity: the request code and the data carry it
        return new Intent(mContext, NotificationAlarmReceiver.class).setData(Uri.parse("notification:" + millisFromEpoch));
    }

    /**
     * Action and request code 0 identify the service alarm, and extras do not count for matching.
     * That lets the cancel methods pass a null url.
     */
    private PendingIntent serviceIntent(String action, String url, int flags) {
        Intent intent = new Intent(mContext, DownloaderService.class).setAction(action);
        if (url != null) {
            intent.putExtra("dataNotificationId", SERVER_CHECK_ID).putExtra("dataURL", url);
        }
        return PendingIntent.getService(mContext, 0, intent, flags);
    }

    public void scheduleNotification(long millisFromEpoch, String message, String uri, String source) {
        Intent intent = notificationIntent(millisFromEpoch).putExtra("time", millisFromEpoch)
                .putExtra("message", message).putExtra("uri", uri).putExtra("source", source);
        // FLAG_UPDATE_CURRENT replaces the extras of an alarm already set for this time.
        // RTC_WAKEUP fires even while the device sleeps.
        mAlarmManager.set(AlarmManager.RTC_WAKEUP, millisFromEpoch,
                PendingIntent.getBroadcast(mContext, (int) millisFromEpoch, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public void cancelNotification(long millisFromEpoch) {
        // Must rebuild the same request code and data as scheduleNotification, or the lookup finds
        // nothing.
        cancel(PendingIntent.getBroadcast(mContext, (int) millisFromEpoch, notificationIntent(millisFromEpoch), PendingIntent.FLAG_NO_CREATE));
    }

    /**
     * Every 12 hours DownloaderService fetches the server's notification file ("-debug" variant
     * when logging).
     */
    public void scheduleServerChecks(boolean logging) {
        // The file URL depends on the package name, the stored build type and the logging flag.
        String url = ANotificationManager.getNotificationFileURL(mContext.getPackageName(),
                ANotificationManager.getSharedPreferences(mContext).getString(ANotificationManager.SHAREDPREF_KEY_BUILD_TYPE, null),
                SERVER_CHECK_ID, logging);
        PendingIntent operation = serviceIntent("READ_FROM_NOTIFICATION_ID", url, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first check runs half a day from now, then about every half day. Inexact timing lets
        // the system batch the alarms.
        mAlarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_DAY,
                AlarmManager.INTERVAL_HALF_DAY, operation);
    }

    public void cancelServerChecks() {
        cancel(serviceIntent("READ_FROM_NOTIFICATION_ID", null, PendingIntent.FLAG_NO_CREATE));
    }

    /**
     * Older versions checked through the service with their own action.
     */
    public void cancelLegacyChecks() {
        cancel(serviceIntent(LEGACY_CHECK_ACTION, null, PendingIntent.FLAG_NO_CREATE));
    }

    /**
     * Cancels both the alarm and the PendingIntent, so a later FLAG_NO_CREATE lookup returns null.
     */
    private void cancel(PendingIntent operation) {
        if (operation != null) {
            mAlarmManager.cancel(operation);
            operation.cancel();
        }
    }
}
