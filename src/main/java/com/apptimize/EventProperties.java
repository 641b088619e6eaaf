/*
 * Maps each event kind to a lowercase key and to the prefix of its local metric name; Locale.US
 * keeps the key independent of the device language.
 */
package com.apptimize;

import java.util.Locale;

/**
 * Kind of a tracked event; UNTRACKED and SILENT events add no local metric.
 */
public enum EventProperties {
    CUSTOM, STRUCTURED, STRUCTURED_SECONDARY, UNTRACKED, SILENT;

    public String getKey() {
        return name().toLowerCase(Locale.US);
    }

    /** Prefix of the local metric name; custom events keep their plain name. */
    public String getV3Prefix() {
        // For example, STRUCTURED_SECONDARY gives "structured_secondary:".
        return this == CUSTOM ? "" : getKey() + ":";
    }
}
