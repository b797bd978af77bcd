/*
 * Computes hex checksums for integrity verification. fileMd5 opens a file and passes the buffered
 * stream to computeMd5, which feeds it through an MD5 digest in 64 KiB chunks and hex-encodes the
 * result. zipEntryCrcs lists the CRC-32 stored for each non-directory zip entry. Checked
 * exceptions are converted through ObjectUtils.propagate, and streams and zip files are closed in
 * finally blocks.
 */
package com.velbetor;

import android.support.v4.util.ArrayMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A stateless class to compute, handle, and otherwise store file checksums.
 */
public class FileChecksums
{
    /**
     * Takes ownership of the stream, which is closed in the finally block whether hashing succeeds
     * or fails.
     */
    public static String computeMd5(InputStream stream) throws IOException
    {
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            feedDigest(digest, stream);
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            throw ObjectUtils.propagate(e);
        } finally {
            ObjectUtils.close(stream);
        }
    }

    private static String toHex(byte[] data)
    {
        final StringBuilder ret = new StringBuilder();

        for (byte b : data) {
            // Formatting a byte with %02x uses its unsigned value, so -1 becomes ff and a 16-byte
            // MD5 gives 32 lowercase hex characters.
            ret.append(String.format("%02x", b));
        }

        return ret.toString();
    }

    public static Map<String, String> zipEntryCrcs(File zipPath)
    {
        ObjectUtils.checkArgument(zipPath != null, "zipPath == null");

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(zipPath);
            Map<String, String> ret = new ArrayMap<String, String>();
            List<? extends ZipEntry> entries = Collections.list(zipFile.entries());

            for (ZipEntry e : entries) {
                if (!e.isDirectory()) {
                    // The stored CRC is padded to eight hex digits, so 0x1a2b becomes 00001a2b.
                    ret.put(e.getName(), String.format("%08x", e.getCrc()));
                }
            }

            return ret;
        } catch (IOException e) {
            throw ObjectUtils.propagate(e);
        } finally {
            ObjectUtils.close(zipFile);
        }
    }

    private static void feedDigest(MessageDigest digest, InputStream stream) throws IOException
    {
        byte[] data = new byte[65536];

        while (true) {
            int count = stream.read(data);
            // read returns -1 only at end of stream; a zero count just loops again.
            if (count < 0) {
                break;
            }

            digest.update(data, 0, count);
        }
    }

    public static String fileMd5(File file)
    {
        try {
            // The file is opened here, so a missing file fails before computeMd5 runs.
            return computeMd5(new BufferedInputStream(new FileInputStream(file)));
        } catch (IOException e) {
            throw ObjectUtils.propagate(e);
        }
    }
}
