/*
 * A static helper that deletes depth first: children go before their folder, since a non-empty
 * folder cannot be deleted.
 */
package com.apptimize;

import java.io.File;

/** File helpers. */
final class FileUtils {
    static final String TAG = FileUtils.class.getSimpleName();

    /** Deletes the file, or the folder with all it holds. */
    static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or an unreadable folder, which ends the
        // recursion there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A failure is only logged and never thrown, so a partly deleted tree can remain.
        if (file.exists() && !file.delete()) {
            ApptimizeLogger.warning(TAG, "Could not delete " + file);
        }
    }
}
