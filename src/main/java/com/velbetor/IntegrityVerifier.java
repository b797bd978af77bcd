/*
 * Checks the APK and an optional OBB against checksums given in a properties map. verify builds
 * three things from the same properties: a VerificationRequest naming which files to hash, the
 * expected FileEntry list, and a name-to-File map. verifyFiles emits the actual entries from
 * ChecksumSubscription, and ResultMerger folds them into one result. ComparisonFunc then pairs
 * them with the expected entries by type, entry name and algorithm. Hashing happens only when the
 * returned Observable is subscribed.
 */
package com.velbetor;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import rx.Observable;

/**
 * A stateless class which contains routines to compare expected to actual checksums.
 */
public class IntegrityVerifier
{
    /**
     * Names files by the keys used in collectFiles, "apk" and "obb", and says which get a
     * whole-file MD5 and which get per-entry zip CRCs.
     */
    public static class VerificationRequest
    {
        public final Collection<String> md5Sources;
        public final Collection<String> crcSources;

        public VerificationRequest(Collection<String> md5Sources, Collection<String> crcSources)
        {
            this.md5Sources = md5Sources;
            this.crcSources = crcSources;
        }
    }

    /**
     * One checksum record. Throughout verification the md5 field holds the actual computed value
     * and the crc field holds the expected one, whatever the algorithm. A null entryName marks a
     * whole-file checksum.
     */
    public static class FileEntry
    {
        public final String type;
        public final String entryName;
        public final String algorithm;
        public final String md5;
        public final String crc;

        public FileEntry(String type, String entryName, String algorithm, String md5, String crc)
        {
            this.type = type;
            this.entryName = entryName;
            this.algorithm = algorithm;
            this.md5 = md5;
            this.crc = crc;
        }
    }

    /**
     * The one-argument constructor starts with a new empty error list, so the seed used in verify
     * has a list that ResultMerger can copy.
     */
    public static class VerificationResult
    {
        public final List<FileEntry> entries;
        public final List<Throwable> errors;

        public VerificationResult(List<FileEntry> entries)
        {
            this(entries, new ArrayList<Throwable>());
        }

        public VerificationResult(List<FileEntry> entries,
                                  List<Throwable> errors)
        {
            this.entries = entries;
            this.errors = errors;
        }
    }

    /**
     * When AUC_ENABLED is missing or "true", the APK gets an MD5, plus CRCs when
     * AUC_APK_ENTRIES_CRCS is non-empty. The OBB is added on the same terms only when OBB_ENABLED
     * is exactly "true". Any other AUC_ENABLED value gives an empty request.
     */
    public static VerificationRequest buildRequest(Map<String, String> properties)
    {
        ObjectUtils.checkArgument(properties != null, "properties == null");

        Collection<String> md5Sources = new ArrayList<String>();
        Collection<String> crcSources = new ArrayList<String>();

        // Start with the standard APK...
        if (TextUtils.equals(
                "true",
                ObjectUtils.getOrDefault(properties, "AUC_ENABLED", "true"))) {
            md5Sources.add("apk");

            if (!TextUtils.isEmpty(ObjectUtils.get(properties, "AUC_APK_ENTRIES_CRCS"))) {
                crcSources.add("apk");
            }

            if (TextUtils.equals("true", ObjectUtils.get(properties, "OBB_ENABLED"))) {
                md5Sources.add("obb");

                if (!TextUtils.isEmpty(ObjectUtils.get(properties, "AUC_OBB_ENTRIES_CRCS"))) {
                    crcSources.add("obb");
                }
            }
        }

        return new VerificationRequest(md5Sources, crcSources);
    }

    /**
     * String concatenation turns a null entry name into "null", so a whole-APK MD5 keys as
     * apk!null!md5 on both sides.
     */
    private static String entryKey(FileEntry e)
    {
        return e.type + '!' + e.entryName + '!' + e.algorithm;
    }

