/*
 * A JSONArray-typed ValueSource that wraps another source. Its JSON is the base ValueSource JSON
 * with the wrapped source's JSON nested under one extra field. Field names come from a small
 * string table that is decoded when the class loads.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonArrayValueSource extends ValueSource<JSONArray> {
    private ValueSource<?> source;

    public JsonArrayValueSource(ValueSource<?> src) {
        // Passes table entry 1 and JSONArray.class to the ValueSource constructor. The wrapped
        // source is kept without a null check, so toJson fails if it is null.
        super(decodedString(1), JSONArray.class);
        this.source = src;
    }

    @Override
    public JSONObject toJson(String name) throws JSONException {
        JSONObject json = super.toJson(name);
        // The same name is passed down, so the nested source is serialized under the caller's
        // name.
        json.put(decodedString(0), this.source.toJson(name));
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
                    key = 8;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 117;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
