package com.nordanix.plugins.anotificationmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Static facade over scheduling, display and push registration. init must run first, because most
 * methods read sApplicationContext and sScheduler, which only init sets.
 */
public class ANotificationManager {

    private static final XLogger sLog = XLoggerFactory.getXLogger(ANotificationManager.class);

    public interface Callbacks {

        void onRegistered(String token);
    }

    public static final String SHAREDPREF_NAME = "anm";
    public static final String SHAREDPREF_KEY_DEBUG = "DEBUG";
    public static final String SHAREDPREF_KEY_LOG = "LOG";
    public static final String SHAREDPREF_KEY_ENABLED = "ENABLED";
    public static final String SHAREDPREF_KEY_BUILD_TYPE = "BUILD_TYPE";
    public static final String SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND = "sources-ignore-in-foreground";

    public static final String NOTIFICATIONS_ROOT_URL = "https://pushfiles.example/PushNotifications2.0/";
    public static final String NOTIFICATION_IMAGE_EXTENSION = ".image";

    public static final String NOTIFICATION_SOURCE_GAME = "game";
    public static final String NOTIFICATION_SOURCE_S3 = "s3";

    /**
     * Monotonic time in ms (nanoTime / 1e6) of the last shown notification. It starts at 0, so the
     * first notification always passes the throttle check.
     */
    private static long sLastNotificationTimestamp;
    /**
     * Any notification that arrives within 20 s of the last shown one is dropped instead of
     * displayed.
     */
    private static final long IGNORE_NOTIFICATION_TIMEOUT_MS = 20000L;

    private static NotificationScheduler sScheduler;

    private static boolean sDevelopmentBuild;
    private static boolean sInForeground;
    private static Context sApplicationContext;
    private static String sPgsAppId;

    private static Callbacks sCallbacks;

    // Determines if we check for ADM or GCM
    public static boolean sAdmFound = true;

    static public void log(String tag, String text)
    {
        if(isLoggingEnabled())
        {
            Log.d(tag, text);
        }
    }
    static public void log(String tag, String text, Exception e)
    {
        if(isLoggingEnabled())
        {
            Log.w(tag, text, e);
        }
    }
    /**
     * This check touches external storage on every log call, because isLoggingEnabled routes
     * through it.
     */
    static public boolean isDebugMode(boolean bDevelopmentBuild){
        // Debug mode is on for development builds, or when a hidden ".gludebug" file exists in external storage
        return bDevelopmentBuild || new File(Environment.getExternalStorageDirectory(), ".gludebug").exists();
    }

    private static void log(String text) {
        log("ateam.anotificationmanager.ANotificationManager", text);
    }

    private static void log(String text, Exception e) {
        log("ateam.anotificationmanager.ANotificationManager", text, e);
    }

    private static boolean isLoggingEnabled(){
        return isDebugMode(sDevelopmentBuild);
    }

    public static void init(Context context, boolean developmentBuild, Map<String, String> properties, Callbacks callbacks) {
        sLog.entry(context, developmentBuild, properties, callbacks);

        sLog.info("ANotificationManager Version: {}", "2.2.20");

        // This value is only logged and is not used for anything else.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        sLog.debug("ANDROID_ID: {}", androidId);

        sCallbacks = callbacks;
        sDevelopmentBuild = developmentBuild;
        // The application context is kept so the static field does not hold onto an Activity.
        sApplicationContext = context.getApplicationContext();
        sScheduler = new NotificationScheduler(context);
        // The app is assumed to be in the foreground at init, until onPause is called.
        sInForeground = true;
        sPgsAppId = Common.get(properties, "PLAYGAMES_APPID");
        // The default is the single source "gpns". Multiple sources are joined with '|', which is
        // the separator displayNotification splits on.
        String sourcesIgnoreInForeground = Common.get(properties, "ANOTIFICATIONMANAGER_SOURCES_IGNORE_IN_FOREGROUND",
                Common.stringJoin('|', new String[]{"gpns"}));

        // These values are persisted so displayNotification can read them from its own Context
        // even when init has not run in that process.
        SharedPreferences.Editor edit = getSharedPreferences().edit();
        if (sDevelopmentBuild) {
            // Only set it if we Dev/debug build. Remove it otherwise
            edit.putBoolean(SHAREDPREF_KEY_DEBUG, sDevelopmentBuild);
        }else{
            edit.remove(SHAREDPREF_KEY_DEBUG);
        }

        edit.putString(SHAREDPREF_KEY_BUILD_TYPE, Common.get(properties, "BUILD_TYPE"));
        edit.putString(SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND, sourcesIgnoreInForeground);

        edit.apply();

        // Init clears everything already in the tray.
        clearActiveNotifications();

        if (isEnabled()) {
            sScheduler.scheduleServerChecks(isLoggingEnabled());
        }
        else {
            sScheduler.cancelServerChecks();
        }

        // Legacy checks are cancelled whether or not notifications are enabled.
        sScheduler.cancelLegacyChecks();
        
        // ADM is preferred whenever its class is on the classpath. Otherwise registration falls
        // back to GCM.
        try {    
            Class.forName("com.amazon.device.messaging.ADM");
        } catch (ClassNotFoundException e) {
            sAdmFound = false;
        }
    }

