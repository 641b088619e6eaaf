/*
 * Seven handlers for dashboard commands; all but onInitialise receive the command as a JSONObject.
 */
package com.apptimize;

import org.json.JSONObject;

/** Carries out the dashboard's commands that change the app (DataDispatcher.setDelegate). */
interface Listener {
    void onInitialise();

    void onEnabledChange(JSONObject command);

    void onDisabledChange(JSONObject command);

    void onReset(JSONObject command);

    void onNewConfig(JSONObject command);

    void onSetup(JSONObject command);

    void onUpdate(JSONObject command);
}
