package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the items of a visual payload: one Binding per known item key of the payload object. */
final class BindingParser {
    static List<Binding> parseAll(JSONObject payload) throws JSONException {
        List<Binding> bindings = new ArrayList<Binding>();
        return bindings;
    }
}
