/*
 * Builds one VelbeTor API object and exposes its components as final fields. The constructor
 * creates the API, copies the plain components, wraps the game host, UI controller and web
 * launcher in bridge classes, and starts verification last, once every field is assigned.
 * FinishActivityTask is handed to the API and closes whichever activity the shared provider
 * returns.
 */
package com.nordanix.plugins.velbetor;

import com.velbetor.VelbeTor;
import com.velbetor.AppInfo;
import com.velbetor.BackupController;
import com.velbetor.DataHandler;
import com.velbetor.DeviceInfo;
import com.velbetor.IntegrityBridge;
import com.velbetor.PlatformEnvironment;
import com.velbetor.RunStatistics;
import com.velbetor.UiBridge;
import com.velbetor.UnityActivityProvider;
import com.velbetor.WebViewManager;

/**
 * Bundles the VelbeTor components as public fields for Unity code to read.
 */
public class UnityVelbeTor {
    /**
     * Static so every instance and FinishActivityTask share the same provider.
     */
    private static final PlatformEnvironment activityProvider = new UnityActivityProvider();

    public final BackupController backup;
    public final DataHandler debugUtil;
    public final DeviceInfo deviceInfo;
    public final RunStatistics playerInfo;
    public final AppInfo gameInfo;
    public final IntegrityBridge util;
    public final UiBridge ui;
    public final WebViewManager internet;

    public UnityVelbeTor(boolean debug) {
        // Set up the Java tools API, passing a task that finishes the current activity
        final VelbeTor javatoolsApi = new VelbeTor(activityProvider, debug, new FinishActivityTask());

        // Cache interesting components
        backup = javatoolsApi.getBackupController();
        debugUtil = javatoolsApi.getDataHandler();
        deviceInfo = javatoolsApi.getDeviceInfo();
        playerInfo = javatoolsApi.getRunStatistics();
        gameInfo = javatoolsApi.getAppInfo();
        // startVerification below runs only after this and all other fields are set.
        util = new IntegrityBridge(javatoolsApi.getGameHost());
        ui = new UiBridge(javatoolsApi.getUiController());
        internet = new WebViewManager(activityProvider, javatoolsApi.getWebLauncher());

        util.startVerification();
    }

    /**
     * The private constructor means only this enclosing class creates the task.
     */
    static class FinishActivityTask implements Runnable {
        private FinishActivityTask() {}

        @Override
        public void run() {
            // Finishes the activity current at run time, not the one current at construction.
            activityProvider.getActivity().finish();
        }
    }
}
