package com.velbetor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Collects and provides device and environment specific information.
 */
public class DeviceInfo {

    // Private members

    private final XLogger log = XLoggerFactory.getXLogger(getClass());

    private final PlatformEnvironment activityHost;
    /**
     * Empty until the first advertising lookup, then set once through compareAndSet and never
     * replaced.
     */
    private final AtomicReference<AdvertisingInfo> advertisingCache;
    private final FutureTask<AdvertisingInfo> advertisingTask;
    private final Point screenSize;

    /**
     * Application context rather than the activity, so this object does not keep the activity
     * alive.
     */
    final Context appContext;

    // Private helpers

    @SuppressLint("NewApi")
    private static long getBlockSize(StatFs statFs) {
        // The long variant exists only from API 18. Older releases only have the int getter, which
        // the version check keeps them on.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? statFs.getBlockSizeLong()
                : statFs.getBlockSize();
    }

    @SuppressLint("NewApi")
    private static void readDisplaySize(Display display, Point point) {
        // Display.getSize exists only from API 13; older releases fall back to the deprecated
        // width and height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(point);
        } else {
            point.set(display.getWidth(), display.getHeight());
        }
    }

    @SuppressLint("NewApi")
    private static long getAvailableBlocks(StatFs statFs) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                ? statFs.getAvailableBlocksLong()
                : statFs.getAvailableBlocks();
    }

    /**
     * The file holds a range such as "0-7": the number after the last dash plus one is the count,
     * so "0-7" gives 8. A line of two characters or fewer, such as "0", is skipped and leaves the
     * default of 1. A read or parse failure is logged and also returns 1.
     */
    private int getCpuCount() {
        Scanner scanner = null;
        int topCoreNum = 1;
        try {
            scanner = new Scanner(new File("/sys/devices/system/cpu/present"));
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                if (line.length() > 2) {
                    String cpuCount = line.substring(line.lastIndexOf('-') + 1);
                    topCoreNum = Integer.parseInt(cpuCount) + 1;
                    break;
                }
            }
        } catch (Exception e) {
            log.error("Failed to read cpu system file.", e);
        } finally {
            if (scanner != null) {
                scanner.close();
            }
        }
        return topCoreNum;
    }

    /**
     * Can be called only after constructor has been called.
     *
     * @see AtomicReference#compareAndSet(Object, Object)
     *
     * @return cached advertising info, fetched on first call
     */
    private AdvertisingInfo getAdvertisingInfo() {
        // Two threads may both fetch at once. compareAndSet keeps whichever result was stored
        // first and the other thread returns that one, so all callers see the same instance. The
        // first call blocks until the background fetch finishes.
        AdvertisingInfo info = advertisingCache.get();
        if (info == null) {
            info = fetchAdvertisingInfo();
            if (!advertisingCache.compareAndSet(null, info)) {
                info = advertisingCache.get();
            }
        }
        return info;
    }

    /**
     * Fetches the advertising info from the async task and returns it.
     * <p>
     * Never returns <strong>null</strong>; on failure an instance with an
     * empty id is returned instead.
     *
     * @return the advertising info or a 'zero' instance
     */
    private AdvertisingInfo fetchAdvertisingInfo() {
        AdvertisingInfo info;
        try {
            // Blocks until the fetcher thread completes. Repeated get calls on a FutureTask return
            // the same outcome.
            info = advertisingTask.get();
        } catch (ExecutionException e) {
            // A missing class as the cause is an expected absence, so it yields the empty result
            // without a log entry.
            if (e.getCause() instanceof ClassNotFoundException) {
                // Advertising library classes are not available
                info = new AdvertisingInfo("", false);
            } else {
                log.warn("Failed to get advertising info", e);
                info = new AdvertisingInfo("", false);
            }
        } catch (InterruptedException e) {
            log.warn("Failed to get advertising info", e);
            info = new AdvertisingInfo("", false);
        }
        return info;
    }

    // Public functionality

    /**
     * Constructs the contained {@link AdvertisingIdFetcher} and starts it on a
     * background thread.
     *
     * @param activityHost parent environment functionality and properties
     */
    public DeviceInfo(PlatformEnvironment activityHost) {
        // The application context is assigned before the fetcher receives this, so it is already
        // set if the fetcher reads it. The advertising cache is assigned after the thread starts;
        // it is only read through getAdvertisingInfo once the constructor has returned.
        this.activityHost = activityHost;
        this.appContext = activityHost.getActivity().getApplicationContext();

        advertisingTask = new FutureTask<AdvertisingInfo>(new AdvertisingIdFetcher(this));
        new Thread(advertisingTask).start();

        // Measured once here and cached, so later rotation or window resizing is not reflected in
        // getScreenWidth or getScreenHeight.
        screenSize = computeScreenSize(this.activityHost.getActivity());
        advertisingCache = new AtomicReference<AdvertisingInfo>();
    }

    /**
     * @return account email or empty string if not found
     */
    public String getAccountEmail() {
        // Returns the first account, in AccountManager order, whose name matches the email
        // pattern; accounts with non-email names are skipped.
        for (Account account : AccountManager.get(appContext).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                return account.name;
            }
        }
        return "";
    }

    /**
     * @see AdvertisingIdFetcher
     *
     * @return unique advertising identifier
     */
    public String getAdvertisingId() {
        return getAdvertisingInfo().id;
    }

    /**
     * @see AdvertisingIdFetcher
     *
     * @return <strong>true</strong> if user has disabled tracking feature
     */
    public boolean getAdvertisingIdOptOutFlag() {
        return getAdvertisingInfo().limitAdTracking;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return ISO country code
     */
    public String getDeviceCountry() {
        return Locale.getDefault().getCountry();
    }

    /**
     * @return ISO language code
     */
    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * @param manufacturer device manufacturer
     * @param chipset device chipset (HW)
     * @param cpuCount number of device CPUs
     * @param screenWidth screen width in pixels
     * @param screenHeight screen height in pixels
     *
     * @return device quality object
     */
    public DeviceQuality.Quality getDeviceQuality(String manufacturer, String chipset, int cpuCount, int screenWidth, int screenHeight) {
        return DeviceQuality.evaluate(manufacturer, chipset, cpuCount, new Point(screenWidth, screenHeight));
    }

    /**
     * Uses the cached screen size and the CPU count to do the evaluation.
     *
     * @see DeviceInfo#getDeviceQuality(String, String, int, int, int)
     *
     * @param manufacturer device manufacturer
     * @param chipset device chipset (HW)
     * @return device quality object
     */
    public DeviceQuality.Quality getDeviceQuality(String manufacturer, String chipset) {
        // Reads the CPU file on every call, but uses the screen size cached at construction.
        return getDeviceQuality(manufacturer, chipset, getCpuCount(), getScreenWidth(), getScreenHeight());
    }

    /**
     * @param manufacturer device manufacturer
     * @param chipset device chipset (HW)
     * @param cpuCount number of device CPUs
     * @param screenWidth screen width in pixels
     * @param screenHeight screen height in pixels
     *
     * @return device quality formatted as "level,flag"
     */
    public String getDeviceQualityAsString(String manufacturer, String chipset, int cpuCount, int screenWidth, int screenHeight) {
        DeviceQuality.Quality q = getDeviceQuality(manufacturer, chipset, cpuCount, screenWidth, screenHeight);
        // Locale.ENGLISH keeps the digits ASCII even after setDeviceLocale changes the default
        // locale; level 2 gives "2," followed by the flag's string form.
        return String.format(Locale.ENGLISH, "%d,%s", q.level, q.flag);
    }

    public int getDeviceSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Returns root path for external storage, or {@code null} if not found.
     *
     * @return the external storage path or {@code null}
     */
    public String getExternalStorageDirectory() {
        File directory = Environment.getExternalStorageDirectory();
        // External storage may be absent, in which case null is returned rather than a path.
        return directory != null ? directory.getPath() : null;
    }

    /**
     * Returns the free space (in bytes) for the mount point associated with the
     * file path.
     * <p/>
     * The free space on the mount point might change while app executes due to
     * reasons like file write operation, media removal etc. So use this method
     * to get latest free space on the mount point.
     *
     * @param path to be used to identify the file system and the corresponding
     *        mount point.
     * @return The free space (in bytes) for the mount point associated with the
     *         file path.
     */
    public long getFreeSpace(String path) {
        File file = new File(path);
        file = file.getAbsoluteFile();

        // Skip to first existing element
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }

        if (file != null) {
            StatFs statFs = new StatFs(file.getAbsolutePath());
            long availableBlocks = getAvailableBlocks(statFs);
            long blockSize = getBlockSize(statFs);
            // Long arithmetic avoids overflow on large volumes: 1,000,000 blocks × 4096 bytes =
            // 4,096,000,000 bytes, which is beyond int range.
            return availableBlocks * blockSize;
        }

        return 0;
    }

    /**
     * @return diagonal screen size in inches
     */
    public double getScreenDiagonalInches() {
        DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        // xdpi and ydpi are physical densities per axis. For example, 1080 px / 400 dpi = 2.7 in
        // and 1920 / 400 = 4.8 in, giving a diagonal of √(7.29 + 23.04) ≈ 5.51 in.
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        return Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));
    }

    /**
     * @return screen height in pixels
     */
    public int getScreenHeight() {
        return screenSize.y;
    }

    /**
     * Returns the screen layout size bits.
     *
     * @return screen layout
     */
    public int getScreenLayout() {
        // Keeps only the size class bits and drops the long and layout-direction bits that share
        // this field.
        return (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
    }

    /**
     * @return screen width in pixels
     */
    public int getScreenWidth() {
        return screenSize.x;
    }

    /**
     * Detects a rooted device by checking for common root-related apps.
     *
     * @return <code>true</code> if there are common rooted apps installed
     */
    public boolean isDeviceRooted() {
        final String[] possibleRootedApps = new String[] {
                "com.noshufou.android.su",
                "com.noshufou.android.su.elite",
                "com.cih.game_cih",
                "com.cih.gamecih",
                "com.keramidas.TitaniumBackup",
                "com.keramidas.TitaniumBackupPro",
                "com.speedsoftware.rootexplorer",
                "com.koushikdutta.rommanager",
                "com.koushikdutta.rommanager.license",
                "com.koushikdutta.superuser",
                "com.qine.su",
                "eu.chainfire.supersu",
        };

        // Stops at the first installed package, so the order only affects how many lookups are
        // made.
        for (String app : possibleRootedApps) {
            if (isPackageInstalled(app)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detects whether an external storage is mounted
     *
     * @return whether an external storage is mounted
     */
    public boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; a read-only mount returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Determines if the debug environment should be used. It is enabled by
     * placing a marker file inside the directory returned by
     * {@link #getExternalStorageDirectory()}.
     *
     * @return <code>true</code> if the debug environment should be used.
     */
    public boolean isGluDebug() {
        File extStorage = Environment.getExternalStorageDirectory();
        // Only the marker file's existence is checked; its contents are never read.
        return extStorage != null ? new File(extStorage, ".gludebug").exists() : false;
    }

    /**
     * Checks if the package with the given name is installed.
     *
     * @param packageName fullyQualifiedName.
     * @return true of the package has been installed, false otherwise.
     */
    public boolean isPackageInstalled(String packageName) {
        final PackageManager pm = appContext.getPackageManager();
        boolean installed = false;
        try {
            // Flag 0 requests minimal package data; a NameNotFoundException is the only signal
            // that the package is absent.
            pm.getPackageInfo(packageName, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // this is ok
        }
        return installed;
    }

    /**
     * @param language to set in UI
     * @param region to set in UI (optional, can be null)
     */
    public void setDeviceLocale(String language, String region) {
        log.entry(language, region);

        Locale loc;
        // A null or empty region gives a language-only locale.
        if (!TextUtils.isEmpty(region)) {
            loc = new Locale(language, region);
        } else {
            loc = new Locale(language);
        }
        Resources res = appContext.getResources();
        // Changes the JVM default for the whole process, so getDeviceCountry, getDeviceLanguage
        // and any default-locale formatting follow it from now on.
        Locale.setDefault(loc);
        Configuration conf = new Configuration();
        conf.locale = loc;

        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * Tries four sources in turn and accepts the first one with both dimensions positive. Each
     * failure is logged before moving to the next, and (0, 0) is returned if none succeeds. This
     * runs from the constructor, so views may not be laid out yet and can report zero sizes.
     */
    private Point computeScreenSize(Activity activity) {
        Window window = activity.getWindow();
        try {
            log.debug("Checking getWindowManager().getDefaultDisplay()");
            Point size = new Point();
            Display display = window.getWindowManager().getDefaultDisplay();
            readDisplaySize(display, size);
            if (size.x > 0 && size.y > 0) {
                return size;
            }
        } catch (Exception e) {
            log.warn("getWindowManager().getDefaultDisplay() failed", e);
        }

        try {
            log.debug("Checking getCurrentFocus()");
            // getCurrentFocus may return null when nothing has focus; the resulting exception is
            // caught and the next source is tried.
            int height = window.getCurrentFocus().getHeight();
            int width = window.getCurrentFocus().getWidth();
            if (width > 0 && height > 0) {
                return new Point(width, height);
            }
        } catch (Exception e) {
            log.warn("getCurrentFocus() failed", e);
        }

        try {
            log.debug("Checking getDecorView()");
            int height = window.getDecorView().getHeight();
            int width = window.getDecorView().getWidth();
            if (width > 0 && height > 0) {
                return new Point(width, height);
            }
        } catch (Exception e) {
            log.warn("getDecorView() failed", e);
        }

        try {
            log.debug("Checking getSystemService(WINDOW_SERVICE).getDefaultDisplay()");
            Point size = new Point();
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            readDisplaySize(display, size);
            if (size.x > 0 && size.y > 0) {
                return size;
            }
        } catch (Exception e) {
            log.warn("getSystemService(WINDOW_SERVICE).getDefaultDisplay() failed", e);
        }

        log.error("Could not determine screen dimensions");
        return new Point(0, 0);
    }
}
