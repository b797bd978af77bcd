/*
 * Resolves app storage locations: the APK, OBB expansion files, the internal and external files
 * directories, and the property files read at startup. loadDeviceProperties builds an ordered URI
 * list and merges it through PropertiesLoader, so later sources override earlier ones. It returns
 * the values trimmed.
 */
package com.velbetor;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Store paths to the storage using Android-specific context.
 */
public class StoragePaths {

    public static File getApkFile(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // Null when the application info carries no source path.
        return info.sourceDir != null ? new File(info.sourceDir) : null;
    }

    private static File getObbFile(Context context, String fileName) {
        // From Honeycomb on, the platform's OBB directory is used; before that, the path is built
        // as Android/obb/<package name> on external storage.
        File obbDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? getObbDir(context) : getLegacyObbDir(context);
        return new File(obbDir, fileName);
    }

    public static File getExpansionFile(Context context, Map<String, String> properties, String obbFlag) {
        File file = null;
        // A file is returned only when OBB_ENABLED is exactly "true", obbFlag is "main" and
        // OBB_MAIN_FILENAME is non-empty; otherwise the result is null.
        if (TextUtils.equals(ObjectUtils.get(properties, "OBB_ENABLED"), "true")) {
            String fileName = ObjectUtils.get(properties, "OBB_MAIN_FILENAME");
            if (TextUtils.equals(obbFlag, "main") && !TextUtils.isEmpty(fileName)) {
                file = getObbFile(context, fileName);
            }
        }
        return file;
    }

    private static List<Uri> getPropertyUris(Context context, int versionCode) {
        // For version code 42 the name is properties-42.dat.
        String name = String.format(Locale.ENGLISH, "properties-%d.dat", versionCode);
        File internalDir = getInternalFilesDir(context);
        File externalDir = getExternalFilesDir(context);

        List<Uri> uris = new ArrayList<Uri>();
        // Order sets precedence: the bundled raw resource comes first, then the internal copy,
        // then the external one, which wins on any shared key. A null directory drops its entry.
        uris.add(Uri.parse("res:///raw/properties"));
        if (internalDir != null) {
            uris.add(Uri.fromFile(new File(internalDir, name)));
        }
        if (externalDir != null) {
            uris.add(Uri.fromFile(new File(externalDir, name)));
        }
        return uris;
    }

    public static File getInternalFilesDir(Context context) {
        return context.getFilesDir();
    }

    public static File getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static Map<String, String> loadDeviceProperties(Context context) {
        int versionCode = getVersionCode(context);
        List<Uri> uris = getPropertyUris(context, versionCode);
        Properties properties = PropertiesLoader.loadMerged(context, uris);
        return PropertiesLoader.trimValues(PropertiesLoader.toMap(properties));
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is rethrown unchecked rather than returned as a default.
            throw ObjectUtils.propagate(e);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static File getObbDir(Context context) {
        return context.getObbDir();
    }

    private static File getLegacyObbDir(Context context) {
        File file = new File(Environment.getExternalStorageDirectory(), "Android/obb");
        return new File(file, context.getPackageName());
    }
}
