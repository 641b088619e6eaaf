/*
 * Maps each dashboard command to one call. Initialise sends all variables and keys back. Enable
 * and disable pass the command's variantId to the ExperimentManager, and reset clears its
 * participants. A new config goes through ConfigManager.apply, as server metadata does.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out the live dashboard's commands that change the app (DataDispatcher's delegate, made at setup): forces a
 * variant on or off, clears the forced variants, applies a config it sends and sends it the app's state.
 */
class DashboardDelegate implements Listener {
    static final String TAG = DashboardDelegate.class.getSimpleName();
    private final ExperimentManager manager;
    private final ConfigManager configManager;
    private final DataDispatcher dashboard;

    DashboardDelegate(ExperimentManager manager, ConfigManager configManager, DataDispatcher dashboard) {
        this.manager = manager;
        this.configManager = configManager;
        this.dashboard = dashboard;
    }

    @Override
    public void onInitialise() {
        dashboard.sendAllVariables();
        dashboard.sendKeys();
    }

    @Override
    public void onEnabledChange(JSONObject command) {
        // A missing variantId reads as 0 and is passed on as such.
        manager.enroll(command.optLong("variantId"));
    }

    @Override
    public void onDisabledChange(JSONObject command) {
        manager.unenroll(command.optLong("variantId"));
    }

    @Override
    public void onReset(JSONObject command) {
        // The command's contents are not read.
        manager.clearParticipants();
    }

    /** The config is applied as the servers' metadata is, marked as the dashboard's. */
    @Override
    public void onNewConfig(JSONObject command) {
        try {
            // Tagged with the hex hash of the dashboard endpoint instead of the servers' URL-list
            // hash.
            configManager.apply(command.getJSONObject("metadata"), Integer.toHexString(dashboard.endpoint.hashCode()));
        } catch (JSONException e) {
            // A command without a metadata object is logged and ignored; nothing is applied.
            ApptimizeLogger.warning(TAG, "Malformed config from the dashboard", e);
        }
    }

    @Override
    public void onSetup(JSONObject command) {
        // Nothing in the SDK says what this command changes beyond the initialise that follows it.
    }

    @Override
    public void onUpdate(JSONObject command) {
        // Nothing in the SDK says what this command changes.
    }
}
