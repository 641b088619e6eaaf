/*
 * Read-only holder for a Config's entries.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/** The entries of a Config. */
public class ConfigEntryList {
    private final List<ConfigEntry> entries;

    ConfigEntryList(List<ConfigEntry> entries) {
        // A view, not a copy: callers cannot change it through getEntries, but later changes to
        // the passed list still show.
        this.entries = Collections.unmodifiableList(entries);
    }

    public List<ConfigEntry> getEntries() {
        return entries;
    }
}