    /** 
     * Does the logic to register with the proper service (ADM or GCM)
     */
    public static void registerWithMessageService(){
        sLog.entry();
        // With GCM, registration is skipped silently when PLAYGAMES_APPID is missing or empty.
        if(!sAdmFound){
             final String projectId = sPgsAppId;
             if (!TextUtils.isEmpty(projectId)) {
                 // gcm.register blocks on the network, so it runs off the calling thread. The
                 // callback therefore fires on this background thread.
                 new Thread() {
                     @Override
                     public void run() {
                         GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(sApplicationContext);
                         String token;
                         try {
                             token = gcm.register(projectId);
                             ANotificationManager.onRegistered(token);
                         } catch (IOException e) {
                             log("Failed to register with GCM", e);
                         }
                     }
                 }.start();
             }
        } else {
            new Thread(){
                @Override
                public void run(){
                    // This needs UnityPlayer.currentActivity to be non-null. Any failure here is
                    // caught and logged below.
                    try{
                        ADM admObj = new ADM(UnityPlayer.currentActivity);
                        if (admObj.isSupported())
                        {
                            // A null id means no registration is cached. startRegister then
                            // delivers the id asynchronously, and onRegistered is not called from
                            // here.
                            if (admObj.getRegistrationId() == null) {
                                // initiates registration
                                admObj.startRegister();
                            } else {
                                // Once registration id is cached, use the cached one.
                                ADMHandler.setRegistrationId(admObj.getRegistrationId());  
                                ANotificationManager.onRegistered(admObj.getRegistrationId());
                            }                      
                        } else
                        {
                            log("ADM is NOT supported");
                        }
                    }catch(Exception e){
                        log("Failed to register with ADM", e);
                    }
                }
            }.start(); 
        }
    }

     /** Forces it to register with GCM no matter what */
    public static void registerWithGcm() {
        sLog.entry();
        final String projectId = sPgsAppId;
        if (!TextUtils.isEmpty(projectId)) {
            new Thread() {
                @Override
                public void run() {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(sApplicationContext);
                    try {
                        String token = gcm.register(projectId);
                        ANotificationManager.onRegistered(token);
                    } catch (IOException e) {
                        log("Failed to register with GCM", e);
                    }
                }
            }.start();
        }
    }

    /** Unregister To GCM */
    public static void unregisterWithGcm() {
        sLog.entry();
        String projectId = sPgsAppId;
        if (!TextUtils.isEmpty(projectId)) {
            new Thread() {
                @Override
                public void run() {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(sApplicationContext);
                    try {
                        gcm.unregister();
                    } catch (IOException e) {
                        log("Failed to unregister with GCM", e);
                    }
                }
            }.start();
        }
    }

