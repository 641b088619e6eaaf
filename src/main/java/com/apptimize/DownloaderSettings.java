/*
 * Holds three fixed limits for an image download, set once at construction: a timeout in
 * milliseconds, the largest body in bytes, and the largest bitmap side.
 */
package com.apptimize;

/** Limits of an image download: connect and read timeout, largest body, largest side of the decoded bitmap. */
class DownloaderSettings {
    final int timeoutMillis;
    final int maxBytes;
    final int maxDimension;

    DownloaderSettings(int timeoutMillis, int maxBytes, int maxDimension) {
        this.timeoutMillis = timeoutMillis;
        this.maxBytes = maxBytes;
        this.maxDimension = maxDimension;
    }
}
