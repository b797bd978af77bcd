package com.velbetor;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class VelbeTor {

	private final XLogger logger;
	private final DeviceInfo environment;
	private final AppInfo appInfo;
	private final RunStatistics preferences;
	private final UiController uiController;
	private final WebLauncher webLauncher;
	private final GameHost integrityChecker;
	private final BackupController sessionManager;
	private final DataHandler dataHandler;

	static final String PREF_NAME = "glushared";

	public VelbeTor(PlatformEnvironment platform, boolean isPdfBuild, Runnable exitApp) {
		logger = XLoggerFactory.getXLogger(getClass());
		ObjectUtils.checkArgument(platform != null, "platformEnvironment == null");
		ObjectUtils.checkArgument(exitApp != null, "exitApp == null");
		// Version string is fixed in code.
		logger.info("VelbeTor Version: {}", "2.14.1");

		Context context = platform.getActivity().getApplicationContext();

		// Migration must run before RunStatistics reads the preferences it copies into.
		int versionCode = StoragePaths.getVersionCode(context);
		// move from apps private preferences to game specific persistent preferences.
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, 0);
		migratePreferences(context, versionCode, prefs);

		Map<String, String> extras = StoragePaths.loadDeviceProperties(context);
		preferences = new RunStatistics(prefs, versionCode);
		environment = new DeviceInfo(platform);
		uiController = new UiController(platform, exitApp, environment.getScreenWidth(), environment.getScreenHeight());
		// GameHost gets the same extras map as AppInfo and is shared with BackupController.
		integrityChecker = new GameHost(context, uiController, exitApp, extras, BroadcasterImpl.getInstance(context));
		appInfo = new AppInfo(context, extras);
		webLauncher = new WebLauncher(platform);
		sessionManager = new BackupController(context, integrityChecker, uiController);
		dataHandler = createDataHandler(context, isPdfBuild);
	}

	private static DataHandler createDataHandler(Context context, boolean isPdfBuild) {
		// Only the pdf build syncs data; otherwise all data calls do nothing.
		return isPdfBuild ? new InternalDataSync(context, StoragePaths.getExternalFilesDir(context)) : new NoOpDataHandler();
	}

	private static void migratePreferences(Context context, int versionCode, SharedPreferences prefs) {
		Map<String, String> keys = new ArrayMap<>();
		keys.put("runcount", "run-count");
		keys.put("runcount-" + versionCode, "run-count-" + versionCode);

		SharedPreferences prefs2 = context.getSharedPreferences("ajt", 0);
		for (Map.Entry<String, String> entry : keys.entrySet()) {
			// Copies only when the new key is absent or 0, so existing counts are never
			// overwritten; the old key is then removed.
			if (prefs.getInt(entry.getValue(), 0) == 0) {
				int value = prefs2.getInt(entry.getKey(), 0);
				// apply writes asynchronously, so each key is committed in its own edit.
				prefs.edit().putInt(entry.getValue(), value).apply();
				prefs2.edit().remove(entry.getKey()).apply();
			}
		}
	}

	public RunStatistics getPreferences() {
		return preferences;
	}

	public GameHost getIntegrityChecker() {
		return integrityChecker;
	}

	public UiController getUiController() {
		return uiController;
	}

	public WebLauncher getWebLauncher() {
		return webLauncher;
	}

	public DeviceInfo getEnvironment() {
		return environment;
	}

	public AppInfo getAppInfo() {
		return appInfo;
	}

	public BackupController getSessionManager() {
		return sessionManager;
	}

	public DataHandler getDataHandler() {
		return dataHandler;
	}

}