    /**
     * Given the information, it will smash them together to determine what the proper filename is
     *
     * @param packageName The application's package name
     * @param buildType The build type stored at init
     * @param notificationId The notification ID (used to create the head of the filename)
     * @param isDebug is this the Debug version or not (selects the "-debug" variant of the file)
     *
     * @return A fully formed URL to where the file called "name.txt" should live
     */
    public static String getNotificationFileURL(String packageName, String buildType, String notificationId, Boolean isDebug){
        final String R = "/";     // Makes constructing it easier to read and understand
        return NOTIFICATIONS_ROOT_URL + packageName + "-" + buildType + R + notificationId + ((isDebug) ? "-debug" : "") + ".txt";
    }

    
    static public SharedPreferences getSharedPreferences(Context context)
    {
        return context.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
    }
    static public String getAbsolutePathForFileName(Context context, String name){
        return new File(context.getFilesDir().getAbsolutePath(), name + NOTIFICATION_IMAGE_EXTENSION).getAbsolutePath();
    }
    
    public static void scheduleNotificationSecFromNow(int seconds, String message, String uri) {
        sLog.entry(seconds, message, uri);
        // The multiplication uses 1000L so that large second counts do not overflow int.
        scheduleNotificationMillisFromEpoch(System.currentTimeMillis() + seconds * 1000L, message, uri);
    }

    public static void scheduleNotificationMillisFromEpoch(long millisFromEpoch, String message, String uri) {
        sLog.entry(millisFromEpoch, message, uri);
        // When notifications are disabled, the call is ignored silently and nothing is logged.
        if (isEnabled()) {
            sScheduler.scheduleNotification(millisFromEpoch, message, uri, NOTIFICATION_SOURCE_GAME);
            
            logScheduledNotification(sApplicationContext, millisFromEpoch, message, uri, NOTIFICATION_SOURCE_GAME);
        }
    }

    // Record it as "time|message|uri|source;" so it can be cleared later
    static void logScheduledNotification(Context context, long time, String message, String uri, String source) {
        String rawstr = getSharedPreferences(context).getString(SHAREDPREF_KEY_LOG, "");
        // '|' and ';' in the message and uri are percent-escaped, so they don't split the entry
        // for the clear and display methods.
        rawstr += time + "|" + escapeLogField(message) + "|" + escapeLogField(uri) + "|" + source + ";";
        getSharedPreferences(context).edit().putString(SHAREDPREF_KEY_LOG, rawstr).apply();
    }

    private static String escapeLogField(String field) {
        return String.valueOf(field).replace("%", "%25").replace("|", "%7C").replace(";", "%3B");
    }
    
    public static void clearActiveNotifications(){
        sLog.entry();
        try{
            NotificationManagerCompat.from(sApplicationContext).cancelAll();
        }catch(Exception e){
            sLog.error("Failed to clear active notifications", e);
        }
    }
    
    public static void clearScheduledNotifications() {
        clearScheduledNotifications(NOTIFICATION_SOURCE_GAME);
    }
    
    public static void clearScheduledNotifications(String source) {
        sLog.entry(source);
        try {
            String rawstr = getSharedPreferences().getString(SHAREDPREF_KEY_LOG, null);
            if (rawstr != null) {
                String newstr = "";
                String[] notifications = rawstr.split(";");
    
                // Each entry's time runs up to the first '|'. A malformed entry throws, and the
                // catch below then abandons the whole clear, leaving the log unchanged.
                for (int i = 0; i < notifications.length; i++) {
                    int pipeIdx = notifications[i].indexOf("|");
                    long notificationTime = Long.parseLong(notifications[i].substring(0, pipeIdx));

                    // cancel every notification of this source, or all of them if notifications are disabled
                    if (isEnabled() && !notifications[i].endsWith(source)) {
                        newstr += notifications[i] + ";";
                    }
                    else {
                        sScheduler.cancelNotification(notificationTime);
                    }
                }
    
                SharedPreferences.Editor edit = getSharedPreferences().edit();
                // The key is removed instead of storing an empty string, so the null check above
                // skips the next call.
                if (newstr.equals("")) {
                    edit.remove(SHAREDPREF_KEY_LOG);
                }
                else {
                    edit.putString(SHAREDPREF_KEY_LOG, newstr);
                }
                edit.apply();
            }
        }catch(Exception e){
            sLog.error("Failed to clear scheduled notifications", e);
        }
    }
    
