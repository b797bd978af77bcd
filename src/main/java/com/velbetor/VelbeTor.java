/*
 * Builds and owns the SDK's components from a platform environment, exposing each through a
 * getter. It checks its arguments, moves run counters from an older preferences file, and then
 * creates run statistics, device and app info, the UI controller, game host, web launcher, backup
 * controller and a data handler. Order matters here because later components take earlier ones.
 * For example, the UI controller gets its screen size from DeviceInfo, and the backup controller
 * takes the game host.
 */
package com.velbetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VelbeTor {

	private final XLogger logger;
	private final DeviceInfo deviceInfo;
	private final AppInfo appInfo;
	private final RunStatistics runStatistics;
	private final UiController uiController;
	private final WebLauncher webLauncher;
	private final GameHost gameHost;
	private final BackupController backupController;
	private final DataHandler dataHandler;

	static final String PREF_NAME = "glushared";

	public VelbeTor(PlatformEnvironment platform, boolean isDebugBuild, Runnable exitApp) {
		logger = XLoggerFactory.getXLogger(getClass());
		ObjectUtils.checkArgument(platform != null, "platformEnvironment == null");
		ObjectUtils.checkArgument(exitApp != null, "exitApp == null");
		logger.info("VelbeTor Version: {}", "2.14.1");

		Context context = platform.getActivity().getApplicationContext();

		int versionCode = StoragePaths.getVersionCode(context);
		// move from apps private preferences to game specific persistent preferences.
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// Migration runs before RunStatistics is given prefs, so any moved counters are already
		// present by then.
		migratePreferences(context, versionCode, prefs);

		Map<String, String> extras = StoragePaths.loadDeviceProperties(context);
		runStatistics = new RunStatistics(prefs, versionCode);
		deviceInfo = new DeviceInfo(platform);
		uiController = new UiController(platform, exitApp, deviceInfo.getScreenWidth(), deviceInfo.getScreenHeight());
		gameHost = new GameHost(context, uiController, exitApp, extras, BroadcasterImpl.getInstance(context));
		appInfo = new AppInfo(context, extras);
		webLauncher = new WebLauncher(platform);
		backupController = new BackupController(context, gameHost, uiController);
		dataHandler = createDataHandler(context, isDebugBuild);
	}

	private static DataHandler createDataHandler(Context context, boolean isDebugBuild) {
		// Only the debug build syncs data; otherwise all data calls do nothing.
		return isDebugBuild ? new InternalDataSync(context, StoragePaths.getExternalFilesDir(context)) : new NoOpDataHandler();
	}

	/**
	 * Copies two int counters, the total and the one for this version, from the "ajt" preferences
	 * to new keys in prefs. For version 42, "runcount-42" becomes "run-count-42".
	 */
	private static void migratePreferences(Context context, int versionCode, SharedPreferences prefs) {
		Map<String, String> keys = new ArrayMap<>();
		keys.put("runcount", "run-count");
		keys.put("runcount-" + versionCode, "run-count-" + versionCode);

		SharedPreferences legacyPrefs = context.getSharedPreferences("ajt", Context.MODE_PRIVATE);
		for (Map.Entry<String, String> entry : keys.entrySet()) {
			// A key is moved only while its new value is 0. A missing legacy key writes 0, and the
			// legacy key is removed in either case.
			if (prefs.getInt(entry.getValue(), 0) == 0) {
				int value = legacyPrefs.getInt(entry.getKey(), 0);
				prefs.edit().putInt(entry.getValue(), value).apply();
				legacyPrefs.edit().remove(entry.getKey()).apply();
			}
		}
	}

	public RunStatistics getRunStatistics() {
		return runStatistics;
	}

	public GameHost getGameHost() {
		return gameHost;
	}

	public UiController getUiController() {
		return uiController;
	}

	public WebLauncher getWebLauncher() {
		return webLauncher;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public BackupController getBackupController() {
		return backupController;
	}

	public DataHandler getDataHandler() {
		return dataHandler;
	}

}
