package com.nordanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.nordanix.plugins.velbetor.DeepLinkLauncher;
import com.nordanix.plugins.velbetor.UnityVelbeTor;
import com.nordanix.plugins.velbetor.WebActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.velbetor.OverlayWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Does Unity's part: makes the Unity activity and calls each plug-in's entry points as the game's C#
 * code does, printing what comes back. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Writes the game's properties file, encrypted the way PropertiesLoader.decrypt reads it (its
     * placeholder key and IV), where StoragePaths looks for it.
     */
    public static void writeProperties(Context context, Properties properties) throws Exception {
        byte[] iv = { -5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126 };
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(iv));
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        File file = new File(context.getFilesDir(), "properties-" + versionCode + ".dat");
        try (OutputStream out = new CipherOutputStream(new FileOutputStream(file), cipher)) {
            properties.store(out, null);
        }
    }

    /** Runs the posted UI work, as the main loop of the game would. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // The integrity check runs in place of a background thread, so its result prints in order.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Context context = activity.getApplicationContext();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                System.out.println("event " + intent.getStringExtra("st3") + " " + intent.getStringExtra("n")
                        + " " + intent.getExtras().get("data"));
            }
        }, new IntentFilter("com.nordanix.plugins.astats.LOG_EVENT"));

        Properties properties = new Properties();
        properties.setProperty("AUC_INTEGRITY_GAME_OBJECT", "Integrity");
        properties.setProperty("AUC_INTEGRITY_CALLBACK", "OnIntegrityChecked");
        properties.setProperty("AUC_APK_MD5", "00000000000000000000000000000000");
        writeProperties(context, properties);
        // the installed game's signing certificate, as the device's package manager reports it
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 48, 1, 2, 3 }) };
        context.getSharedPreferences("ajt", 0).edit().putInt("runcount", 7).commit();

        System.out.println("== javatools");
        UnityVelbeTor tools = new UnityVelbeTor(true);
        System.out.println("properties " + Arrays.toString(tools.util.getProperties()));
        System.out.println("deviceInfo country=" + tools.deviceInfo.getDeviceCountry()
                + " language=" + tools.deviceInfo.getDeviceLanguage()
                + " screen=" + tools.deviceInfo.getScreenWidth() + "x" + tools.deviceInfo.getScreenHeight()
                + " sdk=" + tools.deviceInfo.getDeviceSdkVersion()
                + " quality=" + tools.deviceInfo.getDeviceQualityAsString("acme", "msm", 4, 1920, 1080)
                + " rooted=" + tools.deviceInfo.isDeviceRooted()
                + " advertisingId='" + tools.deviceInfo.getAdvertisingId() + "'");
        tools.playerInfo.setLifetimeValue(499);
        System.out.println("playerInfo runCount=" + tools.playerInfo.getRunCount()
                + " thisVersion=" + tools.playerInfo.getRunCountThisVersion()
                + " lifetimeValue=" + tools.playerInfo.getLifetimeValue());
        System.out.println("gameInfo " + tools.gameInfo.getPackageName() + " " + tools.gameInfo.getVersionName()
                + " (" + tools.gameInfo.getVersionCode() + ") files=" + tools.gameInfo.getFilesPath());

        tools.util.verifySignature();
        Thread.sleep(300);
        Robolectric.buildActivity(DeepLinkLauncher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("nordanixfootball://match/42"))).create();
        System.out.println("launch uri " + tools.util.consumeLaunchUriString() + ", then " + tools.util.consumeLaunchUriString());
        System.out.println("launchGame " + tools.util.launchGame(context.getPackageName(), UnityPlayerActivity.class.getName()));
        File zip = new File(context.getCacheDir(), "bundle.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/level1.dat"));
            out.putNextEntry(new ZipEntry("assets/level2.dat"));
        }
        System.out.println("listFilesInZip " + tools.util.listFilesInZip(zip.getPath()));
        tools.util.sendBroadcast("com.nordanix.football.PING", "hello");
        tools.util.relaunchGame(250);
        idle();
        System.out.println("relaunch alarm set=" + (shadowOf(activity.getSystemService(android.app.AlarmManager.class))
                .getNextScheduledAlarm() != null) + ", activity finishing=" + activity.isFinishing());
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        tools.backup.dataChanged();
        tools.backup.requestRestore();
        System.out.println("backup requested, restored=" + tools.util.isDataRestored());
        tools.debugUtil.pullInternalData();
        tools.debugUtil.pushInternalData();
        tools.debugUtil.listAllSignatures();

        System.out.println("ui string " + tools.ui.getString("exit_prompt_title", new String[0])
                + ", missing array " + tools.ui.getStringArray("no_such_array", null).length);
        tools.ui.showAlert("Dialogs", "OnAlert", "Title", "Message", "OK", "Later", "Cancel");
        idle();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        tools.ui.showExitPrompt("Dialogs", "OnExitPrompt");
        idle();
        clickLatest(DialogInterface.BUTTON_NEGATIVE);
        tools.ui.showNotificationPrompt("Dialogs", "OnNotificationPrompt");
        idle();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        tools.ui.showToast("Welcome back");
        tools.ui.startIndeterminateProgress(17);
        tools.ui.stopIndeterminateProgress();
        idle();
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        System.out.println("network reachability " + tools.internet.getNetworkReachability());
        OverlayWebView overlay = tools.internet.createWebView("Web", "OnPageFinished");
        overlay.loadUrl("http://127.0.0.1/overlay.html");
        overlay.setMargins(0, 10, 0, 10);
        overlay.setVisibility(true);
        overlay.evaluateJS("document.title");
        overlay.destroy();
        idle();
        tools.internet.loadWebView("http://127.0.0.1/news.html", "Web", "OnWebClosed");
        Intent started = shadowOf(activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("web activity closed=" + web.isFinishing());
        UnityPlayer.currentActivity = null;
    }

    private static void clickLatest(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
    }
}
