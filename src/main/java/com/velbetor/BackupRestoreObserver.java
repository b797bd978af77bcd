/*
 * On error code 0, sets the game host's restored flag and shows a toast if the app defines a
 * backup_restore_complete string.
 */
package com.velbetor;

import android.app.backup.RestoreObserver;
import android.content.res.Resources;

/**
 * Marks the data restored and tells the player when a restore finishes well.
 */
public class BackupRestoreObserver extends RestoreObserver {

	private final BackupController controller;
	private final Resources resources;
	private final String packageName;

	public BackupRestoreObserver(BackupController controller, Resources resources, String packageName) {
		this.controller = controller;
		this.resources = resources;
		this.packageName = packageName;
	}

	@Override
	public void restoreFinished(int error) {
		controller.logger.debug("restoreFinished: {}", error);
		if (error == 0) {
			controller.gameHost.dataRestored = true;
			// Looked up by name at run time; a missing resource gives id 0, so no toast is shown.
			int id = resources.getIdentifier("backup_restore_complete", "string", packageName);
			if (id != 0) {
				controller.uiHost.showToast(resources.getString(id));
			}
		}
	}
}
