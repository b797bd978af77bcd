package com.nordanix.plugins.anotificationmanager;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Fetches a server notification file and schedules what it holds. The file is plain UTF-8 text:
 * the message on the first line, the link on the second (may be empty) and an image URL on the
 * third (optional).
 */
public class DownloaderService extends IntentService {

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    public DownloaderService() {
        super(DownloaderService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra("dataURL");
        String time = intent.getStringExtra("dataTime");
        if (time == null) {
            // the repeating server check shows what it finds now
            time = Long.toString(System.currentTimeMillis());
        }
        try {
            // split drops trailing empty entries, so "msg\n\n" gives one line and link falls back
            // to "". A file of blank lines gives no entries, lines[0] throws, and the catch below
            // drops it.
            String[] lines = read(url).split("\r?\n");
            String message = lines[0].trim();
            if (TextUtils.isEmpty(message)) {
                throw new IOException("no message in " + url);
            }
            String link = lines.length > 1 ? lines[1].trim() : "";
            if (lines.length > 2 && !TextUtils.isEmpty(lines[2].trim())) {
                // The image path is resolved against the file's URL, so a plain "img.png" comes
                // from the same directory.
                InputStream in = new URL(new URL(url), lines[2].trim()).openStream();
                try {
                    // The image is named after time, so a second image for the same time
                    // overwrites the first.
                    OutputStream out = new FileOutputStream(ANotificationManager.getAbsolutePathForFileName(this, time));
                    try {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            }
            // A non-numeric dataTime throws here. By then any image has already been saved.
            new NotificationScheduler(this).scheduleNotification(Long.parseLong(time), message, link,
                    ANotificationManager.NOTIFICATION_SOURCE_S3);
            // logged as the game's own notifications are, so that clearing and disabling cancel it
            ANotificationManager.logScheduledNotification(this, Long.parseLong(time), message, link, ANotificationManager.NOTIFICATION_SOURCE_S3);
        } catch (IOException | RuntimeException e) {
            // A failure drops only this notification. Later intents are still handled.
            mLog.warn("Dropping notification " + intent.getStringExtra("dataNotificationId") + " from " + url, e);
        }
    }

    /**
     * readLine strips "\r\n" as well as "\n", so the text comes back with plain "\n" endings.
     */
    private static String read(String url) throws IOException {
        StringBuilder text = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
        try {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line).append('\n');
            }
        } finally {
            reader.close();
        }
        return text.toString();
    }
}
