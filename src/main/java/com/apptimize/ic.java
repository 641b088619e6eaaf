package com.apptimize;

import java.io.File;

/** File helpers. */
final class ic {
    static final String TAG = ic.class.getSimpleName();

    /** Deletes the file, or the folder with all it holds. */
    static void b(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                b(child);
            }
        }
        if (file.exists() && !file.delete()) {
            ApptimizeLogger.warning(TAG, "Could not delete " + file);
        }
    }
}
