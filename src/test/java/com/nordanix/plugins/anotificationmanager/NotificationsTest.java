/*
 * Exercises the notification plugin under Robolectric by calling ANotificationManager.init with
 * the shared property map and a token collector, then driving scheduling, display, clearing,
 * server downloads and push registration through its static calls. Results are read from the
 * shadow alarm manager, the shadow notification manager and the plugin's shared preferences. In
 * those preferences, "LOG" holds scheduled entries as "time|message|uri|source;" records, and the
 * tests check that it stays in step with the alarms. Static plugin state such as the enabled flag,
 * foreground state and ADM flag is set back by the tests that change it.
 */
package com.nordanix.plugins.anotificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.nordanix.example.UnityHostExample;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.velbetor.UnityMessages;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Receives every registration token the plugin hands to the callback given in init; the ADM
     * handler test counts its entries to see which registrations were reported.
     */
    private final List<String> tokens = new ArrayList<>();
    /**
     * Properties passed to every init; the "qa" build type set in setUp shows up both in the
     * preferences and in the download folder name.
     */
    private final Map<String, String> properties = new HashMap<>();
    private Application app;
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = app.getSystemService(NotificationManager.class);
        // Resets the private static time of the last shown notification so the throttle starts
        // fresh, because static fields can outlive a single test and an earlier test's
        // notification could otherwise suppress one here.
        Field last = ANotificationManager.class.getDeclaredField("sLastNotificationTimestamp");
        last.setAccessible(true);
        last.set(null, 0L);
        properties.put("PLAYGAMES_APPID", "42");
        properties.put("BUILD_TYPE", "qa");
    }

    /**
     * Initialises with debug off and collects registration tokens into the list.
     */
    private void init() {
        ANotificationManager.init(app, false, properties, tokens::add);
    }

    private SharedPreferences prefs() {
        return ANotificationManager.getSharedPreferences(app);
    }

    /**
     * Returns the first scheduled alarm whose trigger time equals the given value, or null;
     * notification times double as alarm trigger times, so this finds the alarm for a given
     * notification.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmAt(long time) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.triggerAtTime == time) {
                return alarm;
            }
        }
        return null;
    }

    /**
     * Reports whether the first repeating alarm with a half-day interval carries the server-check
     * action; with no such alarm it returns false, which is how the disabled cases are checked.
     */
    private boolean serverChecksScheduled() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.interval == AlarmManager.INTERVAL_HALF_DAY) {
                return "READ_FROM_NOTIFICATION_ID".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
            }
        }
        return false;
    }

    @Test
    public void initWritesPreferencesClearsTheTrayAndSchedulesServerChecks() {
        // Puts a notification in the tray first so the size check below proves that init emptied
        // it.
        notifications.notify(1, new Notification());
        init();
        assertEquals("qa", prefs().getString("BUILD_TYPE", null));
        // With no ignore-in-foreground property given, init stores "gpns" as the default list.
        assertEquals("gpns", prefs().getString("sources-ignore-in-foreground", null));
        // Debug is off here, so no DEBUG key is written at all.
        assertFalse(prefs().contains("DEBUG"));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(serverChecksScheduled());
        // Takes the first scheduled alarm, which is expected to be the server check since nothing
        // else is scheduled yet.
        String url = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent().getStringExtra("dataURL");
        assertEquals("https://pushfiles.example/PushNotifications2.0/com.nordanix.football-qa/check.txt", url);

        // Disabling cancels the check, and the following init must not schedule it again, so the
        // disabled state survives a re-init until setEnabled(true).
        ANotificationManager.setEnabled(false);
        assertFalse(serverChecksScheduled());
        init();
        assertFalse(serverChecksScheduled());
        ANotificationManager.setEnabled(true);
        assertTrue(serverChecksScheduled());
    }

    @Test
    public void scheduledNotificationSetsAnAlarmThatShowsItWithBigText() {
        init();
        long now = System.currentTimeMillis();
        // With now = 1000 the trigger time lands between 31000 and 31999, which is the range
        // checked below.
        ANotificationManager.scheduleNotificationSecFromNow(30, "Kick-off", "nordanixfootball://m");
        String log = prefs().getString("LOG", "");
        long time = Long.parseLong(log.substring(0, log.indexOf('|')));
        assertTrue(time >= now + 30000 && time < now + 31000);
        assertEquals(time + "|Kick-off|nordanixfootball://m|game;", log);

        // Robolectric does not fire alarms by itself, so the saved intent is handed to the
        // receiver directly.
        Intent fired = shadowOf(alarmAt(time).operation).getSavedIntent();
        new NotificationAlarmReceiver().onReceive(app, fired);

        // The notification id is the trigger time cast to int.
        Notification shown = shadowOf(notifications).getNotification((int) time);
        // No title is passed when scheduling, yet the shown notification has one.
        assertEquals("Football", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kick-off", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Kick-off", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("nordanixfootball://m", shadowOf(shown.contentIntent).getSavedIntent().getDataString());
        // Showing the only entry removes the LOG key entirely rather than leaving an empty string.
        assertNull(prefs().getString("LOG", null));
    }

    @Test
    public void downloadedImageIsShownAsBigPictureOnce() throws Exception {
        init();
        long time = System.currentTimeMillis();
        // The image is looked up by the notification time written as a decimal string, so it is
        // stored under that name before display.
        File image = new File(ANotificationManager.getAbsolutePathForFileName(app, Long.toString(time)));
        try (FileOutputStream out = new FileOutputStream(image)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // A null uri and the "s3" source; the picture is taken from the file prepared above.
        ANotificationManager.displayNotification(app, time, "Look", null, "s3");
        Notification shown = shadowOf(notifications).getNotification((int) time);
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
        // The file is deleted once used, so the picture appears only with this notification.
        assertFalse(image.exists());
        // no link: the game itself opens
        assertEquals(app.getPackageName(), shadowOf(shown.contentIntent).getSavedIntent().getPackage());
    }

    @Test
    public void clearingCancelsOnlyTheGivenSourceAndEverythingWhenDisabled() {
        init();
        // Seeds entries from two sources, but only the "game" one at time 100 gets an alarm.
        prefs().edit().putString("LOG", "100|a|null|game;200|b|null|s3;").commit();
        new NotificationScheduler(app).scheduleNotification(100, "a", null, "game");
        // The no-argument clear removes only "game" entries and their alarms, leaving the "s3"
        // record.
        ANotificationManager.clearScheduledNotifications();
        assertEquals("200|b|null|s3;", prefs().getString("LOG", null));
        assertNull(alarmAt(100));
        // The message contains both record separators; after clearing, LOG is back to the single
        // "s3" record, so this entry leaves no fragments behind.
        ANotificationManager.scheduleNotificationMillisFromEpoch(300, "Goal; 2|1", null);
        ANotificationManager.clearScheduledNotifications();
        assertNull(alarmAt(300));
        assertEquals("200|b|null|s3;", prefs().getString("LOG", null));

        // With a record that has no fields at its head, clearing "s3" leaves the whole string as
        // it was.
        prefs().edit().putString("LOG", "oops;200|b|null|s3;").commit();
        ANotificationManager.clearScheduledNotifications("s3");
        assertEquals("oops;200|b|null|s3;", prefs().getString("LOG", null));

        prefs().edit().putString("LOG", "200|b|null|s3;").commit();
        // Disabling drops the whole log, and scheduling while disabled writes nothing; the flag is
        // set back at the end for the other tests.
        ANotificationManager.setEnabled(false);
        assertNull(prefs().getString("LOG", null));
        ANotificationManager.scheduleNotificationSecFromNow(5, "ignored", null);
        assertNull(prefs().getString("LOG", null));
        ANotificationManager.setEnabled(true);
    }

    @Test
    public void foregroundSourcesOldServerNotificationsAndTheThrottleDropNotifications() {
        // Sources in this list are separated by '|'.
        properties.put("ANOTIFICATIONMANAGER_SOURCES_IGNORE_IN_FOREGROUND", "gpns|ADM");
        init();
        long now = System.currentTimeMillis();
        // Right after init the game counts as in the foreground, so the ADM message is dropped.
        ANotificationManager.displayNotification(app, now, "in foreground", null, "ADM");
        // A thirteen-hour-old server notification is dropped even though its source is not
        // ignored.
        ANotificationManager.displayNotification(app, now - 13 * 3600 * 1000L, "old", null, "s3");
        assertEquals(0, shadowOf(notifications).size());
        // Once paused, the ADM message shows; the "game" one follows 1 ms later, inside the
        // throttle window, so only one notification remains.
        ANotificationManager.onPause();
        ANotificationManager.displayNotification(app, now + 1, "in background", null, "ADM");
        ANotificationManager.displayNotification(app, now + 2, "within 20 s", null, "game");
        assertEquals(1, shadowOf(notifications).size());
        // Restores the foreground state for the tests that follow.
        ANotificationManager.onResume();
    }

    @Test
    public void serverNotificationIsFetchedSavedAndScheduled() throws Exception {
        init();
        long due = System.currentTimeMillis() + 5000;
        // Scheduling by file name starts the download service with the name plus ".txt" under the
        // build's folder.
        ANotificationManager.scheduleNotificationMillisFromEpoch("welcome", due);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("https://pushfiles.example/PushNotifications2.0/com.nordanix.football-qa/welcome.txt", download.getStringExtra("dataURL"));
        // The local server is expected to answer for "welcome.txt" and not for "missing.txt".
        HttpServer server = UnityHostExample.serveNotificationFiles(app);
        try {
            String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            // onHandleIntent is called directly so each download runs to completion before the
            // assertions.
            DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
            // putExtra changes the same intent, so later calls reuse whichever URL was set last.
            service.onHandleIntent(download.putExtra("dataURL", root + "missing.txt"));
            assertNull(alarmAt(due));
            // A successful download yields an alarm with message, uri and source "s3", an image
            // file named after the due time, and a matching LOG record.
            service.onHandleIntent(download.putExtra("dataURL", root + "welcome.txt"));
            Intent fired = shadowOf(alarmAt(due).operation).getSavedIntent();
            assertEquals("Welcome to the cup!", fired.getStringExtra("message"));
            assertEquals("nordanixfootball://cup", fired.getStringExtra("uri"));
            assertEquals("s3", fired.getStringExtra("source"));
            assertTrue(new File(ANotificationManager.getAbsolutePathForFileName(app, Long.toString(due))).length() > 0);
            assertEquals(due + "|Welcome to the cup!|nordanixfootball://cup|s3;", prefs().getString("LOG", null));

            ANotificationManager.clearScheduledNotifications("s3");
            assertNull(alarmAt(due));
            // The intent still points at "welcome.txt", so this schedules the notification again;
            // disabling must then remove both the alarm and the log.
            service.onHandleIntent(download);
            ANotificationManager.setEnabled(false);
            assertNull(alarmAt(due));
            assertNull(prefs().getString("LOG", null));
            ANotificationManager.setEnabled(true);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void registrationGoesToGcmOnAGoogleDeviceAndToAdmOnAnAmazonOne() throws Exception {
        // UnityMessages captures the text sent to Unity and is closed by the try block.
        try (UnityMessages unity = new UnityMessages()) {
            ANotificationManager.init(app, false, properties, new UnityANotificationManagerCallbacks("Push"));
            // a Google device has no ADM library, so init's probe finds none there
            ANotificationManager.sAdmFound = false;
            ANotificationManager.registerWithMessageService();
            // Registration completes on another thread, so the test waits for Unity to receive
            // text.
            UnityHostExample.await(() -> !unity.text().isEmpty());
            // The token must be 36 characters of hex digits and dashes, the shape of a UUID.
            assertTrue(unity.text(), unity.text().matches("UnitySendMessage Push\\.OnRegistered\\([0-9a-f-]{36}\\)\\s*"));
        } finally {
            // Restores the flag for later tests even if an assertion fails.
            ANotificationManager.sAdmFound = true;
        }
        // An Amazon manufacturer with a Unity activity running sends registration to ADM via a
        // started service.
        ShadowBuild.setManufacturer("Amazon");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        ANotificationManager.registerWithMessageService();
        Intent[] started = new Intent[1];
        UnityHostExample.await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // Clears the activity so the next registration runs with none.
        UnityPlayer.currentActivity = null;
        assertEquals("com.amazon.device.messaging.intent.REGISTRATION", started[0].getAction());
        // with no Unity activity yet the failure is logged, in a development build
        ANotificationManager.init(app, true, properties, tokens::add);
        ANotificationManager.registerWithMessageService();
        // Matches the plugin's log tag and the exact failure message.
        BooleanSupplier failureLogged = () -> ShadowLog.getLogsForTag("ateam.anotificationmanager.ANotificationManager").stream()
                .anyMatch(log -> log.msg.equals("Failed to register with ADM"));
        UnityHostExample.await(failureLogged);
        assertTrue(failureLogged.getAsBoolean());
    }

    @Test
    public void admHandlerRegistersUnregistersAndShowsMessages() {
        init();
        ADMHandler handler = Robolectric.buildService(ADMHandler.class).create().get();
        // Clears the static registration id so the first onRegistered counts as new.
        ADMHandler.setRegistrationId("");
        handler.onRegistered("id-1");
        // Registering the same id twice reports one token; after onUnregistered the same id is
        // reported again.
        handler.onRegistered("id-1");
        assertEquals(1, tokens.size());
        handler.onUnregistered("id-1");
        handler.onRegistered("id-1");
        assertEquals(2, tokens.size());

        // A message without text shows nothing.
        handler.onMessage(new Intent().putExtra("time", 7L));
        assertEquals(0, shadowOf(notifications).size());
        handler.onMessage(new Intent().putExtra("message", "Cup final").putExtra("time", 7L).putExtra("link", "nordanixfootball://final"));
        // Display is posted to the main looper, so idling runs it; the id is the "time" extra, 7.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cup final", shadowOf(notifications).getNotification(7).extras.getString(Notification.EXTRA_TEXT));
    }
}
