/*
 * Lets a loader be given its ConfigLoadCallback after it is built.
 */
package com.apptimize;

/**
 * A config loader that reports the start and end of each load to the callback it is given.
 */
interface ConfigCallbackHolder {
    void setCallback(ConfigLoadCallback callback);
}
