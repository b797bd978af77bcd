/*
 * Robolectric tests for GameHost and the bridges that call it. They cover APK integrity checks
 * against a configured MD5 and entry CRCs, signature reports, deep links, game launch and
 * relaunch, zip listing, broadcasts and backup restore. The host is built with a properties map
 * the tests keep changing, an exit callback and a broadcast sink that stores every intent. Tests
 * therefore assert on the captured intents: st3 holds the outcome, n the subject and "data" the
 * details. The IO scheduler is swapped for an immediate one, so checks scheduled on it finish
 * before the assertions run.
 */
package com.velbetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.nordanix.example.UnityHostExample;
import com.nordanix.plugins.velbetor.DeepLinkLauncher;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class GameHostTest {

    /**
     * Intents passed to the host's broadcast sink, in order. event() looks them up by st3.
     */
    private final List<Intent> events = new ArrayList<>();
    private final Map<String, String> properties = new HashMap<>();
    /**
     * A one-element array, so the exit lambda can set it.
     */
    private final boolean[] exited = new boolean[1];
    private Application app;
    private GameHost host;

    @Before
    public void setUp() {
        // Work the host schedules on the IO scheduler runs synchronously on the calling thread.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        app = RuntimeEnvironment.getApplication();
        // The map is passed by reference. Keys put later, as in the Unity-callback test, are seen
        // by calls made after that.
        host = new GameHost(app, null, () -> exited[0] = true, properties, intent -> {
            events.add(intent);
            return null;
        });
    }

    @After
    public void tearDown() {
        // Removes the scheduler hook so it does not leak into other test classes.
        RxJavaHooks.reset();
    }

    private File zip(String... names) throws Exception {
        File file = File.createTempFile("entries", ".zip", app.getCacheDir());
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Each entry's content is its own name, so different entries get different CRCs.
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
        return file;
    }

    /** Whether this process still holds the file open (Linux lists its open files in /proc/self/fd). */
    private static boolean heldOpen(File file) throws IOException {
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                // The fd links resolve to canonical paths, so the file is compared in canonical
                // form.
                if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath())) {
                    return true;
                }
            } catch (IOException closedMeanwhile) {
            }
        }
        return false;
    }

    /**
     * Returns the first captured intent whose st3 equals the given outcome, or null.
     */
    private Intent event(String st3) {
        for (Intent intent : events) {
            if (st3.equals(intent.getStringExtra("st3"))) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void integrityCheckReportsMatchingApkAsCheckOnly() throws Exception {
        File apk = zip("classes.dex");
        app.getApplicationInfo().sourceDir = apk.getPath();
        // The expected MD5 and the classes.dex CRC are both taken from the same file, so every
        // configured check matches.
        properties.put("AUC_APK_MD5", FileChecksums.fileMd5(apk));
        properties.put("AUC_APK_ENTRIES_CRCS", "classes.dex;" + FileChecksums.zipEntryCrcs(apk).get("classes.dex"));

        // single() blocks until the check emits its one result.
        IntegrityVerifier.VerificationResult result = host.verifyIntegrity().toBlocking().single();

        // Two checks were configured, the file MD5 and one entry CRC, and the result holds two
        // entries.
        assertEquals(2, result.entries.size());
        assertEquals(1, events.size());
        Intent check = events.get(0);
        assertEquals("com.nordanix.plugins.astats.LOG_EVENT", check.getAction());
        assertEquals("javatools", check.getStringExtra("st2"));
        assertEquals(FileChecksums.fileMd5(apk), check.getBundleExtra("data").getString("md5-apk"));
        assertTrue(check.getBundleExtra("data").containsKey("duration"));
        // The APK must have been closed once the check finished.
        assertFalse(heldOpen(apk));
        // runs once: a second call hands back the same stream without checking again
        assertTrue(host.verifyIntegrity() == host.verifyIntegrity());
        // Still one event, so the second call did not check again.
        assertEquals(1, events.size());
    }

    @Test
    public void integrityCheckReportsMd5AndCrcMismatchAsCorrupted() throws Exception {
        File apk = zip("lib/a.so", "b.txt");
        app.getApplicationInfo().sourceDir = apk.getPath();
        // The MD5 is wrong, lib/a.so's CRC is set to zeros and b.txt's CRC is correct.
        properties.put("AUC_APK_MD5", "ffff");
        properties.put("AUC_APK_ENTRIES_CRCS", "lib/a.so;00000000|b.txt;" + FileChecksums.zipEntryCrcs(apk).get("b.txt"));

        host.verifyIntegrity();

        Bundle data = event("CORRUPTED").getBundleExtra("data");
        assertEquals("apk", event("CORRUPTED").getStringExtra("n"));
        assertEquals("ffff", data.getString("md5-expected"));
        assertEquals(FileChecksums.fileMd5(apk), data.getString("md5-actual"));
        // A mismatched CRC is reported as its actual value under "crc/" plus the entry's last path
        // segment: lib/a.so gives crc/a.so.
        assertEquals(FileChecksums.zipEntryCrcs(apk).get("lib/a.so"), data.getString("crc/a.so"));
        // Entries that match are not reported.
        assertFalse(data.containsKey("crc/b.txt"));
    }

    @Test
    public void integrityCheckReportsUnreadableFilesAsFailedAndCrashesAsBug() {
        app.getApplicationInfo().sourceDir = "/no/such.apk";
        host.verifyIntegrity();
        // The unreadable file surfaces as a RuntimeException, whose simple class name becomes n.
        // No CORRUPTED event is sent.
        assertEquals("RuntimeException", event("FAILED").getStringExtra("n"));
        assertNull(event("CORRUPTED"));

        // Reported errors become BUG events, with the exception's simple class name as n and its
        // message under "m".
        new ErrorReportHandler(host).reportError(new IllegalStateException("boom"));
        assertEquals("IllegalStateException", event("BUG").getStringExtra("n"));
        assertEquals("boom", event("BUG").getBundleExtra("data").getString("m"));
        // Dots and hyphens both become underscores.
        assertEquals("a_b_c", GameHost.sanitizeName("a.b-c"));
    }

    @Test
    public void integrityResultReachesUnityOnlyWhenObjectAndCallbackAreNamed() {
        app.getApplicationInfo().sourceDir = "/no/such.apk";
        try (UnityMessages unity = new UnityMessages()) {
            new IntegrityBridge(host).startVerification();
            // With neither name set, no result is sent to Unity.
            assertEquals("", unity.text());
            properties.put("AUC_INTEGRITY_GAME_OBJECT", "Checks");
            properties.put("AUC_INTEGRITY_CALLBACK", "OnChecked");
            // The names are read when verification starts, so the keys put just before it take
            // effect.
            new IntegrityBridge(host).startVerification();
            assertTrue(unity.text(), unity.text().startsWith("UnitySendMessage Checks.OnChecked({\"errors\":[\"java.lang.RuntimeException"));
        }
    }

    @Test
    public void signatureCheckReportsCertificateMd5() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 1, 2 }) };
        host.verifySignature();
        // The signature check finishes asynchronously, so the test waits for its event.
        UnityHostExample.await(() -> !events.isEmpty());
        assertEquals("signature", event("CHECK").getStringExtra("n"));
        // The certificate's MD5 is reported as a 32-character string, keyed by the signature's
        // index.
        assertEquals(32, event("CHECK").getBundleExtra("data").getString("md5-signature-0").length());
    }

    @Test
    public void deepLinkIsHandedOutOnce() {
        // Opening DeepLinkLauncher with a VIEW intent stores the URI for the game.
        Robolectric.buildActivity(DeepLinkLauncher.class, new Intent(Intent.ACTION_VIEW, Uri.parse("nordanixfootball://cup"))).create();
        assertEquals("nordanixfootball://cup", new IntegrityBridge(host).consumeLaunchUriString());
        // The bridge and the host share the stored link. The first consume returns it and the
        // second returns null.
        assertNull(host.consumeLaunchUriString());
    }

    @Test
    public void launchGameStartsTheActivityAndFailsForAnUnknownOne() {
        // Robolectric now fails starts of activities that do not resolve, and launchGame reports
        // that as false.
        shadowOf(app).checkActivities(true);
        assertTrue(host.launchGame(app.getPackageName(), UnityPlayerActivity.class.getName()));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(host.launchGame("com.other.game", "com.other.game.Main"));
    }

    @Test
    public void listsZipFilesJoinedWithColonAndNothingForABadZip() throws Exception {
        // The directory entry "dir/" is left out, and file names are joined with ":".
        assertEquals("a.txt:dir/b.txt", new IntegrityBridge(host).listFilesInZip(zip("a.txt", "dir/", "dir/b.txt").getPath()));
        // A zip that cannot be read gives an empty list rather than an error.
        assertEquals(Arrays.asList(), host.listFilesInZip(new File("/no/such.zip")));
    }

    @Test
    public void relaunchSetsTheLaunchAlarmThenExits() {
        long before = System.currentTimeMillis();
        host.relaunchGame(1000);
        // Runs the posted relaunch steps on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // The alarm is due at least 1000 ms after the call and opens UnityPlayerActivity; the exit
        // callback has run by then.
        assertTrue(alarm.triggerAtTime >= before + 1000);
        assertEquals(UnityPlayerActivity.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(exited[0]);
    }

    @Test
    public void broadcastsActionWithData() {
        // The payload travels as the "data" string extra of an intent with the given action.
        host.sendBroadcast("game.PING", "hello");
        assertEquals("game.PING", events.get(0).getAction());
        assertEquals("hello", events.get(0).getStringExtra("data"));
    }

    @Test
    public void restoreFinishedWellMarksDataRestoredAndTellsThePlayer() {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UiController ui = new UiController(() -> activity, () -> { }, 100, 100);
        BackupController backup = new BackupController(app, host, ui);
        // A restore is requested first so the observer's results apply to it.
        backup.requestRestore();
        // A non-zero result leaves the data marked as not restored.
        new BackupRestoreObserver(backup, app.getResources(), app.getPackageName()).restoreFinished(1);
        assertFalse(host.isDataRestored());
        // Result 0 marks the data restored and shows the player a toast once the main looper has
        // run.
        new BackupRestoreObserver(backup, app.getResources(), app.getPackageName()).restoreFinished(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new IntegrityBridge(host).isDataRestored());
        assertNotNull(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
