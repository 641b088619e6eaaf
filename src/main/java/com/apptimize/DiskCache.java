/*
 * Caches downloaded image bytes as files in an "image-cache" folder under the app's cache
 * directory, one file per URI named by the URI's SHA-1 digest. A file's last-modified time is its
 * last use: touch() refreshes it, and trim() keeps the MAX_FILES newest files and deletes the
 * rest. All methods share one lock, so reads, writes and trims never overlap within this instance.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The downloaded image bytes, one file per URI in the app's cache folder; a file's time is its last use, and
 * save() keeps the most recently used ones.
 */
class DiskCache {
    static final String TAG = DiskCache.class.getSimpleName();
    /**
     * trim() acts only when the folder holds more files than this.
     */
    static final int MAX_FILES = 100;
    private final ImageCache cache;

    DiskCache(ImageCache cache) {
        this.cache = cache;
    }

    private File fileOf(URI uri) {
        File folder = new File(cache.context.getCacheDir(), "image-cache");
        // The folder is created on every lookup, so a folder removed while the app runs is made
        // again.
        folder.mkdirs();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes("UTF-8"));
            // BigInteger with signum 1 reads the digest as a positive number and would drop its
            // leading zero digits; %040x pads it back to 40 hex digits, so each URI always maps to
            // the same 40-character name.
            return new File(folder, String.format("%040x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException | IOException e) {
            // The IOException branch covers the UTF-8 encoding lookup of getBytes.
            throw new IllegalStateException(e);
        }
    }

    synchronized void touch(URI uri) {
        File file = fileOf(uri);
        if (file.exists()) {
            // A missing file is left absent rather than created; only an existing file gets a new
            // time.
            file.setLastModified(System.currentTimeMillis());
        }
    }

    synchronized void put(URI uri, byte[] bytes) {
        // This overwrites any earlier file for the same URI. A failed write is logged and leaves
        // no bytes in memory, and the file may be partly written.
        try (OutputStream out = new FileOutputStream(fileOf(uri))) {
            out.write(bytes);
        } catch (IOException e) {
            ApptimizeLogger.warning(TAG, "Cannot cache " + uri, e);
        }
    }

    /** The cached bytes of the URI, or null. */
    synchronized byte[] get(URI uri) {
        File file = fileOf(uri);
        if (!file.exists()) {
            return null;
        }
        // The buffer is sized from the file length narrowed to int before the file is opened.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                // If the stream ends before the buffer is full, the result is null rather than a
                // short array.
                if (n < 0) {
                    return null;
                }
                read += n;
            }
            return bytes;
        } catch (IOException e) {
            ApptimizeLogger.warning(TAG, "Cannot read cached " + uri, e);
            return null;
        }
    }

    /** Drops the least recently used files past the limit. */
    synchronized void trim() {
        File[] files = new File(cache.context.getCacheDir(), "image-cache").listFiles();
        // With the limit of 100, a folder holding 100 files or fewer is left as it is, and so is
        // an unlistable folder (listFiles gives null).
        if (files == null || files.length <= MAX_FILES) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // b is compared before a, so the newest files come first.
                return Long.compare(b.lastModified(), a.lastModified());
            }
        });
        // Example: 103 files sorted newest first; indexes 100 to 102 are the three least recently
        // used, and they are deleted.
        for (int i = MAX_FILES; i < files.length; i++) {
            files[i].delete();
        }
    }
}
