/*
 * Reads SDK files from a responses folder in the app's cache, doing each disk access under a
 * StrictMode allowance that a finally block restores; takeCachedFile reads a file and then deletes
 * it, so a second take of the same name returns null.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Files the SDK keeps in a directory of the app's cache: read, or read and removed ("taken").
 */
class CacheFiles {
    static final String TAG = CacheFiles.class.getSimpleName();

    static File getDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "responses");
        // The folder is created on each lookup, so callers never have to make it; an existing
        // folder is left as it is.
        dir.mkdirs();
        return dir;
    }

    static File getFile(Context context, String name) {
        return new File(getDirectory(context), name);
    }

    /** Reads the file; null when it does not exist or cannot be read (reported to env). */
    static CachedFile readCachedFile(Context context, Environment env, String name) {
        File file = getFile(context, name);
        // Keeps the previous policy so the finally restores exactly that policy, which lets this
        // read run on a thread whose policy forbids disk reads.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            // A missing path and a directory both return null.
            if (!file.isFile()) {
                return null;
            }
            try {
                return new CachedFile(new Date(file.lastModified()), Utils.readText(new FileInputStream(file)));
            } catch (IOException e) {
                ApptimizeLogger.warning(TAG, file.getName(), e);
                env.getReporter().report(EventType.DATA_ERROR, e);
                return null;
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    /** Reads the file and deletes it, so that it is handled once. */
    static CachedFile takeCachedFile(Context context, Environment env, String name) {
        CachedFile cached = readCachedFile(context, env, name);
        // The file is deleted only after a successful read; a file that failed to read stays for a
        // later attempt.
        if (cached != null) {
            StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
            try {
                getFile(context, name).delete();
            } finally {
                StrictMode.setThreadPolicy(policy);
            }
        }
        return cached;
    }
}
