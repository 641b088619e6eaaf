/*
 * Forwards the dashboard session's events to one DataDispatcher: on opening it sends all variables
 * and then the attribute keys, and each incoming command is handled with the dispatcher's own
 * config.
 */
package com.apptimize;

import org.json.JSONObject;

/** The dashboard session's side of DataDispatcher: commands in; variables and attribute keys sent on opening. */
class DataTransportListener {
    private final DataDispatcher dispatcher;

    DataTransportListener(DataDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    void onOpen() {
        dispatcher.sendAllVariables();
        dispatcher.sendKeys();
    }

    void onMessage(JSONObject command) {
        dispatcher.handleCommand(command, dispatcher.config);
    }
}
