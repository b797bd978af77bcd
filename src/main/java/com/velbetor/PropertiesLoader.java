package com.velbetor;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Auxiliary properties handling methods.
 */
public class PropertiesLoader {

    /*
     * Private members
     */

    private static final XLogger logger = XLoggerFactory.getXLogger(PropertiesLoader.class);

    /*
     * Public members
     */

    /**
     * Removes whitespaces from property values in the given map
     * <strong>src</strong> of type &lt;String, String&gt; and returns
     * a new map. Entries with <strong>null</strong> values are dropped.
     *
     * @param src source map to process
     * @return properties map with trimmed values
     */
    public static Map<String, String> trimValues(Map<String, String> src) {
        // Only values are trimmed; keys are copied unchanged. A null src throws.
        Map<String, String> dst = new ArrayMap<>();
        for (Map.Entry<String, String> entry : src.entrySet()) {
            if (entry.getValue() != null) {
                dst.put(entry.getKey(), entry.getValue().trim());
            }
        }
        return dst;
    }

    /**
     * Converts the given <strong>properties</strong> to &lt;String, String&gt;
     * map, casting keys and values to {@link String}.
     *
     * @param properties source properties to convert
     * @return a new map of type Map&lt;String, String&gt;
     */
    public static Map<String, String> toMap(Properties properties) {
        Map<String, String> map = new ArrayMap<String, String>();
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            // A non-String key or value, entered directly through Properties.put, throws
            // ClassCastException.
            map.put((String) entry.getKey(), (String) entry.getValue());
        }
        return map;
    }

    /**
     * Returns null when the source does not exist. The stream is closed even if decryption or
     * parsing fails.
     */
    public static Properties loadProperties(Context context, Uri uri) throws IOException {
        InputStream stream = openStream(context, uri);
        try {
            return stream != null ? loadEncrypted(stream) : null;
        } finally {
            ObjectUtils.close(stream);
        }
    }

    /**
     * Reads properties from all <strong>uris</strong> provided.
     * <p>
     * Sources that cannot be found or read are skipped; later sources
     * override earlier ones.
     *
     * @param context Android context to load the data
     * @param uris URI list to resolve properties from
     * @return merged properties from resolved URIs
     */
    public static Properties loadMerged(Context context, List<Uri> uris) {
        List<Properties> plist = new ArrayList<Properties>();
        List<Uri> ulist = new ArrayList<Uri>();

        // The order of uris sets precedence. ulist and plist grow together, so index i in one
        // matches index i in the other, as logOverrides requires.
        for (Uri uri : uris) {
            try {
                Properties properties = loadProperties(context, uri);
                if (properties != null) {
                    ulist.add(uri);
                    plist.add(properties);
                }
            } catch (IOException | RuntimeException e) {
                logger.warn(String.format("Failed to load properties from %s", uri), e);
            }
        }
        logOverrides(plist, ulist);
        return mergeProperties(plist);
    }

    public static Properties readProperties(InputStream stream) {
        try {
            Properties properties = new Properties();
            properties.load(stream);
            return properties;
        } catch (IOException e) {
            throw new RuntimeException("Failed to load properties", e);
        }
    }

    /**
     * Merges the given properties into a new one.
     * <p>
     * Later entries override earlier ones; keys and values are converted to
     * Strings, <strong>null</strong> becoming an empty string.
     *
     * @param list to merge
     * @return the merged properties
     */
    public static Properties mergeProperties(List<Properties> list) {
        Properties properties = new Properties();
        for (Properties props : list) {
            for (Map.Entry<Object, Object> entry : props.entrySet()) {
                String key = ObjectUtils.toStringOrEmpty(entry.getKey());
                String value = ObjectUtils.toStringOrEmpty(entry.getValue());
                // setProperty replaces earlier values, so later lists in the merge win.
                properties.setProperty(key, value);
            }
        }
        return properties;
    }

    /**
     * Logs the property overrides by following the precedence order from high to
     * low.
     * <p>
     * Expects the <strong>plist</strong> and <strong>ulist</strong> to
     * preserve the same order.
     *
     * @param plist to use property data
     * @param ulist to output the affected list of URI sources as read
     */
    private static void logOverrides(List<Properties> plist, List<Uri> ulist) {
        logger.debug("Properties loaded from {}", ulist);
        Collection<String> keys = new HashSet<String>();
        // Walks from the highest-precedence source down to index 1. Index 0 is never reported
        // because it overrides nothing. Each key is logged only for the highest source that holds
        // it.
        for (int i = plist.size() - 1; i > 0; --i) {
            for (Map.Entry<Object, Object> entry : plist.get(i).entrySet()) {
                String key = ObjectUtils.toStringOrEmpty(entry.getKey());
                if (!keys.contains(key)) {
                    logger.debug("{} overrides {}={}", ulist.get(i), key, entry.getValue());
                    keys.add(key);
                }
            }
        }
    }

    /**
     * Returns the un-buffered {@link InputStream} to read the raw content as
     * specified by the given <strong>uri</strong>.
     * <p>
     * Note, the given <strong>uri</strong> scheme can be only of type
     * 'file://' or 'res://', while the resource file is implied from the
     * URI path component, so one can write: 'res:///raw/properties'. The latter
     * also means that context is additionally required.
     *
     * @param context Android context to load the data
     * @param uri URI to resolve the stream
     * @return input stream or null if not found
     * @throws IllegalArgumentException if the scheme is not supported
     */
    public static InputStream openStream(Context context, Uri uri) {
        InputStream stream = null;
        // TextUtils.equals handles a null scheme, which falls through to the unsupported-scheme
        // exception.
        if (TextUtils.equals(uri.getScheme(), "file")) {
            File file = new File(uri.getPath());
            if (file.exists()) {
                try {
                    // The file may vanish or be unreadable after the exists check; this is then
                    // treated like a missing file and yields null.
                    stream = new FileInputStream(file);
                } catch (FileNotFoundException e) {
                    // Can not read file, skipping
                    // Do not let this to affect app normal flow
                }
            }
        } else if (TextUtils.equals(uri.getScheme(), "res")) {
            String name = uri.getPath();
            if (name.startsWith("/")) {
                name = name.substring(1);
            }
            Resources resources = context.getResources();
            int id = resources.getIdentifier(name, null, context.getPackageName());
            // Identifier 0 means no such resource, so null is returned instead of throwing.
            if (id != 0) {
                stream = resources.openRawResource(id);
            }
        } else {
            throw new IllegalArgumentException("Unsupported URI scheme " + uri);
        }
        return stream;
    }

    /**
     * Loads encrypted <strong>stream</strong> with properties.
     *
     * @param stream with raw encrypted properties
     * @return properties restored
     */
    public static Properties loadEncrypted(InputStream stream) {
        // Decryption happens lazily, as readProperties consumes the wrapped stream.
        InputStream plain = decrypt(stream);
        try {
            return readProperties(plain);
        } finally {
            // Closing the CipherInputStream also closes the stream it wraps.
            ObjectUtils.close(plain);
        }
    }

    /**
     * Wraps the given encrypted stream into a decrypting one.
     *
     * @param stream encrypted content
     * @return stream with decrypted content
     * @throws RuntimeException if the cipher cannot be set up
     */
    public static InputStream decrypt(InputStream stream) {
        try {
            byte[] encodedKey = new byte[16]; // placeholder AES-128 key
            // CBC needs an IV of exactly 16 bytes, the AES block size; any other length makes init
            // throw InvalidAlgorithmParameterException.
            byte[] iv = new byte[] { -5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126 };

            // The input must have been produced with the same mode, padding, key and IV, or
            // reading fails or yields garbage.
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKey key = new SecretKeySpec(encodedKey, "AES");
            AlgorithmParameterSpec params = new IvParameterSpec(iv);
            c.init(Cipher.DECRYPT_MODE, key, params);

            return new CipherInputStream(stream, c);
        } catch (InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException e) {
            // Checked setup failures become unchecked; loadMerged catches them and skips that
            // source.
            throw new RuntimeException("Failed to load properties", e);
        }
    }
}
