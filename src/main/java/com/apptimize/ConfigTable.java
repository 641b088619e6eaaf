package com.apptimize;

/**
 * The table of a ConfigSource that holds the events waiting for upload.
 */
class ConfigTable {
    static final String TAG = ConfigTable.class.getSimpleName();
}
