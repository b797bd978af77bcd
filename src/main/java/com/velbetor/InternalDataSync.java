/*
 * Mirrors the app's private data directory to and from a folder named internal beside the external
 * files directory, and can log the signatures of installed packages. pullInternalData copies
 * private data out, and pushInternalData copies it back. Both walk the tree through copyRecursive,
 * which overwrites target files of the same name.
 */
package com.velbetor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class InternalDataSync implements DataHandler {

    private final XLogger log = XLoggerFactory.getXLogger(getClass());
    private final Context appContext;
    private final File internalDir;

    public InternalDataSync(Context context, File externalFilesDir) {
        ObjectUtils.checkArgument(context != null, "context == null");
        ObjectUtils.checkArgument(externalFilesDir != null, "externalFilesDir == null");
        appContext = context.getApplicationContext();
        // Resolves to a sibling of externalFilesDir, such as .../files/../internal. The .. segment
        // stays in the stored path and is resolved by the file system on each access.
        internalDir = new File(externalFilesDir, "../internal");
    }

    /**
     * Copies a file in 1024-byte chunks, or creates the target directory with a single mkdir and
     * recurses into each child, so the target's parent must already exist. Any IOException,
     * including one thrown while closing, is rethrown unchecked.
     */
    private void copyRecursive(File source, File target) {
        try {
            if (!source.isDirectory()) {
                InputStream in = new FileInputStream(source);
                OutputStream out = null;
                try {
                    out = new FileOutputStream(target);
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    ObjectUtils.close(in);
                    ObjectUtils.close(out);
                }

                log.debug("Copied: {} to {}", source, target);
            } else {
                if (!target.exists()) {
                    target.mkdir();
                }
                String[] children = source.list();
                for (String child : children) {
                    copyRecursive(new File(source, child), new File(target, child));
                }
            }
        } catch (IOException e) {
            throw ObjectUtils.propagate(e);
        }
    }

    @Override
    public void listAllSignatures() {
        log.entry();

        PackageManager packageManager = appContext.getPackageManager();
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
            try {
                // Each package is queried a second time to get its signatures, and a package
                // removed between the two calls is skipped.
                PackageInfo fullInfo = packageManager.getPackageInfo(packageInfo.packageName, PackageManager.GET_SIGNATURES);
                for (Signature s : fullInfo.signatures) {
                    log.debug("Signature: {} -> {}", packageInfo.packageName, s.hashCode());
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
    }

    @Override
    public void pullInternalData() {
        log.entry();

        // The parent of the files directory is the app's whole private data directory, so the copy
        // covers more than the files folder.
        File internal = new File(appContext.getFilesDir().getParent());
        File external = internalDir;
        log.debug("Pulling: {} to {}", internal, external);
        if (internal.exists()) {
            // mkdirs creates the whole missing chain, which copyRecursive's single-level mkdir
            // cannot do for the root.
            if (!external.exists()) {
                external.mkdirs();
            }
            copyRecursive(internal, external);
        }
    }

    @Override
    public void pushInternalData() {
        log.entry();

        File external = internalDir;
        File internal = new File(appContext.getFilesDir().getParent());
        log.debug("Pushing: {} to {}", external, internal);
        // Nothing is pushed unless an earlier pull or copy has left the folder in place.
        if (external.exists()) {
            copyRecursive(external, internal);
        }
    }

}
