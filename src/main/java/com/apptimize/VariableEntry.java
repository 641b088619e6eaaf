/*
 * Builds the JSON object that describes one dynamic variable. It reads the type and element type
 * from the variable and takes the name and value as given.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** How the dashboard is told of one dynamic variable: its name, type, element type and default value. */
class VariableEntry extends JSONObject {
    VariableEntry(DataDispatcher dispatcher, ApptimizeVar var, String name, Object value) throws JSONException {
        put("name", name);
        put("type", VariableAccessor.getType(var));
        put("elementType", VariableAccessor.getElementType(var));
        // A null value is stored as JSONObject.NULL so the key stays present; any other value goes
        // through JSONObject.wrap.
        put("value", value == null ? JSONObject.NULL : JSONObject.wrap(value));
    }
}
