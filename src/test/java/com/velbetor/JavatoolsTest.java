/*
 * Robolectric tests for the Unity-facing tools, run against a live UnityPlayerActivity. They cover
 * UnityVelbeTor start-up with properties and run-count migration, property loading and merging,
 * device quality and network type, and the alert, exit and notification dialogs. They also cover
 * strings, toasts and progress, overlay and full-screen web views, and copying internal data out
 * and back. Callbacks are checked through the UnitySendMessage text captured by UnityMessages,
 * where a dialog result arrives as a DialogInterface button value and a cancel arrives as -2.
 * Main-looper work is drained with idle() before asserting, and the scheduler hook and the static
 * current activity are reset after each test.
 */
package com.velbetor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.nordanix.example.UnityHostExample;
import com.nordanix.plugins.velbetor.UnityVelbeTor;
import com.nordanix.plugins.velbetor.WebActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class JavatoolsTest {

    private UnityPlayerActivity activity;
    private Context context;
    private UnityMessages unity;

    @Before
    public void setUp() {
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        // setup() runs the full activity lifecycle, so the tools find a resumed activity.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        context = activity.getApplicationContext();
        unity = new UnityMessages();
    }

    @After
    public void tearDown() {
        unity.close();
        RxJavaHooks.reset();
        // Clears the static activity so later tests do not reach this one.
        UnityPlayer.currentActivity = null;
    }

    /**
     * Runs everything posted to the main looper, such as dialog creation and view changes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Presses a button on the most recent dialog, then drains the callbacks the press posts.
     */
    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void startUpReadsPropertiesMigratesCountsAndStartsTheIntegrityCheck() throws Exception {
        Properties properties = new Properties();
        // The padded value checks that start-up trims property values.
        properties.setProperty("AUC_INTEGRITY_GAME_OBJECT", " Checks ");
        properties.setProperty("AUC_INTEGRITY_CALLBACK", "OnChecked");
        UnityHostExample.writeProperties(context, properties);
        // Counts kept under the older preferences name, which start-up moves across.
        context.getSharedPreferences("ajt", 0).edit().putInt("runcount", 5).putInt("runcount-1", 2).commit();
        // An existing per-version count, which start-up keeps instead of overwriting with 2.
        context.getSharedPreferences("glushared", 0).edit().putInt("run-count-1", 9).commit();

        UnityVelbeTor tools = new UnityVelbeTor(false);

        // Properties come back flattened as key, value, key, value, with " Checks " trimmed to
        // "Checks".
        assertArrayEquals(new String[] { "AUC_INTEGRITY_CALLBACK", "OnChecked", "AUC_INTEGRITY_GAME_OBJECT", "Checks" },
                tools.util.getProperties());
        // The total run count of 5 is taken over from the old preferences.
        assertEquals(5, tools.playerInfo.getRunCount());
        // an existing count is kept
        assertEquals(9, tools.playerInfo.getRunCountThisVersion());
        // The old key is removed after migration.
        assertFalse(context.getSharedPreferences("ajt", 0).contains("runcount"));
        // Construction starts the integrity check and sends its result to the object and callback
        // named in the properties.
        assertTrue(unity.text(), unity.text().contains("UnitySendMessage Checks.OnChecked("));
        assertEquals("com.nordanix.football", tools.gameInfo.getPackageName());
        assertEquals(1, tools.gameInfo.getVersionCode());
        tools.playerInfo.setLifetimeValue(250);
        // The lifetime value is stored as a long in the shared preferences.
        assertEquals(250, context.getSharedPreferences("glushared", 0).getLong("lifetime-value-cents", 0));
    }

    @Test
    public void laterPropertySourcesOverrideEarlierOnesAndBrokenOnesAreSkipped() throws Exception {
        File broken = new File(context.getFilesDir(), "broken.dat");
        // Three raw bytes stand in for a file that does not hold valid properties.
        java.nio.file.Files.write(broken.toPath(), new byte[] { 1, 2, 3 });
        File good = new File(context.getFilesDir(), "properties-1.dat");
        Properties properties = new Properties();
        properties.setProperty("A", "2 ");
        UnityHostExample.writeProperties(context, properties);

        Properties first = new Properties();
        first.setProperty("A", "1");
        first.setProperty("B", "b");
        // Later sources override earlier ones. Inside loadMerged, the broken file and the missing
        // /none are skipped and the good file's A="2 " wins over first's A="1", while B comes from
        // first.
        Properties merged = PropertiesLoader.mergeProperties(Arrays.asList(first,
                PropertiesLoader.loadMerged(context, Arrays.asList(Uri.fromFile(broken), Uri.fromFile(new File("/none")), Uri.fromFile(good)))));
        Map<String, String> map = new HashMap<>();
        map.put("A", merged.getProperty("A"));
        map.put("B", merged.getProperty("B"));
        map.put("C", null);
        // Trimming turns "2 " into "2" and drops keys whose value is null.
        Map<String, String> trimmed = PropertiesLoader.trimValues(map);
        assertEquals("2", trimmed.get("A"));
        assertEquals("b", trimmed.get("B"));
        assertFalse(trimmed.containsKey("C"));
        // This res URI yields no stream.
        assertNull(PropertiesLoader.openStream(context, Uri.parse("res:///raw/properties")));
        try {
            // The http scheme is refused with IllegalArgumentException.
            PropertiesLoader.openStream(context, Uri.parse("http://127.0.0.1/p"));
            throw new AssertionError("http accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void deviceQualityRatesCpuAndScreenAndFlagsTheFallback() {
        DeviceInfo info = new DeviceInfo(() -> activity);
        // The result is "level,flag". For this manufacturer and board, 8 cores at 1920x1080 rate
        // 2, 2 cores rate 1, and a 480x320 screen rates 0.
        assertEquals("2,true", info.getDeviceQualityAsString("acme", "msm", 8, 1920, 1080));
        assertEquals("1,true", info.getDeviceQualityAsString("acme", "msm", 2, 1920, 1080));
        assertEquals("0,true", info.getDeviceQualityAsString("acme", "msm", 8, 480, 320));
        // The other manufacturer and board pair gives level 0 with the flag false.
        assertEquals("0,false", info.getDeviceQualityAsString("google", "ranchu", 8, 1920, 1080));
        // getDeviceQuality on the real screen size matches DeviceQuality.evaluate on the same
        // values.
        assertEquals(DeviceQuality.evaluate("acme", "msm", 8, new Point(info.getScreenWidth(), info.getScreenHeight())).level,
                info.getDeviceQuality("acme", "msm", 8, info.getScreenWidth(), info.getScreenHeight()).level);
        // In this environment there is no advertising id and the device is not rooted.
        assertEquals("", info.getAdvertisingId());
        assertFalse(info.isDeviceRooted());
    }

    @Test
    public void networkTypeMapsMobileWifiAndOthers() {
        WebLauncher launcher = new WebLauncher(() -> activity);
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Pairs of connection type and expected code: mobile is 1, wifi is 2 and ethernet is 3.
        int[][] cases = { { ConnectivityManager.TYPE_MOBILE, 1 }, { ConnectivityManager.TYPE_WIFI, 2 }, { ConnectivityManager.TYPE_ETHERNET, 3 } };
        for (int[] c : cases) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, c[0], 0, true, NetworkInfo.State.CONNECTED));
            assertEquals(c[1], launcher.getNetworkType());
        }
        // With no active network, reachability is 0.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, new WebViewManager(() -> activity, launcher).getNetworkReachability());
    }

    @Test
    public void alertSendsTheChosenButtonToUnityWithEachLabelOnItsButton() {
        UiBridge ui = new UiBridge(new UiController(() -> activity, () -> { }, 100, 100));
        // Each label must land on its own button: "Later" on neutral and "No" on negative.
        ui.showAlert("Dialogs", "OnAlert", "T", "M", "Yes", "Later", "No");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The neutral button sends -3 to OnAlert.
        click(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(unity.text().contains("Dialogs.OnAlert(-3)"));
        ui.showAlert("Dialogs", "OnCancel", "T", "M", "Yes", null, null);
        idle();
        // Cancelling the dialog sends -2, the same as the negative button.
        ShadowAlertDialog.getLatestDialog().cancel();
        idle();
        assertTrue(unity.text().contains("Dialogs.OnCancel(-2)"));
    }

    @Test
    public void exitPromptExitsOnConfirmAndReportsOtherwise() {
        boolean[] exited = new boolean[1];
        UiBridge ui = new UiBridge(new UiController(() -> activity, () -> exited[0] = true, 100, 100));
        ui.showExitPrompt("Dialogs", "OnExit");
        idle();
        assertEquals("Exit", ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The negative button reports -2 and does not exit.
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(unity.text().contains("Dialogs.OnExit(-2)"));
        assertFalse(exited[0]);
        ui.showExitPrompt("Dialogs", "OnExit");
        idle();
        // The positive button runs the exit callback and sends nothing to Unity.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(exited[0]);
        assertFalse(unity.text().contains("OnExit(-1)"));

        ui.showNotificationPrompt("Dialogs", "OnNotify");
        idle();
        // The notification prompt's positive button reports -1.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(unity.text().contains("Dialogs.OnNotify(-1)"));
    }

    @Test
    public void stringsToastAndProgress() {
        UiController controller = new UiController(() -> activity, () -> { }, 100, 100);
        UiBridge ui = new UiBridge(controller);
        // Strings are looked up by resource name. A missing string gives null, and a missing array
        // gives an empty array despite the argument passed.
        assertEquals("Cancel", ui.getString("exit_prompt_button_cancel", new String[0]));
        assertNull(ui.getString("no_such_string", new String[0]));
        assertEquals(0, ui.getStringArray("no_such_array", new String[] { "x" }).length);
        ui.showToast("hi");
        ui.startIndeterminateProgress(0);
        // The toast and the progress bar are applied only once the main looper runs.
        idle();
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        View bar = controller.progressBar.get();
        // While progress runs, the bar is attached to the view hierarchy.
        assertTrue(bar.getParent() != null);
        ui.stopIndeterminateProgress();
        idle();
        // Stopping detaches the bar and clears the controller's reference.
        assertNull(controller.progressBar.get());
        assertNull(bar.getParent());
    }

    @Test
    public void overlayAndFullScreenWebViews() {
        WebViewManager internet = new WebViewManager(() -> activity, new WebLauncher(() -> activity));
        // The overlay reports page loads to the Web object's OnPage callback.
        OverlayWebView overlay = internet.createWebView("Web", "OnPage");
        overlay.loadUrl("http://127.0.0.1/a.html");
        overlay.setVisibility(true);
        idle();
        assertEquals(View.VISIBLE, overlay.webView.getVisibility());
        assertEquals("http://127.0.0.1/a.html", shadowOf(overlay.webView).getLastLoadedUrl());
        // Simulates a finished load, which sends the URL to OnPage.
        shadowOf(overlay.webView).getWebViewClient().onPageFinished(overlay.webView, "http://127.0.0.1/a.html");
        assertTrue(unity.text().contains("Web.OnPage(http://127.0.0.1/a.html)"));
        overlay.destroy();
        idle();
        // destroy() releases the WebView and sets the field to null.
        assertNull(overlay.webView);

        internet.loadWebView("http://127.0.0.1/b.html", "Web", "OnClosed");
        // loadWebView starts WebActivity, which is then built from the started intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        // Back sends "back" to the close callback and finishes the activity.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(unity.text().contains("Web.OnClosed(back)"));
        assertTrue(web.isFinishing());

        AppWebViewClient client = new AppWebViewClient(activity);
        WebView view = new WebView(activity);
        // An https URL stays in the view, while a market: URL is opened as a separate activity
        // with that URI.
        assertFalse(client.shouldOverrideUrlLoading(view, "https://127.0.0.1/c"));
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=x"));
        assertEquals("market://details?id=x", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void debugDataPullAndPushCopyTheInternalFolder() throws Exception {
        File internal = new File(context.getFilesDir(), "save.dat");
        java.nio.file.Files.write(internal.toPath(), "v1".getBytes());
        // The app's external files folder is where internal data is copied to and from.
        DataHandler sync = new InternalDataSync(context, context.getExternalFilesDir(null));
        // Pull copies "v1" out before the internal file changes to "v2".
        sync.pullInternalData();
        java.nio.file.Files.write(internal.toPath(), "v2".getBytes());
        // Push copies the saved folder back, so the internal file reads "v1" again.
        sync.pushInternalData();
        assertEquals("v1", new String(java.nio.file.Files.readAllBytes(internal.toPath())));
    }
}
