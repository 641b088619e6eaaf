/*
 * Holds the settings an app supplies at setup: a device name and an optional wait for fresh
 * metadata, plus log levels that the logger orders by ordinal.
 */
package com.apptimize;

/**
 * Options the app passes when it sets up the SDK.
 */
public class ApptimizeOptions {

    /** Log levels, least severe first (the logger compares ordinals). */
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        /**
         * Returns the constant's own name, so WARNING has the tag "WARNING".
         */
        public String getTag() {
            return name();
        }
    }

    private String deviceName;
    private Long updateMetaDataTimeout;

    public String getDeviceName() {
        return deviceName;
    }

    /** Milliseconds setup waits for fresh metadata; null waits not at all. */
    public Long getUpdateMetaDataTimeout() {
        return updateMetaDataTimeout;
    }

    public void setUpdateMetaDataTimeout(Long updateMetaDataTimeout) {
        this.updateMetaDataTimeout = updateMetaDataTimeout;
    }
}
