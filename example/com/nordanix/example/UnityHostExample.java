/*
 * Drives the game's Android plug-ins under Robolectric the way a Unity host would, with a single
 * JUnit test that prints each result to standard output. The test creates a Unity activity and
 * seeds device state: an encrypted properties file, the Android id, the signing certificate and a
 * run count. It then calls the entry points of the tools, notifications, stats, in-app purchase
 * and social plug-ins in that order. Helper methods play the outside world: local HTTP servers
 * answer lookups and downloads, a billing service is bound for the store's intent, and dialogs and
 * login screens are clicked or redirected. UI work only runs when idle() drains the main looper,
 * and other threads are waited on with sleeps or await, so most steps call idle() right after
 * acting.
 */
package com.nordanix.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.facebook.GraphServerStandIn;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.android.vending.billing.BillingServiceStandIn;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchase;
import com.nordanix.plugins.anotificationmanager.ADMHandler;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.facebook.FacebookCallbacks;
import com.nordanix.plugins.asocial.facebook.FacebookImpl;
import com.nordanix.plugins.asocial.google.AppInvites;
import com.nordanix.plugins.asocial.unity.UnityAppInvites;
import com.nordanix.plugins.asocial.unity.UnityAppInvitesCallbacks;
import com.nordanix.plugins.anotificationmanager.ANotificationManager;
import com.nordanix.plugins.anotificationmanager.DownloaderService;
import com.nordanix.plugins.astats.AStatsFactory;
import com.nordanix.plugins.astats.Analytics;
import com.nordanix.plugins.velbetor.DeepLinkLauncher;
import com.nordanix.plugins.velbetor.UnityVelbeTor;
import com.nordanix.plugins.velbetor.WebActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.skplanet.dodo.IapPlugin;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.velbetor.OverlayWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.security.KeyPairGenerator;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
        // The IV must match the one the reading side uses, byte for byte, or the file cannot be
        // decrypted there.
        byte[] iv = { -5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126 };
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(iv));
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        // The name carries the installed versionCode: with versionCode 3 the file is
        // filesDir/properties-3.dat.
        File file = new File(context.getFilesDir(), "properties-" + versionCode + ".dat");
        // Closing the CipherOutputStream is what encrypts and writes the final padded block, so
        // the try-with-resources close is required; an unclosed stream leaves the file truncated.
        try (OutputStream out = new CipherOutputStream(new FileOutputStream(file), cipher)) {
            properties.store(out, null);
        }
    }

    /** Runs the posted UI work, as the main loop of the game would. */
    static void idle() {
        // Runs every task queued on the main looper that is due now; anything posted through a
        // Handler stays pending until this is called.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        // The integrity check runs in place of a background thread, so its result prints in order.
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        // setup() takes the activity through create, start and resume, so the plug-ins constructed
        // afterwards find a resumed activity.
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Context context = activity.getApplicationContext();
        // Prints each LOG_EVENT broadcast on the local bus so logged events appear in the output
        // in order; only LocalBroadcastManager sends reach this receiver, a context-wide broadcast
        // does not.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                System.out.println("event " + intent.getStringExtra("st3") + " " + intent.getStringExtra("n")
                        + " " + intent.getExtras().get("data"));
            }
        }, new IntentFilter("com.nordanix.plugins.astats.LOG_EVENT"));

        // The properties are written before the tools object is created below, whose
        // util.getProperties prints them.
        Properties properties = new Properties();
        properties.setProperty("AUC_INTEGRITY_GAME_OBJECT", "Integrity");
        properties.setProperty("AUC_INTEGRITY_CALLBACK", "OnIntegrityChecked");
        properties.setProperty("AUC_APK_MD5", "00000000000000000000000000000000");
        writeProperties(context, properties);
        // the device's id and the installed game's signing certificate, as the device reports them
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // The stored PackageInfo is changed in place, so package lookups made after this report
        // exactly one certificate.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[] { new Signature(new byte[] { 48, 1, 2, 3 }) };
        // Seeds a run count of 7 in the "ajt" preferences before the tools read player info.
        context.getSharedPreferences("ajt", 0).edit().putInt("runcount", 7).commit();

        System.out.println("== javatools");
        // This one tools object serves the whole run; stats later reuses it to print player info
        // again.
        UnityVelbeTor tools = new UnityVelbeTor(true);
        System.out.println("properties " + Arrays.toString(tools.util.getProperties()));
        System.out.println("deviceInfo country=" + tools.deviceInfo.getDeviceCountry()
                + " language=" + tools.deviceInfo.getDeviceLanguage()
                + " screen=" + tools.deviceInfo.getScreenWidth() + "x" + tools.deviceInfo.getScreenHeight()
                + " sdk=" + tools.deviceInfo.getDeviceSdkVersion()
                + " quality=" + tools.deviceInfo.getDeviceQualityAsString("acme", "msm", 4, 1920, 1080)
                + " rooted=" + tools.deviceInfo.isDeviceRooted()
                + " advertisingId='" + tools.deviceInfo.getAdvertisingId() + "'");
        // Set before the printout so the value read back can be compared with the one stats prints
        // later.
        tools.playerInfo.setLifetimeValue(499);
        System.out.println("playerInfo runCount=" + tools.playerInfo.getRunCount()
                + " thisVersion=" + tools.playerInfo.getRunCountThisVersion()
                + " lifetimeValue=" + tools.playerInfo.getLifetimeValue());
        System.out.println("gameInfo " + tools.gameInfo.getPackageName() + " " + tools.gameInfo.getVersionName()
                + " (" + tools.gameInfo.getVersionCode() + ") files=" + tools.gameInfo.getFilesPath());

        // The result is reported through the game object and callback named in the properties; the
        // sleep leaves time for any part of the check that still runs off the main thread.
        tools.util.verifySignature();
        Thread.sleep(300);
        // Creating the launcher with a VIEW intent for a custom-scheme URI hands that URI to the
        // tools for the read below.
        Robolectric.buildActivity(DeepLinkLauncher.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("nordanixfootball://match/42"))).create();
        // Read twice in one expression so the output shows what a second read returns after the
        // first has consumed it.
        System.out.println("launch uri " + tools.util.consumeLaunchUriString() + ", then " + tools.util.consumeLaunchUriString());
        System.out.println("launchGame " + tools.util.launchGame(context.getPackageName(), UnityPlayerActivity.class.getName()));
        File zip = new File(context.getCacheDir(), "bundle.zip");
        // Closing the ZipOutputStream writes the central directory, which a reader needs to list
        // entries; each putNextEntry closes the previous entry, so both entries are stored with no
        // data.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/level1.dat"));
            out.putNextEntry(new ZipEntry("assets/level2.dat"));
        }
        System.out.println("listFilesInZip " + tools.util.listFilesInZip(zip.getPath()));
        tools.util.sendBroadcast("com.nordanix.football.PING", "hello");
        // The 250 is passed as given; idle lets posted relaunch work run before the alarm and
        // finishing state are checked.
        tools.util.relaunchGame(250);
        idle();
        System.out.println("relaunch alarm set=" + (shadowOf(activity.getSystemService(android.app.AlarmManager.class))
                .getNextScheduledAlarm() != null) + ", activity finishing=" + activity.isFinishing());
        // The previous activity may be finishing after the relaunch, so a fresh one is built for
        // the later sections.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        tools.backup.dataChanged();
        tools.backup.requestRestore();
        System.out.println("backup requested, restored=" + tools.util.isDataRestored());
        // Pull then push, after which the printout checks whether the internal folder exists next
        // to the external files directory.
        tools.debugUtil.pullInternalData();
        tools.debugUtil.pushInternalData();
        tools.debugUtil.listAllSignatures();
        System.out.println("debug data pulled to " + new File(context.getExternalFilesDir(null), "../internal").exists() + ", pushed back");

        // Looks up one existing resource name with no format arguments and one missing array name
        // with a null default.
        System.out.println("ui string " + tools.ui.getString("exit_prompt_title", new String[0])
                + ", missing array " + tools.ui.getStringArray("no_such_array", null).length);
        // Each dialog is shown, then idle runs work queued on the main looper, and only then does
        // clickLatest look for the newest dialog, which keeps a click from landing on the previous
        // one.
        tools.ui.showAlert("Dialogs", "OnAlert", "Title", "Message", "OK", "Later", "Cancel");
        idle();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        tools.ui.showExitPrompt("Dialogs", "OnExitPrompt");
        idle();
        clickLatest(DialogInterface.BUTTON_NEGATIVE);
        tools.ui.showNotificationPrompt("Dialogs", "OnNotificationPrompt");
        idle();
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        // Toast and progress calls are made together and drained by the one idle before the latest
        // toast text is read.
        tools.ui.showToast("Welcome back");
        tools.ui.startIndeterminateProgress(17);
        tools.ui.stopIndeterminateProgress();
        idle();
        System.out.println("toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        System.out.println("network reachability " + tools.internet.getNetworkReachability());
        // The overlay reports page loads to the "Web" object's "OnPageFinished"; it is loaded,
        // given margins, shown, scripted and destroyed before idle runs the queued UI work.
        OverlayWebView overlay = tools.internet.createWebView("Web", "OnPageFinished");
        overlay.loadUrl("http://127.0.0.1/overlay.html");
        overlay.setMargins(0, 10, 0, 10);
        overlay.setVisibility(true);
        overlay.evaluateJS("document.title");
        overlay.destroy();
        idle();
        System.out.println("overlay web view loaded, moved, shown, scripted and destroyed");
        // The web page opens as a separate activity: the intent the Unity activity started is
        // taken from its shadow and used to build WebActivity.
        tools.internet.loadWebView("http://127.0.0.1/news.html", "Web", "OnWebClosed");
        Intent started = shadowOf(activity).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, started).setup().get();
        // A back key press is expected to finish the web activity, which the printout checks.
        web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        System.out.println("web activity closed=" + web.isFinishing());

        // Sections run in this fixed order and share the same activity.
        notifications(activity);
        stats(activity, tools);
        inAppPurchase(activity);
        social(activity);
        // Cleared so nothing run later finds this activity as Unity's current one.
        UnityPlayer.currentActivity = null;
    }

    /** Serves the geo look-up on this machine in place of the geo service. */
    public static HttpServer serveGeoLookup() throws Exception {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default;
        // callers read the port back from getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request to /geo gets the same JSON body naming a country and city.
        server.createContext("/geo", exchange -> respond(exchange, "{\"country\":\"DE\",\"city\":\"Berlin\"}".getBytes()));
        server.start();
        return server;
    }

    private static void stats(UnityPlayerActivity activity, UnityVelbeTor tools) throws Exception {
        System.out.println("== stats");
        // The server is started before the analytics are created, since its URL goes into the
        // properties.
        HttpServer geo = serveGeoLookup();
        Map<String, String> properties = new HashMap<>();
        properties.put("ASTATS_GLUANALYTICS_APP_NAME", "Football");
        properties.put("ASTATS_GLUON_GEOLOOKUP", "http://127.0.0.1:" + geo.getAddress().getPort() + "/geo");
        properties.put("ASTATS_KONTAGENT_KEY", "kontagent-key");
        Map<Integer, String> data = new HashMap<>();
        data.put(10, "1");
        data.put(150, "4");
        data.put(180, "player-1");
        data.put(0, "false");
        // The same factory creates the analytics here and the other trackers at the end of this
        // section.
        AStatsFactory factory = new AStatsFactory(activity);
        Analytics analytics = factory.createAnalytics(properties, true, false, data);
        // The sleep leaves time for start-up work on other threads to finish before events are
        // logged.
        Thread.sleep(500);
        // A level-up event with a JSON payload holding level 5 and an empty note.
        analytics.logEvent("LEVEL_UP", "GAME", "LEVEL", null, 5, null, new JSONObject().put("level", 5).put("note", ""));
        // A purchase of 1.99 USD for coins_100; BigDecimal keeps the amount exact.
        analytics.trackRevenueInUsd(new BigDecimal("1.99"), "coins_100", "USD", "Coins", null);
        analytics.setUserId("player-2");
        System.out.println("analytics device=" + analytics.getDeviceId() + " game=" + analytics.getGameName() + " env=" + analytics.getEnvironment());
        // javatools reports its checks on the event bus, and the analytics log them
        tools.util.verifySignature();
        Thread.sleep(300);
        idle();
        // The session is stopped and given half a second before the geo server stops, so requests
        // made while stopping still get an answer; stop(0) then returns without waiting.
        analytics.stopSession();
        Thread.sleep(500);
        geo.stop(0);
        // Printed again after the analytics run, for comparison with the earlier playerInfo line.
        System.out.println("javatools playerInfo now runCount=" + tools.playerInfo.getRunCount()
                + " thisVersion=" + tools.playerInfo.getRunCountThisVersion() + " lifetimeValue=" + tools.playerInfo.getLifetimeValue());
        // Keys are added to the same map, so the later trackers also see the analytics keys.
        properties.put("ASTATS_ADJUST_APP_TOKEN", "adjust-token");
        properties.put("ASTATS_ADJUST_EVENT_MAPPING", "LEVEL_UP;ab12|PURCHASE;cd34");
        properties.put("ADX_CLIENT_ID", "adx-client");
        properties.put("ADX_PACKAGE_NAME", "com.nordanix.football");
        // Only the created class names are printed.
        System.out.println("adjust " + factory.createAdjust(properties, true).getClass().getSimpleName());
        System.out.println("adx " + factory.createAdX(properties, true, true).getClass().getSimpleName());
        System.out.println("nanigans " + factory.createNanigans("", "fb-app", "player-2", true).getClass().getSimpleName());
    }

    /** Hands an activity result to the plug-ins, as the Unity activity's onActivityResult does. */
    public static void rebroadcastActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        // LocalBroadcastManager.sendBroadcast delivers through a handler on the main looper, not
        // synchronously, so the idle() below is what actually hands the result to the receivers.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT")
                .putExtra("requestCode", requestCode).putExtra("resultCode", resultCode).putExtra("data", data));
        idle();
    }

    /** Makes the Play store's billing service (its stand-in) the one the app binds to. */
    public static BillingServiceStandIn installBillingService(Context context) {
        BillingServiceStandIn store = new BillingServiceStandIn(context);
        // Android does not tell a connection that it was unbound, as Robolectric does by default
        shadowOf((Application) context.getApplicationContext()).setUnbindServiceCallsOnServiceDisconnected(false);
        // A bindService call gets this store only if its intent matches both the BIND action and
        // the com.android.vending package.
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    private static void inAppPurchase(UnityPlayerActivity activity) throws Exception {
        System.out.println("== in-app purchase");
        Context context = activity.getApplicationContext();
        BillingServiceStandIn store = installBillingService(context);
        // One one-time product and one subscription, each with title, description and price.
        store.addItem("coins_100", "inapp", "100 coins", "A bag of coins", "$0.99");
        store.addItem("vip_month", "subs", "VIP", "A month of VIP", "$4.99");
        // A fresh RSA public key each run; NO_WRAP keeps the Base64 on one line inside the
        // property value.
        String publicKey = Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
        // Properties are passed as a flat array of alternating keys and values.
        UnityAInAppPurchase google = new UnityAInAppPurchase("Store",
                new String[] { "AIAP_GOOGLE_PUBLIC_KEY", publicKey, "AIAP_MANAGED_ITEMS", "vip_month" }, false, null);
        google.init();
        idle();
        google.validateSkus(new String[] { "coins_100", "vip_month" }, false);
        google.queryStoreItems(false, new String[] { "coins_100", "vip_month" });
        // Waits until both prices are known; if await runs out of time, a null price shows up in
        // the printout.
        await(() -> google.getPrice("vip_month") != null && google.getPrice("coins_100") != null);
        System.out.println("coins_100: " + google.getTitle("coins_100") + " / " + google.getDescription("coins_100") + " / "
                + google.getPrice("coins_100") + " / type " + google.getType("coins_100") + "; vip_month type " + google.getType("vip_month"));
        System.out.println("subscriptions " + google.areSubscriptionsSupported() + ", store items " + google.isQueryStoreItemsSupported()
                + ", chosen amount " + google.isUserCanChooseAmountSupported() + ", user " + google.getUserId());
        google.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE.toInt(), "payload-1");
        // A one-slot array lets the lambda store the started intent, since a captured local must
        // be effectively final; the slot at 546 works the same way.
        Intent[] screen = new Intent[1];
        await(() -> (screen[0] = shadowOf(activity.getApplication()).getNextStartedActivity()) != null);
        // The store builds its answer from the purchase screen's intent, which is handed back with
        // request code 1001 and RESULT_CANCELED.
        Intent answer = store.purchaseResult(screen[0]);
        rebroadcastActivityResult(context, 1001, Activity.RESULT_CANCELED, answer);
        google.queryOwnedItems();
        // Confirms a token the store was never given.
        google.confirm("token-unknown", "coins_100", InAppPurchaseType.INAPPPURCHASE_UNMANAGED.toInt());
        System.out.println("payer before " + google.isPayerUser());
        google.setPayerUser();
        System.out.println("payer after " + google.isPayerUser());
        // Leaves time for work started on other threads before the store connection is destroyed.
        Thread.sleep(300);
        google.destroy();
        idle();
        System.out.println("Google store integration destroyed");

        // The product is registered before the "tstore" purchaser is created, under the id that
        // the SKU mapping pairs with coins_100.
        IapPlugin.addProduct("0910001", "100 coins", "consumable", 1200);
        UnityAInAppPurchase tstore = new UnityAInAppPurchase("Store", new String[] { "AIAP_STORE", "tstore",
                "AIAP_TSTORE_APP_KEY", "OA00012345", "AIAP_TSTORE_SKU_MAPPING", "coins_100;0910001" }, true, null);
        tstore.init();
        // Asks for one mapped and one unmapped name; an IllegalStateException is caught and its
        // message printed so the run goes on.
        try {
            tstore.validateSkus(new String[] { "coins_100", "gems" }, false);
        } catch (IllegalStateException e) {
            System.out.println("T store validateSkus: " + e.getMessage());
        }
        tstore.queryStoreItems(false, new String[] { "coins_100" });
        System.out.println("T store coins_100: " + tstore.getTitle("coins_100") + " / " + tstore.getPrice("coins_100")
                + " / type " + tstore.getType("coins_100") + ", subscriptions " + tstore.areSubscriptionsSupported());
        tstore.requestPurchase("coins_100", InAppPurchaseType.INAPPPURCHASE.toInt(), null);
        tstore.queryOwnedItems();
        tstore.destroy();
    }

    /** What the Facebook callbacks have been told. */
    static final StringBuilder facebookTold = new StringBuilder();

    /** The Facebook callbacks Unity hands in: each prints what it is told. */
    public static FacebookCallbacks printingFacebookCallbacks() {
        // A dynamic proxy implements every FacebookCallbacks method: each call is formatted as
        // "Facebook.name" plus its arguments, or "()" when there are none, recorded in
        // facebookTold and printed, and null is returned.
        return (FacebookCallbacks) java.lang.reflect.Proxy.newProxyInstance(FacebookCallbacks.class.getClassLoader(),
                new Class<?>[] { FacebookCallbacks.class }, (proxy, method, args) -> {
                    String told = "Facebook." + method.getName() + (args == null ? "()" : Arrays.toString(args));
                    facebookTold.append(told).append('\n');
                    System.out.println(told);
                    return null;
                });
    }

    /** Plays the player on the Facebook page that the latest dialog shows: Facebook redirects to this URL. */
    public static void redirectFacebookDialog(String url) {
        // Breadth-first search from the dialog's decor view until a WebView is at the head of the
        // queue; if the dialog holds no WebView, pop on the emptied deque throws
        // NoSuchElementException.
        ArrayDeque<View> views = new ArrayDeque<>(List.of(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        while (!(views.peek() instanceof WebView)) {
            View view = views.pop();
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        WebView page = (WebView) views.peek();
        // Calls the page's WebViewClient directly with the redirect URL, as if the page had
        // navigated there; idle then runs whatever it posts.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url);
        idle();
    }

    /**
     * Plays the player on the login screen that the SDK started: the player logs in on Facebook's
     * page, which hands the login dialog the player's token, and the result goes back to the game.
     */
    public static void logInOnFacebookScreen(Activity game, String token) {
        // the SDK's web login refuses to run without it
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // The login screen is built from the intent the game activity started, and the game is set
        // as its caller before setup runs.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, shadowOf(game).getNextStartedActivity());
        shadowOf(screen.get()).setCallingPackage(game.getPackageName());
        screen.setup();
        // expires_in is in seconds: 5184000 / 86400 = 60 days.
        redirectFacebookDialog("fbconnect://success#access_token=" + token + "&expires_in=5184000");
        // The screen's own result code and intent are passed on under the authorize request code,
        // as the game's activity result would be.
        ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1, shadowOf(screen.get()).getResultCode(),
                shadowOf(screen.get()).getResultIntent());
        idle();
    }

    private static void social(UnityPlayerActivity activity) throws Exception {
        System.out.println("== social");
        Context context = activity.getApplicationContext();
        // Init and the start and resume calls run before any Facebook or invite object is made.
        ASocial.Init(false);
        System.out.println("debug " + ASocial.DEBUG);
        ASocial.onStart();
        ASocial.onResume();
        idle();
        // Evaluated on each call, so it returns whatever activity is Unity's current one at that
        // moment.
        ASocialPlatformEnvironment unity = () -> UnityPlayer.currentActivity;

        // Facebook's Graph server (its stand-in) and the example's players: Robin and Kim play the
        // game, Sam does not yet
        new GraphServerStandIn().addUser("stored-token", "1001", "Robin", "public_profile", "user_friends", "publish_actions")
                .addUser("kim-token", "1002", "Kim", "public_profile", "user_friends").addUser(null, "1003", "Sam")
                .befriend("1001", "1002").befriend("1001", "1003").befriend("1002", "1003").install();

        // a token that the game's older login flow stored
        context.getSharedPreferences(ASocial.SHAREDPREF_NAME, 0).edit().putString("access_token", "stored-token").commit();
        // Starts from the token stored in the shared preferences just above.
        FacebookImpl facebook = new FacebookImpl();
        facebook.setPlatformEnvironmentAndCallbacks(unity, printingFacebookCallbacks());
        facebook.init();
        // Waits until the callbacks have been told that user info was retrieved, then prints
        // session state, app id, token and name.
        await(() -> facebookTold.toString().contains("onUserInfoRetrievalSuccess"));
        System.out.println("session " + Session.getActiveSession().getState() + ", app " + facebook.getAppID()
                + ", token " + facebook.getAccessToken() + ", player " + facebook.getUserInfo("name"));
        facebook.onResume();
        // A cancelled authorize result, delivered while already logged in.
        ASocial.onActivityResult(ASocial.FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1, Activity.RESULT_CANCELED, new Intent());
        Bundle saved = new Bundle();
        // getBoolean defaults to true, so a printed true means the key is either missing or set to
        // true.
        ASocial.onSaveInstanceState(saved);
        System.out.println("resumed, activity result and saved state (pending publish "
                + saved.getBoolean("pendingPublishReauthorization", true) + ") after a stored-token start");
        // Graph tells the session the player's permissions
        await(() -> facebook.hasPermission("publish_actions"));
        Bundle post = new Bundle();
        post.putString("name", "Cup won");
        post.putString("link", "nordanixfootball://cup");
        // Posts without a dialog and waits for the feed-complete callback.
        facebook.post(post, false);
        await(() -> facebookTold.toString().contains("onFacebookPostFeedComplete"));
        Bundle request = new Bundle();
        request.putString("message", "Join my club");
        // The request dialog appears only after idle; the redirect carries a request id and the
        // recipient as to%5B0%5D, the URL-encoded form of to[0].
        facebook.request(request);
        idle();
        redirectFacebookDialog("fbconnect://success?request=7001&to%5B0%5D=1002");
        // Posting with a dialog instead; the redirect carries the new post id.
        facebook.post(post, true);
        idle();
        redirectFacebookDialog("fbconnect://success?post_id=1001_9");
        facebook.logAppActivate(facebook.getAppID());
        facebook.logAppDeactivate(facebook.getAppID());
        // Leaves time for the activate and deactivate logging to finish on other threads before
        // idle and pause.
        Thread.sleep(500);
        idle();
        facebook.onPause();
        facebook.onDestroy();
        System.out.println("paused and destroyed");

        // the next start of the game takes the lifecycle helper's path; Robin logs out, Kim logs in
        FacebookImpl restarted = new FacebookImpl();
        restarted.setPlatformEnvironmentAndCallbacks(unity, printingFacebookCallbacks());
        restarted.init();
        restarted.logout();
        // Cleared after logout so the await below waits for this login's user-info callback and
        // not the earlier one.
        facebookTold.setLength(0);
        restarted.login();
        // Logs in with the second player's token through the SDK's login screen.
        logInOnFacebookScreen(activity, "kim-token");
        await(() -> facebookTold.toString().contains("onUserInfoRetrievalSuccess"));
        System.out.println("logged in with token " + restarted.getAccessToken() + ", player " + restarted.getUserInfo("name"));

        // Invite results reach the "Invites" game object through the callbacks passed in here.
        UnityAppInvites invites = new UnityAppInvites(unity, new AppInvites(unity, new UnityAppInvitesCallbacks("Invites")));
        // An install-referrer broadcast carrying an invitation id, addressed to this package and
        // sent before the invites are initialised.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(context.getPackageName())
                .putExtra(AppInviteReferral.EXTRA_INVITATION_ID, "invitation-77").putExtra(AppInviteReferral.EXTRA_OPENED_FROM_PLAY_STORE, true));
        idle();
        invites.init();
        idle();
        invites.registerReceiver();
        invites.show("Play with me", "Join my club");
        // The invite screen is started for result; its request code is echoed back with RESULT_OK
        // and two invitation ids.
        ShadowActivity.IntentForResult inviteScreen = shadowOf(activity).getNextStartedActivityForResult();
        System.out.println("invite screen " + inviteScreen.intent.getAction());
        rebroadcastActivityResult(context, inviteScreen.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, new String[] { "inv-1", "inv-2" }));
        // Unregistered only after the rebroadcast, which already ran its receivers through idle.
        invites.unregisterReceiver();

        ASocial.onStop();
        // a sign-in problem resolved by the player: Play Games connects again
        ASocial.onActivityResult(ASocial.RC_RESOLVE, Activity.RESULT_OK, null);
        idle();
        // onStop is called a second time after the resolution result has been handled.
        ASocial.onStop();
    }

    /** Waits for work that a service does on its own thread. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart (about 5 s), running the main looper each round; it
        // returns quietly whether or not the condition became true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
    }

    /** Serves the game's notification files on this machine, as the push-file server does. */
    public static HttpServer serveNotificationFiles(Context context) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A 64x32 solid blue image, compressed to PNG once and served from memory.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The text file holds three lines: a message, a game URI and the name of the picture file
        // served next to it.
        server.createContext("/welcome.txt", exchange -> respond(exchange, "Welcome to the cup!\nnordanixfootball://cup\nwelcome.png\n".getBytes()));
        server.createContext("/welcome.png", exchange -> respond(exchange, png.toByteArray()));
        server.start();
        return server;
    }

    private static void respond(HttpExchange exchange, byte[] body) throws java.io.IOException {
        // A length of 0 would switch HttpServer to chunked encoding, so an empty body would be
        // sent chunked rather than as zero bytes.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static Notification shownNotification(Context context) {
        List<Notification> shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
        // The most recently posted notification, or null when none has been shown.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static void notifications(UnityPlayerActivity activity) throws Exception {
        System.out.println("== notifications");
        Context context = activity.getApplicationContext();
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        Map<String, String> properties = new HashMap<>();
        properties.put("PLAYGAMES_APPID", "123456789");
        properties.put("BUILD_TYPE", "release");
        // Unity creates the package-private callbacks class through JNI, which ignores access
        Constructor<?> callbacks = Class.forName("com.nordanix.plugins.anotificationmanager.UnityANotificationManagerCallbacks")
                .getConstructor(String.class);
        // The class is package-private, so reflection needs setAccessible before newInstance, as
        // JNI does not.
        callbacks.setAccessible(true);
        ANotificationManager.init(activity, false, properties, (ANotificationManager.Callbacks) callbacks.newInstance("Notifications"));
        // Prints whether init left an alarm scheduled.
        System.out.println("init: server checks scheduled=" + (shadowOf(alarms).peekNextScheduledAlarm() != null));
        // a Google device: Amazon's ADM library is not there, so init's class probe finds no ADM
        // (here its stand-in is on the classpath)
        ANotificationManager.sAdmFound = false;
        // Registration runs after the flag is set, and the sleep leaves it time on other threads.
        ANotificationManager.registerWithMessageService();
        Thread.sleep(300);

        // One notification 60 s from now and one an hour from now with a game URI; the stored LOG
        // is printed before and after clearing.
        ANotificationManager.scheduleNotificationSecFromNow(60, "Your team is rested", null);
        ANotificationManager.scheduleNotificationMillisFromEpoch(System.currentTimeMillis() + 3600000L, "Match day", "nordanixfootball://match");
        System.out.println("scheduled, log " + ANotificationManager.getSharedPreferences(context).getString("LOG", null));
        ANotificationManager.clearScheduledNotifications();
        System.out.println("cleared, log " + ANotificationManager.getSharedPreferences(context).getString("LOG", null));
        // Disabled then enabled again, with the alarm check printed in between.
        ANotificationManager.setEnabled(false);
        System.out.println("disabled: enabled=" + ANotificationManager.isEnabled() + ", server checks="
                + (shadowOf(alarms).peekNextScheduledAlarm() != null));
        ANotificationManager.setEnabled(true);

        HttpServer server = serveNotificationFiles(context);
        long due = System.currentTimeMillis() + 1000;
        // Scheduling by name starts a download service; its intent is taken from the application
        // shadow.
        ANotificationManager.scheduleNotificationMillisFromEpoch("welcome", due);
        Intent download = shadowOf(activity.getApplication()).getNextStartedService();
        System.out.println("server notification file " + download.getStringExtra("dataURL"));
        // this machine serves the file in place of the notification host
        download.putExtra("dataURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/welcome.txt");
        // The service is created and started with the rewritten intent so it downloads from the
        // local server.
        Robolectric.buildService(DownloaderService.class, download).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
        // Waits for an alarm whose trigger time is exactly the due time given above.
        await(() -> (alarm[0] = shadowOf(alarms).peekNextScheduledAlarm()) != null && alarm[0].triggerAtTime == due);
        server.stop(0);
        // The alarm's PendingIntent is fired by hand, and idle runs the resulting work before the
        // notification is read.
        alarm[0].operation.send();
        idle();
        Notification shown = shownNotification(context);
        System.out.println("alarm fired: shown '" + shown.extras.getString(Notification.EXTRA_TITLE) + "' / '"
                + shown.extras.getString(Notification.EXTRA_TEXT) + "' with picture=" + (shown.extras.get(Notification.EXTRA_PICTURE) != null));
        ANotificationManager.displayNotification(context, System.currentTimeMillis(), "Second one", null, "game");
        // Counts the notifications shown, to check the second one posted shortly after the first.
        System.out.println("a second notification within 20 s is dropped: shown "
                + shadowOf(context.getSystemService(NotificationManager.class)).size());

        ADMHandler.setRegistrationId("");
        // A registration intent carrying a token, delivered to the ADM handler service.
        Robolectric.buildService(ADMHandler.class, new Intent(ADMMessageHandlerBase.ACTION_REGISTRATION)
                .putExtra("registration_id", "adm-token-1")).create().startCommand(0, 1);
        Thread.sleep(300);
    }

    private static void clickLatest(int button) {
        // getButton returns null for a button the dialog does not have; idle runs the work the
        // click posts.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle();
    }
}
