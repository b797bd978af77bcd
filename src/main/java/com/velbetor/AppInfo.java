/*
 * Exposes the app's package name, version code and version name, and its storage paths. Package
 * info is read once in the constructor. Paths are resolved through StoragePaths on each call, and
 * null is returned when a file or directory is absent.
 */
package com.velbetor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Map;

public class AppInfo {

	private final Context context;
	private final Map<String, String> extras;
	private final PackageInfo packageInfo;

	public AppInfo(Context context, Map<String, String> extras) {
		this.context = context.getApplicationContext();
		this.extras = extras;

		try {
			// A failed lookup of the app's own package is thrown via ObjectUtils.propagate, so
			// construction fails rather than leaving packageInfo unset.
			packageInfo = this.context.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw ObjectUtils.propagate(e);
		}
	}

	public String getApkPath() {
		File apkFile = StoragePaths.getApkFile(context);
		return apkFile != null ? apkFile.getAbsolutePath() : null;
	}

	public String getExternalFilesPath() {
		File path = StoragePaths.getExternalFilesDir(context);
		return path != null ? path.getPath() : null;
	}

	public String getFilesPath() {
		// Unlike the other path getters, this has no null check, so it relies on the internal
		// files dir being present.
		return StoragePaths.getInternalFilesDir(context).getPath();
	}

	public String getObbPath(String versionString) {
		File expansionFile = StoragePaths.getExpansionFile(context, extras, versionString);
		return expansionFile != null ? expansionFile.getAbsolutePath() : null;
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	public int getVersionCode() {
		return packageInfo.versionCode;
	}

	public String getVersionName() {
		return packageInfo.versionName;
	}
}
