/*
 * Callback pair without arguments or results: one for a reset, one for a refresh.
 */
package com.apptimize;

public interface SyncCallbacks {
    void onReset();

    void onRefresh();
}
