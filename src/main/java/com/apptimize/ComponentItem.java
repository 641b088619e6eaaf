/*
 * Callback interface with a single no-argument hook that carries no data.
 */
package com.apptimize;

/**
 * Internal listener told after the experiments were processed.
 */
interface ComponentItem {
    void notifyListener();
}
