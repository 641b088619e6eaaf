/*
 * JsonSource under the key "config" that turns the manager's StoredState into JSON for saving and
 * rebuilds it on restore.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Saves the state record of a RemoteConfigManager and loads the saved one into it.
 */
class ConfigListener extends JsonSource<JSONObject> {
    static final String NAME = "config";
    private final RemoteConfigManager manager;
    private final Environment env;

    ConfigListener(RemoteConfigManager manager, Environment env) {
        this.manager = manager;
        this.env = env;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public JSONObject load() throws JSONException {
        StoredState config = manager.getConfig();
        // No state yet gives null.
        return config == null ? null : config.toJson();
    }

    @Override
    public void apply(JSONObject json) {
        // Nothing saved: the manager keeps whatever state it already has.
        if (json == null) {
            return;
        }
        try {
            StoredState config = StoredState.fromJson(json, env);
            // The swap holds the manager's lock, so threads that synchronize on the manager see
            // the new state.
            synchronized (manager) {
                manager.config = config;
            }
        } catch (JSONException | InvalidStateException e) {
            // A bad record is logged and reported as CONFIG_ERROR, and the manager's current state
            // is left as it was.
            ApptimizeLogger.warningTagged(RemoteConfigManager.TAG, "Saved state unreadable", e);
            env.getReporter().report(EventType.CONFIG_ERROR, e);
        }
    }
}
