/*
 * Base for descriptions of named values. It stores a type label and the value's Java class, and
 * its toJson writes the name and label, which subclasses extend with their own fields.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/** Describes a named value of type T; subclasses add what the value is built from. */
abstract class ValueSource<T> {
    static int loopGuard = 0;

    private final String typeName;
    final Class<T> valueType;

    ValueSource(String typeName, Class<T> valueType) {
        this.typeName = typeName;
        this.valueType = valueType;
    }

    protected JSONObject toJson(String name) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("type", typeName);
        return json;
    }
}
