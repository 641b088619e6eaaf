/*
 * Immutable holder of a single connect timeout.
 */
package com.apptimize;

/** Options of the dashboard connection: how long to wait for it to open, in ms. */
class ConnectionOptions {
    final int connectTimeout;

    ConnectionOptions(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
}
