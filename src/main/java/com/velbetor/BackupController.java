/*
 * Connects the app to Android's backup service. dataChanged tells the BackupManager that backed-up
 * data changed. requestRestore asks for a restore, and its progress goes to a
 * BackupRestoreObserver built from this controller, the app's resources and its package name. The
 * constructor rejects null arguments through ObjectUtils.checkArgument and keeps the application
 * context rather than the context passed in.
 */
package com.velbetor;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.res.Resources;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class BackupController
{
    final XLogger logger = XLoggerFactory.getXLogger(getClass());

    private final Context            appContext;
    private final BackupManager      backupManager;
    final GameHost gameHost;
    final UiController uiHost;

    public BackupController(Context context, GameHost util, UiController ui)
    {
        ObjectUtils.checkArgument(context != null, "context == null");
        ObjectUtils.checkArgument(util != null, "util == null");
        ObjectUtils.checkArgument(ui != null, "ui == null");

        this.appContext = context.getApplicationContext();
        this.backupManager = new BackupManager(context);
        this.gameHost = util;
        this.uiHost = ui;
    }

    public void dataChanged()
    {
        logger.entry();
        
        backupManager.dataChanged();
    }

    public void requestRestore()
    {
        logger.entry();
        
        // The package name and resources are read on the calling thread and handed to the observer
        // up front.
        final String packageName = appContext.getPackageName();
        final Resources res = appContext.getResources();
        
        backupManager.requestRestore(new BackupRestoreObserver(this, res, packageName));
    }
}