    public static boolean isEnabled() {
        return getSharedPreferences().getBoolean(SHAREDPREF_KEY_ENABLED, true);
    }
    
    public static void setEnabled(boolean enabled) {
        sLog.entry(enabled);
        // XOR is true only when the stored state differs from the requested one. Repeated calls
        // with the same value do nothing beyond the write.
        boolean changed = isEnabled() ^ enabled;
        getSharedPreferences().edit().putBoolean(SHAREDPREF_KEY_ENABLED, enabled).apply();

        // if enabled is false (disable) and there are scheduled notifications, cancel them
        if (changed)
        {
            if (enabled) {
                sScheduler.scheduleServerChecks(isLoggingEnabled());
            }
            else {
                sScheduler.cancelServerChecks();
                clearScheduledNotifications(NOTIFICATION_SOURCE_GAME);
            }
        }
    }

    /**
     * This throws if init has not run, because sApplicationContext would still be null.
     */
    private static SharedPreferences getSharedPreferences(){
        return sApplicationContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * This cannot be exposed as this only makes sense to the aNotificationManager
     * Pulls the string URL passed to be part of the service to get the file from the internets
     *
     * @param idStr This is the name of the notification id (looks up package-buildtype with the id and debug)
     * @param delaySec the number of seconds from now at which the notification is due
     */
    public static void scheduleNotificationSecFromNow(String idStr, int delaySec){
        sLog.entry(idStr, delaySec);
        // The time here is derived, but the 'if enabled' check happens only in this overload, not
        // in the millis one.
        if (isEnabled()) {
        	scheduleNotificationMillisFromEpoch(idStr, System.currentTimeMillis() + delaySec * 1000L);
        }
    }

    /**
     * This cannot be exposed as this only makes sense to the aNotificationManager
     * Pulls the string URL passed to be part of the service to get the file from the internets
     *
     * @param idStr This is the name of the notification id (looks up package-buildtype with the id and debug)
     * @param msec the time in milliseconds since the epoch at which the notification is due (also used as unique file name)
     */
    public static void scheduleNotificationMillisFromEpoch(String idStr, long msec) {
        sLog.entry(idStr, msec);
        Intent in = new Intent(sApplicationContext, DownloaderService.class);
        in.setAction("READ_FROM_NOTIFICATION_ID");
        in.putExtra("dataNotificationId", idStr);
        in.putExtra("dataURL", getNotificationFileURL(sApplicationContext.getPackageName(), getSharedPreferences().getString(SHAREDPREF_KEY_BUILD_TYPE, null), idStr, sDevelopmentBuild));
        // Passed as a string, and reused as the image file name that doDisplayNotification looks
        // up.
        in.putExtra("dataTime", Long.toString(msec));
        sApplicationContext.startService(in);
    }


    public static void displayNotification(Context ctx, final long futureTime, String message, String url, String source){
        log("displayNotification(" + futureTime + ", " + message + ", " + url+ ", " + source + ")");

        // This uses the passed context rather than the static one, so it works when the process
        // was started only by the scheduler.
        final SharedPreferences prefs = getSharedPreferences(ctx);

        final String sourcesIgnoreInForeground = prefs.getString(SHAREDPREF_KEY_SOURCES_IGNORE_IN_FOREGROUND, null);
        final Collection<String> sources = TextUtils.isEmpty(sourcesIgnoreInForeground)
                ? new ArrayList<String>(0)
                : Arrays.asList(sourcesIgnoreInForeground.split("\\|"));

        // S3 notifications scheduled more than 12 h in the past are dropped.
        if (TextUtils.equals(source, NOTIFICATION_SOURCE_S3) && (futureTime < (System.currentTimeMillis() - /*notification older than 12 hours*/12 * 3600 * 1000L))) {
            log("Skipping old server notification");
        } else if (sources.contains(source) && sInForeground) {
            log(String.format("Ignoring '%s' notification, while app is in foreground", source));
        } else {
            long timestamp = System.nanoTime() / 1000000L;
            // The timestamp < last branch covers a clock reset: nanoTime restarts after a reboot,
            // but the stored value does not.
            if ((timestamp < sLastNotificationTimestamp)
                    || (timestamp > (sLastNotificationTimestamp + IGNORE_NOTIFICATION_TIMEOUT_MS))) {
                doDisplayNotification(ctx, futureTime, message, url);
                sLastNotificationTimestamp = timestamp;
            } else {
                log(String.format("Ignoring notification because of a timeout: %.1fs/%.0fs", 0.001 * (timestamp - sLastNotificationTimestamp), IGNORE_NOTIFICATION_TIMEOUT_MS * 0.001));
            }
        }

        // Remove this notification from the stored log
        String rawstr = prefs.getString(SHAREDPREF_KEY_LOG, null);
        if (rawstr != null) {
            String newstr = "";
            String[] notifications = rawstr.split(";");

            for (int i = 0; i < notifications.length; i++) {
                // Do not put it back into the holding pen if it was the one we were working with...
                if (!notifications[i].startsWith(String.valueOf(futureTime))) {
                    newstr += notifications[i] + ";";
                }
            }
            SharedPreferences.Editor edit = getSharedPreferences(ctx).edit();
            if (newstr.equals("")) {
                edit.remove(SHAREDPREF_KEY_LOG);
            }
            else {
                edit.putString(SHAREDPREF_KEY_LOG, newstr);
            }
            edit.apply();
        }
    }

    private static void doDisplayNotification(Context ctx, final long futureTime, String message, String url) {
        int smallIconId = 0;
        try {
            smallIconId = ctx.getResources().getIdentifier("notif_icon", "drawable", ctx.getPackageName());
        } catch (Exception e) {
            log("Error parsing smallIcon!", e);
        }

        Bitmap largeIcon = null;
        try {
            largeIcon = BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier("app_icon", "drawable", ctx.getPackageName()));
        } catch (Exception e) {
            log("Error parsing LargeIcon!", e);
        }

        String app_name = "";
        try {
            app_name = ctx.getString(ctx.getResources().getIdentifier("app_name", "string", ctx.getPackageName()));
        } catch (Exception e) {
            log("Error parsing app_name!", e);
        }

        Intent i;
        if (TextUtils.isEmpty(url))
        {
            i = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        }
        else
        {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

        // Request code 0 with no flags means later notifications reuse any matching PendingIntent
        // instead of replacing its extras.
        PendingIntent intent = PendingIntent.getActivity(ctx, 0, i, 0);

        // Prepare to see if we have an image to display
        Bitmap displayImage = null;
        NotificationCompat.Style style = null;
        File tmpFile = new File(ANotificationManager.getAbsolutePathForFileName(ctx, Long.toString(futureTime)));
        if (tmpFile.exists()) {
            try {
                log("imageURL png was downloaded. Setting up Style");
                displayImage = BitmapFactory.decodeFile(tmpFile.getPath());

                log("imageURL setting notification to bigPicture");

                style = new NotificationCompat.BigPictureStyle().bigPicture(displayImage).setSummaryText(message);
                // The image is deleted after use, so each downloaded picture is shown at most
                // once.
                tmpFile.delete();
            } catch (Exception e) {
                log("Error parsing image!", e);
                displayImage = null;
            }
        } else {
            log("imageURL cannot find file");
        }
        // if we failed to parse out a bitmap, default to BigTextStyle
        if (displayImage == null) {
            // Normal text notification here instead
            style = new NotificationCompat.BigTextStyle().bigText(message);
        }

        // Make the generic style
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx)
                .setSmallIcon(smallIconId)
                .setContentTitle(app_name)
                .setTicker(message)
                .setContentText(message)
                .setWhen(futureTime)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setStyle(style)
                .setContentIntent(intent);

        if (largeIcon != null) {
            nb.setLargeIcon(largeIcon);
        }

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is the time truncated to int, so notifications with equal times
        // replace each other.
        nm.notify((int) futureTime, nb.build());
    }

    public static void onPause(){
        log("onPause()");
        sInForeground = false;
    }

    public static void onResume(){
        log("onResume()");
        sInForeground = true;
    }

    public static void onRegistered(String token) {
        if (sCallbacks != null) {
            sCallbacks.onRegistered(token);
        }
    }

}
