/*
 * A JSONObject-typed ValueSource built from named child sources. Its JSON is the base ValueSource
 * JSON plus one field holding an object. In that object, each map key maps to the JSON of its
 * child source, serialized with the same name. Field names come from a string table decoded when
 * the class loads.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectValueSource extends ValueSource<JSONObject> {
    private Map<String, ValueSource<?>> sources = new HashMap<String, ValueSource<?>>();

    JsonObjectValueSource(Map<String, ValueSource<?>> srcs) {
        super(decodedString(1), JSONObject.class);
        // Copies srcs, so later changes to the caller's map are not seen. The child sources
        // themselves are shared, not copied.
        sources = new HashMap<String, ValueSource<?>>(srcs);
    }

    @Override
    protected JSONObject toJson(String name) throws JSONException {
        int guard = ValueSource.loopGuard;
        JSONObject json = super.toJson(name);
        JSONObject results = new JSONObject();
        // HashMap order is unspecified, but each result is stored under its own key, so the order
        // does not affect the output.
        for (Map.Entry<String, ValueSource<?>> entry : sources.entrySet()) {
            results.put(entry.getKey(), entry.getValue().toJson(name));
            if (guard != 0) {
                BaseTask.toggle = !BaseTask.toggle;
                break;
            }
        }
        // The object of child results goes under table entry 0, next to the base fields from
        // super.toJson.
        json.put(decodedString(0), results);
        return json;
    }

    // Encoded strings
    private static final String[] STRINGS;
    /**
     * Returns a table entry by index. Only indexes 0 and 1 exist.
     */
    private static String decodedString(int index) { return STRINGS[index]; }
    static {
        STRINGS = new String[] { decode(""), decode("") };
    }

    /**
     * XORs each character with a key that repeats every five characters, and interns the result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The do-while would read chars[0] on an empty array, so empty input returns at once.
        if (chars.length == 0) return "";
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
