/*
 * Immutable wrapper around the entry list that can write itself as JSON.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The dynamic-variable document: named typed values (ConfigParser.parse builds it). */
public class Config {
    private final ConfigEntryList root;

    Config(ConfigEntryList root) {
        this.root = root;
    }

    public ConfigEntryList getRoot() {
        return root;
    }

    /**
     * Produces {"entries":[{"name":...,"value":...}]} in list order, with each value as its own
     * toJson gives it.
     */
    public JSONObject toJson() {
        try {
            JSONArray entries = new JSONArray();
            for (ConfigEntry entry : root.getEntries()) {
                entries.put(new JSONObject().put("name", entry.getName()).put("value", entry.getValue().toJson()));
            }
            return new JSONObject().put("entries", entries);
        } catch (JSONException e) {
            // The JSONException is rethrown unchecked, so callers need not handle it.
            throw new IllegalArgumentException(e);
        }
    }
}
