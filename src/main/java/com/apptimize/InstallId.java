/*
 * A process-wide holder; volatile makes a set value visible to other threads, and get returns null
 * until set.
 */
package com.apptimize;

/**
 * The install id (GUID) of this app install, cached when AppDeviceUtils reads or creates it.
 */
class InstallId {
    private static volatile String id;

    static String get() {
        return id;
    }

    static void set(String installId) {
        id = installId;
    }
}