    /**
     * Returns each expected entry in order, merged with the actual entry of the same key (actual
     * md5, expected crc) or left as it is when nothing matched. Every actual entry that no
     * expected entry claimed follows. Among duplicate actual keys only the last is kept, and a
     * repeated expected key stays unmatched.
     */
    public static List<FileEntry> compareEntries(List<FileEntry> expect,
                                                 List<FileEntry> actual)
    {
        ObjectUtils.checkArgument(expect != null, "expected == null");
        ObjectUtils.checkArgument(actual != null, "actual == null");

        final Map<String, FileEntry> pool = new ArrayMap<String, FileEntry>();

        for (final FileEntry e : actual) {
            pool.put(entryKey(e), e);
        }

        final List<FileEntry> ret = new ArrayList<FileEntry>();

        for (final FileEntry e : expect) {
            // Removing, rather than just reading, leaves only the unexpected actual entries in the
            // pool.
            final FileEntry f = pool.remove(entryKey(e));

            if (f == null) {
                ret.add(e);
            } else {
                ret.add(new FileEntry(e.type, e.entryName, e.algorithm,
                                      f.md5, e.crc));
            }
        }

        for (final FileEntry e : pool.values()) {
            ret.add(e);
        }

        return ret;
    }

    /**
     * Parses "name;value" items separated by '|', so "a.dex;1f|b.so;2e" gives {a.dex=1f, b.so=2e}.
     * Items without ';' are skipped, extra parts are ignored, and a repeated name keeps its last
     * value.
     */
    private static Map<String, String> parseCrcList(String list)
    {
        final Map<String, String> ret = new ArrayMap<String, String>();
        final String[] items = ObjectUtils.toStringOrEmpty(list).split("\\|");

        for (final String item : items) {
            final String[] parts = item.split(";");
            if (parts.length >= 2) {
                ret.put(parts[0], parts[1]);
            }
        }

        return ret;
    }

    public static Observable<VerificationResult> verify(Context context, Map<String, String> props)
    {
        final VerificationRequest request = buildRequest(props);
        final List<FileEntry> expected = buildExpectedEntries(props);
        final Map<String, File> files = collectFiles(context, props);
        return verifyFiles(request, files)
                .reduce(new VerificationResult(new ArrayList<FileEntry>()), new ResultMerger())
                .map(new ComparisonFunc(expected));
    }

    public static Observable<VerificationResult> verifyFiles(VerificationRequest request,
                                                             Map<String, File> fileMap)
    {
        ObjectUtils.checkArgument(request != null, "request == null");
        ObjectUtils.checkArgument(fileMap != null, "fileMap == null");

        return Observable.create(new ChecksumSubscription(request, fileMap));
    }

    /**
     * The OBB key is added only when StoragePaths finds a main expansion file; without it, a
     * requested OBB MD5 ends up in the result's errors.
     */
    public static Map<String, File> collectFiles(Context context, Map<String, String> properties)
    {
        ObjectUtils.checkArgument(context != null, "context == null");
        ObjectUtils.checkArgument(properties != null, "properties == null");

        final Map<String, File> ret = new ArrayMap<String, File>();
        ret.put("apk", StoragePaths.getApkFile(context));

        final File obb = StoragePaths.getExpansionFile(context, properties, "main");
        if (obb != null) {
            ret.put("obb", obb);
        }

        return ret;
    }

    /**
     * Follows the same conditions as buildRequest. Each parsed CRC item becomes a crc entry, and
     * AUC_APK_MD5 or AUC_OBB_MD5 becomes a whole-file md5 entry, with the expected value stored in
     * crc.
     */
    public static List<FileEntry> buildExpectedEntries(Map<String, String> properties)
    {
        ObjectUtils.checkArgument(properties != null, "properties == null");

        final List<FileEntry> entries = new ArrayList<FileEntry>();

        if (TextUtils.equals("true", ObjectUtils.getOrDefault(properties, "AUC_ENABLED", "true"))) {
            for (final Map.Entry<String, String> kv : parseCrcList(ObjectUtils.get(properties, "AUC_APK_ENTRIES_CRCS")).entrySet()) {
                entries.add(new FileEntry("apk", kv.getKey(), "crc", null, kv.getValue()));
            }

            final String md5 = ObjectUtils.get(properties, "AUC_APK_MD5");
            if (!TextUtils.isEmpty(md5)) {
                entries.add(new FileEntry("apk", null, "md5", null, md5));
            }

            if (TextUtils.equals("true", ObjectUtils.get(properties, "OBB_ENABLED"))) {
                for (final Map.Entry<String, String> kv : parseCrcList(ObjectUtils.get(properties, "AUC_OBB_ENTRIES_CRCS")).entrySet()) {
                    entries.add(new FileEntry("obb", kv.getKey(), "crc", null, kv.getValue()));
                }

                final String obbMd5 = ObjectUtils.get(properties, "AUC_OBB_MD5");
                if (!TextUtils.isEmpty(obbMd5)) {
                    entries.add(new FileEntry("obb", null, "md5", null, obbMd5));
                }
            }
        }

        return entries;
    }
}
